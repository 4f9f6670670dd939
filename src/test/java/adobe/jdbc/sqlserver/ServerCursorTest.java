package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Scrollable and updatable result sets through the server's cursors (sp_cursor*). */
class ServerCursorTest extends StandInTestBase
{
    /**
     * Creates the named table with four rows, ids 1 to 4 with values a to d, on a connection that
     * closes before the test opens its own; each test passes a distinct name because all tests of
     * the class share one database.
     */
    private static void fill(String table) throws SQLException
    {
	try (Connection connection = connect(); Statement statement = connection.createStatement())
	{
	    statement.execute("create table " + table + "(id int primary key, v nvarchar(10))");
	    statement.execute("insert into " + table + " values (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd')");
	}
    }

    @Test
    void movesOverScrollableResult() throws Exception
    {
	fill("moves");
	try (Connection connection = connect();
	    Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	    ResultSet rows = statement.executeQuery("select id, v from moves order by id"))
	{
	    // The scroll-insensitive type asked for is granted, not lowered as in
	    // forwardOnlyResultRefusesMoves.
	    assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, rows.getType());
	    assertTrue(rows.next());
	    assertTrue(rows.next());
	    assertEquals("b", rows.getString(2));
	    assertTrue(rows.previous());
	    assertEquals(1, rows.getInt(1));
	    assertTrue(rows.last());
	    assertEquals(4, rows.getInt(1));
	    assertEquals(4, rows.getRow());
	    assertTrue(rows.isLast());
	    assertTrue(rows.first());
	    assertEquals(1, rows.getInt(1));
	    assertTrue(rows.absolute(3));
	    assertEquals("c", rows.getString(2));
	    // relative(-2) from row 3 lands on row 1.
	    assertTrue(rows.relative(-2));
	    assertEquals(1, rows.getInt(1));
	    // A negative absolute counts from the end: -2 of four rows is row 3.
	    assertTrue(rows.absolute(-2));
	    assertEquals(3, rows.getInt(1));
	    // Beyond the fourth row, absolute returns false rather than throwing.
	    assertFalse(rows.absolute(9));
	    // afterLast then previous reaches the last row; beforeFirst then next reaches the first.
	    rows.afterLast();
	    assertTrue(rows.previous());
	    assertEquals(4, rows.getInt(1));
	    rows.beforeFirst();
	    assertTrue(rows.next());
	    assertEquals(1, rows.getInt(1));
	}
    }

    /** A prepared query opens its cursor by sp_cursorprepexec, then by sp_cursorexecute on the handle. */
    @Test
    void preparedQueryScrollsOnEachExecution() throws Exception
    {
	fill("prep");
	try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(
	    "select id from prep where id > ? order by id", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY))
	{
	    // above=1 selects ids 2 to 4 and above=2 selects 3 and 4, so last is 4 both times while
	    // first is above + 1; the second pass reuses the same prepared statement.
	    for (int above = 1; above <= 2; above++)
	    {
		statement.setInt(1, above);
		try (ResultSet rows = statement.executeQuery())
		{
		    assertTrue(rows.last());
		    assertEquals(4, rows.getInt(1));
		    assertTrue(rows.first());
		    assertEquals(above + 1, rows.getInt(1));
		}
	    }
	}
    }

    /** Both ways to an updatable server cursor: selectMethod=cursor and useServerSideUpdatableCursors. */
    @Test
    void updatesInsertsAndDeletesThroughCursor() throws Exception
    {
	// Each property gets its own table, upd0 and upd1, so the second pass starts again from the
	// four rows fill made.
	String[] properties = {";selectMethod=cursor", ";useServerSideUpdatableCursors=true"};
	for (int k = 0; k < properties.length; k++)
	{
	    String table = "upd" + k;
	    fill(table);
	    // other is a plain connection, used to change a row behind the cursor's back.
	    try (Connection connection = DriverManager.getConnection(url(properties[k])); Connection other = connect();
		Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE))
	    {
		ResultSet rows = statement.executeQuery("select id, v from " + table);
		assertEquals(ResultSet.CONCUR_UPDATABLE, rows.getConcurrency());
		assertTrue(rows.absolute(2));
		rows.updateString(2, "B");
		rows.updateRow();
		// After updateRow the new value is visible on the current row.
		assertEquals("B", rows.getString(2));
		try (Statement outside = other.createStatement())
		{
		    outside.executeUpdate("update " + table + " set v = 'Z' where id = 2");
		}
		// refreshRow rereads the row from the server and picks up the Z written by the other
		// connection.
		rows.refreshRow();
		assertEquals("Z", rows.getString(2));
		rows.moveToInsertRow();
		rows.updateInt(1, 5);
		rows.updateString(2, "e");
		// insertRow adds id 5; moveToCurrentRow then returns to the row held before
		// moveToInsertRow.
		rows.insertRow();
		rows.moveToCurrentRow();
		// The expected contents below show that absolute(3) landed on id 3.
		assertTrue(rows.absolute(3));
		rows.deleteRow();
		// The cursor is closed before another query runs on the same connection.
		rows.close();
		assertEquals(List.of("[1, a]", "[2, Z]", "[4, d]", "[5, e]"), rows(connection, "select id, v from " + table + " order by id"));
	    }
	}
	// Forward-only, rows come in blocks of the fetch size: sp_cursor names the row's place in its block
	fill("updfwd");
	try (Connection connection = DriverManager.getConnection(url(";selectMethod=cursor")); Connection other = connect();
	    Statement statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
	    ResultSet rows = statement.executeQuery("select id, v from updfwd"))
	{
	    // Two calls to next reach id 2; the update is checked later through other, not by reading
	    // the value back.
	    assertTrue(rows.next() && rows.next());
	    rows.updateString(2, "B");
	    rows.updateRow();
	    assertEquals(2, rows.getInt(1));
	    assertTrue(rows.next());
	    // Deletes id 3, the row after the updated one.
	    rows.deleteRow();
	    // The rest of the block is still read after update and delete
	    assertTrue(rows.next());
	    assertEquals(4, rows.getInt(1));
	    assertFalse(rows.next());
	    // Read through the other connection, the table shows B for id 2 and no row for id 3.
	    assertEquals(List.of("[1, a]", "[2, B]", "[4, d]"), rows(other, "select id, v from updfwd order by id"));
	}
	// A stream given to the insert row reads back before the row is sent, and is then sent whole
	try (Connection connection = DriverManager.getConnection(url(";selectMethod=cursor"));
	    Statement plain = connection.createStatement();
	    Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE))
	{
	    // The table starts empty, so the cursor query opens over zero rows and only the insert row
	    // is used.
	    plain.execute("create table updbin(id int primary key, b varbinary(max))");
	    try (ResultSet rows = statement.executeQuery("select id, b from updbin"))
	    {
		rows.moveToInsertRow();
		rows.updateInt(1, 1);
		rows.updateBinaryStream(2, new ByteArrayInputStream(new byte[] {5, 6}), 2);
		assertArrayEquals(new byte[] {5, 6}, rows.getBytes(2));
		rows.insertRow();
	    }
	    try (ResultSet rows = plain.executeQuery("select b from updbin"))
	    {
		assertTrue(rows.next());
		// A plain read confirms that both bytes reached the server, so the earlier read-back did
		// not use up the stream.
		assertArrayEquals(new byte[] {5, 6}, rows.getBytes(1));
	    }
	}
    }

    @Test
    void forwardOnlyResultRefusesMoves() throws Exception
    {
	fill("fwd");
	try (Connection connection = DriverManager.getConnection(url(";selectMethod=cursor"));
	    Statement statement = connection.createStatement();
	    ResultSet rows = statement.executeQuery("select id from fwd order by id"))
	{
	    assertTrue(rows.next());
	    // previous on a forward-only cursor result fails with SQLState HYC00 instead of moving.
	    SQLException e = assertThrows(SQLException.class, rows::previous);
	    assertEquals("HYC00", e.getSQLState());
	}
	// Without a property for updatable server cursors, a scroll-sensitive updatable result is
	// lowered to forward-only read-only, with a warning on the statement.
	try (Connection connection = connect();
	    Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
	    ResultSet rows = statement.executeQuery("select id from fwd"))
	{
	    assertEquals(ResultSet.TYPE_FORWARD_ONLY, rows.getType());
	    assertEquals(ResultSet.CONCUR_READ_ONLY, rows.getConcurrency());
	    assertNotNull(statement.getWarnings());
	    // The lowered result refuses absolute as well.
	    assertThrows(SQLException.class, () -> rows.absolute(1));
	}
    }
}
