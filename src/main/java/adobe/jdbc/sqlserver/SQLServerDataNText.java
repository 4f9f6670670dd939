/*
 * Reads ntext (long Unicode) values either into block character storage owned by this object or,
 * through readLongStream, as a character stream on a separate data value. A non-null value is a
 * one-byte length, that many bytes plus eight more that are skipped, a 4-byte byte count, then
 * UCS-2 text; a zero first byte means NULL. skipValue steps over the same layout.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.BlockCharStorage;
import adobe.sqlserver.jdbc.base.TypeInfoImpl;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

public class SQLServerDataNText extends SQLServerAbstractLongVarChar
{
	public SQLServerDataNText(BaseConnection conn)
	{
		super(conn, 74);
	}

	@Override
	public void readValue(TdsReader tds) throws SQLException
	{
		try
		{
			SQLServerByteOrderedDataReader reader = tds.reader;
			releaseStorage();
			short len = reader.readUnsignedByte();

			if (len == 0)
			{
				isNull = true;
			}
			else
			{
				isNull = false;

				reader.skip(8 + len);
				int dLen = reader.readInt();
				// Storage is created on first use with the long-data cache size, or 2048 when that
				// size is -1; later values reopen the same storage.
				if (charStorage == null)
				{
					int blobCacheSize = longDataCacheSize;
					if (blobCacheSize==-1)
						blobCacheSize=2048;
					charStorage = new BlockCharStorage(blobCacheSize, connection.getExceptions());
				}
				else
					charStorage.open();

				fromReader = true;
				byte[] buffer = tds.session.getByteBuffer(16384);
				charStorage.loadFromProvider(reader, tds.session.ucs2Charset, dLen, buffer);
			}

		}
		catch (DriverException err)
		{
			throw connection.getExceptions().wrapException(err);
		}
	}

	@Override
	public BaseData readLongStream(TdsReader tds, int streamType)
		throws SQLException
	{
		// Stream type 20 keeps the value in this object; other types get a new data value of kind
		// 18 backed by a reader stream, with the codec set to UCS-2 first.
		if (streamType==20)
		{
			readValue(tds);
			return this;
		}

		try
		{
			SQLServerByteOrderedDataReader reader = tds.reader;
			BaseData data = connection.implConnection.createDataValue(18, TypeInfoImpl.INSTANCE);

			short len = reader.readUnsignedByte();

			if (len == 0)
			{
				data.setNullValue();
			}
			else
			{
				reader.skip(8 + len);
				int dLen = reader.readInt();
				reader.codec = tds.session.ucs2Charset;
				data.setCharacterStream(reader.getCharacterStream(dLen, false));
			}
			return data;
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
			short len = reader.readUnsignedByte();
			if (len != 0)
			{
				reader.skip(len + 8);
				int dLen = reader.readInt();
				reader.skip(dLen);
			}
		}
		catch(DriverException err)
		{
			throw connection.getExceptions().wrapException(err);
		}
	}
}
