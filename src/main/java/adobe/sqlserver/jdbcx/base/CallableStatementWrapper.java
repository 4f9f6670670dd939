/*
 * Forwards the CallableStatement methods it declares to one wrapped driver statement, on top of
 * the PreparedStatement layer it extends. initCallableWrapper runs either from the two-argument
 * constructor or after the no-argument one. It hands the same statement to the parent initializer
 * and also keeps it here typed as CallableStatement, so inherited and local methods act on one
 * object. Each method below passes its arguments through unchanged and returns the driver's value
 * as is. Results such as Blob, Clob, Array, RowId or Reader come back unwrapped.
 */
package adobe.sqlserver.jdbcx.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A CallableStatement handed out through a pooled connection's logical connection.
 */
public class CallableStatementWrapper extends PreparedStatementWrapper implements CallableStatement
{
	/**
	 * Same object given to initPreparedWrapper, held under the narrower type so the callable-only
	 * methods need no cast. It stays null until initCallableWrapper runs, so every forwarding
	 * method below throws NullPointerException before that.
	 */
	protected CallableStatement wrappedCallableStatement;

	/**
	 * Leaves both layers empty, for creation code that calls initCallableWrapper afterwards.
	 */
	public CallableStatementWrapper()
	{
	}

	/**
	 * Builds a ready wrapper in one step through the same initializer used after the no-argument
	 * constructor.
	 */
	public CallableStatementWrapper(BaseConnectionWrapper conn, CallableStatement cstmt)
	{
		initCallableWrapper(conn, cstmt);
	}

	/**
	 * Passes conn and cstmt to the parent initializer first, then keeps cstmt here, so both layers
	 * refer to the same statement.
	 */
	public void initCallableWrapper(BaseConnectionWrapper conn, CallableStatement cstmt)
	{
		initPreparedWrapper(conn, cstmt);
		wrappedCallableStatement = cstmt;
	}

	/**
	 * Each OUT or INOUT parameter is registered before execution. Indexes start at 1 and sqlType
	 * is a java.sql.Types code, as in JDBC.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
	{
		wrappedCallableStatement.registerOutParameter(parameterIndex, sqlType);
	}

	/**
	 * The scale overload is for DECIMAL and NUMERIC outputs and gives the number of digits to keep
	 * right of the point.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException
	{
		wrappedCallableStatement.registerOutParameter(parameterIndex, sqlType, scale);
	}

	/**
	 * Reports on the last getter call made on the wrapped statement. Every getter here forwards to
	 * that same object, so this covers getters called through this wrapper.
	 */
	@Override
	public boolean wasNull() throws SQLException
	{
		return wrappedCallableStatement.wasNull();
	}

	/**
	 * Index-based getters read OUT values after execution. Type conversion, and errors for an
	 * unregistered or out-of-range index, come from the driver.
	 */
	@Override
	public String getString(int parameterIndex) throws SQLException
	{
		return wrappedCallableStatement.getString(parameterIndex);
	}

	/**
	 * Primitive getters give false, 0 or 0.0 for SQL NULL, so only wasNull tells a real zero from
	 * NULL.
	 */
	@Override
	public boolean getBoolean(int parameterIndex) throws SQLException
	{
		return wrappedCallableStatement.getBoolean(parameterIndex);
	}

	@Override
	public byte getByte(int parameterIndex) throws SQLException
	{
		return wrappedCallableStatement.getByte(parameterIndex);
	}

	@Override
	public short getShort(int parameterIndex) throws SQLException
	{
		return wrappedCallableStatement.getShort(parameterIndex);
	}

	@Override
	public int getInt(int parameterIndex) throws SQLException
	{
		return wrappedCallableStatement.getInt(parameterIndex);
	}

	@Override
	public long getLong(int parameterIndex) throws SQLException
	{
		return wrappedCallableStatement.getLong(parameterIndex);
	}

	@Override
	public float getFloat(int parameterIndex) throws SQLException
	{
		return wrappedCallableStatement.getFloat(parameterIndex);
	}

	@Override
	public double getDouble(int parameterIndex) throws SQLException
	{
		return wrappedCallableStatement.getDouble(parameterIndex);
	}

