/*
 * Adapts one driver-side result to the JDBC ResultSet calls. initResultSet must run before any
 * other method, because every method reads fields it sets. Moves first leave the insert row and
 * then go to impl. Getters read through value, which sets the shared wasNull flag; updaters build
 * a ParameterValue through newValue and cache its data in impl. Calls by column label are turned
 * into a column number by findColumn and then handled like the number form. The insert row is
 * tracked only here, in onInsertRow, which controls which row checks apply.
 */
package adobe.sqlserver.jdbc.base;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * The JDBC result set over a driver-side result (ResultSetBase): the moves go to it, the getters
 * read the value holder of a column (BaseData) it gives for the current row, and the updaters
 * hand it new values (cacheValue) until updateRow or insertRow. Columns are described by columns
 * (ResultSetDescription).
 */
public class BaseResultSet extends DriverResultSet implements IndexedGetters {

	/**
	 * The owning statement gives the requested settings at init, maxFieldSize for maxLength, and
	 * the warnings chain for downgrade warnings; close reports back to it through resultSetClosed.
	 */
	protected BaseStatement statement;
	protected BaseConnection connection;
	/**
	 * The driver-side result does all row moves, row changes and value reads; this class checks
	 * state before each call to it.
	 */
	protected ResultSetBase impl;
	protected BaseExceptions exceptions;
	protected WarningChain warnings;
	/**
	 * The type actually given, set in initResultSet; TYPE_FORWARD_ONLY makes every checkScrollable
	 * call throw.
	 */
	protected int type;
	/**
	 * Only CONCUR_UPDATABLE lets checkUpdatable pass; initResultSet turns any mismatch with the
	 * request into CONCUR_READ_ONLY.
	 */
	protected int concurrency;
	protected int fetchDirection = ResultSet.FETCH_FORWARD;
	protected int fetchSize;
	/**
	 * Once true it stays true; checkOpen then throws 6009 in most methods, and close returns at
	 * once.
	 */
	protected boolean closed;
	/**
	 * Set by every value call and read right after by the typed getters and by wasNull(); only
	 * next resets it to false, so after a scroll move it keeps the last read's result until the
	 * next get.
	 */
	protected boolean wasNull;
	/**
	 * True between moveToInsertRow and the next leaveInsertRow; while true, the current-row check
	 * in value and newValue is skipped.
	 */
	protected boolean onInsertRow;

	/** For creation by class name; initResultSet must follow. */
	public BaseResultSet() {
	}

	/**
	 * Runs initResultSet, so an object built this way is ready for use without a second call.
	 */
	public BaseResultSet(BaseStatement statement, ResultSetDescription columns, ResultSetBase impl) throws SQLException {
		initResultSet(statement, columns, impl);
	}

	/**
	 * The result set gives what its statement asked for where the driver side can: a type or
	 * concurrency it cannot give is lowered, with a warning on the statement.
	 */
	public void initResultSet(BaseStatement statement, ResultSetDescription columns, ResultSetBase impl) throws SQLException {
		// The statement must not be null: its connection gives the exceptions factory used by
		// every error path.
		this.statement = statement;
		// A null description is replaced by an empty one, so later calls on columns, such as
		// checkColumn and findColumn, do not meet a null.
		this.columns = columns != null ? columns : new ResultSetDescription();
		this.impl = impl;
		this.connection = statement.connection;
		this.exceptions = connection.getExceptions();
		this.warnings = new WarningChain(exceptions.messages);
		// impl keeps a statement it already has; only an impl with none is bound to the
		// statement's implStatement.
		if (impl.statement == null) {
			impl.setStatement(statement.implStatement);
		}
		// Warnings that impl raises go to this result set's own chain, which getWarnings returns
		// and clearWarnings empties.
		impl.setWarnings(warnings);

		// A forward-only request is kept without asking impl; any other request takes impl's
		// cursor type. Example: a request for TYPE_SCROLL_SENSITIVE where impl reports
		// TYPE_SCROLL_INSENSITIVE gives TYPE_SCROLL_INSENSITIVE, plus warning 6116 naming it.
		type = statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY ? ResultSet.TYPE_FORWARD_ONLY : impl.getCursorType();
		// The warning goes on the statement, not on this result set, and names the type that was
		// given rather than the one asked for.
		if (type != statement.resultSetType) {
			statement.warnings.addWarning(6116, new String[] {type == ResultSet.TYPE_FORWARD_ONLY ? "TYPE_FORWARD_ONLY"
				: type == ResultSet.TYPE_SCROLL_INSENSITIVE ? "TYPE_SCROLL_INSENSITIVE" : "TYPE_SCROLL_SENSITIVE"});
		}
		// A read-only request stays read-only; otherwise impl's concurrency is taken.
		concurrency = statement.resultSetConcurrency == ResultSet.CONCUR_READ_ONLY ? ResultSet.CONCUR_READ_ONLY : impl.getConcurrency();
		// Any value other than the one requested falls back to CONCUR_READ_ONLY. Example: an
		// updatable request that impl cannot meet ends read-only with warning 7020 on the
		// statement.
		if (concurrency != statement.resultSetConcurrency) {
			concurrency = ResultSet.CONCUR_READ_ONLY;
			statement.warnings.addWarning(7020);
		}
		// Both are copied, so later setFetchDirection or setFetchSize calls here do not change the
		// statement.
		fetchDirection = statement.fetchDirection;
		fetchSize = statement.fetchSize;
	}

