package adobe.sqlserver.util.logging;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Iterator;

/**
 * Keeps the most recent records, at most maxElements of them, and the most recent stream bytes, at
 * most maxBytes of them, in a circular buffer. For each StreamRecord the queue keeps bufferPos at
 * the buffer position of the record's first byte still held and offset at the number of its bytes
 * still held (its last ones), the form JitHexDumpWriter reads. When new bytes overwrite old ones,
 * the records that held them lose those bytes from their start.
 */
public class JitRecordQueue {
	private final int maxElements;
	private final byte[] data;
	private final ArrayDeque<JitRecord> records = new ArrayDeque<JitRecord>();
	/**
	 * The buffer position the next byte is written to.
	 */
	private int writePos = 0;
	/**
	 * The bytes held by queued records; they end just before writePos.
	 */
	private int heldBytes = 0;
	private int bytesPerLine = JitLogSettings.DEFAULT_BYTES_PER_LINE;
	private boolean ebcdic = JitLogSettings.DEFAULT_EBCDIC;

	public JitRecordQueue(int maxElements, int maxBytes) {
		this.maxElements = maxElements;
		this.data = new byte[maxBytes];
	}

	public void setBytesPerLine(int bytesPerLine) {
		this.bytesPerLine = bytesPerLine;
	}

	/**
	 * With ebcdic set, the dump also shows each line's bytes as the ASCII characters of their EBCDIC
	 * meaning.
	 */
	public void setEbcdic(boolean ebcdic) {
		this.ebcdic = ebcdic;
	}

	/**
	 * Adds a record; past maxElements the oldest record is dropped, with the bytes it held.
	 */
	public synchronized void add(JitRecord record) {
		records.addLast(record);

		if (records.size() > maxElements) {
			JitRecord oldest = records.removeFirst();

			if (oldest instanceof JitRecord.StreamRecord) {
				heldBytes -= ((JitRecord.StreamRecord) oldest).offset;
			}
		}
	}

	/**
	 * Adds a stream record and copies its bytes, bytes[bufferPos] to bytes[bufferPos + length - 1],
	 * into the circular buffer (only the last maxBytes of them when there are more).
	 */
	public synchronized void addStream(JitRecord.StreamRecord record, byte[] bytes) {
		int kept = Math.min(record.length, data.length);
		int from = record.bufferPos + record.length - kept;

		release(heldBytes + kept - data.length);
		record.bufferPos = writePos;
		record.offset = kept;

		for (int i = 0; i < kept; i++) {
			data[writePos] = bytes[from + i];
			writePos = (writePos + 1) % data.length;
		}
		heldBytes += kept;
		add(record);
	}

	/**
	 * Takes count bytes from the oldest records that hold bytes.
	 */
	private void release(int count) {
		for (Iterator<JitRecord> it = records.iterator(); (count > 0) && it.hasNext();) {
			JitRecord record = it.next();

			if (record instanceof JitRecord.StreamRecord) {
				JitRecord.StreamRecord stream = (JitRecord.StreamRecord) record;
				int lost = Math.min(count, stream.offset);

				stream.offset -= lost;
				stream.bufferPos = (stream.bufferPos + lost) % data.length;
				heldBytes -= lost;
				count -= lost;
			}
		}
	}

	/**
	 * Writes the queued records in order: a text record as a line of its own, stream records as hex
	 * dump lines under a header for each run of one direction.
	 */
	public synchronized void writeTo(FileWriter out) throws IOException {
		JitHexDumpWriter hexWriter = new JitHexDumpWriter(out, data, data.length, bytesPerLine, ebcdic);

		for (JitRecord record : records) {
			if (record instanceof JitRecord.StreamRecord) {
				JitRecord.StreamRecord stream = (JitRecord.StreamRecord) record;
				// The writer advances bufferPos; the record keeps its own for a later dump.
				int bufferPos = stream.bufferPos;

				if ((JitRecord.StreamDirection.ATTEMPTING_READ == stream.direction) && (JitRecord.StreamDirection.ATTEMPTING_READ != hexWriter.direction)) {
					hexWriter.startReadAttempt();
				}
				hexWriter.writeEvent(stream);
				stream.bufferPos = bufferPos;
			} else {
				hexWriter.flushLine(true);
				// The next stream record starts a new segment with its own header.
				hexWriter.direction = record.direction;
				out.write(new Date(record.millis) + " : Thread " + record.threadId + " : " + record.message + '\n');
			}
		}
		hexWriter.flushLine(true);
		out.flush();
	}

	public synchronized void reset() {
		records.clear();
		writePos = 0;
		heldBytes = 0;
	}
}