	/**
	 * Deprecated in JDBC in favour of the one-argument form below, but still forwarded because the
	 * interface declares it.
	 */
	@Override
	@Deprecated
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
	{
		return wrappedCallableStatement.getBigDecimal(parameterIndex, scale);
	}

	@Override
	public byte[] getBytes(int parameterIndex) throws SQLException
	{
		// The array is whatever the driver returns; this wrapper makes no copy of its own.
		return wrappedCallableStatement.getBytes(parameterIndex);
	}

	@Override
	public Date getDate(int parameterIndex) throws SQLException
	{
		// Without a Calendar the conversion uses the JVM default time zone, per JDBC. The Calendar
		// overloads further down let the caller pick the zone.
		return wrappedCallableStatement.getDate(parameterIndex);
	}

	@Override
	public Time getTime(int parameterIndex) throws SQLException
	{
		return wrappedCallableStatement.getTime(parameterIndex);
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex) throws SQLException
	{
		return wrappedCallableStatement.getTimestamp(parameterIndex);
	}

	@Override
	public Object getObject(int parameterIndex) throws SQLException
	{
		// The Java class of the result is chosen by the driver from the registered SQL type, and
		// the object comes back unwrapped.
		return wrappedCallableStatement.getObject(parameterIndex);
	}

	@Override
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
	{
		return wrappedCallableStatement.getBigDecimal(parameterIndex);
	}

	@Override
	public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException
	{
		// map supplies custom classes for user-defined SQL types. It is handed to the driver
		// without being read here.
		return wrappedCallableStatement.getObject(parameterIndex, map);
	}

	@Override
	public Ref getRef(int parameterIndex) throws SQLException
	{
		return wrappedCallableStatement.getRef(parameterIndex);
	}

	@Override
	public Blob getBlob(int parameterIndex) throws SQLException
	{
		// Large-object handles are the driver's own objects and are not tied to this wrapper.
		return wrappedCallableStatement.getBlob(parameterIndex);
	}

	@Override
	public Clob getClob(int parameterIndex) throws SQLException
	{
		return wrappedCallableStatement.getClob(parameterIndex);
	}

	@Override
	public Array getArray(int parameterIndex) throws SQLException
	{
		return wrappedCallableStatement.getArray(parameterIndex);
	}

	/**
	 * cal's time zone replaces the default one when the driver builds the value.
	 */
	@Override
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException
	{
		return wrappedCallableStatement.getDate(parameterIndex, cal);
	}

