package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.CharsetCodec;
import adobe.sqlserver.util.CharsetUtil;
import adobe.sqlserver.util.DriverException;
import adobe.sqlserver.util.LongDataBuffer;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * The base class for long binary data types.
 * 
 * The data read from the TDS reader is held in a LongDataBuffer.
 */
abstract public class BinaryLongData extends BaseData
{
	/**
	 * This specifies whether or not we internally use a stream to return the actual
	 * binary data.
	 */
	protected boolean useStream = true;

	/**
	 * Holds the value read by readValue. It stays null until the first non-null read, and getBlob
	 * may share it with a Blob.
	 */
	protected LongDataBuffer blobBuffer;

	/**
	 * This is set to true if "getBlob" is called to return data.
	 * It implies that we'll keep the data around even after it's been
	 * read by the TDS layer.
	 */
	protected boolean fromStream;
	/**
	 *  The long data cache size of the connection; -1 selects the default size.
	 */
	protected final int longDataCacheSize;
	
	/**
	 * The long data cache size is read from the connection once and fixed for the life of this
	 * object.
	 */
	protected BinaryLongData(final BaseConnection c, int type)
	{
		connection = c;
		sqlType = type;
		longDataCacheSize = c.getLongDataCacheSize(); 
	}
	
	/**
	 * Indicates if this object is of the long binary type (type code 19).
	 */
	@Override
	public boolean isLongType() {
		return (sqlType == 19);
	}

	/**
	 * Returns an input stream over the stored data.
	 * @exception SQLException
	 */
	@Override
	public Object getObject() throws SQLException {
		if (isNull)
			return null;
		if (paramStream != null)
			return paramStream;

		return blobBuffer.getInputStream();
	}

	/* ******************************************
	 * JDBC overridables and required functions *
	 ********************************************/

	/**
	 * This uses the already loaded stream data to produce a Blob.
	 * @exception SQLException
	 */
	@Override
	public Blob getBlob(final BaseConnection connection, final BaseExceptions exceptions) throws SQLException
	{
		if (isNull)
			return null;

		try
		{
			// This is set before the Blob is built so that releaseBuffer leaves alone the buffer
			// the Blob reads from. readValue clears it again.
			fromStream = true; // so that we don't release the buffer later
			BlobDataSource ds = new BlobDataSource(exceptionsOf(exceptions), buffered());
			return new BlobImpl(ds, connection, exceptionsOf(exceptions));
		}
		catch (Exception e)
		{
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw exceptions.createException(6024);
		}
	}

	/**
	 * Returns the stored data as a stream. If useStream is set, the
	 * stream is wrapped so that the limit can be applied.
	 */
	@Override
	public InputStream getBinaryStream(final int limit, final BaseConnection connection, final BaseExceptions exceptions, final boolean needBinLen) throws SQLException {
		if (isNull)
			return null;

		InputStream s = buffered().getInputStream();
		if (useStream)
		{
			// The stream starts unbounded. A limit other than -1 then caps the number of bytes it
			// returns.
			BoundedInputStream is = new BoundedInputStream(s, -1L, connection, exceptions);
			if (limit != -1)
				is.limit = limit;
			return is;
		} else
			return s;
	}


	/**
	 * Returns (a copy of) the byte[] data stored in this object.
	 */
	@Override
	public byte[] getBytes(final int limit, final CharsetCodec codec, final BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;

		long size;
		LongDataBuffer data = buffered();

		size = data.getLength();
		// A limit of -1 means the whole value. For example, a length of 5000 with a limit of 1000
		// copies 1000 bytes.
		if (limit != -1 && size > limit) {
			size = limit;
		}
		// Java arrays are int-indexed, so a longer value fails with 6024 instead of being
		// truncated.
		if (size > Integer.MAX_VALUE) {
			throw exceptions.createException(6024);
		}
		byte[] buf = new byte[(int)size];
		try {
			// The copy always starts at the beginning of the buffer.
			data.readBytes(0L, buf, 0, (int)size);
		} catch (DriverException e) {
			throw exceptions.wrapException(e);
		}
		return buf;
	}

	/**
	 * Returns some string representation of this data.
	 * The bytes as hex digits, as short binary data gives them (not the bytes read as chars).
	 */
	@Override
	public String getString(final int limit, final BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;

		try
		{
			byte [] bytes = getBytes(limit, null, exceptions);

			return CharsetUtil.encodeBytes(bytes, bytes.length);
		}
		catch (Exception e)
		{
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw exceptions.createException(6024);
		}
	}

	/* **************************************************
	 * End of JDBC overridables and required functions. *
	 ****************************************************/

	/**
	 * Long binary data is always streamable.
	 */
	@Override
	public boolean isStreamable()
	{
		return true;
	}

	/**
	 * Set the 'useStream' flag for this object.
	 */
	@Override
	public void setUseStream(boolean b)
	{
		useStream = b;
	}

	/**
	 * Writes the data value associated with this object to the supplied TDS writer.
	 * 
	 * The null-flag is sent first, then the value of this data if it's not null.
	 * @exception SQLException
	 */
	@Override
	public void writeValue(final TdsWriter writer) throws SQLException 
	{
		// The null flag always goes first. readValue reads the flag first in the same way.
		writer.writeBoolean(isNull);
	
		if (!isNull)
			writer.writeStream(paramStream != null ? paramStream : blobBuffer.getInputStream(), false);
	}

