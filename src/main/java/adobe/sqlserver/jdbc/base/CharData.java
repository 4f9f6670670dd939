/*
 * Holds a character column value in a reusable char buffer, with length marking the valid prefix
 * and isNull beside it. Setters, populate and readValue fill the buffer, growing it only when too
 * small, and each getter builds a fresh String from the valid prefix before parsing, encoding or
 * wrapping it, so conversions never share the buffer. Most numeric, date and time conversions trim
 * the text and turn any non-SQL parse failure into the exceptions factory's error 6024. Streams
 * and the Clob wrap the text in the package's bounded readers, and writeValue and readValue share
 * an int-length-then-chars layout.
 */
package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.CharsetCodec;
import adobe.sqlserver.util.CharsetUtil;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

public class CharData extends BaseData
{
	protected char[] chars;

	protected int length;

	/**
	 * Decides whether getCharacterStream wraps its reader; getClob switches it off for its own
	 * call.
	 */
	private boolean markSupported = true;

	protected CharData(BaseConnection connection, int type, int size)
	{
		this.chars = new char[size];
		this.sqlType = type;
		this.connection = connection;
	}

	public void setMarkSupported(boolean markSupported)
	{
		this.markSupported = markSupported;
	}

	/**
	 * A CharData source has its valid chars copied; any other source is converted to its full text
	 * through getString(-1) and stored through setString.
	 */
	public void populate(BaseData source) throws SQLException
	{
		super.populate(source);
		if (!this.isNull)
		{
			if (source instanceof CharData)
			{
				CharData other = (CharData)source;
				if (other.length > this.chars.length)
				{
					this.chars = new char[other.length];
				}

				System.arraycopy(other.chars, 0, this.chars, 0, other.length);
				this.length = other.length;
			}
			else
			{
				this.setString(source.getString(-1, this.connection.exceptions));
			}
		}
	}

	/**
	 * A non-null value must be a String; it goes through setString, which sets isNull and length.
	 */
	public void setObject(int sqlType, Object value) throws SQLException
	{
		this.dirty = false;
		this.rawValues = null;
		if (value == null)
		{
			this.isNull = true;
		}
		else
		{
			this.setString((String)value);
		}

	}

	/**
	 * Whatever type inferType picks, setObject accepts only a String or null.
	 */
	public void setObjectAuto(Object value) throws SQLException
	{
		this.setObject(inferType(value), value);
	}

	/**
	 * Marks null for any SQL type, with no supportsNull check.
	 */
	public void setNull(int sqlType) throws SQLException
	{
		this.isNull = true;
		this.dirty = false;
		this.rawValues = null;
	}

	public void setNullValue()
	{
		this.isNull = true;
		this.dirty = false;
		this.rawValues = null;
	}

	public void setString(String value) throws SQLException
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
			int count = value.length();
			// E.g. a 20-char buffer storing "abc" is kept and length becomes 3; the chars past it
			// are left over and ignored.
			if (this.chars.length < count)
			{
				this.chars = new char[count];
			}

