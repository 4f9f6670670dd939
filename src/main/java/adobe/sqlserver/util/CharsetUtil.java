package adobe.sqlserver.util;

import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * Conversions between chars, bytes and text.
 */
public class CharsetUtil
{
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Encodes chars in the Java charset named charsetName.
	 */
	public static byte[] encode(String charsetName, char[] chars) throws UnsupportedEncodingException
	{
		Charset charset;
		try
		{
			charset = Charset.forName(charsetName);
		}
		catch (IllegalArgumentException e)
		{
			throw new UnsupportedEncodingException(charsetName);
		}
		ByteBuffer buffer = charset.encode(CharBuffer.wrap(chars));
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes;
	}

	/**
	 * The first length bytes as text in the platform's default charset.
	 */
	public static String decode(byte[] bytes, int length)
	{
		return new String(bytes, 0, length, Charset.defaultCharset());
	}

	/**
	 * Two bytes a char, high byte first: 'A' becomes 0x00, 0x41.
	 */
	public static byte[] charsToBytes(char[] chars, int offset, int length)
	{
		byte[] bytes = new byte[length * 2];
		for (int i = 0; i < length; i++)
		{
			char c = chars[offset + i];
			bytes[2 * i] = (byte) (c >> 8);
			bytes[2 * i + 1] = (byte) c;
		}
		return bytes;
	}

	/**
	 * One byte a char, for ASCII streams: a char outside ASCII becomes '?'.
	 */
	public static void copyCharsToBytes(char[] chars, int charsOffset, byte[] bytes, int bytesOffset, int count)
	{
		for (int i = 0; i < count; i++)
			bytes[bytesOffset + i] = toAscii(chars[charsOffset + i]);
	}

	static byte toAscii(int c)
	{
		return (byte) ((c < 0x80) ? c : '?');
	}

	/**
	 * The text as an ASCII stream, one byte a char.
	 */
	public static InputStream toInputStream(String text)
	{
		return new CharacterToAsciiInputStream(new StringReader(text));
	}

	/**
	 * Two upper-case hex digits: 10 gives "0A".
	 */
	public static String toHex(byte value)
	{
		return new String(new char[] { HEX_DIGITS[(value >> 4) & 0xF], HEX_DIGITS[value & 0xF] });
	}

	/**
	 * The first length bytes as hex digits, two a byte.
	 */
	public static String encodeBytes(byte[] bytes, int length)
	{
		StringBuilder text = new StringBuilder(length * 2);
		for (int i = 0; i < length; i++)
			text.append(toHex(bytes[i]));
		return text.toString();
	}
}