	/**
	 * Called first by nearly every public method; close, isClosed, isWrapperFor, unwrap and the
	 * unsupported-feature methods skip it.
	 */
	protected void checkOpen() throws SQLException {
		if (closed) {
			throw exceptions.createException(6009);
		}
	}

	/**
	 * Also checks that the set is open, so a closed set reports 6009 before the forward-only error
	 * 6003, whose message names the method.
	 */
	private void checkScrollable(String method) throws SQLException {
		checkOpen();
		if (type == ResultSet.TYPE_FORWARD_ONLY) {
			throw exceptions.createException(6003, new String[] {"ResultSet." + method + " on a TYPE_FORWARD_ONLY result set"});
		}
	}

	/**
	 * Updaters and row changes come here; on a read-only set they throw 6003 naming the method.
	 */
	private void checkUpdatable(String method) throws SQLException {
		checkOpen();
		if (concurrency != ResultSet.CONCUR_UPDATABLE) {
			throw exceptions.createException(6003, new String[] {"ResultSet." + method + " on a CONCUR_READ_ONLY result set"});
		}
	}

	/**
	 * Column numbers start at 1. Example: with 3 columns, 0 and 4 both throw 6110 carrying the
	 * number.
	 */
	private void checkColumn(int column) throws SQLException {
		if (column < 1 || column > columns.getColumnCount(1)) {
			throw exceptions.createException(6110, new String[] {String.valueOf(column)});
		}
	}

	/** The holder of column in the current row (or the insert row); sets wasNull. */
	protected BaseData value(int column) throws SQLException {
		// The checks run in this order: closed, column range, then row position.
		checkOpen();
		checkColumn(column);
		// On the insert row no cursor position is needed. Before the first row or after the last,
		// reading throws 6042 with state HY109.
		if (!onInsertRow && !impl.isOnRow()) {
			throw exceptions.createException(6042, "HY109");
		}
		BaseData value = impl.getColumnValue(column, -1);
		// A missing holder and a holder that reports null are both SQL NULL; the typed getters
		// then return their null value without calling the holder.
		wasNull = value == null || value.isNull();
		return value;
	}

	/** maxFieldSize of the statement for character and binary values, -1 for none. */
	private int maxLength() {
		// A maxFieldSize of 0 or below means no limit. Example: 100 is passed on as 100, while 0
		// becomes -1.
		return statement.maxFieldSize > 0 ? statement.maxFieldSize : -1;
	}

	// Moves

	public boolean next() throws SQLException {
		// Allowed on every type, so there is no scroll check. Leaving the insert row first means
		// the move starts from the current row.
		checkOpen();
		leaveInsertRow();
		wasNull = false;
		return impl.next();
	}

	public boolean previous() throws SQLException {
		// Each scroll move here and below runs the same steps: check open and scrollable, leave
		// the insert row, then delegate to impl.
		checkScrollable("previous");
		leaveInsertRow();
		return impl.previous();
	}

	public boolean first() throws SQLException {
		checkScrollable("first");
		leaveInsertRow();
		return impl.first();
	}

	public boolean last() throws SQLException {
		checkScrollable("last");
		leaveInsertRow();
		return impl.last();
	}

	public void beforeFirst() throws SQLException {
		checkScrollable("beforeFirst");
		leaveInsertRow();
		impl.beforeFirst();
	}

	public void afterLast() throws SQLException {
		checkScrollable("afterLast");
		leaveInsertRow();
		impl.afterLast();
	}

	public boolean absolute(int row) throws SQLException {
		checkScrollable("absolute");
		leaveInsertRow();
		return impl.absolute(row);
	}

	public boolean relative(int rows) throws SQLException {
		checkScrollable("relative");
		leaveInsertRow();
		// Unlike absolute, relative needs a current row: before the first or after the last it
		// throws 6042 with state HY109.
		if (!impl.isOnRow()) {
			throw exceptions.createException(6042, "HY109");
		}
		return impl.relative(rows);
	}

	/**
	 * The position queries only need an open set; they work on forward-only sets too.
	 */
	public int getRow() throws SQLException {
		checkOpen();
		return impl.getRow();
	}

	public boolean isBeforeFirst() throws SQLException {
		checkOpen();
		return impl.isBeforeFirst();
	}

	public boolean isAfterLast() throws SQLException {
		checkOpen();
		return impl.isAfterLast();
	}

	public boolean isFirst() throws SQLException {
		checkOpen();
		return impl.isFirst();
	}

	public boolean isLast() throws SQLException {
		checkOpen();
		return impl.isLast();
	}

	public void refreshRow() throws SQLException {
		checkScrollable("refreshRow");
		// Neither the insert row nor a position off the rows can be re-read.
		if (onInsertRow || !impl.isOnRow()) {
			throw exceptions.createException(6042, "HY109");
		}
		// The cache is cleared before the row is read again, just as updateRow and deleteRow clear
		// it after their work.
		impl.clearCache();
		impl.refreshRow();
	}

	public void setFetchDirection(int direction) throws SQLException {
		checkOpen();
		// FETCH_FORWARD is always accepted. A forward-only set rejects any other value; a
		// scrollable one also accepts FETCH_REVERSE and FETCH_UNKNOWN. Example: FETCH_REVERSE on a
		// forward-only set throws 6069 with the text "fetchDirection 1001".
		if (direction != ResultSet.FETCH_FORWARD && (type == ResultSet.TYPE_FORWARD_ONLY
				|| (direction != ResultSet.FETCH_REVERSE && direction != ResultSet.FETCH_UNKNOWN))) {
			throw exceptions.createException(6069, new String[] {"fetchDirection " + direction});
		}
		// The direction is only stored for getFetchDirection; impl is not told.
		fetchDirection = direction;
	}

