package adobe.sqlserver.util;

import java.util.Arrays;

/**
 * The server's NTLM Challenge message (MS-NLMP 2.2.1.2): the negotiated flags, the 8-byte server
 * challenge and, when the server sends it, the target info that an NTLMv2 response covers.
 */
public class NtlmChallenge
{
	static final int NEGOTIATE_TARGET_INFO = 0x00800000;
	private static final byte[] SIGNATURE = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };

	int negotiateFlags;
	byte[] serverChallenge;
	/** The AV pairs, ending with MsvAvEOL; empty when the server sends none. */
	byte[] targetInfo = new byte[0];

	/**
	 * Reads a Challenge message. A message of another kind is error 1067, one shorter than its
	 * fields say is error 1051.
	 */
	public void parse(byte[] message) throws DriverException
	{
		NtlmBuffer inBuffer = new NtlmBuffer(message);
		if (!Arrays.equals(inBuffer.readBytes(8), SIGNATURE) || inBuffer.readInt() != 2)
			throw new DriverException(1067);
		inBuffer.readBytes(8); // target name, not used
		negotiateFlags = inBuffer.readInt();
		serverChallenge = inBuffer.readBytes(8);
		if ((negotiateFlags & NEGOTIATE_TARGET_INFO) != 0)
		{
			inBuffer.readBytes(8); // reserved
			int len = inBuffer.readShort() & 0xffff;
			inBuffer.readShort(); // max length, unused
			inBuffer.setPosition(inBuffer.readInt());
			targetInfo = inBuffer.readBytes(len);
		}
	}
}
