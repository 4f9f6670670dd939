/*
 * Collects bytes in an array that is swapped for a larger copy when a write would not fit, via
 * append from other arrays or readFrom draining an InputStream.
 */
package adobe.sqlserver.jdbc.base;

import java.io.IOException;
import java.io.InputStream;

/**
 * ByteBuf is a growable byte buffer
 *
 */
final class ByteBuf
{
    private static String footprint = "$Revision$";

    byte bytes[];
    int capacity;
    int count;
    byte scratch[];
    
    ByteBuf()
    {
        this(CharBuf.DEFAULT_SIZE);
    }

    ByteBuf(int size)
    {
        // Zero or negative sizes fall back to CharBuf.DEFAULT_SIZE.
        if (size <= 0)
            size = CharBuf.DEFAULT_SIZE;
        
        this.bytes = new byte[size];
        this.capacity = size;
        this.count = 0;

        this.scratch = new byte[size];
    }

    void clear()
    {
        count = 0;
    }

    void close()
    {
        bytes = null;
    }
    
    /**
     * Returns the live array, which is usually longer than the data; read only the first
     * getLength() bytes.
     */
    byte[] getBytes()
    {
        return bytes;
    }
    
    int getLength()
    {
        return count;
    }
    
    void setLength(int len)
    {
        count = len;
    }

    ByteBuf append(byte[] src, int start, int length)
    {
        if (src == null)
            return this;
            
        if (length == 0)
            return this;

        // grow if needed
        if (capacity < count + length)
            grow(length);
        
        // Example: count 65530 plus length 10 grows capacity 65536 to 65540.
        System.arraycopy(src, start, bytes, count, length);
        count += length;
        return this;
    }

    /**
     * Reads until read returns -1 or 0, growing by 65536 when full; a 100000-byte stream starting
     * at capacity 65536 ends at capacity 131072.
     */
    ByteBuf readFrom(InputStream is) throws IOException
    {
        for (int lim;;)
        {
            // grow if needed
            if ((lim = capacity - count) == 0)
                grow(65536);

            // fill up buffer until the end of the stream
            if ((lim = is.read(bytes, count, capacity - count)) <= 0)
                break;

            count += lim;
        }

        return this;
    }

    private void grow(int extra)
    {
        int newcap = count + extra;
        byte[] b = new byte[newcap];
        System.arraycopy(bytes, 0, b, 0, count);
        bytes = b;
        capacity = newcap;
    }
}
