package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsChannel;
import adobe.jdbc.sqlserver.tds.TdsConstants;
import adobe.sqlserver.util.CharsetCodec;
import adobe.sqlserver.util.DriverException;
import adobe.sqlserver.util.Ucs2CharsetCodec;
import adobe.sqlserver.util.UtilDataProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.Socket;

/**
 * Reads one reply message of the server at a time: the TDS packets of the message (8-byte header,
 * status 0x01 on the last one, big-endian length) are read from the socket as the values are,
 * so a value may span packets. Values are little-endian; strings are decoded with the reader's
 * codec, the UCS-2 codec unless a caller sets a column's.
 */
public class SQLServerByteOrderedDataReader implements UtilDataProvider
{
	/** No message is being read; readToken reports the end. */
	private static final int NO_MESSAGE = 0;

	/** A reply is expected; its first packet is read when a value is. */
	private static final int PENDING = 1;

	private static final int READING = 2;

	/** The codec of the strings and characters read. */
	public CharsetCodec codec;

	private final Ucs2CharsetCodec ucs2;

	private final TdsChannel channel;

	private final int replyBufferSize;

	private Socket socket;

	private InputStream in;

	private final byte[] header = new byte[TdsConstants.HEADER_SIZE];

	/** The unread data of the current message is buffer[position..limit). */
	private byte[] buffer;

	private int position;

	private int limit;

	private boolean lastPacket;

	private int state = NO_MESSAGE;

	/**
	 * @param replyBufferSize the initial size of the reply buffer in bytes, the channel's packet
	 *            size when not positive
	 */
	public SQLServerByteOrderedDataReader(TdsChannel channel, Socket socket, int replyBufferSize, Ucs2CharsetCodec codec)
	{
		this.channel = channel;
		this.socket = socket;
		this.replyBufferSize = replyBufferSize;
		this.ucs2 = codec;
		this.codec = codec;
	}

	public void setSocket(Socket socket)
	{
		this.socket = socket;
		in = null;
	}

	//
	// Messages and packets
	//

	/**
	 * Reads the first packet of the next message now; the rest of the current one is dropped.
	 */
	public void readPacket() throws DriverException
	{
		releaseMessage();
		state = READING;
		lastPacket = false;
		readNextPacket();
	}

	/**
	 * Waits for the reply to the request just sent and reads its first packet, so that the wait
	 * for the server is spent while the request may still be cancelled.
	 */
	public void beginResponse() throws DriverException
	{
		readPacket();
	}

	/**
	 * Expects the next message of the same reply, such as the one that acknowledges a cancel.
	 */
	public void waitForNextMessage() throws DriverException
	{
		beginResponse();
	}

	/**
	 * Prepares a new request, sent later: the codec goes back to UCS-2 and a reply is expected,
	 * its first packet read with the first value.
	 */
	public void reset()
	{
		codec = ucs2;
		state = PENDING;
		position = limit = 0;
	}

	/**
	 * Drops the unread rest of the current message, reading its remaining packets.
	 */
	public void releaseMessage() throws DriverException
	{
		if (state == READING)
		{
			while (!lastPacket)
			{
				position = limit = 0;
				readNextPacket();
			}
		}
		state = NO_MESSAGE;
		position = limit = 0;
	}

	/**
	 * True when the channel is free of this reader's message: none is being read, or the one
	 * being read is now all in this reader's buffer (its packets still to come are read in here,
	 * so its values stay readable while another request uses the channel). False while a reply is
	 * expected but none of it was read.
	 */
	public boolean isMessageComplete() throws DriverException
	{
		while (state == READING && !lastPacket)
			readNextPacket();
		return state != PENDING;
	}

	/**
	 * Before the rest of a reply is skipped, the UCS-2 codec is put back, since a column read that
	 * was cut short may have left the column's codec set.
	 */
	public void prepareSkip()
	{
		codec = ucs2;
	}

	/**
	 * Frees the buffer; the socket belongs to the channel.
	 */
	public void close()
	{
		state = NO_MESSAGE;
		position = limit = 0;
		buffer = null;
	}

