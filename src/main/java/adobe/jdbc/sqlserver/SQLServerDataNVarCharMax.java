/*
 * Supplies the two hooks for long Unicode values whose length comes from readLongLength:
 * loadStreamValue decodes the value into this object's character storage, and copyLongValue hands
 * it to another data value as a character stream. In both, a length of -1 means NULL, and makeCopy
 * chooses whether the UCS-2 bytes come from the prevBytes array or straight from the TDS reader.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.util.DriverException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

public class SQLServerDataNVarCharMax extends SQLServerAbstractLongVarChar
{
	public SQLServerDataNVarCharMax(BaseConnection conn, int type)
	{
		super(conn, type);
	}

	@Override
	protected void loadStreamValue(TdsReader tds, byte[] prevBytes,

		boolean makeCopy) throws SQLException
	{
		try
		{
			releaseStorage();

			long len = readLongLength(tds, prevBytes, makeCopy);

			// -1 marks a null value
			if (len==-1)
			{
				isNull = true;
			}
			else
			{
				isNull = false;
				setLoaded();

				InputStream strm;
				// With makeCopy the bytes already sit in prevBytes; otherwise they are streamed
				// from the reader, with len cast to int.
				if (makeCopy)
					strm = new ByteArrayInputStream(prevBytes);
				else
					strm = tds.reader.getBinaryStream((int) len, true);
				Reader r = tds.session.ucs2Charset.getReader(strm);
				charStorage.loadFrom(r);
			}
		}
		catch (DriverException err)
		{
			throw connection.getExceptions().wrapException(err);
		}
	}

	@Override
	protected void copyLongValue(TdsReader tds, byte[] prevBytes, boolean makeCopy,
		BaseData target, long len) throws DriverException, SQLException
	{
		if (len==-1)
		{
			target.setNullValue();
		}
		else
		{
			if (makeCopy)
			{
				InputStream strm = new ByteArrayInputStream(prevBytes);
				target.setCharacterStream(tds.session.ucs2Charset.getReader(strm));
			}
			else
			{
				SQLServerByteOrderedDataReader reader = tds.reader;
				reader.codec = tds.session.ucs2Charset;
				target.setCharacterStream(reader.getCharacterStream((int)len, true));
			}
		}
	}
}
