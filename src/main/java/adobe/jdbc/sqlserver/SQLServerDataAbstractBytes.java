package adobe.jdbc.sqlserver;

import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.TdsReader;
import adobe.sqlserver.jdbc.base.TdsWriter;

import java.sql.SQLException;

/**
 * A value kept as its TDS bytes: dataLength (at most 8) bytes of data. populate copies them from
 * a holder of the same family (SQLServerDataAbstractSmallDatetime, SQLServerDataAbstractSmallMoney).
 */
public abstract class SQLServerDataAbstractBytes extends BaseData
{
	protected byte[] data = new byte[8];

	protected int dataLength = 4;

	private final Class<? extends SQLServerDataAbstractBytes> family;

	protected SQLServerDataAbstractBytes(BaseConnection connection, int type, Class<? extends SQLServerDataAbstractBytes> family)
	{
		this.connection = connection;
		this.sqlType = type;
		this.family = family;
	}

	public void populate(BaseData source) throws SQLException
	{
		super.populate(source);
		if (!isNull)
		{
			if (!family.isInstance(source))
				throw new SQLException("It is a development-time error to call 'populate' with this BaseData object.", "HY000");
			SQLServerDataAbstractBytes other = (SQLServerDataAbstractBytes) source;
			dataLength = other.dataLength;
			System.arraycopy(other.data, 0, data, 0, dataLength);
		}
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
