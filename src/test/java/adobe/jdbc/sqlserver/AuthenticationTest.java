/*
 * Runs integrated logins (NTLM and Kerberos) and federated logins (a supplied access token, or one
 * the driver fetches from a token endpoint) against the test server. Each login is checked through
 * the SYSTEM_USER the server reports. The class setup registers a Windows login and enables TLS.
 * It starts an in-process Kerby KDC, exports a service principal and a user principal to keytabs,
 * installs a JVM-wide JAAS configuration, and starts the token endpoint, whose HTTPS client
 * context becomes the default for HttpsURLConnection. The teardown puts back the JVM-wide settings
 * made there, so all tests of the class share one KDC and one endpoint.
 */
package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.azure.TokenEndpoint;

/**
 * Integrated (NTLM, Kerberos) and federated (access token, Active Directory) logins against the
 * stand-in, each reaching a query that names the login.
 */
class AuthenticationTest extends StandInTestBase
{
    private static final String REALM = "STANDIN.TEST", SPN = "https://database.windows.net/";

    @TempDir
    static Path dir;
    private static SimpleKdcServer kdc;
    private static TokenEndpoint endpoint;
    private static SSLSocketFactory defaultSocketFactory;

    @BeforeAll
    static void startAuthorities() throws Exception
    {
	server.addWindowsLogin("CORP", "bob", "Bob-secret1");
	server.enableTls(KEY_STORE); // the driver puts the federated logins over TLS

	kdc = new SimpleKdcServer();
	kdc.setWorkDir(dir.toFile());
	kdc.setKdcRealm(REALM);
	kdc.setKdcHost("localhost");
	kdc.setAllowUdp(false);
	// Binding port 0 only finds a free port number; the socket closes at the end of the block so
	// the KDC can bind that port itself.
	try (ServerSocket free = new ServerSocket(0))
	{
	    kdc.setKdcTcpPort(free.getLocalPort());
	}
	kdc.init();
	kdc.start();
	// The service principal takes the MSSQLSvc/host:port form, built from the host and port the
	// tests connect to; alice is the client principal.
	String service = "MSSQLSvc/localhost:" + server.getPort() + "@" + REALM, user = "alice@" + REALM;
	File serviceKeytab = dir.resolve("service.keytab").toFile(), userKeytab = dir.resolve("alice.keytab").toFile();
	// Random passwords are enough because neither side ever types them: both log in from the
	// keytabs exported next.
	kdc.createPrincipal(service, UUID.randomUUID().toString());
	kdc.createPrincipal(user, UUID.randomUUID().toString());
	kdc.exportPrincipal(service, serviceKeytab);
	kdc.exportPrincipal(user, userKeytab);
	server.acceptKerberos(service, serviceKeytab);
	// The driver's JAAS entry (loginConfigName's default) logs alice in from her keytab.
	Map<String, String> options = Map.of("useKeyTab", "true", "keyTab", userKeytab.getPath(), "principal", user,
	    "doNotPrompt", "true");
	Configuration.setConfiguration(new Configuration()
	{
	    @Override
	    public AppConfigurationEntry[] getAppConfigurationEntry(String name)
	    {
		// Only the entry name the driver asks for gets the Krb5LoginModule with alice's keytab
		// options; any other name gets null.
		return !name.equals("JDBC_DRIVER_01") ? null : new AppConfigurationEntry[] { new AppConfigurationEntry(
		    "com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
		    options) };
	    }
	});

	// The endpoint is handed server::acceptAccessToken, the same method the access-token test
	// calls with a token and a login name, so tokens the endpoint issues can be made known to the
	// server.
	endpoint = TokenEndpoint.start(SPN, server::acceptAccessToken);
	endpoint.addClient("app-id", "app-secret");
	endpoint.addUser("carol@standin.test", "Carol-secret3");
	server.setFederatedAuthority(endpoint.authority(), SPN);
	// The default factory is JVM-wide, so the old one is kept here for the teardown. From here on,
	// HTTPS calls through HttpsURLConnection use the endpoint's own client context.
	defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
	HttpsURLConnection.setDefaultSSLSocketFactory(endpoint.clientContext().getSocketFactory());
    }

    @AfterAll
    static void stopAuthorities() throws Exception
    {
	// Restores the global socket factory and JAAS configuration before stopping the endpoint and
	// the KDC, so these settings do not carry into later test classes.
	HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
	Configuration.setConfiguration(null);
	endpoint.close();
	kdc.stop();
	System.clearProperty("java.security.krb5.conf"); // set by the KDC's init
    }

