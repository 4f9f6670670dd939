/*
 * Tests bulk load two ways. In the first, a DDBulkLoad object is taken from a connection's
 * BaseConnection and fed the ResultSet of a query on another connection. In the second, a
 * PreparedStatement batch of INSERTs runs as bulk load under enableBulkLoad. Outcomes are compared
 * as row lists read back with rows().
 */
package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import adobe.jdbc.extensions.DDBulkLoad;
import adobe.sqlserver.jdbc.base.BaseConnection;

/**
 * Bulk load against the stand-in: the DDBulkLoad extension of a connection and batches of an
 * INSERT sent as bulk load. The rows to load are read on a second connection.
 */
class BulkLoadTest extends StandInTestBase
{
    @Test
    void rowsOfAResultSetArriveEqual() throws Exception
    {
	// One column per type the load must carry, from integers and decimals through national text
	// and the max and legacy long types to uniqueidentifier. origin and copy share the column
	// list, so rows compare one to one.
	String columns = "(id int, small smallint, big bigint, flag bit, f float, d decimal(18,4), s varchar(20), "
	    + "n nvarchar(20), b varbinary(8), t datetime2, dt date, long_text varchar(max), tx text, nt ntext, im image, g uniqueidentifier)";
	try (Connection source = connect(); Connection target = connect(); Statement statement = source.createStatement())
	{
	    statement.execute("create table origin" + columns);
	    statement.execute("create table copy" + columns);
	    // Row 1 fills every column, and row 2 is NULL in all but id, so NULL is carried for each
	    // type.
	    statement.executeUpdate("insert into origin values(1, -3, 9000000000, 1, 1.5, 123.4567, 'abc', N'\u00e9t\u00e9', 0x0102, "
		+ "'2020-01-02 03:04:05.1234567', '2021-05-06', 'long', 'text', N'ntext', 0x0A0B, "
		+ "'6F9619FF-8B86-D011-B42D-00C04FC964FF'), (2, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)");
	    // The load writes through target while rows from source are still being read, so the two
	    // must be distinct connections.
	    DDBulkLoad load = target.unwrap(BaseConnection.class).createBulkLoadObject();
	    load.setTableName("copy");
	    try (ResultSet rows = statement.executeQuery("select * from origin"))
	    {
		// load returns the number of rows it loaded: both of them here.
		assertEquals(2, load.load(rows));
	    }
	    // Both tables are read on one connection and ordered by id, so equal lists mean every
	    // value came through unchanged.
	    assertEquals(rows(source, "select * from origin order by id"), rows(source, "select * from copy order by id"));
	}
    }

    /**
     * Bulk load reports no counts (-2) and, without KEEP_NULLS, a NULL takes the column's default;
     * the rows of one bulk load go in together or not at all, unless bulkLoadBatchSize splits them.
     */
    @Test
    void batchOfInsertsArrivesAsOneBulkLoad() throws Exception
    {
	try (Connection connection = DriverManager.getConnection(url(";enableBulkLoad=true"));
	    Connection split = DriverManager.getConnection(url(";enableBulkLoad=true;bulkLoadBatchSize=1"));
	    Statement statement = connection.createStatement())
	{
	    // The primary key makes a repeated id fail. The default on name shows a NULL sent without
	    // KEEP_NULLS turning into 'none'.
	    statement.execute("create table batched(id int primary key, name varchar(10) default 'none')");
	    try (PreparedStatement insert = connection.prepareStatement("insert into batched (id, name) values (?, ?)"))
	    {
		Object[][] values = { { 1, "a" }, { 2, null }, { 3, "c" } };
		for (Object[] row : values)
		{
		    insert.setInt(1, (Integer) row[0]);
		    insert.setString(2, (String) row[1]);
		    insert.addBatch();
		}
		// -2 is Statement.SUCCESS_NO_INFO, one per batched row.
		assertArrayEquals(new int[] { -2, -2, -2 }, insert.executeBatch());
		insert.setInt(1, 4);
		insert.setString(2, "d");
		insert.addBatch();
		// The name "d" stays bound for this second row, which repeats id 1 and breaks the primary
		// key, so the whole batch is refused, row 4 included.
		insert.setInt(1, 1);
		insert.addBatch();
		assertThrows(BatchUpdateException.class, insert::executeBatch);
		// A non-numeric id for the int column fails the batch again.
		insert.setString(1, "x");
		insert.addBatch();
		assertThrows(BatchUpdateException.class, insert::executeBatch);
	    }
	    // With bulkLoadBatchSize=1 each row is its own bulk load, so row 5 stays even though the
	    // repeated id 1 after it fails.
	    try (PreparedStatement insert = split.prepareStatement("insert into batched (id, name) values (?, ?)"))
	    {
		insert.setInt(1, 5);
		insert.setString(2, "e");
		insert.addBatch();
		insert.setInt(1, 1);
		insert.addBatch();
		assertThrows(BatchUpdateException.class, insert::executeBatch);
	    }
	    // Rows 1 to 3 come from the first batch and row 5 from the split one. Row 4 is absent
	    // because its batch failed as a whole, and row 2's NULL became the default.
	    assertEquals(List.of("[1, a]", "[2, none]", "[3, c]", "[5, e]"), rows(connection, "select * from batched order by id"));
	}
    }

    @Test
    void moreColumnsThanTheTableAreRefused() throws Exception
    {
	try (Connection source = connect(); Connection target = connect(); Statement statement = source.createStatement())
	{
	    statement.execute("create table wide(a int, b int, c int)");
	    statement.execute("create table narrow(a int, b int)");
	    statement.executeUpdate("insert into wide values(1, 2, 3)");
	    DDBulkLoad load = target.unwrap(BaseConnection.class).createBulkLoadObject();
	    load.setTableName("narrow");
	    try (ResultSet rows = statement.executeQuery("select * from wide"))
	    {
		// Three source columns against a two-column table fail the load; the message names both
		// counts and the table.
		SQLException e = assertThrows(SQLException.class, () -> load.load(rows));
		assertTrue(e.getMessage().contains("3 columns, more than the 2 columns of table narrow"), e.getMessage());
	    }
	    // narrow is still empty, so the refused load left no row behind.
	    assertEquals(List.of(), rows(source, "select * from narrow"));
	}
    }
}
