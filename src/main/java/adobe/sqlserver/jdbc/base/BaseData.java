package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.CharsetCodec;
import adobe.sqlserver.util.DriverException;
import adobe.sqlserver.util.ScaledDecimal;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.zip.Checksum;

/**
 * One value of a column or parameter. Subclasses hold the value in their own form and convert it
 * for the JDBC getters; a getter a type cannot serve fails with 6024, a setter or reader it does
 * not take fails as a development-time error, like the holders' own refusals.
 *
 * The type code is the driver's: 2 bytes, 3 short, 4 int, 5 long, 6 float, 7 double, 8 decimal,
 * 9 boolean, 10 string, 11 date, 14/15/18 binary/ascii/character streams, 51.. the SQL Server
 * holders (SQLServerImplConnection.createDataValue).
 */
public abstract class BaseData implements Cloneable
{
	/** The connection the value belongs to; its exceptions serve the conversions. */
	public BaseConnection connection;

	/** Set while the value is SQL NULL; a holder starts NULL until a value is read or set. */
	public boolean isNull = true;

	/** The driver's type code of this holder (getType). */
	public int sqlType;

	/** Set while rawValues holds a value given to setValue that loadValue has not taken yet. */
	protected boolean dirty;

	/** The raw Java values given to setValue; rawValues[0] is the value loadValue takes. */
	protected Object[] rawValues;

	/** Digits of 0..99 for two-digit output: ONES_DIGITS[n] is the last digit, TENS_DIGITS[n] the first. */
	public static final char[] ONES_DIGITS = new char[100];
	public static final char[] TENS_DIGITS = new char[100];

	static
	{
		for (int i = 0; i < 100; i++)
		{
			ONES_DIGITS[i] = (char) ('0' + i % 10);
			TENS_DIGITS[i] = (char) ('0' + i / 10);
		}
	}

	protected BaseData()
	{
	}

	/**
	 * A holder for a value of unknown type: a string holder bound to the connection.
	 */
	public static BaseData createDefault(BaseConnection connection)
	{
		StringValueData data = new StringValueData();
		data.setConnection(connection);
		return data;
	}

	/**
	 * The driver's type code for a java.sql.Types code (RpcParameter's mapping); 0 when none.
	 */
	public static int sqlTypeOf(int jdbcType)
	{
		switch (jdbcType)
		{
			case -7:
			case 16:
				return 9;
			case -6:
			case 5:
				return 3;
			case 4:
				return 4;
			case -5:
				return 5;
			case 7:
				return 6;
			case 6:
			case 8:
				return 7;
			case 2:
			case 3:
				return 8;
			case 1:
			case 12:
			case -1:
			case -15:
			case -9:
			case -16:
				return 10;
			case -2:
			case -3:
				return 2;
			case -4:
				return 14;
			case 2005:
			case 2011:
				return 18;
			case 91:
				return 11;
			default:
				return 0;
		}
	}

	/**
	 * The type information of a server type id (a TDS type token, as sys.types and the describe
	 * procedures give it): precision, display size and scale of the fixed-size types; zeros for the
	 * others, whose sizes come with each column.
	 */
	public static TypeInfo[] typeInfoFor(Integer typeId)
	{
		final int precision, displaySize, scale;
		switch (typeId == null ? 0 : typeId.intValue())
		{
			case 48: precision = 3; displaySize = 3; scale = 0; break;		// tinyint
			case 52: precision = 5; displaySize = 6; scale = 0; break;		// smallint
			case 56: precision = 10; displaySize = 11; scale = 0; break;	// int
			case 127: precision = 19; displaySize = 20; scale = 0; break;	// bigint
			case 104: precision = 1; displaySize = 1; scale = 0; break;		// bit
			case 59: precision = 7; displaySize = 14; scale = 0; break;		// real
			case 62: precision = 15; displaySize = 24; scale = 0; break;	// float
			case 122: precision = 10; displaySize = 12; scale = 4; break;	// smallmoney
			case 60: precision = 19; displaySize = 21; scale = 4; break;	// money
			case 58: precision = 16; displaySize = 16; scale = 0; break;	// smalldatetime
			case 61: precision = 23; displaySize = 23; scale = 3; break;	// datetime
			case 40: precision = 10; displaySize = 10; scale = 0; break;	// date
			case 36: precision = 36; displaySize = 36; scale = 0; break;	// uniqueidentifier
			default: precision = 0; displaySize = 0; scale = 0; break;
		}
		return new TypeInfo[] { new TypeInfo()
		{
			public int getMaxDisplaySize()
			{
				return displaySize;
			}

			public int getPrecision()
			{
				return precision;
			}

			public int getScale()
			{
				return scale;
			}

			public CharsetCodec createCodec(java.util.Properties properties)
			{
				return null;
			}
		} };
	}

