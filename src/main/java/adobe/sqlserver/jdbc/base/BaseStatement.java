package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.ObjectList;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The JDBC statement. It drives the driver-side statement (implStatement, made by the connection):
 * setCommand hands it the command, prepare sends it, executeUpdate reads on to the next result
 * (1 end, 2 a result set, 3 an update count) and getResultSetAt gives the rows of a result set,
 * which this class wraps in a BaseResultSet. A query timeout sends an attention (abortAt) when it
 * runs out.
 */
public class BaseStatement implements Statement, FetchPolicy {

	private static Timer timeoutTimer;

	public BaseConnection connection;
	public StatementBase implStatement;
	protected BaseExceptions exceptions;
	protected WarningChain warnings;

	protected int resultSetType;
	protected int resultSetConcurrency;
	protected int resultSetHoldability;
	protected int fetchDirection = ResultSet.FETCH_FORWARD;
	protected int fetchSize;
	protected int maxRows;
	protected int maxFieldSize;
	protected int queryTimeout;
	protected boolean escapeProcessing = true;
	protected boolean poolable;
	protected boolean closeOnCompletion;
	protected volatile boolean closed;

	/** The open result set of the current result, or null. */
	protected BaseResultSet currentResultSet;
	protected int updateCount = -1;
	/** The last execution has no more results (or nothing ran yet). */
	protected boolean resultsDone = true;
	protected SqlCommand command;
	private BaseResultSet generatedKeys;
	/** SQL texts of Statement.addBatch. */
	private ObjectList batch;

	private volatile boolean executing;
	private volatile boolean timedOut;

	/** For creation by class name; initStatement must follow. */
	public BaseStatement() {
	}

	public BaseStatement(BaseConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		initStatement(connection, resultSetType, resultSetConcurrency, resultSetHoldability, false);
	}

	/**
	 * Makes the driver-side statement and checks the result set options. forceCursor comes from
	 * the class creators, which always pass false; it changes nothing here.
	 */
	public void initStatement(BaseConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability, boolean forceCursor) throws SQLException {
		this.connection = connection;
		this.exceptions = connection.getExceptions();
		if (resultSetType != ResultSet.TYPE_FORWARD_ONLY && resultSetType != ResultSet.TYPE_SCROLL_INSENSITIVE
				&& resultSetType != ResultSet.TYPE_SCROLL_SENSITIVE) {
			throw exceptions.createException(6069, new String[] {"resultSetType " + resultSetType});
		}
		if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY && resultSetConcurrency != ResultSet.CONCUR_UPDATABLE) {
			throw exceptions.createException(6069, new String[] {"resultSetConcurrency " + resultSetConcurrency});
		}
		if (resultSetHoldability != ResultSet.HOLD_CURSORS_OVER_COMMIT && resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
			throw exceptions.createException(6069, new String[] {"resultSetHoldability " + resultSetHoldability});
		}
		this.resultSetType = resultSetType;
		this.resultSetConcurrency = resultSetConcurrency;
		this.resultSetHoldability = resultSetHoldability;
		this.warnings = new WarningChain(exceptions.messages);

