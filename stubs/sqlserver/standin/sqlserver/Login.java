// Stand-in for SQL Server (test support, not part of the driver): PRELOGIN and LOGIN7.
package standin.sqlserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * The login exchange: an optional PRELOGIN (packet type 18) answered with the server version,
 * the encryption agreed (TLS when the server has a certificate and the client asks for it) and
 * the other options, then LOGIN7 (type 16) with a SQL login checked against the stand-in's
 * logins, an integrated login ({@link IntegratedLogin}) or a federated one ({@link FederatedLogin}).
 * Success answers ENVCHANGE database, collation, language and packet size, LOGINACK, the
 * routing ENVCHANGE when the server routes its clients on, and DONE; failure ERROR 18456 (or 4060
 * for an unknown database) and DONE with the error bit, then the connection closes.
 */
final class Login {
    static final int TDS_7_2 = 0x72090002, TDS_7_3A = 0x730A0003, TDS_7_3B = 0x730B0003, TDS_7_4 = 0x74000004;
    private static final int ENCRYPT_OFF = 0, ENCRYPT_ON = 1, ENCRYPT_NOT_SUP = 2, COLUMN_ENCRYPTION = 4;

    private Login() {
    }

    /** Runs the exchange; true when the session is logged in. */
    static boolean run(Session session) throws IOException, SQLException {
        Packets.Message m = session.packets.read();
        int encryption = ENCRYPT_NOT_SUP;
        if (m != null && m.type() == Packets.PRELOGIN) {
            encryption = preLogin(session, m.payload());
            if (encryption != ENCRYPT_NOT_SUP) {
                Tls.start(session, session.server.tls);
            }
            m = session.packets.read();
        }
        if (encryption == ENCRYPT_OFF && m != null) {
            // Encryption off: the login alone went inside TLS; the reply and the rest go plain.
            Tls.stop(session);
        }
        if (m == null) {
            return false;
        }
        if (m.type() != Packets.LOGIN7) {
            return fail(session, ServerError.protocol("expected a login, got packet type " + m.type() + "."));
        }
        try {
            return login7(session, m.payload());
        } catch (IndexOutOfBoundsException e) {
            return fail(session, ServerError.protocol("the login record is malformed."));
        }
    }

    /**
     * PRELOGIN: a table of options (token, big-endian offset and length, 0xFF at the end), then
     * their data. The driver reads the reply's data in table order, so it follows the table in
     * that order: VERSION, ENCRYPTION, INSTOPT, THREADID (empty), MARS, and FEDAUTHREQUIRED when asked.
     */
    private static int preLogin(Session session, byte[] p) throws IOException {
        String instance = "";
        boolean fedAuthAsked = false;
        int asked = ENCRYPT_NOT_SUP;
        for (int i = 0; i + 4 < p.length && (p[i] & 0xFF) != 0xFF; i += 5) {
            int offset = (p[i + 1] & 0xFF) << 8 | p[i + 2] & 0xFF, length = (p[i + 3] & 0xFF) << 8 | p[i + 4] & 0xFF;
            if (p[i] == 2 && length > 0 && offset + length <= p.length) {
                instance = new String(p, offset, length, StandardCharsets.US_ASCII).replace("\0", "");
            }
            if (p[i] == 1 && length == 1 && offset < p.length) {
                asked = p[offset];
            }
            fedAuthAsked |= p[i] == 6;
        }
        // With a certificate: the login alone encrypted when the client asks for encryption off,
        // everything when it asks for it on (or requires it), nothing when it cannot.
        int encryption = session.server.tls == null || asked == ENCRYPT_NOT_SUP ? ENCRYPT_NOT_SUP
                : asked == ENCRYPT_OFF ? ENCRYPT_OFF : ENCRYPT_ON;
        int build = SqlServerStandIn.BUILD;
        byte[][] data = {
            {(byte) SqlServerStandIn.MAJOR, (byte) SqlServerStandIn.MINOR, (byte) (build >> 8), (byte) build, 0, 0},
            {(byte) encryption},
            // 0 when the client names no instance or this one (by default the default instance).
            {(byte) (instance.isEmpty() || instance.equalsIgnoreCase(session.server.instance) ? 0 : 1)},
            {},
            {0},
            // Federated authentication is offered (FederatedLogin).
            {1}};
        int options = fedAuthAsked ? 6 : 5;
        int[] tokens = {0, 1, 2, 3, 4, 6};
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int offset = options * 5 + 1;
        for (int k = 0; k < options; k++) {
            reply.write(tokens[k]);
            reply.write(offset >> 8);
            reply.write(offset);
            reply.write(data[k].length >> 8);
            reply.write(data[k].length);
            offset += data[k].length;
        }
        reply.write(0xFF);
        for (int k = 0; k < options; k++) {
            reply.write(data[k]);
        }
        session.packets.send(Packets.REPLY, reply.toByteArray(), 0, reply.size(), true);
        return encryption;
    }

