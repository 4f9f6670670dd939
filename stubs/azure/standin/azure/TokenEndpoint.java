// Stand-in for the Azure Active Directory token service (test support, not part of the driver).
package standin.azure;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import standin.sqlserver.Tls;

/**
 * An OAuth 2.0 token endpoint over HTTPS on loopback, in place of the sign-in service that the
 * driver's Active Directory logins get their access token from. Its authority is
 * https://localhost:port/adfs, an ADFS-style authority: msal4j then takes the token endpoint
 * (authority + oauth2/token) from the URL itself and asks no cloud discovery service. It answers
 * the client credentials grant (client_id and client_secret of an application added by addClient)
 * and the password grant (username and password of a user added by addUser) when the scope asks
 * for resource/.default, with a new random bearer token that it hands, with the principal it was
 * issued to, to the listener given at start (the SQL Server stand-in's acceptAccessToken); other
 * requests get OAuth's error answers (invalid_client, invalid_grant, invalid_scope, ...).
 *
 * <p>The key pair and its self-signed certificate for localhost are made at start by the JDK's
 * keytool (the SQL Server stand-in's Tls.keyStore); clientContext() trusts that certificate.
 */
public final class TokenEndpoint implements Closeable {
    private final String resource;
    private final BiConsumer<String, String> issued;
    private final Map<String, String> clients = new ConcurrentHashMap<>(), users = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private final SSLContext clientContext;

    private TokenEndpoint(String resource, BiConsumer<String, String> issued) throws Exception {
        this.resource = resource.endsWith("/") ? resource.substring(0, resource.length() - 1) : resource;
        this.issued = issued;
        Path store = Files.createTempDirectory("token-endpoint").resolve("endpoint.p12");
        KeyStore keys = Tls.keyStore(store);
        Files.delete(store);
        Files.delete(store.getParent());
        SSLContext serverContext = Tls.context(keys);

        Certificate certificate = keys.getCertificate(Tls.ALIAS);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("endpoint", certificate);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", this::handle);
    }

    /**
     * Starts the endpoint on a free loopback port; it issues tokens for resource (an SPN such as
     * https://host/) and tells each to issued (token, principal).
     */
    public static TokenEndpoint start(String resource, BiConsumer<String, String> issued) throws Exception {
        TokenEndpoint endpoint = new TokenEndpoint(resource, issued);
        endpoint.server.start();
        return endpoint;
    }

    /** The authority URL to hand to clients (FEDAUTHINFO's STS URL). */
    public String authority() {
        return "https://localhost:" + server.getAddress().getPort() + "/adfs";
    }

    /** A TLS context that trusts this endpoint's certificate. */
    public SSLContext clientContext() {
        return clientContext;
    }

    /** Lets an application (service principal) get tokens by the client credentials grant. */
    public void addClient(String clientId, String clientSecret) {
        clients.put(clientId, clientSecret);
    }

    /** Lets a user get tokens by the password grant. */
    public void addUser(String name, String password) {
        users.put(name.toLowerCase(), password);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals("/adfs/oauth2/token")) {
                reply(exchange, 404, error("invalid_request", "No such endpoint: " + exchange.getRequestMethod() + " "
                        + exchange.getRequestURI().getPath()));
                return;
            }
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String grant = String.valueOf(form.get("grant_type")), principal;
            if (grant.equals("client_credentials")) {
                principal = form.get("client_id");
                String secret = principal == null ? null : clients.get(principal);
                if (secret == null || !secret.equals(form.get("client_secret"))) {
                    reply(exchange, 401, error("invalid_client", "The client id or secret is not valid."));
                    return;
                }
            } else if (grant.equals("password")) {
                principal = form.get("username");
                String password = principal == null ? null : users.get(principal.toLowerCase());
                if (password == null || !password.equals(form.get("password"))) {
                    reply(exchange, 400, error("invalid_grant", "The user name or password is not valid."));
                    return;
                }
            } else {
                reply(exchange, 400, error("unsupported_grant_type", "Grant type " + grant + " is not supported."));
                return;
            }
            if (!Arrays.asList(String.valueOf(form.get("scope")).split(" ")).contains(resource + "/.default")) {
                reply(exchange, 400, error("invalid_scope", "The scope must ask for " + resource + "/.default."));
                return;
            }
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            issued.accept(token, principal);
            reply(exchange, 200, "{\"token_type\":\"Bearer\",\"expires_in\":3600,\"access_token\":\"" + token + "\"}");
        }
    }

    private static String error(String code, String description) {
        return "{\"error\":\"" + code + "\",\"error_description\":\"" + description.replace("\"", "'") + "\"}";
    }

    /** The fields of a form (application/x-www-form-urlencoded) by name. */
    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** Answers with a JSON body. */
    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