    /** Logs in with the properties given and returns SYSTEM_USER. */
    private static String login(String properties) throws SQLException
    {
	return login(properties, new Properties());
    }

    /**
     * Appends properties to a URL naming the server's port and database and passes info as extra
     * connection properties. Returns the first column of the one row "select SYSTEM_USER" gives.
     * The connection and result set close whether this returns or throws.
     */
    private static String login(String properties, Properties info) throws SQLException
    {
	try (Connection connection = DriverManager.getConnection(
	    "jdbc:adobe:sqlserver://localhost:" + server.getPort() + ";databaseName=" + database + properties, info);
	    ResultSet rows = connection.createStatement().executeQuery("select SYSTEM_USER"))
	{
	    assertTrue(rows.next());
	    return rows.getString(1);
	}
    }

    @Test
    void ntlmLoginsReachAQuery() throws Exception
    {
	assertEquals("CORP\\bob", login(";authenticationMethod=NTLM2Java;domain=CORP;user=bob;password=Bob-secret1"));
	// NTLMv1, the domain taken from DOMAIN\\user
	assertEquals("CORP\\bob", login(";authenticationMethod=NTLMJava;user=CORP\\bob;password=Bob-secret1"));
    }

    @Test
    void refusedIntegratedLogins()
    {
	// A wrong password fails the login with error code 18456 instead of connecting.
	assertEquals(18456, assertThrows(SQLException.class,
	    () -> login(";authenticationMethod=NTLM2Java;domain=CORP;user=bob;password=wrong")).getErrorCode());
	// Windows authentication through a native library: not in this driver
	assertEquals(6174, assertThrows(SQLException.class, () -> login(";authenticationMethod=type2")).getErrorCode());
    }

    @Test
    void kerberosLoginReachesAQuery() throws Exception
    {
	// Kerberos and type4 name the same method here; both log alice in from her keytab through the
	// JAAS entry.
	assertEquals("alice@" + REALM, login(";authenticationMethod=Kerberos"));
	assertEquals("alice@" + REALM, login(";authenticationMethod=type4"));
	// The default (auto) login without a user is an integrated one
	assertEquals("alice@" + REALM, login(""));
	// A credential of the caller's own instead of the JAAS entry
	LoginContext jaas = new LoginContext("JDBC_DRIVER_01");
	jaas.login();
	Properties info = new Properties();
	info.put("GSSCredential", Subject.doAs(jaas.getSubject(), (PrivilegedExceptionAction<GSSCredential>) () -> GSSManager
	    .getInstance().createCredential(null, GSSCredential.DEFAULT_LIFETIME, new Oid("1.2.840.113554.1.2.2"),
		GSSCredential.INITIATE_ONLY)));
	// With loginConfigName=none and the credential passed in info, the login must still report
	// alice, the principal the credential belongs to.
	assertEquals("alice@" + REALM, login(";authenticationMethod=Kerberos;loginConfigName=none", info));
    }

    @Test
    void accessTokenLoginReachesAQuery() throws Exception
    {
	// A random token is registered with the server for dave and then sent as accessToken; TRUSTED
	// is added because the federated logins run over TLS.
	String token = UUID.randomUUID().toString();
	server.acceptAccessToken(token, "dave@standin.test");
	assertEquals("dave@standin.test", login(";accessToken=" + token + TRUSTED));
    }

    @Test
    void activeDirectoryLoginsGetTheirTokenFromTheAuthority() throws Exception
    {
	// A service principal login reports its client id as SYSTEM_USER; a password login reports the
	// user's name.
	assertEquals("app-id", login(";authenticationMethod=ActiveDirectoryServicePrincipal"
	    + ";activeDirectoryPrincipalID=app-id;activeDirectoryPrincipalSecret=app-secret" + TRUSTED));
	assertEquals("carol@standin.test", login(";authenticationMethod=ActiveDirectoryPassword"
	    + ";user=carol@standin.test;password=Carol-secret3" + TRUSTED));
	// A wrong client secret fails the connection with error code 7093, and its message carries the
	// refusal text.
	SQLException refused = assertThrows(SQLException.class, () -> login(";authenticationMethod=ActiveDirectoryServicePrincipal"
	    + ";activeDirectoryPrincipalID=app-id;activeDirectoryPrincipalSecret=wrong" + TRUSTED));
	assertEquals(7093, refused.getErrorCode());
	assertTrue(refused.getMessage().contains("secret is not valid"), refused.getMessage());
    }
}
