/*
 * Holds one 16-byte SQL Server uniqueidentifier value and renders it as 36-character hyphenated
 * hex text. The value is filled either from a TDS stream, through readValue or readVariantData, or
 * from a byte array through setFromBytes; each fills the inherited data buffer and sets length and
 * isNull. getString, getStringValue and getObject all build their text through formatGuid, which
 * reuses one char buffer per instance. getBytes and copyData return the raw bytes in stored order,
 * without the byte swapping that formatGuid applies to the first three groups.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseExceptions;
import adobe.sqlserver.jdbc.base.BinaryData;
import adobe.sqlserver.util.CharsetCodec;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

public class SQLServerDataUniqueIdentifier extends BinaryData implements SQLServerData
{
    /**
     * Raw GUID size in bytes, passed to the superclass constructor; formatGuid reads indexes 0 to
     * 15 of data.
     */
    static final int byteLength = 16;
    
    /**
     * 32 hex digits plus 4 hyphens.
     */
    static final int textLength = 36;
    
    /**
     * Allocated on the first formatGuid call and reused after that; every call overwrites all 36
     * positions before copying them into a new String.
     */
    char[] textBuffer;
    
    /**
     * Uppercase table, so formatted GUIDs use A-F rather than a-f.
     */
    static final char[] HEX_DIGITS = {
                                      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
                                   };

    public SQLServerDataUniqueIdentifier(BaseConnection conn)
    {
        super(conn, 151, byteLength);        
    }

    public void readValue(TdsReader tdsReader) throws SQLException
    {
        try
        {
            SQLServerByteOrderedDataReader byteReader = tdsReader.reader;
            // One-byte length prefix where zero marks SQL NULL; on NULL, data and length keep
            // their previous contents.
            short dataLength = byteReader.readUnsignedByte();
            if (dataLength != 0)
            {
                byteReader.readBytes(data, 0, dataLength);
                length = dataLength;
                isNull = false;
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

    /**
     * Consumes the same length-prefixed layout as readValue without changing any state, so the
     * reader moves on to the next column.
     */
    public void skipValue(TdsReader tdsReader) throws SQLException
    {
        try
        {
            SQLServerByteOrderedDataReader byteReader = tdsReader.reader;
            short dataLength = byteReader.readUnsignedByte();
            if (dataLength != 0)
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
     * sql_variant path: the caller supplies the length, no prefix is read, and the value is never
     * NULL here.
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

    /**
     * Returns a new array holding the first length bytes, so callers cannot alter the internal
     * buffer.
     */
    public byte[] copyData() throws SQLException
    {
        byte ret[] = new byte[length];
        System.arraycopy(data, 0, ret, 0, length);
        return ret;
    }

    public byte[] getBytes(int maxLength, CharsetCodec codec, BaseExceptions exceptions) throws SQLException
    {
        byte ret[] = null;
        if (isNull) return ret;
        try
        {
            int passedLength = maxLength;
            int copyLength = length;
            // maxLength -1 means no limit; with length 16 and maxLength 10, only the first 10
            // stored bytes are returned.
            if(passedLength != -1 && copyLength > passedLength)
               copyLength = passedLength;
            
            ret = new byte[copyLength];
            System.arraycopy(data, 0, ret, 0, copyLength);

            return ret;
        }
        catch (Exception e)
        {
            // SQLExceptions pass through unchanged; any other failure becomes driver error 6024.
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw exceptions.createException(6024);
        }
    }

    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        String ret = null;
        if (isNull) return ret;
        try
        {
            // Truncation applies to the formatted text, so maxLength 8 returns only the first
            // group of eight hex digits.
            ret = formatGuid();
            if(maxLength != -1){
               if(ret.length() > maxLength){
                  return ret.substring(0,maxLength);
               }
            }
            return ret;
        }
        catch (Exception e)
        {
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw exceptions.createException(6024);
        }
    }
    
    /**
     * Unlike getObject, this does not check isNull and formats whatever bytes are in the buffer.
     */
    public String getStringValue() throws SQLException
    {
        return formatGuid();
    }    

    public Object getObject() throws SQLException
    {
        if (isNull)
            return null;
        return formatGuid();
    }
    
    // the first three groups are stored little-endian, the rest in byte order
    private String formatGuid(){
        
       byte[] guidArray = data;
        
       if(null == textBuffer)
          textBuffer = new char[textLength];
        
       // Bytes 3 down to 0 form the first group, each byte giving its high nibble and then its low
       // nibble; data starting 0x78 0x56 0x34 0x12 prints as 12345678. The & 0x0F mask undoes sign
       // extension of negative bytes, keeping each index in the range 0-15.
       textBuffer[0] = HEX_DIGITS[guidArray[3] >> 4 & 0x0F];
       textBuffer[1] = HEX_DIGITS[guidArray[3] & 0x0F];
       textBuffer[2] = HEX_DIGITS[guidArray[2] >> 4 & 0x0F];
       textBuffer[3] = HEX_DIGITS[guidArray[2] & 0x0F];
       textBuffer[4] = HEX_DIGITS[guidArray[1] >> 4 & 0x0F];
       textBuffer[5] = HEX_DIGITS[guidArray[1] & 0x0F];
       textBuffer[6] = HEX_DIGITS[guidArray[0] >> 4 & 0x0F];
       textBuffer[7] = HEX_DIGITS[guidArray[0] & 0x0F];
       textBuffer[8] = '-';
       // The second group swaps bytes 5 and 4 in the same way.
       textBuffer[9] = HEX_DIGITS[guidArray[5] >> 4 & 0x0F];
       textBuffer[10] = HEX_DIGITS[guidArray[5] & 0x0F];
       textBuffer[11] = HEX_DIGITS[guidArray[4] >> 4 & 0x0F];
       textBuffer[12] = HEX_DIGITS[guidArray[4] & 0x0F];
       textBuffer[13] = '-';
       // The third group swaps bytes 7 and 6.
       textBuffer[14] = HEX_DIGITS[guidArray[7] >> 4 & 0x0F];
       textBuffer[15] = HEX_DIGITS[guidArray[7] & 0x0F];
       textBuffer[16] = HEX_DIGITS[guidArray[6] >> 4 & 0x0F];
       textBuffer[17] = HEX_DIGITS[guidArray[6] & 0x0F];
       textBuffer[18] = '-';
       // From byte 8 onward the bytes print in stored order: bytes 8-9 form the fourth group and
       // bytes 10-15 form the last group of twelve digits.
       textBuffer[19] = HEX_DIGITS[guidArray[8] >> 4 & 0x0F];
       textBuffer[20] = HEX_DIGITS[guidArray[8] & 0x0F];
       textBuffer[21] = HEX_DIGITS[guidArray[9] >> 4 & 0x0F];
       textBuffer[22] = HEX_DIGITS[guidArray[9] & 0x0F];
       textBuffer[23] = '-';
       textBuffer[24] = HEX_DIGITS[guidArray[10] >> 4 & 0x0F];
       textBuffer[25] = HEX_DIGITS[guidArray[10] & 0x0F];
       textBuffer[26] = HEX_DIGITS[guidArray[11] >> 4 & 0x0F];
       textBuffer[27] = HEX_DIGITS[guidArray[11] & 0x0F];
       textBuffer[28] = HEX_DIGITS[guidArray[12] >> 4 & 0x0F];
       textBuffer[29] = HEX_DIGITS[guidArray[12] & 0x0F];
       textBuffer[30] = HEX_DIGITS[guidArray[13] >> 4 & 0x0F];
       textBuffer[31] = HEX_DIGITS[guidArray[13] & 0x0F];
       textBuffer[32] = HEX_DIGITS[guidArray[14] >> 4 & 0x0F];
       textBuffer[33] = HEX_DIGITS[guidArray[14] & 0x0F];
       textBuffer[34] = HEX_DIGITS[guidArray[15] >> 4 & 0x0F];
       textBuffer[35] = HEX_DIGITS[guidArray[15] & 0x0F];
    
       return new String(textBuffer);
    }

    /**
     * An empty array counts as NULL just like null; unlike the varbinary type, the data buffer is
     * not resized here.
     */
    public void setFromBytes(TdsReader reader, byte[] value) throws SQLException
    {
        if (null == value || value.length == 0)
        {
            isNull = true;
        }
        else
        {
            System.arraycopy(value, 0, data, 0, value.length);    
            length = value.length;
            isNull = false;
        }
    }
}
