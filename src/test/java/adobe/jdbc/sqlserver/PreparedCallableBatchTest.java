/*
 * Checks prepared, callable and batched execution against the test server. Prepared statements
 * bind every common type, run again by handle and prepare again when a parameter's type changes.
 * Their result and parameter metadata are checked before execution. Callable statements return
 * output parameters and the return status by position and by name. Batches report a count per row
 * and mark failing rows. When a relay socket between driver and server cuts off a reply, the batch
 * must fail within bounded time.
 */
package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class PreparedCallableBatchTest extends StandInTestBase
{
    @Test
    void preparedStatementRunsTwiceWithEveryTypeAndAgainWhenATypeChanges() throws Exception
    {
	try (Connection connection = connect(); Statement statement = connection.createStatement())
	{
	    statement.executeUpdate("create table every (id int primary key, b bit, t tinyint, s smallint, l bigint,"
		+ " r real, f float, m decimal(12,3), n nvarchar(20), v varbinary(10), d date, tm time, ts datetime2,"
		+ " o datetimeoffset)");
	    try (PreparedStatement insert = connection.prepareStatement("insert into every values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"))
	    {
		for (int id = 1; id <= 2; id++)
		{
		    insert.setInt(1, id);
		    insert.setBoolean(2, true);
		    insert.setByte(3, (byte) 7);
		    insert.setShort(4, (short) -300);
		    // Row 1 gets 10000000000 and row 2 gets 20000000000, both beyond the int range, so the
		    // bigint path is exercised.
		    insert.setLong(5, 10000000000L * id);
		    insert.setFloat(6, 1.5f);
		    insert.setDouble(7, -2.25);
		    insert.setBigDecimal(8, new BigDecimal("123.456"));
		    insert.setString(9, "n\u00e9" + id);
		    // The last byte is the row id, so the two rows differ in their varbinary value.
		    insert.setBytes(10, new byte[] {1, 2, (byte) id});
		    insert.setDate(11, Date.valueOf("2020-02-29"));
		    insert.setTime(12, Time.valueOf("10:11:12"));
		    insert.setTimestamp(13, Timestamp.valueOf("2021-03-04 05:06:07.5"));
		    // The offset value is bound as text and left to the server to convert.
		    insert.setString(14, "2021-03-04 05:06:07 +02:00");
		    assertEquals(1, insert.executeUpdate());
		}
	    }
	    try (PreparedStatement select = connection.prepareStatement("select * from every where id = ?"))
	    {
		select.setInt(1, 2);
		try (ResultSet rows = select.executeQuery())
		{
		    assertTrue(rows.next());
		    assertTrue(rows.getBoolean("b"));
		    assertEquals(7, rows.getByte("t"));
		    assertEquals(-300, rows.getShort("s"));
		    assertEquals(20000000000L, rows.getLong("l"));
		    assertEquals(1.5f, rows.getFloat("r"));
		    assertEquals(-2.25, rows.getDouble("f"));
		    assertEquals(new BigDecimal("123.456"), rows.getBigDecimal("m"));
		    assertEquals("n\u00e92", rows.getString("n"));
		    assertArrayEquals(new byte[] {1, 2, 2}, rows.getBytes("v"));
		    assertEquals(Date.valueOf("2020-02-29"), rows.getDate("d"));
		    assertEquals(Time.valueOf("10:11:12"), rows.getTime("tm"));
		    assertEquals(Timestamp.valueOf("2021-03-04 05:06:07.5"), rows.getTimestamp("ts"));
		    // Only the offset suffix is checked on the way back.
		    assertTrue(rows.getString("o").endsWith("+02:00"));
		}
		// the second execution runs by handle; a parameter of another type runs the text again
		select.setInt(1, 1);
		try (ResultSet rows = select.executeQuery())
		{
		    assertTrue(rows.next());
		    assertEquals("n\u00e91", rows.getString("n"));
		}
		// The string "2" is compared with the int id, and exactly one row must come back.
		select.setString(1, "2");
		try (ResultSet rows = select.executeQuery())
		{
		    assertTrue(rows.next());
		    assertEquals(2, rows.getInt("id"));
		    assertFalse(rows.next());
		}
	    }
	}
    }

    @Test
    void metadataOfResultsAndParametersBeforeExecution() throws Exception
    {
	try (Connection connection = connect(); Statement statement = connection.createStatement())
	{
	    statement.executeUpdate("create table described (id int identity primary key, name nvarchar(20), amount decimal(10,2))");
	    try (PreparedStatement select = connection.prepareStatement("select id, name from described where amount > ?"))
	    {
		ResultSetMetaData columns = select.getMetaData();
		assertEquals(2, columns.getColumnCount());
		assertEquals("name", columns.getColumnName(2));
		assertEquals(Types.NVARCHAR, columns.getColumnType(2));
		// id is an identity primary key, so it is auto-increment and not nullable, while name has
		// no constraint and is nullable.
		assertTrue(columns.isAutoIncrement(1));
		assertFalse(columns.isAutoIncrement(2));
		assertEquals(ResultSetMetaData.columnNoNulls, columns.isNullable(1));
		assertEquals(ResultSetMetaData.columnNullable, columns.isNullable(2));
		ParameterMetaData parameters = select.getParameterMetaData();
		assertEquals(1, parameters.getParameterCount());
		// The parameter is compared with amount, so it is described as decimal(10,2), with scale
		// 2.
		assertEquals(Types.DECIMAL, parameters.getParameterType(1));
		assertEquals(2, parameters.getScale(1));
	    }
	}
    }

    @Test
    void callableStatementReturnsOutputParametersAndReturnStatus() throws Exception
    {
	try (Connection connection = connect(); Statement statement = connection.createStatement())
	{
	    statement.executeUpdate("create procedure addTo @a int, @b int output as begin set @b = @a + @b; return @a * 2 end");
	    try (CallableStatement call = connection.prepareCall("{? = call addTo(?, ?)}"))
	    {
		call.registerOutParameter(1, Types.INTEGER);
		call.setInt(2, 5);
		call.setInt(3, 7);
		call.registerOutParameter(3, Types.INTEGER);
		call.execute();
		// With @a 5 and @b 7, the procedure sets @b to 12 and returns 10.
		assertEquals(10, call.getInt(1));
		assertEquals(12, call.getInt(3));
	    }
	    try (CallableStatement call = connection.prepareCall("{call addTo(?, ?)}"))
	    {
		call.setInt(1, 3);
		call.setInt(2, 4);
		call.registerOutParameter(2, Types.INTEGER);
		call.execute();
		// Without the return marker, the two markers map to @a and @b, so 3 + 4 gives 7 in @b.
		assertEquals(7, call.getInt(2));
	    }
	    // By name, each column's output comes back to it wherever the return value stands; a
	    // return value under another name is sent as a parameter, which the server refuses.
	    try (CallableStatement call = connection.prepareCall("{? = call addTo(?, ?)}"))
	    {
		call.setInt("a", 5);
		call.setInt("b", 7);
		call.registerOutParameter("b", Types.INTEGER);
		call.registerOutParameter("RETURN_VALUE", Types.INTEGER);
		call.execute();
		assertEquals(12, call.getInt("b"));
		assertEquals(10, call.getInt("RETURN_VALUE"));
	    }
	    try (CallableStatement call = connection.prepareCall("{? = call addTo(?, ?)}"))
	    {
		call.registerOutParameter("status", Types.INTEGER);
		call.setInt("a", 5);
		call.setInt("b", 7);
		SQLException refused = assertThrows(SQLException.class, call::execute);
		assertTrue(refused.getMessage().contains("@status is not a parameter"), refused.getMessage());
	    }
	}
    }

    @Test
    void batchesGiveACountPerRow() throws Exception
    {
	try (Connection connection = connect(); Statement statement = connection.createStatement())
	{
	    statement.executeUpdate("create table batched (id int primary key, name nvarchar(10))");
	    try (PreparedStatement insert = connection.prepareStatement("insert into batched (id) values (?)"))
	    {
		for (int id = 1; id <= 3; id++)
		{
		    insert.setInt(1, id);
		    insert.addBatch();
		}
		// Each row of the prepared batch inserts one row, so every count is 1.
		assertArrayEquals(new int[] {1, 1, 1}, insert.executeBatch());
	    }
	    statement.addBatch("insert into batched (id) values (4)");
	    statement.addBatch("update batched set name = 'x' where id < 3");
	    statement.addBatch("delete from batched where id = 99");
	    // The update touches ids 1 and 2, giving 2, and the delete matches no row, giving 0.
	    assertArrayEquals(new int[] {1, 2, 0}, statement.executeBatch());
	}
    }

    @Test
    void unsetParameterAndFailingBatchRowsAreReported() throws Exception
    {
	try (Connection connection = connect(); Statement statement = connection.createStatement())
	{
	    statement.executeUpdate("create table failing (id int primary key)");
	    try (PreparedStatement insert = connection.prepareStatement("insert into failing values (?)"))
	    {
		// No value was bound, so execution is refused with 07002.
		SQLException unset = assertThrows(SQLException.class, insert::executeUpdate);
		assertEquals("07002", unset.getSQLState());
		insert.setObject(1, java.util.UUID.randomUUID());
		// A UUID bound for the int column is expected to fail.
		assertThrows(SQLException.class, insert::executeUpdate);
		// the rows after the failing one still run, as the server runs each call of the batch
		for (int id : new int[] {1, 2, 1, 3})
		{
		    insert.setInt(1, id);
		    insert.addBatch();
		}
		BatchUpdateException failed = assertThrows(BatchUpdateException.class, insert::executeBatch);
		// The third row repeats id 1 and breaks the primary key, so only it is marked
		// EXECUTE_FAILED, and the fourth still counts 1.
		assertArrayEquals(new int[] {1, 1, Statement.EXECUTE_FAILED, 1}, failed.getUpdateCounts());
	    }
	    statement.addBatch("insert into failing values (4)");
	    statement.addBatch("insert into failing values (4)");
	    statement.addBatch("insert into failing values (5)");
	    BatchUpdateException failed = assertThrows(BatchUpdateException.class, statement::executeBatch);
	    // The second insert of 4 fails, and the counts hold only the first statement's result.
	    assertArrayEquals(new int[] {1}, failed.getUpdateCounts());
	}
    }

    @Test
    void batchReplyCutOffIsReported() throws Exception
    {
	// a relay to the stand-in that, once armed, passes on the next reply only up to byte 1992 (the
	// header and 64 calls of 31 bytes) as a packet not marked last, then drops the connection
	ServerSocket relay = new ServerSocket(0);
	// armed switches the relay from passing replies through to cutting the next one.
	AtomicBoolean armed = new AtomicBoolean();
	// Daemon threads let the JVM exit even if relay threads stay blocked on their sockets.
	ExecutorService threads = Executors.newCachedThreadPool(task ->
	{
	    Thread thread = new Thread(task);
	    thread.setDaemon(true);
	    return thread;
	});
	threads.submit(() ->
	{
	    // The relay accepts a single connection and opens one matching socket to the server, and
	    // try-with-resources closes all three when it ends.
	    try (relay; Socket client = relay.accept(); Socket standIn = new Socket("localhost", server.getPort()))
	    {
		// Requests are copied to the server untouched on a second thread; only replies pass
		// through the loop below.
		threads.submit(() -> client.getInputStream().transferTo(standIn.getOutputStream()));
		byte[] reply = new byte[1 << 16];
		for (int n; (n = standIn.getInputStream().read(reply)) > 0; client.getOutputStream().write(reply, 0, n))
		{
		    if (armed.get())
		    {
			// Reads more until 1992 bytes are held; if the first read already brought that many,
			// nothing more is read.
			standIn.getInputStream().readNBytes(reply, n, Math.max(0, 1992 - n));
			// Byte 1 is cleared so the packet is not marked last, and the short at offset 2 is set
			// to 1992 as the packet length.
			ByteBuffer.wrap(reply).put(1, (byte) 0).putShort(2, (short) 1992);
			client.getOutputStream().write(reply, 0, 1992);
			// Leaving the loop closes the sockets, so the driver sees the connection drop partway
			// through the reply.
			break;
		    }
		}
	    }
	    return null;
	});
	try (Connection connection = DriverManager.getConnection(at("localhost:" + relay.getLocalPort())))
	{
	    connection.createStatement().executeUpdate("create table cutoff (id int primary key)");
	    PreparedStatement insert = connection.prepareStatement("insert into cutoff values (?)");
	    insert.setInt(1, 0);
	    // One plain execution runs before arming, so the cut hits the batch reply and not the
	    // earlier traffic.
	    insert.executeUpdate();
	    // 600 rows make a reply far longer than the 64 calls that fit before the cut.
	    for (int id = 1; id <= 600; id++)
	    {
		insert.setInt(1, id);
		insert.addBatch();
	    }
	    armed.set(true);
	    // The batch must fail with BatchUpdateException rather than wait forever for the rest of
	    // the reply.
	    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(BatchUpdateException.class, insert::executeBatch));
	}
    }
}
