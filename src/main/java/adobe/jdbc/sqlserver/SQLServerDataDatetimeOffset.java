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
 * Datetimeoffset type storage: a one-byte length (0 is null), then the UTC time of day in
 * 10^-scale second units, the 3 bytes of the UTC date and 2 bytes of the offset in minutes. Type
 * 167 reads as a timestamp of the same instant, 168 as the text "yyyy-mm-dd hh:mm:ss[.f] +hh:mm".
 */
public class SQLServerDataDatetimeOffset extends SQLServerDataAbstractDate
{
	public SQLServerDataDatetimeOffset(BaseConnection conn, int type, int scale, int length, boolean encrypted)
	{
		super(conn, type, scale, Math.max(length, 10), type == 167, encrypted);
	}

	@Override
	public BaseData copy() throws SQLException
	{
		SQLServerDataDatetimeOffset tmp = new SQLServerDataDatetimeOffset(connection, formatted ? 167 : 168, scale, data.length, false);
		tmp.valueScale = valueScale;
		tmp.populate(this);
		return tmp;
	}

	/**
	 * The instant, as the wall clock of utcCal's zone (the JVM's without one).
	 */
	@Override
	protected DateTimeValue toDateTime(Calendar utcCal)
	{
		DateTimeValue local = DateTimeEncoder.decodeDateTimeOffset(data, length, valueScale, null);
		Calendar utc = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(local.getYear(), local.getMonth(), local.getDay(), local.getHour(), local.getMinute(), local.getSecond());
		long instant = utc.getTimeInMillis() - DateTimeEncoder.offsetMinutes(data, length) * 60000L;
		Calendar zone = utcCal == null ? Calendar.getInstance() : (Calendar) utcCal.clone();
		zone.setTimeInMillis(instant);
		return new DateTimeValue(zone, local.getNanos());
	}

	@Override
	protected Time toTime(Calendar utcCal)
	{
		return new Time(toDateTime(utcCal).toMillis());
	}

	/**
	 * The value at its own offset: yyyy-mm-dd hh:mm:ss[.fraction of the scale] +hh:mm.
	 */
	@Override
	public String getString(int limit, BaseExceptions exceptions) throws SQLException
	{
		if (isNull)
			return null;
		int offset = DateTimeEncoder.offsetMinutes(data, length);
		int abs = Math.abs(offset);
		String zone = (offset < 0 ? " -" : " +") + (abs / 60 < 10 ? "0" : "") + abs / 60 + ":" + (abs % 60 < 10 ? "0" : "") + abs % 60;
		return limit(DateTimeEncoder.decodeDateTimeOffset(data, length, valueScale, null).toString(valueScale) + zone, limit);
	}

	@Override
	public Object getObject() throws SQLException
	{
		if (isNull)
			return null;
		return formatted ? (Object) toDateTime(null) : getString(-1, null);
	}
}
