package adobe.sqlserver.util;

/**
 * A source of bytes read in order, such as the server's reply stream.
 */
public interface UtilDataProvider
{
	/**
	 * Reads length bytes into buffer at offset and returns how many were read; fewer only at the
	 * end of the data.
	 */
	int readBytes(byte[] buffer, int offset, int length) throws DriverException;
}
