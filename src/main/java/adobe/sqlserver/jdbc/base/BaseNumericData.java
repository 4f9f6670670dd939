/*
 * Keeps one column value as a plain int and converts it to each JDBC getter type on demand. A
 * value arrives in one of four ways: copied from another holder in populate, read from the first
 * raw entry in loadValue, set directly, or read back with readValue. Every path except loadValue
 * clears dirty and the raw entries. writeValue and readValue use the same layout, so what one
 * writes the other can read back.
 */
package adobe.sqlserver.jdbc.base;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Holds one int value (integer, smallint and tinyint columns). intValue means something only
 * while isNull is false.
 */
public abstract class BaseNumericData extends BaseData
{
	protected int intValue;

	public BaseNumericData(BaseConnection connection, int type)
	{
		// Both fields are inherited; the subclass passes its own type code.
		this.connection = connection;
		this.sqlType = type;
	}

	public void populate(BaseData source) throws SQLException
	{
		super.populate(source);
		// isNull is tested only after super.populate has run. A source that is also a
		// BaseNumericData gives its int directly, and any other source is converted through its
		// own getInt using this connection's exceptions.
		if (!isNull)
		{
			if (source instanceof BaseNumericData)
				intValue = ((BaseNumericData) source).intValue;
			else
				intValue = source.getInt(connection.getExceptions());
		}
	}

	/**
	 * The first raw entry must be a Number or null.
	 */
	protected void loadValue() throws SQLException
	{
		// Any other kind of raw entry fails here with a ClassCastException; a Long or BigDecimal
		// is cut down by intValue().
		Number value = (Number) rawValues[0];
		if (value == null)
			isNull = true;
		else
		{
			isNull = false;
			intValue = value.intValue();
		}
	}

	public void setInt(int value) throws SQLException
	{
		// Clears dirty and the raw entries, as setObject and readValue also do, so each way of
		// giving a value leaves the same state.
		intValue = value;
		isNull = false;
		dirty = false;
		rawValues = null;
	}

	public void setShort(short value) throws SQLException
	{
		setInt(value);
	}

	public void setByte(byte value) throws SQLException
	{
		setInt(value);
	}

	/**
	 * value must be a Number; sqlType is ignored.
	 */
	public void setObject(int sqlType, Object value) throws SQLException
	{
		if (value == null)
			isNull = true;
		else
		{
			intValue = ((Number) value).intValue();
			isNull = false;
		}
		dirty = false;
		rawValues = null;
	}

	public Object getObject() throws SQLException
	{
		// Always an Integer, even for smallint and tinyint columns.
		return isNull() ? null : Integer.valueOf(intValue);
	}

	public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? null : BigDecimal.valueOf(intValue);
	}

	public boolean getBoolean(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? false : intValue != 0;
	}

	public byte getByte(BaseExceptions exceptions) throws SQLException
	{
		// longOf gets the byte range before the cast, so a tinyint value of 200 does not silently
		// wrap to -56.
		return isNull() ? 0 : (byte) longOf(intValue, Byte.MIN_VALUE, Byte.MAX_VALUE, exceptions);
	}

	public short getShort(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : (short) longOf(intValue, Short.MIN_VALUE, Short.MAX_VALUE, exceptions);
	}

	public int getInt(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : intValue;
	}

	public long getLong(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0L : intValue;
	}

	public float getFloat(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0.0F : (float) intValue;
	}

	public double getDouble(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0.0D : (double) intValue;
	}

	/**
	 * Uses the cached strings where they cover the value; limit cuts other values.
	 */
	public String getString(int limit, BaseExceptions exceptions) throws SQLException
	{
		if (isNull())
			return null;
		// For -5, negativeStrings[5] is used if the table is longer than 5. Index 0 of
		// negativeStrings is never read. Integer.MIN_VALUE fails the range test before its
		// negation could overflow.
		if (intValue >= 0 && intValue < StringCache.positiveStrings.length)
			return StringCache.positiveStrings[intValue];
		if (intValue < 0 && intValue > -StringCache.negativeStrings.length)
			return StringCache.negativeStrings[-intValue];
		return limit(String.valueOf(intValue), limit);
	}

	/**
	 * The null flag, then the int when not null.
	 */
	public void writeValue(TdsWriter writer) throws SQLException
	{
		writer.writeBoolean(isNull());
		// The int is written only when the value is not null, which readValue mirrors.
		if (!isNull())
			writer.writeInt(intValue);
	}

	public void readValue(TdsReader reader) throws SQLException
	{
		isNull = reader.readBoolean();
		if (!isNull)
			intValue = reader.readInt();
		dirty = false;
		rawValues = null;
	}
}
