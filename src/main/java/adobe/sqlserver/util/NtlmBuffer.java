package adobe.sqlserver.util;

import java.util.Arrays;

/**
 * A fixed-size byte buffer with a position, holding one NTLM message. Numbers are little-endian,
 * as the protocol has them. Reading or writing past the end is error 1051.
 */
public class NtlmBuffer
{
	private final byte[] bytes;
	private int position;

	/**
	 * A zeroed buffer of length bytes for building a message.
	 */
	public NtlmBuffer(int length)
	{
		bytes = new byte[length];
	}

	/**
	 * A buffer over a received message.
	 */
	public NtlmBuffer(byte[] message)
	{
		bytes = message;
	}

	private int advance(int count) throws DriverException
	{
		if (count < 0 || count > bytes.length - position)
			throw new DriverException(1051);
		int start = position;
		position += count;
		return start;
	}

	public void writeByte(byte value) throws DriverException
	{
		bytes[advance(1)] = value;
	}

	public void writeShort(short value) throws DriverException
	{
		int at = advance(2);
		bytes[at] = (byte) value;
		bytes[at + 1] = (byte) (value >> 8);
	}

	public void writeInt(int value) throws DriverException
	{
		int at = advance(4);
		for (int i = 0; i < 4; i++)
			bytes[at + i] = (byte) (value >> (8 * i));
	}

	public void writeBytes(byte[] value) throws DriverException
	{
		System.arraycopy(value, 0, bytes, advance(value.length), value.length);
	}

	public byte readByte() throws DriverException
	{
		return bytes[advance(1)];
	}

	public short readShort() throws DriverException
	{
		int at = advance(2);
		return (short) ((bytes[at] & 0xff) | (bytes[at + 1] << 8));
	}

	public int readInt() throws DriverException
	{
		int at = advance(4);
		return (bytes[at] & 0xff) | (bytes[at + 1] & 0xff) << 8 | (bytes[at + 2] & 0xff) << 16
				| bytes[at + 3] << 24;
	}

	public byte[] readBytes(int count) throws DriverException
	{
		int at = advance(count);
		return Arrays.copyOfRange(bytes, at, at + count);
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position) throws DriverException
	{
		if (position < 0 || position > bytes.length)
			throw new DriverException(1051);
		this.position = position;
	}

	public int getLength()
	{
		return bytes.length;
	}

	public byte[] toByteArray()
	{
		return bytes.clone();
	}
}