		AbstractConnection impl = connection.implConnection;
		implStatement = impl.createImplStatement(resultSetType, resultSetConcurrency);
		implStatement.initialize(impl, warnings);
		implStatement.setHoldability(resultSetHoldability);
		implStatement.setLongDataCacheSize(connection.getLongDataCacheSize());
		implStatement.resultSetOptions = new ResultSetOptions(resultSetType, resultSetConcurrency, resultSetHoldability);
		implStatement.initFactories(0, null, this);
	}

	protected void checkOpen() throws SQLException {
		if (closed || connection.isClosed()) {
			throw exceptions.createException(6009);
		}
	}

	/** The command for sql: its escapes translated when escape processing is on. */
	protected SqlCommand makeCommand(String sql) throws SQLException {
		if (sql == null) {
			throw exceptions.createException(6069, new String[] {"sql"});
		}
		String formatted = escapeProcessing ? connection.implConnection.createEscapeTranslator().translate(sql, warnings) : sql;
		return new SqlCommand(sql, formatted);
	}

	/** Closes what the last execution left open and hands the driver side a new command. */
	protected void startCommand(SqlCommand newCommand) throws SQLException {
		startExecution();
		command = newCommand;
		implStatement.setCommand(newCommand);
	}

	/** Closes what the last execution left open; the limits set since go to the driver side. */
	protected void startExecution() throws SQLException {
		checkOpen();
		closeCurrentResultSet();
		generatedKeys = null;
		updateCount = -1;
		warnings.clear();
		implStatement.setMaxRows(maxRows);
		implStatement.setMaxFieldSize(maxFieldSize);
		implStatement.setFetchSize(fetchSize);
	}

	/**
	 * Sends the command (prepare) and reads its first result; true when it is a result set.
	 */
	protected boolean run() throws SQLException {
		return readTimed(true);
	}

	/** readResult under the query timeout; send first sends the command (prepare). */
	private boolean readTimed(boolean send) throws SQLException {
		startTimeout();
		resultsDone = false;
		try {
			if (send) {
				implStatement.prepare();
			}
			return readResult();
		} catch (SQLException e) {
			resultsDone = true;
			throw timeoutException(e);
		} finally {
			endTimeout();
		}
	}

	/**
	 * Reads on to the next result: true for a result set (currentResultSet), false for an update
	 * count (updateCount) or the end (updateCount -1).
	 */
	protected boolean readResult() throws SQLException {
		int state = implStatement.executeUpdate();
		resultsDone = state == 1;
		if (state == 2) {
			currentResultSet = makeResultSet();
			updateCount = -1;
			return true;
		}
		updateCount = state == 3 ? implStatement.getRowCount() : -1;
		return false;
	}

	/** The JDBC result set over the driver's current result. */
	protected BaseResultSet makeResultSet() throws SQLException {
		ResultSetDescription description = implStatement.process(implStatement.columnInfo);
		ResultSetBase rows = implStatement.getResultSetAt(implStatement.getPendingCount());
		return DriverSupport.classCreator.createResultSet(this, description, rows);
	}

	/** Skips update counts up to the first result set; fails when there is none. */
	protected ResultSet firstResultSet(boolean isResultSet) throws SQLException {
		while (!isResultSet) {
			if (updateCount == -1) {
				throw exceptions.createException(6114);
			}
			isResultSet = readResult();
		}
		return currentResultSet;
	}

	/** Skips results up to the first update count; fails on a result set. */
	protected int firstUpdateCount(boolean isResultSet) throws SQLException {
		if (isResultSet) {
			throw exceptions.createException(6115);
		}
		return updateCount == -1 ? 0 : updateCount;
	}

	/** Asks for generated keys of an INSERT: 1 RETURN_GENERATED_KEYS, names the key columns. */
	protected void setGeneratedKeys(boolean wanted, String[] names) {
		implStatement.ready = wanted && (names == null || names.length == 0);
		implStatement.paramNames = names != null && names.length > 0 ? names : null;
	}

	/** Reads (and drops) the results still to come, so that output parameters have arrived. */
	protected void finishResults() throws SQLException {
		closeCurrentResultSet();
		while (command != null && !resultsDone) {
			resultsDone = implStatement.executeUpdate() == 1;
		}
		updateCount = -1;
	}

	protected void closeCurrentResultSet() throws SQLException {
		if (currentResultSet != null) {
			BaseResultSet rs = currentResultSet;
			currentResultSet = null;
			rs.close();
		}
	}

	/**
	 * After e lost the connection: with failover on and no transaction open (its work would be
	 * lost), opens the connection again (on the primary or an alternate server) and gives the
	 * driver side the command anew. False when it does not fail over.
	 */
	protected boolean reopenAfter(SQLException e) throws SQLException {
		if (connection.failoverMode == 0 || command == null || !connection.isConnectionLost(e) || !connection.autoCommit) {
			return false;
		}
		connection.doConnect();
		implStatement.setConnection(connection.implConnection);
		implStatement.setCommand(command);
		return true;
	}

	/** A result set of this statement was closed: with closeOnCompletion, so is the statement. */
	void resultSetClosed(BaseResultSet rs) throws SQLException {
		if (rs == currentResultSet) {
			currentResultSet = null;
		}
		if (closeOnCompletion && currentResultSet == null && !closed) {
			close();
		}
	}

	// Query timeout

	private void startTimeout() {
		executing = true;
		timedOut = false;
		if (queryTimeout > 0) {
			synchronized (BaseStatement.class) {
				if (timeoutTimer == null) {
					timeoutTimer = new Timer("statement timeout", true);
				}
			}
			final StatementBase target = implStatement;
			timeoutTask = new TimerTask() {
				public void run() {
					timedOut = true;
					try {
						target.abortAt(0);
					} catch (SQLException e) {
						warnings.addSQLWarning(e);
					}
				}
			};
			timeoutTimer.schedule(timeoutTask, queryTimeout * 1000L);
		}
	}

	private TimerTask timeoutTask;

	private void endTimeout() {
		executing = false;
		if (timeoutTask != null) {
			timeoutTask.cancel();
			timeoutTask = null;
		}
	}

	/** After the timeout ran out, the failure it caused is reported as a timeout (HYT00). */
	private SQLException timeoutException(SQLException e) {
		if (timedOut) {
			return exceptions.chain(e, 0, 6049);
		}
		return e;
	}

	// java.sql.Statement

	public ResultSet executeQuery(String sql) throws SQLException {
		startCommand(makeCommand(sql));
		setGeneratedKeys(false, null);
		return firstResultSet(run());
	}

	public int executeUpdate(String sql) throws SQLException {
		return executeUpdate(sql, Statement.NO_GENERATED_KEYS);
	}

	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		startCommand(makeCommand(sql));
		setGeneratedKeys(autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS, null);
		return firstUpdateCount(run());
	}

	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		throw exceptions.createException(6003, new String[] {"Statement.executeUpdate(String, int[])"});
	}

	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		startCommand(makeCommand(sql));
		setGeneratedKeys(true, columnNames);
		return firstUpdateCount(run());
	}

	public boolean execute(String sql) throws SQLException {
		return execute(sql, Statement.NO_GENERATED_KEYS);
	}

	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		startCommand(makeCommand(sql));
		setGeneratedKeys(autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS, null);
		return run();
	}

	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		throw exceptions.createException(6003, new String[] {"Statement.execute(String, int[])"});
	}

	public boolean execute(String sql, String[] columnNames) throws SQLException {
		startCommand(makeCommand(sql));
		setGeneratedKeys(true, columnNames);
		return run();
	}

	public ResultSet getResultSet() throws SQLException {
		checkOpen();
		return currentResultSet;
	}

	public int getUpdateCount() throws SQLException {
		checkOpen();
		return currentResultSet != null ? -1 : updateCount;
	}

	public boolean getMoreResults() throws SQLException {
		return getMoreResults(Statement.CLOSE_CURRENT_RESULT);
	}

	/**
	 * The open result set is closed whatever current says: a result streamed on the connection
	 * cannot stay open past the next one.
	 */
	public boolean getMoreResults(int current) throws SQLException {
		checkOpen();
		if (current == Statement.KEEP_CURRENT_RESULT && currentResultSet != null) {
			throw exceptions.createException(6003, new String[] {"Statement.getMoreResults(KEEP_CURRENT_RESULT)"});
		}
		closeCurrentResultSet();
		if (command == null || resultsDone) {
			updateCount = -1;
			return false;
		}
		return readTimed(false);
	}

	/**
	 * The keys the last INSERT generated (an identity, or the named columns); no rows when it made
	 * none.
	 */
	public ResultSet getGeneratedKeys() throws SQLException {
		checkOpen();
		if (generatedKeys == null) {
			ResultSetDescription description = null;
			ResultSetBase rows = null;
			if (command != null && command.getType() == SqlCommand.TYPE_INSERT
					&& (implStatement.ready || implStatement.paramNames != null)) {
				description = implStatement.getOutputColumns();
				if (description != null) {
					rows = implStatement.getDelegate();
				}
			}
			if (rows == null) {
				description = new ResultSetDescription();
				ResultColumnMeta column = new ResultColumnMeta();
				column.name = "IDENTITYCOL";
				column.label = column.name;
				column.setSqlType(java.sql.Types.DECIMAL);
				column.typeName = "decimal";
				description.addColumn(column);
				rows = new ArrayResultSet(new Object[0], 0, connection.implConnection);
			}
			generatedKeys = DriverSupport.classCreator.createResultSet(this, description, rows);
		}
		return generatedKeys;
	}

	public void addBatch(String sql) throws SQLException {
		checkOpen();
		if (batch == null) {
			batch = new ObjectList();
		}
		batch.add(sql);
	}

	public void clearBatch() throws SQLException {
		checkOpen();
		if (batch != null) {
			batch.clear();
		}
	}

	/**
	 * Runs the texts one after the other. The first failure stops the batch: its
	 * BatchUpdateException holds the counts of the texts before it.
	 */
	public int[] executeBatch() throws SQLException {
		checkOpen();
		int size = batch == null ? 0 : batch.size();
		int[] counts = new int[size];
		try {
			for (int i = 0; i < size; i++) {
				try {
					startCommand(makeCommand((String) batch.get(i)));
					setGeneratedKeys(false, null);
					counts[i] = firstUpdateCount(run());
				} catch (SQLException e) {
					int[] done = new int[i];
					System.arraycopy(counts, 0, done, 0, i);
					throw implStatement.toBatchException(e, done);
				}
			}
		} finally {
			if (batch != null) {
				batch.clear();
			}
		}
		return counts;
	}

	public void close() throws SQLException {
		if (closed) {
			return;
		}
		try {
			closeCurrentResultSet();
			implStatement.close();
		} finally {
			closed = true;
		}
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	/**
	 * Sends an attention for the command now running while it waits for the server (stage 0: the
	 * request is marked cancelled, so the execution ends with 6078, HY008); nothing when none runs.
	 */
	public void cancel() throws SQLException {
		checkOpen();
		if (executing) {
			implStatement.abortAt(0);
		}
	}

	public SQLWarning getWarnings() throws SQLException {
		checkOpen();
		SQLWarning first = warnings.getWarnings();
		StatementWarnings more = implStatement.getSqlWarnings();
		if (more != null && more.getWarnings() != null) {
			if (first == null) {
				return more.getWarnings();
			}
			first.setNextWarning(more.getWarnings());
		}
		return first;
	}

	public void clearWarnings() throws SQLException {
		checkOpen();
		warnings.clear();
	}

	public void setCursorName(String name) throws SQLException {
		checkOpen();
		implStatement.setCursorName(name);
	}

	public int getMaxFieldSize() throws SQLException {
		checkOpen();
		return maxFieldSize;
	}

	public void setMaxFieldSize(int max) throws SQLException {
		checkOpen();
		if (max < 0) {
			throw exceptions.createException(6069, new String[] {"maxFieldSize " + max});
		}
		maxFieldSize = max;
	}

	public int getMaxRows() throws SQLException {
		checkOpen();
		return maxRows;
	}

	public void setMaxRows(int max) throws SQLException {
		checkOpen();
		if (max < 0) {
			throw exceptions.createException(6069, new String[] {"maxRows " + max});
		}
		maxRows = max;
	}

	public void setEscapeProcessing(boolean enable) throws SQLException {
		checkOpen();
		escapeProcessing = enable;
	}

	public int getQueryTimeout() throws SQLException {
		checkOpen();
		return queryTimeout;
	}

	public void setQueryTimeout(int seconds) throws SQLException {
		checkOpen();
		if (seconds < 0) {
			throw exceptions.createException(6069, new String[] {"queryTimeout " + seconds});
		}
		queryTimeout = seconds;
		implStatement.setQueryTimeout(seconds);
	}

	public void setFetchDirection(int direction) throws SQLException {
		checkOpen();
		if (direction != ResultSet.FETCH_FORWARD && direction != ResultSet.FETCH_REVERSE && direction != ResultSet.FETCH_UNKNOWN) {
			throw exceptions.createException(6069, new String[] {"fetchDirection " + direction});
		}
		fetchDirection = direction;
	}

	public int getFetchDirection() {
		return fetchDirection;
	}

	public void setFetchSize(int rows) throws SQLException {
		checkOpen();
		if (rows < 0 || (maxRows > 0 && rows > maxRows)) {
			throw exceptions.createException(6069, new String[] {"fetchSize " + rows});
		}
		fetchSize = rows;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	public int getResultSetConcurrency() throws SQLException {
		checkOpen();
		return resultSetConcurrency;
	}

	public int getResultSetType() throws SQLException {
		checkOpen();
		return resultSetType;
	}

	public int getResultSetHoldability() throws SQLException {
		checkOpen();
		return resultSetHoldability;
	}

	public Connection getConnection() throws SQLException {
		checkOpen();
		return connection;
	}

	public void setPoolable(boolean poolable) throws SQLException {
		checkOpen();
		this.poolable = poolable;
	}

	public boolean isPoolable() throws SQLException {
		checkOpen();
		return poolable;
	}

	public void closeOnCompletion() throws SQLException {
		checkOpen();
		closeOnCompletion = true;
	}

	public boolean isCloseOnCompletion() throws SQLException {
		checkOpen();
		return closeOnCompletion;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw exceptions.createException(6069, new String[] {iface.getName()});
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
