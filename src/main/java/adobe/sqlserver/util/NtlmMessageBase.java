package adobe.sqlserver.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Base of the NTLM messages the client builds (MS-NLMP 2.2.1), with the helpers they share.
 */
public abstract class NtlmMessageBase
{
	/** Charset name of the message strings when Unicode is negotiated; the terminator is written apart. */
	protected static final String NULLTERM_UNICODE_ENCODER = "UTF-16LE";
	/** Charset name of the signature. */
	protected static final String NULLTERM_ASCII_ENCODER = "US-ASCII";

	/** Names of the negotiate flags by bit (MS-NLMP 2.2.2.5); null for the unused bits. */
	private static final String[] FLAG_NAMES = { "NEGOTIATE_UNICODE", "NEGOTIATE_OEM",
			"REQUEST_TARGET", null, "NEGOTIATE_SIGN", "NEGOTIATE_SEAL", "NEGOTIATE_DATAGRAM",
			"NEGOTIATE_LM_KEY", null, "NEGOTIATE_NTLM", null, "ANONYMOUS",
			"NEGOTIATE_OEM_DOMAIN_SUPPLIED", "NEGOTIATE_OEM_WORKSTATION_SUPPLIED", null,
			"NEGOTIATE_ALWAYS_SIGN", "TARGET_TYPE_DOMAIN", "TARGET_TYPE_SERVER", null,
			"NEGOTIATE_EXTENDED_SESSIONSECURITY", "NEGOTIATE_IDENTIFY", null,
			"REQUEST_NON_NT_SESSION_KEY", "NEGOTIATE_TARGET_INFO", null, "NEGOTIATE_VERSION", null,
			null, null, "NEGOTIATE_128", "NEGOTIATE_KEY_EXCH", "NEGOTIATE_56" };

	public abstract byte[] encode() throws DriverException;

	/**
	 * Returns the fields of the message, one a line.
	 */
	protected abstract String decode(byte[] message) throws DriverException;

	protected static String getLineSeparator()
	{
		return System.lineSeparator();
	}

	/**
	 * The name of this machine, sent as the workstation; empty when it cannot be found.
	 */
	protected static String getLocalHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e)
		{
			return "";
		}
	}

	/**
	 * Returns the flags in hex, then the name of each flag set.
	 */
	protected static String decodeFlags(int flags)
	{
		StringBuilder buf = new StringBuilder("0x").append(Integer.toHexString(flags));
		for (int bit = 0; bit < 32; bit++)
		{
			if ((flags & (1 << bit)) != 0)
				buf.append(' ').append(FLAG_NAMES[bit] != null ? FLAG_NAMES[bit] : "bit" + bit);
		}
		return buf.toString();
	}

	/**
	 * Appends a hex dump of an NTLM message to a file, followed by its fields when it is a
	 * Negotiate message. Nothing is written for a null message.
	 *
	 * @param message  the message bytes
	 * @param fileName the file to append to (the value of the diagnose_ntlm system property)
	 */
	public static void dumpBytes(byte[] message, String fileName) throws DriverException, IOException
	{
		if (message == null)
			return;
		StringBuilder buf = new StringBuilder();
		buf.append("NTLM message, ").append(message.length).append(" bytes").append(getLineSeparator());
		for (int i = 0; i < message.length; i += 16)
		{
			buf.append(String.format("%04x:", i));
			for (int j = i; j < Math.min(i + 16, message.length); j++)
				buf.append(String.format(" %02x", message[j] & 0xff));
			buf.append(getLineSeparator());
		}
		// The message type follows the 8-byte signature.
		if (message.length >= 12 && message[8] == 1)
			buf.append(new NtlmNegotiateMessage().decode(message));
		try (Writer out = new OutputStreamWriter(new FileOutputStream(fileName, true),
				StandardCharsets.UTF_8))
		{
			out.write(buf.toString());
		}
	}
}
