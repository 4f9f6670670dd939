/*
 * Holds a date-time as separate fields (zero-based month, 24-hour hour, era and nanoseconds) plus
 * an epoch-millisecond value, and converts between those fields, Calendar and Timestamp objects,
 * and text. Constructors either copy the fields in as given or pass them through a clone of a
 * caller's Calendar, which normalizes them in that calendar's zone. The parse methods split text
 * into numbers and build an instance without a calendar. A cachedMillis of -1 means the instant is
 * not yet computed; toMillis, format and formatTime then derive it from a default-zone
 * GregorianCalendar, and the two formatters also write the normalized fields back.
 */
package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.NumberFormatter;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTimeValue
{
	private static String footprint = "$Revision$";

	int year, month, day, hour, minute, second;
	long cachedMillis = -1;
	int nanos;
	int era = GregorianCalendar.AD;

	static String parseErrorMessage = null;
	static String rangeErrorMessage = null;

	/**
	 * With no calendar, the Timestamp's instant is split into fields in the default time zone.
	 * Otherwise a cleared clone of tz is used, so the caller's calendar is left unchanged and the
	 * fields follow tz's zone. Nanos come from the Timestamp itself.
	 */
	public DateTimeValue (Timestamp ts, Calendar tz)
	{
		Calendar cal;
		if (null == tz)
			cal = new GregorianCalendar ();
		else
		{
			cal = (Calendar) tz.clone ();
			cal.clear();
		}
		cal.setTime (ts);

		cachedMillis = cal.getTimeInMillis ();

		year = cal.get (Calendar.YEAR);
		month = cal.get (Calendar.MONTH);
		day = cal.get (Calendar.DAY_OF_MONTH);
		hour = cal.get (Calendar.HOUR_OF_DAY);
		minute = cal.get (Calendar.MINUTE);
		second = cal.get (Calendar.SECOND);
		nanos = ts.getNanos ();
		era = cal.get (Calendar.ERA);
	}

	/**
	 * Reads every field and the instant from cal as it stands. Nanos are supplied separately
	 * because Calendar holds only milliseconds.
	 */
	public DateTimeValue (Calendar cal, int nanos)
	{
		this.era = cal.get (cal.ERA);
		this.year = cal.get (cal.YEAR);
		this.month = cal.get (cal.MONTH);
		this.day = cal.get (cal.DAY_OF_MONTH);
		this.hour = cal.get (cal.HOUR_OF_DAY);
		this.minute = cal.get (cal.MINUTE);
		this.second = cal.get (cal.SECOND);
		this.nanos = nanos;
		this.cachedMillis = cal.getTimeInMillis ();
	}

	/**
	 * Checks each field against its own range and throws at the first failure. Days are not
	 * checked against the month, so a 31st day passes for every month, and nanos has no upper
	 * bound.
	 */
	public static void validate (int year, int month, int day, int hour, int minute, int second, int nanos) throws SQLException
	{
		if (year < 0)
			throw new SQLException (rangeErrorMessage, "HY000");
		if (month < 0 || month > 11)
			throw new SQLException (rangeErrorMessage, "HY000");
		if (day < 1 || day > 31)
			throw new SQLException (rangeErrorMessage, "HY000");
		if (hour < 0 || hour > 23)
			throw new SQLException (rangeErrorMessage, "HY000");
		if (minute < 0 || minute > 59)
			throw new SQLException (rangeErrorMessage, "HY000");
		if (second < 0 || second > 59)
			throw new SQLException (rangeErrorMessage, "HY000");
		if (nanos < 0)
			throw new SQLException (rangeErrorMessage, "HY000");
	}

	/**
	 * Validates before storing. The instant is left at -1 for toMillis to compute later in the
	 * default time zone.
	 */
	public DateTimeValue (int year, int month, int day, int hour, int minute, int second, int nanos) throws SQLException
	{
		validate (year, month, day, hour, minute, second, nanos);

		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.nanos = nanos;
	}

	/**
	 * Without a calendar, the fields are stored unchecked. With one, they are set on a cleared
	 * clone of tz and read back, so a lenient calendar rolls out-of-range values over; for
	 * example, month 12 becomes month 0 of the next year. The instant is then taken in tz's zone,
	 * and the era stays AD.
	 */
	public DateTimeValue (int year, int month, int day, int hour, int minute, int second, int nanos, Calendar tz)
	{
		this.nanos = nanos;

		if (null == tz)
		{
			this.year = year;
			this.month = month;
			this.day = day;
			this.hour = hour;
			this.minute = minute;
			this.second = second;
		}
		else
		{
			Calendar cal = (Calendar) tz.clone ();
			cal.clear();
			cal.set (year, month, day, hour, minute, second);
			this.year = cal.get (cal.YEAR);
			this.month = cal.get (cal.MONTH);
			this.day = cal.get (cal.DAY_OF_MONTH);
			this.hour = cal.get (cal.HOUR_OF_DAY);
			this.minute = cal.get (cal.MINUTE);
			this.second = cal.get (cal.SECOND);
			cachedMillis = cal.getTimeInMillis ();
		}
	}

	/**
	 * When a calendar is given, the era is set only after the fields are read back. It therefore
	 * affects the cached instant but not the stored fields.
	 */
	public DateTimeValue (int year, int month, int day, int hour, int minute, int second, int nanos, int era, Calendar tz)
	{
		this.nanos = nanos;
		this.era = era;

		if (null == tz)
		{
			this.year = year;
			this.month = month;
			this.day = day;
			this.hour = hour;
			this.minute = minute;
			this.second = second;
		}
		else
		{
			Calendar cal = (Calendar) tz.clone ();
			cal.clear();
			cal.set (year, month, day, hour, minute, second);
			this.year = cal.get (cal.YEAR);
			this.month = cal.get (cal.MONTH);
			this.day = cal.get (cal.DAY_OF_MONTH);
			this.hour = cal.get (cal.HOUR_OF_DAY);
			this.minute = cal.get (cal.MINUTE);
			this.second = cal.get (cal.SECOND);
			cal.set (cal.ERA, era);
			cachedMillis = cal.getTimeInMillis ();
		}
	}

	/**
	 * millis is the time within the day. For example, 45,296,789 ms gives 45,296 s, 754 min and 12
	 * h, which yields 12:34:56 with 789,000,000 nanos.
	 */
	public DateTimeValue (int year, int month, int day, long millis)
	{
		this.year = year;
		this.month = month;
		this.day = day;

		// split the milliseconds of the day into time fields
		hour = (int) (millis / 1000 / 60 / 60);
		minute = (int) (millis / 1000 / 60 % 60);
		second = (int) (millis / 1000 % 60);
		nanos = (int) ((millis % 1000) * 1000*1000);
	}

	Timestamp toTimestamp ()
	{
		Timestamp ts = new Timestamp (toMillis ());
		ts.setNanos (nanos);
		return ts;
	}

	/**
	 * Built on the first call from the fields and era in the default time zone, then reused.
	 */
	public long toMillis ()
	{
		if (cachedMillis == -1)
		{
			GregorianCalendar gc = new GregorianCalendar (year, month, day, hour, minute, second);
			gc.set (Calendar.ERA, era);
			cachedMillis = gc.getTimeInMillis ();
		}
		return cachedMillis;
	}

	public int getYear ()
	{
		return year;
	}

	/**
	 * Years since 1900, as in java.util.Date; year 2000 gives 100.
	 */
	public int getYearOffset ()
	{
		return year - 1900;
	}

	public int getMonth ()
	{
		return month;
	}

	public int getDay ()
	{
		return day;
	}

	public int getHour ()
	{
		return hour;
	}

	public int getMinute ()
	{
		return minute;
	}

	public int getSecond ()
	{
		return second;
	}

	public int getNanos ()
	{
		return nanos;
	}

	public int getEra ()
	{
		return era;
	}

	@Override
	public String toString ()
	{
		char [] chars = new char [30];

		return format (chars, -1);
	}

	public String toString (int decimals)
	{
		char [] chars = new char [30];

		return format (chars, decimals);
	}

	/**
	 * Writes year-month-day hour:minute:second, plus an optional fraction, into chars, which must
	 * hold the whole text. A decimals value of -1 keeps the fraction with trailing zeros dropped,
	 * 0 omits it even when nanos is non-zero, and n > 0 keeps exactly n digits by cutting, not
	 * rounding. For example, nanos 120,000,000 gives .12 for -1 and .120 for 3.
	 */
	public String format (char [] chars, int decimals)
	{
		if (cachedMillis == -1)
		{
			GregorianCalendar gc = new GregorianCalendar (year, month, day, hour, minute, second);
			gc.set (Calendar.ERA, era);
			year = gc.get (gc.YEAR);
			month = gc.get (gc.MONTH);
			day = gc.get (gc.DAY_OF_MONTH);
			hour = gc.get (gc.HOUR_OF_DAY);
			minute = gc.get (gc.MINUTE);
			second = gc.get (gc.SECOND);
			cachedMillis = gc.getTimeInMillis ();
		}

		int c;
		int charCount = 0;

		int yearLength = (year <= 9999) ? 4 : ((year <= 99999) ? 5 : 6);
		c = charCount;
		c = NumberFormatter.appendPadded (chars, c, year, yearLength);
		chars[c++] = '-';
		c = NumberFormatter.appendPadded (chars, charCount = c, month + 1, 2);
		chars[c++] = '-';
		c = NumberFormatter.appendPadded (chars, charCount = c, day, 2);
		chars[c++] = ' ';
		c = NumberFormatter.appendPadded (chars, charCount = c, hour, 2);
		chars[c++] = ':';
		c = NumberFormatter.appendPadded (chars, charCount = c, minute, 2);
		chars[c++] = ':';
		c = NumberFormatter.appendPadded (chars, charCount = c, second, 2);
		charCount = c;

		if (nanos == 0)
		{
			// pad with zeros only when a positive number of decimals is requested
			if (decimals > 0)
			{
				chars[c++] = '.';
				int i;
				for (i = 0; i < decimals; i++)
					chars[c++] = '0';
				charCount = c;
			}
		}
		else
		{
			if (decimals == 0)
				;
			else
			{
				chars[c++] = '.';
				c = NumberFormatter.appendPadded (chars, c, nanos, 9);
				charCount = c;
				// -1 drops trailing zeros, otherwise cut to the requested decimals
				if (decimals == -1)
				{
					while (chars [charCount - 1] == '0')
						charCount--;
				}
				else
				{
					charCount -= (9 - decimals);
				}
			}
		}

		return new String (chars, 0, charCount);
	}

	/**
	 * Formats only hour:minute:second, after the same normalization as format. When nanos is
	 * positive it adds the fraction with trailing zeros removed, so 500,000,000 nanos gives .5.
	 */
	public String formatTime ()
	{
		if (cachedMillis == -1)
		{
			GregorianCalendar gc = new GregorianCalendar (year, month, day, hour, minute, second);
			gc.set (Calendar.ERA, era);
			year = gc.get (gc.YEAR);
			month = gc.get (gc.MONTH);
			day = gc.get (gc.DAY_OF_MONTH);
			hour = gc.get (gc.HOUR_OF_DAY);
			minute = gc.get (gc.MINUTE);
			second = gc.get (gc.SECOND);
			cachedMillis = gc.getTimeInMillis ();
		}

		char chars [] = new char [30];
		int c = 0;
		c = NumberFormatter.appendPadded (chars, c, hour, 2);
		chars[c++] = ':';
		c = NumberFormatter.appendPadded (chars, c, minute, 2);
		chars[c++] = ':';
		c = NumberFormatter.appendPadded (chars, c, second, 2);

		int nanos = getNanos ();
		if (nanos > 0)
		{
			chars[c++] = '.';
			c = NumberFormatter.appendPadded (chars, c, nanos, 9);
			while (chars [c - 1] == '0')
				c--;
		}

		return new String (chars, 0, c);
	}

	// expects "date time" separated by a single space
	public static DateTimeValue parseTimestamp (String dateTime) throws SQLException
	{
		int space = dateTime.indexOf (' ');
		if (space > 0)
			return parseParts (dateTime.substring (0, space), dateTime.substring (space + 1), 0);
		throw new SQLException (parseErrorMessage, "HY000");
	}

	/**
	 * Accepts a date and time separated by a space, a date alone (containing '-'), or a time alone
	 * (containing ':'); anything else fails. The connection's date conversion mode decides which
	 * date a time-only value gets.
	 */
	public static DateTimeValue parseWithConnection (String dateTime, BaseConnection bc) throws SQLException
	{
		dateTime = dateTime.trim ();

		String datePart, timePart;

		int space = dateTime.indexOf (' ');
		if (space > 0)
		{
			datePart = dateTime.substring (0, space);
			timePart = dateTime.substring (space + 1);
		}
		else
		{
			if (dateTime.indexOf ('-') != -1)
			{
				datePart = dateTime;
				timePart = null;
			}
			else
			{
				if (dateTime.indexOf (':') != -1)
				{
					timePart = dateTime;
					datePart = null;
				}
				else
					throw new SQLException (parseErrorMessage, "HY000");
			}
		}

		return parseParts (datePart, timePart, bc.getDateConversionMode ());
	}

	/**
	 * Either part may be null, and a missing time means midnight. Each part is split at its first
	 * two hyphens or colons, so a leading separator, a missing separator or a trailing separator
	 * fails with the parse message. The result is built without a calendar, so it is neither
	 * validated nor given an instant until toMillis or format runs.
	 */
	public static DateTimeValue parseParts (String datePart, String timePart, int tsConversionMode) throws SQLException
	{
		int year;
		int month;
		int day;
		int hour = 0;
		int minute = 0;
		int second = 0;
		int nanos = 0;
		String NANO_ZEROS = "000000000";

		if (datePart == null)
		{
			// mode 2 takes today's date, otherwise the epoch date is used
			if (tsConversionMode == 2)
			{
				Date date = new Date (System.currentTimeMillis ());
				// Date.getYear counts from 1900 and getMonth is already zero-based; the values
				// follow the default time zone.
				year = date.getYear () + 1900;
				month = date.getMonth ();
				day = date.getDate ();
			}
			else
			{
				year = 1970;
				month = 0;
				day = 1;
			}
		}
		else
		{
			int hyphen = datePart.indexOf ('-');
			int hyphen2 = datePart.indexOf ('-', hyphen + 1);

			if ((hyphen > 0) & (hyphen2 > 0) & (hyphen2 < datePart.length () - 1))
			{
				year = Integer.parseInt (datePart.substring (0, hyphen));
				month = Integer.parseInt (datePart.substring (hyphen + 1, hyphen2)) - 1;
				day = Integer.parseInt (datePart.substring (hyphen2 + 1));
			}
			else
				throw new SQLException (parseErrorMessage, "HY000");
		}

		if (timePart != null)
		{
			int colon = timePart.indexOf (':');
			int colon2 = timePart.indexOf (':', colon + 1);
			int dot = timePart.indexOf ('.', colon2 + 1);

			if ((colon > 0) & (colon2 > 0) & (colon2 < timePart.length () - 1))
			{
				hour = Integer.parseInt (timePart.substring (0, colon));
				minute = Integer.parseInt (timePart.substring (colon + 1, colon2));

				if ((dot > 0) & (dot < timePart.length () - 1))
				{
					second = Integer.parseInt (timePart.substring (colon2 + 1, dot));

					String fracs = timePart.substring (dot + 1);

					// More than nine digits would go beyond nanosecond precision, so longer
					// fractions are rejected.
					if (fracs.length () > 9)
						throw new SQLException (parseErrorMessage, "HY000");

					if (!Character.isDigit (fracs.charAt (0)))
						throw new SQLException (parseErrorMessage, "HY000");

					// Right-pads the fraction to nine digits, so .5 becomes 500000000 nanos and
					// .000123 becomes 123000.
					nanos = Integer.parseInt (fracs + NANO_ZEROS.substring (0, 9 - fracs.length ()));
				}
				else
				{
					if (dot > 0)
						throw new SQLException (parseErrorMessage, "HY000");

					second = Integer.parseInt (timePart.substring (colon2 + 1));
				}
			}
			else
				throw new SQLException (parseErrorMessage, "HY000");
		}

		return new DateTimeValue (year, month, day, hour, minute, second, nanos, null);
	}	// DateTimeValue.parseParts

	/**
	 * Keeps dtv's wall-clock fields and era but reinterprets them in cal's time zone, giving a new
	 * value whose instant is computed in that zone. Because cal is cloned, it is not changed.
	 */
	static DateTimeValue withCalendar (DateTimeValue dtv, Calendar cal)
	{
		Calendar gc = (Calendar) cal.clone ();

		int year = dtv.getYear ();
		int month = dtv.getMonth ();
		int day = dtv.getDay ();
		int hour = dtv.getHour ();
		int minute = dtv.getMinute ();
		int second = dtv.getSecond ();
		int nanos = dtv.getNanos ();

		gc.clear ();
		gc.set (year, month, day, hour, minute, second);
		gc.set (Calendar.ERA, dtv.getEra ());

		return new DateTimeValue (gc, nanos);
	}	// DateTimeValue.withCalendar

}	// end class DateTimeValue
