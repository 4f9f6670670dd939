/*
 * Extends the prepared statement so that parameters can be registered as outputs and read back
 * after execution, and lets every parameter be addressed by name as well as by position. Named
 * setters and registerOutParameter(String, ...) turn a name into a position through paramIndex,
 * which hands a new name the next free position; named getters use outIndex, which only looks up
 * names already seen. Each form then calls its positional twin. Every positional getter goes
 * through out, which checks the position, drains pending results and records in outWasNull what
 * wasNull later reports. An object made by the no-argument constructor needs initCallableStatement
 * before any other call.
 */
package adobe.sqlserver.jdbc.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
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
import java.util.HashMap;
import java.util.Map;

/**
 * The JDBC callable statement: a prepared statement whose parameters can be outputs. Parameters
 * named by the application (@name) are numbered in the order of first use and sent by name. An
 * output value has arrived once the results before it are read: its getters read them first.
 */
public class BaseCallableStatement extends BasePreparedStatement implements CallableStatement, IndexedGetters {

	private final Map<String, Integer> names = new HashMap<String, Integer>();
	/**
	 * Written by every call to out, before the getter converts the value, so it reflects the
	 * latest getter even when that getter then throws. It starts false.
	 */
	private boolean outWasNull;

	/** For creation by class name; initCallableStatement must follow. */
	public BaseCallableStatement() {
	}

