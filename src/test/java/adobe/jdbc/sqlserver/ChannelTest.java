/*
 * Checks how the driver reaches the server. The cases cover TLS for the whole session or for the
 * login only, certificate checks, a named instance found through a browser port, a routing
 * redirect, and failover to alternateServers in plain, extended and select modes. Most cases end
 * with assertQueryRuns, which proves a live session by reading 2 from "select 1 + 1".
 */
package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import standin.sqlserver.SqlServerStandIn;

/** The channel to the server: TLS, named instances, routing and failover. */
class ChannelTest extends StandInTestBase
{
    private static void assertQueryRuns(Connection connection) throws SQLException
    {
	try (Statement statement = connection.createStatement();
	    ResultSet rows = statement.executeQuery("select 1 + 1"))
	{
	    assertTrue(rows.next());
	    assertEquals(2, rows.getInt(1));
	}
    }

    @Test
    void queriesOverTls() throws Exception
    {
	// enableTls makes the server offer TLS with KEY_STORE; TRUSTED supplies what lets the driver
	// accept that certificate.
	server.enableTls(KEY_STORE);
	// SSL: the whole session inside TLS; LoginSSL: the login only, then plain TDS
	for (String method : new String[] { "SSL", "LoginSSL" })
	    try (Connection connection = DriverManager.getConnection(url(";encryptionMethod=" + method + TRUSTED)))
	    {
		assertQueryRuns(connection);
	    }
    }

    @Test
    void refusesCertificateNotTrusted() throws Exception
    {
	server.enableTls(KEY_STORE);
	// self-signed: not among the JDK's trusted certificates
	assertEquals("08001", assertThrows(SQLException.class,
	    () -> DriverManager.getConnection(url(";encryptionMethod=SSL")).close()).getSQLState());
	// trusted, but issued to another name
	assertEquals("08001", assertThrows(SQLException.class, () -> DriverManager.getConnection(
	    url(";encryptionMethod=SSL" + TRUSTED + ";hostNameInCertificate=db.example.com")).close()).getSQLState());
	// With validation off, the same untrusted certificate is accepted.
	try (Connection connection = DriverManager.getConnection(url(";encryptionMethod=SSL;validateServerCertificate=false")))
	{
	    assertQueryRuns(connection);
	}
    }

    @Test
    void resolvesNamedInstance() throws Exception
    {
	// no port given: the browser names the instance's port
	System.setProperty("adobe.jdbc.sqlserver.browserPort", String.valueOf(server.startBrowser(0, "INST1")));
	// The server part holds only host and instance with no port, so the port must come from the
	// browser.
	try (Connection connection = DriverManager.getConnection(at("localhost\\INST1")))
	{
	    assertQueryRuns(connection);
	    // an instance the browser does not know: no answer
	    assertEquals("08001", assertThrows(SQLException.class,
		() -> DriverManager.getConnection(at("localhost\\INST2")).close()).getSQLState());
	}
	finally
	{
	    System.clearProperty("adobe.jdbc.sqlserver.browserPort");
	}
    }

    @Test
    void followsRouting() throws Exception
    {
	try (SqlServerStandIn listener = SqlServerStandIn.start(0, "sa", "secret", database))
	{
	    // The listener accepts the login and sends the client on to the main server's port.
	    listener.routeTo("localhost", server.getPort());
	    try (Connection connection = DriverManager.getConnection(at("localhost:" + listener.getPort())))
	    {
		// The listener is closed before the query, so the query succeeding shows the session lives
		// on the server routed to.
		listener.close();
		assertQueryRuns(connection);
	    }
	}
    }

    @Test
    void failsOverToAlternateServer() throws Exception
    {
	int dead;
	// The socket is closed on leaving the block, so nothing listens on dead: the first connect
	// fails and only the alternate remains.
	try (ServerSocket socket = new ServerSocket(0))
	{
	    dead = socket.getLocalPort();
	}
	String alternate = ";alternateServers=(localhost:" + server.getPort() + ")";
	try (Connection connection = DriverManager.getConnection(at("localhost:" + dead) + alternate))
	{
	    assertQueryRuns(connection);
	}
	// failoverMode=extended: a statement that finds the connection lost runs again on the alternate
	try (SqlServerStandIn primary = SqlServerStandIn.start(0, "sa", "secret", database);
	    Connection connection = DriverManager.getConnection(
		at("localhost:" + primary.getPort()) + alternate + ";failoverMode=extended"))
	{
	    // The primary stops after login, so the query finds the connection lost and, in extended
	    // mode, runs again on the alternate.
	    primary.close();
	    assertQueryRuns(connection);
	}
	// failoverMode=select: rows read when the primary stops come from the alternate, in order
	try (Connection connection = connect(); Statement statement = connection.createStatement())
	{
	    statement.execute("create table failover_rows (id int primary key, name varchar(20))");
	    try (PreparedStatement insert = connection.prepareStatement("insert into failover_rows values (?, ?)"))
	    {
		for (int id = 1; id <= 20000; id++)
		{
		    insert.setInt(1, id);
		    insert.setString(2, "row " + id);
		    insert.addBatch();
		}
		insert.executeBatch();
	    }
	}
	try (SqlServerStandIn primary = SqlServerStandIn.start(0, "sa", "secret", database);
	    Connection connection = DriverManager.getConnection(
		at("localhost:" + primary.getPort()) + alternate + ";failoverMode=select");
	    Statement statement = connection.createStatement();
	    ResultSet rows = statement.executeQuery("select id, name from failover_rows order by id"))
	{
	    int read = 0;
	    while (rows.next())
	    {
		assertEquals(++read, rows.getInt(1));
		assertEquals("row " + read, rows.getString(2));
		// The primary stops after the 1000th row, so the rest of the result must come from the
		// alternate. Each id must still be one past the last, and all 20000 must arrive.
		if (read == 1000)
		    primary.close();
	    }
	    assertEquals(20000, read);
	}
    }
}
