package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.CharacterToAsciiInputStream;
import adobe.sqlserver.util.CharsetCodec;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

/**
 * The base class for long character types.
 */
abstract public class CharLongData extends BaseData
{
	/**
	 * This is set to true when readValue has filled the storage.
	 * The storage is closed again in releaseBuffer.
	 */
	protected boolean fromReader;

	/**
	 * Holds the characters of the current value. It may be shared with callers of getObject or
	 * getClob, so it is replaced instead of reused while they still hold it.
	 */
	protected BlockCharStorage charStorage;

	/**
	 *  The long data cache size of the connection; -1 selects the default size.
	 */
	protected final int longDataCacheSize;

	/**
	 * This specifies whether or not we internally use a stream to return the actual
	 * character data.
	 */
	protected boolean useStream = true;

	protected CharLongData(BaseConnection connection, int type)
	{
		this.connection = connection;
		this.sqlType = type;
		this.longDataCacheSize = connection.getLongDataCacheSize();
	}

	@Override
	public boolean isLongCharType() {
		return true;
	}

	/**
	 * Sets this object to the null value. Fairly straightforward for a long object.
	 */
	@Override
	public void setNull(int sqlType) throws SQLException
	{
		paramStream = null;
		isNull = true;
		dirty = false;
		rawValues = null;
	}

	/**
	 * Sets this object to the null value. Fairly straightforward for a long object.
	 */
	@Override
	public void setNullValue()
	{
		paramStream = null;
		isNull = true;
		dirty = false;
		rawValues = null;
	}

	@Override
	public void populate(BaseData value) throws SQLException
	{
		super.populate(value);
		paramStream = null;
		if (!isNull)
		{
			// copyValue creates its storage with an Integer.MAX_VALUE cache size, not the
			// connection's size. Existing storage is emptied first so the copy starts at position
			// 0. Storage still held by a caller is dropped first, not overwritten.
			releaseStorage();
			if (charStorage == null)
				charStorage =
					new BlockCharStorage(Integer.MAX_VALUE, connection.getExceptions());
			else
				charStorage.truncate(0L);
			charStorage.writeFromReader(0L, value.getCharacterStream(-1, connection, connection.getExceptions()));
		}
	}

	@Override
	public Reader getCharacterStream(int limit, BaseConnection connection, BaseExceptions exceptions, boolean needBinStream) throws SQLException
	{
		if (isNull)
			return null;

		try {
			Reader s = charStorage.getCharacterStream();
			if (useStream)
			{
				// The reader is wrapped only once. Otherwise the cast below would fail.
				if (!(s instanceof LobCharReader))
					s = new LobCharReader(s, -1, connection, exceptions);
				// The limit is halved before it becomes the character cap. For example, a limit of
				// 1000 gives a maxPosition of 500.
				if (limit != -1)
					((LobCharReader) s).maxPosition = limit / 2;
			}

			return s;
		} catch(Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw exceptions.createException(6024);
		}
	}

	@Override
	public InputStream getAsciiStream(int limit, BaseConnection connection, BaseExceptions exceptions, boolean needBinStream) throws SQLException
	{
		if (isNull)
			return null;

		InputStream s = new CharacterToAsciiInputStream(charStorage.getCharacterStream());

		if (s != null)
		{
			if (!(s instanceof BoundedInputStream))
			{
				// The ASCII stream starts unbounded. A limit other than -1 caps it in bytes.
				s = new BoundedInputStream(s, -1L, connection, exceptions);
			}
			if (limit != -1)
				((BoundedInputStream) s).limit = limit;
		}

		return s;
	}

	/**
	 * Shared zero-length array, so dropping the buffer allocates nothing.
	 */
	private final char[] emptyChars = new char[0];
	/**
	 * Reusable buffer for getString.
	 */
	private char[] buffer = emptyChars;
	/**
	 * A buffer longer than this many characters is dropped after use, so one large value does not
	 * stay pinned by this object.
	 */
	private final int maxBufferSize = 65536;

	@Override
	public String getString(int limit, BaseExceptions exceptions) throws SQLException
	{
		if (isNull)
			return null;

		try {
			long chars = charStorage.getLength();
			if (limit != -1 && chars > limit)
				chars = limit;

			// A string cannot hold this many characters, so the value fails with 6024.
			if (chars >= Integer.MAX_VALUE) {
				throw exceptions.createException(6024);
			}

			// The buffer only grows, so it may be longer than the current value.
			if (buffer.length < chars)
				buffer = new char[(int) chars];

			// An empty value skips the read and yields "".
			if (chars != 0)
				charStorage.readSubstring(buffer, 0, 1L, (int) chars);

			// Only the first chars characters form the result, because the buffer may hold more
			// from an earlier call.
			String s = new String(buffer, 0, (int) chars);

			// For memory conservation reasons, don't hold on to a >64K buffer!
			if (buffer.length > maxBufferSize)
				buffer = emptyChars;
	
			return s;
		} catch(Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw exceptions.createException(6024);
		}
	}
	
