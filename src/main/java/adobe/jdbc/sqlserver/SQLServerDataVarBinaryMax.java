/*
 * Holds a varbinary(max) value in a chunked LongDataBuffer. readValue parses the stream layout: an
 * 8-byte total length where -1 means NULL, then chunks that each start with an int length, ending
 * at a zero length. setFromBytes fills the same buffer from an array in slices of 16 KB.
 * readLongStream (for subtypes other than 19) and readBytes do not touch this object; they return
 * a separate value of type 14 that wraps a stream. Before refilling, readValue and setFromBytes
 * both drop a buffer left over from a stream value unless that buffer is marked reusable.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.BinaryLongData;
import adobe.sqlserver.jdbc.base.TypeInfoImpl;
import adobe.sqlserver.util.DriverException;
import adobe.sqlserver.util.LongDataBuffer;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;

public class SQLServerDataVarBinaryMax extends BinaryLongData implements
                                                              SQLServerData,
                                                              SQLServerLongData
{
    public SQLServerDataVarBinaryMax(BaseConnection conn, int defaultCacheSize)
    {
        super(conn, defaultCacheSize);
    }

    public void readValue(TdsReader tdsReader) throws SQLException
    {
        try
        {
            SQLServerByteOrderedDataReader byteReader = tdsReader.reader;
            // A buffer from an earlier stream value is discarded unless it is reusable, so a fresh
            // one is allocated below. fromStream is then cleared because the new content is
            // buffered.
            if (fromStream && null != blobBuffer){
               if(!blobBuffer.reusable){
                  blobBuffer = null;
                  }
               }
            fromStream = false;

            // The 8-byte total length only signals NULL; the chunk loop relies on each chunk's own
            // length prefix.
            if (byteReader.readLong() == -1L)
                isNull = true;
            else
            {
                isNull = false;
                if (null == blobBuffer)
                {
                    // A cache size of -1 means unset and falls back to 2048 bytes. useLargeCache
                    // overrides either value with maxCacheBytes.
                    int tempCacheSize = longDataCacheSize;
                    if (longDataCacheSize == -1)
                            
                        tempCacheSize = 2048;                    

                    if (useLargeCache){
                       tempCacheSize = maxCacheBytes;
                       }

                    blobBuffer = new LongDataBuffer(tempCacheSize);
                } else
                   blobBuffer.reset(2);   

                // highest known chunk begin address
                long nextOffs = 0;

                // for each chunk
                for (int chunkLength = byteReader.readInt(); chunkLength != 0; chunkLength = byteReader.readInt())
                {
                    // read the chunk into blobBuffer
                    nextOffs += blobBuffer.readChunk(nextOffs, byteReader, chunkLength);
                }
            }
        }
        catch (DriverException e)
        {
            throw connection.getExceptions().wrapException(e);
        }
    }

    public void skipValue(TdsReader tdsReader) throws SQLException
    {
        SQLServerAbstractLongVarChar.skipData(tdsReader, connection);
    }

    public BaseData readLongStream(TdsReader tdsReader, int subType) throws SQLException
    {
        // Subtype 19 loads into this object. Any other subtype gets a new value whose binary
        // stream reads the next subDataLength bytes straight from the reader instead of buffering
        // them.
        if (subType == 19)
        {
            readValue(tdsReader);
            return this;
        }
        try
        {
            SQLServerByteOrderedDataReader byteReader = tdsReader.reader;
            BaseData decoded = connection.implConnection.createDataValue(14, TypeInfoImpl.INSTANCE);

            long subDataLength = byteReader.readLong();

            if (subDataLength == -1)            
                decoded.setNullValue();
            else
            {
                decoded.setBinaryStream(byteReader.getBinaryStream((int)subDataLength, true));
            }

            return decoded;
        }
        catch (DriverException e)
        {
            throw connection.getExceptions().wrapException(e);
        }
    }

    public void readVariantData(TdsReader tdsReader, int dataLength) throws SQLException
    {
        // varbinary(max) values are read only through readValue or readLongStream, so this method
        // always throws.
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.",
                "HY000");
    }

    // set to true to set the initial buffer size to maxCacheBytes which is larger than the default cacheSize..
    private boolean useLargeCache = false;
    
    /**
     * 2 MiB, or 2,097,152 bytes. Only readValue uses it; setFromBytes always starts from
     * longDataCacheSize or 2048.
     */
    private final int maxCacheBytes = 2 * 1024 * 1024;

    /**
     * Uses the same rules as readValue for discarding a stream buffer and for sizing a new one.
     */
    public void setFromBytes(TdsReader reader, byte[] value) throws SQLException
    {
        if (fromStream && null != blobBuffer){
           if(!blobBuffer.reusable){
              blobBuffer = null;
              }
           }
        fromStream = false;

        if (null == value)
        {
            isNull = true;
        }
        else
        {
            try
            {
                isNull = false;
                if (null == blobBuffer)
                {                    
                    int tempCacheSize = longDataCacheSize;
                    if (longDataCacheSize == -1)
                            
                        tempCacheSize = 2048;     
                    
                    blobBuffer = new LongDataBuffer(tempCacheSize);
                }  else {
                    blobBuffer.reset(2);
                    }

                // highest known chunk begin address
                long nextOffs = 0;

                int bytesRead = 0;
                // A 40,000-byte array is written in slices of 16384, 16384 and 7232 bytes. An
                // empty array runs the loop once with a zero-length slice and leaves a non-NULL
                // empty value.
                int totalLength = value.length;
                // for each chunk
                do
                {
                    // write the chunk into blobBuffer
                    int chunkLength = Math.min(16 * 1024, totalLength);
                    // The return value of write advances nextOffs, which serves both as the buffer
                    // address and as the index into value, so both stay in step.
                    nextOffs += blobBuffer.write(nextOffs, value, (int)nextOffs, chunkLength);
                    totalLength -= chunkLength;                    
                } while (totalLength > 0);
            }
            catch (DriverException e)
            {
                throw connection.getExceptions().wrapException(e);
            }
        }
    }

    /**
     * Builds a new stream-backed value from the bytes and leaves this object unchanged.
     */
    public BaseData readBytes(TdsReader reader, byte[] value) throws SQLException
    {
        // Return a new value holding the passed bytes as a stream
        BaseData bd = connection.implConnection.createDataValue(14, TypeInfoImpl.INSTANCE);
        if (null == value)
            bd.setNullValue();
        else
            bd.setBinaryStream(new ByteArrayInputStream(value));

        return bd;
    }

    /**
     * Takes effect only at readValue's next allocation, which happens when no buffer is held.
     */
    public void setUseLargeCache(boolean useLargeCache)
    {
        this.useLargeCache = useLargeCache;
    }

}