	public int getFetchDirection() throws SQLException {
		checkOpen();
		return fetchDirection;
	}

	public void setFetchSize(int rows) throws SQLException {
		checkOpen();
		// Zero is accepted; only negative sizes throw 6069.
		if (rows < 0) {
			throw exceptions.createException(6069, new String[] {"fetchSize " + rows});
		}
		// impl is called before the field is set, so if impl throws, getFetchSize keeps the old
		// value.
		impl.setFetchSize(rows);
		fetchSize = rows;
	}

	public int getFetchSize() throws SQLException {
		checkOpen();
		return fetchSize;
	}

	public int getType() throws SQLException {
		checkOpen();
		return type;
	}

	public int getConcurrency() throws SQLException {
		checkOpen();
		return concurrency;
	}

	public int getHoldability() throws SQLException {
		checkOpen();
		// Holdability comes from impl, not from the statement's request.
		return impl.getHoldability();
	}

	public boolean wasNull() throws SQLException {
		checkOpen();
		return wasNull;
	}

	public int findColumn(String label) throws SQLException {
		checkOpen();
		// A null label is treated as no match. columns.findColumn gives 0 when nothing matches,
		// and both cases throw 6111 with the label.
		int column = label == null ? 0 : columns.findColumn(label);
		if (column == 0) {
			throw exceptions.createException(6111, new String[] {label});
		}
		return column;
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		checkOpen();
		// Each call asks DriverSupport.classCreator for a metadata object over the same
		// description and exceptions.
		return DriverSupport.classCreator.createResultSetMetaData(columns, exceptions);
	}

	public Statement getStatement() throws SQLException {
		checkOpen();
		return statement;
	}

	public SQLWarning getWarnings() throws SQLException {
		checkOpen();
		return warnings.getWarnings();
	}

	public void clearWarnings() throws SQLException {
		checkOpen();
		// impl's warnings are cleared as well as this chain, since impl adds to this chain through
		// the setWarnings link made at init.
		impl.clearWarnings();
		warnings.clear();
	}

	public String getCursorName() throws SQLException {
		checkOpen();
		return impl.getCursorName();
	}

	public void close() throws SQLException {
		if (closed) {
			return;
		}
		// The flag is set before impl.close, so a failing impl close still leaves this set closed,
		// and a second close does nothing.
		closed = true;
		try {
			impl.close();
		} finally {
			// The statement is told in finally, so it learns of the close even when impl.close
			// throws.
			statement.resultSetClosed(this);
		}
	}

	public boolean isClosed() throws SQLException {
		// No open check, so this also answers after close.
		return closed;
	}

	// Getters

	public String getString(int column) throws SQLException {
		BaseData value = value(column);
		// The text is cut to maxFieldSize when one is set.
		return wasNull ? null : value.getString(maxLength(), exceptions);
	}

	public String getNString(int column) throws SQLException {
		// National text is read exactly like getString.
		return getString(column);
	}

	public boolean getBoolean(int column) throws SQLException {
		BaseData value = value(column);
		// Primitive getters give false or 0 for SQL NULL; only wasNull tells that apart from a
		// real false or 0.
		return wasNull ? false : value.getBoolean(exceptions);
	}

	public byte getByte(int column) throws SQLException {
		BaseData value = value(column);
		return wasNull ? 0 : value.getByte(exceptions);
	}

	public short getShort(int column) throws SQLException {
		BaseData value = value(column);
		return wasNull ? 0 : value.getShort(exceptions);
	}

	public int getInt(int column) throws SQLException {
		BaseData value = value(column);
		return wasNull ? 0 : value.getInt(exceptions);
	}

	public long getLong(int column) throws SQLException {
		BaseData value = value(column);
		return wasNull ? 0 : value.getLong(exceptions);
	}

	public float getFloat(int column) throws SQLException {
		BaseData value = value(column);
		return wasNull ? 0 : value.getFloat(exceptions);
	}

	public double getDouble(int column) throws SQLException {
		BaseData value = value(column);
		return wasNull ? 0 : value.getDouble(exceptions);
	}

	public BigDecimal getBigDecimal(int column) throws SQLException {
		BaseData value = value(column);
		return wasNull ? null : value.getBigDecimal(exceptions);
	}

	@Deprecated
	public BigDecimal getBigDecimal(int column, int scale) throws SQLException {
		// Scale is set with HALF_UP rounding. Example: 2.345 at scale 2 gives 2.35, and 2.344
		// gives 2.34.
		BigDecimal value = getBigDecimal(column);
		return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
	}

	public byte[] getBytes(int column) throws SQLException {
		BaseData value = value(column);
		return wasNull ? null : value.getBytes(maxLength(), null, exceptions);
	}

	public Date getDate(int column) throws SQLException {
		BaseData value = value(column);
		return wasNull ? null : value.getDate(-1, exceptions);
	}

	public Date getDate(int column, Calendar cal) throws SQLException {
		BaseData value = value(column);
		return wasNull ? null : value.getDate(-1, cal, exceptions);
	}

	public Time getTime(int column) throws SQLException {
		BaseData value = value(column);
		return wasNull ? null : value.getTime(-1, exceptions);
	}

