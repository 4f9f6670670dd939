/*
 * Builds the NTLM negotiate message that opens an authentication exchange, and can turn such a
 * message back into readable text. The domain constructor first runs the default one for type,
 * flags and version, then stores the upper-cased domain, the local host name and the signature as
 * encoded bytes. encode lays out a fixed 40-byte header followed by the domain and workstation
 * bytes, with header entries pointing at them, in a buffer sized by computeHeaderLength. decode
 * walks the same layout, following those offsets, and returns one labelled line per field.
 */
package adobe.sqlserver.util;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class NtlmNegotiateMessage extends NtlmMessageBase
{
	private int messageType;	// 4 bytes
	private int negotiateFlags;	// 4 bytes
	private byte[] signature;
	private byte[] workstation;
	private byte[] domainName;

	private byte majorVersion;	// 1 bytes
	private byte minorVersion;	// 1 bytes
	private short buildNumber;	// 2 bytes

	public NtlmNegotiateMessage()
	{
		messageType = 1;
		negotiateFlags = 0xe208b2b7;
		signature = null;
		workstation = null;
		domainName = null;

		majorVersion = 5;
		minorVersion = 1;
		buildNumber = 2600;
	}

	/**
	 * @param domain      - Name of the domain
	 */
	public NtlmNegotiateMessage(String domain) throws DriverException
	{
		// Sets message type, flags and version before the byte fields below are filled.
		this();

		// Throw an exception if the domain was not specified.
		if (domain == null)
			throw new DriverException(1066);

		// Locale.ROOT keeps the upper-casing independent of the default locale, so the bytes sent
		// do not vary by machine.
		domain = domain.toUpperCase(Locale.ROOT);

		// Initialize the domain
		try
		{
			// The length of this array is what encode writes as the domain length and adds to the
			// payload offset.
			domainName = domain.getBytes(NULLTERM_UNICODE_ENCODER);
		} catch (Exception e)
		{
			throw new DriverException(1057, e
					.getMessage());
		}

		// Initialize the workstation
		String localHost = getLocalHostName();

		try
		{
			workstation = localHost.getBytes(NULLTERM_UNICODE_ENCODER);
		} catch (Exception e)
		{
			throw new DriverException(1057, e
					.getMessage());
		}

		// Initialize the signature
		try
		{
			// encode follows these bytes with a separate zero byte, and decode reads 7 bytes then
			// skips one, so the header math counts 8 bytes in all.
			signature = "NTLMSSP".getBytes(NULLTERM_ASCII_ENCODER);
		} catch (Exception e)
		{
			throw new DriverException(1057, e
					.getMessage());
		}
	}

	/**
	 * Encodes and returns a byte array containing the messages
	 */
	@Override
	public byte[] encode() throws DriverException
	{
		// The buffer is sized exactly; any mismatch between this length and the bytes written is
		// caught by the position check at the end.
		int hdrLen = computeHeaderLength();
		NtlmBuffer outBuffer = new NtlmBuffer(hdrLen);
		// variable data starts right after the fixed 40 byte header
		int offset = 40;

		// Header layout: signature plus zero byte (8), type (4), flags (4), domain entry (8),
		// workstation entry (8) and version block (8) add up to 40.
		outBuffer.writeBytes(signature);
		outBuffer.writeByte((byte) 0); // Signature null terminator
		outBuffer.writeInt(messageType);
		outBuffer.writeInt(negotiateFlags);

		// Each entry is length, repeated length, then payload offset; with a 10-byte domain the
		// domain sits at 40 and the workstation at 50.
		if (domainName != null)
		{
			int domLen = domainName.length;
			outBuffer.writeShort((short) domLen);
			outBuffer.writeShort((short) domLen);
			outBuffer.writeInt(offset);
			offset += domLen;
		} else
		{
			// An absent field still gets a zero-length entry, keeping the header at 40 bytes.
			outBuffer.writeShort((short) 0);
			outBuffer.writeShort((short) 0);
			outBuffer.writeInt(offset);
		}

		if (workstation != null)
		{
			int wksLen = workstation.length;
			outBuffer.writeShort((short) wksLen);
			outBuffer.writeShort((short) wksLen);
			outBuffer.writeInt(offset);
			offset += wksLen;
		} else
		{
			outBuffer.writeShort((short) 0);
			outBuffer.writeShort((short) 0);
			outBuffer.writeInt(offset);
		}

		outBuffer.writeByte(majorVersion);
		outBuffer.writeByte(minorVersion);
		outBuffer.writeShort(buildNumber);
		outBuffer.writeInt(0x0f000000); // reserved bytes and NTLM revision

		// Payloads go in the same order their offsets were assigned above.
		if (domainName != null)
			outBuffer.writeBytes(domainName);

		if (workstation != null)
			outBuffer.writeBytes(workstation);

		if (outBuffer.getPosition() != outBuffer.getLength())
			throw new DriverException(1051);

		return outBuffer.toByteArray();
	}

	/**
	 * Calculates the message header length
	 */
	public int computeHeaderLength()
	{
		int hdrLen = 40;
		if (domainName != null)
			hdrLen += domainName.length;

		if (workstation != null)
			hdrLen += workstation.length;

		return hdrLen;
	}

	/**
	 * Decode the message and return a string containing each field
	 */
	@Override
	protected String decode(byte[] message) throws DriverException
	{
		// Reads fields in the order encode writes them and expects a well-formed message.
		NtlmBuffer inBuffer = new NtlmBuffer(message);
		StringBuilder buf = new StringBuilder();
		byte[] colBytes;
		short len;
		int wksOffset, domOffset, bookMark;
		String sig, wksName, domainNameValue;
		int negFlags, msgType;

		// Get the Signature
		colBytes = inBuffer.readBytes(7);
		try
		{
			sig = new String(colBytes, NULLTERM_ASCII_ENCODER);
		} catch (UnsupportedEncodingException e)
		{
			throw new DriverException(1000, e
					.getMessage());
		}
		inBuffer.readByte(); // Skip the null terminator

		buf.append("Signature:          ");
		buf.append(sig);
		buf.append(getLineSeparator());

		// Get the Message Type
		msgType = inBuffer.readInt();

		buf.append("Message Type:       ");
		buf.append("Negotiate(");
		buf.append(msgType);
		buf.append(")");
		buf.append(getLineSeparator());

		// Get the Negotiate Flags
		negFlags = inBuffer.readInt();

		buf.append("Negotiate Flags:    ");
		buf.append(decodeFlags(negFlags));
		buf.append(getLineSeparator());

		// Get the domain name
		len = inBuffer.readShort();
		inBuffer.readShort(); // max length, unused
		domOffset = inBuffer.readInt();
		// Remember the header position, jump to the payload, then return so the next header field
		// is read from where it left off.
		bookMark = inBuffer.getPosition();
		inBuffer.setPosition(domOffset);
		colBytes = inBuffer.readBytes(len);
		try
		{
			domainNameValue = new String(colBytes, NULLTERM_UNICODE_ENCODER);
		} catch (UnsupportedEncodingException e)
		{
			throw new DriverException(1000, e
					.getMessage());
		}
		inBuffer.setPosition(bookMark);

		buf.append("Domain Name Offset: ");
		buf.append(Integer.toHexString(domOffset));
		buf.append(" Length: ");
		buf.append(len);
		buf.append(getLineSeparator());

		buf.append("Domain Name:        ");
		buf.append(domainNameValue);
		buf.append(getLineSeparator());

		// Get the workstation name
		len = inBuffer.readShort();
		inBuffer.readShort(); // max length, unused
		wksOffset = inBuffer.readInt();
		bookMark = inBuffer.getPosition();
		inBuffer.setPosition(wksOffset);
		colBytes = inBuffer.readBytes(len);
		try
		{
			wksName = new String(colBytes, NULLTERM_UNICODE_ENCODER);
		} catch (UnsupportedEncodingException e)
		{
			throw new DriverException(1000, e
					.getMessage());
		}
		inBuffer.setPosition(bookMark);

		buf.append("Workstation Offset: ");
		buf.append(Integer.toHexString(wksOffset));
		buf.append(" Length: ");
		buf.append(len);
		buf.append(getLineSeparator());

		buf.append("Workstation:        ");
		buf.append(wksName);
		buf.append(getLineSeparator());

		// Get the version numbers
		int version1 = inBuffer.readByte();
		int version2 = inBuffer.readByte();
		int version3 = inBuffer.readShort();
		inBuffer.readBytes(3);
		int version4 = inBuffer.readByte();

		buf.append("Version:            ");
		buf.append(version1);
		buf.append(".");
		buf.append(version2);
		buf.append(".");
		buf.append(version3);
		buf.append(" NTLM Version: ");
		buf.append(version4);
		buf.append(getLineSeparator());

		return buf.toString();
	}

}
