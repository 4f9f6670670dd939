package adobe.jdbc.sqlserver.tds;

import adobe.sqlserver.jdbc.base.BaseExceptions;
import adobe.sqlserver.jdbc.base.DateTimeValue;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The TDS forms of the date and time types (MS-TDS 2.2.5.5.1.8): date is 3 bytes of days since
 * 0001-01-01, time is scale-dependent 3 to 5 bytes of 10^-scale second units since midnight,
 * datetime2 is time then date, datetimeoffset is UTC time, UTC date and a 2-byte offset in
 * minutes; datetime is 4 bytes of days since 1900-01-01 and 4 bytes of 1/300 second units,
 * smalldatetime 2 bytes of days and 2 bytes of minutes. All little-endian.
 */
public final class DateTimeEncoder
{
	private static final long DAY_0001 = LocalDate.of(1, 1, 1).toEpochDay();
	private static final long DAY_1900 = LocalDate.of(1900, 1, 1).toEpochDay();

	private static final int[] POWERS = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000 };

	/** The last instant datetime holds, 9999-12-31 23:59:59.997, in the JVM's zone. */
	public static final long MAX_DATETIME_MILLIS = new GregorianCalendar(9999, 11, 31, 23, 59, 59).getTimeInMillis() + 997;

	private DateTimeEncoder()
	{
	}

	/**
	 * The fraction digits a value needs, at most 7 (the servers' finest scale).
	 */
	public static int getScale(DateTimeValue value)
	{
		int nanos = value.getNanos();
		if (nanos == 0)
			return 0;
		int digits = 9;
		while (nanos % 10 == 0)
		{
			nanos /= 10;
			digits--;
		}
		return Math.min(digits, 7);
	}

	/**
	 * The fraction digits of a datetimeoffset text "yyyy-mm-dd hh:mm:ss[.f...] [+|-]hh:mm", at
	 * most 7; fails on any other text.
	 */
	public static int parseScale(String text) throws SQLException
	{
		return Math.min(parseOffsetText(text)[8], 7);
	}

	/**
	 * datetime takes 1753-01-01 to 9999-12-31: 6105 otherwise.
	 */
	public static void checkDateTimeRange(BaseExceptions exceptions, DateTimeValue value) throws SQLException
	{
		if (value.getEra() != GregorianCalendar.AD || value.getYear() < 1753 || value.getYear() > 9999)
			throw exceptions.createException(6105);
	}

	/**
	 * date, datetime2 and datetimeoffset take 0001-01-01 to 9999-12-31: 6105 otherwise.
	 */
	public static void checkDateRange(BaseExceptions exceptions, DateTimeValue value) throws SQLException
	{
		if (value.getEra() != GregorianCalendar.AD || value.getYear() < 1 || value.getYear() > 9999)
			throw exceptions.createException(6105);
	}

	/**
	 * The fields of value as year, month (0-based), day, hour, minute, second, nanos; with toUtc
	 * the wall clock of the JVM's zone is moved to UTC first.
	 */
	private static int[] fields(DateTimeValue value, boolean toUtc)
	{
		if (!toUtc)
			return new int[] { value.getYear(), value.getMonth(), value.getDay(), value.getHour(), value.getMinute(), value.getSecond(), value.getNanos() };
		Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(value.toMillis());
		return new int[] { utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH), utc.get(Calendar.HOUR_OF_DAY),
			utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND), value.getNanos() };
	}

	private static void putLittleEndian(long value, byte[] out, int offset, int length)
	{
		for (int i = 0; i < length; i++)
		{
			out[offset + i] = (byte) value;
			value >>= 8;
		}
	}

	private static long daysSince0001(int year, int month, int day)
	{
		return LocalDate.of(year, month + 1, day).toEpochDay() - DAY_0001;
	}

	private static long timeUnits(int hour, int minute, int second, int nanos, int scale)
	{
		return ((hour * 3600L + minute * 60L + second) * POWERS[scale]) + nanos / POWERS[9 - scale];
	}

	public static void encodeDate(DateTimeValue value, boolean toUtc, byte[] out)
	{
		int[] f = fields(value, toUtc);
		putLittleEndian(daysSince0001(f[0], f[1], f[2]), out, 0, 3);
	}

	public static void encodeTime(DateTimeValue value, int scale, int length, boolean toUtc, byte[] out)
	{
		int[] f = fields(value, toUtc);
		putLittleEndian(timeUnits(f[3], f[4], f[5], f[6], scale), out, 0, length);
	}

	public static void encodeDateTime2(DateTimeValue value, int scale, int length, byte[] out)
	{
		int[] f = fields(value, false);
		putLittleEndian(timeUnits(f[3], f[4], f[5], f[6], scale), out, 0, length - 3);
		putLittleEndian(daysSince0001(f[0], f[1], f[2]), out, length - 3, 3);
	}

	public static byte[] toDateTime2Bytes(DateTimeValue value, int scale)
	{
		byte[] out = new byte[3 + TdsConstants.timeLengths[scale]];
		encodeDateTime2(value, scale, out.length, out);
		return out;
	}

	/**
	 * A datetime2 as Always Encrypted encrypts it: 8 bytes, the time at scale 7 cut to the column's scale.
	 */
	public static byte[] toEncryptedDateTime2Bytes(DateTimeValue value, int scale)
	{
		byte[] out = toDateTime2Bytes(value, 7);
		int[] f = fields(value, false);
		putLittleEndian(timeUnits(f[3], f[4], f[5], f[6], scale) * POWERS[7 - scale], out, 0, 5);
		return out;
	}

	/**
	 * Parses "yyyy-mm-dd hh:mm:ss[.f...] [+|-]hh:mm" into year, month (0-based), day, hour,
	 * minute, second, nanos, offset minutes and fraction digits. A text without an offset has
	 * offset +00:00, as the server converts it.
	 */
	private static int[] parseOffsetText(String text) throws SQLException
	{
		try
		{
			String s = text.trim();
			int space = s.indexOf(' ');
			if (space < 0)
				throw new IllegalArgumentException(text);
			int signAt = Math.max(s.lastIndexOf('+'), s.lastIndexOf('-'));
			if (signAt <= space)
				signAt = s.length();
			DateTimeValue local = DateTimeValue.parseParts(s.substring(0, space), s.substring(space + 1, signAt).trim(), 0);
			int minutes = 0;
			if (signAt < s.length())
			{
				String offset = s.substring(signAt + 1).trim();
				int colon = offset.indexOf(':');
				minutes = Integer.parseInt(offset.substring(0, colon)) * 60 + Integer.parseInt(offset.substring(colon + 1));
				if (s.charAt(signAt) == '-')
					minutes = -minutes;
			}
			String time = s.substring(space + 1, signAt).trim();
			int dot = time.indexOf('.');
			int digits = dot < 0 ? 0 : time.length() - dot - 1;
			return new int[] { local.getYear(), local.getMonth(), local.getDay(), local.getHour(), local.getMinute(), local.getSecond(), local.getNanos(), minutes, digits };
		}
		catch (RuntimeException e)
		{
			throw new SQLException("Invalid datetimeoffset value: " + text, "22007");
		}
	}

	public static void encodeDateTimeOffset(String text, int scale, int length, byte[] out) throws SQLException
	{
		int[] f = parseOffsetText(text);
		// the date and time go as UTC: the local wall clock less the offset
		java.time.LocalDateTime utc = java.time.LocalDateTime.of(f[0], f[1] + 1, f[2], f[3], f[4], f[5]).minusMinutes(f[7]);
		putLittleEndian(timeUnits(utc.getHour(), utc.getMinute(), utc.getSecond(), f[6], scale), out, 0, length - 5);
		putLittleEndian(utc.toLocalDate().toEpochDay() - DAY_0001, out, length - 5, 3);
		putLittleEndian(f[7], out, length - 2, 2);
	}

	public static byte[] toDateTimeOffsetBytes(String text, int scale) throws SQLException
	{
		byte[] out = new byte[5 + TdsConstants.timeLengths[scale]];
		encodeDateTimeOffset(text, scale, out.length, out);
		return out;
	}

	/**
	 * datetime as {days since 1900-01-01, 1/300 second units}, rounded to the nearest unit as
	 * the server rounds (.000, .003, .007).
	 */
	public static int[] toDateTimeParts(DateTimeValue value)
	{
		long days = LocalDate.of(value.getYear(), value.getMonth() + 1, value.getDay()).toEpochDay() - DAY_1900;
		long seconds = value.getHour() * 3600L + value.getMinute() * 60L + value.getSecond();
		long ticks = seconds * 300 + (value.getNanos() * 3L + 5000000L) / 10000000L;
		if (ticks >= 300L * 86400)
		{
			days++;
			ticks -= 300L * 86400;
		}
		return new int[] { (int) days, (int) ticks };
	}

	/**
	 * smalldatetime as one int: days since 1900-01-01 in the low 2 bytes, minutes in the high 2,
	 * so that partsToBytes gives its 4 wire bytes. Seconds round to the nearest minute as the
	 * server rounds; encrypted values, which the server cannot round, get the same rounding.
	 */
	public static int[] toSmallDateTimeParts(DateTimeValue value, boolean encrypted)
	{
		long days = LocalDate.of(value.getYear(), value.getMonth() + 1, value.getDay()).toEpochDay() - DAY_1900;
		int minutes = value.getHour() * 60 + value.getMinute();
		if (value.getSecond() * 1000000000L + value.getNanos() >= 29999000000L)
			minutes++;
		if (minutes >= 1440)
		{
			days++;
			minutes -= 1440;
		}
		return new int[] { (int) ((days & 0xFFFF) | ((long) minutes << 16)) };
	}

	/** Each int as 4 little-endian bytes. */
	public static byte[] partsToBytes(int[] parts)
	{
		byte[] out = new byte[4 * parts.length];
		for (int i = 0; i < parts.length; i++)
			putLittleEndian(parts[i], out, 4 * i, 4);
		return out;
	}

	public static byte[] toSmallDateTime(DateTimeValue value, boolean encrypted)
	{
		return partsToBytes(toSmallDateTimeParts(value, encrypted));
	}

	public static byte[] toDateTime(DateTimeValue value)
	{
		return partsToBytes(toDateTimeParts(value));
	}

	/* ---- reading: the holders' decoders ---- */

	/** An unsigned little-endian number of length bytes. */
	public static long decodeUnsigned(byte[] data, int offset, int length)
	{
		long value = 0;
		for (int i = offset + length - 1; i >= offset; i--)
			value = (value << 8) | (data[i] & 0xFF);
		return value;
	}

	/**
	 * The value of days since a base day (an epoch day) and a time of day in nanoseconds; with a
	 * calendar the fields are taken in its zone.
	 */
	private static DateTimeValue toValue(long epochDay, long nanosOfDay, Calendar calendar)
	{
		LocalDate date = LocalDate.ofEpochDay(epochDay);
		long seconds = nanosOfDay / 1000000000L;
		return new DateTimeValue(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth(), (int) (seconds / 3600), (int) (seconds / 60 % 60),
			(int) (seconds % 60), (int) (nanosOfDay % 1000000000L), calendar);
	}

	/** A date value (3 bytes at offset). */
	public static DateTimeValue decodeDate(byte[] data, int offset, Calendar calendar)
	{
		return toValue(DAY_0001 + decodeUnsigned(data, offset, 3), 0, calendar);
	}

	/** A datetime2 value: time of length - 3 bytes, then the date. */
	public static DateTimeValue decodeDateTime2(byte[] data, int length, int scale, Calendar calendar)
	{
		long units = decodeUnsigned(data, 0, length - 3);
		return toValue(DAY_0001 + decodeUnsigned(data, length - 3, 3), units * POWERS[9 - scale], calendar);
	}

	/** A datetimeoffset value at its own offset: the UTC time and date moved by the offset. */
	public static DateTimeValue decodeDateTimeOffset(byte[] data, int length, int scale, Calendar calendar)
	{
		long units = decodeUnsigned(data, 0, length - 5);
		long nanos = units * POWERS[9 - scale] + offsetMinutes(data, length) * 60000000000L;
		long day = DAY_0001 + decodeUnsigned(data, length - 5, 3);
		day += Math.floorDiv(nanos, 86400000000000L);
		return toValue(day, Math.floorMod(nanos, 86400000000000L), calendar);
	}

	/** The offset in minutes of a datetimeoffset value (its last 2 bytes, signed). */
	public static int offsetMinutes(byte[] data, int length)
	{
		return (short) decodeUnsigned(data, length - 2, 2);
	}

	/** datetime: days since 1900-01-01 and 1/300 second units, rounded to the millisecond. */
	public static DateTimeValue decodeDateTime(int days, long ticks, Calendar calendar)
	{
		long millis = (ticks * 10 + 1) / 3;
		return toValue(DAY_1900 + days, millis * 1000000L, calendar);
	}

	/** smalldatetime: days since 1900-01-01 and minutes. */
	public static DateTimeValue decodeSmallDateTime(int days, int minutes, Calendar calendar)
	{
		return toValue(DAY_1900 + days, minutes * 60000000000L, calendar);
	}
}
