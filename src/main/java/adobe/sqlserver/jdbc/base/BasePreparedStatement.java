/*
 * Implements a JDBC prepared statement whose SQL is fixed when the statement is made. Init
 * prepares the command on the driver side, builds a parameter row sized by the command's parameter
 * count, and hands the driver side the single bulkData list that holds that row. Setters reach the
 * row through input, which checks that the statement is open and the index is in range. execute
 * puts only the current row in bulkData. executeBatch puts the copies queued by addBatch there
 * instead and restores the current row afterwards. The inherited execute and addBatch methods that
 * take SQL text are refused.
 */
package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.ObjectList;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * The JDBC prepared statement. Its command is handed to the driver side once; each execution
 * sends the current parameter row (parameters), a batch sends the rows added with addBatch. The
 * driver side reads the rows from bulkData, the one list it was given.
 */
public class BasePreparedStatement extends BaseStatement implements PreparedStatement, MetadataFactory {

	protected String sql;
	/** The parameter row the setters fill. */
	protected ParameterRowSet parameters;
	/** The rows the driver side sends: the current row, or the batch. */
	protected ObjectList bulkData;
	/**
	 * Each entry is parameters.copy() taken at addBatch, so setting values afterwards does not
	 * change rows already queued.
	 */
	protected ObjectList batchRows = new ObjectList();
	/**
	 * Set before bindParams runs, so a failing bind is not tried again.
	 */
	private boolean described;

	/** For creation by class name; initPreparedStatement must follow. */
	public BasePreparedStatement() {
	}

	public BasePreparedStatement(BaseConnection connection, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability,
			boolean forceCursor, ResultSetDescription columns, String[] generatedColumnNames) throws SQLException {
		initPreparedStatement(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability, forceCursor, columns, generatedColumnNames);
	}

	/**
	 * columns, when given, describe the result beforehand (the server's type information is added
	 * to them); generatedColumnNames is null for no generated keys, empty for the identity, else
	 * the key columns.
	 */
	public void initPreparedStatement(BaseConnection connection, String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability, boolean forceCursor, ResultSetDescription columns, String[] generatedColumnNames) throws SQLException {
		// The command has to exist before the parameter row, because the row's size comes from
		// command.getParameterCount().
		initStatement(connection, resultSetType, resultSetConcurrency, resultSetHoldability, forceCursor);
		this.sql = sql;
		implStatement.columnInfo = columns;
		implStatement.prepareCommand();
		startCommand(makeCommand(sql));
		parameters = new ParameterRowSet(connection.implConnection, command.getParameterCount());
		// bulkData is assigned only here, and the driver side gets this one list. Later code
		// changes only its contents.
		bulkData = new ObjectList();
		bulkData.add(parameters);
		implStatement.setBulkData(bulkData);
		implStatement.initFactories(implStatement.metaDataType, this, this);
		// A null array turns generated keys off. An empty array turns them on with no column
		// names.
		setGeneratedKeys(generatedColumnNames != null, generatedColumnNames);
	}

	/** Fails when a parameter has neither a value nor an output registration. */
	protected void checkParameters(ParameterRowSet row) throws SQLException {
		for (int i = 1; i <= row.getColumnCount(); i++) {
			ParameterValue in = row.getValueAt(i);
			// A parameter registered for output needs no input value. With three parameters and
			// the second unset, message 6113 names "2".
			if ((in == null || !in.isSet()) && row.getOutputValueAt(i) == null) {
				throw exceptions.createException(6113, new String[] {String.valueOf(i)});
			}
		}
	}

	/** The input slot of param, made new for a value of the given java.sql.Types code. */
	protected ParameterValue input(int param, int jdbcType) throws SQLException {
		checkOpen();
		// Parameters are numbered from 1, so with two parameters both 0 and 3 give 6112.
		if (param < 1 || param > parameters.getColumnCount()) {
			throw exceptions.createException(6112, new String[] {String.valueOf(param)});
		}
		return parameters.setInput(param, jdbcType);
	}

	/** Describes the parameters (once): MetadataFactory. */
	public void refresh() throws SQLException {
		if (!described) {
			described = true;
			implStatement.bindParams(parameters);
		}
	}

