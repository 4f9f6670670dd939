/*
 * Checks connection setup end to end against the test server. It runs a first query and checks
 * that login options surface in the session. It also covers long requests split over small
 * packets, server errors on a refused login, login timeouts against a socket that never answers,
 * and the driver's property description and URL matching. Most tests connect through the shared
 * base, but the timeout test points at a local ServerSocket that accepts and never replies. That
 * test changes the JVM-wide DriverManager login timeout and resets it in finally, so later tests
 * are unaffected.
 */
package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import adobe.sqlserver.jdbc.base.BaseConnection;

class DriverConnectTest extends StandInTestBase
{
    @Test
    void connectsAndReadsOneRow() throws Exception
    {
	try (Connection connection = connect(); Statement statement = connection.createStatement();
	    ResultSet rows = statement.executeQuery("select 1 + 1 as two"))
	{
	    assertTrue(rows.next());
	    // The alias two names the column, so the value is read by label rather than by position.
	    assertEquals(2, rows.getInt("two"));
	    assertFalse(rows.next());
	    // open(): TdsChannel, LoginPacket, then a QueryRunner with "select @@MAX_PRECISION" (28 when it fails)
	    assertEquals(38, ((SQLServerImplConnection) connection.unwrap(BaseConnection.class).implConnection).maxPrecision);
	}
    }

    @Test
    void programNameAndWorkstationReachTheLogin() throws Exception
    {
	try (Connection connection = DriverManager.getConnection(url(";programName=Payroll;WSID=desk7"));
	    Statement statement = connection.createStatement();
	    ResultSet rows = statement.executeQuery("select APP_NAME(), HOST_NAME()"))
	{
	    assertTrue(rows.next());
	    // programName surfaces on the server as APP_NAME() and WSID as HOST_NAME().
	    assertEquals("Payroll", rows.getString(1));
	    assertEquals("desk7", rows.getString(2));
	}
    }

    @Test
    void messagesLargerThanThePacketSizeGoInSeveralPackets() throws Exception
    {
	// packetSize=1: 512-byte packets; the stand-in drops a client sending larger ones
	char[] chars = new char[3000];
	Arrays.fill(chars, 'q');
	String text = new String(chars);
	// The query text is 3010 characters, about 6020 bytes in UTF-16, so at 512 bytes a packet it
	// must be split over at least 12 packets.
	try (Connection connection = DriverManager.getConnection(url(";packetSize=1"));
	    Statement statement = connection.createStatement();
	    ResultSet rows = statement.executeQuery("select N'" + text + "'"))
	{
	    assertTrue(rows.next());
	    assertEquals(text, rows.getString(1));
	}
    }

    @Test
    void refusedLoginGivesTheServersErrors()
    {
	SQLException e = assertThrows(SQLException.class,
	    () -> DriverManager.getConnection(url(";password=wrong")));
	// A wrong password gives the login failure state 28000 and number 18456.
	assertEquals("28000", e.getSQLState());
	assertEquals(18456, e.getErrorCode());
	// Several errors in one reply: chained in their order, each with its number and state
	e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url(";databaseName=nowhere")));
	// The first error of the reply leads the chain, and the login failure 18456 that follows it is
	// reached through getNextException.
	assertEquals(4060, e.getErrorCode());
	assertTrue(e.getMessage().startsWith("[SQLServer]Cannot open database \"nowhere\""), e.getMessage());
	assertEquals(18456, e.getNextException().getErrorCode());
	assertEquals("28000", e.getNextException().getSQLState());
    }

    @Test
    void serverThatNeverAnswersTimesOut() throws Exception
    {
	// the loginTimeout property, else DriverManager's login timeout
	try (ServerSocket silent = new ServerSocket(0))
	{
	    String url = "jdbc:adobe:sqlserver://localhost:" + silent.getLocalPort() + ";user=sa;password=secret";
	    // The first pass sets the timeout through the URL property with DriverManager's timeout at
	    // 0. The second leaves the URL bare and sets DriverManager's timeout to 1 second.
	    for (String timeout : new String[] { ";loginTimeout=1", "" })
	    {
		DriverManager.setLoginTimeout(timeout.isEmpty() ? 1 : 0);
		// assertTimeoutPreemptively aborts after 10 seconds if the login never gives up, so a hang
		// fails the test instead of blocking it.
		SQLException e = assertTimeoutPreemptively(Duration.ofSeconds(10),
		    () -> assertThrows(SQLException.class, () -> DriverManager.getConnection(url + timeout)));
		assertEquals("HYT00", e.getSQLState());
		assertEquals(6049, e.getErrorCode());
	    }
	}
	finally
	{
	    // DriverManager's login timeout is global, so it is put back to 0 whatever the outcome.
	    DriverManager.setLoginTimeout(0);
	}
    }

    @Test
    void driverDescribesItsPropertiesAndRefusesOtherUrls() throws Exception
    {
	Driver driver = DriverManager.getDriver(url(""));
	DriverPropertyInfo[] infos = driver.getPropertyInfo(url(";programName=Payroll"), new Properties());
	// getPropertyInfo folds the URL's options into its answer, so serverName comes back marked
	// required, with the host taken from the URL.
	DriverPropertyInfo serverName = Arrays.stream(infos).filter(i -> i.name.equalsIgnoreCase("serverName")).findFirst().get();
	assertTrue(serverName.required);
	assertEquals("localhost", serverName.value);
	assertTrue(Arrays.stream(infos).anyMatch(i -> i.name.equalsIgnoreCase("programName") && "Payroll".equals(i.value)));
	assertTrue(Arrays.stream(infos).anyMatch(i -> i.name.equalsIgnoreCase("loginTimeout")));

	String other = "jdbc:sqlserver://localhost:" + server.getPort() + ";user=sa;password=secret";
	// A URL under a different subprotocol is refused: acceptsURL is false and connect returns null
	// as JDBC requires, and the test expects DriverManager to find no driver for it and throw.
	assertFalse(driver.acceptsURL(other));
	assertNull(driver.connect(other, new Properties()));
	assertThrows(SQLException.class, () -> DriverManager.getConnection(other));
    }
}
