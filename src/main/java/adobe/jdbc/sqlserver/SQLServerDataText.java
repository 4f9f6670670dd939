/*
 * Reads a text column whose wire form is a one-byte text-pointer length, where zero means NULL,
 * then that many pointer bytes plus an eight-byte timestamp, then a four-byte data length and the
 * encoded bytes. readValue decodes those bytes with the column's charset into a reusable
 * BlockCharStorage. It uses one bulk load for single-byte or fixed-width charsets and a buffered
 * decode loop for other charsets. readLongStream instead returns a separate data value holding the
 * decoded string, and skipValue walks the same framing without decoding.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.BlockCharStorage;
import adobe.sqlserver.jdbc.base.TypeInfoImpl;
import adobe.sqlserver.util.CharDecoder;
import adobe.sqlserver.util.CharsetCodec;
import adobe.sqlserver.util.DriverException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

///
/// Handles the TDS text type, whose data has a four-byte length.
//

public class SQLServerDataText extends SQLServerAbstractLongVarChar 
{
	/**
	 * This is the charset of the column's bytes; it is fixed at construction and used by every
	 * decode path here.
	 */
	final CharsetCodec columnEncoding;
	
	public SQLServerDataText(BaseConnection con, CharsetCodec c)
	{
		super(con, 73);
		columnEncoding = c;
	}

	@Override
	public void readValue(TdsReader tr) throws SQLException
	{
		try
		{
			SQLServerByteOrderedDataReader r = tr.reader;

			// This is the size of the timestamp that follows the text pointer; it is skipped
			// together with the pointer.
			int ampCount = 8;

			// This runs before the length is read, so storage from the previous value is released
			// even when this one is NULL.
			releaseStorage();

			// Get the pointer length...
			short len = r.readUnsignedByte();

			if (len != 0)
			{
			    isNull = false;

			    // skip ptr + timestamp
			    r.skip(len + ampCount);

				// Four-byte length of the data that follows.
				int originalLength = r.readInt();

				if (charStorage == null)
				{
				    int size = longDataCacheSize;
				    // A value of -1 means no cache size is set, and the block size then falls back
				    // to 2048.
				    if (size == -1)
				    {
				        size = 2048;
				    } 
				    charStorage = new BlockCharStorage(size, connection.getExceptions());
				}
				else
				{
				    // An existing store is reopened rather than reallocated, so it is reused
				    // across rows.
				    charStorage.open();
				}

				fromReader = true;

				boolean useStream = columnEncoding.isFixedWidth();
				boolean magicIsEnabled = columnEncoding.getMaxBytesPerChar() == 1;

				// Single-byte or fixed-width charsets go to loadFromProvider in one call with the
				// byte count; every other charset goes through the decoder loop below.
				if (magicIsEnabled || useStream)
				{
				    // The buffers are borrowed from the session instead of being allocated for
				    // each value.
				    byte[] useBuff = tr.session.getByteBuffer(16384);
				    charStorage.loadFromProvider(r, columnEncoding, originalLength, useBuff);
				}
				else
				{
				    InputStream byteReader = r.getBinaryStream(originalLength, false);
				    CharDecoder d = columnEncoding.createDecoder();

				    byte[] bytePtr = tr.session.getByteBuffer(16384);

				    char[] buff = tr.session.getCharBuffer(16384);

				    try
				    {
				        int byteCount = byteReader.read(bytePtr, 0, 16384);
				        // Each pass reads up to 16384 bytes and decodes them into at most 16384
				        // chars. The false flag marks that more input may follow, and the final
				        // call with true ends the input.
				        while (byteCount != -1)
				        {				
				            int charCount = d.decode(bytePtr, 0, byteCount, buff, 0, 16384, false);
				            charStorage.append(buff, 0, charCount);
				        	byteCount = byteReader.read(bytePtr, 0, 16384);
				        }
				        // There might be some trail bytes.
				        d.decode(null, 0, 0, null, 0, 0, true);
				    }
				    catch (IOException ioe)
				    {
				    	throw connection.getExceptions().wrapException(ioe);
				    }
				}
			}
			else
			{
				isNull = true;
            }
		}
		catch (DriverException e)
		{
			throw connection.getExceptions().wrapException(e);
		}
	}

	@Override
	public BaseData readLongStream(TdsReader tr, int SimpleUDTType) throws SQLException
	{
        // Type 20 takes the normal storage path and returns this object itself rather than a new
        // value.
        if (SimpleUDTType == 20)
        {
            readValue(tr);
            return this;
        }
        try
        {
			SQLServerByteOrderedDataReader r = tr.reader;
			// A fresh data value created with type 10 receives the string, so this holder's own
			// storage is left untouched.
			BaseData tmp = connection.implConnection.createDataValue(10, TypeInfoImpl.INSTANCE);

			// Get the pointer length...
			short len = r.readUnsignedByte();

			if (len == 0)
			{
				tmp.setNullValue();
            }
            else
            {
                int ampCount = 8;

                // skip ptr + timestamp, then get the length
                r.skip(len + ampCount);
                int actualLength = r.readInt();

                // Decode with the column encoding, then restore the session encoding.
                r.codec =  columnEncoding;
                // The reader's codec is switched to the column charset only for this one
                // readString call.
                tmp.setValue(r.readString(actualLength, false));
                r.codec = tr.session.ucs2Charset;
            }

            return tmp;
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
			SQLServerByteOrderedDataReader r = tr.reader;

			int ampCount = 8;
			short len = r.readUnsignedByte();
			if (len != 0)
			{
				// skip ptr + timestamp
				r.skip(len + ampCount);

				// This local only sizes the skip and sets no field.
				int dataLength = r.readInt();
				// Skip the data's
				r.skip(dataLength);
			}
		}
		catch (DriverException e)
		{
			throw connection.getExceptions().wrapException(e);
		}
	}
}
