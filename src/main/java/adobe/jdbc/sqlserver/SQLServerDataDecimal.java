/*
 * Holds a decimal or numeric value as a BigDecimal. readValue, readVariantData and setFromBytes
 * all send the raw sign-and-magnitude bytes through decode, while the setters store a BigDecimal
 * directly. The getters convert the stored value, and a null gives null, false or 0. writeValue
 * and the second readValue form a pair that saves and restores the value as a null flag, a
 * character count and the decimal's text.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.BaseExceptions;
import adobe.sqlserver.jdbc.base.TdsWriter;
import adobe.sqlserver.util.DriverException;
import adobe.sqlserver.util.ScaledDecimal;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

/**
 * A decimal or numeric column (DECIMALN/NUMERICN): a one-byte length (0 is null), a sign byte (1
 * positive, 0 negative), then the magnitude as a little-endian integer of length - 1 bytes, at
 * the column's scale.
 */
public class SQLServerDataDecimal extends BaseData implements SQLServerData
{
	/** The bytes of a value: sign byte plus magnitude. */
	final byte[] buffer;

	/**
	 * The column's scale, which decode applies to every magnitude it reads.
	 */
	final int scale;

	/**
	 * The current number; reads of a null set it to null.
	 */
	BigDecimal value;

	public SQLServerDataDecimal(BaseConnection conn, int length, int precision, int scale)
	{
		connection = conn;
		sqlType = 159;
		// At least 17 bytes, so a sign byte plus a 16-byte magnitude fit even when the given
		// length is smaller.
		buffer = new byte[Math.max(length, 17)];
		this.scale = scale;
	}

	/**
	 * The value of len bytes of buffer: the sign byte, then the magnitude.
	 */
	private void decode(byte[] bytes, int len)
	{
		// There are len - 1 magnitude bytes. A len of 1 gives an empty array, which BigInteger
		// reads as zero.
		byte[] magnitude = new byte[len - 1];
		// BigInteger wants big-endian bytes
		for (int i = 1; i < len; i++)
			magnitude[len - 1 - i] = bytes[i];
		// Signum 1 keeps the magnitude non-negative, and the scale then places the point: 12345 at
		// scale 2 is 123.45.
		BigDecimal decimal = new BigDecimal(new BigInteger(1, magnitude), scale);
		// A sign byte of 0 negates the number; any other sign byte leaves it positive.
		value = bytes[0] == 0 ? decimal.negate() : decimal;
		isNull = false;
	}

	@Override
	public void readValue(TdsReader tds) throws SQLException
	{
		try
		{
			// A length of 0 marks null; otherwise the length counts the sign byte plus the
			// magnitude.
			short len = tds.reader.readUnsignedByte();
			if (len == 0)
			{
				isNull = true;
				value = null;
			}
			else
			{
				tds.reader.readBytes(buffer, 0, len);
				decode(buffer, len);
			}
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
			short len = tds.reader.readUnsignedByte();
			if (len != 0)
				tds.reader.skip(len);
		}
		catch (DriverException err)
		{
			throw connection.getExceptions().wrapException(err);
		}
	}

	/**
	 * The variant body is the sign byte and the magnitude, without the length byte.
	 */
	@Override
	public void readVariantData(TdsReader tds, int length) throws SQLException
	{
		try
		{
			// The length comes from the caller's variant header and already includes the sign
			// byte.
			tds.reader.readBytes(buffer, 0, length);
			decode(buffer, length);
		}
		catch (DriverException err)
		{
			throw connection.getExceptions().wrapException(err);
		}
	}

	/**
	 * A decrypted decimal is the sign byte and the magnitude; null or empty gives SQL null.
	 */
	@Override
	public void setFromBytes(TdsReader tds, byte[] bytes) throws SQLException
	{
		if (bytes == null || bytes.length == 0)
		{
			isNull = true;
			value = null;
		}
		else
			decode(bytes, bytes.length);
	}

