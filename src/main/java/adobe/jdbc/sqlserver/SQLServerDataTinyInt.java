/*
 * Holds a non-nullable one-byte integer. readValue reads an unsigned byte from the TDS reader into
 * intValue, and skipValue advances one byte. setFromBytes decodes the same value through
 * decodeByte. getInt returns intValue, and isNull always reports false.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseExceptions;
import adobe.sqlserver.jdbc.base.BaseNumericData;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

/// TinyInt handler.
//
public class SQLServerDataTinyInt extends BaseNumericData implements SQLServerData
{
	public SQLServerDataTinyInt(BaseConnection conn)
	{
		super(conn, 55);
	}

	@Override
	public void readValue(TdsReader tr) throws SQLException
	{
		try
		{
			// The byte is read unsigned, so intValue lies between 0 and 255.
			intValue = tr.reader.readUnsignedByte();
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
			tr.reader.skip(1);  // 1 is the ComTinyInt length in bytes.
		}
		catch (DriverException e)
		{
			throw connection.getExceptions().wrapException(e);
		}
	}

	@Override
	public int getInt(BaseExceptions e) throws SQLException
	{
		return intValue;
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
	public void setFromBytes(TdsReader tr, byte buf[]) throws SQLException
	{
	    // decodeByte receives the whole array, and its result replaces intValue with no null
	    // handling, since this type has no null form.
	    intValue = decodeByte(buf);
	}
}
