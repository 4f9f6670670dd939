/*
 * Exercises the state a connection carries: commit and rollback in the implicit and explicit
 * transactionMode, savepoints, an isolation level set inside a transaction, the current database
 * through setCatalog, and switching the login with setCurrentUser. Most outcomes are checked by
 * reading the table back, sometimes on a fresh connection, so that only work the server committed
 * is seen.
 */
package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import adobe.sqlserver.jdbc.base.BaseConnection;

/**
 * Transactions, isolation, catalog and impersonation of a connection, against the stand-in.
 */
class ConnectionStateTest extends StandInTestBase
{
    /** implicit: SET IMPLICIT_TRANSACTIONS and commit/rollback requests; explicit: begin requests, commit/rollback + begin. */
    @Test
    void rolledBackWorkIsGoneAndCommittedWorkStays() throws Exception
    {
	for (String mode : new String[] { "implicit", "explicit" })
	{
	    // Each mode gets its own table, so rows from one pass cannot satisfy the other.
	    String table = "t_" + mode;
	    try (Connection connection = DriverManager.getConnection(url(";transactionMode=" + mode));
		Statement statement = connection.createStatement())
	    {
		statement.execute("create table " + table + "(a int)");
		connection.setAutoCommit(false);
		statement.executeUpdate("insert into " + table + " values(1)");
		// Row 1 is rolled back, row 2 is committed by commit, and row 3 only by the autocommit
		// switch; the expected [2], [3] needs all three steps to work.
		connection.rollback();
		statement.executeUpdate("insert into " + table + " values(2)");
		connection.commit();
		statement.executeUpdate("insert into " + table + " values(3)");
		connection.setAutoCommit(true); // commits the open transaction
	    }
	    // A new connection sees only committed rows.
	    try (Connection connection = connect(); Statement statement = connection.createStatement())
	    {
		assertEquals(List.of("[2]", "[3]"), rows(connection, "select a from " + table + " order by a"), mode);
	    }
	}
    }

    @Test
    void rollbackToSavepointKeepsWhatCameBefore() throws Exception
    {
	try (Connection connection = connect(); Statement statement = connection.createStatement())
	{
	    statement.execute("create table saved(a int)");
	    connection.setAutoCommit(false);
	    statement.executeUpdate("insert into saved values(1)");
	    Savepoint savepoint = connection.setSavepoint("first");
	    statement.executeUpdate("insert into saved values(2)");
	    // Rolling back to the savepoint drops row 2 but keeps row 1 and leaves the transaction
	    // open, so row 3 and the commit still apply.
	    connection.rollback(savepoint);
	    statement.executeUpdate("insert into saved values(3)");
	    connection.commit();
	    assertEquals(List.of("[1]", "[3]"), rows(connection, "select a from saved order by a"));
	}
    }

    /** A level set inside an open transaction takes effect: the other connection's uncommitted row is read. */
    @Test
    void isolationSetInsideTransactionApplies() throws Exception
    {
	try (Connection writer = connect(); Statement writes = writer.createStatement();
	    Connection reader = DriverManager.getConnection(url(";transactionMode=explicit")))
	{
	    writes.execute("create table dirty(a int)");
	    writer.setAutoCommit(false);
	    writes.executeUpdate("insert into dirty values(7)");
	    reader.setAutoCommit(false);
	    // The writer's row 7 is still uncommitted. The reader changes level with its own
	    // transaction already open, so reading 7 proves the new level reached the server.
	    reader.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
	    assertEquals(List.of("[7]"), rows(reader, "select a from dirty"));
	}
    }

    @Test
    void setCatalogSwitchesTheDatabase() throws Exception
    {
	// The second database takes its name from the test database, so it cannot clash with another
	// test's.
	String other = database + "_other";
	try (Connection connection = connect(); Statement statement = connection.createStatement())
	{
	    statement.execute("create database " + other);
	    connection.setCatalog(other);
	    assertEquals(other, connection.getCatalog());
	    // db_name() asks the server itself, checking the switch beyond the value getCatalog
	    // returns.
	    try (ResultSet rows = statement.executeQuery("select db_name()"))
	    {
		assertTrue(rows.next());
		assertEquals(other, rows.getString(1));
	    }
	    connection.setCatalog(database);
	    assertEquals(database, connection.getCatalog());
	}
    }

    @Test
    void impersonationSwitchesAndResetsTheLogin() throws Exception
    {
	// bob is a second login the session can switch to.
	server.addLogin("bob", "pw");
	try (Connection connection = DriverManager.getConnection(url(";enableReauthentication=true")))
	{
	    BaseConnection base = connection.unwrap(BaseConnection.class);
	    // sa is the login the test connections use, and resetUser must bring it back.
	    assertEquals("sa", base.getCurrentUser());
	    base.setCurrentUser("bob");
	    assertEquals("bob", base.getCurrentUser());
	    base.resetUser();
	    assertEquals("sa", base.getCurrentUser());
	}
    }

    @Test
    void misplacedTransactionCallsFail() throws Exception
    {
	try (Connection connection = connect())
	{
	    // commit with autocommit on fails with 6069, and setCatalog to a database that does not
	    // exist fails with 911.
	    SQLException commit = assertThrows(SQLException.class, connection::commit);
	    assertEquals(6069, commit.getErrorCode());
	    assertEquals(911, assertThrows(SQLException.class, () -> connection.setCatalog("nowhere")).getErrorCode());
	    connection.setAutoCommit(false);
	    Savepoint savepoint = connection.setSavepoint();
	    // Once a savepoint is released, rolling back to it fails.
	    connection.releaseSavepoint(savepoint);
	    assertThrows(SQLException.class, () -> connection.rollback(savepoint));
	}
    }
}