	@Override
	public Time getTime(int parameterIndex, Calendar cal) throws SQLException
	{
		return wrappedCallableStatement.getTime(parameterIndex, cal);
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException
	{
		return wrappedCallableStatement.getTimestamp(parameterIndex, cal);
	}

	/**
	 * typeName names the user-defined or REF type and applies to those SQL types only.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException
	{
		wrappedCallableStatement.registerOutParameter(parameterIndex, sqlType, typeName);
	}

	/**
	 * Name-based overloads match a procedure parameter by its name instead of its position. JDBC
	 * does not allow one execution to mix names and indexes.
	 */
	@Override
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException
	{
		wrappedCallableStatement.registerOutParameter(parameterName, sqlType);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException
	{
		wrappedCallableStatement.registerOutParameter(parameterName, sqlType, scale);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
	{
		wrappedCallableStatement.registerOutParameter(parameterName, sqlType, typeName);
	}

	@Override
	public URL getURL(int parameterIndex) throws SQLException
	{
		return wrappedCallableStatement.getURL(parameterIndex);
	}

	/**
	 * Named setters supply IN values for the call. Each value, including a null reference, goes to
	 * the driver as given.
	 */
	@Override
	public void setURL(String parameterName, URL val) throws SQLException
	{
		wrappedCallableStatement.setURL(parameterName, val);
	}

	/**
	 * setNull sends SQL NULL explicitly, and sqlType still tells the driver the parameter's type.
	 */
	@Override
	public void setNull(String parameterName, int sqlType) throws SQLException
	{
		wrappedCallableStatement.setNull(parameterName, sqlType);
	}

	@Override
	public void setBoolean(String parameterName, boolean x) throws SQLException
	{
		wrappedCallableStatement.setBoolean(parameterName, x);
	}

	@Override
	public void setByte(String parameterName, byte x) throws SQLException
	{
		wrappedCallableStatement.setByte(parameterName, x);
	}

	@Override
	public void setShort(String parameterName, short x) throws SQLException
	{
		wrappedCallableStatement.setShort(parameterName, x);
	}

	@Override
	public void setInt(String parameterName, int x) throws SQLException
	{
		wrappedCallableStatement.setInt(parameterName, x);
	}

	@Override
	public void setLong(String parameterName, long x) throws SQLException
	{
		wrappedCallableStatement.setLong(parameterName, x);
	}

	@Override
	public void setFloat(String parameterName, float x) throws SQLException
	{
		wrappedCallableStatement.setFloat(parameterName, x);
	}

	@Override
	public void setDouble(String parameterName, double x) throws SQLException
	{
		wrappedCallableStatement.setDouble(parameterName, x);
	}

	@Override
	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException
	{
		wrappedCallableStatement.setBigDecimal(parameterName, x);
	}

	@Override
	public void setString(String parameterName, String x) throws SQLException
	{
		wrappedCallableStatement.setString(parameterName, x);
	}

	@Override
	public void setBytes(String parameterName, byte[] x) throws SQLException
	{
		wrappedCallableStatement.setBytes(parameterName, x);
	}

	@Override
	public void setDate(String parameterName, Date x) throws SQLException
	{
		wrappedCallableStatement.setDate(parameterName, x);
	}

	@Override
	public void setTime(String parameterName, Time x) throws SQLException
	{
		wrappedCallableStatement.setTime(parameterName, x);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x) throws SQLException
	{
		wrappedCallableStatement.setTimestamp(parameterName, x);
	}

	/**
	 * length is the number of bytes or characters the driver is to take from the stream. The int
	 * form limits it to int range.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException
	{
		wrappedCallableStatement.setAsciiStream(parameterName, x, length);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException
	{
		wrappedCallableStatement.setBinaryStream(parameterName, x, length);
	}

	/**
	 * scale counts digits after the point for DECIMAL and NUMERIC targets and is ignored for other
	 * types, per JDBC.
	 */
	@Override
	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException
	{
		wrappedCallableStatement.setObject(parameterName, x, targetSqlType, scale);
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException
	{
		wrappedCallableStatement.setObject(parameterName, x, targetSqlType);
	}

	/**
	 * With no target type given, the driver picks the SQL type from the Java class of x.
	 */
	@Override
	public void setObject(String parameterName, Object x) throws SQLException
	{
		wrappedCallableStatement.setObject(parameterName, x);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException
	{
		wrappedCallableStatement.setCharacterStream(parameterName, reader, length);
	}

	@Override
	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException
	{
		wrappedCallableStatement.setDate(parameterName, x, cal);
	}

	@Override
	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException
	{
		wrappedCallableStatement.setTime(parameterName, x, cal);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException
	{
		wrappedCallableStatement.setTimestamp(parameterName, x, cal);
	}

	/**
	 * typeName is used for user-defined and REF parameters.
	 */
	@Override
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException
	{
		wrappedCallableStatement.setNull(parameterName, sqlType, typeName);
	}

	/**
	 * Name-based getters mirror the index-based ones above and follow the same wasNull rule for
	 * primitive results.
	 */
	@Override
	public String getString(String parameterName) throws SQLException
	{
		return wrappedCallableStatement.getString(parameterName);
	}

	@Override
	public boolean getBoolean(String parameterName) throws SQLException
	{
		return wrappedCallableStatement.getBoolean(parameterName);
	}

	@Override
	public byte getByte(String parameterName) throws SQLException
	{
		return wrappedCallableStatement.getByte(parameterName);
	}

	@Override
	public short getShort(String parameterName) throws SQLException
	{
		return wrappedCallableStatement.getShort(parameterName);
	}

	@Override
	public int getInt(String parameterName) throws SQLException
	{
		return wrappedCallableStatement.getInt(parameterName);
	}

	@Override
	public long getLong(String parameterName) throws SQLException
	{
		return wrappedCallableStatement.getLong(parameterName);
	}

	@Override
	public float getFloat(String parameterName) throws SQLException
	{
		return wrappedCallableStatement.getFloat(parameterName);
	}

	@Override
	public double getDouble(String parameterName) throws SQLException
	{
		return wrappedCallableStatement.getDouble(parameterName);
	}

	@Override
	public byte[] getBytes(String parameterName) throws SQLException
	{
		return wrappedCallableStatement.getBytes(parameterName);
	}

	@Override
	public Date getDate(String parameterName) throws SQLException
	{
		return wrappedCallableStatement.getDate(parameterName);
	}

	@Override
	public Time getTime(String parameterName) throws SQLException
	{
		return wrappedCallableStatement.getTime(parameterName);
	}

	@Override
	public Timestamp getTimestamp(String parameterName) throws SQLException
	{
		return wrappedCallableStatement.getTimestamp(parameterName);
	}

	@Override
	public Object getObject(String parameterName) throws SQLException
	{
		return wrappedCallableStatement.getObject(parameterName);
	}

	@Override
	public BigDecimal getBigDecimal(String parameterName) throws SQLException
	{
		return wrappedCallableStatement.getBigDecimal(parameterName);
	}

	@Override
	public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException
	{
		// As with the index form, map is passed through without being read.
		return wrappedCallableStatement.getObject(parameterName, map);
	}

	@Override
	public Ref getRef(String parameterName) throws SQLException
	{
		return wrappedCallableStatement.getRef(parameterName);
	}

	@Override
	public Blob getBlob(String parameterName) throws SQLException
	{
		return wrappedCallableStatement.getBlob(parameterName);
	}

	@Override
	public Clob getClob(String parameterName) throws SQLException
	{
		return wrappedCallableStatement.getClob(parameterName);
	}

	@Override
	public Array getArray(String parameterName) throws SQLException
	{
		return wrappedCallableStatement.getArray(parameterName);
	}

	@Override
	public Date getDate(String parameterName, Calendar cal) throws SQLException
	{
		return wrappedCallableStatement.getDate(parameterName, cal);
	}

	@Override
	public Time getTime(String parameterName, Calendar cal) throws SQLException
	{
		return wrappedCallableStatement.getTime(parameterName, cal);
	}

	@Override
	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException
	{
		return wrappedCallableStatement.getTimestamp(parameterName, cal);
	}

	@Override
	public URL getURL(String parameterName) throws SQLException
	{
		return wrappedCallableStatement.getURL(parameterName);
	}

	/**
	 * RowId values pass through as the driver's own objects in both directions.
	 */
	@Override
	public RowId getRowId(int parameterIndex) throws SQLException
	{
		return wrappedCallableStatement.getRowId(parameterIndex);
	}

	@Override
	public RowId getRowId(String parameterName) throws SQLException
	{
		return wrappedCallableStatement.getRowId(parameterName);
	}

	@Override
	public void setRowId(String parameterName, RowId x) throws SQLException
	{
		wrappedCallableStatement.setRowId(parameterName, x);
	}

	/**
	 * The N-variants are for national character data: NCHAR, NVARCHAR, LONGNVARCHAR and NCLOB.
	 */
	@Override
	public void setNString(String parameterName, String value) throws SQLException
	{
		wrappedCallableStatement.setNString(parameterName, value);
	}

	/**
	 * The long-length stream and LOB setters take lengths beyond int range. The value reaches the
	 * driver unchanged.
	 */
	@Override
	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException
	{
		wrappedCallableStatement.setNCharacterStream(parameterName, value, length);
	}

	@Override
	public void setNClob(String parameterName, NClob value) throws SQLException
	{
		wrappedCallableStatement.setNClob(parameterName, value);
	}

	@Override
	public void setClob(String parameterName, Reader reader, long length) throws SQLException
	{
		wrappedCallableStatement.setClob(parameterName, reader, length);
	}

	@Override
	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException
	{
		wrappedCallableStatement.setBlob(parameterName, inputStream, length);
	}

	@Override
	public void setNClob(String parameterName, Reader reader, long length) throws SQLException
	{
		wrappedCallableStatement.setNClob(parameterName, reader, length);
	}

	@Override
	public NClob getNClob(int parameterIndex) throws SQLException
	{
		return wrappedCallableStatement.getNClob(parameterIndex);
	}

	@Override
	public NClob getNClob(String parameterName) throws SQLException
	{
		return wrappedCallableStatement.getNClob(parameterName);
	}

	@Override
	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException
	{
		wrappedCallableStatement.setSQLXML(parameterName, xmlObject);
	}

	@Override
	public SQLXML getSQLXML(int parameterIndex) throws SQLException
	{
		return wrappedCallableStatement.getSQLXML(parameterIndex);
	}

	@Override
	public SQLXML getSQLXML(String parameterName) throws SQLException
	{
		return wrappedCallableStatement.getSQLXML(parameterName);
	}

	/**
	 * getNString and getNCharacterStream read NCHAR, NVARCHAR and LONGNVARCHAR outputs.
	 */
	@Override
	public String getNString(int parameterIndex) throws SQLException
	{
		return wrappedCallableStatement.getNString(parameterIndex);
	}

	@Override
	public String getNString(String parameterName) throws SQLException
	{
		return wrappedCallableStatement.getNString(parameterName);
	}

	@Override
	public Reader getNCharacterStream(int parameterIndex) throws SQLException
	{
		return wrappedCallableStatement.getNCharacterStream(parameterIndex);
	}

	@Override
	public Reader getNCharacterStream(String parameterName) throws SQLException
	{
		return wrappedCallableStatement.getNCharacterStream(parameterName);
	}

	/**
	 * The Reader is the driver's own object, and no copy is made here.
	 */
	@Override
	public Reader getCharacterStream(int parameterIndex) throws SQLException
	{
		return wrappedCallableStatement.getCharacterStream(parameterIndex);
	}

	@Override
	public Reader getCharacterStream(String parameterName) throws SQLException
	{
		return wrappedCallableStatement.getCharacterStream(parameterName);
	}

	@Override
	public void setBlob(String parameterName, Blob x) throws SQLException
	{
		wrappedCallableStatement.setBlob(parameterName, x);
	}

	@Override
	public void setClob(String parameterName, Clob x) throws SQLException
	{
		wrappedCallableStatement.setClob(parameterName, x);
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException
	{
		wrappedCallableStatement.setAsciiStream(parameterName, x, length);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException
	{
		wrappedCallableStatement.setBinaryStream(parameterName, x, length);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException
	{
		wrappedCallableStatement.setCharacterStream(parameterName, reader, length);
	}

	/**
	 * Setters without a length leave the driver to read the stream to its end.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException
	{
		wrappedCallableStatement.setAsciiStream(parameterName, x);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x) throws SQLException
	{
		wrappedCallableStatement.setBinaryStream(parameterName, x);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader) throws SQLException
	{
		wrappedCallableStatement.setCharacterStream(parameterName, reader);
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader value) throws SQLException
	{
		wrappedCallableStatement.setNCharacterStream(parameterName, value);
	}

	@Override
	public void setClob(String parameterName, Reader reader) throws SQLException
	{
		wrappedCallableStatement.setClob(parameterName, reader);
	}

	@Override
	public void setBlob(String parameterName, InputStream inputStream) throws SQLException
	{
		wrappedCallableStatement.setBlob(parameterName, inputStream);
	}

	@Override
	public void setNClob(String parameterName, Reader reader) throws SQLException
	{
		wrappedCallableStatement.setNClob(parameterName, reader);
	}

	/**
	 * type asks the driver to convert the value to that Java class, and any class the driver
	 * cannot produce is reported by the driver.
	 */
	@Override
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException
	{
		return wrappedCallableStatement.getObject(parameterIndex, type);
	}

	@Override
	public <T> T getObject(String parameterName, Class<T> type) throws SQLException
	{
		return wrappedCallableStatement.getObject(parameterName, type);
	}
}
