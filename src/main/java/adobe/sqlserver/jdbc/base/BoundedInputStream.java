/*
 * Wraps an InputStream so that reads stop at a byte limit and, when a length is declared (anything
 * but -1), fail with message 6031 if the stream gives more bytes than declared or ends short. Each
 * operation locks on the connection when there is one, otherwise on the stream itself. Unless
 * disableChecks was called, each operation also first checks that the stream and connection are
 * still usable. When the length is unknown, computeLength copies the whole stream into a
 * LongDataBuffer and reads from that buffer from then on; close disposes of that buffer.
 */
package adobe.sqlserver.jdbc.base;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class BoundedInputStream extends InputStream implements LongDataStream {

  /**  Revision string containing the revision number and current branch/tag name */
  private static String footprint = "$Revision$";


  boolean closed = false;
  BaseConnection connection;
  /**
   * Monitor for every operation: the connection when one is given, so reads are serialized with
   * other code that synchronizes on the same connection object.
   */
  Object lock;
  InputStream stream;
  /**
   * Declared byte count, or -1 for unknown; with -1 reads are counted but never checked against a
   * length.
   */
  long streamLength;
  long bytesRead = 0;
  long markPosition;
  public long limit =  Long.MAX_VALUE;
  /**
   * Cleared by disableChecks; while false, no operation calls checkUsable.
   */
  boolean checksEnabled = true;
  adobe.sqlserver.util.LongDataBuffer buffer;
  BaseExceptions exceptions;

  public BoundedInputStream(InputStream stream,long length,BaseConnection connection, BaseExceptions exceptions) {
    this.stream = stream;
    this.exceptions = exceptions;
    this.streamLength = length;
    this.connection = connection;
    this.markPosition = 0;

    if (connection != null)
      lock = connection;
    else
      lock = this;
  }
  
  void disableChecks() {
    checksEnabled = false;
  }

  void checkUsable() throws IOException {
    // Fails with the text of error 6009 when this stream is closed, or when the connection's
    // implConnection is null or in state 1.
    if (closed || (connection != null && (connection.implConnection == null || connection.implConnection.state == 1))) {
      throw new IOException((exceptions.createException(6009).getMessage()));
    }
  }

  public int available() throws IOException {
    synchronized(lock) {
      if (checksEnabled)
        checkUsable();
      return stream.available();
    }
  }

  public void close() throws IOException {
    synchronized(lock) {
      // Closes only once; a failure to dispose of the buffer is ignored, so close still succeeds.
      if (!closed) {
        stream.close();
        closed = true;
        if (buffer != null) {
          try {
            buffer.dispose(true);
            buffer = null;
          }
          catch(adobe.sqlserver.util.DriverException ex) {
            // Ignore
          }
        }
      }
    }
  }

  public void validate() throws SQLException {

  }

  public synchronized void mark(int readlimit) {
    synchronized(lock) {
      if (!closed) {
        stream.mark(readlimit);
        // Remembers the count at the mark so reset can put bytesRead back to it.
        markPosition = bytesRead;
      }
    }
  }

  public boolean markSupported() {
    synchronized (lock) {
      return !closed ? stream.markSupported() : false;
    }
  }

  public int read() throws IOException {
    synchronized(lock) {
      if (checksEnabled)
        checkUsable();

      // Once the limit is reached, end of stream is reported without reading the underlying
      // stream.
      if(bytesRead == limit)
        return -1;

      int byteRead = stream.read();

      // Example with a declared length of 3: a fourth byte makes bytesRead 4 > 3, and an end after
      // 2 bytes leaves bytesRead 2 != 3; both throw IOException 6031.
      if (streamLength != -1) {
        boolean invalidLength = false;
        if (byteRead != -1) {
          bytesRead++;
          if(bytesRead > streamLength)
            invalidLength = true;
        }
        else {
          if (bytesRead != streamLength)
            invalidLength = true;
        }

        if (invalidLength) {
          BaseMessages bm = exceptions.messages;
          throw new IOException(BaseMessages.getInstance().formatMessage(6031,null));
        }
      }
      else {
        if (byteRead > -1)
          bytesRead++;
      }

      return byteRead;
    }
  }

  public int read(byte[] b) throws IOException {
    synchronized(lock) {
      return read(b, 0, b.length);
    }
  }

  public int read(byte[] b, int off, int len) throws IOException {
    synchronized(lock) {
      if (checksEnabled)
        checkUsable();

      if(bytesRead >= limit)
        return -1;

      // The requested span must fit in b after off; otherwise error 6065 is thrown as an
      // IOException.
      if (b.length -  off < len) {
        throw new IOException(exceptions.createException(6065).getMessage());
      }

      // Clips the request to the limit: limit 10, bytesRead 8, len 5 gives len 2.
      if (bytesRead + len > limit)
        len = (int)(limit - bytesRead);

      int total = stream.read(b, off, len);

      if (streamLength != -1) {
        boolean invalidLength = false;
        if (total != -1) {
          bytesRead += total;
          if(bytesRead > streamLength)
            invalidLength = true;
        }
        else {
          if (bytesRead != streamLength)
            invalidLength = true;
        }

        if (invalidLength) {
          BaseMessages bm = exceptions.messages;
          throw new IOException(BaseMessages.getInstance().formatMessage(6031,null));
        }
      }
      else {
        if (total > -1)
          bytesRead += total;
      }

      return total;
    }
  }

  public synchronized void reset() throws IOException {
    synchronized(lock) {
      if (checksEnabled)
        checkUsable();

      stream.reset();
      // The count goes back with the stream, so the length check stays in step after a reset.
      bytesRead = markPosition;
    }
  }

  public long skip(long n) throws IOException {
    synchronized(lock) {
      if (checksEnabled)
        checkUsable();

      // Clips the skip to the bytes left before the limit.
      if (n > limit - bytesRead)
        n = limit - bytesRead;
      long skipped = stream.skip(n);
      bytesRead += skipped;
      return skipped;
    }
  }

  public long length() {
    return streamLength;
  }

  public long computeLength() throws SQLException {
    // Only an unknown length (-1) is worked out by reading; a declared length is returned as is.
    if (streamLength == -1) {
      bufferStream();
    }
    return streamLength;
  }

  // Copies the whole stream into a buffer to determine its length.
  public long bufferStream() throws SQLException {
    try {
      buffer = new adobe.sqlserver.util.LongDataBuffer(2048);

      streamLength = 0;
      int byteRead = 0;

      byte[] b = new byte[1024];
      int offset = 0;

      // Copies in 1024-byte chunks, writing each at the running total, so streamLength ends as the
      // full byte count. The original stream is then closed and replaced by the buffer's stream.
      while (byteRead != -1) {
        byteRead = stream.read(b);
        if (byteRead != -1) {
          buffer.write(streamLength,b, offset, byteRead);
          streamLength += byteRead;
        }

      }
      stream.close();

      stream = buffer.getInputStream();
    }
    catch (IOException e) {
      throw exceptions.wrapException(e);
    }
    catch (adobe.sqlserver.util.DriverException ex) {
      throw exceptions.wrapException(ex);
    }
    return streamLength;
  }
}
