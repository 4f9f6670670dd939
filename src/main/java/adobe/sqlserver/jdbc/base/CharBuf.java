/*
 * Collects chars in an array that is swapped for a larger copy when a write would not fit, via
 * append from other arrays or readFrom draining a BufferedReader.
 */
package adobe.sqlserver.jdbc.base;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * CharBuf is a growable char buffer
 *
 */
final class CharBuf
{
    private static String footprint = "$Revision$";

    /**
     * Also ByteBuf's fallback size; not final, so reassigning it changes later defaults.
     */
    static int DEFAULT_SIZE = 65536;
    
    char chars[];
    int capacity;
    int count;
    
    CharBuf()
    {
        this(DEFAULT_SIZE);
    }

    CharBuf(int size)
    {
        if (size <= 0)
            size = DEFAULT_SIZE;
        
        this.chars = new char[size];
        this.capacity = size;
        this.count = 0;
    }

    void clear()
    {
        count = 0;
    }

    void close()
    {
        chars = null;
    }
    
    /**
     * Returns the live array, not a copy; only the first getLength() chars are valid.
     */
    char[] getChars()
    {
        return chars;
    }
    
    int getLength()
    {
        return count;
    }
    
    /**
     * Sets count unchecked, so the caller keeps len between 0 and capacity.
     */
    void setLength(int len)
    {
        count = len;
    }

    CharBuf append(char[] src, int start, int length)
    {
        if (src == null)
            return this;
            
        if (length == 0)
            return this;
        
        // grow if needed
        if (capacity < count + length)
            grow(length);
        
        System.arraycopy(src, start, chars, count, length);
        count += length;
        return this;
    }

    /**
     * Stops at the first read returning -1 or 0; a 70000-char reader into a default buffer grows
     * it once, to 131072.
     */
    CharBuf readFrom(BufferedReader reader) throws IOException
    {
        for (int lim;;)
        {
            // grow if needed
            if ((lim = capacity - count) == 0)
                grow(65536);

            // fill up buffer until the end of the stream
            if ((lim = reader.read(chars, count, capacity - count)) <= 0)
                break;

            count += lim;
        }

        return this;
    }

    private void grow(int extra)
    {
        int newcap = count + extra;
        char[] c = new char[newcap];
        System.arraycopy(chars, 0, c, 0, count);
        chars = c;
        capacity = newcap;
    }
}