	public void setConnection(BaseConnection connection)
	{
		this.connection = connection;
	}

	public int getType()
	{
		return sqlType;
	}

	public boolean isNull()
	{
		return isNull;
	}

	/**
	 * The exceptions to report with: the caller's, else the connection's.
	 */
	protected BaseExceptions exceptionsOf(BaseExceptions exceptions)
	{
		if (exceptions == null && connection != null)
			return connection.getExceptions();
		return exceptions;
	}

	/**
	 * A conversion this type does not offer: error 6024.
	 */
	protected SQLException conversionError(BaseExceptions exceptions)
	{
		BaseExceptions e = exceptionsOf(exceptions);
		if (e == null)
			return new SQLException("The value cannot be converted to the requested type.", "07006");
		return e.createException(6024);
	}

	/**
	 * A call this type does not take, reported in the holders' own words.
	 */
	protected SQLException unsupported(String name)
	{
		return new SQLException("It is a development-time error to call '" + name + "' on this BaseData object.", "HY000");
	}

	/* ---- null state ---- */

	/**
	 * Whether setNull accepts sqlType for this holder. Every holder may take NULL whatever type it
	 * is asked for; subclasses narrow this where a type cannot be null.
	 */
	protected boolean supportsNull(int sqlType)
	{
		return true;
	}

	public void setNull(int sqlType) throws SQLException
	{
		if (!supportsNull(sqlType))
			throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
		setNullValue();
	}

	public void setNullValue()
	{
		isNull = true;
		dirty = false;
		rawValues = null;
	}

	/**
	 * Drops the value; the type code stays.
	 */
	public void clear()
	{
		setNullValue();
	}

	/* ---- raw values (setValue, then loadValue) ---- */

	/**
	 * Takes a Java value as the holder's own (a Short into a short holder, a String into a string
	 * holder...). loadValue converts rawValues[0] at once.
	 */
	public void setValue(Object value) throws SQLException
	{
		rawValues = new Object[] { value };
		dirty = true;
		loadValue();
		dirty = false;
		rawValues = null;
	}

	/**
	 * Loads rawValues[0] into the holder; by default as setObject of the holder's own type.
	 */
	protected void loadValue() throws SQLException
	{
		setObject(sqlType, rawValues[0]);
	}

	/**
	 * The value as the Java object the holder keeps (getObject).
	 */
	public Object getValue() throws SQLException
	{
		return getObject();
	}

	/* ---- copies ---- */

	/**
	 * Takes the null state of source; subclasses then copy the value itself.
	 */
	public void populate(BaseData source) throws SQLException
	{
		isNull = source.isNull();
		dirty = false;
		rawValues = null;
	}

	/**
	 * A new holder with the same value, independent of this one.
	 */
	public BaseData copy() throws SQLException
	{
		try
		{
			BaseData copy = (BaseData) clone();
			copy.populate(this);
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw unsupported("copy");
		}
	}

	/* ---- setters ---- */

	public void setObject(int sqlType, Object value) throws SQLException
	{
		throw unsupported("setObject");
	}

	public void setString(String value) throws SQLException
	{
		throw unsupported("setString");
	}

	public void setBoolean(boolean value) throws SQLException
	{
		throw unsupported("setBoolean");
	}