	// Execution

	/**
	 * What the last execution left unread is read away first (the command stays on the driver
	 * side); a failure there belongs to that execution and is dropped.
	 */
	protected void startExecution() throws SQLException {
		checkOpen();
		try {
			finishResults();
		} catch (SQLException e) {
			// The error is swallowed, but the earlier results are marked done so they are not read
			// again.
			resultsDone = true;
		}
		super.startExecution();
	}

	public boolean execute() throws SQLException {
		startExecution();
		// The check runs before bulkData is reset, so a failing check leaves the list as it was.
		checkParameters(parameters);
		// The list is refilled even though executeBatch restores it, so it holds exactly the
		// current row.
		bulkData.clear();
		bulkData.add(parameters);
		return run();
	}

	public ResultSet executeQuery() throws SQLException {
		return firstResultSet(execute());
	}

	public int executeUpdate() throws SQLException {
		return firstUpdateCount(execute());
	}

	public void addBatch() throws SQLException {
		checkOpen();
		// A row with an unset parameter is refused here and is never queued.
		checkParameters(parameters);
		batchRows.add(parameters.copy());
	}

	public void clearBatch() throws SQLException {
		checkOpen();
		batchRows.clear();
	}

	/**
	 * Sends the batch rows together (or through bulk load when the connection allows it); a
	 * failure comes as a BatchUpdateException with the counts read.
	 */
	public int[] executeBatch() throws SQLException {
		startExecution();
		// An empty batch returns no counts and leaves bulkData untouched.
		if (batchRows.isEmpty()) {
			return new int[0];
		}
		bulkData.clear();
		bulkData.addAll(batchRows);
		try {
			// The results are marked done only when both finishBatch and getBatchCounts succeed.
			implStatement.finishBatch();
			int[] counts = implStatement.getBatchCounts();
			resultsDone = true;
			return counts;
		} catch (java.sql.BatchUpdateException e) {
			throw e;
		} catch (SQLException e) {
			// Any other failure is turned into a batch exception with an empty counts array.
			throw implStatement.toBatchException(e, new int[0]);
		} finally {
			// Runs on success and on failure alike: the queue is emptied and bulkData again holds
			// only the current parameter row.
			batchRows.clear();
			bulkData.clear();
			bulkData.add(parameters);
		}
	}

	public void clearParameters() throws SQLException {
		checkOpen();
		parameters.clearInputs();
	}

	/** The result's columns before execution, when the server can tell them; else null. */
	public ResultSetMetaData getMetaData() throws SQLException {
		checkOpen();
		// This can be null when the server cannot describe the result, and then null is returned
		// instead of metadata.
		ResultSetDescription description = implStatement.process(implStatement.columnInfo);
		return description == null ? null : DriverSupport.classCreator.createResultSetMetaData(description, exceptions);
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		checkOpen();
		// Binds the parameters on first use so their descriptions are filled in before the
		// metadata is built.
		refresh();
		return DriverSupport.classCreator.createParameterMetaData(parameters);
	}

	// The SQL is given when the statement is made.

	private SQLException givenSql(String method) {
		// For example, "PreparedStatement.execute(String)" becomes argument {0} of message 6003.
		return exceptions.createException(6003, new String[] {"PreparedStatement." + method + "(String)"});
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		throw givenSql("executeQuery");
	}

