package adobe.jdbc.sqlserver.tds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes bytes on to the socket's stream; in packet mode (the TLS handshake of the login) it
 * collects them and on flush sends them as pre-login packets (type 18), each with its 8-byte
 * header, the last one marked end of message.
 */
public class OutputPacketStream extends OutputStream
{
	private static final int PACKET_SIZE = 4096;

	private final OutputStream out;

	private boolean writePacketMode;

	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	public OutputPacketStream(OutputStream out)
	{
		this.out = out;
	}

	public void setWritePacketMode(boolean writePacketMode)
	{
		this.writePacketMode = writePacketMode;
	}

	@Override
	public void write(int b) throws IOException
	{
		if (writePacketMode)
			pending.write(b);
		else
			out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		if (writePacketMode)
			pending.write(b, off, len);
		else
			out.write(b, off, len);
	}

	@Override
	public void flush() throws IOException
	{
		if (pending.size() > 0)
		{
			byte[] data = pending.toByteArray();
			pending.reset();
			byte[] header = new byte[TdsConstants.HEADER_SIZE];
			int packetNumber = 0;
			for (int offset = 0; offset < data.length;)
			{
				int size = Math.min(PACKET_SIZE - header.length, data.length - offset);
				int length = size + header.length;
				header[0] = TdsConstants.PACKET_PRELOGIN;
				header[1] = (byte) (offset + size == data.length ? TdsConstants.STATUS_EOM : 0);
				header[2] = (byte) (length >> 8);
				header[3] = (byte) length;
				header[6] = (byte) ++packetNumber;
				out.write(header);
				out.write(data, offset, size);
				offset += size;
			}
		}
		out.flush();
	}

	@Override
	public void close() throws IOException
	{
		out.close();
	}
}
