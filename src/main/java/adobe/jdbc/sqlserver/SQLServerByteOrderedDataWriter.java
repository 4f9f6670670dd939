package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsConstants;
import adobe.sqlserver.util.BufferedPacketWriter;
import adobe.sqlserver.util.CharsetCodec;
import adobe.sqlserver.util.DriverException;
import adobe.sqlserver.util.PacketOutput;
import adobe.sqlserver.util.Ucs2CharsetCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Writes a message to the server as TDS packets: each packet starts with an 8-byte header (type,
 * status 0x01 on the last packet of the message, big-endian length, SPID, packet number, window).
 * Values are little-endian. The first packet of a SQL batch, RPC or transaction manager message
 * carries the transaction descriptor header from TDS 7.2 on. Packets are sent on flush, or as the
 * buffer fills when chunking is on.
 */
public class SQLServerByteOrderedDataWriter extends BufferedPacketWriter
{
	private static final int ALL_HEADERS_SIZE = 22;

	/** Largest chunk written in one piece of a PLP value. */
	private static final int PLP_CHUNK = 8000;

	/** The packet type of the message being written. */
	public int packetType = TdsConstants.PACKET_SQL_BATCH;

	/** The codec of the character values written; the UCS-2 codec unless a caller sets another. */
	public CharsetCodec codec;

	private final Ucs2CharsetCodec ucs2;

	/** The writer option of the connection: send without delay (TCP_NODELAY). */
	private final boolean option;

	private int tdsVersion;

	private long transactionDescriptor;

	private int headerPosition;

	private int packetNumber;

	/** Set while a partly sent message is ended with the ignore status. */
	private boolean ignoring;

	public SQLServerByteOrderedDataWriter(Socket socket, Ucs2CharsetCodec charset, boolean option, boolean chunking)
	{
		super(new PacketOutput(), 4096, chunking);
		this.ucs2 = charset;
		this.codec = charset;
		this.option = option;
		setSocket(socket);
	}

	public boolean getOption()
	{
		return option;
	}

	public void setSocket(Socket socket)
	{
		((PacketOutput) consumer).setSocket(socket, option);
	}

	public void setTdsVersion(int tdsVersion)
	{
		this.tdsVersion = tdsVersion;
	}

	public void setTransactionDescriptor(long descriptor)
	{
		transactionDescriptor = descriptor;
	}

	private void writeHeader() throws DriverException
	{
		headerPosition = consumer.getPosition();
		writeByteValue(packetType);
		writeByteValue(0);
		// length, filled in by onPacketEnd
		super.writeShort(0);
		// SPID
		super.writeShort(0);
		writeByteValue(++packetNumber);
		writeByteValue(0);
		packetOffset = TdsConstants.HEADER_SIZE;
	}

	@Override
	protected void onPacketStart() throws DriverException
	{
		writeHeader();
		if (packetCount == 0 && tdsVersion > 2 && (packetType == TdsConstants.PACKET_SQL_BATCH || packetType == TdsConstants.PACKET_RPC || packetType == TdsConstants.PACKET_TRANSACTION_MANAGER))
		{
			putLittleEndian(ALL_HEADERS_SIZE, 4);
			putLittleEndian(ALL_HEADERS_SIZE - 4, 4);
			putLittleEndian(2, 2);
			putLittleEndian(transactionDescriptor, 8);
			putLittleEndian(1, 4);
			packetOffset += ALL_HEADERS_SIZE;
		}
	}

	@Override
	protected void onPacketEnd(boolean isLastPacket) throws DriverException
	{
		PacketOutput output = (PacketOutput) consumer;
		int length = output.getPosition() - headerPosition;
		output.putByte(headerPosition + 1, (byte) (isLastPacket ? (ignoring ? 3 : 1) : 0));
		output.putByte(headerPosition + 2, (byte) (length >> 8));
		output.putByte(headerPosition + 3, (byte) length);
	}

	private void putLittleEndian(long value, int count) throws DriverException
	{
		for (int i = 0; i < count; i++)
			writeByteValue((int) (value >> (8 * i)));
	}

	/**
	 * Ends the message: its last packet goes out with the end-of-message status. A message with
	 * nothing written goes as a header alone (an attention, for example).
	 */
	@Override
	public void flush() throws DriverException
	{
		if (packetOffset == 0 && packetCount == 0)
			onPacketStart();
		super.flush();
		((PacketOutput) consumer).clearSent();
		packetNumber = 0;
	}

