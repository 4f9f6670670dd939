// Stand-in for SQL Server (test support, not part of the driver): the server and its main.
package standin.sqlserver;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

/**
 * A TDS server on loopback that stands in for SQL Server in the driver's tests: it logs in its
 * logins (SQL, integrated, federated), runs the batches it gets on in-memory H2 databases in MS
 * SQL Server mode (one H2 database per SQL Server database, one H2 connection per client
 * connection and database) and answers in TDS tokens.
 *
 * <p>Tests start it in-process: {@code SqlServerStandIn.start(0, "sa", "secret", "master")}, then
 * {@link #getPort()}. Alone: {@code java standin.sqlserver.SqlServerStandIn port user password [database]}.
 */
public final class SqlServerStandIn implements Closeable {
    /** Version announced in PRELOGIN, LOGINACK and @@VERSION (major 11 and up selects TDS 7.4). */
    static final int MAJOR = 16, MINOR = 0, BUILD = 1000;
    static final String PROGRAM = "SQL Server stand-in", INSTANCE = "MSSQLSERVER", LANGUAGE = "us_english";

    final String database, name;
    /** The SQL logins' passwords by lower-case login name (the one given at start, then addLogin's). */
    final Map<String, String> logins = new ConcurrentHashMap<>();
    /** The databases' names as created, by lower-case name: each an H2 database kept open by its connection here. */
    final Map<String, String> databases = new ConcurrentHashMap<>();
    private final Map<String, Connection> keepAlive = new ConcurrentHashMap<>();
    final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    /** Windows logins (integrated NTLM logins): their passwords by lower-case DOMAIN\\user. */
    final Map<String, String> windowsLogins = new ConcurrentHashMap<>();
    /** The Kerberos service's subject, holding its key, once acceptKerberos was called. */
    volatile javax.security.auth.Subject kerberos;
    /** Access tokens (federated logins) the server accepts, with the login each stands for. */
    final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    /** The STS URL and SPN that FEDAUTHINFO names, once setFederatedAuthority was called. */
    volatile String stsUrl, fedAuthSpn;
    /** The clients' stored procedures by lower-case name (CREATE PROCEDURE). */
    final Map<String, Procedures.Procedure> procedures = new ConcurrentHashMap<>();
    /** Column master keys and column encryption keys by lower-case "database.name" (CREATE COLUMN MASTER/ENCRYPTION KEY). */
    final Map<String, ColumnEncryption.MasterKey> masterKeys = new ConcurrentHashMap<>();
    final Map<String, ColumnEncryption.Key> encryptionKeys = new ConcurrentHashMap<>();
    /** The databases' ids by lower-case name, from 5 in the order they were made (1 to 4 are SQL Server's system databases). */
    final Map<String, Integer> databaseIds = new ConcurrentHashMap<>();
    private final ServerSocket listener;
    private final AtomicInteger nextSpid = new AtomicInteger(51);
    /** Set by enableTls: PRELOGIN then agrees on encryption. */
    volatile SSLContext tls;
    /** The instance name PRELOGIN accepts; startBrowser names it. */
    volatile String instance = INSTANCE;
    private DatagramSocket browser;
    /** Set by routeTo: a login is answered with a routing ENVCHANGE to this server. */
    volatile String routeHost;
    volatile int routePort;

