package adobe.jdbc.sqlserver;

import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.BaseExceptions;
import adobe.sqlserver.jdbc.base.TdsReader;
import adobe.sqlserver.jdbc.base.TdsWriter;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A smallmoney value kept as its TDS bytes: dataLength (4, or 8 for a nullable money column of
 * that width) bytes of data, as SQLServerDataAbstractMoney reads them.
 */
public abstract class SQLServerDataAbstractSmallMoney extends BaseData
{
	protected byte[] data = new byte[8];

	protected int dataLength = 4;

	protected SQLServerDataAbstractSmallMoney(BaseConnection connection, int type)
	{
		this.connection = connection;
		this.sqlType = type;
	}

	public void populate(BaseData source) throws SQLException
	{
		super.populate(source);
		if (!isNull)
		{
			if (!(source instanceof SQLServerDataAbstractSmallMoney))
				throw new SQLException("It is a development-time error to call 'populate' with this BaseData object.", "HY000");
			SQLServerDataAbstractSmallMoney other = (SQLServerDataAbstractSmallMoney) source;
			dataLength = other.dataLength;
			System.arraycopy(other.data, 0, data, 0, dataLength);
		}
	}

	public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? null : SQLServerDataAbstractMoney.toDecimal(data, dataLength);
	}

	public Object getObject() throws SQLException
	{
		return getBigDecimal(null);
	}

	public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? null : limit(getBigDecimal(exceptions).toPlainString(), maxLength);
	}

	public boolean getBoolean(BaseExceptions exceptions) throws SQLException
	{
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

	/**
	 * A length of -1 marks null; otherwise the length and the bytes.
	 */
	public void writeValue(TdsWriter writer) throws SQLException
	{
		if (isNull())
			writer.writeInt(-1);
		else
		{
			writer.writeInt(dataLength);
			writer.writeBytes(data, 0, dataLength);
		}
	}

	public void readValue(TdsReader reader) throws SQLException
	{
		int count = reader.readInt();
		isNull = count == -1;
		if (!isNull)
		{
			dataLength = count;
			reader.readBytes(data, 0, count);
		}
		dirty = false;
		rawValues = null;
	}
}