	public int executeUpdate(String sql) throws SQLException {
		throw givenSql("executeUpdate");
	}

	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		throw givenSql("executeUpdate");
	}

	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		throw givenSql("executeUpdate");
	}

	public boolean execute(String sql) throws SQLException {
		throw givenSql("execute");
	}

	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		throw givenSql("execute");
	}

	public boolean execute(String sql, String[] columnNames) throws SQLException {
		throw givenSql("execute");
	}

	public void addBatch(String sql) throws SQLException {
		throw givenSql("addBatch");
	}

	// Setters

	/** The holder type code of a null of the given java.sql.Types code. */
	static int nullCode(int jdbcType) {
		switch (jdbcType) {
			// Types.DATE, TIME and TIMESTAMP all give 13 without consulting sqlTypeOf. Any type
			// that sqlTypeOf maps to 0 gets 10.
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				return 13;
			default:
				int code = BaseData.sqlTypeOf(jdbcType);
				return code == 0 ? 10 : code;
		}
	}

	public void setNull(int param, int sqlType) throws SQLException {
		// The slot is typed by the JDBC code, and the null by the holder code derived from it.
		input(param, sqlType).setNull(nullCode(sqlType));
	}

	public void setNull(int param, int sqlType, String typeName) throws SQLException {
		// Behaves exactly like the two-argument form.
		setNull(param, sqlType);
	}

	public void setBoolean(int param, boolean x) throws SQLException {
		input(param, Types.BIT).setBoolean(x);
	}

	public void setByte(int param, byte x) throws SQLException {
		input(param, Types.TINYINT).setByte(x);
	}

	public void setShort(int param, short x) throws SQLException {
		input(param, Types.SMALLINT).setShort(x);
	}

	public void setInt(int param, int x) throws SQLException {
		input(param, Types.INTEGER).setInt(x);
	}

	public void setLong(int param, long x) throws SQLException {
		input(param, Types.BIGINT).setLong(x);
	}

	public void setFloat(int param, float x) throws SQLException {
		input(param, Types.REAL).setFloat(x);
	}

	public void setDouble(int param, double x) throws SQLException {
		input(param, Types.DOUBLE).setDouble(x);
	}

	public void setBigDecimal(int param, BigDecimal x) throws SQLException {
		// A null object becomes a typed null. Primitive setters have no null case.
		if (x == null) {
			setNull(param, Types.DECIMAL);
		} else {
			input(param, Types.DECIMAL).setBigDecimal(x);
		}
	}

	public void setString(int param, String x) throws SQLException {
		if (x == null) {
			setNull(param, Types.VARCHAR);
		} else {
			input(param, Types.VARCHAR).setString(x);
		}
	}

	public void setNString(int param, String x) throws SQLException {
		if (x == null) {
			setNull(param, Types.NVARCHAR);
		} else {
			input(param, Types.NVARCHAR).setString(x);
		}
	}

	public void setBytes(int param, byte[] x) throws SQLException {
		if (x == null) {
			setNull(param, Types.VARBINARY);
		} else {
			input(param, Types.VARBINARY).setBytes(x);
		}
	}

	/** A date, time or timestamp; with a calendar its wall-clock time in the calendar's zone. */
	private void setDateTime(int param, int jdbcType, java.util.Date x, Calendar cal) throws SQLException {
		if (x == null) {
			setNull(param, jdbcType);
		} else {
			// A Timestamp is kept as it is, so its nanoseconds survive. A Date or Time is rebuilt
			// from its milliseconds.
			Timestamp ts = x instanceof Timestamp ? (Timestamp) x : new Timestamp(x.getTime());
			input(param, jdbcType).setDateTime(new DateTimeValue(ts, cal));
		}
	}

	public void setDate(int param, Date x) throws SQLException {
		setDateTime(param, Types.DATE, x, null);
	}

	public void setDate(int param, Date x, Calendar cal) throws SQLException {
		setDateTime(param, Types.DATE, x, cal);
	}

	public void setTime(int param, Time x) throws SQLException {
		setDateTime(param, Types.TIME, x, null);
	}

	public void setTime(int param, Time x, Calendar cal) throws SQLException {
		setDateTime(param, Types.TIME, x, cal);
	}

	public void setTimestamp(int param, Timestamp x) throws SQLException {
		setDateTime(param, Types.TIMESTAMP, x, null);
	}

	public void setTimestamp(int param, Timestamp x, Calendar cal) throws SQLException {
		setDateTime(param, Types.TIMESTAMP, x, cal);
	}

	public void setAsciiStream(int param, InputStream x, long length) throws SQLException {
		if (x == null) {
			setNull(param, Types.LONGVARCHAR);
		} else {
			// The int overloads widen the length, and the overloads without a length pass -1.
			input(param, Types.LONGVARCHAR).setAsciiStream(new BoundedInputStream(x, length, connection, exceptions));
		}
	}

	public void setAsciiStream(int param, InputStream x, int length) throws SQLException {
		setAsciiStream(param, x, (long) length);
	}

	public void setAsciiStream(int param, InputStream x) throws SQLException {
		setAsciiStream(param, x, -1L);
	}

	/** Two bytes a character, high byte first. */
	@Deprecated
	public void setUnicodeStream(int param, InputStream x, int length) throws SQLException {
		if (x == null) {
			setNull(param, Types.LONGVARCHAR);
		} else {
			input(param, Types.LONGVARCHAR).setCharacterStream(new BoundedInputStream(x, length, connection, exceptions));
		}
	}

	public void setBinaryStream(int param, InputStream x, long length) throws SQLException {
		if (x == null) {
			setNull(param, Types.LONGVARBINARY);
		} else {
			input(param, Types.LONGVARBINARY).setBinaryStream(new BoundedInputStream(x, length, connection, exceptions));
		}
	}

	public void setBinaryStream(int param, InputStream x, int length) throws SQLException {
		setBinaryStream(param, x, (long) length);
	}

	public void setBinaryStream(int param, InputStream x) throws SQLException {
		setBinaryStream(param, x, -1L);
	}

	private void setReader(int param, int jdbcType, Reader x, long length) throws SQLException {
		if (x == null) {
			setNull(param, jdbcType);
		} else {
			input(param, jdbcType).setCharacterStream(new LobCharReader(x, length, connection, exceptions));
		}
	}

	public void setCharacterStream(int param, Reader x, long length) throws SQLException {
		setReader(param, Types.LONGVARCHAR, x, length);
	}

	public void setCharacterStream(int param, Reader x, int length) throws SQLException {
		setReader(param, Types.LONGVARCHAR, x, length);
	}

	public void setCharacterStream(int param, Reader x) throws SQLException {
		setReader(param, Types.LONGVARCHAR, x, -1L);
	}

	public void setNCharacterStream(int param, Reader x, long length) throws SQLException {
		setReader(param, Types.LONGNVARCHAR, x, length);
	}

	public void setNCharacterStream(int param, Reader x) throws SQLException {
		setReader(param, Types.LONGNVARCHAR, x, -1L);
	}

	public void setClob(int param, Clob x) throws SQLException {
		if (x == null) {
			setNull(param, Types.CLOB);
		} else {
			// Clob and NClob objects go in with code 20, and Blob objects with code 19.
			input(param, Types.CLOB).setObject(20, x);
		}
	}

	public void setClob(int param, Reader x, long length) throws SQLException {
		setReader(param, Types.CLOB, x, length);
	}

	public void setClob(int param, Reader x) throws SQLException {
		setReader(param, Types.CLOB, x, -1L);
	}

	public void setNClob(int param, NClob x) throws SQLException {
		if (x == null) {
			setNull(param, Types.NCLOB);
		} else {
			input(param, Types.NCLOB).setObject(20, x);
		}
	}

	public void setNClob(int param, Reader x, long length) throws SQLException {
		setReader(param, Types.NCLOB, x, length);
	}

	public void setNClob(int param, Reader x) throws SQLException {
		setReader(param, Types.NCLOB, x, -1L);
	}

	public void setBlob(int param, Blob x) throws SQLException {
		if (x == null) {
			setNull(param, Types.BLOB);
		} else {
			input(param, Types.BLOB).setObject(19, x);
		}
	}

	public void setBlob(int param, InputStream x, long length) throws SQLException {
		if (x == null) {
			setNull(param, Types.BLOB);
		} else {
			input(param, Types.BLOB).setBinaryStream(new BoundedInputStream(x, length, connection, exceptions));
		}
	}

	public void setBlob(int param, InputStream x) throws SQLException {
		setBlob(param, x, -1L);
	}

	public void setURL(int param, URL x) throws SQLException {
		// A URL is sent as its text, so a null URL becomes a VARCHAR null.
		setString(param, x == null ? null : x.toString());
	}

	/** The java.sql.Types code a Java value is sent as. */
	static int typeOf(Object x) {
		// Order matters: java.sql.Date and Time are tested before java.util.Date because they
		// extend it, and a Timestamp falls to the java.util.Date test. NClob is tested before Clob
		// because it extends Clob.
		if (x instanceof String) return Types.VARCHAR;
		if (x instanceof Integer) return Types.INTEGER;
		if (x instanceof Long) return Types.BIGINT;
		if (x instanceof Short) return Types.SMALLINT;
		if (x instanceof Byte) return Types.TINYINT;
		if (x instanceof Boolean) return Types.BIT;
		if (x instanceof Float) return Types.REAL;
		if (x instanceof Double) return Types.DOUBLE;
		if (x instanceof BigDecimal) return Types.DECIMAL;
		if (x instanceof java.math.BigInteger) return Types.BIGINT;
		if (x instanceof byte[]) return Types.VARBINARY;
		if (x instanceof Date || x instanceof java.time.LocalDate) return Types.DATE;
		if (x instanceof Time || x instanceof java.time.LocalTime) return Types.TIME;
		if (x instanceof java.util.Date || x instanceof java.time.LocalDateTime) return Types.TIMESTAMP;
		if (x instanceof Blob) return Types.BLOB;
		if (x instanceof NClob) return Types.NCLOB;
		if (x instanceof Clob) return Types.CLOB;
		if (x instanceof InputStream) return Types.LONGVARBINARY;
		if (x instanceof Reader) return Types.LONGVARCHAR;
		if (x instanceof Character) return Types.CHAR;
		return Types.JAVA_OBJECT;
	}

	public void setObject(int param, Object x) throws SQLException {
		if (x == null) {
			// With no type to go by, a null is sent as a VARCHAR null.
			setNull(param, Types.VARCHAR);
		} else {
			setObject(param, x, typeOf(x));
		}
	}

	public void setObject(int param, Object x, int targetSqlType) throws SQLException {
		// A BigDecimal keeps its own scale, so 12.345 keeps 3. Any other value gets scale 0, so a
		// double 2.5 sent as DECIMAL becomes 3 under HALF_UP.
		setObject(param, x, targetSqlType, x instanceof BigDecimal ? ((BigDecimal) x).scale() : 0);
	}

	/** x converted to targetSqlType; scaleOrLength is the scale of a decimal. */
	public void setObject(int param, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		if (x == null) {
			setNull(param, targetSqlType);
			return;
		}
		// java.time values are turned into java.sql types first, so the date and time cases below
		// see a java.util.Date.
		if (x instanceof java.time.LocalDate) {
			x = Date.valueOf((java.time.LocalDate) x);
		} else if (x instanceof java.time.LocalTime) {
			x = Time.valueOf((java.time.LocalTime) x);
		} else if (x instanceof java.time.LocalDateTime) {
			x = Timestamp.valueOf((java.time.LocalDateTime) x);
		} else if (x instanceof Character || typeOf(x) == Types.JAVA_OBJECT) {
			// any other object is held as its text (not cast); a JAVA_OBJECT parameter is refused when it runs
			x = x.toString();
		}
		try {
			switch (targetSqlType) {
				case Types.BIT:
				case Types.BOOLEAN:
					// A Boolean is used as it is, and any other value is true when its number is
					// nonzero. The text "0.0" gives false, while "abc" throws
					// NumberFormatException, which becomes 6024.
					input(param, targetSqlType).setBoolean(x instanceof Boolean ? (Boolean) x : toNumber(x).signum() != 0);
					return;
				case Types.TINYINT:
				case Types.SMALLINT:
					// Both TINYINT and SMALLINT go through shortValueExact. A value such as 70000,
					// or one with a fraction, throws ArithmeticException.
					input(param, targetSqlType).setShort(toNumber(x).shortValueExact());
					return;
				case Types.INTEGER:
					// intValueExact also refuses a nonzero fraction, so 2.5 fails with 6024 rather
					// than being truncated.
					input(param, targetSqlType).setInt(toNumber(x).intValueExact());
					return;
				case Types.BIGINT:
					input(param, targetSqlType).setLong(toNumber(x).longValueExact());
					return;
				case Types.REAL:
					// No exactness check here, so precision beyond a float's is lost without an
					// error.
					input(param, targetSqlType).setFloat(toNumber(x).floatValue());
					return;
				case Types.FLOAT:
				case Types.DOUBLE:
					input(param, targetSqlType).setDouble(toNumber(x).doubleValue());
					return;
				case Types.DECIMAL:
				case Types.NUMERIC:
					// Rounds to scaleOrLength: 2.675 at scale 2 gives 2.68.
					input(param, targetSqlType).setBigDecimal(toNumber(x).setScale(scaleOrLength, RoundingMode.HALF_UP));
					return;
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
				case Types.NCHAR:
				case Types.NVARCHAR:
				case Types.LONGNVARCHAR:
				case Types.CLOB:
				case Types.NCLOB:
					// A Reader is streamed with no length. A Boolean becomes "1" or "0", and
					// anything else is sent as its toString text.
					if (x instanceof Reader) {
						setReader(param, targetSqlType, (Reader) x, -1L);
					} else if (x instanceof Clob) {
						input(param, targetSqlType).setObject(20, x);
					} else {
						input(param, targetSqlType).setString(x instanceof Boolean ? ((Boolean) x ? "1" : "0") : x.toString());
					}
					return;
				case Types.BINARY:
				case Types.VARBINARY:
				case Types.LONGVARBINARY:
				case Types.BLOB:
					if (x instanceof byte[]) {
						input(param, targetSqlType).setBytes((byte[]) x);
					} else if (x instanceof InputStream) {
						input(param, targetSqlType).setBinaryStream(new BoundedInputStream((InputStream) x, -1L, connection, exceptions));
					} else if (x instanceof Blob) {
						input(param, targetSqlType).setObject(19, x);
					} else {
						// Any other object, such as a number, falls out of the switch and gets
						// 6024.
						break;
					}
					return;
				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP:
					if (x instanceof String) {
						// The text is trimmed and parsed in the JDBC escape format of the target
						// type. Malformed text throws IllegalArgumentException, which becomes
						// 6024.
						x = targetSqlType == Types.DATE ? Date.valueOf(((String) x).trim())
							: targetSqlType == Types.TIME ? Time.valueOf(((String) x).trim()) : Timestamp.valueOf(((String) x).trim());
					}
					if (x instanceof java.util.Date) {
						setDateTime(param, targetSqlType, (java.util.Date) x, null);
						return;
					}
					// A value that is neither text nor a date, such as a number, is refused.
					break;
				default:
					// Other target types, JAVA_OBJECT among them, store the value as it is with
					// holder code 0.
					input(param, targetSqlType).setObject(0, x);
					return;
			}
		} catch (IllegalArgumentException | ArithmeticException e) {
			throw exceptions.createException(6024);
		}
		// Reached only through a break, when the value's kind cannot go to the target type.
		throw exceptions.createException(6024);
	}

	/** A number, a boolean (1 or 0) or numeric text as a BigDecimal. */
	private static BigDecimal toNumber(Object x) {
		if (x instanceof BigDecimal) {
			return (BigDecimal) x;
		}
		if (x instanceof java.math.BigInteger) {
			return new BigDecimal((java.math.BigInteger) x);
		}
		if (x instanceof Double || x instanceof Float) {
			// Goes through the double's shortest decimal text, so the float 0.1f becomes
			// 0.10000000149011612.
			return BigDecimal.valueOf(((Number) x).doubleValue());
		}
		if (x instanceof Number) {
			// Any other Number goes through longValue, which drops a fraction.
			return BigDecimal.valueOf(((Number) x).longValue());
		}
		if (x instanceof Boolean) {
			return ((Boolean) x) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		// Text is trimmed first, so " 42 " parses to 42. Non-numeric text throws
		// NumberFormatException.
		return new BigDecimal(x.toString().trim());
	}

	public void setRef(int param, Ref x) throws SQLException {
		// This setter and the three below are refused with message 6003, which names the method.
		throw exceptions.createException(6003, new String[] {"PreparedStatement.setRef"});
	}

	public void setArray(int param, Array x) throws SQLException {
		throw exceptions.createException(6003, new String[] {"PreparedStatement.setArray"});
	}

	public void setRowId(int param, RowId x) throws SQLException {
		throw exceptions.createException(6003, new String[] {"PreparedStatement.setRowId"});
	}

	public void setSQLXML(int param, SQLXML x) throws SQLException {
		throw exceptions.createException(6003, new String[] {"PreparedStatement.setSQLXML"});
	}
}