	public void populate(BaseData source) throws SQLException
	{
		// The parent copies the shared state first, including isNull, so the test below sees the
		// source's null flag.
		super.populate(source);
		if (!isNull)
			value = source.getBigDecimal(connection.getExceptions());
	}

	public void setBigDecimal(BigDecimal newValue) throws SQLException
	{
		value = newValue;
		// isNull follows the argument, so setBigDecimal(null) stores SQL null.
		isNull = newValue == null;
		dirty = false;
		rawValues = null;
	}

	public void setScaledDecimal(ScaledDecimal newValue) throws SQLException
	{
		setBigDecimal(newValue == null ? null : newValue.toBigDecimal());
	}

	public void setLong(long newValue) throws SQLException
	{
		setBigDecimal(BigDecimal.valueOf(newValue));
	}

	public void setDouble(double newValue) throws SQLException
	{
		// Double.toString gives the short decimal text, so 0.1 stays 0.1 instead of becoming the
		// binary expansion that new BigDecimal(0.1) holds.
		setBigDecimal(new BigDecimal(Double.toString(newValue)));
	}

	public void setString(String newValue) throws SQLException
	{
		try
		{
			// Surrounding blanks are trimmed before parsing, so " 1.50 " gives 1.50; text that
			// does not parse becomes the conversion error.
			setBigDecimal(newValue == null ? null : new BigDecimal(newValue.trim()));
		}
		catch (NumberFormatException e)
		{
			throw conversionError(null);
		}
	}

	/**
	 * A BigDecimal, a ScaledDecimal or another Number; sqlType is ignored.
	 */
	public void setObject(int sqlType, Object newValue) throws SQLException
	{
		// A null argument passes the first test and stores SQL null. Anything that is neither
		// BigDecimal nor ScaledDecimal is parsed from its toString text.
		if (newValue == null || newValue instanceof BigDecimal)
			setBigDecimal((BigDecimal) newValue);
		else if (newValue instanceof ScaledDecimal)
			setScaledDecimal((ScaledDecimal) newValue);
		else
			setBigDecimal(new BigDecimal(newValue.toString()));
	}

	public Object getObject() throws SQLException
	{
		return isNull() ? null : value;
	}

	public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? null : value;
	}

	public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
	{
		// toPlainString avoids exponent form, so 1E+3 prints as 1000.
		return isNull() ? null : limit(value.toPlainString(), maxLength);
	}

	public boolean getBoolean(BaseExceptions exceptions) throws SQLException
	{
		// Any nonzero value is true, and null is false.
		return isNull() ? false : value.signum() != 0;
	}

	public byte getByte(BaseExceptions exceptions) throws SQLException
	{
		// The target type's bounds go to longOf before the cast narrows the long.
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
		return isNull() ? 0 : longOf(value, Long.MIN_VALUE, Long.MAX_VALUE, exceptions);
	}

	public float getFloat(BaseExceptions exceptions) throws SQLException
	{
		// floatValue may round values that need more precision than a float holds.
		return isNull() ? 0 : value.floatValue();
	}

	public double getDouble(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : value.doubleValue();
	}

	/**
	 * The null flag, then the decimal as its text when not null.
	 */
	public void writeValue(TdsWriter writer) throws SQLException
	{
		writer.writeBoolean(isNull());
		if (!isNull())
		{
			// toString may use exponent form such as 1E+3. The matching readValue parses that form
			// back with new BigDecimal.
			char[] text = value.toString().toCharArray();
			writer.writeInt(text.length);
			writer.writeChars(text, 0, text.length);
		}
	}

	public void readValue(adobe.sqlserver.jdbc.base.TdsReader reader) throws SQLException
	{
		isNull = reader.readBoolean();
		if (!isNull)
		{
			// The count is read first so the char array is sized exactly for the text that
			// follows.
			char[] text = new char[reader.readInt()];
			reader.readChars(text, 0, text.length);
			value = new BigDecimal(new String(text));
		}
		dirty = false;
		rawValues = null;
	}
}