	public void setByte(byte value) throws SQLException
	{
		throw unsupported("setByte");
	}

	public void setShort(short value) throws SQLException
	{
		throw unsupported("setShort");
	}

	public void setInt(int value) throws SQLException
	{
		throw unsupported("setInt");
	}

	public void setLong(long value) throws SQLException
	{
		throw unsupported("setLong");
	}

	public void setFloat(float value) throws SQLException
	{
		throw unsupported("setFloat");
	}

	public void setDouble(double value) throws SQLException
	{
		throw unsupported("setDouble");
	}

	public void setBigDecimal(BigDecimal value) throws SQLException
	{
		throw unsupported("setBigDecimal");
	}

	public void setScaledDecimal(ScaledDecimal value) throws SQLException
	{
		throw unsupported("setScaledDecimal");
	}

	public void setBytes(byte[] value) throws SQLException
	{
		setBinary(value, sqlType);
	}

	/**
	 * The bytes of a binary value of the given type code.
	 */
	public void setBinary(byte[] value, int sqlType) throws SQLException
	{
		throw unsupported("setBinary");
	}

	public void setDate(Date value) throws SQLException
	{
		throw unsupported("setDate");
	}

	public void setDateTime(DateTimeValue value) throws SQLException
	{
		throw unsupported("setDateTime");
	}

	/**
	 * A date, time, datetime2 or datetimeoffset in its TDS binary form: length bytes of value,
	 * the fractional-second scale, and the driver's type code (112..115).
	 */
	public void setTemporal(byte[] value, int length, int scale, boolean encrypted, int sqlType) throws SQLException
	{
		throw unsupported("setTemporal");
	}

	/**
	 * A date/time value sent as text by servers before TDS 7.3 (type codes 207..210).
	 */
	public void setTemporalString(String value, boolean legacyFormat, int sqlType) throws SQLException
	{
		throw unsupported("setTemporalString");
	}

	public void setBinaryStream(InputStream value) throws SQLException
	{
		throw unsupported("setBinaryStream");
	}

	public void setAsciiStream(InputStream value) throws SQLException
	{
		throw unsupported("setAsciiStream");
	}

	/**
	 * Characters as a stream of 2 bytes a char, high byte first.
	 */
	public void setCharacterStream(InputStream value) throws SQLException
	{
		throw unsupported("setCharacterStream");
	}

	public void setCharacterStream(Reader value) throws SQLException
	{
		throw unsupported("setCharacterStream");
	}

	/**
	 * Whether returned streams are wrapped so that a length limit applies.
	 */
	public void setUseStream(boolean useStream)
	{
	}

	/* ---- JDBC getters ---- */

	public abstract Object getObject() throws SQLException;

	public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
	{
		throw conversionError(exceptions);
	}

	public boolean getBoolean(BaseExceptions exceptions) throws SQLException
	{
		throw conversionError(exceptions);
	}

	public byte getByte(BaseExceptions exceptions) throws SQLException
	{
		throw conversionError(exceptions);
	}

	public short getShort(BaseExceptions exceptions) throws SQLException
	{
		throw conversionError(exceptions);
	}

	public int getInt(BaseExceptions exceptions) throws SQLException
	{
		throw conversionError(exceptions);
	}

	public long getLong(BaseExceptions exceptions) throws SQLException
	{
		throw conversionError(exceptions);
	}

	public float getFloat(BaseExceptions exceptions) throws SQLException
	{
		throw conversionError(exceptions);
	}

	public double getDouble(BaseExceptions exceptions) throws SQLException
	{
		throw conversionError(exceptions);
	}

	public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
	{
		throw conversionError(exceptions);
	}

	/**
	 * maxLength -1 means the whole value; the codec serves character values.
	 */
	public byte[] getBytes(int maxLength, CharsetCodec codec, BaseExceptions exceptions) throws SQLException
	{
		throw conversionError(exceptions);
	}

	public Date getDate(int maxLength, BaseExceptions exceptions) throws SQLException
	{
		throw conversionError(exceptions);
	}

