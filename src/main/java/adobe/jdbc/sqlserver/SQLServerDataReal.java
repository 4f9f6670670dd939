/*
 * Holds a non-nullable 4-byte real value in fValue: readValue and readVariantData read a float
 * from the TDS reader, skipValue passes over the same four bytes to keep the reader aligned, and
 * setFromBytes rebuilds fValue from an array's int bits. It never reports NULL, and reader
 * failures are rethrown as SQLException through the connection's exception wrapper.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseExceptions;
import adobe.sqlserver.jdbc.base.FloatValueBase;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

public class SQLServerDataReal extends FloatValueBase implements SQLServerData
{
	public SQLServerDataReal(BaseConnection conn)
	{
		super(conn, 61);
	}

	@Override
	public void readValue(TdsReader tds) throws SQLException
	{
		try
		{
			fValue = tds.reader.readFloat();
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
			tds.reader.skip(4);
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
	public float getFloat(BaseExceptions errHandler) throws SQLException
	{
		return fValue;
	}
	
	@Override
	public boolean isNull()
	{
		return false;
	}

	@Override
	public void setFromBytes(TdsReader tds, byte[] barray) throws SQLException
	{
		fValue = Float.intBitsToFloat(decodeInt(barray));
	}
}
