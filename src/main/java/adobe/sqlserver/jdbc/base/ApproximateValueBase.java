package adobe.sqlserver.jdbc.base;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * What the single- and double-precision holders (FloatValueBase, RealValueBase) share: the getters
 * work on the value widened to double, which keeps a float exactly.
 */
public abstract class ApproximateValueBase extends BaseData
{
	public ApproximateValueBase(BaseConnection connection, int type)
	{
		this.connection = connection;
		this.sqlType = type;
	}

	/** The value; it means something only while isNull is false. */
	protected abstract double value();

	/** Takes value at the holder's precision. */
	protected abstract void setNumber(Number value);

	/** The decimal form of the value at the holder's precision. */
	protected abstract String text();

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
			setNumber(value);
		}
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
			setNumber((Number) value);
			isNull = false;
		}
		dirty = false;
		rawValues = null;
	}

	/**
	 * Infinity and NaN have no decimal form: 6024.
	 */
	public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
	{
		if (isNull())
			return null;
		if (Double.isNaN(value()) || Double.isInfinite(value()))
			throw conversionError(exceptions);
		return new BigDecimal(text());
	}

	public boolean getBoolean(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? false : value() != 0;
	}

	/**
	 * The whole part; fails with 6104 when it is outside the byte range.
	 */
	public byte getByte(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : (byte) longOf(value(), Byte.MIN_VALUE - 1, Byte.MAX_VALUE + 1, exceptions);
	}

	public short getShort(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : (short) longOf(value(), Short.MIN_VALUE - 1, Short.MAX_VALUE + 1, exceptions);
	}

	public int getInt(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : (int) longOf(value(), Integer.MIN_VALUE - 1.0D, Integer.MAX_VALUE + 1.0D, exceptions);
	}

	public long getLong(BaseExceptions exceptions) throws SQLException
	{
		// Long.MIN_VALUE itself is in range; the next double below it is not.
		return isNull() ? 0L : longOf(value(), Math.nextDown((double) Long.MIN_VALUE), Long.MAX_VALUE + 1.0D, exceptions);
	}

	public float getFloat(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0.0F : (float) value();
	}

	public double getDouble(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0.0D : value();
	}

	public String getString(int limit, BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? null : limit(text(), limit);
	}
}
