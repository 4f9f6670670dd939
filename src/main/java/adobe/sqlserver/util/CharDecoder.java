package adobe.sqlserver.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

/**
 * Decodes bytes that arrive in pieces. The bytes of a char split between two pieces are kept
 * until the next piece completes it.
 */
public class CharDecoder
{
	private final CharsetDecoder decoder;
	/**
	 * Bytes of an incomplete char left over from the previous piece.
	 */
	private byte[] pending = new byte[0];
	private int consumed;

	public CharDecoder(CharsetDecoder decoder)
	{
		this.decoder = decoder;
	}

	/**
	 * Decodes up to length bytes into at most charsLength chars and returns the number of chars.
	 * bytesConsumed then tells how many of the bytes were taken; the rest did not fit. With
	 * endOfInput set, the decoder finishes and starts over for a new value.
	 */
	public int decode(byte[] bytes, int offset, int length, char[] chars, int charsOffset, int charsLength,
			boolean endOfInput) throws DriverException
	{
		ByteBuffer in = ByteBuffer.allocate(pending.length + length);
		in.put(pending);
		if (length > 0)
			in.put(bytes, offset, length);
		in.flip();
		CharBuffer out = (chars == null) ? CharBuffer.allocate(0) : CharBuffer.wrap(chars, charsOffset, charsLength);
		CoderResult result = decoder.decode(in, out, endOfInput);
		int remaining = in.remaining();
		if (result.isOverflow())
		{
			// The rest did not fit: only whole bytes of the caller's piece count as taken.
			consumed = Math.max(0, length - remaining);
			pending = new byte[Math.max(0, remaining - length)];
			in.get(pending);
		}
		else
		{
			consumed = length;
			pending = new byte[remaining];
			in.get(pending);
		}
		if (endOfInput)
		{
			decoder.flush(out);
			decoder.reset();
			pending = new byte[0];
		}
		return out.position() - ((chars == null) ? 0 : charsOffset);
	}

	public int bytesConsumed()
	{
		return consumed;
	}
}