	/**
	 * Opens the character storage and returns it.
	 */
	@Override
	public Object getObject() throws SQLException
	{
		if (isNull)
			return null;
		if (paramStream != null)
			return paramStream;

		// The storage itself is returned, not a copy. Opening it raises the open count, which
		// releaseStorage checks before reusing it.
		charStorage.open();
		
		return charStorage;
	}

	/**
	 * Returns the stored characters as a Clob.
	 */
	@Override
	public Clob getClob(BaseConnection connection, BaseExceptions exceptions) throws SQLException
	{
		if (isNull)
			return null;

		try {
			// The same open-count rule as getObject: once opened here, the next readValue builds a
			// new storage instead of overwriting this one.
			charStorage.open();
			return new BaseClobImpl(charStorage, connection, exceptions);
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw exceptions.createException(6024);
		}
	}

	/**
	 * Writes the data value associated with this object to the specified TDS 
	 * stream. The null-flag is sent first, then the character data if the
	 * value isn't null.
	 * @exception SQLException
	 */
	@Override
	public void writeValue(final TdsWriter writer) throws SQLException
	{
		writer.writeBoolean(isNull);

		if (!isNull)
			writer.writeReader(charStorage.getCharacterStream());
	}

	/**
	 * Reads the data value from the TDS reader and loads it into the
	 * character storage.
	 */
	@Override
	public void readValue(final TdsReader reader) throws SQLException
	{
		// This must run before the read, so storage still held by a caller is dropped and not
		// refilled.
		releaseStorage();
		paramStream = null;

		isNull = reader.readBoolean();
		if (!isNull) {
			Reader r = reader.readReader();
			if (charStorage == null)
			{
				int cacheSize = (longDataCacheSize == -1) ? 2048 : longDataCacheSize;
				// -1 selects the default cache size of 2048.
				charStorage = new BlockCharStorage(cacheSize, connection.getExceptions());
			} else
				charStorage.open();
			// Marks the storage as opened by this read, so releaseBuffer or the next
			// releaseStorage closes it exactly once.
			fromReader = true;
			charStorage.loadFrom(r);
		}
		dirty = false;
		rawValues = null;
	}

	@Override
	public boolean isStreamable() {
		return true;
	}

	@Override
	public void setUseStream(boolean b) {
		useStream = b;
	}

	@Override
	public byte getByte(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return 0;

		try {
			// The numeric getters below share these rules: null gives 0, surrounding whitespace is
			// trimmed, and any parse failure becomes 6024.
			return Byte.parseByte(getString(-1, exceptions).trim());
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw exceptions.createException(6024);
		}
	}

	@Override
	public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
	{
		if (isNull)
			return null;

		try {
			String str = getString(-1, exceptions);
			return new BigDecimal(str.trim());
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw exceptions.createException(6024);
		}
	}