    private SqlServerStandIn(int port, String user, String password, String database) throws IOException, SQLException {
        this.database = database;
        this.name = InetAddress.getLoopbackAddress().getHostName();
        addLogin(user, password);
        createDatabase(database);
        this.listener = new ServerSocket();
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    /** Starts listening on a loopback port (0 picks a free one) and accepts connections on a daemon thread. */
    public static SqlServerStandIn start(int port, String user, String password, String database) throws IOException, SQLException {
        SqlServerStandIn server = new SqlServerStandIn(port, user, password, database);
        Thread acceptor = new Thread(server::accept, "sqlserver-standin-" + server.getPort());
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                socket.setTcpNoDelay(true);
                Session session = new Session(this, socket, nextSpid.getAndIncrement());
                sessions.add(session);
                Thread thread = new Thread(session, "sqlserver-standin-session-" + session.spid);
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /**
     * Offers TLS in PRELOGIN, with the key pair and self-signed certificate for localhost that the
     * JDK's keytool makes into keyStore (PKCS12, password "changeit") unless it is there: the store
     * a client trusts.
     */
    public void enableTls(Path keyStore) throws IOException, GeneralSecurityException, InterruptedException {
        tls = Tls.context(Tls.keyStore(keyStore));
    }

    /**
     * Answers SQL Server Browser requests for this server under the instance name given, on a
     * loopback UDP port (0 picks a free one; SQL Server's is 1434), and returns the port: a
     * request 0x04 + instance name gets 0x05, a 2-byte length and "ServerName;...;tcp;port;;";
     * one for another instance gets no answer, as from the real service.
     */
    public int startBrowser(int udpPort, String instanceName) throws IOException {
        instance = instanceName;
        browser = new DatagramSocket(udpPort, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            byte[] request = new byte[256];
            while (!browser.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(request, request.length);
                    browser.receive(p);
                    String asked = new String(request, 1, p.getLength() - 1, StandardCharsets.US_ASCII).replace("\0", "");
                    if (request[0] == 4 && asked.equalsIgnoreCase(instance)) {
                        byte[] text = ("ServerName;" + name + ";InstanceName;" + instance + ";IsClustered;No;Version;" + MAJOR
                                + "." + MINOR + "." + BUILD + ".0;tcp;" + getPort() + ";;").getBytes(StandardCharsets.US_ASCII);
                        byte[] reply = new byte[text.length + 3];
                        reply[0] = 5;
                        reply[1] = (byte) text.length;
                        reply[2] = (byte) (text.length >> 8);
                        System.arraycopy(text, 0, reply, 3, text.length);
                        browser.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }, "sqlserver-standin-browser");
        thread.setDaemon(true);
        thread.start();
        return browser.getLocalPort();
    }

    /** Sends every client that logs in on to the server at host:port (ENVCHANGE 20), as an availability group listener does. */
    public void routeTo(String host, int port) {
        routePort = port;
        routeHost = host;
    }

    /** Stops listening, drops every connection and the in-memory databases. */
    @Override
    public void close() throws IOException {
        listener.close();
        if (browser != null) {
            browser.close();
        }
        for (Session session : sessions) {
            session.close();
        }
        try {
            for (Connection c : keepAlive.values()) {
                c.close();
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /** Lets another SQL login in (LOGIN7, EXECUTE AS LOGIN). */
    public void addLogin(String login, String loginPassword) {
        logins.put(login.toLowerCase(Locale.ROOT), loginPassword);
    }

    /** Lets a Windows login DOMAIN\\user in by NTLM (integrated security). */
    public void addWindowsLogin(String domain, String login, String loginPassword) {
        windowsLogins.put((domain + "\\" + login).toLowerCase(Locale.ROOT), loginPassword);
    }

    /** Accepts Kerberos logins for the service principal (MSSQLSvc/host:port@REALM) whose key the keytab holds. */
    public void acceptKerberos(String servicePrincipal, java.io.File keytab) throws javax.security.auth.login.LoginException {
        kerberos = IntegratedLogin.acceptor(servicePrincipal, keytab);
    }

    /** Accepts the access token (federated authentication) as a login of the given name. */
    public void acceptAccessToken(String token, String login) {
        accessTokens.put(token, login);
    }

    /** The STS (authority) URL and SPN that FEDAUTHINFO names to a client that gets its token itself. */
    public void setFederatedAuthority(String sts, String spn) {
        fedAuthSpn = spn;
        stsUrl = sts;
    }

    /** CREATE DATABASE: a new in-memory H2 database, named after the SQL Server one so three-part names resolve; dbo is its default schema. */
    synchronized void createDatabase(String db) throws SQLException {
        if (databaseName(db) != null) {
            throw new ServerError(1801, 16, "Database '" + db + "' already exists. Choose a different database name.");
        }
        Connection c = DriverManager.getConnection(h2Url(db));
        try (java.sql.Statement s = c.createStatement()) {
            s.execute("CREATE SCHEMA IF NOT EXISTS dbo");
        }
        keepAlive.put(db.toLowerCase(Locale.ROOT), c);
        databases.put(db.toLowerCase(Locale.ROOT), db);
        databaseIds.put(db.toLowerCase(Locale.ROOT), databaseIds.size() + 5);
    }

    /** The name of the database as it was created, or null when the server holds none by that name. */
    String databaseName(String db) {
        return databases.get(db.toLowerCase(Locale.ROOT));
    }

    Connection openH2(String db) throws SQLException {
        return DriverManager.getConnection(h2Url(db) + ";SCHEMA=dbo");
    }

    private static String h2Url(String db) {
        return "jdbc:h2:mem:" + db + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE";
    }

    String version() {
        return "SQL Server stand-in - " + MAJOR + "." + MINOR + "." + BUILD + ".0 (on H2 "
                + org.h2.engine.Constants.VERSION + ", MODE=MSSQLServer)";
    }

    /** SERVERPROPERTY(name): the stand-in's own values; NULL for a property it does not know. */
    Object serverProperty(String property) {
        return switch (property.toUpperCase()) {
            case "ENGINEEDITION" -> 3;
            case "EDITION" -> "Developer Edition (64-bit)";
            case "PRODUCTVERSION" -> MAJOR + "." + MINOR + "." + BUILD + ".0";
            case "PRODUCTMAJORVERSION" -> String.valueOf(MAJOR);
            case "PRODUCTMINORVERSION" -> String.valueOf(MINOR);
            case "PRODUCTBUILD" -> String.valueOf(BUILD);
            case "PRODUCTLEVEL" -> "RTM";
            case "COLLATION" -> TdsColumn.COLLATION_NAME;
            case "SERVERNAME", "MACHINENAME" -> name;
            case "ISINTEGRATEDSECURITYONLY", "ISSINGLEUSER", "ISCLUSTERED", "ISFULLTEXTINSTALLED", "ISHADRENABLED" -> 0;
            case "LCID" -> 1033;
            case "SQLSORTORDER" -> 52;
            default -> null;
        };
    }

    /** DATABASEPROPERTYEX(database, name): NULL for a database the server does not hold or an unknown property. */
    Object databaseProperty(String db, String property) {
        if (db == null || databaseName(db) == null) {
            return null;
        }
        return switch (property.toUpperCase()) {
            case "ISCLOSECURSORSONCOMMITENABLED", "ISAUTOCLOSE", "ISINSTANDBY" -> 0;
            case "COLLATION" -> TdsColumn.COLLATION_NAME;
            case "STATUS" -> "ONLINE";
            case "UPDATEABILITY" -> "READ_WRITE";
            case "USERACCESS" -> "MULTI_USER";
            case "RECOVERY" -> "SIMPLE";
            case "LCID" -> 1033;
            case "SQLSORTORDER" -> 52;
            default -> null;
        };
    }

    /** A value as an SQL literal for H2: N'text', a number, or NULL. */
    static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        return value instanceof String ? "N'" + ((String) value).replace("'", "''") + "'" : value.toString();
    }

    /** A name as an H2 identifier, its parts (schema, table...) each quoted. */
    static String quoted(String... parts) {
        StringBuilder name = new StringBuilder();
        for (String part : parts) {
            name.append(name.length() > 0 ? "." : "").append('"').append(part.replace("\"", "\"\"")).append('"');
        }
        return name.toString();
    }

    /** Starts the stand-in alone: {@code port user password [database]}; runs until stopped. */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: SqlServerStandIn port user password [database]");
            System.exit(2);
        }
        SqlServerStandIn server = start(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? args[3] : "master");
        System.out.println("SQL Server stand-in listening on " + server.name + ":" + server.getPort() + " (user "
                + args[1] + ", database " + server.database + ")");
        Thread.currentThread().join();
    }
}