	/**
	 * Populates the buffer with data from the TDS reader.
	 */
	@Override
	public void readValue(final TdsReader reader) throws SQLException 
	{
		isNull = reader.readBoolean();
		InputStream stream;

		if (!isNull)
		{
			stream = reader.readStream();
			if (fromStream && blobBuffer != null)
				if (!blobBuffer.released)
				{
					// The buffer may still be used by a Blob handed out
					// earlier, so a new one is created here.
					blobBuffer = null;
				}
			fromStream = false;

			if (blobBuffer == null)
			{
				// -1 selects the default of 2048. An existing buffer is reset and reused instead
				// of being reallocated.
				int cacheSize = (longDataCacheSize == -1) ? 2048 : longDataCacheSize;
				blobBuffer = new LongDataBuffer(cacheSize);
			}
			else
				try {
					blobBuffer.reset(2);
				} catch (DriverException e) {
					throw connection.getExceptions().wrapException(e);
				}

			try {
				// The whole server stream is copied into the buffer here, so the value stays
				// readable after the reader moves on.
				blobBuffer.write(0L, stream);
			} catch (Exception e) {
				throw connection.getExceptions().wrapException(e);
			}
		}

		// The freshly read value replaces any pending values array and clears the dirty state.
		paramStream = null;
		dirty = false;
		rawValues = null;
	}
	
	/**
	 * Sets this object to the null value.
	 * @exception SQLException
	 */
	@Override
	public void setNull(int sqlType) throws SQLException {
		paramStream = null;
		isNull = true;
		dirty = false;
		rawValues = null;
	}

	/**
	 * Set this object to null.
	 */
	@Override
	public void setNullValue()
	{
		paramStream = null;
		isNull = true;
		dirty = false;
		rawValues = null;
	}

	/**
	 * Releases the buffer unless it was handed out through getBlob.
	 * @exception SQLException
	 */
	public void release() throws SQLException
	{
		// The buffer is skipped if it was already released or was handed out through getBlob.
		if (blobBuffer != null && !blobBuffer.released && !fromStream) {
			try {
				blobBuffer.reset(1);
			} catch (DriverException e) {
				throw connection.getExceptions().wrapException(e);
			}
		}
	}

	/**
	 * Does nothing.
	 * @exception IOException
	 */
	public void close() throws IOException
	{
	}

	/**
	 * Takes the value from a stream: its bytes go into the buffer, which a later Blob, stream or
	 * byte array then reads.
	 */
	@Override
	public void setBinaryStream(InputStream value) throws SQLException
	{
		paramStream = null;
		if (value == null)
		{
			setNullValue();
			return;
		}
		if (value instanceof BoundedInputStream)
		{
			// a parameter's stream, with its declared length: kept as it is and handed back
			paramStream = (BoundedInputStream) value;
			isNull = false;
			dirty = false;
			rawValues = null;
			return;
		}
		try
		{
			// a buffer a Blob still reads from is left to it
			if (blobBuffer == null || (fromStream && !blobBuffer.released))
				blobBuffer = new LongDataBuffer((longDataCacheSize == -1) ? 2048 : longDataCacheSize);
			else
				blobBuffer.reset(2);
			fromStream = false;
			blobBuffer.write(0L, value);
		}
		catch (DriverException e)
		{
			throw exceptionsOf(null).wrapException(e);
		}
		isNull = false;
		dirty = false;
		rawValues = null;
	}

	/**
	 * A parameter's stream set by setBinaryStream, as it was given until buffered() reads it.
	 */
	protected BoundedInputStream paramStream;

	/**
	 * The buffer the getters read. A parameter's stream is first read into one, through its length
	 * check, and then sent from there, so reading it does not use it up.
	 */
	private LongDataBuffer buffered() throws SQLException
	{
		if (paramStream != null && paramStream.buffer == null)
		{
			BoundedInputStream read = new BoundedInputStream(paramStream, -1L, connection, exceptionsOf(null));
			read.bufferStream();
			paramStream = read;
		}
		return paramStream != null ? paramStream.buffer : blobBuffer;
	}

	@Override
	public InputStream binaryStream() throws SQLException
	{
		return paramStream != null ? paramStream : super.binaryStream();
	}

	@Override
	public void setBinary(byte[] value, int sqlType) throws SQLException
	{
		setBinaryStream(value == null ? null : new java.io.ByteArrayInputStream(value));
	}

	/**
	 * A copy sharing the buffer, which this holder then leaves alone as it does for a Blob.
	 */
	@Override
	public BaseData copy() throws SQLException
	{
		fromStream = true;
		return super.copy();
	}

	/**
	 * A byte[], an InputStream or a Blob; sqlType is ignored.
	 */
	@Override
	public void setObject(int sqlType, Object value) throws SQLException
	{
		if (value == null)
			setNullValue();
		else if (value instanceof byte[])
			setBinary((byte[]) value, sqlType);
		else if (value instanceof InputStream)
			setBinaryStream((InputStream) value);
		else if (value instanceof Blob)
			setBinaryStream(new java.io.BufferedInputStream(((Blob) value).getBinaryStream()));
		else
			throw conversionError(null);
	}
}
