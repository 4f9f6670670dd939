package adobe.jdbc.sqlserver;

import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseExceptions;
import adobe.sqlserver.jdbc.base.BinaryData;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A money value kept as its TDS bytes: 8 bytes (the high 4, then the low 4, each little-endian)
 * or, for smallmoney, 4 bytes; either counts units of 1/10000.
 */
public abstract class SQLServerDataAbstractMoney extends BinaryData
{
	protected SQLServerDataAbstractMoney(BaseConnection connection, int type)
	{
		super(connection, type, 8);
		// money (67) has no NULL on the wire; the nullable one (68) starts NULL until read
		isNull = type == 68;
	}

	/**
	 * The decimal value of length bytes of data (4 or 8), at scale 4.
	 */
	static BigDecimal toDecimal(byte[] data, int length)
	{
		long units;
		if (length == 4)
			units = decodeInt(data);
		else
			units = ((long) decodeInt(data) << 32) | (decodeIntAt(data, 4) & 0xFFFFFFFFL);
		return BigDecimal.valueOf(units, 4);
	}

	public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? null : toDecimal(data, length);
	}

	public Object getObject() throws SQLException
	{
		return getBigDecimal(null);
	}

	public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? null : limit(toDecimal(data, length).toPlainString(), maxLength);
	}

	public boolean getBoolean(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? false : toDecimal(data, length).signum() != 0;
	}

	public byte getByte(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : (byte) longOf(toDecimal(data, length), Byte.MIN_VALUE, Byte.MAX_VALUE, exceptions);
	}

	public short getShort(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : (short) longOf(toDecimal(data, length), Short.MIN_VALUE, Short.MAX_VALUE, exceptions);
	}

	public int getInt(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : (int) longOf(toDecimal(data, length), Integer.MIN_VALUE, Integer.MAX_VALUE, exceptions);
	}

	public long getLong(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : longOf(toDecimal(data, length), Long.MIN_VALUE, Long.MAX_VALUE, exceptions);
	}

	public float getFloat(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : toDecimal(data, length).floatValue();
	}

	public double getDouble(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : toDecimal(data, length).doubleValue();
	}
}