	/**
	 * Sends a message still pending, so the next write starts a new one.
	 */
	public void startMessage() throws DriverException
	{
		if (packetOffset > 0 || packetCount > 0)
			flush();
	}

	/**
	 * Drops the message being written. When some of its packets were already sent, the message is
	 * ended with a packet whose status tells the server to ignore it.
	 */
	public void reset() throws DriverException
	{
		PacketOutput output = (PacketOutput) consumer;
		output.setSize(0);
		packetOffset = 0;
		packetCount = 0;
		if (output.hasSent())
		{
			ignoring = true;
			writeHeader();
		}
		try
		{
			super.flush();
		}
		finally
		{
			ignoring = false;
			output.clearSent();
			packetNumber = 0;
		}
	}

	/**
	 * Drops what is not sent; the socket belongs to the channel.
	 */
	public void close()
	{
		try
		{
			consumer.setSize(0);
		}
		catch (DriverException e)
		{
			// PacketOutput.setSize does not fail
		}
		packetOffset = 0;
		packetCount = 0;
		packetNumber = 0;
	}

	public void writeByte(int value) throws DriverException
	{
		writeByte((byte) value);
	}

	@Override
	public void writeShort(int value) throws DriverException
	{
		writeByte((byte) value);
		writeByte((byte) (value >> 8));
	}

	public void writeInt(int value) throws DriverException
	{
		writeShort(value);
		writeShort(value >> 16);
	}

	public void writeLong(long value) throws DriverException
	{
		writeInt((int) value);
		writeInt((int) (value >> 32));
	}

	public void writeFloat(float value) throws DriverException
	{
		writeInt(Float.floatToIntBits(value));
	}

	public void writeDouble(double value) throws DriverException
	{
		writeLong(Double.doubleToLongBits(value));
	}

	public void writeShortBigEndian(int value) throws DriverException
	{
		writeByte((byte) (value >> 8));
		writeByte((byte) value);
	}

	public void writeIntBigEndian(int value) throws DriverException
	{
		writeShortBigEndian(value >> 16);
		writeShortBigEndian(value);
	}

	/**
	 * Writes nothing for null.
	 */
	public void writeBytes(byte[] data) throws DriverException
	{
		if (data != null)
			writeBytes(data, 0, data.length);
	}

	/**
	 * The characters in the writer's codec, without a length.
	 */
	public void writeString(String value) throws DriverException
	{
		writeBytes(codec.encode(value));
	}

	/**
	 * A 2-byte byte count, then the UCS-2 characters.
	 */
	public void writeUnicodeString(String value) throws DriverException
	{
		byte[] bytes = ucs2.encode(value);
		writeShort(bytes.length);
		writeBytes(bytes);
	}

	/**
	 * A 2-byte byte count, then the characters in the writer's codec.
	 */
	public void writeCharString(String value) throws DriverException
	{
		byte[] bytes = codec.encode(value);
		writeShort(bytes.length);
		writeBytes(bytes);
	}

	/**
	 * A 4-byte byte count, then the UCS-2 characters.
	 */
	public void writeUnicodeText(String value) throws DriverException
	{
		byte[] bytes = ucs2.encode(value);
		writeInt(bytes.length);
		writeBytes(bytes);
	}

	/**
	 * A 4-byte byte count, then the characters in the writer's codec.
	 */
	public void writeCharText(String value) throws DriverException
	{
		byte[] bytes = codec.encode(value);
		writeInt(bytes.length);
		writeBytes(bytes);
	}

	/**
	 * A 2-byte count of the length characters read, encoded in the writer's codec.
	 */
	public void writeVarcharReader(Reader reader, int length) throws DriverException
	{
		writeCharString(readChars(reader, length));
	}

	/**
	 * A 2-byte byte count, then length ASCII characters of the stream in the writer's codec.
	 */
	public void writeVarcharStream(InputStream stream, int length) throws DriverException
	{
		writeCharString(readAscii(stream, length));
	}

	public void writeTextReader(Reader reader, int length) throws DriverException
	{
		writeCharText(readChars(reader, length));
	}

	public void writeTextStream(InputStream stream, int length) throws DriverException
	{
		writeCharText(readAscii(stream, length));
	}

	/**
	 * A 2-byte byte count, then length bytes of the stream.
	 */
	public void writeVarbinaryStream(InputStream stream, int length) throws DriverException
	{
		writeShort(length);
		copy(stream, length);
	}

