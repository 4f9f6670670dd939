package adobe.sqlserver.jdbc.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * This is a wrapper for a Reader that holds Lob data or simple character
 * data. It checks that the amount of data read matches the declared length.
 */

public class LobCharReader extends Reader {

    /**
     * Revision information.
     */
    private static String footprint = "$Revision$";

    Reader reader;

    boolean closed;

    long position;
    long length;
    long markPosition;

    /**
     * Monitor for all reads, marks, resets and closes. It is the connection when there is one, so
     * this reader is serialized with other users of that connection.
     */
    Object lock;
    BaseConnection connection;

    /**
     * A hard cap on characters returned. It is checked before the declared-length check, so
     * stopping here never raises the length error.
     */
    public long maxPosition = Long.MAX_VALUE;

    BaseExceptions exceptions;

    boolean checkOnRead = true;
    adobe.sqlserver.util.LongDataBuffer buffer;

    /**
     * Create a new LobCharReader, which processes a stream (Reader) that
     * contains character data and ensures that the length of the data fits the
     * declared length. If the length is wrong, reading throws an IOException.
     *
     * @param reader
     *            This is the character data stream
     *
     * @param length
     *            This is the declared length of this character data, or -1 if
     *            it is not known
     *
     * @param connection
     *            This is the connection used as lock and for state checks; it
     *            may be null
     *
     * @param exceptions
     *            This is used to build the error messages
     */
    public LobCharReader(Reader reader, long length, BaseConnection connection, BaseExceptions exceptions) {
        this.reader = reader;
        this.exceptions = exceptions;
        this.length = length;
        this.position = 0;
        this.closed = false;
        this.connection = connection;

        if (connection != null) {
            this.lock = connection;
        } else {
            this.lock = this;
        }
    }

    /**
     * Turns off the open-state check on reads, reset and skip.
     */
    void disableChecks() {
        this.checkOnRead = false;
    }

    /**
     * This checks if the LobCharReader or its connection is no longer usable.
     * If so it will throw an exception.
     *
     * @throws IOException
     *             if the reader is closed, or the connection has no
     *             implementation or is in state 1.
     */
    void checkOpen() throws IOException {
        // A connection whose implementation is missing, or whose state is 1, makes the reader
        // unusable even if it was not closed.
        if (closed || (connection != null && ((connection.implConnection == null)
                || (connection.implConnection.state == 1)))) {
            throw new IOException(exceptions.createException(6009).getMessage());
        }
    }


    /*
     * Sets the connection and uses it as the lock.
     *
     * @param the connection to set
     */
    void setConnection(BaseConnection connection) {
        this.connection = connection;
        this.lock = connection;
    }

    @Override
    public void close() throws IOException {
        synchronized (lock) {

            // Close runs only once. closed is set before the buffer is released, so a failed
            // release still leaves the reader closed.
            if (!closed) {
                reader.close();

                closed = true;

                if (buffer != null) {
                    try {
                        buffer.dispose(true);
                        buffer = null;
                    } catch (adobe.sqlserver.util.DriverException e) {
                        // keep closing even if releasing the buffer fails.
                    }
                }
            }
        }
    }

    @Override
    public synchronized void mark(int lim) throws IOException {
        synchronized (lock) {
            if (!closed) {
                reader.mark(lim);
                markPosition = position;
            }
        }
    }

    @Override
    public boolean markSupported() {
        synchronized (lock) {
            if (!closed) {
                return reader.markSupported();
            } else {
                return false;
            }
        }
    }

    @Override
    public int read() throws IOException {
        synchronized (lock) {
            if (checkOnRead) {
                checkOpen();
            }

            // At the cap, -1 is returned without touching the underlying reader or checking the
            // length.
            if (position == maxPosition) {
                return -1;
            }

            int ret = reader.read();
            // position counts every char returned, so maxPosition holds whatever the length.
            if (ret != -1) {
                ++position;
            }

            // A length of -1 means unknown, and no length check is made. Otherwise, reading past
            // the declared length fails, and so does reaching the end before it.
            if (length != -1) {
                boolean err = false;
                if (ret != -1) {
                    if (position > length) {
                        err = true;
                    }
                } else {
                    if (position != length) {
                        err = true;
                    }
                }
                if (err) {
                    throw new IOException(exceptions.messages.getInstance().formatMessage(6031, null));
                }
            }

            return ret;
        }
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        synchronized (lock) {
            if (checkOnRead) {
                checkOpen();
            }

            if (position == maxPosition) {
                return -1;
            }

            // Checks the caller's array before len is shortened to the cap.
            if ((cbuf.length - off) < len) {
                throw new IOException(exceptions.createException(6065).getMessage());
            }

            if (position + len > maxPosition) {
                // The difference is smaller than len here, so the cast cannot overflow.
                len = (int) (maxPosition - position);
            }

            int ret = reader.read(cbuf, off, len);
            // position counts characters returned, whatever the length.
            if (ret != -1) {
                position += ret;
            }

            if (length != -1) {
                boolean err = false;
                if (ret != -1) {
                    if (position > length) {
                        err = true;
                    }
                } else {
                    if (position != length) {
                        err = true;
                    }
                }
                if (err) {
                    throw new IOException(exceptions.messages.getInstance().formatMessage(6031, null));
                }
            }
            return ret;
        }
    }

    @Override
    public int read(char[] cbuf) throws IOException {
        synchronized (lock) {
            // The lock is re-entrant, so taking it again inside read is allowed.
            return read(cbuf, 0, cbuf.length);
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        synchronized (lock) {
            if (checkOnRead) {
                checkOpen();
            }

            reader.reset();
            // Counting restarts from the marked offset after a reset.
            position = markPosition;
        }
    }

    @Override
    public long skip(long skipLen) throws IOException {
        synchronized (lock) {
            if (checkOnRead) {
                checkOpen();
            }

            // Skipped characters advance position, so they are counted against the
            // declared length, and never past maxPosition.
            if (skipLen > maxPosition - position)
                skipLen = maxPosition - position;
            long skipped = reader.skip(skipLen);
            position += skipped;
            return skipped;
        }
    }

    public long length() {
        return length;
    }

    /**
     * Loads the length only when it is unknown. A known length is returned as is.
     */
    public long ensureLength() throws SQLException {
        if (length == -1) {
            loadLength();
        }
        return length;
    }

    /**
     * Drains the whole reader into a buffer, then replaces the reader with one over that buffer.
     * The buffer is released on close.
     */
    public long loadLength() throws SQLException {

        try {
            InputStream is = new adobe.sqlserver.util.ReaderInputStream(reader);

            buffer = new adobe.sqlserver.util.LongDataBuffer(2048);

            long pos = 0;
            byte[] holder = new byte[1024];
            int read = 0;

            while (read != -1) {
                read = is.read(holder);
                if (read != -1) {
                    buffer.write(pos, holder, 0, read);
                    pos += read;
                }
            }

            is.close();
            reader.close();

            reader = new adobe.sqlserver.util.BufferInputStream(buffer.getInputStream());
            // The drained data is counted at two bytes per character. For example, 2048 bytes give
            // a length of 1024.
            length = pos / 2;

        } catch (IOException e) {
            throw exceptions.wrapException(e);
        } catch (adobe.sqlserver.util.DriverException e) {
            throw exceptions.wrapException(e);
        }
        return length;
    }

}
