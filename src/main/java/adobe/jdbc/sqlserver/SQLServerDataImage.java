/*
 * Reads image (long binary) column values from a TDS stream, either buffering the bytes into a
 * LongDataBuffer held by this object or, through readLongStream, handing a new data value a stream
 * over the reader. A non-null value is laid out as a one-byte length, that many bytes plus eight
 * more that are skipped, a 4-byte data length, then the data; a zero first byte means NULL.
 * Building a value from a byte array is refused.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.BinaryLongData;
import adobe.sqlserver.jdbc.base.TypeInfoImpl;
import adobe.sqlserver.util.DriverException;
import adobe.sqlserver.util.LongDataBuffer;

import java.sql.SQLException;

public class SQLServerDataImage extends BinaryLongData implements SQLServerData,
	SQLServerLongData
{
	public SQLServerDataImage(BaseConnection conn)
	{
		super(conn, 75);
	}

	@Override
	public void readValue(TdsReader tds) throws SQLException
	{
		try
		{
			SQLServerByteOrderedDataReader reader = tds.reader;
			if (fromStream)
			{
				//Drop a buffer left from stream input unless it is reusable.
				if (blobBuffer!=null && !blobBuffer.reusable)
					blobBuffer = null;
				// Clearing the flag means later reads reuse whatever buffer remains instead of
				// dropping it again.
				fromStream = false;
			}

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

				if (blobBuffer == null)
				{
					// A cache size of -1 falls back to 2048 bytes for the new buffer.
					int blobCacheSize = longDataCacheSize;
					if (blobCacheSize==-1)
					{
						blobCacheSize=2048;
					}
					blobBuffer = new LongDataBuffer(blobCacheSize);
				}
				else
					blobBuffer.reset(2);

				// The whole dLen-byte payload is read into the buffer starting at offset 0.
				blobBuffer.readChunk(0, reader, dLen);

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
			short len = reader.readUnsignedByte();
			if (len != 0)
			{
				// Follows readValue's layout so the reader ends at the next column without
				// buffering anything.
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

	@Override
	public void readVariantData(TdsReader tds, int extLengthRead)
		throws SQLException
	{
		throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.",
			"HY000");
	}

	@Override
	public BaseData readLongStream(TdsReader tds, int streamType)
		throws SQLException
	{
		// Stream type 19 keeps the value in this object by buffering it through readValue; any
		// other type builds a separate data value of kind 14 that is given a stream over the
		// bytes.
		if (streamType==19)
		{
			readValue(tds);
			return this;
		}

		try
		{
			SQLServerByteOrderedDataReader reader = tds.reader;
			BaseData data = connection.implConnection.createDataValue(14, TypeInfoImpl.INSTANCE);

			short len = reader.readUnsignedByte();

			if (len == 0)
			{
				data.setNullValue();
			}
			else
			{
				reader.skip(8 + len);
				int dLen = reader.readInt();
				data.setBinaryStream(reader.getBinaryStream(dLen, false));
			}
			return data;
		}
		catch (DriverException err)
		{
			throw connection.getExceptions().wrapException(err);
		}
	}

	@Override
	public void setFromBytes(TdsReader tds, byte[] barray) throws SQLException
	{
		// Both byte-array entry points throw the shared error from SQLServerAbstractLongVarChar.
		throw SQLServerAbstractLongVarChar.bytesNotSupported(tds);
	}

	@Override
	public BaseData readBytes(TdsReader tds, byte[] makeCopy) throws SQLException
	{
		throw SQLServerAbstractLongVarChar.bytesNotSupported(tds);
	}

}
