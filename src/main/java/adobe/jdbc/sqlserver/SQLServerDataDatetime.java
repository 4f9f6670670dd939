package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

/**
 * Fixed 8-byte datetime column (days since 1900-01-01, then 1/300 second units) with no length
 * prefix, so it is never null.
 */
public class SQLServerDataDatetime extends SQLServerDataAbstractSmallDatetime implements SQLServerData
{
	public SQLServerDataDatetime(BaseConnection con)
	{
		this(con, 152);
	}

	protected SQLServerDataDatetime(BaseConnection con, int type)
	{
		super(con, type);
		dataLength = 8;
	}

	@Override
	public void readValue(TdsReader tr) throws SQLException
	{
		try
		{
			tr.reader.readBytes(data, 0, 8);
			dataLength = 8;
			isNull = false;
		}
		catch (DriverException e)
		{
			throw connection.getExceptions().wrapException(e);
		}
	}

	@Override
	public void skipValue(TdsReader tr) throws SQLException
	{
		try
		{
			tr.reader.skip(8);
		}
		catch (DriverException e)
		{
			throw connection.getExceptions().wrapException(e);
		}
	}

	@Override
	public BaseData copy() throws SQLException
	{
		SQLServerDataDatetime tmp = new SQLServerDataDatetime(connection, sqlType);
		tmp.populate(this);
		return tmp;
	}

	@Override
	public void readVariantData(TdsReader tr, int vlen) throws SQLException
	{
		// the variant body is the same 8 bytes
		readValue(tr);
	}

	/**
	 * A decrypted datetime is its 8 bytes (smalldatetime its 4); null or empty gives SQL null.
	 */
	@Override
	public void setFromBytes(TdsReader tr, byte[] b) throws SQLException
	{
		if (b == null || b.length == 0)
			isNull = true;
		else
		{
			dataLength = Math.min(b.length, 8);
			System.arraycopy(b, 0, data, 0, dataLength);
			isNull = false;
		}
	}
}
