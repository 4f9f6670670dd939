/*
 * Holds a fixed four-byte small date-time column value in the inherited data buffer. readValue
 * copies exactly four bytes from the TDS reader, and skipValue advances past the same four. copy
 * clones the buffer and flags, and setFromBytes loads four bytes from an array. This type has no
 * null form on the wire, so every read path sets isNull to false.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

/// DateTime small handler.
//
public class SQLServerDataSmallDatetime extends SQLServerDataAbstractSmallDatetime implements SQLServerData
{
	public SQLServerDataSmallDatetime(BaseConnection con)
	{
		super(con, 153);
	}

	@Override
	public void readValue(TdsReader tr) throws SQLException
	{
		try
		{
			tr.reader.readBytes(data, 0, 4);  // 4 is the ComSmall day length in bytes.
			// dataLength is set on each read because copy copies dataLength bytes; after this read
			// that is the four bytes just taken.
			dataLength = 4;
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
			tr.reader.skip(4);
		}
		catch (DriverException e)
		{
			throw connection.getExceptions().wrapException(e);
		}		
	}

	@Override
	public BaseData copy() throws SQLException
	{
		SQLServerDataSmallDatetime tmp = new SQLServerDataSmallDatetime(connection);
		tmp.dataLength = dataLength;
		tmp.isNull = isNull;
		System.arraycopy(data, 0, tmp.data, 0, dataLength);

		return tmp;
	}

	@Override
	public void readVariantData(TdsReader tr, int vlen) throws SQLException
	{
	    // Just read it on in
	    readValue(tr);
	}

	@Override
	public void setFromBytes(TdsReader tr, byte b[]) throws SQLException
	{
		// Only the first four bytes of b are used, and an array shorter than four makes arraycopy
		// throw.
		System.arraycopy(b, 0, data, 0, 4);
		dataLength = 4;
		isNull = false;
	}
}
