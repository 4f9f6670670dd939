package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.DateTimeEncoder;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.DateTimeValue;

import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

/**
 * Datetime2 type storage: a one-byte length (0 is null), then the time of day in 10^-scale
 * second units (3 to 5 bytes) and the 3 bytes of days since 0001-01-01.
 */
public class SQLServerDataDatetime2 extends SQLServerDataAbstractDate
{
	public SQLServerDataDatetime2(BaseConnection conn, int scale, int length, boolean encrypted)
	{
		super(conn, 166, scale, Math.max(length, 8), true, encrypted);
	}

	@Override
	public BaseData copy() throws SQLException
	{
		SQLServerDataDatetime2 tmp = new SQLServerDataDatetime2(connection, scale, data.length, false);
		tmp.valueScale = valueScale;
		tmp.populate(this);
		return tmp;
	}

	@Override
	protected DateTimeValue toDateTime(Calendar utcCal)
	{
		return DateTimeEncoder.decodeDateTime2(data, length, valueScale, utcCal);
	}

	@Override
	protected Time toTime(Calendar utcCal)
	{
		DateTimeValue dt = toDateTime(null);
		DateTimeValue time = new DateTimeValue(1970, 0, 1, dt.getHour(), dt.getMinute(), dt.getSecond(), dt.getNanos(), utcCal);
		return new Time(time.toMillis());
	}

	/**
	 * Keeps the value at scale 7, the finest the server has.
	 */
	@Override
	public void setDateTime(DateTimeValue value) throws SQLException
	{
		if (value == null)
		{
			setNullValue();
			return;
		}
		byte[] bytes = DateTimeEncoder.toDateTime2Bytes(value, 7);
		setTemporal(bytes, bytes.length, 7, false, 114);
	}
}
