package adobe.sqlserver.util.logging;

import adobe.sqlserver.jdbcsnoop.HexCharFormat;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The JitLogger keeps recent log records and stream data in a JitRecordQueue. When the dump alert
 * message is logged, the queued records are written to a new dump file whose name is the trace file
 * prefix followed by a counter and ".log".
 */
public class JitLogger extends JitLoggerBase {
	/**
	 * The record queue for this logger
	 */
	final private JitRecordQueue queue;
	public static final String DUMP_ALERT_MESSAGE = "**DUMP_ALERT**";
	final private JitAlertFilter alertFilter;

	public JitRecordQueue getQueue() {
		return queue;
	}

	public boolean isAlertable(SQLException e) {
		return null != alertFilter && alertFilter.isAlertable(e);
	}

	/**
	 * Constructor for a JitLog driver
	 *
	 * @param maxElements is the maximum number of records to keep; 0 creates a logger that does nothing
	 * @param maxBytes is the maximum number of stream bytes to keep
	 * @param alertFilter decides which exceptions are alerts
	 * @param traceFileName is the prefix of the dump file names
	 */
	public JitLogger(int maxElements, int maxBytes, JitAlertFilter alertFilter, String traceFileName) {
		// Each enabled logger gets its own Logger named by a random UUID, so handlers are never
		// shared between instances. maxElements 0 gives no Logger at all.
		super((0 != maxElements) ? Logger.getLogger(UUID.randomUUID().toString()) : null);

		if (0 != maxElements) {
			this.queue = new JitRecordQueue(maxElements, maxBytes);
			this.alertFilter = alertFilter;
			// This handler receives every record published to the Logger and fills the queue from
			// them.
			getLogger().addHandler(new JitDumpHandler(queue, DUMP_ALERT_MESSAGE, traceFileName));
		} else {
			this.queue = null;
			this.alertFilter = null;
		}
	}

	/**
	 * Not supported; always throws.
	 */
	protected JitLogger(Logger giveNull) {
		super((Logger) null);
		throw new UnsupportedOperationException("Please use the constructor JitLogHandler(int maxElements, int maxStreamBytes) or JitLogBuilder(JitLogBuilder jitLogBuilder)");
	}

	/**
	 * Not supported; always throws.
	 */
	protected JitLogger() {
		super((Logger) null);
		throw new UnsupportedOperationException("Please use the constructor JitLogHandler(int maxElements, int maxStreamBytes)");
	}

	/**
	 * A copy shares the source's Logger, so its records reach the same dump handler and queue. The
	 * copy's own queue field is null; it shares the source's alert filter.
	 */
	private JitLogger(JitLogger source) {
		super(source.getLogger());
		this.queue = null;
		this.alertFilter = source.alertFilter;
	}

	@Override
	public LogBuilder copy() { return new JitLogger(this); }

	@SuppressWarnings("serial")
	static protected class StreamLogEvent extends AsyncLogTask {
	
		public StreamLogEvent(final Logger logger, final Level level, final Object[] parms) {
			// The message is empty and the parameters are non-null. JitDumpHandler tells stream
			// events from text records by the non-null parameters.
			super(logger, level, null, "", null);
			logRecord.setParameters(parms);
		}
	}

	/**
	 * Call the appropriate log write handler to dump the buffer for the given event
	 */
	public void logStreamEvent(final Level level, int flags, byte[] buffer, int offset, int count, LinkedList<HexCharFormat.OffsetAnnotation> pendingEvents) {
		final Logger logger = getLogger();
	
		if (null != logger) {
			// The order is read back by index: 0 flags, 1 buffer, 2 offset, 3 count, 4
			// pendingEvents. StreamRecord and JitDumpHandler depend on it.
			Object[] parms = {flags, buffer, offset, count, pendingEvents};
			new StreamLogEvent(logger, level, parms).submit();
		}
	}
}
