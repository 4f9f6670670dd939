/*
 * Declares the getters by index that result set columns and output parameters share, plus two
 * static helpers. objectOf dispatches a requested class to the matching getter, reaching the
 * java.time types through the java.sql date types, and reports SQL NULL as null. urlOf parses text
 * into a URL and wraps a parse failure in a SQLException with SQLState 22018.
 */
package adobe.sqlserver.jdbc.base;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * The getters by index that BaseResultSet (columns) and BaseCallableStatement (output parameters)
 * share, and the conversions both build on them.
 */
interface IndexedGetters
{
	String getString(int index) throws SQLException;

	int getInt(int index) throws SQLException;

	long getLong(int index) throws SQLException;

	short getShort(int index) throws SQLException;

	byte getByte(int index) throws SQLException;

	boolean getBoolean(int index) throws SQLException;

	float getFloat(int index) throws SQLException;

	double getDouble(int index) throws SQLException;

	BigDecimal getBigDecimal(int index) throws SQLException;

	byte[] getBytes(int index) throws SQLException;

	Date getDate(int index) throws SQLException;

	Time getTime(int index) throws SQLException;

	Timestamp getTimestamp(int index) throws SQLException;

	Clob getClob(int index) throws SQLException;

	Blob getBlob(int index) throws SQLException;

	Object getObject(int index) throws SQLException;

	boolean wasNull() throws SQLException;

	/** The value as the given class, for the classes the getters serve and the java.time types. */
	static <T> T objectOf(IndexedGetters getters, int index, Class<T> type, BaseExceptions exceptions) throws SQLException
	{
		// A null class cannot be dispatched on, so it fails with error 6069 naming the argument.
		if (type == null)
			throw exceptions.createException(6069, new String[] {"type"});
		Object result;
		// Classes are matched by identity, so any class not listed here, a subclass included, goes
		// to the getObject branch at the end.
		if (type == String.class)
			result = getters.getString(index);
		else if (type == Integer.class)
			result = Integer.valueOf(getters.getInt(index));
		else if (type == Long.class)
			result = Long.valueOf(getters.getLong(index));
		else if (type == Short.class)
			result = Short.valueOf(getters.getShort(index));
		else if (type == Byte.class)
			result = Byte.valueOf(getters.getByte(index));
		else if (type == Boolean.class)
			result = Boolean.valueOf(getters.getBoolean(index));
		else if (type == Float.class)
			result = Float.valueOf(getters.getFloat(index));
		else if (type == Double.class)
			result = Double.valueOf(getters.getDouble(index));
		else if (type == BigDecimal.class)
			result = getters.getBigDecimal(index);
		else if (type == byte[].class)
			result = getters.getBytes(index);
		else if (type == Date.class)
			result = getters.getDate(index);
		else if (type == Time.class)
			result = getters.getTime(index);
		else if (type == Timestamp.class)
			result = getters.getTimestamp(index);
		else if (type == java.time.LocalDate.class)
		{
			// The java.time types are converted from the java.sql types; a SQL NULL gives a null
			// Date, which is passed on as null rather than dereferenced.
			Date date = getters.getDate(index);
			result = date == null ? null : date.toLocalDate();
		}
		else if (type == java.time.LocalTime.class)
		{
			Time time = getters.getTime(index);
			result = time == null ? null : time.toLocalTime();
		}
		else if (type == java.time.LocalDateTime.class)
		{
			Timestamp ts = getters.getTimestamp(index);
			result = ts == null ? null : ts.toLocalDateTime();
		}
		else if (type == Clob.class)
			result = getters.getClob(index);
		else if (type == Blob.class)
			result = getters.getBlob(index);
		else
		{
			// Any other class takes the object exactly as getObject builds it, with no conversion
			// attempted, and fails with 6024 when it is not an instance of type.
			result = getters.getObject(index);
			if (result != null && !type.isInstance(result))
				throw exceptions.createException(6024);
		}
		// wasNull is checked after the getter because the primitive getters return 0 or false for
		// NULL; for example, Integer.class on a NULL column gets 0 from getInt but returns null
		// here.
		return getters.wasNull() ? null : type.cast(result);
	}

	/** text as a URL; 22018 when it is not one. */
	static URL urlOf(String text, BaseExceptions exceptions) throws SQLException
	{
		try
		{
			// A null text maps to a null URL instead of failing.
			return text == null ? null : new URL(text);
		}
		catch (MalformedURLException e)
		{
			throw exceptions.wrapException(e, "22018");
		}
	}
}