	public BaseCallableStatement(BaseConnection connection, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		initCallableStatement(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	/**
	 * Callable statements are always prepared with no forced cursor, no result description and no
	 * generated-key columns.
	 */
	public void initCallableStatement(BaseConnection connection, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		initPreparedStatement(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability, false, null, null);
	}

	/** The number of the parameter named name; a new name takes the next number. */
	protected int paramIndex(String name) throws SQLException {
		// Checked first, so that a closed statement fails before the name map or the parameter
		// names change.
		checkOpen();
		// "@Total", "total" and "TOTAL" all give the key "total", so names match without regard to
		// case or a leading '@'.
		String key = (name.startsWith("@") ? name.substring(1) : name).toLowerCase();
		Integer index = names.get(key);
		if (index == null) {
			// The new position is one past the count of names already known. With two parameter
			// markers, a third distinct name gets 3 and fails with 6111, and it is not added to
			// the map, so a later call with the same name fails again.
			index = names.size() + 1;
			if (index > parameters.getColumnCount()) {
				throw exceptions.createException(6111, new String[] {name});
			}
			names.put(key, index);
			// The name kept for the parameter always starts with exactly one '@', whichever form
			// the caller used.
			parameters.setName(index, name.startsWith("@") ? name : "@" + name);
			// Set each time a new name is added; positional setters leave it as it is.
			parameters.bindMode = 1;
		}
		return index;
	}

	/** The number of the output parameter named name. */
	private int outIndex(String name) throws SQLException {
		// Unlike paramIndex, this never adds a name: a name not earlier passed to a named setter
		// or to a named registerOutParameter fails with 6111. There is no open check here, so on a
		// closed statement an unknown name reports 6111, and a known one reports the closed state
		// through out.
		Integer index = names.get((name.startsWith("@") ? name.substring(1) : name).toLowerCase());
		if (index == null) {
			throw exceptions.createException(6111, new String[] {name});
		}
		return index;
	}

	public void registerOutParameter(int param, int sqlType) throws SQLException {
		registerOutParameter(param, sqlType, 0);
	}

	public void registerOutParameter(int param, int sqlType, int scale) throws SQLException {
		checkOpen();
		// Only positions 1 to getColumnCount are accepted, and 6112 carries the position given.
		// The form taking a type name below does not use the name and registers with scale 0.
		if (param < 1 || param > parameters.getColumnCount()) {
			throw exceptions.createException(6112, new String[] {String.valueOf(param)});
		}
		parameters.registerOutput(param, sqlType, scale);
	}

	public void registerOutParameter(int param, int sqlType, String typeName) throws SQLException {
		registerOutParameter(param, sqlType, 0);
	}

	/** The value of output param, once the results before it are read; sets wasNull. */
	private BaseData out(int param) throws SQLException {
		checkOpen();
		if (param < 1 || param > parameters.getColumnCount()) {
			throw exceptions.createException(6112, new String[] {String.valueOf(param)});
		}
		// A position in range with no output value, for example one never registered, fails with
		// 6117 before any pending results are touched.
		ParameterValue value = parameters.getOutputValueAt(param);
		if (value == null) {
			throw exceptions.createException(6117, new String[] {String.valueOf(param)});
		}
		// Runs only after both checks pass, so a bad position or an unregistered output leaves the
		// pending results unread.
		finishResults();
		BaseData data = value.getData();
		// A missing data object and a data object holding SQL NULL both count as NULL.
		outWasNull = data == null || data.isNull();
		return data;
	}

	public boolean wasNull() throws SQLException {
		checkOpen();
		return outWasNull;
	}

	public String getString(int param) throws SQLException {
		BaseData value = out(param);
		// Each getter tests outWasNull rather than the data, so a null data object is never
		// dereferenced. A NULL output yields null, false or 0 as the return type allows.
		return outWasNull ? null : value.getString(-1, exceptions);
	}

	public String getNString(int param) throws SQLException {
		// National strings are read exactly like getString. getNCharacterStream below does the
		// same with getCharacterStream.
		return getString(param);
	}

	public boolean getBoolean(int param) throws SQLException {
		BaseData value = out(param);
		return outWasNull ? false : value.getBoolean(exceptions);
	}

	public byte getByte(int param) throws SQLException {
		BaseData value = out(param);
		return outWasNull ? 0 : value.getByte(exceptions);
	}

	public short getShort(int param) throws SQLException {
		BaseData value = out(param);
		return outWasNull ? 0 : value.getShort(exceptions);
	}

	public int getInt(int param) throws SQLException {
		BaseData value = out(param);
		return outWasNull ? 0 : value.getInt(exceptions);
	}

	public long getLong(int param) throws SQLException {
		BaseData value = out(param);
		return outWasNull ? 0 : value.getLong(exceptions);
	}

	public float getFloat(int param) throws SQLException {
		BaseData value = out(param);
		return outWasNull ? 0 : value.getFloat(exceptions);
	}

	public double getDouble(int param) throws SQLException {
		BaseData value = out(param);
		return outWasNull ? 0 : value.getDouble(exceptions);
	}

	public BigDecimal getBigDecimal(int param) throws SQLException {
		BaseData value = out(param);
		return outWasNull ? null : value.getBigDecimal(exceptions);
	}

	@Deprecated
	public BigDecimal getBigDecimal(int param, int scale) throws SQLException {
		BigDecimal value = getBigDecimal(param);
		// The value is rescaled with HALF_UP. For example 2.345 at scale 2 gives 2.35 and -2.345
		// gives -2.35; at scale 0, 7.5 gives 8.
		return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
	}

	public byte[] getBytes(int param) throws SQLException {
		BaseData value = out(param);
		return outWasNull ? null : value.getBytes(-1, null, exceptions);
	}

	public Date getDate(int param) throws SQLException {
		BaseData value = out(param);
		return outWasNull ? null : value.getDate(-1, exceptions);
	}

	public Date getDate(int param, Calendar cal) throws SQLException {
		BaseData value = out(param);
		return outWasNull ? null : value.getDate(-1, cal, exceptions);
	}

	public Time getTime(int param) throws SQLException {
		BaseData value = out(param);
		return outWasNull ? null : value.getTime(-1, exceptions);
	}

	public Time getTime(int param, Calendar cal) throws SQLException {
		BaseData value = out(param);
		return outWasNull ? null : value.getTime(-1, cal, exceptions);
	}

	public Timestamp getTimestamp(int param) throws SQLException {
		BaseData value = out(param);
		// The date-time value is turned into a Timestamp. A NULL output returns null before
		// getDateTime is called.
		return outWasNull ? null : value.getDateTime(-1, exceptions).toTimestamp();
	}

	public Timestamp getTimestamp(int param, Calendar cal) throws SQLException {
		BaseData value = out(param);
		return outWasNull ? null : value.getDateTime(-1, cal, exceptions).toTimestamp();
	}

	public Reader getCharacterStream(int param) throws SQLException {
		BaseData value = out(param);
		return outWasNull ? null : value.getCharacterStream(-1, connection, exceptions);
	}

	public Reader getNCharacterStream(int param) throws SQLException {
		return getCharacterStream(param);
	}

	public Clob getClob(int param) throws SQLException {
		BaseData value = out(param);
		return outWasNull ? null : value.getClob(connection, exceptions);
	}

	public NClob getNClob(int param) throws SQLException {
		Clob clob = getClob(param);
		// A NULL output passes through as null, and a Clob that is already an NClob is returned
		// cast. Any other Clob fails with 6024 and is not converted.
		if (clob == null || clob instanceof NClob) {
			return (NClob) clob;
		}
		throw exceptions.createException(6024);
	}

	public Blob getBlob(int param) throws SQLException {
		BaseData value = out(param);
		return outWasNull ? null : value.getBlob(connection, exceptions);
	}

	public Object getObject(int param) throws SQLException {
		BaseData value = out(param);
		return outWasNull ? null : BaseResultSet.jdbcObject(value, -1, exceptions);
	}

	public Object getObject(int param, Map<String, Class<?>> map) throws SQLException {
		// Only a null or empty type map is accepted; any entry fails with 6003 before the output
		// is read.
		if (map != null && !map.isEmpty()) {
			throw exceptions.createException(6003, new String[] {"CallableStatement.getObject with a type map"});
		}
		return getObject(param);
	}

	public <T> T getObject(int param, Class<T> type) throws SQLException {
		// Goes through the shared IndexedGetters helper, with this statement as the source it
		// reads the position from.
		return IndexedGetters.objectOf(this, param, type, exceptions);
	}

	public URL getURL(int param) throws SQLException {
		// The URL is parsed from the string form. For a NULL output getString returns null, which
		// is what urlOf receives.
		return IndexedGetters.urlOf(getString(param), exceptions);
	}

	public Ref getRef(int param) throws SQLException {
		// Ref, Array, RowId and SQLXML outputs always fail with 6003. Their named forms resolve
		// the name first, so an unknown name reports 6111 instead.
		throw exceptions.createException(6003, new String[] {"CallableStatement.getRef"});
	}

	public Array getArray(int param) throws SQLException {
		throw exceptions.createException(6003, new String[] {"CallableStatement.getArray"});
	}

	public RowId getRowId(int param) throws SQLException {
		throw exceptions.createException(6003, new String[] {"CallableStatement.getRowId"});
	}

	public SQLXML getSQLXML(int param) throws SQLException {
		throw exceptions.createException(6003, new String[] {"CallableStatement.getSQLXML"});
	}

	// By parameter name
	public String getString(String name) throws SQLException {
		// Every named getter first needs the name to be known already, through a named setter or a
		// named registerOutParameter; the positional getter then does all the checks.
		return getString(outIndex(name));
	}

	public boolean getBoolean(String name) throws SQLException {
		return getBoolean(outIndex(name));
	}

	public byte getByte(String name) throws SQLException {
		return getByte(outIndex(name));
	}

	public short getShort(String name) throws SQLException {
		return getShort(outIndex(name));
	}

	public int getInt(String name) throws SQLException {
		return getInt(outIndex(name));
	}

	public long getLong(String name) throws SQLException {
		return getLong(outIndex(name));
	}

	public float getFloat(String name) throws SQLException {
		return getFloat(outIndex(name));
	}

	public double getDouble(String name) throws SQLException {
		return getDouble(outIndex(name));
	}

	public byte[] getBytes(String name) throws SQLException {
		return getBytes(outIndex(name));
	}

	public Date getDate(String name) throws SQLException {
		return getDate(outIndex(name));
	}

	public Time getTime(String name) throws SQLException {
		return getTime(outIndex(name));
	}

	public Timestamp getTimestamp(String name) throws SQLException {
		return getTimestamp(outIndex(name));
	}

	public Object getObject(String name) throws SQLException {
		return getObject(outIndex(name));
	}

	public BigDecimal getBigDecimal(String name) throws SQLException {
		return getBigDecimal(outIndex(name));
	}

	public Ref getRef(String name) throws SQLException {
		return getRef(outIndex(name));
	}

	public Blob getBlob(String name) throws SQLException {
		return getBlob(outIndex(name));
	}

	public Clob getClob(String name) throws SQLException {
		return getClob(outIndex(name));
	}

	public Array getArray(String name) throws SQLException {
		return getArray(outIndex(name));
	}

	public URL getURL(String name) throws SQLException {
		return getURL(outIndex(name));
	}

	public RowId getRowId(String name) throws SQLException {
		return getRowId(outIndex(name));
	}

	public NClob getNClob(String name) throws SQLException {
		return getNClob(outIndex(name));
	}

	public SQLXML getSQLXML(String name) throws SQLException {
		return getSQLXML(outIndex(name));
	}

	public String getNString(String name) throws SQLException {
		return getNString(outIndex(name));
	}

	public Reader getNCharacterStream(String name) throws SQLException {
		return getNCharacterStream(outIndex(name));
	}

	public Reader getCharacterStream(String name) throws SQLException {
		return getCharacterStream(outIndex(name));
	}

	public Date getDate(String name, Calendar cal) throws SQLException {
		return getDate(outIndex(name), cal);
	}

	public Time getTime(String name, Calendar cal) throws SQLException {
		return getTime(outIndex(name), cal);
	}

	public Timestamp getTimestamp(String name, Calendar cal) throws SQLException {
		return getTimestamp(outIndex(name), cal);
	}

	public Object getObject(String name, Map<String, Class<?>> map) throws SQLException {
		return getObject(outIndex(name), map);
	}

	public <T> T getObject(String name, Class<T> type) throws SQLException {
		return getObject(outIndex(name), type);
	}

	public void registerOutParameter(String name, int sqlType) throws SQLException {
		// Registering by name goes through paramIndex, so it can introduce a name, and getters may
		// later use that name.
		registerOutParameter(paramIndex(name), sqlType);
	}

	public void registerOutParameter(String name, int sqlType, int scale) throws SQLException {
		registerOutParameter(paramIndex(name), sqlType, scale);
	}

	public void registerOutParameter(String name, int sqlType, String typeName) throws SQLException {
		registerOutParameter(paramIndex(name), sqlType, typeName);
	}

	public void setURL(String name, URL x) throws SQLException {
		// Named setters allocate through paramIndex before the positional setter runs. Setting two
		// names on a statement with one marker therefore fails with 6111 on the second name.
		setURL(paramIndex(name), x);
	}

	public void setNull(String name, int sqlType) throws SQLException {
		setNull(paramIndex(name), sqlType);
	}

	public void setBoolean(String name, boolean x) throws SQLException {
		setBoolean(paramIndex(name), x);
	}

	public void setByte(String name, byte x) throws SQLException {
		setByte(paramIndex(name), x);
	}

	public void setShort(String name, short x) throws SQLException {
		setShort(paramIndex(name), x);
	}

	public void setInt(String name, int x) throws SQLException {
		setInt(paramIndex(name), x);
	}

	public void setLong(String name, long x) throws SQLException {
		setLong(paramIndex(name), x);
	}

	public void setFloat(String name, float x) throws SQLException {
		setFloat(paramIndex(name), x);
	}

	public void setDouble(String name, double x) throws SQLException {
		setDouble(paramIndex(name), x);
	}

	public void setBigDecimal(String name, BigDecimal x) throws SQLException {
		setBigDecimal(paramIndex(name), x);
	}

	public void setString(String name, String x) throws SQLException {
		setString(paramIndex(name), x);
	}

	public void setBytes(String name, byte[] x) throws SQLException {
		setBytes(paramIndex(name), x);
	}

	public void setDate(String name, Date x) throws SQLException {
		setDate(paramIndex(name), x);
	}

	public void setTime(String name, Time x) throws SQLException {
		setTime(paramIndex(name), x);
	}

	public void setTimestamp(String name, Timestamp x) throws SQLException {
		setTimestamp(paramIndex(name), x);
	}

	public void setAsciiStream(String name, InputStream x, int length) throws SQLException {
		setAsciiStream(paramIndex(name), x, length);
	}

	public void setBinaryStream(String name, InputStream x, int length) throws SQLException {
		setBinaryStream(paramIndex(name), x, length);
	}

	public void setObject(String name, Object x, int targetSqlType, int scale) throws SQLException {
		setObject(paramIndex(name), x, targetSqlType, scale);
	}

	public void setObject(String name, Object x, int targetSqlType) throws SQLException {
		setObject(paramIndex(name), x, targetSqlType);
	}

	public void setObject(String name, Object x) throws SQLException {
		setObject(paramIndex(name), x);
	}

	public void setCharacterStream(String name, Reader x, int length) throws SQLException {
		setCharacterStream(paramIndex(name), x, length);
	}

	public void setDate(String name, Date x, Calendar cal) throws SQLException {
		setDate(paramIndex(name), x, cal);
	}

	public void setTime(String name, Time x, Calendar cal) throws SQLException {
		setTime(paramIndex(name), x, cal);
	}

	public void setTimestamp(String name, Timestamp x, Calendar cal) throws SQLException {
		setTimestamp(paramIndex(name), x, cal);
	}

	public void setNull(String name, int sqlType, String typeName) throws SQLException {
		setNull(paramIndex(name), sqlType, typeName);
	}

	public void setRowId(String name, RowId x) throws SQLException {
		setRowId(paramIndex(name), x);
	}

	public void setNString(String name, String x) throws SQLException {
		setNString(paramIndex(name), x);
	}

	public void setNCharacterStream(String name, Reader x, long length) throws SQLException {
		setNCharacterStream(paramIndex(name), x, length);
	}

	public void setNClob(String name, NClob x) throws SQLException {
		setNClob(paramIndex(name), x);
	}

	public void setClob(String name, Reader x, long length) throws SQLException {
		setClob(paramIndex(name), x, length);
	}

	public void setBlob(String name, InputStream x, long length) throws SQLException {
		setBlob(paramIndex(name), x, length);
	}

	public void setNClob(String name, Reader x, long length) throws SQLException {
		setNClob(paramIndex(name), x, length);
	}

	public void setSQLXML(String name, SQLXML x) throws SQLException {
		setSQLXML(paramIndex(name), x);
	}

	public void setBlob(String name, Blob x) throws SQLException {
		setBlob(paramIndex(name), x);
	}

	public void setClob(String name, Clob x) throws SQLException {
		setClob(paramIndex(name), x);
	}

	public void setAsciiStream(String name, InputStream x, long length) throws SQLException {
		setAsciiStream(paramIndex(name), x, length);
	}

	public void setBinaryStream(String name, InputStream x, long length) throws SQLException {
		setBinaryStream(paramIndex(name), x, length);
	}

	public void setCharacterStream(String name, Reader x, long length) throws SQLException {
		setCharacterStream(paramIndex(name), x, length);
	}

	public void setAsciiStream(String name, InputStream x) throws SQLException {
		setAsciiStream(paramIndex(name), x);
	}

	public void setBinaryStream(String name, InputStream x) throws SQLException {
		setBinaryStream(paramIndex(name), x);
	}

	public void setCharacterStream(String name, Reader x) throws SQLException {
		setCharacterStream(paramIndex(name), x);
	}

	public void setNCharacterStream(String name, Reader x) throws SQLException {
		setNCharacterStream(paramIndex(name), x);
	}

	public void setClob(String name, Reader x) throws SQLException {
		setClob(paramIndex(name), x);
	}

	public void setBlob(String name, InputStream x) throws SQLException {
		setBlob(paramIndex(name), x);
	}

	public void setNClob(String name, Reader x) throws SQLException {
		// As with every named setter, a name beyond the marker count fails with 6111 before the
		// value is looked at.
		setNClob(paramIndex(name), x);
	}

}
