package adobe.sqlserver.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Converts between Java chars and the bytes of one character set, such as a column's code page.
 * Bytes that do not map to a char, and chars that do not map to bytes, become the character set's
 * replacement.
 */
public class CharsetCodec
{
	protected final Charset charset;
	private final int maxBytesPerChar;

	public CharsetCodec(Charset charset)
	{
		this.charset = charset;
		this.maxBytesPerChar = (int) Math.ceil(charset.newEncoder().maxBytesPerChar());
	}

	/**
	 * True when every char takes the same number of bytes, getMaxBytesPerChar.
	 */
	public boolean isFixedWidth()
	{
		return maxBytesPerChar == 1;
	}

	public int getMaxBytesPerChar()
	{
		return maxBytesPerChar;
	}

	public String decode(byte[] bytes, int offset, int length) throws DriverException
	{
		return new String(bytes, offset, length, charset);
	}

	/**
	 * Decodes length bytes into chars from charsOffset on, which must have room for them, and
	 * returns the number of chars.
	 */
	public int decode(byte[] bytes, int offset, int length, char[] chars, int charsOffset) throws DriverException
	{
		CharBuffer out = CharBuffer.wrap(chars, charsOffset, chars.length - charsOffset);
		CharsetDecoder decoder = newDecoder();
		decoder.decode(ByteBuffer.wrap(bytes, offset, length), out, true);
		decoder.flush(out);
		return out.position() - charsOffset;
	}

	public byte[] encode(String value) throws DriverException
	{
		return value.getBytes(charset);
	}

	/**
	 * Encodes value and stores the number of bytes in length[0].
	 */
	public byte[] encode(String value, int[] length) throws DriverException
	{
		byte[] bytes = encode(value);
		length[0] = bytes.length;
		return bytes;
	}

	/**
	 * A decoder for bytes that arrive in pieces, which may split a char.
	 */
	public CharDecoder createDecoder()
	{
		return new CharDecoder(newDecoder());
	}

	public Reader getReader(InputStream stream)
	{
		return new InputStreamReader(stream, newDecoder());
	}

	/**
	 * A stream of the chars decoded from the length bytes of stream, two bytes a char, high byte
	 * first.
	 */
	public InputStream createDecodingStream(InputStream stream, int length)
	{
		return new ReaderInputStream(getReader(stream));
	}

	private CharsetDecoder newDecoder()
	{
		return charset.newDecoder()
			.onMalformedInput(CodingErrorAction.REPLACE)
			.onUnmappableCharacter(CodingErrorAction.REPLACE);
	}
}
