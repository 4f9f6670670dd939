package adobe.sqlserver.jdbc.base;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Writes the serialized form of data values; TdsReader reads them back in the same order.
 */
public interface TdsWriter {

	public void writeBoolean(boolean value) throws SQLException;
	public void writeByte(byte value) throws SQLException;
	public void writeShort(short value) throws SQLException;
	public void writeInt(int value) throws SQLException;
	public void writeLong(long value) throws SQLException;
	public void writeBytes(byte [] source, int offset, int len) throws SQLException;
	public void writeChars(char [] source, int offset, int len) throws SQLException;

	/**
	 * Writes the whole stream; close tells whether to close it afterwards.
	 */
	public void writeStream(InputStream stream, boolean close) throws SQLException;
	public void writeReader(Reader reader) throws SQLException;
}
