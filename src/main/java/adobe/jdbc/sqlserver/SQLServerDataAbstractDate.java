package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.DateTimeData;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

/**
 * A date, datetime2 or datetimeoffset value kept as its TDS bytes: on the wire a one-byte length
 * (0 is null), then that many bytes, decoded with valueScale.
 */
public abstract class SQLServerDataAbstractDate extends DateTimeData implements SQLServerData
{
	/// The scale the bytes are decoded with: the column's, 7 for Always Encrypted values, else as set.
	int valueScale;

	protected SQLServerDataAbstractDate(BaseConnection conn, int type, int scale, int length, boolean formatted, boolean encrypted)
	{
		super(conn, type, scale, length, formatted);
		valueScale = encrypted ? 7 : scale;
	}

	@Override
	public void readValue(TdsReader tr) throws SQLException
	{
		try
		{
			SQLServerByteOrderedDataReader r = tr.reader;
			short len = r.readUnsignedByte();
			dirty = false;
			rawValues = null;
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
			setTemporal(b, b.length, valueScale, false, sqlType);
	}

	/**
	 * len bytes of a value at the given scale (a returned parameter, a decrypted value, a value set).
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
}
