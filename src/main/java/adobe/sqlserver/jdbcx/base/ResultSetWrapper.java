/*
 * Presents a driver ResultSet through the ResultSet interface, while remembering which statement
 * wrapper produced it and which connection wrapper it belongs to. Nearly every method passes its
 * call unchanged to wrappedResultSet. Cursor position, column values, warnings and pending row
 * updates therefore all live in the driver object, and this class keeps none of its own. The three
 * fields are set together by initWithStatement, called either from a constructor or later on an
 * instance built with the no-argument constructor, and they must be set before any forwarding
 * method runs. Only getStatement, unwrap and isWrapperFor answer from the wrapper itself rather
 * than from the driver.
 */
package adobe.sqlserver.jdbcx.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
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
import java.util.Calendar;
import java.util.Map;

/**
 * A ResultSet handed out through a pooled connection's logical connection; getStatement gives the
 * statement wrapper it came from (none for metadata).
 */
public class ResultSetWrapper implements ResultSet
{
	/**
	 * Driver result set that receives every forwarded call. It is null until one of the init
	 * methods runs, so a forwarding method called before then throws NullPointerException. The
	 * field is public, so outside code can read or replace it, and every later call then goes to
	 * whatever object is stored here.
	 */
	public ResultSet wrappedResultSet;
	/**
	 * Statement wrapper returned by getStatement. It is null for result sets set up through
	 * initResultSetWrapper or the two-argument constructor.
	 */
	protected StatementWrapper statementWrapper;
	/**
	 * Connection wrapper recorded at init time alongside the statement wrapper. It is replaced
	 * whenever initWithStatement runs again.
	 */
	protected BaseConnectionWrapper connectionWrapper;

	/**
	 * Leaves all three fields null so the instance can be filled in later by initWithStatement or
	 * initResultSetWrapper. Until that happens, every forwarding call fails.
	 */
	public ResultSetWrapper()
	{
	}

	/**
	 * Wraps a result set that a statement produced. It goes through initWithStatement, so
	 * construction and late initialization set the fields in exactly the same way.
	 */
	public ResultSetWrapper(StatementWrapper stmw, ResultSet rs, BaseConnectionWrapper conn)
	{
		initWithStatement(stmw, rs, conn);
	}

	/**
	 * Form used for metadata results. It delegates to initResultSetWrapper, which leaves the
	 * statement wrapper null.
	 */
	public ResultSetWrapper(ResultSet rs, BaseConnectionWrapper conn)
	{
		initResultSetWrapper(rs, conn);
	}

	/**
	 * Overwrites all three fields without checking for null. Calling it again rebinds the wrapper
	 * to another result set, and the previous driver result set is not closed here.
	 */
	public void initWithStatement(StatementWrapper stmw, ResultSet rs, BaseConnectionWrapper conn)
	{
		statementWrapper = stmw;
		wrappedResultSet = rs;
		connectionWrapper = conn;
	}

	/**
	 * A result set of database metadata: it has no statement.
	 */
	public void initResultSetWrapper(ResultSet rs, BaseConnectionWrapper conn)
	{
		// Passing null here is what makes getStatement return null for metadata results.
		initWithStatement(null, rs, conn);
	}

	/**
	 * Moves the driver cursor forward and returns false once it passes the last row. After that
	 * there is no current row, so JDBC has column getters throw SQLException.
	 */
	@Override
	public boolean next() throws SQLException
	{
		return wrappedResultSet.next();
	}

	/**
	 * Closes only the driver result set. statementWrapper and connectionWrapper keep their values,
	 * and getStatement still returns the statement wrapper afterwards.
	 */
	@Override
	public void close() throws SQLException
	{
		wrappedResultSet.close();
	}

	/**
	 * Reports on the last column the driver read. Every getter here forwards to the same driver
	 * object, so the answer matches the last getter called through this wrapper. For example,
	 * getInt returning 0 and then wasNull returning true means the column held SQL NULL, not zero.
	 */
	@Override
	public boolean wasNull() throws SQLException
	{
		return wrappedResultSet.wasNull();
	}