	public Time getTime(int column, Calendar cal) throws SQLException {
		BaseData value = value(column);
		return wasNull ? null : value.getTime(-1, cal, exceptions);
	}

	public Timestamp getTimestamp(int column) throws SQLException {
		BaseData value = value(column);
		// The holder gives a DateTimeValue, which is turned into a Timestamp; the calendar form
		// passes cal along to the holder.
		return wasNull ? null : value.getDateTime(-1, exceptions).toTimestamp();
	}

	public Timestamp getTimestamp(int column, Calendar cal) throws SQLException {
		BaseData value = value(column);
		return wasNull ? null : value.getDateTime(-1, cal, exceptions).toTimestamp();
	}

	public InputStream getAsciiStream(int column) throws SQLException {
		BaseData value = value(column);
		return wasNull ? null : value.getAsciiStream(maxLength(), connection, exceptions);
	}

	/** The characters as two bytes each, high byte first. */
	@Deprecated
	public InputStream getUnicodeStream(int column) throws SQLException {
		// Going through getString applies the maxFieldSize limit and sets wasNull. Example: "Ab"
		// becomes the four bytes 00 41 00 62.
		String text = getString(column);
		return text == null ? null : new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_16BE));
	}

	public InputStream getBinaryStream(int column) throws SQLException {
		BaseData value = value(column);
		return wasNull ? null : value.getBinaryStream(maxLength(), connection, exceptions);
	}

	public Reader getCharacterStream(int column) throws SQLException {
		BaseData value = value(column);
		return wasNull ? null : value.getCharacterStream(maxLength(), connection, exceptions);
	}

	public Reader getNCharacterStream(int column) throws SQLException {
		return getCharacterStream(column);
	}

	public Clob getClob(int column) throws SQLException {
		BaseData value = value(column);
		return wasNull ? null : value.getClob(connection, exceptions);
	}

	public NClob getNClob(int column) throws SQLException {
		// A null passes through the cast as null; a non-null Clob that is not an NClob throws
		// 6024.
		Clob clob = getClob(column);
		if (clob == null || clob instanceof NClob) {
			return (NClob) clob;
		}
		throw exceptions.createException(6024);
	}

	public Blob getBlob(int column) throws SQLException {
		BaseData value = value(column);
		return wasNull ? null : value.getBlob(connection, exceptions);
	}

	/**
	 * The value as its JDBC object: a timestamp the holder keeps as a DateTimeValue comes as a
	 * Timestamp, long text as a String, long binary data as bytes.
	 */
	public Object getObject(int column) throws SQLException {
		BaseData value = value(column);
		// On SQL NULL, jdbcObject is never called.
		return wasNull ? null : jdbcObject(value, maxLength(), exceptions);
	}

	/**
	 * Static and given its limit and exceptions as arguments, so it needs no result-set state. The
	 * checks run in this order, and the first type that matches decides.
	 */
	static Object jdbcObject(BaseData value, int maxLength, BaseExceptions exceptions) throws SQLException {
		Object object = value.getObject();
		if (object instanceof DateTimeValue) {
			return ((DateTimeValue) object).toTimestamp();
		}
		// A character source or Reader is read whole into a String, cut to maxLength. Example:
		// with maxFieldSize 10, a 20-character text comes back as at most 10.
		if (object instanceof CharSource || object instanceof Reader) {
			return value.getString(maxLength, exceptions);
		}
		if (object instanceof InputStream) {
			// A byte stream is read into a byte array with the same limit.
			return value.getBytes(maxLength, null, exceptions);
		}
		return object;
	}

	public Object getObject(int column, Map<String, Class<?>> map) throws SQLException {
		// Only a null or empty map is accepted; any entry throws 6003 before the column is checked
		// or read.
		if (map != null && !map.isEmpty()) {
			throw exceptions.createException(6003, new String[] {"ResultSet.getObject with a type map"});
		}
		return getObject(column);
	}

	/** The value as the given class, for the classes the getters serve and the java.time types. */
	public <T> T getObject(int column, Class<T> type) throws SQLException {
		return IndexedGetters.objectOf(this, column, type, exceptions);
	}

	public URL getURL(int column) throws SQLException {
		// The URL is built from getString, so wasNull and the maxFieldSize limit apply to the text
		// it uses.
		return IndexedGetters.urlOf(getString(column), exceptions);
	}

	public Ref getRef(int column) throws SQLException {
		// The unsupported getters throw 6003 without an open check; the label forms still resolve
		// the label first.
		throw exceptions.createException(6003, new String[] {"ResultSet.getRef"});
	}

	public Array getArray(int column) throws SQLException {
		throw exceptions.createException(6003, new String[] {"ResultSet.getArray"});
	}

	public RowId getRowId(int column) throws SQLException {
		throw exceptions.createException(6003, new String[] {"ResultSet.getRowId"});
	}

	public SQLXML getSQLXML(int column) throws SQLException {
		throw exceptions.createException(6003, new String[] {"ResultSet.getSQLXML"});
	}

	// Updates: each new value goes to the driver side until updateRow or insertRow.

	public boolean rowUpdated() throws SQLException {
		// Always false once open; updateRow, insertRow and deleteRow do not change what these
		// three return.
		checkOpen();
		return false;
	}

	public boolean rowInserted() throws SQLException {
		checkOpen();
		return false;
	}

	public boolean rowDeleted() throws SQLException {
		checkOpen();
		return false;
	}

	/** A new value of column, typed jdbcType; the caller fills it. */
	private ParameterValue newValue(int column, int jdbcType, String method) throws SQLException {
		// The checks run in this order: open and updatable, column range, then row position; the
		// insert row needs no current row.
		checkUpdatable(method);
		checkColumn(column);
		if (!onInsertRow && !impl.isOnRow()) {
			throw exceptions.createException(6042, "HY109");
		}
		// The value is typed by the caller's jdbcType, not by the column; it is bound to the
		// connection's implConnection.
		return new ParameterValue(connection.implConnection, jdbcType);
	}

	private void update(int column, ParameterValue value) throws SQLException {
		// Every updater ends here after newValue; only the holder's data is cached, not the
		// ParameterValue.
		impl.cacheValue(column, value.getData());
	}

	public void updateNull(int column) throws SQLException {
		// updateNull takes its type from the column's declared type.
		ParameterValue value = newValue(column, columns.getColumn(column).getType(), "updateNull");
		int code = BaseData.sqlTypeOf(value.jdbcType);
		// A result of 0 from sqlTypeOf falls back to code 10, the same code updateString and
		// updateNString pass for a null string.
		value.setNull(code == 0 ? 10 : code);
		update(column, value);
	}

	public void updateBoolean(int column, boolean x) throws SQLException {
		// The type comes from the method, not from the column. Example: updateInt on a text column
		// still builds a Types.INTEGER value.
		ParameterValue value = newValue(column, Types.BIT, "updateBoolean");
		value.setBoolean(x);
		update(column, value);
	}

	public void updateByte(int column, byte x) throws SQLException {
		ParameterValue value = newValue(column, Types.TINYINT, "updateByte");
		value.setByte(x);
		update(column, value);
	}

	public void updateShort(int column, short x) throws SQLException {
		ParameterValue value = newValue(column, Types.SMALLINT, "updateShort");
		value.setShort(x);
		update(column, value);
	}

	public void updateInt(int column, int x) throws SQLException {
		ParameterValue value = newValue(column, Types.INTEGER, "updateInt");
		value.setInt(x);
		update(column, value);
	}

	public void updateLong(int column, long x) throws SQLException {
		ParameterValue value = newValue(column, Types.BIGINT, "updateLong");
		value.setLong(x);
		update(column, value);
	}

	public void updateFloat(int column, float x) throws SQLException {
		ParameterValue value = newValue(column, Types.REAL, "updateFloat");
		value.setFloat(x);
		update(column, value);
	}

	public void updateDouble(int column, double x) throws SQLException {
		ParameterValue value = newValue(column, Types.DOUBLE, "updateDouble");
		value.setDouble(x);
		update(column, value);
	}

	public void updateBigDecimal(int column, BigDecimal x) throws SQLException {
		ParameterValue value = newValue(column, Types.DECIMAL, "updateBigDecimal");
		// A null reference is stored as SQL NULL with this method's own code, not as an error.
		if (x == null) {
			value.setNull(8);
		} else {
			value.setBigDecimal(x);
		}
		update(column, value);
	}

	public void updateString(int column, String x) throws SQLException {
		ParameterValue value = newValue(column, Types.VARCHAR, "updateString");
		if (x == null) {
			value.setNull(10);
		} else {
			value.setString(x);
		}
		update(column, value);
	}

	public void updateNString(int column, String x) throws SQLException {
		ParameterValue value = newValue(column, Types.NVARCHAR, "updateNString");
		if (x == null) {
			value.setNull(10);
		} else {
			value.setString(x);
		}
		update(column, value);
	}

	public void updateBytes(int column, byte[] x) throws SQLException {
		ParameterValue value = newValue(column, Types.VARBINARY, "updateBytes");
		if (x == null) {
			value.setNull(2);
		} else {
			value.setBytes(x);
		}
		update(column, value);
	}

	/**
	 * Shared by updateDate, updateTime, updateTimestamp and the date branch of updateObject;
	 * jdbcType is the only thing that differs between them.
	 */
	private void updateDateTime(int column, int jdbcType, java.util.Date x, String method) throws SQLException {
		ParameterValue value = newValue(column, jdbcType, method);
		if (x == null) {
			value.setNull(13);
		} else {
			// A Timestamp is used as it is, keeping its nanoseconds; any other date is rebuilt
			// from its milliseconds. Example: a java.sql.Date becomes a Timestamp with the same
			// getTime value.
			value.setDateTime(new DateTimeValue(x instanceof Timestamp ? (Timestamp) x : new Timestamp(x.getTime()), null));
		}
		update(column, value);
	}

	public void updateDate(int column, Date x) throws SQLException {
		updateDateTime(column, Types.DATE, x, "updateDate");
	}

	public void updateTime(int column, Time x) throws SQLException {
		updateDateTime(column, Types.TIME, x, "updateTime");
	}

	public void updateTimestamp(int column, Timestamp x) throws SQLException {
		updateDateTime(column, Types.TIMESTAMP, x, "updateTimestamp");
	}

	public void updateAsciiStream(int column, InputStream x, long length) throws SQLException {
		ParameterValue value = newValue(column, Types.LONGVARCHAR, "updateAsciiStream");
		if (x == null) {
			value.setNull(15);
		} else {
			// The stream is wrapped with the given length; the overloads without a length pass
			// -1L.
			value.setAsciiStream(new BoundedInputStream(x, length, connection, exceptions));
		}
		update(column, value);
	}

	public void updateAsciiStream(int column, InputStream x, int length) throws SQLException {
		// The int length is widened unchanged, so a negative int stays negative.
		updateAsciiStream(column, x, (long) length);
	}

	public void updateAsciiStream(int column, InputStream x) throws SQLException {
		updateAsciiStream(column, x, -1L);
	}

	public void updateBinaryStream(int column, InputStream x, long length) throws SQLException {
		ParameterValue value = newValue(column, Types.LONGVARBINARY, "updateBinaryStream");
		if (x == null) {
			value.setNull(14);
		} else {
			value.setBinaryStream(new BoundedInputStream(x, length, connection, exceptions));
		}
		update(column, value);
	}

	public void updateBinaryStream(int column, InputStream x, int length) throws SQLException {
		updateBinaryStream(column, x, (long) length);
	}

	public void updateBinaryStream(int column, InputStream x) throws SQLException {
		updateBinaryStream(column, x, -1L);
	}

	public void updateCharacterStream(int column, Reader x, long length) throws SQLException {
		// Character streams are typed LONGVARCHAR, and the national forms below come here too.
		ParameterValue value = newValue(column, Types.LONGVARCHAR, "updateCharacterStream");
		if (x == null) {
			value.setNull(18);
		} else {
			value.setCharacterStream(new LobCharReader(x, length, connection, exceptions));
		}
		update(column, value);
	}

	public void updateCharacterStream(int column, Reader x, int length) throws SQLException {
		updateCharacterStream(column, x, (long) length);
	}

	public void updateCharacterStream(int column, Reader x) throws SQLException {
		updateCharacterStream(column, x, -1L);
	}

	public void updateNCharacterStream(int column, Reader x, long length) throws SQLException {
		updateCharacterStream(column, x, length);
	}

	public void updateNCharacterStream(int column, Reader x) throws SQLException {
		updateCharacterStream(column, x, -1L);
	}

	public void updateBlob(int column, Blob x) throws SQLException {
		// The Blob is read through its binary stream, and length() is called only for a non-null
		// Blob; a null Blob reaches the null branch of updateBinaryStream.
		updateBinaryStream(column, x == null ? null : x.getBinaryStream(), x == null ? -1L : x.length());
	}

	public void updateBlob(int column, InputStream x, long length) throws SQLException {
		updateBinaryStream(column, x, length);
	}

	public void updateBlob(int column, InputStream x) throws SQLException {
		updateBinaryStream(column, x, -1L);
	}

	public void updateClob(int column, Clob x) throws SQLException {
		// Same as updateBlob, using the Clob's character stream and length.
		updateCharacterStream(column, x == null ? null : x.getCharacterStream(), x == null ? -1L : x.length());
	}

	public void updateClob(int column, Reader x, long length) throws SQLException {
		updateCharacterStream(column, x, length);
	}

	public void updateClob(int column, Reader x) throws SQLException {
		updateCharacterStream(column, x, -1L);
	}

	public void updateNClob(int column, NClob x) throws SQLException {
		// An NClob is a Clob, so it goes through updateClob unchanged.
		updateClob(column, x);
	}

	public void updateNClob(int column, Reader x, long length) throws SQLException {
		updateCharacterStream(column, x, length);
	}

	public void updateNClob(int column, Reader x) throws SQLException {
		updateCharacterStream(column, x, -1L);
	}

	public void updateObject(int column, Object x, int scaleOrLength) throws SQLException {
		// Only a BigDecimal is rescaled; any other value ignores scaleOrLength. Example: 1.005 at
		// scale 2 becomes 1.01, which then goes down the generic branch of updateObject, typed by
		// the column.
		if (x instanceof BigDecimal) {
			x = ((BigDecimal) x).setScale(scaleOrLength, RoundingMode.HALF_UP);
		}
		updateObject(column, x);
	}

	public void updateObject(int column, Object x) throws SQLException {
		// The order of the tests matters: a Blob that is also a Clob takes the Blob branch.
		if (x == null) {
			updateNull(column);
		} else if (x instanceof java.util.Date) {
			// Date maps to DATE and Time to TIME; a Timestamp or a plain java.util.Date maps to
			// TIMESTAMP.
			updateDateTime(column, x instanceof Date ? Types.DATE : x instanceof Time ? Types.TIME : Types.TIMESTAMP,
				(java.util.Date) x, "updateObject");
		} else if (x instanceof InputStream) {
			// Streams and readers passed here have no known length, so -1L is used.
			updateBinaryStream(column, (InputStream) x, -1L);
		} else if (x instanceof Reader) {
			updateCharacterStream(column, (Reader) x, -1L);
		} else if (x instanceof Blob) {
			updateBlob(column, (Blob) x);
		} else if (x instanceof Clob) {
			updateClob(column, (Clob) x);
		} else {
			// Any other object, such as a String, Integer or BigDecimal, is typed by the column's
			// declared type and converted by setObject.
			ParameterValue value = newValue(column, columns.getColumn(column).getType(), "updateObject");
			value.setObject(0, x);
			update(column, value);
		}
	}

	public void updateRef(int column, Ref x) throws SQLException {
		// Unsupported updaters throw 6003 before any open or updatable check.
		throw exceptions.createException(6003, new String[] {"ResultSet.updateRef"});
	}

	public void updateArray(int column, Array x) throws SQLException {
		throw exceptions.createException(6003, new String[] {"ResultSet.updateArray"});
	}

	public void updateRowId(int column, RowId x) throws SQLException {
		throw exceptions.createException(6003, new String[] {"ResultSet.updateRowId"});
	}

	public void updateSQLXML(int column, SQLXML x) throws SQLException {
		throw exceptions.createException(6003, new String[] {"ResultSet.updateSQLXML"});
	}

	public void insertRow() throws SQLException {
		checkUpdatable("insertRow");
		// Inserting is only allowed while on the insert row.
		if (!onInsertRow) {
			throw exceptions.createException(6042, "HY109");
		}
		impl.insertRow();
		// onInsertRow stays true after the insert, so more rows can be inserted without moving
		// again.
		impl.disableCache();
	}

	public void updateRow() throws SQLException {
		checkUpdatable("updateRow");
		// The cursor must be on a real row, not on the insert row.
		if (onInsertRow || !impl.isOnRow()) {
			throw exceptions.createException(6042, "HY109");
		}
		impl.updateRow();
		impl.clearCache();
	}

	public void deleteRow() throws SQLException {
		checkUpdatable("deleteRow");
		if (onInsertRow || !impl.isOnRow()) {
			throw exceptions.createException(6042, "HY109");
		}
		impl.deleteRow();
		impl.clearCache();
	}

	public void cancelRowUpdates() throws SQLException {
		checkUpdatable("cancelRowUpdates");
		// On the insert row this throws; elsewhere the call goes to impl even when the cursor is
		// off the rows.
		if (onInsertRow) {
			throw exceptions.createException(6042, "HY109");
		}
		impl.cancelRowUpdates();
	}

	/** On the insert row only the values given there can be read. */
	public void moveToInsertRow() throws SQLException {
		checkUpdatable("moveToInsertRow");
		// The flag is set after disableCache, so if that call throws the set stays off the insert
		// row. Calling again while on it is harmless.
		impl.disableCache();
		onInsertRow = true;
	}

	public void moveToCurrentRow() throws SQLException {
		// Requires an updatable set; off the insert row it changes nothing.
		checkUpdatable("moveToCurrentRow");
		leaveInsertRow();
	}

	private void leaveInsertRow() throws SQLException {
		if (onInsertRow) {
			// The flag is cleared before impl moves, so even if impl.moveToCurrentRow throws, the
			// set no longer counts as on the insert row.
			onInsertRow = false;
			impl.moveToCurrentRow();
		}
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Only this object itself can be unwrapped, not impl; any other interface throws 6069 with
		// its class name, and no open check is made.
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw exceptions.createException(6069, new String[] {iface.getName()});
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	// By column label
	public String getString(String label) throws SQLException {
		// Each label form resolves the label through findColumn, so a closed set or an unknown
		// label fails there before the number form makes its own checks.
		return getString(findColumn(label));
	}

	public boolean getBoolean(String label) throws SQLException {
		return getBoolean(findColumn(label));
	}

	public byte getByte(String label) throws SQLException {
		return getByte(findColumn(label));
	}

	public short getShort(String label) throws SQLException {
		return getShort(findColumn(label));
	}

	public int getInt(String label) throws SQLException {
		return getInt(findColumn(label));
	}

	public long getLong(String label) throws SQLException {
		return getLong(findColumn(label));
	}

	public float getFloat(String label) throws SQLException {
		return getFloat(findColumn(label));
	}

	public double getDouble(String label) throws SQLException {
		return getDouble(findColumn(label));
	}

	public byte[] getBytes(String label) throws SQLException {
		return getBytes(findColumn(label));
	}

	public Date getDate(String label) throws SQLException {
		return getDate(findColumn(label));
	}

	public Time getTime(String label) throws SQLException {
		return getTime(findColumn(label));
	}

	public Timestamp getTimestamp(String label) throws SQLException {
		return getTimestamp(findColumn(label));
	}

	public InputStream getAsciiStream(String label) throws SQLException {
		return getAsciiStream(findColumn(label));
	}

	@Deprecated
	public InputStream getUnicodeStream(String label) throws SQLException {
		return getUnicodeStream(findColumn(label));
	}

	public InputStream getBinaryStream(String label) throws SQLException {
		return getBinaryStream(findColumn(label));
	}

	public Object getObject(String label) throws SQLException {
		return getObject(findColumn(label));
	}

	public Reader getCharacterStream(String label) throws SQLException {
		return getCharacterStream(findColumn(label));
	}

	public BigDecimal getBigDecimal(String label) throws SQLException {
		return getBigDecimal(findColumn(label));
	}

	public Ref getRef(String label) throws SQLException {
		return getRef(findColumn(label));
	}

	public Blob getBlob(String label) throws SQLException {
		return getBlob(findColumn(label));
	}

	public Clob getClob(String label) throws SQLException {
		return getClob(findColumn(label));
	}

	public Array getArray(String label) throws SQLException {
		return getArray(findColumn(label));
	}

	public URL getURL(String label) throws SQLException {
		return getURL(findColumn(label));
	}

	public RowId getRowId(String label) throws SQLException {
		return getRowId(findColumn(label));
	}

	public NClob getNClob(String label) throws SQLException {
		return getNClob(findColumn(label));
	}

	public SQLXML getSQLXML(String label) throws SQLException {
		return getSQLXML(findColumn(label));
	}

	public String getNString(String label) throws SQLException {
		return getNString(findColumn(label));
	}

	public Reader getNCharacterStream(String label) throws SQLException {
		return getNCharacterStream(findColumn(label));
	}

	@Deprecated
	public BigDecimal getBigDecimal(String label, int scale) throws SQLException {
		return getBigDecimal(findColumn(label), scale);
	}

	public Date getDate(String label, Calendar cal) throws SQLException {
		return getDate(findColumn(label), cal);
	}

	public Time getTime(String label, Calendar cal) throws SQLException {
		return getTime(findColumn(label), cal);
	}

	public Timestamp getTimestamp(String label, Calendar cal) throws SQLException {
		return getTimestamp(findColumn(label), cal);
	}

	public Object getObject(String label, Map<String, Class<?>> map) throws SQLException {
		return getObject(findColumn(label), map);
	}

	public <T> T getObject(String label, Class<T> type) throws SQLException {
		return getObject(findColumn(label), type);
	}

	public void updateNull(String label) throws SQLException {
		updateNull(findColumn(label));
	}

	public void updateBoolean(String label, boolean x) throws SQLException {
		updateBoolean(findColumn(label), x);
	}

	public void updateByte(String label, byte x) throws SQLException {
		updateByte(findColumn(label), x);
	}

	public void updateShort(String label, short x) throws SQLException {
		updateShort(findColumn(label), x);
	}

	public void updateInt(String label, int x) throws SQLException {
		updateInt(findColumn(label), x);
	}

	public void updateLong(String label, long x) throws SQLException {
		updateLong(findColumn(label), x);
	}

	public void updateFloat(String label, float x) throws SQLException {
		updateFloat(findColumn(label), x);
	}

	public void updateDouble(String label, double x) throws SQLException {
		updateDouble(findColumn(label), x);
	}

	public void updateBigDecimal(String label, BigDecimal x) throws SQLException {
		updateBigDecimal(findColumn(label), x);
	}

	public void updateString(String label, String x) throws SQLException {
		updateString(findColumn(label), x);
	}

	public void updateBytes(String label, byte[] x) throws SQLException {
		updateBytes(findColumn(label), x);
	}

	public void updateDate(String label, Date x) throws SQLException {
		updateDate(findColumn(label), x);
	}

	public void updateTime(String label, Time x) throws SQLException {
		updateTime(findColumn(label), x);
	}

	public void updateTimestamp(String label, Timestamp x) throws SQLException {
		updateTimestamp(findColumn(label), x);
	}

	public void updateAsciiStream(String label, InputStream x, int length) throws SQLException {
		updateAsciiStream(findColumn(label), x, length);
	}

	public void updateBinaryStream(String label, InputStream x, int length) throws SQLException {
		updateBinaryStream(findColumn(label), x, length);
	}

	public void updateCharacterStream(String label, Reader x, int length) throws SQLException {
		updateCharacterStream(findColumn(label), x, length);
	}

	public void updateObject(String label, Object x, int scaleOrLength) throws SQLException {
		updateObject(findColumn(label), x, scaleOrLength);
	}

	public void updateObject(String label, Object x) throws SQLException {
		updateObject(findColumn(label), x);
	}

	public void updateRef(String label, Ref x) throws SQLException {
		updateRef(findColumn(label), x);
	}

	public void updateBlob(String label, Blob x) throws SQLException {
		updateBlob(findColumn(label), x);
	}

	public void updateClob(String label, Clob x) throws SQLException {
		updateClob(findColumn(label), x);
	}

	public void updateArray(String label, Array x) throws SQLException {
		updateArray(findColumn(label), x);
	}

	public void updateRowId(String label, RowId x) throws SQLException {
		updateRowId(findColumn(label), x);
	}

	public void updateNString(String label, String x) throws SQLException {
		updateNString(findColumn(label), x);
	}

	public void updateNClob(String label, NClob x) throws SQLException {
		updateNClob(findColumn(label), x);
	}

	public void updateSQLXML(String label, SQLXML x) throws SQLException {
		updateSQLXML(findColumn(label), x);
	}

	public void updateNCharacterStream(String label, Reader x, long length) throws SQLException {
		updateNCharacterStream(findColumn(label), x, length);
	}

	public void updateAsciiStream(String label, InputStream x, long length) throws SQLException {
		updateAsciiStream(findColumn(label), x, length);
	}

	public void updateBinaryStream(String label, InputStream x, long length) throws SQLException {
		updateBinaryStream(findColumn(label), x, length);
	}

	public void updateCharacterStream(String label, Reader x, long length) throws SQLException {
		updateCharacterStream(findColumn(label), x, length);
	}

	public void updateBlob(String label, InputStream x, long length) throws SQLException {
		updateBlob(findColumn(label), x, length);
	}

	public void updateClob(String label, Reader x, long length) throws SQLException {
		updateClob(findColumn(label), x, length);
	}

	public void updateNClob(String label, Reader x, long length) throws SQLException {
		updateNClob(findColumn(label), x, length);
	}

	public void updateNCharacterStream(String label, Reader x) throws SQLException {
		updateNCharacterStream(findColumn(label), x);
	}

	public void updateAsciiStream(String label, InputStream x) throws SQLException {
		updateAsciiStream(findColumn(label), x);
	}

	public void updateBinaryStream(String label, InputStream x) throws SQLException {
		updateBinaryStream(findColumn(label), x);
	}

	public void updateCharacterStream(String label, Reader x) throws SQLException {
		updateCharacterStream(findColumn(label), x);
	}

	public void updateBlob(String label, InputStream x) throws SQLException {
		updateBlob(findColumn(label), x);
	}

	public void updateClob(String label, Reader x) throws SQLException {
		updateClob(findColumn(label), x);
	}

	public void updateNClob(String label, Reader x) throws SQLException {
		updateNClob(findColumn(label), x);
	}

}
