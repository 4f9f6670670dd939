package adobe.sqlserver.jdbc.base;

import adobe.jdbc.extensions.DDBulkLoad;
import adobe.sqlserver.util.DriverException;
import adobe.sqlserver.util.LongDataBuffer;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The JDBC connection. DriverSupport creates it and sets implConnection, the driver side that
 * talks to the database; connect opens it through a ConnectThread, so the login can time out.
 */
public class BaseConnection implements Connection
{
	/** the driver side of this connection; set by DriverSupport */
	public AbstractConnection implConnection;
	/** the driver's name, "SQLServer" */
	public String driverName;

	/** 0 for failoverMode=connect; 1 extended, 2 select: statements and result sets then fail over */
	public int failoverMode;
	public boolean enableBulkLoad;
	/** bit 2: savepoints are set by SQL (SAVE TRAN) under implicit transactions */
	public int connectionFlags;
	public boolean autoCommit = true;
	/** when set, statements do not track COMMIT/ROLLBACK in their own SQL */
	public boolean skipTransactionTracking;
	/** 3 turns the row checksums of checked result sets off */
	public int scrollMode;
	/** when set, checked result sets do not remember visited rows */
	public boolean rowTrackingDisabled;
	/** when set, Statement.setCursorName fails */
	public boolean cursorNameUnsupported;
	/** characters the connection's date/time values are formatted into (DateTimeValue.format) */
	public final char[] dateTimeFormat = new char[30];

	BaseConnectionProperties connectProps;
	BaseExceptions exceptions;
	private WarningChain warnings;

	private int loginTimeout;
	private int longDataCacheSize = 2048;
	private int bulkLoadBatchSize = 1000;
	private int dateConversionMode;
	private int jdbcBehavior = 1;
	private List<String[]> alternateServers = new ArrayList<String[]>();
	private int connectionRetryCount;
	private int connectionRetryDelay;

	private String catalogName;
	private int transactionIsolation;
	private boolean readOnly;
	private int networkTimeout;
	private int savepointCount;
	private BaseDatabaseMetaData metaData;
	private Map<String, Class<?>> typeMap = new HashMap<String, Class<?>>();
	private final Properties clientInfo = new Properties();

	public BaseConnection()
	{
	}

	/**
	 * Reads the properties, lets the driver side check them, then logs in, waiting at most
	 * loginTimeout seconds (DriverManager's login timeout when the property is not set).
	 */
	public void connect(BaseConnectionProperties props) throws SQLException
	{
		connectProps = props;
		BaseMessages messages = loadMessages(driverName);
		exceptions = DriverSupport.classCreator.createExceptionsFromMessages(messages, true);
		warnings = new WarningChain(messages);
		if (implConnection == null)
			throw exceptions.createException(6001, new String[] { "No connection class for " + driverName }, "08001");
		// the properties not given take their described defaults; a named instance has no port
		BaseDriverPropertyInfos infos = new BaseDriverPropertyInfos(props);
		implConnection.initPropertyInfos(infos);
		initPropertyInfos(infos);
		String serverName = props.get("serverName");
		infos.putDefaults(serverName != null && serverName.indexOf('\\') != -1 ? "portNumber" : null);
		if (serverName == null || serverName.length() == 0)
			throw exceptions.createException(6069, new String[] { "serverName" }, "08001");
		implConnection.connection = this;
		implConnection.connectProps = props;
		implConnection.warnings = warnings;
		implConnection.exceptions = exceptions;
		implConnection.applyProperties(props, this, exceptions);

		loginTimeout = intProperty("loginTimeout", DriverManager.getLoginTimeout());
		longDataCacheSize = intProperty("longDataCacheSize", 2048);
		enableBulkLoad = "true".equalsIgnoreCase(props.get("enableBulkLoad"));
		bulkLoadBatchSize = intProperty("bulkLoadBatchSize", 1000);
		String mode = props.get("failoverMode");
		failoverMode = "extended".equalsIgnoreCase(mode) ? 1 : "select".equalsIgnoreCase(mode) ? 2 : 0;
		jdbcBehavior = intProperty("JDBCBehavior", 1);
		implConnection.reauthenticationEnabled = "true".equalsIgnoreCase(props.get("enableReauthentication"));
		connectionRetryCount = intProperty("connectionRetryCount", 0);
		connectionRetryDelay = intProperty("connectionRetryDelay", 3);
		readAlternateServers(props.get("alternateServers"));

		new ConnectThread().connectWithTimeout(this, loginTimeout, ConnectThread.TIMEOUT_NONE, exceptions);
		transactionIsolation = implConnection.getTransactionIsolation();
	}

