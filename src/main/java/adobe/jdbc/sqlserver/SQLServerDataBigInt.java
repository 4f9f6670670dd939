/*
 * Holds a bigint as a long, filled from a TDS row or sql_variant value of 8 bytes, from the bytes
 * of a decrypted value, or from another holder or a set call. readValue on the TDS reader always
 * clears isNull, because the fixed type carries no null marker. setFromBytes and setObject can
 * still make the value null. Getters return null, false or 0 when null and otherwise convert the
 * long. writeValue and the second readValue are a pair over the base TdsWriter and TdsReader: a
 * boolean null flag, then the long only when not null.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.BaseExceptions;
import adobe.sqlserver.jdbc.base.TdsWriter;
import adobe.sqlserver.util.DriverException;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Fixed 8-byte bigint column with no length prefix, so it is never null. value means something
 * only while isNull is false.
 */
public class SQLServerDataBigInt extends BaseData implements SQLServerData
{
	protected long value;

	public SQLServerDataBigInt(BaseConnection conn)
	{
		this(conn, 59);
	}

	/**
	 * Lets a subclass keep this storage under another sqlType.
	 */
	protected SQLServerDataBigInt(BaseConnection conn, int type)
	{
		connection = conn;
		sqlType = type;
	}

	@Override
	public void readValue(TdsReader tds) throws SQLException
	{
		try
		{
			// Exactly 8 bytes with no length prefix, so the stream stays aligned only if every
			// column's reader takes its own width.
			value = tds.reader.readLong();
			isNull = false;
		}
		catch (DriverException err)
		{
			throw connection.getExceptions().wrapException(err);
		}
	}

	@Override
	public void skipValue(TdsReader tds) throws SQLException
	{
		try
		{
			// Must consume the same 8 bytes readValue reads, or the next column would be read from
			// the wrong offset.
			tds.reader.skip(8);
		}
		catch (DriverException err)
		{
			throw connection.getExceptions().wrapException(err);
		}
	}

	@Override
	public void readVariantData(TdsReader tds, int length) throws SQLException
	{
		// the variant body is the same 8 bytes
		readValue(tds);
	}

	/**
	 * A decrypted integer is 8 little-endian bytes; null or empty gives SQL null.
	 */
	@Override
	public void setFromBytes(TdsReader tds, byte[] bytes) throws SQLException
	{
		if (bytes == null || bytes.length == 0)
			isNull = true;
		else
		{
			// The width picks the decoder: 8 or more bytes a long, 4 to 7 an int, exactly 2 a
			// short, and 1 or 3 a single byte. A 4-byte decrypted int column therefore fills the
			// long through decodeInt.
			value = bytes.length >= 8 ? decodeLong(bytes) : (bytes.length >= 4 ? decodeInt(bytes) : (bytes.length == 2 ? decodeShort(bytes) : decodeByte(bytes)));
			isNull = false;
		}
	}

	public void populate(BaseData source) throws SQLException
	{
		super.populate(source);
		// Reads the source through getLong, so any holder that converts to long can be copied
		// here.
		if (!isNull)
			value = source.getLong(connection.getExceptions());
	}

	public void setLong(long newValue) throws SQLException
	{
		// Like the readers, a set value clears dirty and drops rawValues.
		value = newValue;
		isNull = false;
		dirty = false;
		rawValues = null;
	}

	public void setInt(int newValue) throws SQLException
	{
		setLong(newValue);
	}

	/**
	 * newValue must be a Number; sqlType is ignored.
	 */
	public void setObject(int sqlType, Object newValue) throws SQLException
	{
		// A value that is not a Number throws ClassCastException; a Double is truncated toward
		// zero by longValue.
		if (newValue == null)
			setNullValue();
		else
			setLong(((Number) newValue).longValue());
	}

	public Object getObject() throws SQLException
	{
		return isNull() ? null : Long.valueOf(value);
	}

	public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? null : BigDecimal.valueOf(value);
	}

	public boolean getBoolean(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? false : value != 0;
	}

	public byte getByte(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : (byte) longOf(value, Byte.MIN_VALUE, Byte.MAX_VALUE, exceptions);
	}

	public short getShort(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : (short) longOf(value, Short.MIN_VALUE, Short.MAX_VALUE, exceptions);
	}

	public int getInt(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : (int) longOf(value, Integer.MIN_VALUE, Integer.MAX_VALUE, exceptions);
	}

	public long getLong(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0L : value;
	}

	public float getFloat(BaseExceptions exceptions) throws SQLException
	{
		// A float keeps 24 bits of mantissa, so 16777217 comes back as 16777216.0.
		return isNull() ? 0.0F : (float) value;
	}

	public double getDouble(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0.0D : (double) value;
	}

	public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? null : limit(Long.toString(value), maxLength);
	}

	/**
	 * The null flag, then the long when not null.
	 */
	public void writeValue(TdsWriter writer) throws SQLException
	{
		writer.writeBoolean(isNull());
		if (!isNull())
			writer.writeLong(value);
	}

	public void readValue(adobe.sqlserver.jdbc.base.TdsReader reader) throws SQLException
	{
		// Must read in the order writeValue writes: flag first, then the long only when the flag
		// is false.
		isNull = reader.readBoolean();
		if (!isNull)
			value = reader.readLong();
		dirty = false;
		rawValues = null;
	}
}
