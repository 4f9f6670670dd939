/*
 * Gives the bytes of one segment of a RandomAccessFile: length bytes starting at offset. Reads go
 * one byte at a time. The file is sought to offset only while position is 0, so the file pointer
 * must not be moved by others between calls. close, mark and reset do nothing, and marking is
 * reported as unsupported.
 */
package adobe.sqlserver.jdbc.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.sql.SQLException;

// Reads a segment of the given length from a RandomAccessFile, starting at offset.
class FileSegmentInputStream extends InputStream implements LongDataStream {
  /**  Revision string containing the revision number and current branch/tag name */
  private static String footprint = "$Revision$";

  long position;
  long offset;
  long length;
  RandomAccessFile file;
  
  protected FileSegmentInputStream(RandomAccessFile reader,long offset,long length) {
    
    this.file = reader;
    this.offset = offset;
    this.length = length;
    this.position = 0;
  }

  public int available() throws IOException {
    // Bytes left in the segment, cast to int.
    return (int)(length - position);
  }

  public void close() throws IOException {

  }

  public void validate() throws SQLException {
    
  }
  
  public synchronized void mark(int readlimit) {
  } 
  
  public boolean markSupported() {
    return false;
  }

  public int read() throws IOException {

    // Seeks only before the first byte; later reads rely on the file pointer staying where the
    // last read left it.
    if (position == 0)
      file.seek(offset);

    if (position == length)
      return -1;
    else
    {
      // Masking gives 0 to 255, so only end of segment returns -1.
      int value = file.readByte() & 0xFF;
      position++;
      return value;
    }
  }


  public int read(byte[] b) throws IOException {
    int bufferPosition = 0;
    int byteRead = 0;
    // Fills b byte by byte until it is full or the segment ends; returns the count, or -1 when no
    // byte was read.
    for (int i = 0; i < b.length && byteRead > -1; i++) {
      byteRead = read();
      if (byteRead != -1) {
        b[i] = (byte)byteRead;
        bufferPosition++;
      }
    }

    return bufferPosition != 0?bufferPosition:-1;
  }

  public int read(byte[] b, int off, int len) throws IOException {

    int total = 0;
    int byteRead = 0;

    for (int i = 0; i < len && byteRead > -1; i++) {
      byteRead = read();
      if (byteRead != -1) {
        b[off + i] = (byte)byteRead;
        total++;
      }
    }

    return total == 0?-1:total;
  }  

  public synchronized void reset() throws IOException {
  }

  public long skip(long n) throws IOException {

    // Clips the skip to what is left: length 100, position 90 and n 50 skip 10.
    long len = length - position;

    if (n > len)
      n = len;

    if (position == 0)
      file.seek(offset);

    // The count goes to skipBytes as an int, and position advances by the bytes it actually
    // skipped.
    int skipped = file.skipBytes((int)n);
    position += skipped;

    return skipped;
  }

}
