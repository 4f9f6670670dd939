/*
 * Holds a non-nullable 8-byte money value as raw bytes in the inherited data array, leaving their
 * interpretation to SQLServerDataAbstractMoney. readValue and readVariantData copy eight bytes
 * from the reader, skipValue passes over eight, setFromBytes copies the first eight bytes of a
 * given array, and copy builds a new instance carrying the same length and bytes.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

public class SQLServerDataMoney extends SQLServerDataAbstractMoney implements
	SQLServerData
{
	public SQLServerDataMoney(BaseConnection conn)
	{
		super(conn, 67);
	}

	@Override
	public void readValue(TdsReader tds) throws SQLException
	{
		try
		{
			tds.reader.readBytes(data, 0, 8);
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
   			tds.reader.skip(8);
   		}
   		catch(DriverException err)
   		{
   			throw connection.getExceptions().wrapException(err);
   		}
   }

	@Override
	public void readVariantData(TdsReader tds, int extLengthRead)
		throws SQLException
	{
		readValue(tds);
    }

	@Override
	public boolean isNull()
	{
		return false;
	}

	@Override
	public BaseData copy()
		throws SQLException
	{
		SQLServerDataMoney copy = new SQLServerDataMoney(connection);
		copy.length = length;
		System.arraycopy(data, 0, copy.data, 0, length);
		return copy;
	}

	@Override
	public void setFromBytes(TdsReader tds, byte[] barray) throws SQLException
	{
		// barray must hold at least eight bytes, or arraycopy throws.
		System.arraycopy(barray, 0, data, 0, 8);
	}
}
