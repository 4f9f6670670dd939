package adobe.sqlserver.util;

import java.nio.charset.StandardCharsets;

/**
 * The UCS-2 codec of the protocol: two bytes a char, low byte first.
 */
public class Ucs2CharsetCodec extends CharsetCodec
{
	/**
	 * Reused by decode(byte[], int, int) for the short strings of the protocol.
	 */
	private char[] scratch;

	public Ucs2CharsetCodec()
	{
		super(StandardCharsets.UTF_16LE);
	}

	/**
	 * Prepares the scratch buffer of the codec for a new session.
	 */
	public void initialize()
	{
		scratch = new char[256];
	}

	@Override
	public boolean isFixedWidth()
	{
		return true;
	}

	@Override
	public int getMaxBytesPerChar()
	{
		return 2;
	}

	@Override
	public String decode(byte[] bytes, int offset, int length) throws DriverException
	{
		int count = length / 2;
		char[] chars = (scratch != null && scratch.length >= count) ? scratch : new char[count];
		return new String(chars, 0, decode(bytes, offset, length, chars, 0));
	}

	@Override
	public int decode(byte[] bytes, int offset, int length, char[] chars, int charsOffset) throws DriverException
	{
		int count = length / 2;
		for (int i = 0; i < count; i++, offset += 2)
			chars[charsOffset + i] = (char) ((bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8));
		return count;
	}
}
