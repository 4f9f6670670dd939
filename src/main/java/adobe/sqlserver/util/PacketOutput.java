package adobe.sqlserver.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Collects the packets of a message in memory and passes them to the socket on flush, so a
 * packet header can still be filled in once its packet is complete.
 */
public class PacketOutput implements UtilDataConsumer
{
	private Socket socket;

	private boolean tcpNoDelay;

	private OutputStream out;

	private byte[] buffer = new byte[0];

	private int count;

	/**
	 * Set when a flush has passed bytes on since the last call of clearSent.
	 */
	private boolean sent;

	/**
	 * Sets the socket written on the next flush; tcpNoDelay is applied to it then.
	 */
	public void setSocket(Socket socket, boolean tcpNoDelay)
	{
		this.socket = socket;
		this.tcpNoDelay = tcpNoDelay;
		out = null;
	}

	/**
	 * Sizes the buffer for size bytes; it grows beyond that when a write needs more.
	 */
	public void setBufferSize(int size)
	{
		if (size > buffer.length)
		{
			byte[] larger = new byte[size];
			System.arraycopy(buffer, 0, larger, 0, count);
			buffer = larger;
		}
	}

	@Override
	public void writeByte(byte value) throws DriverException
	{
		if (count == buffer.length)
			setBufferSize(Math.max(count * 2, 512));
		buffer[count++] = value;
	}

	@Override
	public void writeBytes(byte[] data, int offset, int length) throws DriverException
	{
		if (count + length > buffer.length)
			setBufferSize(Math.max(count * 2, count + length));
		System.arraycopy(data, offset, buffer, count, length);
		count += length;
	}

	/**
	 * Overwrites a byte already written, such as a length in a packet header.
	 */
	public void putByte(int position, byte value)
	{
		buffer[position] = value;
	}

	@Override
	public int getPosition() throws DriverException
	{
		return count;
	}

	/**
	 * Cuts what is buffered back to size bytes.
	 */
	@Override
	public void setSize(int size) throws DriverException
	{
		if (size < count)
			count = size;
	}

	@Override
	public void flush() throws DriverException
	{
		try
		{
			if (out == null)
			{
				socket.setTcpNoDelay(tcpNoDelay);
				out = socket.getOutputStream();
			}
			if (count > 0)
			{
				out.write(buffer, 0, count);
				sent = true;
			}
			out.flush();
			count = 0;
		}
		catch (IOException e)
		{
			count = 0;
			throw new DriverException(1003, e.getMessage());
		}
	}

	public boolean hasSent()
	{
		return sent;
	}

	public void clearSent()
	{
		sent = false;
	}
}
