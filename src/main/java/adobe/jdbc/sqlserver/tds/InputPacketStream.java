package adobe.jdbc.sqlserver.tds;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passes on the socket's bytes; in packet mode (the TLS handshake of the login, which the server
 * sends inside pre-login packets) it drops the 8-byte packet headers and gives the data alone.
 */
public class InputPacketStream extends InputStream
{
	private final InputStream in;

	private boolean readPacketMode;

	/** Data bytes left in the current packet. */
	private int left;

	public InputPacketStream(InputStream in)
	{
		this.in = in;
	}

	public void setReadPacketMode(boolean readPacketMode)
	{
		this.readPacketMode = readPacketMode;
	}

	/**
	 * In packet mode, reads headers until a packet with data: false at the end of the stream.
	 */
	private boolean nextData() throws IOException
	{
		byte[] header = new byte[TdsConstants.HEADER_SIZE];
		while (left == 0)
		{
			for (int read = 0; read < header.length;)
			{
				int n = in.read(header, read, header.length - read);
				if (n < 0)
					return false;
				read += n;
			}
			left = (((header[2] & 0xff) << 8) | (header[3] & 0xff)) - header.length;
		}
		return true;
	}

	@Override
	public int read() throws IOException
	{
		if (!readPacketMode)
			return in.read();
		if (!nextData())
			return -1;
		int b = in.read();
		if (b >= 0)
			left--;
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (!readPacketMode)
			return in.read(b, off, len);
		if (len == 0)
			return 0;
		if (!nextData())
			return -1;
		int n = in.read(b, off, Math.min(len, left));
		if (n > 0)
			left -= n;
		return n;
	}

	@Override
	public int available() throws IOException
	{
		return readPacketMode ? Math.min(left, in.available()) : in.available();
	}

	@Override
	public void close() throws IOException
	{
		in.close();
	}
}
