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
	/** set while the connection is the physical connection of a pooled connection */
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
	 * Creates an empty value holder of the given type code.
	 */
	public BaseData createDataValue(int type, TypeInfo typeInfo)
	{
		// TODO generic holders: filled in once the data holders are declared
		return null;
	}

	/**
	 * Creates a value holder of the given type code that holds value.
	 */
	public BaseData createDataValue(int type, TypeInfo typeInfo, Object value) throws SQLException
	{
		BaseData data = createDataValue(type, typeInfo);
		data.setObject(type, value);
		return data;
	}

	/**
	 * True for the type codes whose values are read as streams (long character and binary data).
	 */
	public boolean isLobType(int type)
	{
		return type == 14 || type == 18;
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