	public Date getDate(int maxLength, Calendar calendar, BaseExceptions exceptions) throws SQLException
	{
		if (isNull())
			return null;
		return applyCalendar(getDate(maxLength, exceptions), calendar, false);
	}

	/**
	 * The stored date as it is, without conversion.
	 */
	public Date getDate() throws SQLException
	{
		return getDate(-1, null);
	}

	public Time getTime(int maxLength, BaseExceptions exceptions) throws SQLException
	{
		throw conversionError(exceptions);
	}

	public Time getTime(int maxLength, Calendar calendar, BaseExceptions exceptions) throws SQLException
	{
		if (isNull())
			return null;
		return applyCalendar(getTime(maxLength, exceptions), calendar, false);
	}

	/**
	 * The stored time as it is, without conversion.
	 */
	public Time getTimeValue() throws SQLException
	{
		return getTime(-1, null);
	}

	public DateTimeValue getDateTime(int maxLength, BaseExceptions exceptions) throws SQLException
	{
		throw conversionError(exceptions);
	}

	public DateTimeValue getDateTime(int maxLength, Calendar calendar, BaseExceptions exceptions) throws SQLException
	{
		if (isNull())
			return null;
		DateTimeValue value = getDateTime(maxLength, exceptions);
		return calendar == null ? value : DateTimeValue.withCalendar(value, calendar);
	}

	public Reader getCharacterStream(int maxLength, BaseConnection connection, BaseExceptions exceptions) throws SQLException
	{
		return getCharacterStream(maxLength, connection, exceptions, false);
	}

	/**
	 * needBinStream asks for a stream the caller reads as binary data.
	 */
	public Reader getCharacterStream(int maxLength, BaseConnection connection, BaseExceptions exceptions, boolean needBinStream) throws SQLException
	{
		if (isNull())
			return null;
		String text = getString(maxLength, exceptions);
		return text == null ? null : new LobCharReader(new java.io.StringReader(text), text.length(), connection, exceptionsOf(exceptions));
	}

	public InputStream getAsciiStream(int maxLength, BaseConnection connection, BaseExceptions exceptions) throws SQLException
	{
		return getAsciiStream(maxLength, connection, exceptions, false);
	}

	public InputStream getAsciiStream(int maxLength, BaseConnection connection, BaseExceptions exceptions, boolean needBinStream) throws SQLException
	{
		if (isNull())
			return null;
		String text = getString(maxLength, exceptions);
		return text == null ? null : new BoundedInputStream(adobe.sqlserver.util.CharsetUtil.toInputStream(text), text.length(), connection, exceptionsOf(exceptions));
	}

	public InputStream getBinaryStream(int maxLength, BaseConnection connection, BaseExceptions exceptions) throws SQLException
	{
		return getBinaryStream(maxLength, connection, exceptions, false);
	}

	public InputStream getBinaryStream(int maxLength, BaseConnection connection, BaseExceptions exceptions, boolean needBinLen) throws SQLException
	{
		if (isNull())
			return null;
		byte[] bytes = getBytes(maxLength, null, exceptions);
		return bytes == null ? null : new BoundedInputStream(new java.io.ByteArrayInputStream(bytes), bytes.length, connection, exceptionsOf(exceptions));
	}

	public Clob getClob(BaseConnection connection, BaseExceptions exceptions) throws SQLException
	{
		throw conversionError(exceptions);
	}

	public Blob getBlob(BaseConnection connection, BaseExceptions exceptions) throws SQLException
	{
		throw conversionError(exceptions);
	}

	public boolean isStreamable()
	{
		return false;
	}

	public boolean isLongType()
	{
		return false;
	}

	public boolean isLongCharType()
	{
		return false;
	}

	/* ---- the held value as it is, for writing parameters (no limit, no conversion error path) ---- */

	private BaseExceptions ownExceptions()
	{
		return connection == null ? null : connection.getExceptions();
	}

	public String stringValue() throws SQLException
	{
		return getString(-1, ownExceptions());
	}

