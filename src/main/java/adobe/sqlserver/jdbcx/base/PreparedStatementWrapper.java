/*
 * Wraps a driver PreparedStatement so that callers work through this object instead of the
 * driver's. Parameter setters, batching and metadata calls go straight to the wrapped statement.
 * The three execute methods send any SQLException through reportError, and executeQuery also
 * passes its result through wrapResultSet. wrappedPreparedStatement is the same object handed to
 * initStatementWrapper, so the inherited Statement methods and the prepared-statement methods here
 * all act on one driver statement. An instance built with the no-argument constructor must have
 * initPreparedWrapper called first, because every method here dereferences
 * wrappedPreparedStatement.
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
import java.util.Calendar;

/**
 * A PreparedStatement handed out through a pooled connection's logical connection.
 */
public class PreparedStatementWrapper extends StatementWrapper implements PreparedStatement
{
	/**
	 * Set only by initPreparedWrapper, and it is the same reference that initStatementWrapper
	 * receives. It stays null until then.
	 */
	protected PreparedStatement wrappedPreparedStatement;

	/**
	 * Leaves every field unset. Call initPreparedWrapper before any other method, or the calls
	 * below throw NullPointerException.
	 */
	public PreparedStatementWrapper()
	{
	}

	/**
	 * Sends construction through initPreparedWrapper so both construction paths set up state the
	 * same way.
	 */
	public PreparedStatementWrapper(BaseConnectionWrapper conn, PreparedStatement pstmt)
	{
		initPreparedWrapper(conn, pstmt);
	}

	/**
	 * Can be called on an instance made by the no-argument constructor. It sets up the inherited
	 * statement state first and then stores the prepared-statement view of the same object.
	 */
	public void initPreparedWrapper(BaseConnectionWrapper conn, PreparedStatement pstmt)
	{
		// Passes pstmt as a plain Statement so that the inherited Statement methods reach the same
		// driver statement as the prepared calls here.
		initStatementWrapper(conn, pstmt);
		wrappedPreparedStatement = pstmt;
	}

	/**
	 * Closes the statement and tells the pooled connection's statement listeners.
	 */
	@Override
	public void close() throws SQLException
	{
		// The driver statement is closed before the connection wrapper is told. If that close
		// throws, statementClosed is skipped. When connectionWrapper is null, only the driver
		// close happens.
		wrappedPreparedStatement.close();
		if (connectionWrapper != null)
			connectionWrapper.statementClosed(this);
	}

	@Override
	public ResultSet executeQuery() throws SQLException
	{
		try
		{
			// The caller gets back whatever wrapResultSet returns for the driver's result set, not
			// the raw driver result set. If executeQuery throws, nothing is wrapped.
			return wrapResultSet(wrappedPreparedStatement.executeQuery());
		}
		catch (SQLException e)
		{
			// The return value of reportError is what gets thrown, so the caller sees that
			// exception, which need not be e itself.
			throw reportError(e);
		}
	}

	@Override
	public int executeUpdate() throws SQLException
	{
		try
		{
			// The driver's update count is returned unchanged. Failures take the same reportError
			// path as executeQuery.
			return wrappedPreparedStatement.executeUpdate();
		}
		catch (SQLException e)
		{
			throw reportError(e);
		}
	}

