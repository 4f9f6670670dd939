/*
 * Holds a binary value in a byte buffer that may be longer than the value, with length marking the
 * valid prefix and isNull beside it. populate, the setters and readValue fill the buffer,
 * reallocating when it is too small, while the getters return copies or hex text so callers never
 * share the buffer. writeValue and readValue use the same layout, an int length then the bytes,
 * and must stay in step.
 */
package adobe.sqlserver.jdbc.base;

import java.sql.SQLException;
import java.util.zip.Checksum;

public abstract class BinaryData extends BaseData
{
	private static String footprint = "$Revision$";

	protected byte[] data;

	protected int length;

	protected boolean markSupported = true;

	public BinaryData(BaseConnection connection, int type, int size)
	{
		super();
		this.connection = connection;
		this.sqlType = type;
		this.data = new byte[size];
		this.length = size;
	}

	public void setMarkSupported(boolean markSupported)
	{
		this.markSupported = markSupported;
	}

	/**
	 * Only a BinaryData source can be copied; any other kind throws HY000 once the base step
	 * leaves this value non-null. The buffer is kept when large enough, e.g. a 16-byte buffer
	 * takes a 10-byte source and length becomes 10.
	 */
	public void populate(BaseData source) throws SQLException
	{
		super.populate(source);
		if (!this.isNull)
		{
			if (source instanceof BinaryData)
			{
				BinaryData other = (BinaryData)source;
				if (this.data.length < other.data.length)
				{
					this.data = new byte[other.data.length];
				}

				this.length = other.length;
				System.arraycopy(other.data, 0, this.data, 0, this.length);
			}
			else
			{
				throw new SQLException("It is a development-time error to call 'populate' with this BaseData object.", "HY000");
			}
		}

	}

	public void setNull(int sqlType) throws SQLException
	{
		if (!this.supportsNull(sqlType))
		{
			throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
		}
		else
		{
			this.isNull = true;
			this.dirty = false;
			this.rawValues = null;
		}
	}

	/**
	 * Unlike setNull, marks null without checking the SQL type.
	 */
	public void setNullValue()
	{
		this.isNull = true;
		this.dirty = false;
		this.rawValues = null;
	}

	public void setObject(int sqlType, Object value) throws SQLException
	{
		if (!this.supportsNull(sqlType))
		{
			throw new SQLException("It is a development-time error to specify this type to 'setData' on this BaseData object.", "HY000");
		}
		else
		{
			this.dirty = false;
			this.rawValues = null;
			if (value == null)
			{
				this.isNull = true;
			}
			else
			{
				this.isNull = false;
				// A non-null value must be a byte[]; it is copied, so later changes to the
				// caller's array do not reach this value.
				byte[] bytes = (byte[])value;
				if (bytes.length > this.data.length)
				{
					this.data = new byte[bytes.length];
				}

				System.arraycopy(bytes, 0, this.data, 0, bytes.length);
				this.length = bytes.length;
			}

		}
	}

	public void setBinary(byte[] bytes, int sqlType) throws SQLException
	{
		this.isNull = false;
		if (bytes.length > this.data.length)
		{
			this.data = new byte[bytes.length];
		}

		System.arraycopy(bytes, 0, this.data, 0, bytes.length);
		this.length = bytes.length;
	}

	/**
	 * Copies only the first count bytes of the array, which must hold at least that many or
	 * arraycopy throws.
	 */
	public void setBytesWithLength(byte[] bytes, int count, int sqlType) throws SQLException
	{
		this.isNull = false;
		if (count > this.data.length)
		{
			this.data = new byte[count];
		}

		System.arraycopy(bytes, 0, this.data, 0, count);
		this.length = count;
	}

	public void writeValue(TdsWriter writer) throws SQLException
	{
		// a length of -1 marks a null value
		if (this.isNull)
		{
			writer.writeInt(-1);
		}
		else
		{
			writer.writeInt(this.length);
			writer.writeBytes(this.data, 0, this.length);
		}

	}

	public void readValue(TdsReader reader) throws SQLException
	{
		int count = reader.readInt();
		if (count == -1)
		{
			this.isNull = true;
		}
		else
		{
			// The buffer is resized whenever its size differs from the incoming count, not only
			// when too small, so after a read data.length equals length.
			if (this.data == null || this.data.length != count)
			{
				this.data = new byte[count];
			}

			reader.readBytes(this.data, 0, count);
			this.length = count;
			this.isNull = false;
		}

		this.dirty = false;
		this.rawValues = null;
	}

	public long updateChecksum(ResultColumnMeta context, Checksum checksum, long previous)
	{
		// Feeds only the valid bytes to the checksum; null or empty values leave it untouched and
		// return previous as given.
		if (!this.isNull && this.length > 0)
		{
			checksum.update(this.data, 0, this.length);
			previous = checksum.getValue();
		}

		return previous;
	}

	public Object getObject() throws SQLException
	{
		return isNull() ? null : bytesValue();
	}

	/**
	 * A copy of the value; maxLength -1 takes all of it, else at most maxLength bytes.
	 */
	public byte[] getBytes(int maxLength, adobe.sqlserver.util.CharsetCodec codec, BaseExceptions exceptions) throws SQLException
	{
		if (isNull())
			return null;
		// E.g. maxLength 4 on a 10-byte value yields 4 bytes; -1 or a larger limit yields all 10.
		int count = (maxLength != -1 && length > maxLength) ? maxLength : length;
		byte[] bytes = new byte[count];
		System.arraycopy(this.data, 0, bytes, 0, count);
		return bytes;
	}

	/**
	 * The bytes as hex digits, two a byte; maxLength counts chars.
	 */
	public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
	{
		return isNull() ? null : limit(adobe.sqlserver.util.CharsetUtil.encodeBytes(this.data, this.length), maxLength);
	}

	/**
	 * Hex digits, as the server takes them for binary.
	 */
	public void setString(String value) throws SQLException
	{
		if (value == null)
			setNullValue();
		else
			setBinary(parseBytes(value, null, exceptionsOf(null)), this.sqlType);
	}

	/**
	 * A copy with a buffer of its own.
	 */
	public BaseData copy() throws SQLException
	{
		BinaryData copy = (BinaryData) super.copy();
		// The new buffer matches this one's capacity but only the first length bytes are copied;
		// the rest stay zero.
		copy.data = new byte[this.data.length];
		System.arraycopy(this.data, 0, copy.data, 0, this.length);
		return copy;
	}
}
