/*
 * Holds a varchar(max) value decoded into the inherited charStorage. loadStreamValue chooses a
 * decoding path by charset width. For single-byte charsets, appendChunks decodes the wire chunks
 * and decodeAndAppend decodes a byte array slice by slice. Wider charsets go through
 * writeFromStream, which loads charStorage from a codec Reader over an InputStream. copyLongValue
 * does not fill this object; it gives the target value a character stream instead.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.util.CharDecoder;
import adobe.sqlserver.util.CharsetCodec;
import adobe.sqlserver.util.DriverException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

public class SQLServerDataVarCharMax extends SQLServerAbstractLongVarChar
{
    final CharsetCodec codec;

    public SQLServerDataVarCharMax(BaseConnection conn, CharsetCodec codec)
    {
        super(conn, 76);
        this.codec = codec;
    }
    
    public boolean cachesInChunks()
    {
        return true;
    }

    protected void loadStreamValue(TdsReader tdsReader, byte[] value, boolean fromBytes) throws SQLException
    {
        try
        {
            // Releases the previous content first so a new value never mixes with old characters.
            releaseStorage();
            // A result of -1 means NULL; any other value is the byte length used by the multibyte
            // path.
            long dataLength = readLongLength(tdsReader, value, fromBytes);
            if (dataLength != -1)
            {
                isNull = false;
                setLoaded();
                // With one byte per char, a slice or chunk boundary cannot split a character, so
                // each piece decodes on its own. Wider charsets go through a Reader that decodes
                // the whole stream.
                if (codec.getMaxBytesPerChar() == 1)// not a doublebyte charset
                {
                    if (fromBytes)
                        decodeAndAppend(tdsReader, value);
                    else
                        appendChunks(tdsReader);
                }
                else
                {
                    SQLServerByteOrderedDataReader byteReader = tdsReader.reader;
                    writeFromStream(byteReader, value, fromBytes, dataLength);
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

    private void writeFromStream(SQLServerByteOrderedDataReader byteReader,
                                 byte[] value,
                                 boolean fromBytes,
                                 long length) throws DriverException, SQLException
    {
        InputStream stream;
        if (fromBytes)
        {
            stream = new ByteArrayInputStream(value);
        }
        else
        {
            // This stream reads the next length bytes from the reader.
            stream = byteReader.getBinaryStream((int)length, true);
        }
        Reader reader = codec.getReader(stream); // need to convert 2-byte or variant charset to utf-16 java chars
        charStorage.loadFrom(reader);
    }

    private void appendChunks(TdsReader tdsReader) throws SQLException, DriverException
    {
        int bufferSize = 16 * 1024;
        // The 16 KB scratch buffer comes from the session rather than being allocated per value.
        byte buffer[] = tdsReader.session.getByteBuffer(bufferSize);

        SQLServerByteOrderedDataReader byteReader = tdsReader.reader;

        // for each chunk
        for (int chunkLength = byteReader.readInt(); chunkLength != 0; chunkLength = byteReader.readInt())
        {
            // Each chunk starts with an int length, and a zero length ends the loop; every chunk
            // is decoded and appended using the scratch buffer.
            charStorage.loadFromProvider(byteReader, codec, chunkLength, buffer);
        }
    }

    private void decodeAndAppend(TdsReader tdsReader, byte[] value) throws SQLException, DriverException
    {
        int bufferSize = 16 * 1024;
        char charBuffer[] = tdsReader.session.getCharBuffer(bufferSize);
        // decode this buffer and append it to the char cache
        CharDecoder decoder = codec.createDecoder();
        int bytesDecoded = 0;
        int offs = 0;
        int bytesRead = 0;
        // A 40,000-byte array is decoded in slices of 16384, 16384 and 7232 bytes.
        int totalLength = value.length;

        do
        {
            // decode the chunk into charBuffer
            int chunkLength = Math.min(bufferSize, totalLength);
            // bytesDecoded stays 0, so each slice decodes into the start of charBuffer and
            // overwrites the previous slice once that slice has been appended.
            int charsDecoded = decoder.decode(value, offs, chunkLength, charBuffer, bytesDecoded, chunkLength, false);
            
            // append charBuffer to charStorage
            charStorage.append(charBuffer, bytesDecoded, charsDecoded);
            offs += chunkLength;
            totalLength -= chunkLength;
        } while (totalLength > 0);

        // A final call with no input and the end flag true closes the decoder.
        decoder.decode(null, 0, 0, null, 0, 0, true);
    }

    protected void copyLongValue(TdsReader tdsReader,
                             byte[] value,
                             boolean fromBytes,
                             BaseData target,
                             long length) throws DriverException, SQLException
    {
        // A length of -1 marks NULL.
        if (length == -1)
        {
            target.setNullValue();
        }
        else
        {
            if (fromBytes)
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(value);
                target.setCharacterStream(codec.getReader(bais));
            }
            else
            {
                SQLServerByteOrderedDataReader byteReader = tdsReader.reader;
                // Uses the same shared codec switch as SQLServerDataVarChar, so the character
                // stream decodes with this column's charset before the UCS-2 codec is restored.
                byteReader.codec = codec;
                target.setCharacterStream(byteReader.getCharacterStream((int)length, true));
                byteReader.codec = tdsReader.session.ucs2Charset;
            }
        }

    }
}
