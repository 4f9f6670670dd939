package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.UtilDebug;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Turns a blob into an InputStream.
 */
public class BlobInputStream extends InputStream
{

	private static String footprint = "$Revision$";

	/**
	 * Blob positions are 1-based, so the stream starts at 1 and reaches end of stream once
	 * position exceeds length.
	 */
	private long position; // current InputStream read position
	private long markPosition;

	// The underlying Blob accessor the bytes are read from.
	private ObjectSource blob;

	// The underlying Blob implementation.
	private BlobImpl source;

	private long length;

	BaseExceptions exceptions;

	public boolean freeBlobOnClose;

	public BlobInputStream(BlobImpl source, ObjectSource blob, BaseExceptions exceptions) throws SQLException {
		UtilDebug.check("Must supplay a BaseImplBlob derivative", blob != null);
		UtilDebug.check("Must supply an exception generator", exceptions != null);

		this.position = 1;
		this.markPosition = -1;
		this.source = source;
		this.blob = blob;
		this.length = blob.getLength();

		this.exceptions = exceptions;
	}

	/**
	 * Read a single byte.  This just reads 1 byte into a buffer and returns it as an unsigned integer.
	 */
	@Override
	public int read() throws IOException {
		byte[] oneByte = new byte[1];
		if(this.position > length) {
			return -1;
		}
		try {
			int gotten = blob.readBytes(oneByte, 0, position, 1);
			if(gotten == 0) {
				return -1;
			} else {
				position++;
				// Masking makes byte 0xFF return 255 rather than -1, which would read as end of
				// stream.
				return oneByte[0] & 0xFF;
			}
		} catch(SQLException e) {
			// InputStream methods may only throw IOException, so only the message is carried over.
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Read a block of bytes.  The buffersize is the length of the byte array.
	 */
	@Override
	public int read(byte b[]) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte b[], int firstByte, int buffersize) throws IOException
	{
		if(this.position > length) {
			return -1;
		}
		// Nothing asked, nothing read: not the end of the stream (readAllBytes asks so).
		if(buffersize == 0) {
			return 0;
		}

		// Bytes left from position through the end, for example length 10 and position 4 gives 7.
		long available = length - (this.position - 1);
		// The request is clamped only when the remainder fits in an int; a larger remainder leaves
		// it unchanged.
		if(available < Integer.MAX_VALUE) {
			int availInt = (int) available;
			if(buffersize > availInt)
				buffersize = availInt;
		}

		try {
			int gotten = blob.readBytes(b, firstByte, this.position, buffersize);

			if(gotten == 0) {
				return -1;
			} else {
				position += gotten;
				return gotten;
			}
		} catch (SQLException ex) {
			throw new IOException (ex.getMessage());
		}
	}

	@Override
	public void close() throws IOException
	{
		try
		{
			// The blob is closed only when this flag is set; otherwise it stays open for its
			// owner.
			if (freeBlobOnClose)
				blob.close();
		}
		catch (SQLException e)
		{
			throw new IOException (e.getMessage());
		}
	}

	@Override
	public boolean markSupported()
	{
		return true;
	}

	@Override
	public void mark(int readlimit)
	{
		// readlimit is ignored because bytes are reread from the blob by position.
		markPosition = position;
	}

	@Override
	public void reset() throws IOException
	{
		if (-1 == markPosition)
			throw new IOException();

		position = markPosition;
	}
}
