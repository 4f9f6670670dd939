package adobe.sqlserver.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The NTLM Authenticate message (MS-NLMP 2.2.1.3) that answers a server challenge with the
 * NTLMv1 (3.3.1) or NTLMv2 (3.3.2) responses computed from the password. No session key is
 * exchanged, so the key exchange flag is cleared from the flags sent back.
 */
public class NtlmResponse
{
	private static final int NEGOTIATE_EXTENDED_SESSIONSECURITY = 0x00080000;
	private static final int NEGOTIATE_KEY_EXCH = 0x40000000;
	private static final int HEADER_LENGTH = 72;

	private final char[] username;
	private final char[] password;
	private final String domain;
	private final NtlmChallenge challenge;
	private final boolean useNtlmV2;

	/** The client challenge, 8 random bytes. */
	byte[] clientChallenge = new byte[8];
	/**
	 * Time of the NTLMv2 response in 100 ns ticks since 1601: the server's MsvAvTimestamp when
	 * its target info holds one, else the current time.
	 */
	long timestamp;

	private byte[] lmResponse;
	private byte[] ntResponse;

	public NtlmResponse(char[] username, char[] password, String domain, NtlmChallenge challenge,
			boolean useNtlmV2)
	{
		this.username = username;
		this.password = password;
		this.domain = domain;
		this.challenge = challenge;
		this.useNtlmV2 = useNtlmV2;
		new SecureRandom().nextBytes(clientChallenge);
		timestamp = (System.currentTimeMillis() + 11644473600000L) * 10000;
		// AV pairs: 2-byte id, 2-byte length, value; id 7 is MsvAvTimestamp, id 0 ends the list.
		byte[] info = challenge.targetInfo;
		for (int i = 0; i + 4 <= info.length; i += 4 + (info[i + 2] & 0xff | (info[i + 3] & 0xff) << 8))
		{
			int id = info[i] & 0xff | (info[i + 1] & 0xff) << 8;
			if (id == 0)
				break;
			if (id == 7 && i + 12 <= info.length)
			{
				timestamp = 0;
				for (int j = 7; j >= 0; j--)
					timestamp = timestamp << 8 | (info[i + 4 + j] & 0xff);
			}
		}
	}

	/**
	 * Computes the LM and NT challenge responses.
	 */
	public void computeResponse() throws GeneralSecurityException
	{
		byte[] ntHash = md4(unicode(new String(password)));
		byte[] serverChallenge = challenge.serverChallenge;
		if (useNtlmV2)
		{
			byte[] responseKey = hmacMd5(ntHash,
					unicode(new String(username).toUpperCase(Locale.ROOT) + domain));
			byte[] time = new byte[8];
			for (int i = 0; i < 8; i++)
				time[i] = (byte) (timestamp >>> (8 * i));
			byte[] temp = concat(new byte[] { 1, 1, 0, 0, 0, 0, 0, 0 }, time, clientChallenge,
					new byte[4], challenge.targetInfo, new byte[4]);
			ntResponse = concat(hmacMd5(responseKey, concat(serverChallenge, temp)), temp);
			lmResponse = concat(hmacMd5(responseKey, concat(serverChallenge, clientChallenge)),
					clientChallenge);
		} else if ((challenge.negotiateFlags & NEGOTIATE_EXTENDED_SESSIONSECURITY) != 0)
		{
			// NTLMv1 with extended session security: the client challenge joins the server's.
			byte[] digest = MessageDigest.getInstance("MD5")
					.digest(concat(serverChallenge, clientChallenge));
			ntResponse = desl(ntHash, Arrays.copyOf(digest, 8));
			lmResponse = concat(clientChallenge, new byte[16]);
		} else
		{
			// No LM hash is computed: the LM response repeats the NT response.
			ntResponse = desl(ntHash, serverChallenge);
			lmResponse = ntResponse;
		}
	}

