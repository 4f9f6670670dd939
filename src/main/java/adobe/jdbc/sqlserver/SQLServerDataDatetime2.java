package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.DateTimeEncoder;
import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.DateTimeData;
import adobe.sqlserver.jdbc.base.DateTimeValue;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

/**
 * Datetime2 type storage: a one-byte length (0 is null), then the time of day in 10^-scale
 * second units (3 to 5 bytes) and the 3 bytes of days since 0001-01-01.
 */
public class SQLServerDataDatetime2 extends DateTimeData implements SQLServerData
{
	/// The scale the bytes are decoded with: the column's, 7 for Always Encrypted values, else as set.
	int valueScale;

	public SQLServerDataDatetime2(BaseConnection conn, int scale, int length, boolean encrypted)
	{
		super(conn, 166, scale, Math.max(length, 8), true);
		valueScale = encrypted ? 7 : scale;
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
			setTemporal(b, b.length, valueScale, false, 114);
	}

	/**
	 * len bytes of a datetime2 value.
	 */
	@Override
	public void setTemporal(byte[] value, int len, int scale, boolean asTimestamp, int type) throws SQLException
	{
		valueScale = scale;
		if (data.length < len)
			data = new byte[len];
		System.arraycopy(value, 0, data, 0, len);
		length = len;
		isNull = false;
		dirty = false;
		rawValues = null;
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

	@Override
	public DateTimeValue dateTimeValue() throws SQLException
	{
		return isNull() ? null : toDateTime(null);
	}
}
