package adobe.sqlserver.jdbc.base;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Holds one single-precision value (real columns). fValue means something only while isNull is false.
 */
public abstract class FloatValueBase extends BaseData
{
	protected float fValue;

	public FloatValueBase(BaseConnection connection, int type)
	{
		this.connection = connection;
		this.sqlType = type;
	}

	public void populate(BaseData source) throws SQLException
	{
		super.populate(source);
		if (!isNull)
		{
			if (source instanceof FloatValueBase)
				fValue = ((FloatValueBase) source).fValue;
			else
				fValue = source.getFloat(connection.getExceptions());
		}
	}

	/**
	 * The first raw entry must be a Number or null.
	 */
	protected void loadValue() throws SQLException
	{
		Number value = (Number) rawValues[0];
		if (value == null)
			isNull = true;
		else
		{
			isNull = false;
			fValue = value.floatValue();
		}
	}

	public void setFloat(float value) throws SQLException
	{
		fValue = value;
		isNull = false;
		dirty = false;
		rawValues = null;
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
			fValue = ((Number) value).floatValue();
			isNull = false;
		}
		dirty = false;
		rawValues = null;
	}

	public Object getObject() throws SQLException
	{
		return isNull() ? null : Float.valueOf(fValue);
	}

	/**
	 * Infinity and NaN have no decimal form: 6024.
	 */
	public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
	{
		if (isNull())
			return null;
		if (Float.isNaN(fValue) || Float.isInfinite(fValue))
			throw conversionError(exceptions);
		return new BigDecimal(Float.toString(fValue));
	}

	public boolean getBoolean(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? false : fValue != 0;
	}

	/**
	 * The whole part; fails with 6104 when it is outside the byte range.
	 */
	public byte getByte(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : (byte) longOf(fValue, Byte.MIN_VALUE - 1, Byte.MAX_VALUE + 1, exceptions);
	}

	public short getShort(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : (short) longOf(fValue, Short.MIN_VALUE - 1, Short.MAX_VALUE + 1, exceptions);
	}

	public int getInt(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : (int) longOf(fValue, Integer.MIN_VALUE - 1.0D, Integer.MAX_VALUE + 1.0D, exceptions);
	}

	public long getLong(BaseExceptions exceptions) throws SQLException
	{
		if (isNull())
			return 0L;
		if (fValue >= 9.223372036854775807E18D || fValue < -9.223372036854775808E18D)
			throw exceptionsOf(exceptions).createException(6104);
		return (long) fValue;
	}

	public float getFloat(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0.0F : (float) fValue;
	}

	public double getDouble(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0.0D : (double) fValue;
	}

	public String getString(int limit, BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? null : limit(Float.toString(fValue), limit);
	}

	/**
	 * The null flag, then the value when not null.
	 */
	public void writeValue(TdsWriter writer) throws SQLException
	{
		writer.writeBoolean(isNull());
		if (!isNull())
			writer.writeInt(Float.floatToIntBits(fValue));
	}

	public void readValue(TdsReader reader) throws SQLException
	{
		isNull = reader.readBoolean();
		if (!isNull)
			fValue = Float.intBitsToFloat(reader.readInt());
		dirty = false;
		rawValues = null;
	}
}
