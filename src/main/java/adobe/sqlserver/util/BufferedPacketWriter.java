package adobe.sqlserver.util;

/**
 * This class aids in writing packetized data.
 * 
 */
public abstract class BufferedPacketWriter implements UtilDataConsumer
{
	private static String footprint = "$Revision$";

	protected UtilDataConsumer consumer;

	protected int packetOffset;

	protected int packetCount;

	protected int packetSize;

	private int subPacketIndex;

	/**
	 * Upper bound, in bytes, on the consumer buffer when several packets are batched per flush.
	 */
	private static final int maxBufferSize = 20000;

	private int chunksPerPacket;

	public BufferedPacketWriter(UtilDataConsumer consumer, int packetSize)
	{
		this.consumer = consumer;

		setPacketSize(packetSize);

		packetOffset = 0;
		packetCount = 0;
		subPacketIndex = 0;
	}
	
	public BufferedPacketWriter(UtilDataConsumer consumer, int packetSize, boolean isChunkingEnabled)
	{
		this.consumer = consumer;

		setPacketSize(packetSize, isChunkingEnabled);

		packetOffset = 0;
		packetCount = 0;
		subPacketIndex = 0;
	}

	/**
	 * A non-positive size keeps the current one. The consumer must be a PacketOutput. The buffer
	 * holds as many whole packets as fit in 20000 bytes. For example, 4096 gives 4 chunks and a
	 * 16384-byte buffer.
	 */
	public void setPacketSize(int packetSize)
	{
		if (packetSize > 0)
			this.packetSize = packetSize;

		if (maxBufferSize > this.packetSize)
		{
			this.chunksPerPacket = maxBufferSize / this.packetSize;
		} else
		{
			this.chunksPerPacket = 1;
		}

		((PacketOutput) consumer).setBufferSize(this.packetSize
				* this.chunksPerPacket);

	}
	
	public void setPacketSize(int packetSize, boolean isChunkingEnabled)
	{
		if (packetSize > 0)
			this.packetSize = packetSize;

		// With chunking off, the buffer holds exactly one packet, so every packet is flushed.
		if (isChunkingEnabled && maxBufferSize > this.packetSize)
		{
			this.chunksPerPacket = maxBufferSize / this.packetSize;
		} else
		{
			this.chunksPerPacket = 1;
		}

		((PacketOutput) consumer).setBufferSize(this.packetSize
				* this.chunksPerPacket);

	}

	public int getPacketSize()
	{
		return packetSize;
	}

	/**
	 * called at the beginning of a packet
	 */
	protected void onPacketStart() throws DriverException
	{
	}

	/**
	 * called at the end of a packet
	 * 
	 * @param isLastPacket
	 *            an indication that this is the last packet of a message
	 */
	protected void onPacketEnd(boolean isLastPacket) throws DriverException
	{
	}

	/**
	 * checks for packet boundaries and takes appropriate action.
	 */
	private void advancePacket() throws DriverException
	{
		// The following tests for the first packet and completed packet

		if (packetOffset == 0)
		{
			onPacketStart();
		} else if (packetOffset == packetSize)
		{
			// A full packet is closed lazily, only when more data arrives. That is why it is never
			// the last one.
			onPacketEnd(false);

			// The consumer is flushed only after every chunksPerPacket packets.
			if (subPacketIndex < (chunksPerPacket - 1))
			{
				subPacketIndex++;
			} else
			{
				consumer.flush();
				subPacketIndex = 0;
			}

			packetCount++;
			packetOffset = 0;

			onPacketStart();
		}
	}

	@Override
	public void writeByte(byte val) throws DriverException
	{
		advancePacket();

		consumer.writeByte(val);

		packetOffset++;
	}

	@Override
	public void writeBytes(byte[] data, int offset, int numOfBytes)
			throws DriverException
	{
		if (numOfBytes <= 0)
		{
			// no write required when there are no bytes
			return;
		}
		int bytesRemaining = numOfBytes;

		do
		{
			advancePacket();
			int bytesToCopy;
			// A write is split at packet boundaries. For example, 30 bytes at offset 500 of a
			// 512-byte packet go as 12, then 18 in a new packet.
			if (bytesRemaining <= (packetSize - packetOffset))
			{
				bytesToCopy = bytesRemaining;
			} else
			{
				bytesToCopy = (packetSize - packetOffset);
			}

			// translate input offset to current data offset
			consumer.writeBytes(data, offset + (numOfBytes - bytesRemaining),
					bytesToCopy);
			bytesRemaining -= bytesToCopy;
			packetOffset += bytesToCopy;
		} while (bytesRemaining != 0);
	}

	@Override
	public int getPosition() throws DriverException
	{
		// Position is relative to the consumer
		// not related to current packet offset
		return this.consumer.getPosition();
	}

	@Override
	public void setSize(int size) throws DriverException
	{
		// Size (final length) is relative to the consumer not Packet's
		this.consumer.setSize(size);
	}

	@Override
	public void flush() throws DriverException
	{
		// A packet that was never started gets no end callback. The counters reset so the next
		// write opens a fresh packet.
		if (packetOffset > 0)
		{
			onPacketEnd(true);
		}

		consumer.flush();
		packetCount = 0;
		packetOffset = 0;
		subPacketIndex = 0;
	}

	/**
	 * Goes straight to the consumer, outside packet accounting. The byte neither counts toward
	 * packetOffset nor triggers a boundary.
	 */
	protected void writeByteValue(int val) throws DriverException
	{
		consumer.writeByte((byte) val);
	}

	/**
	 * Big-endian. 0x1234 is written as 0x12, then 0x34. Like writeByteValue, it bypasses packet
	 * accounting.
	 */
	protected void writeShort(int val) throws DriverException
	{
		consumer.writeByte((byte) ((val >> 8) & 0xFF));
		consumer.writeByte((byte) ((val >> 0) & 0xFF));
	}
}
