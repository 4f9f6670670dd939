/*
 * Holds one queued entry: a timestamp, a thread id and a message, with direction LOGGER for plain
 * log lines. StreamRecord unpacks the parameter array built by JitLogger.logStreamEvent, which is
 * {flags, buffer, offset, count, pendingEvents}, and works out the direction from the flags.
 */
package adobe.sqlserver.util.logging;

import adobe.sqlserver.jdbcsnoop.HexCharFormat;

import java.util.LinkedList;
import java.util.logging.LogRecord;

public class JitRecord {
	StreamDirection direction;
	long millis;
	int threadId;
	String message;

	public JitRecord(long millis, String message, int threadId) {
		this.millis = millis;
		this.message = message;
		this.threadId = threadId;
		this.direction = StreamDirection.LOGGER;
	}

	static public class StreamRecord extends JitRecord {
		public final int flags;
		public static final int TYPE_IN_STREAM = 0;
		public static final int TYPE_OUT_STREAM = 1;
		public static final int STATE_IN = 0;
		public static final int STATE_OUT = 1;
		public static final int FLAG_ATTEMPTING_READ = 0x10;
		public final int length;
		public int offset;

		public int bufferPos;
		protected final LinkedList<HexCharFormat.OffsetAnnotation> pendingEvents;

		public StreamRecord(LogRecord rec) {
			super(rec.getMillis(), null, rec.getThreadID());

			final Object[] parms = rec.getParameters();
			this.millis = rec.getMillis();
			this.flags = (Integer) parms[0];
			// The offset parameter becomes the starting bufferPos. The byte buffer in parms[1] is
			// not kept on the record.
			this.bufferPos = (Integer) parms[2];
			this.length = (Integer) parms[3];
			@SuppressWarnings("unchecked")
			final LinkedList<HexCharFormat.OffsetAnnotation> parmCast = (LinkedList<HexCharFormat.OffsetAnnotation>) parms[4];

			if ((null == parmCast) || parmCast.isEmpty()) {
				this.pendingEvents = null;
			} else {
				// A shallow copy, so later changes to the caller's list do not change this record.
				// The annotations inside are still shared.
				this.pendingEvents = (LinkedList<HexCharFormat.OffsetAnnotation>) parmCast.clone();
			}

			// now parse the flags
			if (0 != (flags & FLAG_ATTEMPTING_READ)) {
				this.direction = StreamDirection.ATTEMPTING_READ;
			} else {
				this.direction = (1 == (flags & 0x01)) ? StreamDirection.OUT_STREAM : StreamDirection.IN_STREAM;
			}
		}
	}

	enum StreamDirection {
		LOGGER, IN_STREAM, OUT_STREAM, ATTEMPTING_READ
	}
}