	private InputStream input() throws DriverException
	{
		if (in == null)
		{
			try
			{
				in = socket.getInputStream();
			}
			catch (IOException e)
			{
				throw new DriverException(1003, e.getMessage());
			}
		}
		return in;
	}

	private void readFully(byte[] bytes, int offset, int length) throws DriverException
	{
		InputStream stream = input();
		try
		{
			while (length > 0)
			{
				int n = stream.read(bytes, offset, length);
				if (n < 0)
					throw new DriverException(1001, true);
				offset += n;
				length -= n;
			}
		}
		catch (IOException e)
		{
			throw new DriverException(1003, e.getMessage());
		}
	}

	/**
	 * Appends the data of the next packet of the message to the buffer.
	 */
	private void readNextPacket() throws DriverException
	{
		readFully(header, 0, TdsConstants.HEADER_SIZE);
		int size = (((header[2] & 0xff) << 8) | (header[3] & 0xff)) - TdsConstants.HEADER_SIZE;
		if (size < 0)
			throw new DriverException(1001, true);
		lastPacket = (header[1] & 1) != 0;
		if (buffer == null)
			buffer = new byte[replyBufferSize > 0 ? replyBufferSize : channel.packetSize];
		if (position > 0)
		{
			System.arraycopy(buffer, position, buffer, 0, limit - position);
			limit -= position;
			position = 0;
		}
		if (limit + size > buffer.length)
		{
			byte[] larger = new byte[Math.max(limit + size, buffer.length * 2)];
			System.arraycopy(buffer, 0, larger, 0, limit);
			buffer = larger;
		}
		readFully(buffer, limit, size);
		limit += size;
	}

	/**
	 * Makes count bytes of the message available; false when the message ends before.
	 */
	private boolean fill(int count) throws DriverException
	{
		if (state == PENDING)
		{
			state = READING;
			lastPacket = false;
			position = limit = 0;
			readNextPacket();
		}
		while (limit - position < count)
		{
			if (state != READING || lastPacket)
				return false;
			readNextPacket();
		}
		return true;
	}

	private void need(int count) throws DriverException
	{
		if (!fill(count))
			throw new DriverException(1001, true);
	}

	//
	// Tokens
	//

	/**
	 * The next token byte, or 0 at the end of the message.
	 */
	public byte readToken() throws DriverException
	{
		if (!fill(1))
			return 0;
		return buffer[position++];
	}

	/**
	 * Whether the byte at the given distance ahead (1 = the next one) is one of tokens.
	 */
	public boolean peekTokenIn(int distance, byte[] tokens) throws DriverException
	{
		if (!fill(distance))
			return false;
		byte value = buffer[position + distance - 1];
		for (int i = 0; i < tokens.length; i++)
		{
			if (tokens[i] == value)
				return true;
		}
		return false;
	}

	public boolean nextTokenIs(byte token) throws DriverException
	{
		return fill(1) && buffer[position] == token;
	}

	public void unreadByte(byte value)
	{
		if (position == 0)
		{
			if (buffer == null)
				buffer = new byte[channel.packetSize];
			if (limit == buffer.length)
			{
				byte[] larger = new byte[buffer.length * 2];
				System.arraycopy(buffer, 0, larger, 0, limit);
				buffer = larger;
			}
			System.arraycopy(buffer, 0, buffer, 1, limit);
			limit++;
			position = 1;
		}
		buffer[--position] = value;
	}

	public void unreadShort(int value)
	{
		unreadByte((byte) (value >> 8));
		unreadByte((byte) value);
	}

	//
	// Values
	//

	public byte readByte() throws DriverException
	{
		need(1);
		return buffer[position++];
	}

	public short readUnsignedByte() throws DriverException
	{
		return (short) (readByte() & 0xff);
	}

	public short readShort() throws DriverException
	{
		need(2);
		short value = (short) ((buffer[position] & 0xff) | (buffer[position + 1] << 8));
		position += 2;
		return value;
	}

	public int readUnsignedShort() throws DriverException
	{
		return readShort() & 0xffff;
	}

