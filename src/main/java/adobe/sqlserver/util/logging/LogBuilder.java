package adobe.sqlserver.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * LogBuilder is the interface used to build log messages. The with* methods return a LogBuilder
 * so that calls can be chained before the message is logged.
 */
public interface LogBuilder {

	/**
	 * Returns the underlying logger for the LogBuilder
	 */
	Logger getLogger();

	/**
	 * Adds the calling class/method to the log message
	 * @return a LogBuilder targeted at this log command
	 */
	LogBuilder withCaller();

	/**
	 * Adds the thread name to the log message
	 * @return a LogBuilder targeted at this log command
	 */
	LogBuilder withThreadName();

	/**
	 * Adds the timestamp to the log message
	 * @return a LogBuilder targeted at this log command
	 */
	LogBuilder withTimestamp();

	/**
	 * Sets the name shown for the log message
	 * 
	 * @param name the name of the class/method
	 * @return a LogBuilder with the the name
	 */
	LogBuilder withName(String name);

	/**
	 * Adds timing information to the log message
	 *
	 * @param calc whether the timing is to be calculated
	 * @param time the time to report
	 * @return a LogBuilder targeted at this log command
	 */
	LogBuilder withTiming(boolean calc, long time);

	/**
	 * Adds an identifying tag to the log message
	 * @param string the tag
	 * @return a LogBuilder targeted at this log command
	 */
	LogBuilder withTag(String string);

	/**
	 * Suppresses the display of the calling method and file location
	 * @return a LogBuilder ready to generate a log message
	 */
	LogBuilder withNoContext();

	/**
	 * Adds information about the throwable to the log message
	 * @param t the throwable
	 * @param showStack decides if the stack trace is printed
	 */
	LogBuilder withThrowable(Throwable t, boolean showStack);

	/**
	 * Logs a throwable and its chained causes.
	 *
	 * @param throwable is the exception (or first of a series of chained exceptions)
	 * @param lines is the number of stack trace lines to print from each exception
	 * @param assemblyFormat specifies the output format
	 */
	void logThrowable(Throwable throwable, int lines, boolean assemblyFormat);

	/**
	 * Adds a name value pair to the log message
	 * 
	 * @param key the key name
	 * @param value the value for the key
	 * @return a LogBuilder targeted at this log command
	 */
	LogBuilder withParam(String key, Object value);

	/**
	 * Adds a boolean attached to a given key name to the log message
	 * @param key the key name
	 * @param flag the boolean flag 
	 * @return a LogBuilder targeted at this log command
	 */
	LogBuilder withFlag(String key, boolean flag);

	/**
	 * Adds a String value attached to a given key name to the log message
	 * @param key the key name
	 * @param value the String value
	 * @return a LogBuilder targeted at this log command
	 */
	LogBuilder withPair(String key, String value);

	/**
	 * Adds String values attached to a given key name to the log message
	 * @param key the key name
	 * @param vals the String values
	 * @return a LogBuilder targeted at this log command
	 */
	LogBuilder withValues(String key, String[] vals);

	/**
	 * Adds a character to display in the the log record
	 * @return a LogBuilder targeted at this log command
	 */
	LogBuilder withChar(char charIn);

	/**
	 * Adds a long value to display in the log record
	 * @return a LogBuilder targeted at this log command
	 */
	LogBuilder withLong(long charIn);

	/**
	 * Appends text to the log message
	 * 
	 * @param more the text to append
	 */
	LogBuilder appendText(final CharSequence more);

	/**
	 * Appends several text fragments to the log message
	 * 
	 * @param more the text fragments to append
	 */
	LogBuilder appendAll(final CharSequence... more);

	/**
	 * check if the current logger is enabled for a particular LOG_LEVEL
	 * @param level logger level to be checked
	 * @return true if the logger is enabled for this level
	 */
	boolean isLoggable(final Level level);

	/**
	 * Per-level forms of isLoggable, from SEVERE, the highest standard java.util.logging level,
	 * down to FINEST, the lowest.
	 */
	public boolean isSevereEnabled();

	public boolean isWarningEnabled();

	public boolean isInfoEnabled();

	public boolean isConfigEnabled();

	public boolean isFineEnabled();

	public boolean isFinerEnabled();

	public boolean isFinestEnabled();

	/**
	 * set level to the current logger
	 * @param level the new level
	 */
	void setLevel(final Level level);

	/**
	 * Logs the message at the given level
	 * @param level the level to log at
	 * @param text the message to log
	 */
	void logAt(final Level level, final String text);

	/**
	 * Logs the exception at the given LOG_LEVEL.
	 * @param logLevel Level to log at
	 * @param text Message to log
	 * @param thrown Exception being logged
	 */
	void logAtThrown(final Level logLevel, final String text, final Throwable thrown);

	/**
	 * Per-level logging methods, grouped by level from SEVERE down to FINEST. Each group has a
	 * flush form that takes no text of its own, a form that logs the given text, and a form that
	 * also attaches a throwable.
	 */
	void flushSevere();

	void logSevere(final String text);

	/**
	 * The text parameter is not final here, unlike the one-argument form; this makes no difference
	 * to callers.
	 */
	void logSevere(String text, final Throwable thrown);

	void flushWarning();

	void logWarning(final String text);

	void logWarning(String text, final Throwable thrown);

	void flushInfo();

	void logInfo(final String text);

	void logInfo(String text, final Throwable thrown);

	void flushConfig();

	void logConfig(final String text);

	void logConfig(String text, final Throwable thrown);

	void flushFine();

	void logFine(final String text);

	void logFine(String text, final Throwable thrown);

	void flushFiner();

	void logFiner(final String text);

	void logFiner(String text, final Throwable thrown);

	void flushFinest();

	/**
	 * FINEST is the lowest standard level, so these calls produce output only when the logger is
	 * set to FINEST or ALL.
	 */
	void logFinest(final String text);

	void logFinest(String text, final Throwable thrown);

}