	@Override
	public boolean getBoolean(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return false;

		try {
			String s = getString(-1, exceptions).trim();
			// Only "true", "1", "false" and "0" are accepted, ignoring case after trimming.
			// Anything else is 6024.
			if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("1"))
				return true;
			else if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("0"))
				return false;
			else
				throw exceptions.createException(6024);
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw exceptions.createException(6024);
		}
	}

	@Override
	public byte[] getBytes(int limit, CharsetCodec codec, BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;

		try {
			byte[] bytes = toBytes(getString(-1, exceptions), codec, exceptions);

			// The limit counts encoded bytes, not characters, so the cut comes after encoding with
			// the given codec.
			if (limit != -1 && bytes.length > limit) {
				byte buf [] = new byte[limit];
				System.arraycopy(bytes, 0, buf, 0, buf.length);
				bytes = buf;
			}
	
			return bytes;
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw exceptions.createException(6024);
		}
	}

	@Override
	public Date getDate(int limit, BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;

		try {
			return Date.valueOf(getString(-1, exceptions).trim());
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw exceptions.createException(6024);
		}
	}

	@Override
	public Time getTime(int limit, BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;

		try {
			return Time.valueOf(getString(-1, exceptions).trim());
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw exceptions.createException(6024);
		}
	}

	@Override
	public DateTimeValue getDateTime(int limit, BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;

		try {
			return DateTimeValue.parseTimestamp(getString(-1, exceptions).trim());
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw exceptions.createException(6024);
		}
	}

	@Override
	public short getShort(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return 0;

		try {
			return Short.parseShort(getString(-1, exceptions).trim());
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw exceptions.createException(6024);
		}
	}

	@Override
	public int getInt(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return 0;

		try {
			return Integer.parseInt(getString(-1, exceptions).trim());
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw exceptions.createException(6024);
		}
	}

	@Override
	public long getLong(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return 0;

		try {
			return Long.parseLong(getString(-1, exceptions).trim());
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw exceptions.createException(6024);
		}
	}

	@Override
	public float getFloat(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return 0;

		try {
			return Float.valueOf(getString(-1, exceptions).trim()).floatValue();
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw exceptions.createException(6024);
		}
	}

	@Override
	public double getDouble(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return 0;

		try {
			return Double.valueOf(getString(-1, exceptions).trim()).doubleValue();
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw exceptions.createException(6024);
		}
	}

	/**
	 * Closes the storage if it was filled by readValue.
	 * @exception SQLException
	 */
	public void release() throws SQLException
	{
		if (fromReader)
		{
			// The flag is cleared so a second call does not close the storage again.
			charStorage.close();
			fromReader = false;
		}
	}

	/**
	 * Does nothing.
	 * @exception IOException
	 */
	public void close() throws IOException
	{
	}

	protected void releaseStorage() throws SQLException {
		if (charStorage != null) {
			// The open from readValue accounts for one. Any open beyond it means getObject or
			// getClob still holds this storage, so the reference is dropped.
			int openCount = charStorage.getOpenCount();
			if (fromReader) {
				charStorage.close();
				fromReader = false;
				if (openCount > 1) // we lost charStorage due to getObject().
					charStorage = null;
			} else if (openCount > 0) // we lost charStorage due to getObject().
				charStorage = null;
		}
	}

	/**
	 * Takes the value from a Reader: its chars go into the storage, which a later Clob, stream or
	 * string then reads.
	 */
	@Override
	public void setCharacterStream(Reader value) throws SQLException
	{
		paramStream = null;
		if (value == null)
		{
			setNullValue();
			return;
		}
		if (value instanceof LobCharReader)
		{
			// a parameter's reader, with its declared length: kept as it is and handed back
			paramStream = value;
			isNull = false;
			dirty = false;
			rawValues = null;
			return;
		}
		releaseStorage();
		if (charStorage == null)
			charStorage = new BlockCharStorage((longDataCacheSize == -1) ? 2048 : longDataCacheSize, connection.getExceptions());
		else
			charStorage.open();
		fromReader = true;
		charStorage.loadFrom(value);
		isNull = false;
		dirty = false;
		rawValues = null;
	}

	/**
	 * Chars as 2 bytes each, high byte first.
	 */
	@Override
	public void setCharacterStream(InputStream value) throws SQLException
	{
		setCharacterStream(value == null ? null : new java.io.InputStreamReader(value, java.nio.charset.StandardCharsets.UTF_16BE));
	}

	/**
	 * One char a byte.
	 */
	@Override
	public void setAsciiStream(InputStream value) throws SQLException
	{
		if (value instanceof BoundedInputStream)
		{
			// a parameter's ASCII stream, with its declared length: kept as it is and handed back
			paramStream = value;
			isNull = false;
			dirty = false;
			rawValues = null;
			return;
		}
		setCharacterStream(value == null ? null : new java.io.InputStreamReader(value, java.nio.charset.StandardCharsets.ISO_8859_1));
	}

	/**
	 * A parameter's stream or reader set by setAsciiStream/setCharacterStream, as it was given.
	 */
	protected Object paramStream;

	@Override
	public InputStream asciiStream() throws SQLException
	{
		return paramStream instanceof InputStream ? (InputStream) paramStream : super.asciiStream();
	}

	@Override
	public Reader characterReader() throws SQLException
	{
		return paramStream instanceof Reader ? (Reader) paramStream : super.characterReader();
	}

	@Override
	public void setString(String value) throws SQLException
	{
		setCharacterStream(value == null ? null : new java.io.StringReader(value));
	}

	/**
	 * A copy with storage of its own.
	 */
	@Override
	public BaseData copy() throws SQLException
	{
		try
		{
			CharLongData copy = (CharLongData) clone();
			copy.charStorage = null;
			copy.fromReader = false;
			copy.populate(this);
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw unsupported("copy");
		}
	}

	/**
	 * A String, a Reader, a Clob, or an InputStream (ASCII for type code 15, else 2 bytes a
	 * char); sqlType is ignored otherwise.
	 */
	@Override
	public void setObject(int sqlType, Object value) throws SQLException
	{
		if (value == null)
			setNullValue();
		else if (value instanceof String)
			setString((String) value);
		else if (value instanceof Reader)
			setCharacterStream((Reader) value);
		else if (value instanceof Clob)
			setCharacterStream(new java.io.BufferedReader(((Clob) value).getCharacterStream()));
		else if (value instanceof InputStream && sqlType == 15)
			setAsciiStream((InputStream) value);
		else if (value instanceof InputStream)
			setCharacterStream((InputStream) value);
		else
			throw conversionError(null);
	}
}
