package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BooleanData;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

/**
 * Fixed 1-byte bit column with no length prefix, so it is never null.
 */
public class SQLServerDataBit extends BooleanData implements SQLServerData
{
	public SQLServerDataBit(BaseConnection conn)
	{
		super(conn, 71);
	}

	protected SQLServerDataBit(BaseConnection conn, int type)
	{
		super(conn, type);
	}

	@Override
	public void readValue(TdsReader tds) throws SQLException
	{
		try
		{
			booleanValue = tds.reader.readByte() != 0;
			isNull = false;
		}
		catch (DriverException err)
		{
			throw connection.getExceptions().wrapException(err);
		}
	}

	@Override
	public void skipValue(TdsReader tds) throws SQLException
	{
		try
		{
			tds.reader.skip(1);
		}
		catch (DriverException err)
		{
			throw connection.getExceptions().wrapException(err);
		}
	}

	@Override
	public void readVariantData(TdsReader tds, int length) throws SQLException
	{
		// the variant body is the same single byte
		readValue(tds);
	}

	/**
	 * A decrypted bit is 8 little-endian bytes of 0 or 1; null or empty gives SQL null.
	 */
	@Override
	public void setFromBytes(TdsReader tds, byte[] bytes) throws SQLException
	{
		if (bytes == null || bytes.length == 0)
			isNull = true;
		else
		{
			booleanValue = false;
			for (int i = 0; i < bytes.length; i++)
				if (bytes[i] != 0)
					booleanValue = true;
			isNull = false;
		}
	}
}
