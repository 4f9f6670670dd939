package adobe.sqlserver.jdbcsnoop;

import adobe.sqlserver.util.CharsetUtil;

import java.nio.charset.Charset;

/**
 * Character forms of a byte for hex dumps, and the annotations a dump places at stream offsets.
 */
public class HexCharFormat {
	/**
	 * The characters of the 256 EBCDIC (code page 037) bytes, indexed by byte value.
	 */
	private static final String EBCDIC_CHARS;

	static {
		byte[] all = new byte[256];

		for (int i = 0; i < all.length; i++) {
			all[i] = (byte) i;
		}
		EBCDIC_CHARS = new String(all, Charset.forName("IBM037"));
	}

	/**
	 * The two upper-case hex digits of a byte, for example 0x4F gives {'4', 'F'}.
	 */
	public static char[] toHexDigits(byte b) {
		return CharsetUtil.toHex(b).toCharArray();
	}

	/**
	 * The byte as a printable ASCII character, or '.' when it is none.
	 */
	public static char toDisplayChar(byte b) {
		return printable((char) (b & 0xFF));
	}

	/**
	 * The ASCII character an EBCDIC byte stands for, or '.' when it is not printable ASCII. For
	 * example 0xC1 gives 'A'.
	 */
	public static char toAsciiChar(byte b) {
		return printable(EBCDIC_CHARS.charAt(b & 0xFF));
	}

	private static char printable(char c) {
		return ((c >= 0x20) && (c < 0x7F)) ? c : '.';
	}

	/**
	 * A note placed in a dump before the stream byte at offset (counted from the start of the
	 * stream segment). text, when not null, is written on a line of its own, after the partial line
	 * when lineBreak is set. Type 1 masks the length bytes that follow with '*'.
	 */
	public static class OffsetAnnotation {
		public final int offset;
		public final String text;
		public final boolean lineBreak;
		public final int type;
		public final int length;

		public OffsetAnnotation(int offset, String text, boolean lineBreak, int type, int length) {
			this.offset = offset;
			this.text = text;
			this.lineBreak = lineBreak;
			this.type = type;
			this.length = length;
		}
	}
}
