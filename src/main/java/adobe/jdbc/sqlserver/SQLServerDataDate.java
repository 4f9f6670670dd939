/*
 * Holds a date column as its raw 3-byte day count in data. DateTimeEncoder.decodeDate decodes it
 * from offset 0, and the parent's getters build the JDBC values from that decoding.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.DateTimeEncoder;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.BaseExceptions;
import adobe.sqlserver.jdbc.base.DateTimeValue;

import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

/**
 * Date type storage: a one-byte length (0 is null, else 3), then the days since 0001-01-01.
 */
public class SQLServerDataDate extends SQLServerDataAbstractDate
{
	public SQLServerDataDate(BaseConnection conn)
	{
		// Scale 0 and 3 data bytes are used because a date has no fraction of a second.
		super(conn, 162, 0, 3, true, false);
	}

	@Override
	public BaseData copy() throws SQLException
	{
		SQLServerDataDate tmp = new SQLServerDataDate(connection);
		// Builds a fresh holder on the same connection and lets populate carry the value across.
		tmp.populate(this);
		return tmp;
	}

	@Override
	protected DateTimeValue toDateTime(Calendar utcCal)
	{
		return DateTimeEncoder.decodeDate(data, 0, utcCal);
	}

	@Override
	protected Time toTime(Calendar utcCal)
	{
		// a date has no time of day: midnight
		return new Time(toDateTime(utcCal).toMillis());
	}

	@Override
	public Object getObject() throws SQLException
	{
		// The object form is the java.sql.Date that getDate returns.
		return getDate(-1, null);
	}

	/**
	 * yyyy-mm-dd.
	 */
	@Override
	public String getString(int limit, BaseExceptions exceptions) throws SQLException
	{
		java.sql.Date date = getDate(-1, exceptions);
		// A null date gives a null string; otherwise Date.toString text is passed through limit.
		return date == null ? null : limit(date.toString(), limit);
	}
}
