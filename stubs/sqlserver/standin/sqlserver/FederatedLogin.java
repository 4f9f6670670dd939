// Stand-in for SQL Server (test support, not part of the driver): federated authentication logins.
package standin.sqlserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Federated authentication: the FEDAUTH feature (id 2) of LOGIN7's feature extension block. Its
 * options byte names the library: with a security token (1) the access token comes in the
 * feature data; with the ADAL library (2) the server answers with a FEDAUTHINFO token (0xEE) alone,
 * naming the STS URL and SPN it was given (setFederatedAuthority), and the client sends the token
 * it got there in a FEDAUTH_TOKEN message (packet type 8). The token must be one the stand-in
 * accepts (acceptAccessToken); the login is the one it was accepted for. The login reply then
 * acknowledges the feature with an empty FEATUREEXTACK (0xAE) entry.
 */
final class FederatedLogin {
    static final int FEDAUTH = 2, FEDAUTH_TOKEN = 8, FEDAUTHINFO = 0xEE;
    private static final int SECURITY_TOKEN = 1, ADAL = 2, STSURL = 1, SPN = 2;

    private FederatedLogin() {
    }

    /** Gets the client's access token and checks it; returns the login, or null when refused (the error has gone out). */
    static String login(Session session, byte[] feature) throws IOException {
        SqlServerStandIn server = session.server;
        int library = (feature[0] & 0xFF) >> 1;
        String token;
        if (library == SECURITY_TOKEN) {
            token = new String(feature, 5, IntegratedLogin.le32(feature, 1), StandardCharsets.UTF_16LE);
        } else if (library == ADAL && server.stsUrl != null) {
            byte[] sts = server.stsUrl.getBytes(StandardCharsets.UTF_16LE), spn = server.fedAuthSpn.getBytes(StandardCharsets.UTF_16LE);
            // The option count, two options (id, length, offset counted from the count), then their data.
            ByteBuffer info = ByteBuffer.allocate(22 + sts.length + spn.length).order(ByteOrder.LITTLE_ENDIAN);
            info.putInt(2);
            info.put((byte) STSURL).putInt(sts.length).putInt(22);
            info.put((byte) SPN).putInt(spn.length).putInt(22 + sts.length);
            info.put(sts).put(spn);
            new TokenWriter(session.packets, 4096).b(FEDAUTHINFO).i(info.capacity()).bytes(info.array()).endWithoutDone();
            Packets.Message m = session.packets.read();
            if (m == null) {
                return null;
            }
            if (m.type() != FEDAUTH_TOKEN || m.payload().length < 8) {
                Login.fail(session, ServerError.protocol("expected a federated authentication token."));
                return null;
            }
            // A DWORD data length, the DWORD token length, the token in UTF-16LE (a nonce may follow).
            token = new String(m.payload(), 8, IntegratedLogin.le32(m.payload(), 4), StandardCharsets.UTF_16LE);
        } else {
            Login.fail(session, new ServerError(18456, 14, "Login failed: federated authentication library " + library
                    + " is not set up on this server."));
            return null;
        }
        String login = server.accessTokens.get(token);
        if (login == null) {
            Login.fail(session, new ServerError(18456, 14, "Login failed for user '<token-identified principal>'."));
        }
        return login;
    }
}
