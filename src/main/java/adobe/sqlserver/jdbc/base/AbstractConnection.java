package adobe.sqlserver.jdbc.base;

import adobe.jdbc.extensions.DDBulkLoad;
import adobe.sqlserver.util.logging.JitLogSettings;
import adobe.sqlserver.util.logging.LogBuilder;

import java.net.Socket;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The driver side of a connection: what one database's connection does for the JDBC connection
 * (BaseConnection) - open and close, transactions, catalog, user switching, statements and value
 * holders. BaseConnection sets connection, connectProps, warnings and exceptions before
 * applyProperties and open.
 */
public abstract class AbstractConnection
{
	/** state once the connection is closed or lost */
	public static final int STATE_CLOSED = 1;

	public BaseConnection connection;
	public BaseConnectionProperties connectProps;
	public WarningChain warnings;
	public BaseExceptions exceptions;

	/** 0 while open; STATE_CLOSED once closed or lost */
	public int state;

	/** the quote that opens and closes a string literal in this database's SQL */
	public char literalQuoteChar;
	public boolean supportsQuotedLiterals;
	public int dialectCode;
	public boolean serverVersion9OrLater;
	/** set while the connection may switch users (setCurrentUser/resetUser) */
	public boolean reauthenticationEnabled;
	/**
	 * read by the statements, which release a pooled connection's pending reply instead of
	 * skipping it; nothing sets it yet (BasePooledConnection leaves it false)
	 */
	public boolean isPooled;

	/** 2 once the login fell back to an unencrypted channel */
	public int encryptionMode;

	/** ResultSet.HOLD_CURSORS_OVER_COMMIT (1) or CLOSE_CURSORS_AT_COMMIT (2) */
	private int holdability = 1;
	private LogBuilder logBuilder;

	public AbstractConnection()
	{
	}

	/**
	 * Describes the properties this database's connection reads.
	 */
	protected abstract void initPropertyInfos(BaseDriverPropertyInfos infos);

	/**
	 * Checks and completes the properties before the connection opens.
	 */
	public abstract void applyProperties(BaseConnectionProperties props, BaseConnection baseConnection,
			BaseExceptions baseExceptions) throws SQLException;

	public abstract void open() throws SQLException;

	public abstract void close() throws SQLException;

	public abstract DatabaseMetaDataBase createDatabaseMetaData() throws SQLException;

	public abstract DDBulkLoad createBulkLoadObject() throws SQLException;

	public abstract EscapeTranslator createEscapeTranslator() throws SQLException;

	protected abstract StatementBase createImplStatement(int resultSetType, int resultSetConcurrency) throws SQLException;

	/**
	 * The holdability the database supports for result sets.
	 */
	public abstract int getResultSetHoldability();

	protected abstract void beginTransaction() throws SQLException;

	protected abstract void commitTransaction() throws SQLException;

	protected abstract void rollbackTransaction() throws SQLException;

	protected abstract void rollbackToName(String name) throws SQLException;

	protected abstract void setSavepoint(String name) throws SQLException;

	protected abstract void endTransaction() throws SQLException;

	/**
	 * The isolation level a new connection starts with.
	 */
	protected abstract int getTransactionIsolation() throws SQLException;

	protected abstract void setTransactionIsolation(int level) throws SQLException;

	protected abstract String getCatalog() throws SQLException;

	protected abstract void setCatalog(String catalog) throws SQLException;

	public abstract boolean supportsNamedParameters();

	public abstract boolean supportsMultipleResults();

	public abstract boolean supportsSavepoints();

	public abstract boolean supportsGetGeneratedKeys();

	protected abstract boolean supportsStatementPooling();

	/**
	 * Returns the session to the state of a new connection.
	 */
	public abstract void reset() throws SQLException;

	public abstract Socket getSocket();

	protected abstract boolean supportsReauthentication();

	protected abstract String getCurrentUser() throws SQLException;

	protected abstract void setCurrentUser(String userName, Properties options) throws SQLException;

	protected abstract void resetUser() throws SQLException;

	public abstract BulkLoadHandle createBulkLoadHelper();

	public abstract boolean supportsBulkLoad();

	public abstract int getBulkLoadOptions();

