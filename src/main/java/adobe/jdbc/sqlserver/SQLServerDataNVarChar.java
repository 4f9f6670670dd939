/*
 * Reads variable-length Unicode character values into the inherited chars array, decoding UCS-2
 * and setting length to the number of characters decoded, with no padding. A column value starts
 * with a 2-byte byte count where 65535 means NULL; variant data uses a byte count the caller
 * already read; setFromBytes decodes a whole array, with null meaning NULL.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.CharData;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

public class SQLServerDataNVarChar extends CharData implements SQLServerData
{
	public SQLServerDataNVarChar(BaseConnection conn, int length)
	{
		super(conn, 69, length);
	}

	@Override
	public void readValue(TdsReader tds) throws SQLException
	{
		try
		{
			SQLServerByteOrderedDataReader reader = tds.reader;
			int byteLen = reader.readUnsignedShort();
			// 65535 marks a null value
			if (byteLen==65535)
				isNull = true;
			else
			{
				// The codec is set each time because other columns read through the same reader
				// and may change it.
				reader.codec = tds.session.ucs2Charset;
				// For example, 8 bytes decode to 4 characters, so length becomes 4.
				length = reader.readChars(byteLen, chars);
				isNull = false;
			}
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
			SQLServerByteOrderedDataReader reader = tds.reader;
			int byteLen = reader.readUnsignedShort();
			if (byteLen != 65535)
				reader.skip(byteLen);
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
		try
		{
			tds.reader.codec = tds.session.ucs2Charset;
			length = tds.reader.readChars(extLengthRead, chars);
			isNull = false;
		}
		catch (DriverException err)
		{
			throw connection.getExceptions().wrapException(err);
		}
	}

	@Override
	public void setFromBytes(TdsReader tds, byte[] barray) throws SQLException
	{
		try
		{
			if (barray==null)
				isNull = true;
			else
			{
				length = tds.session.ucs2Charset.decode(barray, 0, barray.length,
					chars, 0);
				isNull = false;
			}
		}
		catch (DriverException err)
		{
			throw connection.getExceptions().wrapException(err);
		}
	}
}
