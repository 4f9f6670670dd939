package adobe.sqlserver.util;

/**
 * A sink of bytes written in order, such as the packets going to the server.
 */
public interface UtilDataConsumer
{
	void writeByte(byte value) throws DriverException;

	void writeBytes(byte[] data, int offset, int length) throws DriverException;

	/**
	 * The number of bytes written so far.
	 */
	int getPosition() throws DriverException;

	/**
	 * Sets the final length of what is written.
	 */
	void setSize(int size) throws DriverException;

	/**
	 * Passes on everything written so far.
	 */
	void flush() throws DriverException;
}
