package adobe.sqlserver.util;

import java.util.Arrays;

/**
 * Byte array helpers.
 */
public class ByteUtil
{
	/**
	 * Reverses the array in place, turning a big-endian number into a little-endian one and back.
	 */
	public static void reverse(byte[] bytes)
	{
		for (int i = 0, j = bytes.length - 1; i < j; i++, j--)
		{
			byte b = bytes[i];
			bytes[i] = bytes[j];
			bytes[j] = b;
		}
	}

	/**
	 * Sets every byte of address to value.
	 */
	public static void fillAddress(byte[] address, int value)
	{
		Arrays.fill(address, (byte) value);
	}

	/**
	 * Returns a new array of length bytes, each set to value.
	 */
	public static byte[] createFilled(int length, int value)
	{
		byte[] bytes = new byte[length];
		Arrays.fill(bytes, (byte) value);
		return bytes;
	}
}
