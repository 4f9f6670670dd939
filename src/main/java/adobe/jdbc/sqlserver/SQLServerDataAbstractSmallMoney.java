/*
 * Gives the smallmoney bytes kept by SQLServerDataAbstractBytes their numeric meaning. Each getter
 * first builds a BigDecimal at scale 4 through SQLServerDataAbstractMoney.toDecimal and then
 * converts it. The integral getters pass the target type's bounds and the exceptions holder to
 * longOf. A null value gives null, false or 0.
 */
package adobe.jdbc.sqlserver;

import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.BaseExceptions;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A smallmoney value kept as its TDS bytes: dataLength (4, or 8 for a nullable money column of
 * that width) bytes of data, as SQLServerDataAbstractMoney reads them.
 */
public abstract class SQLServerDataAbstractSmallMoney extends SQLServerDataAbstractBytes
{
	protected SQLServerDataAbstractSmallMoney(BaseConnection connection, int type)
	{
		// The family check in populate accepts only smallmoney holders, so dataLength and data are
		// always copied from the same layout.
		super(connection, type, SQLServerDataAbstractSmallMoney.class);
	}

	public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
	{
		// dataLength chooses the decoding: 4 bytes are one int, 8 bytes are high then low. Units
		// 12345 give 1.2345.
		return isNull() ? null : SQLServerDataAbstractMoney.toDecimal(data, dataLength);
	}

	public Object getObject() throws SQLException
	{
		return getBigDecimal(null);
	}

	public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
	{
		// toPlainString keeps small amounts such as 0.0001 out of exponent notation.
		return isNull() ? null : limit(getBigDecimal(exceptions).toPlainString(), maxLength);
	}

	public boolean getBoolean(BaseExceptions exceptions) throws SQLException
	{
		// Any nonzero amount, even 0.0001, is true.
		return isNull() ? false : getBigDecimal(exceptions).signum() != 0;
	}

	public byte getByte(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : (byte) longOf(getBigDecimal(exceptions), Byte.MIN_VALUE, Byte.MAX_VALUE, exceptions);
	}

	public short getShort(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : (short) longOf(getBigDecimal(exceptions), Short.MIN_VALUE, Short.MAX_VALUE, exceptions);
	}

	public int getInt(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : (int) longOf(getBigDecimal(exceptions), Integer.MIN_VALUE, Integer.MAX_VALUE, exceptions);
	}

	public long getLong(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : longOf(getBigDecimal(exceptions), Long.MIN_VALUE, Long.MAX_VALUE, exceptions);
	}

	public float getFloat(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : getBigDecimal(exceptions).floatValue();
	}

	public double getDouble(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? 0 : getBigDecimal(exceptions).doubleValue();
	}
}
