package adobe.sqlserver.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/**
 * NTLM responses against the example values of MS-NLMP 4.2 (user "User", domain "Domain",
 * password "Password", server challenge 0123456789abcdef, client challenge aaaaaaaaaaaaaaaa,
 * time 0).
 */
class NtlmAuthenticatorTest
{
	/** The CHALLENGE_MESSAGE of MS-NLMP 4.2.4.3 (flags e28a8233, target info Domain/Server). */
	private static final String CHALLENGE_V2 = "4e544c4d53535000020000000c000c003800000033828ae2"
			+ "0123456789abcdef00000000000000002400240044000000060070170000000f"
			+ "530065007200760065007200" + "02000c0044006f006d00610069006e00"
			+ "01000c0053006500720076006500720000000000";
	/** The CHALLENGE_MESSAGE of MS-NLMP 4.2.2.3 with the given flags, no target info. */
	private static final String CHALLENGE_V1 = "4e544c4d53535000020000000c000c0038000000%s"
			+ "0123456789abcdef00000000000000000000000000000000060070170000000f"
			+ "530065007200760065007200";

	private static byte[] hex(String s)
	{
		return HexFormat.of().parseHex(s);
	}

	/** Parses the challenge and answers it as NtlmAuthenticator does, with the spec's client values. */
	private static NtlmBuffer respond(byte[] challengeMessage, boolean useNtlmV2) throws Exception
	{
		NtlmChallenge challenge = new NtlmChallenge();
		challenge.parse(challengeMessage);
		NtlmResponse resp = new NtlmResponse("User".toCharArray(), "Password".toCharArray(),
				"Domain", challenge, useNtlmV2);
		resp.clientChallenge = hex("aaaaaaaaaaaaaaaa");
		resp.timestamp = 0;
		resp.computeResponse();
		NtlmBuffer message = new NtlmBuffer(resp.encode());
		assertArrayEquals("NTLMSSP\0".getBytes("US-ASCII"), message.readBytes(8));
		assertEquals(3, message.readInt());
		return message;
	}

	/** Reads the next (length, max length, offset) field of the Authenticate header and its bytes. */
	private static byte[] field(NtlmBuffer message) throws DriverException
	{
		int len = message.readShort();
		message.readShort();
		int offset = message.readInt();
		int back = message.getPosition();
		message.setPosition(offset);
		byte[] value = message.readBytes(len);
		message.setPosition(back);
		return value;
	}

	@Test
	void ntlmV1ResponsesMatchTheSpec() throws Exception
	{
		// 4.2.2: plain NTLMv1; the LM response repeats the NT response.
		NtlmBuffer message = respond(hex(String.format(CHALLENGE_V1, "338202e2")), false);
		byte[] nt = hex("67c43011f30298a2ad35ece64f16331c44bdbed927841f94");
		assertArrayEquals(nt, field(message));
		assertArrayEquals(nt, field(message));
		assertArrayEquals("Domain".getBytes("UTF-16LE"), field(message));
		assertArrayEquals("User".getBytes("UTF-16LE"), field(message));

		// 4.2.3: the server grants extended session security.
		message = respond(hex(String.format(CHALLENGE_V1, "33820a82")), false);
		assertArrayEquals(hex("aaaaaaaaaaaaaaaa00000000000000000000000000000000"), field(message));
		assertArrayEquals(hex("7537f803ae367128ca458204bde7caf81e97ed2683267232"), field(message));
	}

	@Test
	void ntlmV2ResponsesMatchTheSpec() throws Exception
	{
		NtlmBuffer message = respond(hex(CHALLENGE_V2), true);
		assertArrayEquals(hex("86c35097ac9cec102554764a57cccc19aaaaaaaaaaaaaaaa"), field(message));
		byte[] nt = field(message);
		// NTProofStr, then the blob: version, time 0, client challenge, the server's target info.
		assertArrayEquals(hex("68cd0ab851e51c96aabc927bebef6a1c"), Arrays.copyOf(nt, 16));
		assertArrayEquals(hex("0101000000000000" + "0000000000000000" + "aaaaaaaaaaaaaaaa" + "00000000"
				+ CHALLENGE_V2.substring(2 * 68) + "00000000"), Arrays.copyOfRange(nt, 16, nt.length));
	}

	@Test
	void malformedChallengeFailsTheLogin() throws Exception
	{
		NtlmAuthenticator auth = new NtlmAuthenticator("User".toCharArray(), "Password".toCharArray(),
				"Domain", true);
		// A Negotiate message where the challenge belongs.
		byte[] negotiate = auth.generateToken(null);
		DriverException e = assertThrows(DriverException.class, () -> auth.generateToken(negotiate));
		assertEquals(1057, e.getNumber());
		assertEquals(new DriverException(1067).getMessage(), e.getArgs()[0]);
		// A challenge cut short inside its target info.
		byte[] cut = Arrays.copyOf(hex(CHALLENGE_V2), 80);
		e = assertThrows(DriverException.class, () -> auth.generateToken(cut));
		assertEquals(new DriverException(1051).getMessage(), e.getArgs()[0]);
	}
}
