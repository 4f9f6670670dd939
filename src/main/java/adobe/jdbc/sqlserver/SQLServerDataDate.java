package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.DateTimeEncoder;
import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.BaseExceptions;
import adobe.sqlserver.jdbc.base.DateTimeData;
import adobe.sqlserver.jdbc.base.DateTimeValue;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

/**
 * Date type storage: a one-byte length (0 is null, else 3), then the days since 0001-01-01.
 */
public class SQLServerDataDate extends DateTimeData implements SQLServerData
{
	public SQLServerDataDate(BaseConnection conn)
	{
		super(conn, 162, 0, 3, true);
	}

	@Override
	public BaseData copy() throws SQLException
	{
		SQLServerDataDate tmp = new SQLServerDataDate(connection);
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
		return getDate(-1, null);
	}

	/**
	 * yyyy-mm-dd.
	 */
	@Override
	public String getString(int limit, BaseExceptions exceptions) throws SQLException
	{
		java.sql.Date date = getDate(-1, exceptions);
		return date == null ? null : limit(date.toString(), limit);
	}

	@Override
	public void readValue(TdsReader tr) throws SQLException
	{
		try
		{
			SQLServerByteOrderedDataReader r = tr.reader;
			short len = r.readUnsignedByte();
			if (len != 0)
			{
				r.readBytes(data, 0, len);
				length = len;
				isNull = false;
			}
			else
			{
				isNull = true;
			}
		}
		catch (DriverException e)
		{
			throw connection.getExceptions().wrapException(e);
		}
	}

	@Override
	public void skipValue(TdsReader tr) throws SQLException
	{
		try
		{
			short len = tr.reader.readUnsignedByte();
			if (len != 0)
				tr.reader.skip(len);
		}
		catch (DriverException e)
		{
			throw connection.getExceptions().wrapException(e);
		}
	}

	@Override
	public void readVariantData(TdsReader tr, int vlen) throws SQLException
	{
		try
		{
			tr.reader.readBytes(data, 0, vlen);
			length = vlen;
			isNull = false;
		}
		catch (DriverException e)
		{
			throw connection.getExceptions().wrapException(e);
		}
	}

	@Override
	public void setFromBytes(TdsReader tr, byte[] b) throws SQLException
	{
		if (b == null || b.length == 0)
			isNull = true;
		else
			setTemporal(b, b.length, 0, true, 112);
	}

	/**
	 * The 3 bytes of a date value.
	 */
	@Override
	public void setTemporal(byte[] value, int len, int scale, boolean encrypted, int type) throws SQLException
	{
		System.arraycopy(value, 0, data, 0, 3);
		length = 3;
		isNull = false;
		dirty = false;
		rawValues = null;
	}
}
