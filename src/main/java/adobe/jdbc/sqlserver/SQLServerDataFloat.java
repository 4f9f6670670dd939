/*
 * Holds a non-nullable 8-byte double column value read from a TDS stream. readValue and
 * readVariantData both fill dValue with eight bytes, and skipValue passes over the same eight
 * bytes so the reader stays aligned on the next column. setFromBytes rebuilds dValue from the long
 * bits of a byte array, and reader failures are rethrown as SQLException through the connection's
 * exception wrapper.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseExceptions;
import adobe.sqlserver.jdbc.base.RealValueBase;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

public class SQLServerDataFloat extends RealValueBase implements
	SQLServerData
{
	public SQLServerDataFloat(BaseConnection conn)
	{
		super(conn, 63);
	}

	@Override
	public void readValue(TdsReader tds) throws SQLException
	{
		try
		{
			dValue = tds.reader.readDouble();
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
		catch (DriverException err)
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
		// The value is never null, so no null flag is kept for it.
		return false;
	}

	@Override
	public double getDouble(BaseExceptions errHandler) throws SQLException
	{
		return dValue;
	}
	
	@Override
	public void setFromBytes(TdsReader tds, byte[] barray) throws SQLException
	{
		dValue = Double.longBitsToDouble(decodeLong(barray));
	}
}
