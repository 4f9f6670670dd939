/*
 * Declares the calls that read back a value written through TdsWriter; each data class's readValue
 * calls them in the order its writeValue wrote, for example readInt for the length, then
 * readBytes, then readInt for the scale.
 */
package adobe.sqlserver.jdbc.base;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Reads the serialized form of data values.
 */
public interface TdsReader {
	
	
	public boolean readBoolean() throws SQLException;
	public byte readByte() throws SQLException;
	public char readChar() throws SQLException;
	public double readDouble() throws SQLException;
	public float readFloat() throws SQLException;
	/**
	 * Fills len bytes of destination from offset onward; callers size destination from a preceding
	 * readInt.
	 */
	public void readBytes(byte [] destination, int offset, int len) throws SQLException;
	public int readInt() throws SQLException;
	public long readLong() throws SQLException;
	public short readShort() throws SQLException ;
	
	public String readString() throws SQLException;
	public void readChars(char [] destination, int offset, int len) throws SQLException;
	public InputStream readStream() throws SQLException;
	public Reader readReader() throws SQLException;
	public CharSource readCharSource() throws SQLException;
	public ObjectSource readObjectSource() throws SQLException;
	
	
	
}
