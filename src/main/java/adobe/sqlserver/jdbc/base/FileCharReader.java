package adobe.sqlserver.jdbc.base;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Reads characters from a byte region of a RandomAccessFile. limit and position count bytes, and
 * each character takes two of them.
 */
class FileCharReader extends Reader implements ValidatedLob {

    /**
     * Revision information.
     */
    private static String footprint = "$Revision$";

    RandomAccessFile file;
    long limit;
    long offset;
    long position;

    /**
     * Opens a java.io.Reader that reads characters from a region of the given
     * file.
     *
     * @param file
     *            the file to read from
     * @param offset
     *            the offset from the beginning of the file where the data
     *            starts
     * @param limit
     *            the length in bytes of the data
     */
    protected FileCharReader(RandomAccessFile file, long offset, long limit) {
        this.file = file;
        this.offset = offset;
        this.limit = limit;
        position = 0;
    }

    public int available() throws IOException {
        // Returns the bytes left in the region, not the characters left.
        return (int) (limit - position);
    }

    @Override
    public void close() throws IOException {
        // Nothing to close here.
    }

    @Override
    public void validate() throws SQLException {
        // Nothing to validate.
    }

    @Override
    public synchronized void mark(int readahead) {
        // Marking is not supported.
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        int ret;

        // The file is positioned at offset only on the first read. Later reads rely on the file
        // pointer staying where the previous readChar left it.
        if (position == 0) {
            file.seek(offset);
        }
        // If we have exhausted what we can read
        if (position == limit) {
            ret = -1;
        } else {
            ret = file.readChar();
            // each character takes two bytes
            position += 2;
        }
        return ret;
    }

    /**
     * Reads one character at a time until len characters are read or the data
     * ends.
     */
    @Override
    public int read(char[] dest, int off, int len) throws IOException {
        int oldChar = 0;
        int rlen = 0;
        int roff = 0;

        // Stops at the first -1, so end of data is never read twice in one call.
        while (roff < len && oldChar > -1) {
            oldChar = read();
            if (oldChar != -1) {
                dest[off + roff] = (char) oldChar;
                rlen += 1;
            }
            roff += 1;
        }

        // A call that stores no characters returns -1. This includes a call with len 0.
        return rlen == 0 ? -1 : rlen;
    }

    @Override
    public synchronized void reset() throws IOException {
        // Marking is not supported, so there is nothing to reset to.
    }

}
