package adobe.sqlserver.util.logging;

import adobe.sqlserver.jdbcsnoop.HexCharFormat;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.LinkedList;

/**
 * Writes stream records as hex dump lines of bytesPerLine bytes each, reading from the circular
 * buffer data of dataLength bytes. It adds a header on each direction change, inline annotations,
 * and byte totals.
 */
public class JitHexDumpWriter {
	private OutputStreamWriter writer;
	private final byte[] data;
	private final int dataLength;
	JitRecord.StreamDirection direction;
	private boolean showAscii;

	private final int bytesPerLine;
	private final byte[] lineBuffer;
	private int lineCount = 0;
	private int totalBytes = 0;
	private int skipCount = 0;
	private int missingBytes = 0;
	private final StringBuilder stringBuilder = new StringBuilder();

	protected LinkedList<HexCharFormat.OffsetAnnotation> pendingEvents = new LinkedList<HexCharFormat.OffsetAnnotation>();

	public OutputStreamWriter getWriter() { return writer; }

	public void setWriter(OutputStreamWriter writer) { this.writer = writer; }

	public void setShowAscii(boolean showAscii) { this.showAscii = showAscii; }

	public JitHexDumpWriter(OutputStreamWriter writer, byte data[], int dataLength, int bytesPerLine, boolean showAscii) {
		this.data = data;
		this.dataLength = dataLength;
		this.showAscii = showAscii;
		this.bytesPerLine = bytesPerLine;
		this.lineBuffer = new byte[bytesPerLine];
		this.writer = writer;
	}

	public void startReadAttempt() throws IOException {
		// check to see if we have a line that has not been dumped yet.
		flushLine(true);
		direction = JitRecord.StreamDirection.ATTEMPTING_READ;
	}

	public void writeEvent(final JitRecord.StreamRecord evt) throws IOException {
		// This is the number of the event's leading bytes no longer held in the buffer. For
		// example, length 100 and offset 40 give 60.
		missingBytes = evt.length - evt.offset;

		if (direction != evt.direction) {
			/*
			 * If the direction is different, write the totals for the previous
			 * stream (unless this is a read attempt) and the header for the new one.
			 */
			this.writeHeader(evt);
		}
		if (0 != missingBytes) {
			stringBuilder.setLength(0);
			stringBuilder.append("*** The next ").append(missingBytes).append(" bytes are no longer in the cache ***\n");
			writer.write(stringBuilder.toString());
		}
		// See if we have pending events to add -- we can only have pending events from and outstream
		if (JitRecord.StreamDirection.OUT_STREAM == evt.direction) {
			if ((null != evt.pendingEvents) && !evt.pendingEvents.isEmpty()) {
				// After a header the list is null, so the event's list is adopted as is rather
				// than copied; otherwise its entries are appended.
				if (null == this.pendingEvents) {
					this.pendingEvents = evt.pendingEvents;
				} else {
					for (HexCharFormat.OffsetAnnotation offset : evt.pendingEvents) {
						this.pendingEvents.add(offset);
					}
				}
			}
		}
		writeBytes(evt);
	}

	void writeBytes(final JitRecord.StreamRecord evt) throws IOException {
		int byteCount = 0;

		// Runs length times. Missing bytes still count toward totalBytes and annotation offsets,
		// but they add nothing to the line and do not move bufferPos.
		while (byteCount < evt.length) {
			// Check to see if we have any pending events
			writePendingAnnotation(evt);

			// Masked bytes print as '*' and still consume a buffer byte when that byte is present.
			if (this.skipCount > 0) {
				this.skipCount--;
				this.lineBuffer[this.lineCount++] = '*';

				if (0 == missingBytes) {
					evt.bufferPos++;
				}
			} else if (0 == missingBytes) {
				this.lineBuffer[this.lineCount++] = data[evt.bufferPos++];
			}

			// The read position wraps to 0 at dataLength because the buffer is circular.
			if (evt.bufferPos >= dataLength) {
				evt.bufferPos = 0;
			}
			if (lineCount == this.bytesPerLine) {
				writer.write(this.formatLine(lineBuffer, lineCount));
				this.lineCount = 0;
			}
			if (0 != missingBytes) {
				missingBytes--;
			}
			byteCount++;
			this.totalBytes++;
		}
	}

