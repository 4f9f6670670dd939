package adobe.sqlserver.util.logging;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * One log record, made with the task, so that it carries the thread and the time of the call that
 * made it, and published to its logger by submit(). The record names its logger, so a task holds
 * nothing that cannot be serialized.
 * <p>
 * submit publishes on the calling thread: the byte buffer of a stream event is copied into the
 * JitRecordQueue before logStreamEvent returns, while the caller's buffer still holds those bytes.
 */
public class AsyncLogTask implements Serializable {
	private static final long serialVersionUID = 1L;

	protected final LogRecord logRecord;

	/**
	 * @param logger the logger the record is published to
	 * @param level the level of the record
	 * @param sourceMethod the name shown for the calling method, or null
	 * @param message the message text
	 * @param thrown the throwable attached to the record, or null
	 */
	public AsyncLogTask(final Logger logger, final Level level, final String sourceMethod, final String message, final Throwable thrown) {
		logRecord = new LogRecord(level, message);
		logRecord.setLoggerName(logger.getName());
		logRecord.setSourceMethodName(sourceMethod);
		logRecord.setThrown(thrown);
	}

	/**
	 * Publishes the record to the handlers of its logger, if the logger's level lets it through.
	 */
	public void submit() {
		Logger.getLogger(logRecord.getLoggerName()).log(logRecord);
	}
}