	/**
	 * Describes the properties this class reads; the driver side describes its own.
	 */
	static void initPropertyInfos(BaseDriverPropertyInfos infos)
	{
		infos.add("loginTimeout", "Seconds to wait for the login; 0 waits without limit; DriverManager's login timeout when not set", "", null, false);
		infos.add("enableBulkLoad", "Send batches of inserts as bulk loads", "false", new String[] { "false", "true" }, false);
		infos.add("bulkLoadBatchSize", "Rows sent to the server in one bulk load batch", "1000", null, false);
		infos.add("failoverMode", "What fails over to an alternate server", "connect",
				new String[] { "connect", "extended", "select" }, false);
		infos.add("alternateServers", "Servers tried when the primary server cannot be reached: (host:port, ...)", "", null, false);
		infos.add("loadBalancing", "Try the alternate servers in random order", "false", new String[] { "false", "true" }, false);
		infos.add("connectionRetryCount", "Times the list of servers is tried again", "0", null, false);
		infos.add("connectionRetryDelay", "Seconds between tries of the list of servers", "3", null, false);
		infos.add("enableReauthentication", "Allow switching the user of the connection (setCurrentUser)", "false",
				new String[] { "false", "true" }, false);
		infos.add("JDBCBehavior", "0: JDBC 3.0 behaviour, 1: JDBC 4 behaviour", "1", new String[] { "0", "1" }, false);
		infos.add("LoadLibraryPath", "Directory of the native authentication library", "", null, false);
	}