	/**
	 * Returns the Authenticate message: header, then the LM and NT responses, domain, user and
	 * workstation; the strings are Unicode.
	 */
	public byte[] encode() throws DriverException
	{
		byte[][] payloads = { lmResponse, ntResponse, unicode(domain),
				unicode(new String(username)), unicode(NtlmMessageBase.getLocalHostName()) };
		int length = HEADER_LENGTH;
		for (byte[] payload : payloads)
			length += payload.length;
		NtlmBuffer outBuffer = new NtlmBuffer(length);
		outBuffer.writeBytes(new byte[] { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 });
		outBuffer.writeInt(3);
		int offset = HEADER_LENGTH;
		for (byte[] payload : payloads)
		{
			outBuffer.writeShort((short) payload.length);
			outBuffer.writeShort((short) payload.length);
			outBuffer.writeInt(offset);
			offset += payload.length;
		}
		// The encrypted session key: empty.
		outBuffer.writeShort((short) 0);
		outBuffer.writeShort((short) 0);
		outBuffer.writeInt(offset);
		outBuffer.writeInt(challenge.negotiateFlags & ~NEGOTIATE_KEY_EXCH);
		// Version 5.1, build 2600, NTLM revision 15, as in the Negotiate message.
		outBuffer.writeByte((byte) 5);
		outBuffer.writeByte((byte) 1);
		outBuffer.writeShort((short) 2600);
		outBuffer.writeInt(0x0f000000);
		for (byte[] payload : payloads)
			outBuffer.writeBytes(payload);
		return outBuffer.toByteArray();
	}

	private static byte[] unicode(String s)
	{
		return s.getBytes(StandardCharsets.UTF_16LE);
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.writeBytes(part);
		return out.toByteArray();
	}

	private static byte[] hmacMd5(byte[] key, byte[] data) throws GeneralSecurityException
	{
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key, "HmacMD5"));
		return mac.doFinal(data);
	}

	/**
	 * DESL (MS-NLMP 6): the 16-byte key padded with zeros to 21 bytes gives three DES keys; each
	 * encrypts the 8 data bytes.
	 */
	private static byte[] desl(byte[] key, byte[] data) throws GeneralSecurityException
	{
		byte[] keyBytes = Arrays.copyOf(key, 21);
		byte[] out = new byte[24];
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		for (int k = 0; k < 3; k++)
		{
			// Spread 56 key bits over 8 bytes, 7 to a byte above the (unchecked) parity bit.
			long bits = 0;
			for (int i = 0; i < 7; i++)
				bits = bits << 8 | (keyBytes[k * 7 + i] & 0xff);
			byte[] desKey = new byte[8];
			for (int i = 0; i < 8; i++)
				desKey[i] = (byte) ((bits >>> (49 - 7 * i)) << 1);
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey, "DES"));
			des.doFinal(data, 0, 8, out, k * 8);
		}
		return out;
	}

	private static final int[] ROUND3_ORDER = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };
	private static final int[][] SHIFTS = { { 3, 7, 11, 19 }, { 3, 5, 9, 13 }, { 3, 9, 11, 15 } };

	/**
	 * MD4 (RFC 1320), which the JDK's providers do not offer.
	 */
	static byte[] md4(byte[] input)
	{
		// Pad with 0x80 and zeros to 56 bytes mod 64, then the length in bits, little-endian.
		int padded = (input.length + 8) / 64 * 64 + 64;
		byte[] msg = Arrays.copyOf(input, padded);
		msg[input.length] = (byte) 0x80;
		long bits = (long) input.length * 8;
		for (int i = 0; i < 8; i++)
			msg[padded - 8 + i] = (byte) (bits >>> (8 * i));

		int[] state = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
		int[] x = new int[16];
		for (int block = 0; block < padded; block += 64)
		{
			for (int i = 0; i < 16; i++)
			{
				int at = block + 4 * i;
				x[i] = (msg[at] & 0xff) | (msg[at + 1] & 0xff) << 8 | (msg[at + 2] & 0xff) << 16
						| (msg[at + 3] & 0xff) << 24;
			}
			int a = state[0], b = state[1], c = state[2], d = state[3];
			for (int round = 0; round < 3; round++)
			{
				for (int i = 0; i < 16; i++)
				{
					int f, k;
					if (round == 0)
					{
						f = (b & c) | (~b & d);
						k = i;
					} else if (round == 1)
					{
						f = ((b & c) | (b & d) | (c & d)) + 0x5a827999;
						k = (i % 4) * 4 + i / 4;
					} else
					{
						f = (b ^ c ^ d) + 0x6ed9eba1;
						k = ROUND3_ORDER[i];
					}
					int t = Integer.rotateLeft(a + f + x[k], SHIFTS[round][i % 4]);
					a = d;
					d = c;
					c = b;
					b = t;
				}
			}
			state[0] += a;
			state[1] += b;
			state[2] += c;
			state[3] += d;
		}
		byte[] out = new byte[16];
		for (int i = 0; i < 16; i++)
			out[i] = (byte) (state[i / 4] >>> (8 * (i % 4)));
		return out;
	}
}
