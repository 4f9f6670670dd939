// Stand-in for SQL Server (test support, not part of the driver): integrated (SSPI) logins.
package standin.sqlserver;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.kerby.kerberos.kerb.crypto.util.Md4;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * Integrated security: LOGIN7 with fIntSecurity carries the client's first SSPI message.
 * <ul>
 * <li>NTLM (MS-NLMP): the Negotiate message is answered by an SSPI token (0xED) holding a Challenge
 * with a random server challenge and the target info; the client's Authenticate message comes in
 * an SSPI message (packet type 17) and its NTLMv1 or NTLMv2 response is checked against the
 * password of the Windows login DOMAIN\\user (addWindowsLogin) it names.</li>
 * <li>Kerberos: the AP-REQ is accepted through JGSS with the service key of the keytab the
 * stand-in was given (acceptKerberos); the AP-REP of mutual authentication goes back as an SSPI
 * token at the head of the login reply.</li>
 * </ul>
 * The login is DOMAIN\\user or the client's Kerberos principal.
 */
final class IntegratedLogin {
    static final int SSPI = 0xED;
    private static final int NEGOTIATE_UNICODE = 0x1, REQUEST_TARGET = 0x4, NEGOTIATE_NTLM = 0x200,
            ALWAYS_SIGN = 0x8000, TARGET_TYPE_SERVER = 0x20000, EXTENDED_SESSIONSECURITY = 0x80000,
            TARGET_INFO = 0x800000, NEGOTIATE_VERSION = 0x2000000, NEGOTIATE_128 = 0x20000000, NEGOTIATE_56 = 0x80000000;
    private static final String NETBIOS_NAME = "SQLSTANDIN";
    private static final byte[] NTLM_SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);
    private static final SecureRandom RANDOM = new SecureRandom();

    private IntegratedLogin() {
    }

    /**
     * Runs the exchange that the first SSPI message starts. Returns the login, or null when it was
     * refused (the error has gone out).
     */
    static String login(Session session, byte[] token, TokenWriter reply) throws IOException {
        if (token.length >= 12 && Arrays.equals(Arrays.copyOf(token, 8), NTLM_SIGNATURE)) {
            return ntlm(session, token);
        }
        if (session.server.kerberos != null && token.length > 0) {
            return kerberos(session, token, reply);
        }
        Login.fail(session, new ServerError(18452, 14,
                "Login failed. The login is from an untrusted domain and cannot be used with Integrated authentication."));
        return null;
    }

    private static String ntlm(Session session, byte[] negotiate) throws IOException {
        int flags = NEGOTIATE_UNICODE | REQUEST_TARGET | NEGOTIATE_NTLM | ALWAYS_SIGN | TARGET_TYPE_SERVER | TARGET_INFO
                | NEGOTIATE_VERSION | NEGOTIATE_128 | NEGOTIATE_56 | le32(negotiate, 12) & EXTENDED_SESSIONSECURITY;
        byte[] serverChallenge = new byte[8];
        RANDOM.nextBytes(serverChallenge);
        byte[] name = NETBIOS_NAME.getBytes(StandardCharsets.UTF_16LE);
        // AV pairs: NetBIOS domain (2) and computer (1) name, the time (7, 100 ns ticks since 1601), end (0).
        ByteBuffer info = ByteBuffer.allocate(3 * 4 + 2 * name.length + 12).order(ByteOrder.LITTLE_ENDIAN);
        info.putShort((short) 2).putShort((short) name.length).put(name);
        info.putShort((short) 1).putShort((short) name.length).put(name);
        info.putShort((short) 7).putShort((short) 8).putLong((System.currentTimeMillis() + 11644473600000L) * 10000);
        info.putInt(0);
        ByteBuffer challenge = ByteBuffer.allocate(56 + name.length + info.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        challenge.put(NTLM_SIGNATURE).putInt(2);
        challenge.putShort((short) name.length).putShort((short) name.length).putInt(56);
        challenge.putInt(flags).put(serverChallenge).putLong(0);
        challenge.putShort((short) info.capacity()).putShort((short) info.capacity()).putInt(56 + name.length);
        challenge.put(new byte[] {6, 1, (byte) 0xB1, 0x1D, 0, 0, 0, 15}); // version 6.1.7601, NTLM revision 15
        challenge.put(name).put(info.array());
        new TokenWriter(session.packets, 4096).b(SSPI).s(challenge.capacity()).bytes(challenge.array()).endWithoutDone();

        Packets.Message m = session.packets.read();
        if (m == null) {
            return null;
        }
        byte[] a = m.payload();
        if (m.type() != Packets.SSPI || a.length < 44 || !Arrays.equals(Arrays.copyOf(a, 8), NTLM_SIGNATURE) || le32(a, 8) != 3) {
            Login.fail(session, ServerError.protocol("expected an NTLM Authenticate message."));
            return null;
        }
        byte[] lm = field(a, 12), nt = field(a, 20);
        String domain = new String(field(a, 28), StandardCharsets.UTF_16LE);
        String user = new String(field(a, 36), StandardCharsets.UTF_16LE);
        String login = domain + "\\" + user;
        String password = session.server.windowsLogins.get(login.toLowerCase(Locale.ROOT));
        if (password == null || !ntlmResponseMatches(password, domain, user, flags, serverChallenge, lm, nt)) {
            Login.fail(session, new ServerError(18456, 14, "Login failed for user '" + login + "'."));
            return null;
        }
        return login;
    }

    /** Checks an NTLMv1 (24 bytes) or NTLMv2 NT response (MS-NLMP 3.3.1, 3.3.2) against the password. */
    private static boolean ntlmResponseMatches(String password, String domain, String user, int flags,
            byte[] serverChallenge, byte[] lm, byte[] nt) {
        try {
            byte[] ntHash = new Md4().digest(password.getBytes(StandardCharsets.UTF_16LE));
            if (nt.length == 24) {
                byte[] challenge = serverChallenge;
                if ((flags & EXTENDED_SESSIONSECURITY) != 0) {
                    // The client's challenge is the first 8 bytes of the LM response.
                    challenge = Arrays.copyOf(MessageDigest.getInstance("MD5").digest(concat(serverChallenge, Arrays.copyOf(lm, 8))), 8);
                }
                return MessageDigest.isEqual(nt, desl(ntHash, challenge));
            }
            if (nt.length <= 16) {
                return false;
            }
            byte[] responseKey = hmacMd5(ntHash, (user.toUpperCase(Locale.ROOT) + domain).getBytes(StandardCharsets.UTF_16LE));
            byte[] blob = Arrays.copyOfRange(nt, 16, nt.length);
            return MessageDigest.isEqual(Arrays.copyOf(nt, 16), hmacMd5(responseKey, concat(serverChallenge, blob)));
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /** DESL: the key, zero-padded to 21 bytes, gives three DES keys of 7 bytes each (a parity bit added to every 7 bits). */
    private static byte[] desl(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] k21 = Arrays.copyOf(key, 21), out = new byte[24];
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        for (int part = 0; part < 3; part++) {
            byte[] desKey = new byte[8];
            for (int i = 0; i < 8; i++) {
                int bit = i * 7, at = part * 7 + bit / 8;
                int window = (k21[at] & 0xFF) << 8 | (bit / 8 < 6 ? k21[at + 1] & 0xFF : 0);
                desKey[i] = (byte) ((window >>> (9 - bit % 8) & 0x7F) << 1);
            }
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey, "DES"));
            des.doFinal(data, 0, 8, out, part * 8);
        }
        return out;
    }

    private static byte[] hmacMd5(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }

    private static String kerberos(Session session, byte[] token, TokenWriter reply) throws IOException {
        try {
            return Subject.doAs(session.server.kerberos, (PrivilegedExceptionAction<String>) () -> {
                GSSManager manager = GSSManager.getInstance();
                GSSCredential credential = manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME,
                        new Oid("1.2.840.113554.1.2.2"), GSSCredential.ACCEPT_ONLY);
                GSSContext context = manager.createContext(credential);
                try {
                    byte[] apRep = context.acceptSecContext(token, 0, token.length);
                    if (!context.isEstablished()) {
                        throw new GSSException(GSSException.DEFECTIVE_TOKEN);
                    }
                    if (apRep != null) {
                        reply.b(SSPI).s(apRep.length).bytes(apRep);
                    }
                    return context.getSrcName().toString();
                } finally {
                    context.dispose();
                }
            });
        } catch (PrivilegedActionException e) {
            Login.fail(session, new ServerError(18452, 14, "Login failed. The login is from an untrusted domain and cannot be used with Integrated authentication. ("
                    + e.getCause().getMessage() + ")"));
            return null;
        }
    }

    /** Logs the service in from its keytab (JAAS, Krb5LoginModule, accept only): the subject holding its key. */
    static Subject acceptor(String servicePrincipal, File keytab) throws LoginException {
        Map<String, String> options = Map.of("useKeyTab", "true", "keyTab", keytab.getAbsolutePath(), "principal",
                servicePrincipal, "storeKey", "true", "isInitiator", "false", "doNotPrompt", "true");
        Configuration configuration = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        };
        LoginContext context = new LoginContext("sqlserver-standin", new Subject(), null, configuration);
        context.login();
        return context.getSubject();
    }

    private static byte[] field(byte[] message, int at) {
        int length = message[at] & 0xFF | (message[at + 1] & 0xFF) << 8;
        int offset = le32(message, at + 4);
        return Arrays.copyOfRange(message, offset, offset + length);
    }

    static int le32(byte[] b, int at) {
        return b[at] & 0xFF | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