	/**
	 * Creates an empty value holder for a type code (BaseData.sqlType). The generic codes are
	 * served here; the codes of the database's own holders by the subclass, which also holds the
	 * generic codes whose values need a database holder. A holder made for a generic code reports
	 * that code; an unknown code gets the default (string) holder.
	 */
	public BaseData createDataValue(int type, TypeInfo typeInfo)
	{
		BaseData data;
		switch (type)
		{
		case 1:
		case 9:
			data = new BooleanValueData(connection);
			break;
		case 3:
			data = new SmallIntData(connection);
			break;
		case 4:
			data = new IntegerData(connection);
			break;
		case 6:
			data = new FloatData(connection);
			break;
		case 7:
			data = new RealData(connection);
			break;
		case 11:
			data = new DateData();
			data.setConnection(connection);
			break;
		case 116:
			data = new BinaryData2();
			data.setConnection(connection);
			break;
		case 117:
		case 207:
		case 208:
		case 209:
		case 210:
			data = new DateTimeBinaryData();
			data.setConnection(connection);
			break;
		// the database's holders: varbinary, bigint, decimal, timestamp (datetime2), varbinary(max)
		// and varchar(max) (also for Blob and Clob), datetime, date, time, datetimeoffset
		case 2:
		case 101:
			data = createDataValue(164, typeInfo);
			break;
		case 5:
			data = createDataValue(60, typeInfo);
			break;
		case 8:
		case 21:
			data = createDataValue(159, typeInfo);
			break;
		case 13:
			data = createDataValue(166, typeInfo);
			break;
		case 14:
		case 19:
			data = createDataValue(78, typeInfo);
			break;
		case 15:
		case 18:
		case 20:
			data = createDataValue(76, typeInfo);
			break;
		case 102:
		case 103:
			data = createDataValue(158, typeInfo);
			break;
		case 112:
			data = createDataValue(162, typeInfo);
			break;
		case 113:
			data = createDataValue(160, typeInfo);
			break;
		case 114:
			data = createDataValue(166, typeInfo);
			break;
		case 115:
			data = createDataValue(167, typeInfo);
			break;
		case 10:
		default:
			return BaseData.createDefault(connection);
		}
		data.sqlType = type;
		return data;
	}

	public BaseData newStringData()
	{
		return createDataValue(10, TypeInfoImpl.INSTANCE);
	}

	public BaseData newShortData()
	{
		return createDataValue(3, TypeInfoImpl.INSTANCE);
	}

	public BaseData newIntegerData()
	{
		return createDataValue(4, TypeInfoImpl.INSTANCE);
	}

	public BaseData newBooleanData()
	{
		return createDataValue(9, TypeInfoImpl.INSTANCE);
	}

	/**
	 * Creates a holder for a type code that holds value, a Java value of the holder's own kind.
	 */
	public BaseData createDataValue(int type, TypeInfo typeInfo, Object value) throws SQLException
	{
		BaseData data = createDataValue(type, typeInfo);
		data.setValue(value);
		return data;
	}

	/**
	 * True for the type codes of values read as streams: binary, ascii and character streams,
	 * Blob and Clob.
	 */
	public boolean isLobType(int type)
	{
		return type == 14 || type == 15 || type == 18 || type == 19 || type == 20;
	}

	/**
	 * Sets how long, in milliseconds, a read on the connection's socket waits; 0 waits forever.
	 */
	public void setNetworkTimeout(int milliseconds) throws SQLException
	{
		Socket socket = getSocket();
		if (socket == null)
			return;
		try
		{
			socket.setSoTimeout(milliseconds);
		}
		catch (SocketException e)
		{
			throw exceptions.wrapException(e);
		}
	}

	public void setDefaultHoldability(int holdability)
	{
		this.holdability = holdability;
	}

	public int getHoldability()
	{
		return holdability;
	}

	public void setEncryptionMode(int mode)
	{
		encryptionMode = mode;
	}

	/**
	 * Long character data read through a Clob is buffered unless longDataCacheSize is -1.
	 */
	public boolean isBufferingEnabled()
	{
		return connection.getLongDataCacheSize() != -1;
	}

	/**
	 * The connection's JIT logger, made from its DDTDBG.* properties on first use.
	 */
	public synchronized LogBuilder getLogBuilder()
	{
		if (logBuilder == null)
			logBuilder = JitLogSettings.createJitLogger(connectProps.getProperties());
		return logBuilder;
	}

	/**
	 * Drops the connection's JIT logger from the registry.
	 */
	synchronized void removeLogBuilder()
	{
		if (logBuilder != null)
		{
			JitLogSettings.removeLogger(connectProps.getProperties().getProperty(JitLogSettings.JIT_LOGGER_KEY));
			logBuilder = null;
		}
	}

	/**
	 * Releases a pooled physical connection whose reply is still pending: the session is reset
	 * so the next request starts clean.
	 */
	public void releaseConnection() throws SQLException
	{
		reset();
	}
}