	protected void writePendingAnnotation(final JitRecord.StreamRecord evt) throws IOException {
		if ((JitRecord.StreamDirection.OUT_STREAM == evt.direction) && ((null != this.pendingEvents) && !this.pendingEvents.isEmpty())) {
			HexCharFormat.OffsetAnnotation nextEvent = this.pendingEvents.getFirst();

			// Offsets count bytes since the last header. Only the first annotation is checked at
			// each byte, so the list must be in strictly ascending offset order.
			if (nextEvent.offset == totalBytes) {
				if (nextEvent.text != null) {

					// When lineBreak is set, the partial line is written before the text, except
					// at the start of a segment.
					if (nextEvent.lineBreak && (totalBytes > 0)) flushLine(false);

					// write it
					this.stringBuilder.setLength(0);
					this.stringBuilder.append(nextEvent.text);

					if (lineCount > 0) {
						// This gives the position within the current line, for example "(at offset
						// 5)" when 5 bytes are already buffered.
						this.stringBuilder.append(" (at offset ").append(lineCount).append(')');
					}
					this.stringBuilder.append('\n');
					writer.write(this.stringBuilder.toString());
				}
				// type 1 masks the following bytes with '*'
				if (nextEvent.type == 1) {
					// The next length bytes are masked.
					this.skipCount = nextEvent.length;
				}
				this.pendingEvents.removeFirst();
			}
		}
	}

	protected void writeHeader(final JitRecord.StreamRecord evt) throws IOException {

		// A read attempt keeps any partial line; startReadAttempt has already flushed it with
		// totals.
		if (JitRecord.StreamDirection.ATTEMPTING_READ != evt.direction) {
			/*
			 * If we are not beginning a read, then flush the current line and display the
			 * totals for the previous segment (if it has any data)
			 */
			flushLine(true);
		}

		// write the header
		this.stringBuilder.setLength(0);
		this.stringBuilder.append('\n');

		if (JitRecord.StreamDirection.OUT_STREAM == evt.direction) {
			this.stringBuilder.append("Send :");
		} else {
			// IN_STREAM and ATTEMPTING_READ are both labelled Receive.
			this.stringBuilder.append("Receive :");
		}

		Date d = new Date(evt.millis);
		// The line shows the readable date followed by the epoch milliseconds.
		this.stringBuilder.append(d.toString() + " : " + d.getTime());
		this.stringBuilder.append('\n');
		writer.write(this.stringBuilder.toString());

		// Annotations, masking and the byte total all restart for the new segment.
		this.pendingEvents = null;
		this.skipCount = 0;
		this.totalBytes = 0;
		this.direction = evt.direction;
	}

	/**
	 * Format a line of the file
	 * 
	 * @param bytes the line buffer
	 * @param count the number of bytes in our buffer
	 * @return the formatted line
	 */
	protected String formatLine(byte[] bytes, int count) {
		// A short line is padded with 3 spaces per absent byte so the next column stays aligned.
		// For example, 16 per line with 10 bytes gives 18 spaces.
		int missing = this.bytesPerLine - count;
		this.stringBuilder.setLength(0);

		// write this line's hex values
		for (int bidx = 0; bidx < count; bidx++) {
			char[] hv = HexCharFormat.toHexDigits(bytes[bidx]);
			this.stringBuilder.append(Character.toString(hv[0])).append(Character.toString(hv[1])).append(' ');
		}

		// pad if we have gotten to the end of a line
		for (int bidx = 0; bidx < missing; bidx++) {
			this.stringBuilder.append("   ");
		}
		this.stringBuilder.append("    ");

		// write the values as display characters
		for (int bidx = 0; bidx < count; bidx++) {
			this.stringBuilder.append(Character.toString(HexCharFormat.toDisplayChar(bytes[bidx])));
		}

		if (showAscii) {
			// pad if we have gotten to the end of a line
			for (int bidx = 0; bidx < missing; bidx++) {
				// One space per absent byte keeps the ASCII column aligned.
				this.stringBuilder.append(' ');
			}
			this.stringBuilder.append("    ");

			// write the values as ASCII characters
			for (int bidx = 0; bidx < count; bidx++) {
				this.stringBuilder.append(Character.toString(HexCharFormat.toAsciiChar(bytes[bidx])));
			}
		}
		this.stringBuilder.append('\n');
		return this.stringBuilder.toString();
	}

	/**
	 * Writes any partial line. With writeTotal, it also writes the non-zero byte count and resets
	 * it; every direction except OUT_STREAM is reported as Received.
	 */
	public void flushLine(boolean writeTotal) throws IOException {
		if (0 != lineCount) {
			String result = this.formatLine(lineBuffer, lineCount);
			writer.write(result);
			this.lineCount = 0;
		}
		if (writeTotal) {
			if (0 != totalBytes) {
				this.stringBuilder.setLength(0);
				this.stringBuilder.append("Bytes ").append((direction == JitRecord.StreamDirection.OUT_STREAM) ? "Sent" : "Received").append(" : ").append(totalBytes).append("\n");

				writer.write(this.stringBuilder.toString());
			}
			this.totalBytes = 0;
		}
	}
}