	public byte[] bytesValue() throws SQLException
	{
		return getBytes(-1, null, ownExceptions());
	}

	public boolean booleanValue() throws SQLException
	{
		return getBoolean(ownExceptions());
	}

	public byte byteValue() throws SQLException
	{
		return getByte(ownExceptions());
	}

	public short shortValue() throws SQLException
	{
		return getShort(ownExceptions());
	}

	public int getInt() throws SQLException
	{
		return getInt(ownExceptions());
	}

	public long longValue() throws SQLException
	{
		return getLong(ownExceptions());
	}

	public float floatValue() throws SQLException
	{
		return getFloat(ownExceptions());
	}

	public double doubleValue() throws SQLException
	{
		return getDouble(ownExceptions());
	}

	public BigDecimal bigDecimalValue() throws SQLException
	{
		return getBigDecimal(ownExceptions());
	}

	public DateTimeValue dateTimeValue() throws SQLException
	{
		return getDateTime(-1, ownExceptions());
	}

	public InputStream binaryStream() throws SQLException
	{
		return getBinaryStream(-1, connection, ownExceptions());
	}

	public InputStream asciiStream() throws SQLException
	{
		return getAsciiStream(-1, connection, ownExceptions());
	}

	public Reader characterReader() throws SQLException
	{
		return getCharacterStream(-1, connection, ownExceptions());
	}

	/* ---- the serialized form (TdsWriter/TdsReader of the base package) ---- */

	public void writeValue(TdsWriter writer) throws SQLException
	{
		throw unsupported("writeValue");
	}

	public void readValue(TdsReader reader) throws SQLException
	{
		throw unsupported("readValue");
	}

