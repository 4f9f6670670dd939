/*
 * Holds a time value as its raw little-endian tick bytes and decodes them on demand. readValue,
 * readVariantData, setFromBytes and setTemporal fill data and length. toDateTime and toTime call
 * decodeTime, which rebuilds the tick count and splits it into days and millis using the scale
 * tables. setTemporal rescales ticks to scale 7 and sets scaleFixed, so decodeTime then uses scale
 * 7 instead of the holder's own scale.
 */
package adobe.jdbc.sqlserver;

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
 * Time type storage.
 *
 */
public class SQLServerDataTime extends DateTimeData implements SQLServerData
{
	/// When set, the time is decoded with scale 7.
	boolean scaleFixed;
	
	public SQLServerDataTime(BaseConnection prm_conn, int prm_id, int prm_scale, int prm_datalength, boolean length)
	{
		// The last argument passed to the superclass is true only when the type id is 161.
		super(prm_conn, prm_id, prm_scale, prm_datalength, prm_id == 161);
		scaleFixed = length;
	}
	
	@Override
	public BaseData copy() throws SQLException
	{
		// The copy is built with the current buffer length and scaleFixed, so a value widened by
		// setTemporal keeps its five-byte buffer and its scale-7 decoding.
		SQLServerDataTime tmp = new SQLServerDataTime(connection, sqlType, scale, data.length, scaleFixed);
		if (isNull)
		{
			tmp.isNull = true;			
		}
		else
		{
			tmp.isNull = false;			
			tmp.length = length;
			System.arraycopy(data, 0, tmp.data, 0, length);
		}

		return tmp;	
	}
	
	// Internal storage.
	int days;
	/**
	 * decodeTime sets days and millis from the tick count; they hold stale values until it runs
	 * again.
	 */
	int millis;
	
	@Override
	protected DateTimeValue toDateTime(Calendar utcCal)
	{
	    decodeTime();
	    // The decoded days and millis are passed as offsets on the fixed base fields given here.
	    return new DateTimeValue(1970,0,1,0,0,days,millis,utcCal);
	}

	@Override
	protected Time toTime(Calendar utcCal)
	{
	    decodeTime();
	    DateTimeValue dt = new DateTimeValue(1970,0,1,0,0,days,millis,utcCal);
	    // Only hour, minute and second reach the Time, so fractional seconds are dropped.
	    return new Time(dt.getHour(), dt.getMinute(), dt.getSecond());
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
			SQLServerByteOrderedDataReader r = tr.reader;
			short len = r.readUnsignedByte();
			if (len != 0)
			{
				r.skip(len);
			}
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
	
	void decodeTime()
	{		
		long ticks = 0;
		// The bytes are little-endian. For length 3 with bytes 0x10, 0x00, 0x01, the loop gives
		// ((1*256)+0)*256+16 = 65552.
		for (int i = length-1; i >= 0; i--)
		{
			// data[i] is signed, so & with 0xFF
			ticks = (ticks * 256) + (data[i] & 0xFF); 
		}

		// scaleFixed overrides the stored scale, so values rescaled by setTemporal decode at scale
		// 7.
		int presicion = (scaleFixed) ? 7 : scale; 
		days = (int)(ticks/scaleDivisors[presicion]);
		// The quotient goes to days, and the remainder multiplied by the scale's factor goes to
		// millis; both results depend on the scaleDivisors and scaleMultipliers tables.
		millis = (int)(ticks%scaleDivisors[presicion]) * scaleMultipliers[presicion];
	}

	@Override
	public void setFromBytes(TdsReader tr, byte b[]) throws SQLException
	{		
		int len = 0;
		if (null != b && (len = b.length) != 0)
		{
			// The buffer grows only when the array is longer than it; a shorter array reuses the
			// buffer, and length marks the valid prefix.
			if (data.length < len)
			{
				data = new byte[len];
			}

			System.arraycopy(b, 0, data, 0, len);

			length = len;
			isNull = false;
		}
		else
		{
			isNull = true;
		}
	}

	/**
	 * len bytes of a time value of the given scale (a returned parameter, type code 113), kept as
	 * 5 bytes at scale 7 so that no digit is lost whatever scale this holder was made with.
	 */
	@Override
	public void setTemporal(byte[] value, int len, int valueScale, boolean asTimestamp, int type) throws SQLException
	{
		long ticks = 0;
		for (int i = len - 1; i >= 0; i--)
			ticks = (ticks * 256) + (value[i] & 0xFF);
		// Each missing scale digit multiplies the count by ten, so a scale-3 value of 1500 ticks
		// becomes 15000000 at scale 7.
		for (int i = valueScale; i < 7; i++)
			ticks *= 10;
		if (data.length < 5)
			data = new byte[5];
		// Five bytes are written low byte first, in the order decodeTime reads them back.
		for (int i = 0; i < 5; i++, ticks >>= 8)
			data[i] = (byte) ticks;
		length = 5;
		scaleFixed = true;
		isNull = false;
		dirty = false;
		rawValues = null;
	}
}
