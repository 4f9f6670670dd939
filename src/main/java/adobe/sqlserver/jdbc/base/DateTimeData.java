package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.CharsetCodec;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

/**
 * The base class for binary date/time data types.
 */
abstract public class DateTimeData extends BinaryData
{
	private static String footprint =
		"$Revision$";

	/**
	 * This just represents the actual precision the underlying object uses, for
	 * cases when it isn't just a multiple of 3.
	 */
	protected final int scale;

	/**
	 * Indicates whether or not this object represents a full date/time object
	 * or just the time.
	 */
	protected final boolean formatted;

	/**
	 * length is passed to BinaryData and bounds every byte copy of data below.
	 */
	public DateTimeData(BaseConnection connection, int type, int scale, int length, boolean formatted)
	{
		super(connection, type, length);
		this.scale = scale;
		this.formatted = formatted;
	}

	abstract protected DateTimeValue toDateTime(Calendar calendar);

	abstract protected Time toTime(Calendar calendar);

	@Override
	public Object getObject() throws SQLException
	{
		if (isNull)
			return null;

		// A formatted object yields a DateTimeValue, and a time-only object yields a Time. Neither
		// gets a calendar here.
		return (formatted? (Object)toDateTime(null) : (Object)toTime(null));
	}

	/**
	 * Returns the value as a string: the full date/time when formatted is
	 * set, else just the time.
	 * @exception SQLException
	 */
	@Override
	public String stringValue() throws SQLException
	{		
		DateTimeValue dt = toDateTime(null);
		return (formatted ? dt.format(connection.dateTimeFormat, -1) : dt.formatTime());
	}

	/* ******************************************************************
	 * The standard base data-based 'getAttribute' JDBC support methods *
	 ********************************************************************/

	/**
	 * Returns the date/time as a string.
	 * @exception SQLException
	 */
	@Override
	public String getString(int limit, BaseExceptions exceptions) throws SQLException
	{
		if (isNull)
			return null;

		try
		{
			DateTimeValue dt = toDateTime(null);
			String str = formatted ? dt.format(connection.dateTimeFormat, -1) : dt.formatTime();
			// The limit counts characters of the formatted text. For example, a limit of 10 keeps
			// only the first 10 characters.
			if (limit != -1 && str.length() > limit)
				str = str.substring(0, limit);
			return str;
		}
		catch (Exception e)
		{
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw exceptions.createException(6024);
		}
	}
	
	/**
	 * Returns just the time of the date/time object.
	 * 
	 * @exception SQLException
	 */
	@Override
	public Time getTimeValue() throws SQLException
	{
		return toTime(null);
	}

	@Override
	public Time getTime(int limit, BaseExceptions exceptions) throws SQLException
	{
		if (isNull)
			return null;

		try
		{
			return toTime(null);
		}
		catch (Exception e)
		{
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw exceptions.createException(6024);
		}
	}

	@Override
	public Time getTime(int limit, Calendar calendar, BaseExceptions exceptions) throws SQLException
	{
		if (isNull)
			return null;

		try
		{
			// The caller's calendar goes to toTime. The overload without a calendar passes null.
			return toTime(calendar);
		}
		catch (Exception e)
		{
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw exceptions.createException(6024);
		}
	}

	@Override
	public DateTimeValue getDateTime(int limit, BaseExceptions exceptions) throws SQLException
	{
		if (isNull)
			return null;

		try
		{
			return toDateTime(null);
		}
		catch (Exception e)
		{
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw exceptions.createException(6024);
		}
	}

	@Override
	public DateTimeValue getDateTime(int limit, Calendar calendar, BaseExceptions exceptions) throws SQLException
	{
		if (isNull)
			return null;

		try
		{
			return toDateTime(calendar);
		}
		catch (Exception e)
		{
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw exceptions.createException(6024);
		}
	}

	@Override
	public byte[] bytesValue() throws SQLException
	{
		// A copy is returned, so callers cannot change data. data must hold at least length bytes.
		byte [] bytes = new byte [length];
		System.arraycopy(data, 0, bytes, 0, length);
		return bytes;
	}

	@Override
	public byte[] getBytes(int limit, CharsetCodec codec, BaseExceptions exceptions) throws SQLException
	{
		if (isNull)
			return null;

		try
		{
			int _length = length;

			// For example, a length of 8 with a limit of 4 copies the first 4 bytes. A limit of -1
			// copies all of them.
			if (limit != -1 && _length > limit)
				_length = limit;

			byte [] bytes = new byte [_length];
			System.arraycopy(data, 0, bytes, 0, _length);
			return bytes;
		}
		catch (Exception e)
		{
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw exceptions.createException(6024);
		}
	}

	/** 10^scale: the time units of a second at each scale. */
	protected static final int[] scaleDivisors = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000 };

	/** 10^(9 - scale): the nanoseconds of one time unit at each scale. */
	protected static final int[] scaleMultipliers = { 1000000000, 100000000, 10000000, 1000000, 100000, 10000, 1000, 100 };

	@Override
	public java.sql.Date getDate(int limit, BaseExceptions exceptions) throws SQLException
	{
		if (isNull)
			return null;
		DateTimeValue dt = toDateTime(null);
		return new java.sql.Date(dt.getYearOffset(), dt.getMonth(), dt.getDay());
	}

	/**
	 * The date at midnight of calendar's zone.
	 */
	@Override
	public java.sql.Date getDate(int limit, Calendar calendar, BaseExceptions exceptions) throws SQLException
	{
		if (isNull)
			return null;
		if (calendar == null)
			return getDate(limit, exceptions);
		DateTimeValue dt = toDateTime(null);
		Calendar c = (Calendar) calendar.clone();
		c.clear();
		c.set(dt.getYear(), dt.getMonth(), dt.getDay());
		return new java.sql.Date(c.getTimeInMillis());
	}
}