	public short readShortBigEndian() throws DriverException
	{
		need(2);
		short value = (short) ((buffer[position] << 8) | (buffer[position + 1] & 0xff));
		position += 2;
		return value;
	}

	public int readInt() throws DriverException
	{
		need(4);
		int value = (buffer[position] & 0xff) | ((buffer[position + 1] & 0xff) << 8)
				| ((buffer[position + 2] & 0xff) << 16) | (buffer[position + 3] << 24);
		position += 4;
		return value;
	}

	public long readUnsignedInt() throws DriverException
	{
		return readInt() & 0xffffffffL;
	}

	public int readIntBigEndian() throws DriverException
	{
		need(4);
		int value = (buffer[position] << 24) | ((buffer[position + 1] & 0xff) << 16)
				| ((buffer[position + 2] & 0xff) << 8) | (buffer[position + 3] & 0xff);
		position += 4;
		return value;
	}

	public long readLong() throws DriverException
	{
		long low = readUnsignedInt();
		return low | ((long) readInt() << 32);
	}

	public float readFloat() throws DriverException
	{
		return Float.intBitsToFloat(readInt());
	}

	public double readDouble() throws DriverException
	{
		return Double.longBitsToDouble(readLong());
	}

	/**
	 * Reads length bytes, across packets where needed.
	 */
	@Override
	public int readBytes(byte[] bytes, int offset, int length) throws DriverException
	{
		int done = 0;
		while (done < length)
		{
			if (position == limit)
				need(1);
			int n = Math.min(limit - position, length - done);
			System.arraycopy(buffer, position, bytes, offset + done, n);
			position += n;
			done += n;
		}
		return length;
	}

	public void skip(int length) throws DriverException
	{
		while (length > 0)
		{
			if (position == limit)
				need(1);
			int n = Math.min(limit - position, length);
			position += n;
			length -= n;
		}
	}

	/**
	 * length bytes decoded with the reader's codec.
	 */
	public String readString(int length) throws DriverException
	{
		return readString(length, false);
	}

	/**
	 * length bytes decoded as UCS-2 when unicode is set, else with the reader's codec.
	 */
	public String readString(int length, boolean unicode) throws DriverException
	{
		need(length);
		String value = (unicode ? ucs2 : codec).decode(buffer, position, length);
		position += length;
		return value;
	}

	/**
	 * Decodes length bytes with the reader's codec into chars and returns the count of chars.
	 */
	public int readChars(int length, char[] chars) throws DriverException
	{
		need(length);
		int count = codec.decode(buffer, position, length, chars, 0);
		position += length;
		return count;
	}

	/**
	 * The bytes of a value, read from the message as the stream is read: length bytes, or with
	 * plp the chunks of a PLP value (each led by its 4-byte length, up to a zero-length one).
	 */
	public InputStream getBinaryStream(int length, boolean plp)
	{
		return new ValueStream(length, plp);
	}

	/**
	 * The characters of a value as getBinaryStream reads its bytes, decoded with the reader's
	 * current codec.
	 */
	public Reader getCharacterStream(int length, boolean plp)
	{
		return codec.getReader(getBinaryStream(length, plp));
	}

	private class ValueStream extends InputStream
	{
		private final boolean plp;

		private long left;

		private boolean done;

		ValueStream(int length, boolean plp)
		{
			this.plp = plp;
			left = plp ? 0 : Math.max(length, 0);
		}

		@Override
		public int read(byte[] bytes, int offset, int length) throws IOException
		{
			if (length == 0)
				return 0;
			try
			{
				if (!done && left == 0)
				{
					if (plp)
					{
						left = readUnsignedInt();
						done = left == 0;
					}
					else
						done = true;
				}
				if (done)
					return -1;
				int n = (int) Math.min(left, length);
				readBytes(bytes, offset, n);
				left -= n;
				return n;
			}
			catch (DriverException e)
			{
				throw new IOException(e.getMessage(), e);
			}
		}

		@Override
		public int read() throws IOException
		{
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
		}
	}
}
