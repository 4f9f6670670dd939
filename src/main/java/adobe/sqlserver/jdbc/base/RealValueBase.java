package adobe.sqlserver.jdbc.base;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Holds one double-precision value (float and real columns). dValue means something only while isNull is false.
 */
public abstract class RealValueBase extends BaseData
{
	protected double dValue;

	public RealValueBase(BaseConnection connection, int type)
	{
		this.connection = connection;
		this.sqlType = type;
	}

	public void populate(BaseData source) throws SQLException
	{
		super.populate(source);
		if (!isNull)
		{
			if (source instanceof RealValueBase)
				dValue = ((RealValueBase) source).dValue;
			else
				dValue = source.getDouble(connection.getExceptions());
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
			dValue = value.doubleValue();
		}
	}

	public void setDouble(double value) throws SQLException
	{
		dValue = value;
		isNull = false;
		dirty = false;
		rawValues = null;
	}

	public void setFloat(float value) throws SQLException
	{
		setDouble(value);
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
			dValue = ((Number) value).doubleValue();
			isNull = false;
		}
		dirty = false;
		rawValues = null;
	}

	public Object getObject() throws SQLException
	{
		return isNull() ? null : Double.valueOf(dValue);
	}

	/**
	 * Infinity and NaN have no decimal form: 6024.
	 */
	public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
	{
		if (isNull())
			return null;
		if (Double.isNaN(dValue) || Double.isInfinite(dValue))
			throw conversionError(exceptions);
		return new BigDecimal(Double.toString(dValue));
	}

	public boolean getBoolean(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? false : dValue != 0;
	}

	/**
	 * The whole part; fails with 6104 when it is outside the byte range.
	 */
	public byte getByte(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : (byte) longOf(dValue, Byte.MIN_VALUE - 1, Byte.MAX_VALUE + 1, exceptions);
	}

	public short getShort(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : (short) longOf(dValue, Short.MIN_VALUE - 1, Short.MAX_VALUE + 1, exceptions);
	}

	public int getInt(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : (int) longOf(dValue, Integer.MIN_VALUE - 1.0D, Integer.MAX_VALUE + 1.0D, exceptions);
	}

	public long getLong(BaseExceptions exceptions) throws SQLException
	{
		if (isNull())
			return 0L;
		if (dValue >= 9.223372036854775807E18D || dValue < -9.223372036854775808E18D)
			throw exceptionsOf(exceptions).createException(6104);
		return (long) dValue;
	}

	public float getFloat(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0.0F : (float) dValue;
	}

	public double getDouble(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0.0D : (double) dValue;
	}

	public String getString(int limit, BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? null : limit(Double.toString(dValue), limit);
	}

	/**
	 * The null flag, then the value when not null.
	 */
	public void writeValue(TdsWriter writer) throws SQLException
	{
		writer.writeBoolean(isNull());
		if (!isNull())
			writer.writeLong(Double.doubleToLongBits(dValue));
	}

	public void readValue(TdsReader reader) throws SQLException
	{
		isNull = reader.readBoolean();
		if (!isNull)
			dValue = Double.longBitsToDouble(reader.readLong());
		dirty = false;
		rawValues = null;
	}
}
