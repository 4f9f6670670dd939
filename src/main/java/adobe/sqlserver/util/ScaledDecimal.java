package adobe.sqlserver.util;

import java.math.BigDecimal;

/**
 * A decimal value of up to 18 digits held as a long and a scale, so money and small decimal
 * values read off the wire need no BigDecimal until one is asked for. The value is unscaled *
 * 10^-scale: unscaled 12345 with scale 2 is 123.45.
 */
public class ScaledDecimal extends Number
{
	private long unscaled;
	private int scale;

	/**
	 * The 8-byte money layout: the high 32 bits, then the low 32 bits.
	 */
	public ScaledDecimal(int high, int low, int scale)
	{
		this.unscaled = ((long) high << 32) | (low & 0xFFFFFFFFL);
		this.scale = scale;
	}

	/**
	 * A signed little-endian integer of bytes.length bytes, such as 4-byte smallmoney.
	 */
	public ScaledDecimal(byte[] bytes, int scale)
	{
		long value = bytes.length > 0 && bytes[bytes.length - 1] < 0 ? -1L : 0L;
		for (int i = bytes.length - 1; i >= 0; i--)
			value = (value << 8) | (bytes[i] & 0xFF);
		this.unscaled = value;
		this.scale = scale;
	}

	/**
	 * An unsigned little-endian magnitude and a sign of 1 or -1, the decimal layout.
	 */
	public ScaledDecimal(byte[] magnitude, int sign, int scale)
	{
		set(magnitude, sign, scale);
	}

	public void set(byte[] magnitude, int sign, int scale)
	{
		long value = 0;
		for (int i = magnitude.length - 1; i >= 0; i--)
			value = (value << 8) | (magnitude[i] & 0xFF);
		this.unscaled = sign < 0 ? -value : value;
		this.scale = scale;
	}

	public BigDecimal toBigDecimal()
	{
		return BigDecimal.valueOf(unscaled, scale);
	}

	@Override
	public int intValue()
	{
		return (int) longValue();
	}

	@Override
	public long longValue()
	{
		return toBigDecimal().longValue();
	}

	@Override
	public float floatValue()
	{
		return toBigDecimal().floatValue();
	}

	@Override
	public double doubleValue()
	{
		return toBigDecimal().doubleValue();
	}

	@Override
	public String toString()
	{
		return toBigDecimal().toPlainString();
	}
}
