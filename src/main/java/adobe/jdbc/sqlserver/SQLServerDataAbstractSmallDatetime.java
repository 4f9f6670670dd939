/*
 * Decodes the stored smalldatetime or datetime bytes through DateTimeEncoder into a DateTimeValue
 * on every read and builds each JDBC getter from it. The 4-byte form is two unsigned little-endian
 * 16-bit fields; the 8-byte form is two 32-bit ints, the second read as unsigned. Reading, writing
 * and copying the bytes is left to SQLServerDataAbstractBytes.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.DateTimeEncoder;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.BaseExceptions;
import adobe.sqlserver.jdbc.base.DateTimeValue;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

/**
 * A smalldatetime (4 bytes: days since 1900-01-01, minutes) or datetime (8 bytes: days, 1/300
 * second units) value kept as its TDS bytes; dataLength tells which.
 */
public abstract class SQLServerDataAbstractSmallDatetime extends SQLServerDataAbstractBytes
{
	protected SQLServerDataAbstractSmallDatetime(BaseConnection connection, int type)
	{
		// Passing its own class as the family makes populate reject any source that is not a
		// holder of this kind.
		super(connection, type, SQLServerDataAbstractSmallDatetime.class);
	}

	/**
	 * The value, its fields taken in calendar's zone when one is given.
	 */
	protected DateTimeValue toDateTime(Calendar calendar)
	{
		// Bytes 01 00 3C 00 give day 1 and minute 60.
		if (dataLength == 4)
			return DateTimeEncoder.decodeSmallDateTime((data[0] & 0xFF) | ((data[1] & 0xFF) << 8), (data[2] & 0xFF) | ((data[3] & 0xFF) << 8), calendar);
		// The mask keeps a second int with its top bit set from turning negative.
		return DateTimeEncoder.decodeDateTime(decodeInt(data), decodeIntAt(data, 4) & 0xFFFFFFFFL, calendar);
	}

	public Object getObject() throws SQLException
	{
		return isNull() ? null : toDateTime(null);
	}

	public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
	{
		// dataLength picks 0 digits for the 4-byte form and 3 for the 8-byte form.
		return isNull() ? null : limit(toDateTime(null).toString(dataLength == 4 ? 0 : 3), maxLength);
	}

	public DateTimeValue getDateTime(int maxLength, BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? null : toDateTime(null);
	}

	public DateTimeValue getDateTime(int maxLength, Calendar calendar, BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? null : toDateTime(calendar);
	}

	public Date getDate(int maxLength, BaseExceptions exceptions) throws SQLException
	{
		if (isNull())
			return null;
		DateTimeValue dt = toDateTime(null);
		// The deprecated Date(int, int, int) constructor builds the date in the JVM default zone.
		return new Date(dt.getYearOffset(), dt.getMonth(), dt.getDay());
	}

	public Time getTime(int maxLength, BaseExceptions exceptions) throws SQLException
	{
		if (isNull())
			return null;
		DateTimeValue dt = toDateTime(null);
		return new Time(dt.getHour(), dt.getMinute(), dt.getSecond());
	}

	public Time getTime(int maxLength, Calendar calendar, BaseExceptions exceptions) throws SQLException
	{
		if (isNull())
			return null;
		if (calendar == null)
			return getTime(maxLength, exceptions);
		DateTimeValue dt = toDateTime(null);
		// The clone leaves the caller's calendar untouched, and clear() drops every other field,
		// milliseconds included, so only the decoded time of day on 1970-01-01, in the calendar's
		// zone, remains.
		Calendar c = (Calendar) calendar.clone();
		c.clear();
		c.set(1970, 0, 1, dt.getHour(), dt.getMinute(), dt.getSecond());
		return new Time(c.getTimeInMillis());
	}

	public Date getDate(int maxLength, Calendar calendar, BaseExceptions exceptions) throws SQLException
	{
		if (isNull())
			return null;
		if (calendar == null)
			return getDate(maxLength, exceptions);
		DateTimeValue dt = toDateTime(null);
		// As in getTime, the fields are decoded without a zone and then placed into a cleared copy
		// of the caller's calendar.
		Calendar c = (Calendar) calendar.clone();
		c.clear();
		c.set(dt.getYear(), dt.getMonth(), dt.getDay());
		return new Date(c.getTimeInMillis());
	}
}
