package adobe.sqlserver.jdbc.base;

import java.sql.SQLException;

/**
 * Used to process large character streams while observing a
 * maximum value of chars to be read/written.
 */
public class ChunkedCharStream extends DelegatingClob {

    static private String footprint = "$Revision$";
    
    /**
     * Maximum chars passed to the delegate per call. It must be positive, or the loops below never
     * make progress.
     */
    private int chunkSize;

    /**
     * Creates a new ChunkedCharStream
     *
     * @param chunkSize maximum number of chars to be processed per I/O block
     * @param delegate underlying storage wrapped by this object
     */
    public ChunkedCharStream(int chunkSize,
                             CharSource delegate,
                             BaseExceptions exceptions) {
        super(delegate, exceptions);
        this.chunkSize = chunkSize;
    }

    /**
     * Retrieves a character substring from storage.
     *
     * @param buffer character array used for reading
     * @param bufferOffset offset within buffer
     * @param offset absolute offset within storage
     * @param length number of chars to be read
     * @return number of chars read
     * @throws SQLException required by JDBC
     */
    @Override
    public int readSubstring(char[] buffer, int bufferOffset, long offset, int length)
        throws SQLException {
        // The request is split into delegate calls of at most chunkSize chars. For example, length
        // 10000 with chunkSize 4096 gives calls of 4096, 4096 and 1808.
        int remaining = length;
        while (remaining > 0) {
            int thisReadLen = chunkSize;
            if (remaining < thisReadLen) {
                thisReadLen = remaining;
            }
            // Positions advance by the count the delegate reports, so a short read is continued
            // from where it stopped.
            int read = delegate.readSubstring(buffer, bufferOffset, offset, thisReadLen);
            remaining -= read;
            bufferOffset += read;
            offset += read;
        }
        // Returns the requested length rather than a sum of delegate counts.
        return length;
    }

    /**
     * Writes a character substring to storage in chunks.
     *
     * @param offset absolute offset within storage
     * @param buffer buffer containing substring to be replaced
     * @param bufferOffset offset within buffer
     * @param length length of substring in chars
     * @return number of chars replaced
     * @throws SQLException required by JDBC
     */
    @Override
    public int writeSubstring(long offset, char[] buffer, int bufferOffset, int length)
        throws SQLException
    {
        int remaining = length;
        int maxWriteLen = chunkSize;
        while (remaining > 0) {
            int thisWriteLen = maxWriteLen;
            if (remaining < thisWriteLen) {
                thisWriteLen = remaining;
            }
            // Same chunking as readSubstring. A short write resumes at the next unwritten char.
            int written = delegate.writeSubstring(offset, buffer, bufferOffset, thisWriteLen);
            remaining -= written;
            bufferOffset += written;
            offset += written;
        }
        return length;
    }

    /**
     * Always returns 0.
     *
     * @return 0
     */
    @Override
    public long getStateSize() {
        return 0;
    }
}
