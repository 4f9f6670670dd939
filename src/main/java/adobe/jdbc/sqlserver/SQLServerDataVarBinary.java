/*
 * Holds a varbinary value in the inherited data buffer, with length and isNull. The value is read
 * from a TDS stream with a two-byte length prefix, read as sql_variant data, or copied from a byte
 * array.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BinaryData;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

public class SQLServerDataVarBinary extends BinaryData implements SQLServerData
{
    public SQLServerDataVarBinary(BaseConnection conn, int maxLength)
    {
        super(conn, 164, maxLength);
    }

    public void readValue(TdsReader tdsReader) throws SQLException
    {
        try
        {
            SQLServerByteOrderedDataReader byteReader = tdsReader.reader;
            int dataLength;
            // The prefix is a two-byte unsigned length; 65535 marks NULL, so a length of zero is
            // an empty value that is not NULL.
            dataLength = byteReader.readUnsignedShort();
            if (dataLength == 65535)
            {
                isNull = true;
            }
            else
            {
                byteReader.readBytes(data, 0, dataLength);
                length = dataLength;
                isNull = false;
            }
        }
        catch (DriverException e)
        {
            throw connection.getExceptions().wrapException(e);
        }
    }

    /**
     * Mirrors readValue's prefix handling but only advances the reader.
     */
    public void skipValue(TdsReader tdsReader) throws SQLException
    {
        try
        {
            SQLServerByteOrderedDataReader byteReader = tdsReader.reader;
            int dataLength = byteReader.readUnsignedShort();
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
     * sql_variant path: the caller supplies the length and no NULL marker is read.
     */
    public void readVariantData(TdsReader tdsReader, int dataLength) throws SQLException
    {
        try
        {
            tdsReader.reader.readBytes(data, 0, dataLength);
            length = dataLength;
            isNull = false;
        }
        catch (DriverException e)
        {
            throw connection.getExceptions().wrapException(e);
        }
    }

    public void setFromBytes(TdsReader reader, byte[] value) throws SQLException
    {
        if(null == value){
           isNull = true;
        } else {
           int valueLength = value.length;
           // The buffer grows to fit and never shrinks, so length, not data.length, marks the
           // valid bytes; a 300-byte value replaces a 100-byte buffer with a 300-byte one.
           if(valueLength > data.length)
              data = new byte[valueLength];          

           System.arraycopy(value, 0, data, 0, valueLength);
           length = valueLength;
           isNull = false;
           }        
    }
}
