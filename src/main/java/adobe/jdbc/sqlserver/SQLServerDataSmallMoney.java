/*
 * Holds a non-nullable four-byte small money value as raw bytes in the inherited data buffer.
 * readValue copies four bytes from the TDS reader, and skipValue advances four. copy clones
 * dataLength bytes, and setFromBytes takes four bytes from an array. isNull is overridden to
 * always report false.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

/// SmallMoney handler.
//
public class SQLServerDataSmallMoney extends SQLServerDataAbstractSmallMoney implements SQLServerData
{
	public SQLServerDataSmallMoney(BaseConnection conn)
	{
		super(conn, 65);
	}

	@Override
	public void readValue(TdsReader tr) throws SQLException
	{
		try
		{
			// Only data is filled here; dataLength keeps whatever value it already had.
			tr.reader.readBytes(data, 0, 4); 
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
			tr.reader.skip(4);  // 4 is the ComSmall money length in bytes.
		}
		catch (DriverException e)
		{
			throw connection.getExceptions().wrapException(e);
		}		
	}

	@Override
	public void readVariantData(TdsReader tr, int vlen) throws SQLException
	{
	    // Just read it on in
	    readValue(tr);
	}

	@Override
	public boolean isNull()
	{
		return false;
	}
	
	@Override
	public BaseData copy() throws SQLException
	{
	    SQLServerDataSmallMoney tmp = new SQLServerDataSmallMoney(connection);
	    tmp.dataLength = dataLength;
		System.arraycopy(data, 0, tmp.data, 0, dataLength);
	    return tmp;
	}

	@Override
	public void setFromBytes(TdsReader tr, byte b[]) throws SQLException
	{
		// Bytes 4 to 7 of b are copied, so b must hold at least eight bytes or arraycopy throws.
		System.arraycopy(b, 4, data, 0, 4);
		dataLength = 4;
	}
}
