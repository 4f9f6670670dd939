package adobe.sqlserver.util.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Collects published records in the JitRecordQueue and, when the dump alert
 * message is published, writes the queued records to a new file named from the
 * file prefix, a counter and ".log".
 * 
 */
public class JitDumpHandler extends Handler {
	public final static int LOGGER_TYPE = 0;
	public final static int IN_STREAM_TYPE = 1;
	public final static int OUT_STREAM_TYPE = 2;
	public final static int ATTEMPT_READ_TYPE = 3;
	public final static int RESERVED_TYPE = 4;

	private final JitRecordQueue queue;
	private final boolean hasQueue;
	/**
	 * A published record whose message equals this text triggers a dump file.
	 */
	public final String dumpAlertMessage;
	private final String filePrefix;
	private int fileCounter = 0;
	StringWriter stackTraceBuffer = new StringWriter();
	PrintWriter printWriter = new PrintWriter(stackTraceBuffer);

	/**
	 * Constructor
	 *
	 * @param queue the record queue to fill and dump
	 * @param dumpAlertMessage the message that triggers a dump
	 * @param traceFile the prefix of the dump file names
	 */
	JitDumpHandler(JitRecordQueue queue, final String dumpAlertMessage, final String traceFile) {
		this.queue = queue;
		this.hasQueue = (null != queue);
		this.dumpAlertMessage = dumpAlertMessage;
		this.filePrefix = traceFile;
	}

	/**
	 * Not supported; always throws.
	 */
	JitDumpHandler() {
		throw new UnsupportedOperationException("Please use JitLogHandler(CircularJitRecordQueue jitQueue)");
	}

	/**
	 * If the record has parameters, it is a StreamLogEvent and is added to
	 * the JitRecordQueue as a StreamRecord. If it is the dump alert message,
	 * the queued records are written to a new file and the queue is reset.
	 * Otherwise it is added to the queue as an ordinary JitRecord.
	 * 
	 * @param record the record to publish
	 */
	@Override
	public void publish(final LogRecord record) {
		if (hasQueue && (null != record)) {
			// Any record with parameters is handled as a stream event, and its parameter 1 is cast
			// to byte[].
			if (null != record.getParameters()) {
				publishStreamRecord(record);
			} else {
				StringBuilder sb = new StringBuilder(256);
				final String message = record.getMessage();

				// Only an exact match with the alert text triggers a dump. The alert record itself
				// is not queued.
				if (message.equals(dumpAlertMessage)) {
					FileWriter outFile = null;

					try {
						outFile = createNextFile();
						queue.writeTo(outFile);
						// The queue is reset only after a successful write. On failure the queued
						// records stay and the error text is added after them.
						queue.reset();
					} catch (Exception e) {
						// Record the failure in the queue, then rethrow it as a RuntimeException.
						sb.setLength(0);
						sb.append("JitLogHandler.publish - Error writing ").append(filePrefix).append(" - ").append(e.toString());
						queue.add(new JitRecord(record.getMillis(), sb.toString(), record.getThreadID()));
						// The original exception is not attached as the cause; only its toString
						// text is carried.
						throw new RuntimeException(sb.toString());
					} finally {
						if (null != outFile) {
							try {
								// A failure to close is ignored, so an earlier write error is the
								// one that propagates.
								outFile.close();
							} catch (IOException e) {}
						}
					}
				} else {
					sb.append(record.getSourceMethodName()).append(" - ").append(message);

					final Throwable thrown = record.getThrown();

					if (null != thrown) {
						// The buffer is shared between calls, so it is cleared before each trace.
						stackTraceBuffer.getBuffer().setLength(0); // clear the StringWriter
						writeStackTrace(thrown);
						printWriter.flush();
						sb.append('\n').append(stackTraceBuffer.toString());
					}
					queue.add(new JitRecord(record.getMillis(), sb.toString(), record.getThreadID()));
				}
			}
		}
	}

	/**
	 * Recurse through the thrown exception chain appending each exception to
	 * our string buffer.
	 * 
	 * @param throwable (we are appending the stack trace of)
	 */
	void writeStackTrace(final Throwable throwable) {
		throwable.printStackTrace(printWriter);

		final Throwable cause = throwable.getCause();

		// Recursion stops at a null cause or a cause that is the throwable itself.
		if ((null != cause) && (cause != throwable)) {
			this.writeStackTrace(cause);
		}
	}

	@Override
	public void flush() {}

	@Override
	public void close() throws SecurityException {}

	/**
	 * Get the next file in this series to be written by the dump handler
	 * 
	 * @return the new file to write
	 */
	private FileWriter createNextFile() throws IOException {
		File nextDump;

		do {
			StringBuilder sb = new StringBuilder(filePrefix);
			// The counter advances on every attempt and is never reset, so existing files are
			// skipped. For example, with prefix "AcmeJitDump" and files 0 and 1 already present,
			// the dump goes to "AcmeJitDump2.log".
			sb.append(fileCounter++).append(".log");
			nextDump = new File(sb.toString());
		} while(!nextDump.createNewFile());

		return new FileWriter(nextDump);
	}

	/**
	 * Adds a stream event, with its byte buffer, to the JitRecordQueue
	 * 
	 * @param rec is the StreamLogEvent
	 */
	private void publishStreamRecord(final LogRecord rec) {
		try { // attempt to write the stream event
			// Parameter 1 is the byte buffer passed to logStreamEvent.
			queue.addStream(new JitRecord.StreamRecord(rec), (byte[]) rec.getParameters()[1]);
		} catch (Exception e) {
			// Record the failure in the queue, then rethrow it as a RuntimeException.
			StringBuilder sb = new StringBuilder();
			sb.append("JitLogHandler.publish - Error writing ").append(filePrefix).append(" - ").append(e.toString());
			queue.add(new JitRecord(rec.getMillis(), sb.toString(), rec.getThreadID()));
			throw new RuntimeException(sb.toString());
		}
	}
}