			value.getChars(0, count, this.chars, 0);
			this.length = count;
		}
	}

	public Object getObject() throws SQLException
	{
		return this.isNull ? null : new String(this.chars, 0, this.length);
	}

	public InputStream getAsciiStream(int limit, BaseConnection connection, BaseExceptions exceptions) throws SQLException
	{
		if (this.isNull)
		{
			return null;
		}
		else
		{
			String text = new String(this.chars, 0, this.length);
			InputStream stream = CharsetUtil.toInputStream(text);
			int textLength = text.length();
			if (stream != null)
			{
				// The stream is wrapped to the text's char count unless it is already bounded; a
				// limit other than -1 then overrides the wrapper's limit field.
				if (!(stream instanceof BoundedInputStream))
				{
					stream = new BoundedInputStream(stream, textLength, connection, exceptions);
				}

				if (limit != -1)
				{
					((BoundedInputStream)stream).limit = limit;
				}
			}

			return stream;
		}
	}

	/**
	 * The extra flag is ignored; this overload behaves as the three-argument one.
	 */
	public InputStream getAsciiStream(int limit, BaseConnection connection, BaseExceptions exceptions, boolean flag) throws SQLException
	{
		return this.getAsciiStream(limit, connection, exceptions);
	}

	public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
	{
		if (this.isNull)
		{
			return null;
		}
		else
		{
			try
			{
				String text = new String(this.chars, 0, this.length);
				// BigDecimal keeps the text's scale, e.g. " 1.50 " gives 1.50.
				return new BigDecimal(text.trim());
			}
			catch (Exception e)
			{
				if (e instanceof SQLException)
				{
					throw (SQLException)e;
				}
				else
				{
					throw exceptions.createException(6024);
				}
			}
		}
	}

	public boolean getBoolean(BaseExceptions exceptions) throws SQLException
	{
		if (this.isNull)
		{
			return false;
		}
		else
		{
			// Trimmed text is matched ignoring case against true, t, 1, false, f and 0; anything
			// else, including an empty string, raises error 6024.
			String text = (new String(this.chars, 0, this.length)).trim();
			if (text.equalsIgnoreCase("true"))
			{
				return true;
			}
			else if (text.equalsIgnoreCase("t"))
			{
				return true;
			}
			else if (text.equalsIgnoreCase("1"))
			{
				return true;
			}
			else if (text.equalsIgnoreCase("false"))
			{
				return false;
			}
			else if (text.equalsIgnoreCase("f"))
			{
				return false;
			}
			else if (text.equalsIgnoreCase("0"))
			{
				return false;
			}
			else
			{
				throw exceptions.createException(6024);
			}
		}
	}

	public byte getByte(BaseExceptions exceptions) throws SQLException
	{
		if (this.isNull)
		{
			return 0;
		}
		else
		{
			try
			{
				// Byte.parseByte accepts only -128 to 127, so "200" raises error 6024.
				return Byte.parseByte((new String(this.chars, 0, this.length)).trim());
			}
			catch (Exception e)
			{
				if (e instanceof SQLException)
				{
					throw (SQLException)e;
				}
				else
				{
					throw exceptions.createException(6024);
				}
			}
		}
	}

	public byte[] getBytes(int maxLength, CharsetCodec codec, BaseExceptions exceptions) throws SQLException
	{
		if (this.isNull)
		{
			return null;
		}
		else
		{
			// Encodes with the given codec, then truncates by bytes, not chars: maxLength 4 on a
			// 6-byte encoding keeps 4 bytes.
			byte[] bytes = toBytes(new String(this.chars, 0, this.length), codec, exceptions);
			if (maxLength != -1 && bytes.length > maxLength)
			{
				byte[] truncated = new byte[maxLength];
				System.arraycopy(bytes, 0, truncated, 0, maxLength);
				bytes = truncated;
			}

			return bytes;
		}
	}

	public Reader getCharacterStream(int limit, BaseConnection connection, BaseExceptions exceptions) throws SQLException
	{
		if (this.isNull)
		{
			return null;
		}
		else
		{
			String text = new String(this.chars, 0, this.length);
			Object reader = new StringReader(text);
			int textLength = text.length();
			// Only with markSupported set is the plain StringReader wrapped in a LobCharReader; a
			// limit then caps maxPosition at half of it, e.g. 10 gives 5.
			if (reader != null && this.markSupported)
			{
				if (!(reader instanceof LobCharReader))
				{
					reader = new LobCharReader((Reader)reader, textLength, connection, exceptions);
				}

				if (limit != -1)
				{
					((LobCharReader)reader).maxPosition = limit / 2;
				}
			}

			return (Reader)reader;
		}
	}

	public Reader getCharacterStream(int limit, BaseConnection connection, BaseExceptions exceptions, boolean flag) throws SQLException
	{
		return this.getCharacterStream(limit, connection, exceptions);
	}

	public short getShort(BaseExceptions exceptions) throws SQLException
	{
		if (this.isNull)
		{
			return 0;
		}
		else
		{
			try
			{
				// Short.parseShort rejects out-of-range text such as "40000", which surfaces as
				// error 6024.
				return Short.parseShort((new String(this.chars, 0, this.length)).trim());
			}
			catch (Exception e)
			{
				if (e instanceof SQLException)
				{
					throw (SQLException)e;
				}
				else
				{
					throw exceptions.createException(6024);
				}
			}
		}
	}

	public int getInt(BaseExceptions exceptions) throws SQLException
	{
		if (this.isNull)
		{
			return 0;
		}
		else
		{
			try
			{
				// Integer.parseInt rejects decimals such as "1.5", which become error 6024.
				return Integer.parseInt((new String(this.chars, 0, this.length)).trim());
			}
			catch (Exception e)
			{
				if (e instanceof SQLException)
				{
					throw (SQLException)e;
				}
				else
				{
					throw exceptions.createException(6024);
				}
			}
		}
	}

	public long getLong(BaseExceptions exceptions) throws SQLException
	{
		if (this.isNull)
		{
			return 0L;
		}
		else
		{
			try
			{
				return parseLong((new String(this.chars, 0, this.length)).trim());
			}
			catch (Exception e)
			{
				if (e instanceof SQLException)
				{
					throw (SQLException)e;
				}
				else
				{
					throw exceptions.createException(6024);
				}
			}
		}
	}

	public float getFloat(BaseExceptions exceptions) throws SQLException
	{
		if (this.isNull)
		{
			return 0.0F;
		}
		else
		{
			try
			{
				// Float.valueOf accepts forms such as "1e3" and "NaN", and the Float is unboxed on
				// return.
				return Float.valueOf((new String(this.chars, 0, this.length)).trim());
			}
			catch (Exception e)
			{
				if (e instanceof SQLException)
				{
					throw (SQLException)e;
				}
				else
				{
					throw exceptions.createException(6024);
				}
			}
		}
	}

	public double getDouble(BaseExceptions exceptions) throws SQLException
	{
		if (this.isNull)
		{
			return 0.0D;
		}
		else
		{
			try
			{
				// Unlike the other numeric getters, the text is passed untrimmed to parseDouble.
				return parseDouble(new String(this.chars, 0, this.length));
			}
			catch (Exception e)
			{
				if (e instanceof SQLException)
				{
					throw (SQLException)e;
				}
				else
				{
					throw exceptions.createException(6024);
				}
			}
		}
	}

	/**
	 * Same text as getObject, with no length limit.
	 */
	public String stringValue() throws SQLException
	{
		return this.isNull ? null : new String(this.chars, 0, this.length);
	}

	public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
	{
		if (this.isNull)
		{
			return null;
		}
		else
		{
			int count = this.length;
			// maxLength counts chars: e.g. 5 on "abcdefgh" gives "abcde"; -1 keeps everything.
			if (maxLength != -1 && count > maxLength)
			{
				count = maxLength;
			}

			return new String(this.chars, 0, count);
		}
	}

	public Date getDate(int sqlType, BaseExceptions exceptions) throws SQLException
	{
		if (this.isNull)
		{
			return null;
		}
		else
		{
			try
			{
				// Date.valueOf needs the yyyy-[m]m-[d]d form after trimming; other text becomes
				// error 6024.
				return Date.valueOf((new String(this.chars, 0, this.length)).trim());
			}
			catch (Exception e)
			{
				if (e instanceof SQLException)
				{
					throw (SQLException)e;
				}
				else
				{
					throw exceptions.createException(6024);
				}
			}
		}
	}

	public Time getTime(int sqlType, BaseExceptions exceptions) throws SQLException
	{
		if (this.isNull)
		{
			return null;
		}
		else
		{
			try
			{
				// Time.valueOf needs hh:mm:ss after trimming.
				return Time.valueOf((new String(this.chars, 0, this.length)).trim());
			}
			catch (Exception e)
			{
				if (e instanceof SQLException)
				{
					throw (SQLException)e;
				}
				else
				{
					throw exceptions.createException(6024);
				}
			}
		}
	}

	public DateTimeValue getDateTime(int sqlType, BaseExceptions exceptions) throws SQLException
	{
		// -9999 requests plain timestamp parsing instead of the connection-aware one
		if (!this.isNull && sqlType != -9999)
		{
			// The connection-aware parse gets the untrimmed text and its failures are not remapped
			// here; a null value falls through to the next branch.
			return DateTimeValue.parseWithConnection(new String(this.chars, 0, this.length), this.connection);
		}
		else if (this.isNull)
		{
			return null;
		}
		else
		{
			try
			{
				return DateTimeValue.parseTimestamp((new String(this.chars, 0, this.length)).trim());
			}
			catch (Exception e)
			{
				if (e instanceof SQLException)
				{
					throw (SQLException)e;
				}
				else
				{
					throw exceptions.createException(6024);
				}
			}
		}
	}

	public Clob getClob(BaseConnection connection, BaseExceptions exceptions) throws SQLException
	{
		if (this.isNull)
		{
			return null;
		}
		else
		{
			// markSupported is turned off so the storage receives the plain StringReader rather
			// than a LobCharReader, then restored for later callers.
			this.markSupported = false;
			Reader reader = this.getCharacterStream(-1, connection, exceptions);
			this.markSupported = true;
			TempBufferCharStorage storage = new TempBufferCharStorage(exceptions, reader);
			return new BaseClobImpl(storage, connection, exceptions);
		}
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
			writer.writeChars(this.chars, 0, this.length);
		}
	}

	public void readValue(TdsReader reader) throws SQLException
	{
		// The length is stored before the null check, so after a null read length is -1; the
		// getters here check isNull before using it.
		this.length = reader.readInt();
		if (this.length == -1)
		{
			this.isNull = true;
		}
		else
		{
			this.isNull = false;
			// The buffer only grows, as in setString.
			if (this.chars.length < this.length)
			{
				this.chars = new char[this.length];
			}

			reader.readChars(this.chars, 0, this.length);
		}

		this.dirty = false;
		this.rawValues = null;
	}

	public BaseData copy() throws SQLException
	{
		// Copies into a StringValueData carrying this connection, through a new String so no
		// buffer is shared.
		StringValueData copy = new StringValueData();
		copy.setConnection(this.connection);
		if (this.isNull)
		{
			copy.setNullValue();
		}
		else
		{
			copy.setString(new String(this.chars, 0, this.length));
		}

		return copy;
	}
}