    /**
     * LOGIN7: a fixed part (length, TDS version, packet size, ..., option flags at 24 to 27), then
     * offset/length pairs from byte 36 (host, user, password, application, server, extension,
     * client interface, language, database, client id, SSPI, ...). Lengths count characters. The
     * password is scrambled: each byte has its nibbles swapped and is XORed with 0xA5.
     */
    private static boolean login7(Session session, byte[] p) throws IOException, SQLException {
        ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        int version = b.getInt(4), packetSize = b.getInt(8), optionFlags2 = p[25] & 0xFF;
        String user = text(b, 40), password = password(b, 44), database = text(b, 68);
        if (Integer.compareUnsigned(version, TDS_7_2) < 0) {
            return fail(session, new ServerError(4002, 20, String.format(
                    "The stand-in speaks TDS 7.2 and later; the login asked for version %08X.", version)));
        }
        TokenWriter out = new TokenWriter(session.packets, 4096);
        byte[] fedAuth = feature(p, b, FederatedLogin.FEDAUTH);
        if ((optionFlags2 & 0x80) != 0 || (b.getShort(80) & 0xFFFF) != 0) {
            int sspi = b.getShort(78) & 0xFFFF;
            user = IntegratedLogin.login(session, java.util.Arrays.copyOfRange(p, sspi, sspi + (b.getShort(80) & 0xFFFF)), out);
            if (user == null) {
                return false;
            }
        } else if (fedAuth != null) {
            if ((user = FederatedLogin.login(session, fedAuth)) == null) {
                return false;
            }
        } else if (!password.equals(session.server.logins.get(user.toLowerCase(java.util.Locale.ROOT)))) {
            return fail(session, new ServerError(18456, 14, "Login failed for user '" + user + "'."));
        }
        String db = database.isEmpty() ? session.server.database : session.server.databaseName(database);
        if (db == null) {
            fail(session, new ServerError(4060, 11, "Cannot open database \"" + database + "\" requested by the login. The login failed."),
                    new ServerError(18456, 14, "Login failed for user '" + user + "'."));
            return false;
        }
        session.tdsVersion = Integer.compareUnsigned(version, TDS_7_4) >= 0 ? TDS_7_4
                : Integer.compareUnsigned(version, TDS_7_3B) >= 0 ? TDS_7_3B
                : Integer.compareUnsigned(version, TDS_7_3A) >= 0 ? TDS_7_3A : TDS_7_2;
        session.user = user;
        session.hostName = text(b, 36);
        session.appName = text(b, 48);
        session.database = session.loginDatabase = db;
        session.h2 = session.server.openH2(db);
        // Column encryption (feature 4) is acknowledged with version 1 (FEATUREEXTACK); federated
        // authentication (FederatedLogin) with no data.
        session.columnEncryption = feature(p, b, COLUMN_ENCRYPTION) != null;

        String name = session.server.name;
        out.envChange(TokenWriter.ENV_DATABASE, session.database, "master");
        out.message(false, 5701, 2, 0, "Changed database context to '" + session.database + "'.", name, "", 1);
        out.envChange(TokenWriter.ENV_COLLATION, TdsColumn.COLLATION, new byte[0]);
        out.envChange(TokenWriter.ENV_LANGUAGE, SqlServerStandIn.LANGUAGE, "");
        out.message(false, 5703, 1, 0, "Changed language setting to " + SqlServerStandIn.LANGUAGE + ".", name, "", 1);
        out.loginAck(session.tdsVersion, SqlServerStandIn.PROGRAM, SqlServerStandIn.MAJOR, SqlServerStandIn.MINOR, SqlServerStandIn.BUILD);
        if (session.columnEncryption || fedAuth != null) {
            out.featureExtAck(session.columnEncryption, fedAuth != null);
        }
        // Packet size 0 asks for the server's default.
        session.packetSize = packetSize == 0 ? 4096 : Math.max(512, Math.min(32767, packetSize));
        out.envChange(TokenWriter.ENV_PACKET_SIZE, String.valueOf(session.packetSize), "4096");
        String routeHost = session.server.routeHost;
        if (routeHost != null) {
            // Routing: the client is sent on to the other server, logs in there and leaves this one.
            out.routing(routeHost, session.server.routePort);
        }
        session.packets.maxPacketSize = session.packetSize;
        out.done(TokenWriter.DONE, 0, 0, 0);
        out.end();
        return routeHost == null;
    }

    /**
     * The data of a feature of the feature extension, or null when the record asks for none. With
     * fExtension (0x10 in OptionFlags3), the extension entry at 56 points at a DWORD holding the
     * offset of the features: each an id byte, a DWORD length and its data, ending with 0xFF.
     */
    private static byte[] feature(byte[] p, ByteBuffer b, int id) {
        if ((p[27] & 0x10) == 0 || (b.getShort(58) & 0xFFFF) != 4) {
            return null;
        }
        for (int at = b.getInt(b.getShort(56) & 0xFFFF); at + 5 <= p.length && (p[at] & 0xFF) != 0xFF; at += 5 + b.getInt(at + 1)) {
            if (p[at] == id) {
                return java.util.Arrays.copyOfRange(p, at + 5, at + 5 + b.getInt(at + 1));
            }
        }
        return null;
    }

    static boolean fail(Session session, ServerError... errors) throws IOException {
        TokenWriter out = new TokenWriter(session.packets, 4096);
        for (ServerError e : errors) {
            out.message(true, e.number, 1, e.severity, e.getMessage(), session.server.name, "", 1);
        }
        out.done(TokenWriter.DONE, TokenWriter.DONE_ERROR, 0, 0);
        out.end();
        return false;
    }

    private static String text(ByteBuffer b, int entry) {
        int offset = b.getShort(entry) & 0xFFFF, chars = b.getShort(entry + 2) & 0xFFFF;
        return new String(b.array(), offset, chars * 2, StandardCharsets.UTF_16LE);
    }

    private static String password(ByteBuffer b, int entry) {
        int offset = b.getShort(entry) & 0xFFFF, chars = b.getShort(entry + 2) & 0xFFFF;
        byte[] clear = new byte[chars * 2];
        for (int i = 0; i < clear.length; i++) {
            int x = (b.get(offset + i) ^ 0xA5) & 0xFF;
            clear[i] = (byte) (x << 4 | x >> 4);
        }
        return new String(clear, StandardCharsets.UTF_16LE);
    }
}