	/**
	 * Index-based getters number columns from 1, so getString(1) reads the first column.
	 * Conversions between SQL and Java types are done entirely by the driver.
	 */
	@Override
	public String getString(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getString(columnIndex);
	}

	@Override
	public boolean getBoolean(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getBoolean(columnIndex);
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getByte(columnIndex);
	}

	@Override
	public short getShort(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getShort(columnIndex);
	}

	@Override
	public int getInt(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getInt(columnIndex);
	}

	@Override
	public long getLong(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getLong(columnIndex);
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getFloat(columnIndex);
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getDouble(columnIndex);
	}

	/**
	 * The scale argument goes to the driver untouched. The overload without a scale, further down,
	 * is the non-deprecated form.
	 */
	@Override
	@Deprecated
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
	{
		return wrappedResultSet.getBigDecimal(columnIndex, scale);
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getBytes(columnIndex);
	}

	@Override
	public Date getDate(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getDate(columnIndex);
	}

	@Override
	public Time getTime(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getTime(columnIndex);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getTimestamp(columnIndex);
	}

	/**
	 * Returned streams belong to the driver. Under JDBC they must be fully read before the next
	 * getter on the same row, because reading another column may close them.
	 */
	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getAsciiStream(columnIndex);
	}

	@Override
	@Deprecated
	public InputStream getUnicodeStream(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getUnicodeStream(columnIndex);
	}

	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getBinaryStream(columnIndex);
	}

	/**
	 * Label-based getters let the driver resolve the column name. findColumn below exposes that
	 * same lookup as an index.
	 */
	@Override
	public String getString(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getString(columnLabel);
	}

	@Override
	public boolean getBoolean(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getBoolean(columnLabel);
	}

	@Override
	public byte getByte(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getByte(columnLabel);
	}

	@Override
	public short getShort(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getShort(columnLabel);
	}

	@Override
	public int getInt(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getInt(columnLabel);
	}

	@Override
	public long getLong(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getLong(columnLabel);
	}

	@Override
	public float getFloat(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getFloat(columnLabel);
	}

	@Override
	public double getDouble(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getDouble(columnLabel);
	}

	@Override
	@Deprecated
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException
	{
		return wrappedResultSet.getBigDecimal(columnLabel, scale);
	}

	@Override
	public byte[] getBytes(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getBytes(columnLabel);
	}

	@Override
	public Date getDate(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getDate(columnLabel);
	}

	@Override
	public Time getTime(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getTime(columnLabel);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getTimestamp(columnLabel);
	}

	@Override
	public InputStream getAsciiStream(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getAsciiStream(columnLabel);
	}

	@Override
	@Deprecated
	public InputStream getUnicodeStream(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getUnicodeStream(columnLabel);
	}

	@Override
	public InputStream getBinaryStream(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getBinaryStream(columnLabel);
	}

	/**
	 * Returns only the warning chain of the driver result set. Warnings raised on the statement or
	 * connection are reached through those objects instead.
	 */
	@Override
	public SQLWarning getWarnings() throws SQLException
	{
		return wrappedResultSet.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException
	{
		wrappedResultSet.clearWarnings();
	}

	@Override
	public String getCursorName() throws SQLException
	{
		return wrappedResultSet.getCursorName();
	}

	/**
	 * Hands back the driver's metadata object directly, without wrapping it. Column counts and
	 * types therefore come straight from the driver.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException
	{
		return wrappedResultSet.getMetaData();
	}

	/**
	 * The Java class of the returned object is chosen by the driver from the column's SQL type.
	 */
	@Override
	public Object getObject(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getObject(columnIndex);
	}

	@Override
	public Object getObject(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getObject(columnLabel);
	}

	/**
	 * Maps a label to the index the int overloads accept. For example, with SELECT id, name,
	 * findColumn("name") gives 2.
	 */
	@Override
	public int findColumn(String columnLabel) throws SQLException
	{
		return wrappedResultSet.findColumn(columnLabel);
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getCharacterStream(columnIndex);
	}

	@Override
	public Reader getCharacterStream(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getCharacterStream(columnLabel);
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getBigDecimal(columnIndex);
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getBigDecimal(columnLabel);
	}

	/**
	 * These position queries and the moves that follow all act on the driver cursor. On a
	 * TYPE_FORWARD_ONLY result set, JDBC has the backward and absolute moves throw SQLException.
	 */
	@Override
	public boolean isBeforeFirst() throws SQLException
	{
		return wrappedResultSet.isBeforeFirst();
	}

	@Override
	public boolean isAfterLast() throws SQLException
	{
		return wrappedResultSet.isAfterLast();
	}

	@Override
	public boolean isFirst() throws SQLException
	{
		return wrappedResultSet.isFirst();
	}

	@Override
	public boolean isLast() throws SQLException
	{
		return wrappedResultSet.isLast();
	}

	@Override
	public void beforeFirst() throws SQLException
	{
		wrappedResultSet.beforeFirst();
	}

	@Override
	public void afterLast() throws SQLException
	{
		wrappedResultSet.afterLast();
	}

	@Override
	public boolean first() throws SQLException
	{
		return wrappedResultSet.first();
	}

	@Override
	public boolean last() throws SQLException
	{
		return wrappedResultSet.last();
	}

	/**
	 * Returns 0 when there is no current row, for example before the first next call or after the
	 * last row.
	 */
	@Override
	public int getRow() throws SQLException
	{
		return wrappedResultSet.getRow();
	}

	/**
	 * Negative values count from the end, so absolute(-1) moves to the last row and absolute(1) to
	 * the first. absolute(0) places the cursor before the first row and returns false.
	 */
	@Override
	public boolean absolute(int row) throws SQLException
	{
		return wrappedResultSet.absolute(row);
	}

	/**
	 * Moves relative to the current row: relative(0) stays put and relative(-2) moves two rows
	 * back. A move past either end leaves the cursor before the first row or after the last and
	 * returns false.
	 */
	@Override
	public boolean relative(int rows) throws SQLException
	{
		return wrappedResultSet.relative(rows);
	}

	@Override
	public boolean previous() throws SQLException
	{
		return wrappedResultSet.previous();
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException
	{
		wrappedResultSet.setFetchDirection(direction);
	}

	@Override
	public int getFetchDirection() throws SQLException
	{
		return wrappedResultSet.getFetchDirection();
	}

	/**
	 * A hint only. A value of 0 leaves the number of rows fetched per round trip to the driver.
	 */
	@Override
	public void setFetchSize(int rows) throws SQLException
	{
		wrappedResultSet.setFetchSize(rows);
	}

	@Override
	public int getFetchSize() throws SQLException
	{
		return wrappedResultSet.getFetchSize();
	}

	/**
	 * Type and concurrency are fixed when the statement creates the driver result set. The update
	 * methods below need getConcurrency to report CONCUR_UPDATABLE, otherwise the driver rejects
	 * them with SQLException.
	 */
	@Override
	public int getType() throws SQLException
	{
		return wrappedResultSet.getType();
	}

	@Override
	public int getConcurrency() throws SQLException
	{
		return wrappedResultSet.getConcurrency();
	}

	/**
	 * rowUpdated, rowInserted and rowDeleted report what the driver can detect for the current
	 * row. Whether a change is visible at all depends on the result set type the driver chose.
	 */
	@Override
	public boolean rowUpdated() throws SQLException
	{
		return wrappedResultSet.rowUpdated();
	}

	@Override
	public boolean rowInserted() throws SQLException
	{
		return wrappedResultSet.rowInserted();
	}

	@Override
	public boolean rowDeleted() throws SQLException
	{
		return wrappedResultSet.rowDeleted();
	}

	/**
	 * Update methods change only the driver's buffered copy of the current row or the insert row.
	 * Nothing reaches the database until updateRow or insertRow is called.
	 */
	@Override
	public void updateNull(int columnIndex) throws SQLException
	{
		wrappedResultSet.updateNull(columnIndex);
	}

	@Override
	public void updateBoolean(int columnIndex, boolean x) throws SQLException
	{
		wrappedResultSet.updateBoolean(columnIndex, x);
	}

	@Override
	public void updateByte(int columnIndex, byte x) throws SQLException
	{
		wrappedResultSet.updateByte(columnIndex, x);
	}

	@Override
	public void updateShort(int columnIndex, short x) throws SQLException
	{
		wrappedResultSet.updateShort(columnIndex, x);
	}

	@Override
	public void updateInt(int columnIndex, int x) throws SQLException
	{
		wrappedResultSet.updateInt(columnIndex, x);
	}

	@Override
	public void updateLong(int columnIndex, long x) throws SQLException
	{
		wrappedResultSet.updateLong(columnIndex, x);
	}

	@Override
	public void updateFloat(int columnIndex, float x) throws SQLException
	{
		wrappedResultSet.updateFloat(columnIndex, x);
	}

	@Override
	public void updateDouble(int columnIndex, double x) throws SQLException
	{
		wrappedResultSet.updateDouble(columnIndex, x);
	}

	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException
	{
		wrappedResultSet.updateBigDecimal(columnIndex, x);
	}

	@Override
	public void updateString(int columnIndex, String x) throws SQLException
	{
		wrappedResultSet.updateString(columnIndex, x);
	}

	@Override
	public void updateBytes(int columnIndex, byte[] x) throws SQLException
	{
		wrappedResultSet.updateBytes(columnIndex, x);
	}

	@Override
	public void updateDate(int columnIndex, Date x) throws SQLException
	{
		wrappedResultSet.updateDate(columnIndex, x);
	}

	@Override
	public void updateTime(int columnIndex, Time x) throws SQLException
	{
		wrappedResultSet.updateTime(columnIndex, x);
	}

	@Override
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException
	{
		wrappedResultSet.updateTimestamp(columnIndex, x);
	}

	/**
	 * These stream overloads take an int length and pass it on unchanged. The long-length and
	 * no-length forms appear further down.
	 */
	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException
	{
		wrappedResultSet.updateAsciiStream(columnIndex, x, length);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException
	{
		wrappedResultSet.updateBinaryStream(columnIndex, x, length);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException
	{
		wrappedResultSet.updateCharacterStream(columnIndex, x, length);
	}

	/**
	 * For numeric and decimal values, scaleOrLength is the number of digits after the decimal
	 * point; for stream and reader values it is the length. The driver interprets it in either
	 * case.
	 */
	@Override
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException
	{
		wrappedResultSet.updateObject(columnIndex, x, scaleOrLength);
	}

	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException
	{
		wrappedResultSet.updateObject(columnIndex, x);
	}

	@Override
	public void updateNull(String columnLabel) throws SQLException
	{
		wrappedResultSet.updateNull(columnLabel);
	}

	@Override
	public void updateBoolean(String columnLabel, boolean x) throws SQLException
	{
		wrappedResultSet.updateBoolean(columnLabel, x);
	}

	@Override
	public void updateByte(String columnLabel, byte x) throws SQLException
	{
		wrappedResultSet.updateByte(columnLabel, x);
	}

	@Override
	public void updateShort(String columnLabel, short x) throws SQLException
	{
		wrappedResultSet.updateShort(columnLabel, x);
	}

	@Override
	public void updateInt(String columnLabel, int x) throws SQLException
	{
		wrappedResultSet.updateInt(columnLabel, x);
	}

	@Override
	public void updateLong(String columnLabel, long x) throws SQLException
	{
		wrappedResultSet.updateLong(columnLabel, x);
	}

	@Override
	public void updateFloat(String columnLabel, float x) throws SQLException
	{
		wrappedResultSet.updateFloat(columnLabel, x);
	}

	@Override
	public void updateDouble(String columnLabel, double x) throws SQLException
	{
		wrappedResultSet.updateDouble(columnLabel, x);
	}

	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException
	{
		wrappedResultSet.updateBigDecimal(columnLabel, x);
	}

	@Override
	public void updateString(String columnLabel, String x) throws SQLException
	{
		wrappedResultSet.updateString(columnLabel, x);
	}

	@Override
	public void updateBytes(String columnLabel, byte[] x) throws SQLException
	{
		wrappedResultSet.updateBytes(columnLabel, x);
	}

	@Override
	public void updateDate(String columnLabel, Date x) throws SQLException
	{
		wrappedResultSet.updateDate(columnLabel, x);
	}

	@Override
	public void updateTime(String columnLabel, Time x) throws SQLException
	{
		wrappedResultSet.updateTime(columnLabel, x);
	}

	@Override
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException
	{
		wrappedResultSet.updateTimestamp(columnLabel, x);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException
	{
		wrappedResultSet.updateAsciiStream(columnLabel, x, length);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException
	{
		wrappedResultSet.updateBinaryStream(columnLabel, x, length);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException
	{
		wrappedResultSet.updateCharacterStream(columnLabel, reader, length);
	}

	@Override
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException
	{
		wrappedResultSet.updateObject(columnLabel, x, scaleOrLength);
	}

	@Override
	public void updateObject(String columnLabel, Object x) throws SQLException
	{
		wrappedResultSet.updateObject(columnLabel, x);
	}

	/**
	 * Valid only while the cursor is on the insert row reached through moveToInsertRow. The values
	 * set there by update calls become the new row.
	 */
	@Override
	public void insertRow() throws SQLException
	{
		wrappedResultSet.insertRow();
	}

	/**
	 * Must be called before the cursor moves. Otherwise the driver discards the pending update
	 * calls made on the current row.
	 */
	@Override
	public void updateRow() throws SQLException
	{
		wrappedResultSet.updateRow();
	}

	@Override
	public void deleteRow() throws SQLException
	{
		wrappedResultSet.deleteRow();
	}

	/**
	 * Reloads the current row from the database and discards any update calls not yet sent by
	 * updateRow.
	 */
	@Override
	public void refreshRow() throws SQLException
	{
		wrappedResultSet.refreshRow();
	}

	/**
	 * Has an effect only before updateRow. Afterwards the row keeps the values already written.
	 */
	@Override
	public void cancelRowUpdates() throws SQLException
	{
		wrappedResultSet.cancelRowUpdates();
	}

	/**
	 * The driver remembers the current row so that moveToCurrentRow can return to it. The usual
	 * order is moveToInsertRow, then update calls, then insertRow, then moveToCurrentRow.
	 */
	@Override
	public void moveToInsertRow() throws SQLException
	{
		wrappedResultSet.moveToInsertRow();
	}

	@Override
	public void moveToCurrentRow() throws SQLException
	{
		wrappedResultSet.moveToCurrentRow();
	}

	/**
	 * Answers from the wrapper rather than the driver, so callers receive the StatementWrapper and
	 * never the driver statement beneath it. Returns null for metadata result sets set up without
	 * a statement.
	 */
	@Override
	public Statement getStatement() throws SQLException
	{
		return statementWrapper;
	}

	/**
	 * The map from SQL type names to Java classes goes to the driver unchanged. The driver uses it
	 * to build custom-mapped values.
	 */
	@Override
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException
	{
		return wrappedResultSet.getObject(columnIndex, map);
	}

	@Override
	public Ref getRef(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getRef(columnIndex);
	}

	/**
	 * Blob, Clob, Ref and Array handles come from the driver and remain tied to the driver result
	 * set and connection.
	 */
	@Override
	public Blob getBlob(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getBlob(columnIndex);
	}

	@Override
	public Clob getClob(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getClob(columnIndex);
	}

	@Override
	public Array getArray(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getArray(columnIndex);
	}

	@Override
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException
	{
		return wrappedResultSet.getObject(columnLabel, map);
	}

	@Override
	public Ref getRef(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getRef(columnLabel);
	}

	@Override
	public Blob getBlob(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getBlob(columnLabel);
	}

	@Override
	public Clob getClob(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getClob(columnLabel);
	}

	@Override
	public Array getArray(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getArray(columnLabel);
	}

	/**
	 * The calendar supplies the time zone the driver uses to build the value when the stored data
	 * carries none. The other Calendar overloads below work the same way for time and timestamp
	 * columns.
	 */
	@Override
	public Date getDate(int columnIndex, Calendar cal) throws SQLException
	{
		return wrappedResultSet.getDate(columnIndex, cal);
	}

	@Override
	public Date getDate(String columnLabel, Calendar cal) throws SQLException
	{
		return wrappedResultSet.getDate(columnLabel, cal);
	}

	@Override
	public Time getTime(int columnIndex, Calendar cal) throws SQLException
	{
		return wrappedResultSet.getTime(columnIndex, cal);
	}

	@Override
	public Time getTime(String columnLabel, Calendar cal) throws SQLException
	{
		return wrappedResultSet.getTime(columnLabel, cal);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
	{
		return wrappedResultSet.getTimestamp(columnIndex, cal);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException
	{
		return wrappedResultSet.getTimestamp(columnLabel, cal);
	}

	/**
	 * The driver turns the column value into a java.net.URL. Under JDBC, a malformed value
	 * surfaces as SQLException.
	 */
	@Override
	public URL getURL(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getURL(columnIndex);
	}

	@Override
	public URL getURL(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getURL(columnLabel);
	}

	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException
	{
		wrappedResultSet.updateRef(columnIndex, x);
	}

	@Override
	public void updateRef(String columnLabel, Ref x) throws SQLException
	{
		wrappedResultSet.updateRef(columnLabel, x);
	}

	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException
	{
		wrappedResultSet.updateBlob(columnIndex, x);
	}

	@Override
	public void updateBlob(String columnLabel, Blob x) throws SQLException
	{
		wrappedResultSet.updateBlob(columnLabel, x);
	}

	@Override
	public void updateClob(int columnIndex, Clob x) throws SQLException
	{
		wrappedResultSet.updateClob(columnIndex, x);
	}

	@Override
	public void updateClob(String columnLabel, Clob x) throws SQLException
	{
		wrappedResultSet.updateClob(columnLabel, x);
	}

	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException
	{
		wrappedResultSet.updateArray(columnIndex, x);
	}

	@Override
	public void updateArray(String columnLabel, Array x) throws SQLException
	{
		wrappedResultSet.updateArray(columnLabel, x);
	}

	/**
	 * The row identifier is the driver's own object and is passed back without change.
	 */
	@Override
	public RowId getRowId(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getRowId(columnIndex);
	}

	@Override
	public RowId getRowId(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getRowId(columnLabel);
	}

	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException
	{
		wrappedResultSet.updateRowId(columnIndex, x);
	}

	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException
	{
		wrappedResultSet.updateRowId(columnLabel, x);
	}

	/**
	 * Reports whether the driver keeps this cursor open or closes it when the transaction commits.
	 */
	@Override
	public int getHoldability() throws SQLException
	{
		return wrappedResultSet.getHoldability();
	}

	/**
	 * Asks the driver, so it also reports true when the driver closed the result set on its own,
	 * for example when its statement was closed, not only after close here.
	 */
	@Override
	public boolean isClosed() throws SQLException
	{
		return wrappedResultSet.isClosed();
	}

	/**
	 * The N-prefixed methods carry national character data. The driver handles the encoding.
	 */
	@Override
	public void updateNString(int columnIndex, String nString) throws SQLException
	{
		wrappedResultSet.updateNString(columnIndex, nString);
	}

	@Override
	public void updateNString(String columnLabel, String nString) throws SQLException
	{
		wrappedResultSet.updateNString(columnLabel, nString);
	}

	@Override
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException
	{
		wrappedResultSet.updateNClob(columnIndex, nClob);
	}

	@Override
	public void updateNClob(String columnLabel, NClob nClob) throws SQLException
	{
		wrappedResultSet.updateNClob(columnLabel, nClob);
	}

	@Override
	public NClob getNClob(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getNClob(columnIndex);
	}

	@Override
	public NClob getNClob(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getNClob(columnLabel);
	}

	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getSQLXML(columnIndex);
	}

	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getSQLXML(columnLabel);
	}

	@Override
	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException
	{
		wrappedResultSet.updateSQLXML(columnIndex, xmlObject);
	}

	@Override
	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException
	{
		wrappedResultSet.updateSQLXML(columnLabel, xmlObject);
	}

	@Override
	public String getNString(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getNString(columnIndex);
	}

	@Override
	public String getNString(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getNString(columnLabel);
	}

	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException
	{
		return wrappedResultSet.getNCharacterStream(columnIndex);
	}

	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException
	{
		return wrappedResultSet.getNCharacterStream(columnLabel);
	}

	/**
	 * Long-length stream overloads allow lengths beyond the int range, which the int forms above
	 * cannot express.
	 */
	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException
	{
		wrappedResultSet.updateNCharacterStream(columnIndex, x, length);
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException
	{
		wrappedResultSet.updateNCharacterStream(columnLabel, reader, length);
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException
	{
		wrappedResultSet.updateAsciiStream(columnIndex, x, length);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException
	{
		wrappedResultSet.updateBinaryStream(columnIndex, x, length);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException
	{
		wrappedResultSet.updateCharacterStream(columnIndex, x, length);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException
	{
		wrappedResultSet.updateAsciiStream(columnLabel, x, length);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException
	{
		wrappedResultSet.updateBinaryStream(columnLabel, x, length);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException
	{
		wrappedResultSet.updateCharacterStream(columnLabel, reader, length);
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException
	{
		wrappedResultSet.updateBlob(columnIndex, inputStream, length);
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException
	{
		wrappedResultSet.updateBlob(columnLabel, inputStream, length);
	}

	@Override
	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException
	{
		wrappedResultSet.updateClob(columnIndex, reader, length);
	}

	@Override
	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException
	{
		wrappedResultSet.updateClob(columnLabel, reader, length);
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException
	{
		wrappedResultSet.updateNClob(columnIndex, reader, length);
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException
	{
		wrappedResultSet.updateNClob(columnLabel, reader, length);
	}

	/**
	 * Overloads without a length leave it to the driver to read the stream or reader until it
	 * ends.
	 */
	@Override
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException
	{
		wrappedResultSet.updateNCharacterStream(columnIndex, x);
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException
	{
		wrappedResultSet.updateNCharacterStream(columnLabel, reader);
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
	{
		wrappedResultSet.updateAsciiStream(columnIndex, x);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
	{
		wrappedResultSet.updateBinaryStream(columnIndex, x);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException
	{
		wrappedResultSet.updateCharacterStream(columnIndex, x);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException
	{
		wrappedResultSet.updateAsciiStream(columnLabel, x);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException
	{
		wrappedResultSet.updateBinaryStream(columnLabel, x);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException
	{
		wrappedResultSet.updateCharacterStream(columnLabel, reader);
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException
	{
		wrappedResultSet.updateBlob(columnIndex, inputStream);
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException
	{
		wrappedResultSet.updateBlob(columnLabel, inputStream);
	}

	@Override
	public void updateClob(int columnIndex, Reader reader) throws SQLException
	{
		wrappedResultSet.updateClob(columnIndex, reader);
	}

	@Override
	public void updateClob(String columnLabel, Reader reader) throws SQLException
	{
		wrappedResultSet.updateClob(columnLabel, reader);
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader) throws SQLException
	{
		wrappedResultSet.updateNClob(columnIndex, reader);
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader) throws SQLException
	{
		wrappedResultSet.updateNClob(columnLabel, reader);
	}

	/**
	 * Conversion to the requested class is done by the driver. A target class the driver cannot
	 * produce leads to SQLException.
	 */
	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
	{
		return wrappedResultSet.getObject(columnIndex, type);
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
	{
		return wrappedResultSet.getObject(columnLabel, type);
	}

	/**
	 * Checks the wrapper first, so unwrap(ResultSet.class) returns this wrapper and not the driver
	 * object, because the wrapper is itself a ResultSet. Only types the wrapper does not implement
	 * reach the driver's unwrap, which throws SQLException when it has no match either.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		// Asking for ResultSetWrapper or any interface it implements stops here, before the driver
		// is consulted.
		if (iface.isInstance(this))
			return iface.cast(this);
		return wrappedResultSet.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		// Mirrors unwrap: true first for any type this wrapper is an instance of, then whatever
		// the driver reports. When this returns true, unwrap with the same class should succeed at
		// one of its two steps.
		return iface.isInstance(this) || wrappedResultSet.isWrapperFor(iface);
	}
}
