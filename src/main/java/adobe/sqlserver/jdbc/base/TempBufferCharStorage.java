package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.CharsetUtil;
import adobe.sqlserver.util.DriverException;
import adobe.sqlserver.util.LongDataBuffer;
import adobe.sqlserver.util.UtilTempBuffer;

import java.io.Reader;
import java.sql.SQLException;

/**
 * Utility class to manage use of UtilTempBuffer that
 * expects character data. Supplies necessary translation between
 * physical byte storage and logical character storage.
 */
public class TempBufferCharStorage 
    extends CharSource 
{
    static private String footprint = "$Revision$";
    /**
     * Holds each char as two bytes, high byte first. A 1-based char offset N lives at byte (N - 1)
     * * 2.
     */
    private UtilTempBuffer buffer;

    /**
     * Creates a new class instance
     *
     * @param buffer buffer used to hold temporary data
     */
    public TempBufferCharStorage (BaseExceptions exceptions, UtilTempBuffer buffer) throws SQLException {
        super(exceptions);
        this.buffer = buffer;
    }

    public TempBufferCharStorage (BaseExceptions exceptions, Reader reader) throws SQLException {
        super(exceptions);
        try {
            this.buffer = new LongDataBuffer(2, 16);
            final int blocksize = 1024;
            char [] chars = new char[blocksize];
            // Twice the char block, because every char becomes two bytes.
            byte [] bytes = new byte[blocksize * 2];
            int charsRead = reader.read(chars);
            long offset = 0;
            for (; charsRead != -1; ) {
                int idx = 0;
                for (int i = 0; i < charsRead; ) {
                    // High byte first, so 'A' (0x0041) is stored as 0x00, 0x41.
                    bytes[idx++] = (byte)((chars[i] >>> 8) & 0xff);
                    bytes[idx++] = (byte)((chars[i++] >>> 0) & 0xff);
                }
                buffer.write(offset, bytes, 0, idx);
                // The offset counts bytes, not chars.
                offset += idx;
                charsRead = reader.read(chars);
            }
        }
        catch (Exception e) {
            // Any failure while reading or storing, including IOException from the reader, is
            // wrapped as SQLException.
            throw exceptions.wrapException(e);
        }
    }

    /**
     * Data Buffer can accept writes
     *
     * @return true
     */
    @Override
    public boolean isWritable() {
        return true;
    }

    /**
     * Locate offset of a character substring within storage.
     *
     * @param substring string to locate
     * @param offset character number at which to start search
     * @return absolute offset of first instance of substring
     *         within storage or -1 if not found.
     * @throws SQLException if errors occur doing search
     */
    @Override
    public long position(String substring, long offset)
        throws SQLException {
        // The search runs in byte offsets. The 1-based char offset 1 maps to byte 0, and maxOff is
        // the end of the data in bytes.
        long maxOff = getLength() * 2;
        long curOff = (offset - 1) * 2;
        long sublen = substring.length();
        long i = 0;
        byte[] readBytes = new byte[2];
        long startOff = curOff;
        try {
            // An empty substring skips the loop and returns offset unchanged.
            while (i < sublen) {
                // Reaching the end while matching means no further match is possible.
                if (curOff == maxOff) {
                    return -1;
                }
                char curChar = substring.charAt((int)i++);
                buffer.readBytes(curOff, readBytes, 0, 2);
                curOff += 2;
                if (curChar != (char)(((readBytes[0] & 0xff) << 8) + ((readBytes[1] & 0xff) << 0))) {
                    // Starting match failed so reset to beginning.
                    i = 0;
                    // On a mismatch, scanning restarts one char after the previous candidate
                    // start, looking for the next occurrence of the first char. i is left at 1
                    // because that char has then already matched.
                    char firstChar = substring.charAt((int)i++);
                    // Advance to next char in original search string.
                    curOff = startOff + 2;
                    do {
                        // Search starting from next char for another instance
                        // of that char.
                        if (curOff >= maxOff) {
                            return -1;
                        }
                        buffer.readBytes(curOff, readBytes, 0, 2);
                        curOff += 2;
                    } while (firstChar != (char)(((readBytes[0] & 0xff) << 8) + ((readBytes[1] & 0xff) << 0)));
                    startOff = curOff - 2;
                }
            }
        }
        catch (Exception e) {
            throw exceptions.wrapException(e);
        }

        // Converts back to a 1-based char position: byte 6 becomes char 4.
        return startOff / 2 + 1;
    }

    /**
     * Reads byte offset based on character offset
     * and returns resulting character string.
     *
     * @param buffer buffer used for reading data
     * @param bufferOffset offset within buffer
     * @param offset offset of substring within storage
     * @param length length of substring in characters
     * @return number of chars read/copied
     * @throws SQLException if errors are encountered
     */
    @Override
    public int readSubstring(char[] buffer,
                 int bufferOffset,
                 long offset,
                 int length)
        throws SQLException
    {
        try {
            // Sized for the whole request. Near the end of the data fewer bytes come back, and
            // fewer chars are returned.
            byte[] bytes = new byte[length * 2];
            // The 1-based char offset 3 maps to byte 4.
            int bytesRead = this.buffer.readBytes(2 * (offset - 1),
                                            bytes,
                                            0,
                                            2 * length);
            for (int i = 0; i < bytesRead; i += 2) {
                buffer[bufferOffset++] = (char)
                    ((((bytes[i] & 0xff) << 8) |
                      (bytes[i+1] & 0xff)));
            }
            return bytesRead / 2;
        }
        catch (Exception e) {
            throw exceptions.wrapException(e);
        }
    }

    /**
     * Writes a substring of characters to storage.
     * Must correctly handle data type translation.
     *
     * @param offset absolute offset within storage
     * @param buffer buffer containing data to be written
     * @param bufferOffset offset within buffer
     * @param length number of characters to write
     * @throws SQLException if errors occur translating data
     *
     * @return number of characters written
     */
    @Override
    public int writeSubstring(long offset,
                 char[] buffer,
                 int bufferOffset,
                 int length)
        throws SQLException
    {
        try {
            byte[] bytes = CharsetUtil.charsToBytes(buffer,
                                                        bufferOffset,
                                                        length);
            int bytesWritten = this.buffer.write((offset - 1) * 2,
                                          bytes,
                                          0,
                                          bytes.length);
            // The byte count is halved back to chars, matching the two-bytes-per-char layout.
            return bytesWritten / 2;
        }
        catch (DriverException e) {
            throw exceptions.wrapException(e);
        }
    }

    /**
     * Sets size of storage.
     *
     * @param length new size (in chars)
     * @throws SQLException if errors occur setting size
     */
    @Override
    public void truncate(long length)
        throws SQLException {
        try {
            // The length in chars is doubled to bytes.
            buffer.truncate(length * 2);
        }
        catch (DriverException e) {
            throw exceptions.wrapException(e);
        }
    }

    /**
     * Returns storage size in characters (as opposed to bytes).
     * 
     * @throws SQLException if errors occur computing size
     * @return reported size of character data in storage
     */
    @Override
    public long getLength()
        throws SQLException {
        // Two bytes per char, so the byte size is halved.
        return buffer.getLength() / 2;
    }

    /**
     * Closes underlying storage and performs any other
     * necessary cleanup.
     *
     * @throws SQLException if errors occur during close
     */
    @Override
    public void close()
        throws SQLException {
        try {
             buffer.dispose(true);
        }
        catch (DriverException e) {
            throw exceptions.wrapException(e);
        }
    }
}
