/*
 * Reads fixed-length Unicode character values, decoding UCS-2 bytes into the inherited chars array
 * and then padding with blanks up to the declared length held in maxLength. The same
 * decode-and-pad steps run for a column value (2-byte byte count, 65535 for NULL), for variant
 * data whose byte count the caller has already read, and for a raw byte array where null means
 * NULL.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.CharData;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

public class SQLServerDataNChar extends CharData
	implements SQLServerData
{
	/**
	 * Declared character count; chars must hold at least this many slots for the padding loops.
	 */
	final int maxLength;

	public SQLServerDataNChar(BaseConnection conn, int length)
	{
		super(conn, 70, length);
		maxLength = length;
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
				// The codec is set before readChars so the bytes decode as UCS-2 whatever codec an
				// earlier column left on the reader.
				reader.codec = tds.session.ucs2Charset;
				int pos = reader.readChars(byteLen, chars);
				// pad with blanks up to the declared length
				while (pos < maxLength)
					chars[pos++] = ' ';
				// For example, with maxLength 10 and 6 bytes read, pos is 3 after decoding and
				// seven blanks bring length to 10.
				length = pos;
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
			SQLServerByteOrderedDataReader reader = tds.reader;
			reader.codec = tds.session.ucs2Charset;
			int pos = reader.readChars(extLengthRead, chars);
			while (pos < maxLength)
				chars[pos++] = ' ';
			length = pos;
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
				int pos = tds.session.ucs2Charset.decode(barray, 0, barray.length,
					chars, 0);
				while (pos < maxLength)
					chars[pos++] = ' ';
				length = pos;
				isNull = false;
			}
		}
		catch (DriverException err)
		{
			throw connection.getExceptions().wrapException(err);
		}
	}
}
