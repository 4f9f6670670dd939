// Stand-in for Azure Key Vault and the token endpoint its challenge names (test support, not part of the driver).
package standin.azure;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

/**
 * Key Vault and its token endpoint on the JDK's HTTP server, plain HTTP on loopback, with one RSA
 * key (2048 bits, made at start) and one client that may get tokens:
 * <pre>
 * POST {key} without a token       401, WWW-Authenticate: Bearer authorization="{authority}", resource="{vault}"
 * POST {authority}/oauth2/token    form client_id, client_secret, resource, grant_type=client_credentials: {"access_token":...}
 * GET  {key}?api-version=7.0       {"key":{"kid","kty":"RSA","n","e"}} (unsigned base64url)
 * POST {key}/verify?api-version=7.0  {"algorithm":"RS256","value":signature,"digest":sha-256}: {"value":true|false}
 * POST {key}/decrypt?api-version=7.0 {"algorithm":"RSA-OAEP","value":ciphertext}: {"kid","value":plaintext}
 * </pre>
 * The key operations need a token the endpoint issued; a wrong client id or secret gets 401
 * invalid_client. Tests start it with {@code KeyVaultStandIn.start(id, secret)} and name
 * {@link #keyPath()} as a column master key's path.
 */
public final class KeyVaultStandIn implements Closeable {
    // DER prefix of a SHA-256 DigestInfo: what RS256 signs in front of the digest.
    private static final byte[] SHA256_INFO = {0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03,
            0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};

    private final HttpServer http;
    private final KeyPair key;
    private final String clientId, clientSecret, vault, keyPath;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private KeyVaultStandIn(String clientId, String clientSecret) throws IOException, GeneralSecurityException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        vault = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort();
        keyPath = vault + "/keys/cmk/" + UUID.randomUUID().toString().replace("-", "");
        http.createContext("/", this::handle);
    }

    /** Starts on a free loopback port, with a new key, for the client given. */
    public static KeyVaultStandIn start(String clientId, String clientSecret) throws IOException, GeneralSecurityException {
        KeyVaultStandIn server = new KeyVaultStandIn(clientId, clientSecret);
        server.http.start();
        return server;
    }

    /** The key's URL: the path a column master key names. */
    public String keyPath() {
        return keyPath;
    }

    /** The key pair, for a test that wraps and signs a column encryption key as the vault's wrapKey and sign would. */
    public KeyPair key() {
        return key;
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath(), body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/tenant/oauth2/token") && x.getRequestMethod().equals("POST")) {
                token(x, TokenEndpoint.form(body));
                return;
            }
            String operation = path.startsWith(keyPath.substring(vault.length())) ? path.substring(keyPath.length() - vault.length()) : null;
            if (operation == null) {
                TokenEndpoint.reply(x, 404, "{\"error\":{\"code\":\"KeyNotFound\"}}");
                return;
            }
            String authorization = x.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
                x.getResponseHeaders().add("WWW-Authenticate", "Bearer authorization=\"" + vault + "/tenant\", resource=\"" + vault + "\"");
                TokenEndpoint.reply(x, 401, "{\"error\":{\"code\":\"Unauthorized\"}}");
                return;
            }
            Base64.Decoder b64 = Base64.getUrlDecoder();
            JsonObject request = operation.isEmpty() ? null : JsonParser.parseString(body).getAsJsonObject();
            JsonObject answer = new JsonObject();
            RSAPublicKey publicKey = (RSAPublicKey) key.getPublic();
            if (operation.isEmpty() && x.getRequestMethod().equals("GET")) {
                JsonObject jwk = new JsonObject();
                jwk.addProperty("kid", keyPath);
                jwk.addProperty("kty", "RSA");
                jwk.addProperty("n", unsigned(publicKey.getModulus()));
                jwk.addProperty("e", unsigned(publicKey.getPublicExponent()));
                answer.add("key", jwk);
            } else if (operation.equals("/verify") && "RS256".equals(request.get("algorithm").getAsString())) {
                Signature rsa = Signature.getInstance("NONEwithRSA");
                rsa.initVerify(publicKey);
                rsa.update(SHA256_INFO);
                rsa.update(b64.decode(request.get("digest").getAsString()));
                answer.addProperty("value", rsa.verify(b64.decode(request.get("value").getAsString())));
            } else if (operation.equals("/decrypt") && "RSA-OAEP".equals(request.get("algorithm").getAsString())) {
                Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
                rsa.init(Cipher.DECRYPT_MODE, key.getPrivate());
                answer.addProperty("kid", keyPath);
                answer.addProperty("value", Base64.getUrlEncoder().withoutPadding().encodeToString(
                        rsa.doFinal(b64.decode(request.get("value").getAsString()))));
            } else {
                TokenEndpoint.reply(x, 400, "{\"error\":{\"code\":\"BadParameter\",\"message\":\"" + x.getRequestMethod() + " " + path + "\"}}");
                return;
            }
            TokenEndpoint.reply(x, 200, answer.toString());
        } catch (GeneralSecurityException | RuntimeException e) {
            TokenEndpoint.reply(x, 400, "{\"error\":{\"code\":\"BadParameter\"}}");
        } finally {
            x.close();
        }
    }

    // The client credentials grant: a new bearer token for the one client known, 401 invalid_client for any other.
    private void token(HttpExchange x, Map<String, String> form) throws IOException {
        if (!"client_credentials".equals(form.get("grant_type")) || !vault.equals(form.get("resource"))) {
            TokenEndpoint.reply(x, 400, "{\"error\":\"invalid_request\"}");
        } else if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            TokenEndpoint.reply(x, 401, "{\"error\":\"invalid_client\"}");
        } else {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            TokenEndpoint.reply(x, 200, "{\"token_type\":\"Bearer\",\"expires_in\":3600,\"resource\":\"" + vault + "\",\"access_token\":\"" + token + "\"}");
        }
    }

    // A JWK number: big-endian without the sign byte, base64url without padding.
    private static String unsigned(BigInteger n) {
        byte[] b = n.toByteArray();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b);
    }
}
