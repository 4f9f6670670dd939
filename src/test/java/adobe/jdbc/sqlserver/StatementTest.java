package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class StatementTest extends StandInTestBase
{
    @Test
    void batchOfResultsAndCounts() throws Exception
    {
	try (Connection connection = connect(); Statement statement = connection.createStatement())
	{
	    assertFalse(statement.execute("create table results(a int, b nvarchar(10))"));
	    assertEquals(3, statement.executeUpdate("insert into results values(1, 'x'), (2, 'y'), (3, 'z')"));
	    // The batch yields a result set, an update count, then another result set; execute returns
	    // true because the first result is a result set.
	    assertTrue(statement.execute("select a from results order by a; update results set b = 'w' where a > 1;"
		+ " select b from results where a = 2"));
	    ResultSet rows = statement.getResultSet();
	    assertTrue(rows.next() && rows.next() && rows.next());
	    assertEquals(3, rows.getInt(1));
	    // Moving on closes the open result and returns false because the next result is an update
	    // count; the update touched the rows a = 2 and a = 3.
	    assertFalse(statement.getMoreResults());
	    assertTrue(rows.isClosed());
	    assertEquals(2, statement.getUpdateCount());
	    assertTrue(statement.getMoreResults());
	    // While the current result is a result set, getUpdateCount is -1.
	    assertEquals(-1, statement.getUpdateCount());
	    rows = statement.getResultSet();
	    assertTrue(rows.next());
	    assertEquals("w", rows.getString("b"));
	    // At the end both signals agree: false from getMoreResults and -1 from getUpdateCount.
	    assertFalse(statement.getMoreResults());
	    assertEquals(-1, statement.getUpdateCount());
	    // executeQuery refuses a statement that returns only an update count.
	    assertThrows(SQLException.class, () -> statement.executeQuery("update results set a = a"));
	}
    }

    @Test
    void serverErrorsAndMessages() throws Exception
    {
	try (Connection connection = connect(); Statement statement = connection.createStatement())
	{
	    // A missing table surfaces with error number 208 and SQLState 42S02.
	    SQLException error = assertThrows(SQLException.class, () -> statement.executeQuery("select * from missing"));
	    assertEquals(208, error.getErrorCode());
	    assertEquals("42S02", error.getSQLState());
	    // The first select succeeds, so execute returns true; the error of the second select is
	    // raised only when getMoreResults reaches it.
	    assertTrue(statement.execute("select 1; select * from missing"));
	    assertThrows(SQLException.class, () -> statement.getMoreResults());
	    statement.execute("print 'hello'");
	    // A print message becomes a single warning with error code 0, whose text ends with the
	    // printed string.
	    SQLWarning warning = statement.getWarnings();
	    assertTrue(warning.getMessage().endsWith("hello"), warning.getMessage());
	    assertEquals(0, warning.getErrorCode());
	    assertNull(warning.getNextWarning());
	}
    }

    @Test
    void maxRowsAndMaxFieldSize() throws Exception
    {
	try (Connection connection = connect(); Statement statement = connection.createStatement())
	{
	    statement.execute("create table limits(v nvarchar(max), w varbinary(max))");
	    statement.executeUpdate("insert into limits values('abcdefghij', 0x0102030405060708), ('k', 0x09)");
	    // maxRows 1 stops after the first row; maxFieldSize 4 cuts each value to 4 bytes.
	    statement.setMaxRows(1);
	    statement.setMaxFieldSize(4);
	    ResultSet rows = statement.executeQuery("select v, w from limits order by v");
	    assertTrue(rows.next());
	    assertEquals("ab", rows.getString(1)); // SET TEXTSIZE counts bytes: 2 UCS-2 characters
	    // The binary column keeps its first 4 bytes.
	    assertArrayEquals(new byte[] {1, 2, 3, 4}, rows.getBytes(2));
	    assertFalse(rows.next());
	    // Zero lifts both limits, so both rows come back; the second is k because 'abcdefghij'
	    // sorts first.
	    statement.setMaxRows(0);
	    statement.setMaxFieldSize(0);
	    rows = statement.executeQuery("select v, w from limits order by v");
	    assertTrue(rows.next() && rows.next());
	    assertEquals("k", rows.getString(1));
	}
    }

    @Test
    void generatedKeys() throws Exception
    {
	try (Connection connection = connect(); Statement statement = connection.createStatement())
	{
	    statement.execute("create table keyed(id int identity primary key, a int)");
	    // The identity column starts at 1, so the first insert's key is 1 and exactly one key row
	    // comes back.
	    assertEquals(1, statement.executeUpdate("insert into keyed(a) values(10)", Statement.RETURN_GENERATED_KEYS));
	    ResultSet keys = statement.getGeneratedKeys();
	    assertTrue(keys.next());
	    assertEquals(1, keys.getInt(1));
	    assertFalse(keys.next());
	    // Naming the column also asks for keys, and the key is then read by that name: 2 for the
	    // second insert.
	    assertEquals(1, statement.executeUpdate("insert into keyed(a) values(20)", new String[] {"id"}));
	    keys = statement.getGeneratedKeys();
	    assertTrue(keys.next());
	    assertEquals(2, keys.getInt("id"));
	    assertEquals(1, statement.executeUpdate("insert into keyed(a) values(30)"));
	    // Without a key request, the generated-keys result is empty.
	    assertFalse(statement.getGeneratedKeys().next());
	}
    }

    @Test
    void cancelAndTimeoutStopALongStatement() throws Exception
    {
	try (Connection connection = connect(); Statement statement = connection.createStatement())
	{
	    // A second thread cancels the statement after 300 ms, while execute waits in a 20 second
	    // delay.
	    Thread canceller = new Thread(() -> {
		try
		{
		    Thread.sleep(300);
		    statement.cancel();
		}
		catch (Exception e)
		{
		    throw new RuntimeException(e);
		}
	    });
	    canceller.start();
	    long start = System.nanoTime();
	    SQLException cancelled = assertThrows(SQLException.class, () -> statement.execute("waitfor delay '00:00:20'"));
	    canceller.join();
	    // Cancel gives HY008, and the elapsed time under 10 seconds shows the delay was cut short.
	    assertEquals("HY008", cancelled.getSQLState());
	    assertTrue(System.nanoTime() - start < 10_000_000_000L);

	    // A 1 second timeout fails with HYT00, with an HY008 exception chained after it; the 20
	    // second bound covers both waits, measured from start.
	    statement.setQueryTimeout(1);
	    SQLException timedOut = assertThrows(SQLException.class, () -> statement.execute("waitfor delay '00:00:20'"));
	    assertEquals("HYT00", timedOut.getSQLState());
	    assertEquals("HY008", timedOut.getNextException().getSQLState());
	    assertTrue(System.nanoTime() - start < 20_000_000_000L);

	    // The statement stays usable after a cancel and a timeout.
	    ResultSet rows = statement.executeQuery("select 5");
	    assertTrue(rows.next());
	    assertEquals(5, rows.getInt(1));
	}
    }

    @Test
    void twoStatementsInterleaved() throws Exception
    {
	try (Connection connection = connect(); Statement first = connection.createStatement();
	    Statement second = connection.createStatement())
	{
	    first.execute("create table interleaved(a int)");
	    first.executeUpdate("insert into interleaved values(1), (2), (3)");
	    ResultSet rows = first.executeQuery("select a from interleaved order by a");
	    assertTrue(rows.next());
	    assertEquals(1, rows.getInt(1));
	    // The second statement runs while the first still has unread rows; the first then reads on
	    // to its end.
	    ResultSet count = second.executeQuery("select count(*) from interleaved");
	    assertTrue(count.next());
	    assertEquals(3, count.getInt(1));
	    assertTrue(rows.next() && rows.next());
	    assertEquals(3, rows.getInt(1));
	    assertFalse(rows.next());
	}
    }
}
