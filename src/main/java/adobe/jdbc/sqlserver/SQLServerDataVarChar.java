/*
 * Holds a varchar value decoded into the inherited char buffer through the column's charset codec.
 * One constructor takes the size from typeInfo.getScale() and builds the codec from the
 * connection's codec context; the other takes both directly. The reader-based paths switch the
 * shared reader to the column codec and afterwards restore the session's UCS-2 codec.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.CharData;
import adobe.sqlserver.jdbc.base.TypeInfo;
import adobe.sqlserver.util.CharsetCodec;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

public class SQLServerDataVarChar extends CharData implements SQLServerData
{
    CharsetCodec codec;

    SQLServerDataVarChar(BaseConnection conn, TypeInfo typeInfo)
    {
        super(conn, 53, typeInfo.getScale());
        codec = typeInfo.createCodec(conn.getCodecContext());
    }

    public SQLServerDataVarChar(BaseConnection conn, int size, CharsetCodec codec)
    {
        super(conn, 53, size);
        this.codec = codec;
    }

    public void readValue(TdsReader tdsReader) throws SQLException
    {
        try
        {
            SQLServerByteOrderedDataReader byteReader = tdsReader.reader;
            // The prefix is a two-byte unsigned byte count; 65535 marks NULL.
            int dataLength = byteReader.readUnsignedShort(); // get the length of the varchar
            if (dataLength == 65535)
            {
                isNull = true;
            }
            else
            {
                // The reader's codec field is shared by every read on the session. It is switched
                // to this column's charset only for readChars and then set back to the UCS-2 codec
                // that later reads expect.
                byteReader.codec = codec;
                // length holds the number of chars produced, not the dataLength bytes consumed.
                length = byteReader.readChars(dataLength, chars);
                byteReader.codec = tdsReader.session.ucs2Charset;
                isNull = false;
            }
        }
        catch (DriverException e)
        {
            throw connection.getExceptions().wrapException(e);
        }
    }

    public void skipValue(TdsReader tdsReader) throws SQLException
    {
        try
        {
            SQLServerByteOrderedDataReader byteReader = tdsReader.reader;
            // Skips by byte count, so no decoding and no codec switch are needed.
            int dataLength = byteReader.readUnsignedShort(); // get the length of the varchar
            if (dataLength != 65535)
            {
                byteReader.skip(dataLength);
            }
        }
        catch (DriverException e)
        {
            throw connection.getExceptions().wrapException(e);
        }
    }

    /**
     * sql_variant path: the byte count comes from the caller and the same codec switch and restore
     * apply.
     */
    public void readVariantData(TdsReader tdsReader, int dataLength) throws SQLException
    {
        try
        {
            SQLServerByteOrderedDataReader byteReader = tdsReader.reader;
            byteReader.codec = codec;
            length = byteReader.readChars(dataLength, chars);
            byteReader.codec = tdsReader.session.ucs2Charset;
            isNull = false;
        }
        catch (DriverException e)
        {
            throw connection.getExceptions().wrapException(e);
        }
    }

    public void setFromBytes(TdsReader reader, byte[] value) throws SQLException
    {
        try
        {
            if (null == value)
            {
                isNull = true;
            }
            else
            {
                // Decodes straight from the array with the column codec, leaving the reader's
                // codec untouched.
                length = codec.decode(value, 0, value.length, chars, 0);
                isNull = false;
            }
        }
        catch (DriverException e)
        {
            throw connection.getExceptions().wrapException(e);
        }
    }
}