	/**
	 * A 4-byte byte count, then length bytes of the stream.
	 */
	public void writeImageStream(InputStream stream, int length) throws DriverException
	{
		writeInt(length);
		copy(stream, length);
	}

	/**
	 * A PLP value: the 8-byte total length, the data in chunks each led by its 4-byte length, and
	 * a zero-length chunk. length bytes of data are written.
	 */
	public void writePlp(byte[] data, int length, boolean isCharacter) throws DriverException
	{
		writeLong(length);
		for (int offset = 0; offset < length; offset += PLP_CHUNK)
		{
			int chunk = Math.min(PLP_CHUNK, length - offset);
			writeInt(chunk);
			writeBytes(data, offset, chunk);
		}
		writeInt(0);
	}

	/**
	 * The string in the writer's codec as a PLP value.
	 */
	public void writePlp(String value, int length, boolean isCharacter) throws DriverException
	{
		byte[] bytes = codec.encode(value);
		writePlp(bytes, bytes.length, isCharacter);
	}

	/**
	 * length characters of the reader in the writer's codec as a PLP value of unknown total
	 * length.
	 */
	public void writePlp(Reader reader, int length, boolean isCharacter) throws DriverException
	{
		writeLong(-2L);
		char[] chars = new char[PLP_CHUNK / 2];
		try
		{
			for (int left = length; left > 0;)
			{
				int n = reader.read(chars, 0, Math.min(chars.length, left));
				if (n < 0)
					break;
				writePlpChunk(codec.encode(new String(chars, 0, n)));
				left -= n;
			}
		}
		catch (IOException e)
		{
			throw new DriverException(1002, e.getMessage());
		}
		writeInt(0);
	}

	/**
	 * length bytes of the stream as a PLP value: as they are, or for character data as ASCII
	 * characters in the writer's codec (total length then unknown).
	 */
	public void writePlp(InputStream stream, int length, boolean isCharacter) throws DriverException
	{
		writeLong(isCharacter ? -2L : length);
		byte[] bytes = new byte[PLP_CHUNK];
		try
		{
			for (int left = length; left > 0;)
			{
				int n = stream.read(bytes, 0, Math.min(bytes.length, left));
				if (n < 0)
				{
					if (!isCharacter)
						throw new DriverException(6031);
					break;
				}
				if (isCharacter)
					writePlpChunk(codec.encode(new String(bytes, 0, n, StandardCharsets.ISO_8859_1)));
				else
				{
					writeInt(n);
					writeBytes(bytes, 0, n);
				}
				left -= n;
			}
		}
		catch (IOException e)
		{
			throw new DriverException(1002, e.getMessage());
		}
		writeInt(0);
	}

	private void writePlpChunk(byte[] chunk) throws DriverException
	{
		if (chunk.length > 0)
		{
			writeInt(chunk.length);
			writeBytes(chunk);
		}
	}

	private void copy(InputStream stream, int length) throws DriverException
	{
		byte[] bytes = new byte[Math.min(PLP_CHUNK, Math.max(length, 0))];
		try
		{
			for (int left = length; left > 0;)
			{
				int n = stream.read(bytes, 0, Math.min(bytes.length, left));
				if (n < 0)
					throw new DriverException(6031);
				writeBytes(bytes, 0, n);
				left -= n;
			}
		}
		catch (IOException e)
		{
			throw new DriverException(1002, e.getMessage());
		}
	}

	private static String readChars(Reader reader, int length) throws DriverException
	{
		StringBuilder text = new StringBuilder(Math.max(length, 0));
		char[] chars = new char[4096];
		try
		{
			for (int left = length; left > 0;)
			{
				int n = reader.read(chars, 0, Math.min(chars.length, left));
				if (n < 0)
					break;
				text.append(chars, 0, n);
				left -= n;
			}
		}
		catch (IOException e)
		{
			throw new DriverException(1002, e.getMessage());
		}
		return text.toString();
	}

	private static String readAscii(InputStream stream, int length) throws DriverException
	{
		byte[] bytes = new byte[Math.max(length, 0)];
		int read = 0;
		try
		{
			while (read < length)
			{
				int n = stream.read(bytes, read, length - read);
				if (n < 0)
					break;
				read += n;
			}
		}
		catch (IOException e)
		{
			throw new DriverException(1002, e.getMessage());
		}
		return new String(bytes, 0, read, StandardCharsets.ISO_8859_1);
	}
}