	/**
	 * This setter and the ones below forward with no try/catch, so their SQLExceptions reach the
	 * caller directly without passing through reportError. Only execute, executeQuery and
	 * executeUpdate use reportError.
	 */
	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException
	{
		wrappedPreparedStatement.setNull(parameterIndex, sqlType);
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException
	{
		wrappedPreparedStatement.setBoolean(parameterIndex, x);
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException
	{
		wrappedPreparedStatement.setByte(parameterIndex, x);
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException
	{
		wrappedPreparedStatement.setShort(parameterIndex, x);
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException
	{
		wrappedPreparedStatement.setInt(parameterIndex, x);
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException
	{
		wrappedPreparedStatement.setLong(parameterIndex, x);
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException
	{
		wrappedPreparedStatement.setFloat(parameterIndex, x);
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException
	{
		wrappedPreparedStatement.setDouble(parameterIndex, x);
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
	{
		wrappedPreparedStatement.setBigDecimal(parameterIndex, x);
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException
	{
		wrappedPreparedStatement.setString(parameterIndex, x);
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException
	{
		wrappedPreparedStatement.setBytes(parameterIndex, x);
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException
	{
		wrappedPreparedStatement.setDate(parameterIndex, x);
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException
	{
		wrappedPreparedStatement.setTime(parameterIndex, x);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
	{
		wrappedPreparedStatement.setTimestamp(parameterIndex, x);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException
	{
		wrappedPreparedStatement.setAsciiStream(parameterIndex, x, length);
	}

	/**
	 * This method is deprecated in JDBC and is forwarded as-is. Any refusal to support it comes
	 * from the driver.
	 */
	@Override
	@Deprecated
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException
	{
		wrappedPreparedStatement.setUnicodeStream(parameterIndex, x, length);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException
	{
		wrappedPreparedStatement.setBinaryStream(parameterIndex, x, length);
	}

	/**
	 * Bound parameter values live only in the driver statement, and this wrapper keeps no copy, so
	 * clearing there clears everything.
	 */
	@Override
	public void clearParameters() throws SQLException
	{
		wrappedPreparedStatement.clearParameters();
	}

	/**
	 * targetSqlType is a java.sql.Types constant and is passed to the driver unchanged.
	 */
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
	{
		wrappedPreparedStatement.setObject(parameterIndex, x, targetSqlType);
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException
	{
		wrappedPreparedStatement.setObject(parameterIndex, x);
	}

	/**
	 * The boolean from the driver is passed through as-is. Errors are sent through reportError in
	 * the same way as the other two execute paths.
	 */
	@Override
	public boolean execute() throws SQLException
	{
		try
		{
			return wrappedPreparedStatement.execute();
		}
		catch (SQLException e)
		{
			throw reportError(e);
		}
	}

	/**
	 * Adds the current parameter set to the driver statement's own batch. The wrapper keeps no
	 * record of batched rows.
	 */
	@Override
	public void addBatch() throws SQLException
	{
		wrappedPreparedStatement.addBatch();
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException
	{
		wrappedPreparedStatement.setCharacterStream(parameterIndex, reader, length);
	}

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException
	{
		wrappedPreparedStatement.setRef(parameterIndex, x);
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException
	{
		wrappedPreparedStatement.setBlob(parameterIndex, x);
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException
	{
		wrappedPreparedStatement.setClob(parameterIndex, x);
	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException
	{
		wrappedPreparedStatement.setArray(parameterIndex, x);
	}

	/**
	 * Returns the driver's ResultSetMetaData directly, without wrapping, unlike the result set
	 * from executeQuery.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException
	{
		return wrappedPreparedStatement.getMetaData();
	}

	/**
	 * In these Calendar overloads, the driver uses cal's time zone to convert the value instead of
	 * the default time zone.
	 */
	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
	{
		wrappedPreparedStatement.setDate(parameterIndex, x, cal);
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
	{
		wrappedPreparedStatement.setTime(parameterIndex, x, cal);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
	{
		wrappedPreparedStatement.setTimestamp(parameterIndex, x, cal);
	}

	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException
	{
		wrappedPreparedStatement.setNull(parameterIndex, sqlType, typeName);
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException
	{
		wrappedPreparedStatement.setURL(parameterIndex, x);
	}

	/**
	 * The driver's ParameterMetaData is returned unwrapped. Failures are not passed to
	 * reportError.
	 */
	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException
	{
		return wrappedPreparedStatement.getParameterMetaData();
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException
	{
		wrappedPreparedStatement.setRowId(parameterIndex, x);
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException
	{
		wrappedPreparedStatement.setNString(parameterIndex, value);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException
	{
		wrappedPreparedStatement.setNCharacterStream(parameterIndex, value, length);
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException
	{
		wrappedPreparedStatement.setNClob(parameterIndex, value);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException
	{
		wrappedPreparedStatement.setClob(parameterIndex, reader, length);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException
	{
		wrappedPreparedStatement.setBlob(parameterIndex, inputStream, length);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException
	{
		wrappedPreparedStatement.setNClob(parameterIndex, reader, length);
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException
	{
		wrappedPreparedStatement.setSQLXML(parameterIndex, xmlObject);
	}

	/**
	 * scaleOrLength is forwarded untouched. Its meaning, scale for numeric types or length for
	 * stream and reader values, is applied by the driver.
	 */
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException
	{
		wrappedPreparedStatement.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}

	/**
	 * The long-length stream overloads are separate JDBC methods from the int-length ones above.
	 * Each is forwarded to its matching driver method, not converted.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
	{
		wrappedPreparedStatement.setAsciiStream(parameterIndex, x, length);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
	{
		wrappedPreparedStatement.setBinaryStream(parameterIndex, x, length);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException
	{
		wrappedPreparedStatement.setCharacterStream(parameterIndex, reader, length);
	}

	/**
	 * In these overloads with no length, the driver reads the stream or reader until it ends.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
	{
		wrappedPreparedStatement.setAsciiStream(parameterIndex, x);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
	{
		wrappedPreparedStatement.setBinaryStream(parameterIndex, x);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException
	{
		wrappedPreparedStatement.setCharacterStream(parameterIndex, reader);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException
	{
		wrappedPreparedStatement.setNCharacterStream(parameterIndex, value);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException
	{
		wrappedPreparedStatement.setClob(parameterIndex, reader);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException
	{
		wrappedPreparedStatement.setBlob(parameterIndex, inputStream);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException
	{
		wrappedPreparedStatement.setNClob(parameterIndex, reader);
	}
}