	/**
	 * Adds the value to a row checksum and returns the checksum's value; NULL leaves it untouched.
	 */
	public long updateChecksum(ResultColumnMeta column, Checksum checksum, long previous) throws SQLException
	{
		if (isNull())
			return previous;
		String text = stringValue();
		if (text == null || text.length() == 0)
			return previous;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			checksum.update(c >> 8);
			checksum.update(c);
		}
		return checksum.getValue();
	}

	/* ---- helpers for the subclasses ---- */

	/**
	 * Moves a date read in the JVM's zone into calendar's zone (toDefault false), or back
	 * (toDefault true), keeping its wall-clock fields. A null calendar leaves it as it is.
	 */
	protected Date applyCalendar(Date date, Calendar calendar, boolean toDefault)
	{
		if (date == null || calendar == null)
			return date;
		return new Date(moveZone(date.getTime(), calendar, toDefault));
	}

	protected Time applyCalendar(Time time, Calendar calendar, boolean toDefault)
	{
		if (time == null || calendar == null)
			return time;
		return new Time(moveZone(time.getTime(), calendar, toDefault));
	}

	private static long moveZone(long millis, Calendar calendar, boolean toDefault)
	{
		Calendar from = toDefault ? (Calendar) calendar.clone() : Calendar.getInstance();
		Calendar to = toDefault ? Calendar.getInstance() : (Calendar) calendar.clone();
		from.setTimeInMillis(millis);
		to.clear();
		to.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH),
			from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE), from.get(Calendar.SECOND));
		to.set(Calendar.ERA, from.get(Calendar.ERA));
		to.set(Calendar.MILLISECOND, from.get(Calendar.MILLISECOND));
		return to.getTimeInMillis();
	}

	/**
	 * The driver's type code for a Java value (setObjectAuto).
	 */
	protected static int inferType(Object value)
	{
		if (value instanceof String)
			return 10;
		if (value instanceof Integer)
			return 4;
		if (value instanceof Short)
			return 3;
		if (value instanceof Long)
			return 5;
		if (value instanceof Float)
			return 6;
		if (value instanceof Double)
			return 7;
		if (value instanceof BigDecimal)
			return 8;
		if (value instanceof Boolean)
			return 9;
		if (value instanceof byte[])
			return 2;
		if (value instanceof Date)
			return 11;
		return 10;
	}

	/**
	 * Text as bytes of codec; a null codec gives the bytes of each char's low byte.
	 */
	protected static byte[] toBytes(String text, CharsetCodec codec, BaseExceptions exceptions) throws SQLException
	{
		if (codec == null)
		{
			byte[] bytes = new byte[text.length()];
			for (int i = 0; i < bytes.length; i++)
				bytes[i] = (byte) text.charAt(i);
			return bytes;
		}
		try
		{
			return codec.encode(text);
		}
		catch (DriverException e)
		{
			throw exceptions.wrapException(e);
		}
	}

	/**
	 * Parses a whole number, with an optional sign; a decimal part of zeros is allowed ("12.00").
	 */
	public static long parseLong(String text)
	{
		text = text.trim();
		int dot = text.indexOf('.');
		if (dot >= 0)
		{
			for (int i = dot + 1; i < text.length(); i++)
				if (text.charAt(i) != '0')
					throw new NumberFormatException(text);
			text = text.substring(0, dot);
		}
		if (text.startsWith("+"))
			text = text.substring(1);
		return Long.parseLong(text);
	}

	public static double parseDouble(String text)
	{
		return Double.parseDouble(text.trim());
	}

	/**
	 * Hex digits (with or without a leading 0x) as bytes; an odd count gets a leading zero.
	 */
	public static byte[] parseBytes(String text, CharsetCodec codec, BaseExceptions exceptions) throws SQLException
	{
		String hex = text.trim();
		if (hex.startsWith("0x") || hex.startsWith("0X"))
			hex = hex.substring(2);
		if ((hex.length() & 1) != 0)
			hex = "0" + hex;
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0)
			{
				if (exceptions != null)
					throw exceptions.createException(6024);
				throw new SQLException("The value cannot be converted to the requested type.", "07006");
			}
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}

	/**
	 * The whole part of a floating value, which must lie strictly between low and high; 6104 outside.
	 */
	protected long longOf(double value, double low, double high, BaseExceptions exceptions) throws SQLException
	{
		if (value >= high || value <= low)
			throw exceptionsOf(exceptions).createException(6104);
		return (long) value;
	}

	/**
	 * An integer value within min..max; 6104 outside.
	 */
	protected long longOf(long value, long min, long max, BaseExceptions exceptions) throws SQLException
	{
		if (value < min || value > max)
			throw exceptionsOf(exceptions).createException(6104);
		return value;
	}

	/**
	 * The whole part of a decimal within min..max; 6104 outside.
	 */
	protected long longOf(BigDecimal value, long min, long max, BaseExceptions exceptions) throws SQLException
	{
		java.math.BigInteger whole = value.toBigInteger();
		if (whole.compareTo(java.math.BigInteger.valueOf(min)) < 0 || whole.compareTo(java.math.BigInteger.valueOf(max)) > 0)
			throw exceptionsOf(exceptions).createException(6104);
		return whole.longValue();
	}

	/**
	 * text cut to maxLength chars (-1: no limit).
	 */
	protected static String limit(String text, int maxLength)
	{
		return (text != null && maxLength != -1 && text.length() > maxLength) ? text.substring(0, maxLength) : text;
	}

	/* ---- little-endian integers of the TDS form ---- */

	/** One unsigned byte (tinyint). */
	public static short decodeByte(byte[] bytes)
	{
		return (short) (bytes[0] & 0xFF);
	}

	public static short decodeShort(byte[] bytes)
	{
		return (short) ((bytes[0] & 0xFF) | (bytes[1] << 8));
	}

	public static int decodeInt(byte[] bytes)
	{
		return decodeIntAt(bytes, 0);
	}

	public static int decodeIntAt(byte[] bytes, int offset)
	{
		return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8)
			| ((bytes[offset + 2] & 0xFF) << 16) | (bytes[offset + 3] << 24);
	}

	public static long decodeLong(byte[] bytes)
	{
		return (decodeIntAt(bytes, 0) & 0xFFFFFFFFL) | ((long) decodeIntAt(bytes, 4) << 32);
	}
}