	private int intProperty(String name, int defaultValue)
	{
		String value = connectProps.get(name);
		if (value == null || value.length() == 0)
			return defaultValue;
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * alternateServers: "(host[:port], host[:port]...)", the parentheses optional.
	 */
	private void readAlternateServers(String list)
	{
		alternateServers.clear();
		if (list == null)
			return;
		list = list.trim();
		if (list.startsWith("(") && list.endsWith(")"))
			list = list.substring(1, list.length() - 1);
		for (String server : list.split(","))
		{
			server = server.trim();
			if (server.length() == 0)
				continue;
			int colon = server.lastIndexOf(':');
			if (colon > 0)
				alternateServers.add(new String[] { server.substring(0, colon), server.substring(colon + 1) });
			else
				alternateServers.add(new String[] { server, null });
		}
		if ("true".equalsIgnoreCase(connectProps.get("loadBalancing")))
			Collections.shuffle(alternateServers);
	}

	private static BaseMessages loadMessages(String name)
	{
		try
		{
			return (BaseMessages) Class.forName("adobe.jdbc." + name.toLowerCase() + "." + name + "LocalMessages")
					.getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			return BaseMessages.getInstance();
		}
	}

	/**
	 * Runs on the ConnectThread: opens the driver side, on the primary server first and then on
	 * each alternate server, the whole round connectionRetryCount more times after
	 * connectionRetryDelay seconds. The failure of every attempt is chained.
	 */
	public void doConnect() throws SQLException
	{
		String primaryServer = connectProps.get("serverName");
		String primaryPort = connectProps.get("portNumber");
		SQLException failure = null;
		for (int round = 0; round <= connectionRetryCount; round++)
		{
			if (round > 0 && connectionRetryDelay > 0)
			{
				try
				{
					Thread.sleep(connectionRetryDelay * 1000L);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
			for (int server = -1; server < alternateServers.size(); server++)
			{
				if (server >= 0)
				{
					connectProps.put("serverName", alternateServers.get(server)[0]);
					connectProps.put("portNumber", alternateServers.get(server)[1] != null
							? alternateServers.get(server)[1] : primaryPort);
				}
				try
				{
					implConnection.open();
					implConnection.state = 0;
					return;
				}
				catch (SQLException | RuntimeException e)
				{
					SQLException se = exceptions.wrapException(e);
					failure = failure == null ? se : chainLast(failure, se);
					try
					{
						implConnection.close();
					}
					catch (SQLException ignore)
					{
					}
					connectProps.put("serverName", primaryServer);
					connectProps.put("portNumber", primaryPort);
				}
			}
		}
		implConnection.state = AbstractConnection.STATE_CLOSED;
		throw failure;
	}

	private static SQLException chainLast(SQLException head, SQLException next)
	{
		head.setNextException(next);
		return head;
	}

	/**
	 * Called when the wait for the login ran out: closes whatever the login has opened so far.
	 */
	public void cancelConnect()
	{
		try
		{
			implConnection.close();
		}
		catch (SQLException e)
		{
		}
		implConnection.state = AbstractConnection.STATE_CLOSED;
	}

	public BaseExceptions getExceptions()
	{
		return exceptions;
	}

	/**
	 * The exception for a failure below the JDBC layer; a fatal one means the connection is lost.
	 */
	public SQLException handleDriverException(BaseExceptions baseExceptions, DriverException e)
	{
		SQLException result = baseExceptions.wrapException(e);
		if (e.isFatal())
			markLost();
		return result;
	}

	/**
	 * True when ex tells of a lost connection (SQLState class 08), or the connection is closed.
	 */
	public boolean isConnectionLost(SQLException ex)
	{
		String state = ex.getSQLState();
		return (state != null && state.startsWith("08")) || isClosed();
	}

	private void markLost()
	{
		if (implConnection != null && implConnection.state != AbstractConnection.STATE_CLOSED)
		{
			try
			{
				implConnection.close();
			}
			catch (SQLException ignore)
			{
			}
			implConnection.state = AbstractConnection.STATE_CLOSED;
		}
	}

	public void setImplConnection(AbstractConnection impl)
	{
		implConnection = impl;
	}

	/**
	 * Kilobytes of long data held in memory before it goes to a temporary file; -1 keeps none
	 * (long values are then read as streams).
	 */
	public int getLongDataCacheSize()
	{
		return longDataCacheSize;
	}

	public boolean getEnableBulkLoad()
	{
		return enableBulkLoad;
	}

	public int getBulkLoadBatchSize()
	{
		return bulkLoadBatchSize;
	}

	/**
	 * True with JDBC 3.0 behaviour (JDBCBehavior=0), which has no SQLXML type: XML columns are
	 * then described as LONGVARCHAR.
	 */
	public boolean usesLegacyXmlType()
	{
		return jdbcBehavior == 0;
	}

	/**
	 * True with JDBC 3.0 behaviour (JDBCBehavior=0), which has no national character types:
	 * NCHAR, NVARCHAR and NTEXT columns are then described as CHAR, VARCHAR and LONGVARCHAR.
	 */
	public boolean describeNationalAsChar()
	{
		return jdbcBehavior == 0;
	}

	/**
	 * The properties the character codecs read (codePageOverride and the like).
	 */
	public Properties getCodecContext()
	{
		return connectProps.getProperties();
	}

	/**
	 * Where native authentication libraries are looked for: the LoadLibraryPath property (null when
	 * not set).
	 */
	public String getLoadLibraryPath()
	{
		String path = connectProps.get("LoadLibraryPath");
		return path == null || path.length() == 0 ? null : path;
	}

	/**
	 * How a time without a date gets its date: 2 today, otherwise 1970-01-01 (the {t} escape
	 * takes today's date in mode 0 too).
	 */
	public int getDateConversionMode()
	{
		return dateConversionMode;
	}

	/**
	 * 0: JDBC 3.0 behaviour (procedure names without their ";n" suffix); 1: JDBC 4 behaviour.
	 */
	public int getJDBCBehavior()
	{
		return jdbcBehavior;
	}

	/**
	 * Called by the channel whenever the server reports a new current database.
	 */
	public void setCatalogName(String name)
	{
		catalogName = name;
	}

	// ---------------------------------------------------------------- extensions

	/**
	 * A bulk loader into a table of this connection's database.
	 */
	public DDBulkLoad createBulkLoadObject() throws SQLException
	{
		checkOpen();
		return implConnection.createBulkLoadObject();
	}

	/**
	 * True when the connection was opened with enableReauthentication=true and the server lets
	 * it switch users.
	 */
	public boolean supportsReauthentication() throws SQLException
	{
		checkOpen();
		return implConnection.reauthenticationEnabled && implConnection.supportsReauthentication();
	}

	public String getCurrentUser() throws SQLException
	{
		checkOpen();
		return implConnection.getCurrentUser();
	}

	public void setCurrentUser(String userName) throws SQLException
	{
		setCurrentUser(userName, null);
	}

	/**
	 * Runs the session as userName from now on; options may name CURRENT_DATABASE and
	 * REVERT_USER (false keeps the users switched to before).
	 */
	public void setCurrentUser(String userName, Properties options) throws SQLException
	{
		if (!supportsReauthentication())
			throw notSupported("setCurrentUser");
		implConnection.setCurrentUser(userName, options);
	}

	/**
	 * Back to the user (and database) of the login.
	 */
	public void resetUser() throws SQLException
	{
		if (!supportsReauthentication())
			throw notSupported("resetUser");
		implConnection.resetUser();
	}

	// ---------------------------------------------------------------- java.sql.Connection

	private void checkOpen() throws SQLException
	{
		if (isClosed())
			throw exceptions.createException(6009, "08003");
	}

	private SQLException notSupported(String method)
	{
		return exceptions.createException(6003, new String[] { "Connection." + method });
	}

	@Override
	public Statement createStatement() throws SQLException
	{
		return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return createStatement(resultSetType, resultSetConcurrency, getHoldability());
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException
	{
		checkOpen();
		return DriverSupport.classCreator.createStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException
	{
		return prepareStatement(sql, resultSetType, resultSetConcurrency, getHoldability());
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException
	{
		checkOpen();
		return DriverSupport.classCreator.createPreparedStatement(this, sql, resultSetType, resultSetConcurrency,
				resultSetHoldability, false, null, null);
	}

	/**
	 * RETURN_GENERATED_KEYS asks for the identity value: an empty list of column names.
	 */
	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
	{
		checkOpen();
		if (autoGeneratedKeys != Statement.RETURN_GENERATED_KEYS && autoGeneratedKeys != Statement.NO_GENERATED_KEYS)
			throw exceptions.createException(6069, new String[] { "autoGeneratedKeys" });
		return DriverSupport.classCreator.createPreparedStatement(this, sql, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY, getHoldability(), false, null,
				autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS ? new String[0] : null);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
	{
		throw notSupported("prepareStatement(String, int[])");
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
	{
		checkOpen();
		return DriverSupport.classCreator.createPreparedStatement(this, sql, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY, getHoldability(), false, null, columnNames);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException
	{
		return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException
	{
		return prepareCall(sql, resultSetType, resultSetConcurrency, getHoldability());
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException
	{
		checkOpen();
		return DriverSupport.classCreator.createCallableStatement(this, sql, resultSetType, resultSetConcurrency,
				resultSetHoldability);
	}

	/**
	 * The SQL with its JDBC escapes translated to the database's own syntax.
	 */
	@Override
	public String nativeSQL(String sql) throws SQLException
	{
		checkOpen();
		return implConnection.createEscapeTranslator().translate(sql);
	}

	/**
	 * Turning auto-commit off starts a transaction; turning it back on commits the open one.
	 */
	@Override
	public synchronized void setAutoCommit(boolean value) throws SQLException
	{
		checkOpen();
		if (value == autoCommit)
			return;
		if (value)
			implConnection.endTransaction();
		else
			implConnection.beginTransaction();
		autoCommit = value;
	}

	@Override
	public boolean getAutoCommit() throws SQLException
	{
		checkOpen();
		return autoCommit;
	}

	/**
	 * Refused in auto-commit mode, where every statement commits by itself.
	 */
	@Override
	public synchronized void commit() throws SQLException
	{
		checkOpen();
		if (autoCommit)
			throw exceptions.createException(6069, new String[] { "commit in auto-commit mode" });
		implConnection.commitTransaction();
	}

	@Override
	public synchronized void rollback() throws SQLException
	{
		checkOpen();
		if (autoCommit)
			return;
		implConnection.rollbackTransaction();
	}

	@Override
	public synchronized void rollback(Savepoint savepoint) throws SQLException
	{
		checkOpen();
		if (autoCommit)
			throw exceptions.createException(6069, new String[] { "savepoint in auto-commit mode" });
		implConnection.rollbackToName(checkSavepoint(savepoint).serverName);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException
	{
		return newSavepoint(null);
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException
	{
		if (name == null)
			throw exceptions.createException(6069, new String[] { "savepoint name" });
		return newSavepoint(name);
	}

	private synchronized Savepoint newSavepoint(String name) throws SQLException
	{
		checkOpen();
		if (!implConnection.supportsSavepoints())
			throw notSupported("setSavepoint");
		if (autoCommit)
			throw exceptions.createException(6069, new String[] { "savepoint in auto-commit mode" });
		BaseSavepoint savepoint = new BaseSavepoint(this, ++savepointCount, name);
		implConnection.setSavepoint(savepoint.serverName);
		return savepoint;
	}

	/**
	 * The server keeps a savepoint until its transaction ends; releasing only makes it unusable.
	 */
	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		checkOpen();
		checkSavepoint(savepoint).released = true;
	}

	private BaseSavepoint checkSavepoint(Savepoint savepoint) throws SQLException
	{
		if (!(savepoint instanceof BaseSavepoint) || ((BaseSavepoint) savepoint).owner != this
				|| ((BaseSavepoint) savepoint).released)
			throw exceptions.createException(6069, new String[] { "savepoint" });
		return (BaseSavepoint) savepoint;
	}

	@Override
	public void close() throws SQLException
	{
		if (implConnection == null)
			return;
		synchronized (this)
		{
			if (implConnection.state == AbstractConnection.STATE_CLOSED)
			{
				implConnection.removeLogBuilder();
				return;
			}
			try
			{
				implConnection.close();
			}
			finally
			{
				implConnection.state = AbstractConnection.STATE_CLOSED;
				implConnection.removeLogBuilder();
			}
		}
	}

	@Override
	public boolean isClosed()
	{
		return implConnection == null || implConnection.state == AbstractConnection.STATE_CLOSED;
	}

	@Override
	public synchronized DatabaseMetaData getMetaData() throws SQLException
	{
		checkOpen();
		if (metaData == null)
			metaData = DriverSupport.classCreator.createDatabaseMetaData(this, implConnection.createDatabaseMetaData());
		return metaData;
	}

	/**
	 * Kept as a hint only: the session itself is not made read-only.
	 */
	@Override
	public void setReadOnly(boolean value) throws SQLException
	{
		checkOpen();
		readOnly = value;
	}

	@Override
	public boolean isReadOnly() throws SQLException
	{
		checkOpen();
		return readOnly;
	}

	@Override
	public void setCatalog(String catalog) throws SQLException
	{
		checkOpen();
		if (catalog != null)
			implConnection.setCatalog(catalog);
	}

	@Override
	public String getCatalog() throws SQLException
	{
		checkOpen();
		return catalogName;
	}

	@Override
	public synchronized void setTransactionIsolation(int level) throws SQLException
	{
		checkOpen();
		switch (level)
		{
		case Connection.TRANSACTION_READ_UNCOMMITTED:
		case Connection.TRANSACTION_READ_COMMITTED:
		case Connection.TRANSACTION_REPEATABLE_READ:
		case Connection.TRANSACTION_SERIALIZABLE:
		case 16: // snapshot
			break;
		default:
			throw exceptions.createException(6069, new String[] { "transaction isolation level " + level });
		}
		implConnection.setTransactionIsolation(level);
		transactionIsolation = level;
	}

	@Override
	public int getTransactionIsolation() throws SQLException
	{
		checkOpen();
		return transactionIsolation;
	}

	@Override
	public SQLWarning getWarnings() throws SQLException
	{
		checkOpen();
		return warnings.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException
	{
		checkOpen();
		warnings.clear();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException
	{
		checkOpen();
		return typeMap;
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException
	{
		checkOpen();
		typeMap = map != null ? map : new HashMap<String, Class<?>>();
	}

	@Override
	public void setHoldability(int holdability) throws SQLException
	{
		checkOpen();
		if (holdability != ResultSet.HOLD_CURSORS_OVER_COMMIT && holdability != ResultSet.CLOSE_CURSORS_AT_COMMIT)
			throw exceptions.createException(6069, new String[] { "holdability " + holdability });
		implConnection.setDefaultHoldability(holdability);
	}

	@Override
	public int getHoldability() throws SQLException
	{
		checkOpen();
		return implConnection.getHoldability();
	}

	/**
	 * An empty Clob kept in memory up to longDataCacheSize KB (2048 when -1), then in a
	 * temporary file.
	 */
	@Override
	public Clob createClob() throws SQLException
	{
		checkOpen();
		return new BaseClobImpl(new BlockCharStorage(longDataCacheSize < 0 ? 2048 : longDataCacheSize, exceptions), this,
				exceptions);
	}

	/**
	 * An empty Blob kept in memory up to longDataCacheSize KB (2048 when -1), then in a
	 * temporary file.
	 */
	@Override
	public Blob createBlob() throws SQLException
	{
		checkOpen();
		LongDataBuffer buffer = new LongDataBuffer(longDataCacheSize < 0 ? 2048 : longDataCacheSize);
		return new BlobImpl(new BlobDataSource(exceptions, buffer), this, exceptions);
	}

	@Override
	public NClob createNClob() throws SQLException
	{
		throw notSupported("createNClob");
	}

	@Override
	public SQLXML createSQLXML() throws SQLException
	{
		throw notSupported("createSQLXML");
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		throw notSupported("createArrayOf");
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		throw notSupported("createStruct");
	}

	/**
	 * Asks the server for "SELECT 1", waiting at most timeout seconds (0: no limit).
	 */
	@Override
	public boolean isValid(int timeout) throws SQLException
	{
		if (timeout < 0)
			throw exceptions.createException(6069, new String[] { "timeout" });
		if (isClosed())
			return false;
		try
		{
			DriverSupport.classCreator.createStatementFromConnection(this).queryString("SELECT 1", timeout);
			return true;
		}
		catch (SQLException e)
		{
			return false;
		}
	}

	/**
	 * Client info is kept on the connection only.
	 */
	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException
	{
		if (isClosed())
			throw new SQLClientInfoException(exceptions.createException(6009, "08003").getMessage(), "08003", null);
		if (value == null)
			clientInfo.remove(name);
		else
			clientInfo.setProperty(name, value);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{
		if (isClosed())
			throw new SQLClientInfoException(exceptions.createException(6009, "08003").getMessage(), "08003", null);
		clientInfo.clear();
		if (properties != null)
			clientInfo.putAll(properties);
	}

	@Override
	public String getClientInfo(String name) throws SQLException
	{
		checkOpen();
		return clientInfo.getProperty(name);
	}

	@Override
	public Properties getClientInfo() throws SQLException
	{
		checkOpen();
		return (Properties) clientInfo.clone();
	}

	/**
	 * The session's default schema cannot be changed, so this is ignored, as JDBC allows.
	 */
	@Override
	public void setSchema(String schema) throws SQLException
	{
		checkOpen();
	}

	@Override
	public String getSchema() throws SQLException
	{
		checkOpen();
		return DriverSupport.classCreator.createStatementFromConnection(this).queryString("SELECT SCHEMA_NAME()", 0);
	}

	/**
	 * Marks the connection closed at once; the executor then closes the driver side.
	 */
	@Override
	public void abort(Executor executor) throws SQLException
	{
		if (executor == null)
			throw exceptions.createException(6069, new String[] { "executor" });
		if (isClosed())
			return;
		final AbstractConnection impl = implConnection;
		impl.state = AbstractConnection.STATE_CLOSED;
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					impl.close();
				}
				catch (SQLException ignore)
				{
				}
				impl.removeLogBuilder();
			}
		});
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
		checkOpen();
		if (milliseconds < 0)
			throw exceptions.createException(6069, new String[] { "milliseconds" });
		implConnection.setNetworkTimeout(milliseconds);
		networkTimeout = milliseconds;
	}

	@Override
	public int getNetworkTimeout() throws SQLException
	{
		checkOpen();
		return networkTimeout;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		if (iface.isInstance(this))
			return iface.cast(this);
		throw exceptions.createException(6069, new String[] { iface.getName() });
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return iface.isInstance(this);
	}

	/**
	 * A savepoint of this connection: an unnamed one is known to the server by its id.
	 */
	static final class BaseSavepoint implements Savepoint
	{
		final BaseConnection owner;
		final int id;
		final String name;
		final String serverName;
		boolean released;

		BaseSavepoint(BaseConnection owner, int id, String name)
		{
			this.owner = owner;
			this.id = id;
			this.name = name;
			this.serverName = name != null ? name : "JDBC_SP_" + id;
		}

		@Override
		public int getSavepointId() throws SQLException
		{
			if (name != null)
				throw owner.exceptions.createException(6069, new String[] { "id of a named savepoint" });
			return id;
		}

		@Override
		public String getSavepointName() throws SQLException
		{
			if (name == null)
				throw owner.exceptions.createException(6069, new String[] { "name of an unnamed savepoint" });
			return name;
		}
	}
}
