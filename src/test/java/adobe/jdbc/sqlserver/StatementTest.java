package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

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
	    assertTrue(statement.execute("select a from results order by a; update results set b = 'w' where a > 1;"
		+ " select b from results where a = 2"));
	    ResultSet rows = statement.getResultSet();
	    assertTrue(rows.next() && rows.next() && rows.next());
	    assertEquals(3, rows.getInt(1));
	    assertFalse(statement.getMoreResults());
	    assertTrue(rows.isClosed());
	    assertEquals(2, statement.getUpdateCount());
	    assertTrue(statement.getMoreResults());
	    assertEquals(-1, statement.getUpdateCount());
	    rows = statement.getResultSet();
	    assertTrue(rows.next());
	    assertEquals("w", rows.getString("b"));
	    assertFalse(statement.getMoreResults());
	    assertEquals(-1, statement.getUpdateCount());
	    assertThrows(SQLException.class, () -> statement.executeQuery("update results set a = a"));
	}
    }

    @Test
    void serverErrorsAndMessages() throws Exception
    {
	try (Connection connection = connect(); Statement statement = connection.createStatement())
	{
	    SQLException error = assertThrows(SQLException.class, () -> statement.executeQuery("select * from missing"));
	    assertEquals(208, error.getErrorCode());
	    assertEquals("42S02", error.getSQLState());
	    assertTrue(statement.execute("select 1; select * from missing"));
	    assertThrows(SQLException.class, () -> statement.getMoreResults());
	    statement.execute("print 'hello'");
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
	    statement.setMaxRows(1);
	    statement.setMaxFieldSize(4);
	    ResultSet rows = statement.executeQuery("select v, w from limits order by v");
	    assertTrue(rows.next());
	    assertEquals("ab", rows.getString(1)); // SET TEXTSIZE counts bytes: 2 UCS-2 characters
	    assertArrayEquals(new byte[] {1, 2, 3, 4}, rows.getBytes(2));
	    assertFalse(rows.next());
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
	    assertEquals(1, statement.executeUpdate("insert into keyed(a) values(10)", Statement.RETURN_GENERATED_KEYS));
	    ResultSet keys = statement.getGeneratedKeys();
	    assertTrue(keys.next());
	    assertEquals(1, keys.getInt(1));
	    assertFalse(keys.next());
	    assertEquals(1, statement.executeUpdate("insert into keyed(a) values(20)", new String[] {"id"}));
	    keys = statement.getGeneratedKeys();
	    assertTrue(keys.next());
	    assertEquals(2, keys.getInt("id"));
	    assertEquals(1, statement.executeUpdate("insert into keyed(a) values(30)"));
	    assertFalse(statement.getGeneratedKeys().next());
	}
    }

    @Test
    void cancelAndTimeoutStopALongStatement() throws Exception
    {
	try (Connection connection = connect(); Statement statement = connection.createStatement())
	{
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
	    assertEquals("HY008", cancelled.getSQLState());
	    assertTrue(System.nanoTime() - start < 10_000_000_000L);

	    statement.setQueryTimeout(1);
	    SQLException timedOut = assertThrows(SQLException.class, () -> statement.execute("waitfor delay '00:00:20'"));
	    assertEquals("HYT00", timedOut.getSQLState());
	    assertEquals("HY008", timedOut.getNextException().getSQLState());
	    assertTrue(System.nanoTime() - start < 20_000_000_000L);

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
	    ResultSet count = second.executeQuery("select count(*) from interleaved");
	    assertTrue(count.next());
	    assertEquals(3, count.getInt(1));
	    assertTrue(rows.next() && rows.next());
	    assertEquals(3, rows.getInt(1));
	    assertFalse(rows.next());
	}
    }

    /** One column of each type the stand-in stores, read through its getter, getObject and the metadata. */
    @Test
    void everyTypeThroughGettersAndMetaData() throws Exception
    {
	try (Connection connection = connect(); Statement statement = connection.createStatement())
	{
	    statement.execute("create table typed(c_bit bit, c_tinyint tinyint, c_smallint smallint, c_int int, c_bigint bigint,"
		+ " c_decimal decimal(10,2), c_numeric numeric(20,5), c_real real, c_float float, c_date date, c_time time(3),"
		+ " c_datetime2 datetime2(7), c_datetimeoffset datetimeoffset, c_nchar nchar(3), c_nvarchar nvarchar(10),"
		+ " c_nvarcharmax nvarchar(max), c_binary binary(3), c_varbinary varbinary(10), c_varbinarymax varbinary(max),"
		+ " c_uniqueidentifier uniqueidentifier)");
	    statement.executeUpdate("insert into typed values(1, 100, -3, 123456, 9876543210, 12345678.91,"
		+ " 123456789012345.12345, 1.5, 2.25, '2024-02-29', '13:14:15.123', '2024-02-29 13:14:15.1234567',"
		+ " '2024-02-29 13:14:15.5 +02:00', N'\u00e9t\u00e9', N'\u65e5\u672c', 'long text', 0x010203, 0x0a0b, 0xcafe,"
		+ " '6F9619FF-8B86-D011-B42D-00C04FC964FF')");
	    statement.executeUpdate("insert into typed(c_int) values(null)");
	    ResultSet rows = statement.executeQuery("select * from typed order by c_int desc");
	    assertTrue(rows.next());
	    assertTrue(rows.getBoolean("c_bit"));
	    assertEquals(100, rows.getByte("c_tinyint"));
	    assertEquals(-3, rows.getShort("c_smallint"));
	    assertEquals(123456, rows.getInt("c_int"));
	    assertEquals(9876543210L, rows.getLong("c_bigint"));
	    assertEquals(new BigDecimal("12345678.91"), rows.getBigDecimal("c_decimal"));
	    assertEquals(new BigDecimal("123456789012345.12345"), rows.getBigDecimal("c_numeric"));
	    assertEquals(1.5f, rows.getFloat("c_real"));
	    assertEquals(2.25, rows.getDouble("c_float"));
	    assertEquals(Date.valueOf("2024-02-29"), rows.getDate("c_date"));
	    assertEquals(Time.valueOf("13:14:15"), rows.getTime("c_time"));
	    assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.1234567"), rows.getTimestamp("c_datetime2"));
	    assertEquals("2024-02-29 13:14:15.5000000 +02:00", rows.getString("c_datetimeoffset"));
	    assertEquals("\u00e9t\u00e9", rows.getNString("c_nchar"));
	    assertEquals("\u65e5\u672c", rows.getString("c_nvarchar"));
	    assertEquals("long text", rows.getString("c_nvarcharmax"));
	    assertArrayEquals(new byte[] {1, 2, 3}, rows.getBytes("c_binary"));
	    assertArrayEquals(new byte[] {10, 11}, rows.getBytes("c_varbinary"));
	    assertArrayEquals(new byte[] {(byte) 0xca, (byte) 0xfe}, rows.getBytes("c_varbinarymax"));
	    assertEquals("6F9619FF-8B86-D011-B42D-00C04FC964FF", rows.getString("c_uniqueidentifier"));

	    // time and datetimeoffset as the driver reports them by default (fetchTimeAsTime, fetchDateTimeOffsetAsTimestamp off)
	    String[] names = {"bit", "tinyint", "smallint", "int", "bigint", "decimal", "numeric", "real", "float", "date",
		"time", "datetime2", "datetimeoffset", "nchar", "nvarchar", "nvarchar(max)", "binary", "varbinary",
		"varbinary(max)", "uniqueidentifier"};
	    int[] types = {Types.BIT, Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.DECIMAL, Types.NUMERIC,
		Types.REAL, Types.FLOAT, Types.DATE, Types.TIMESTAMP, Types.TIMESTAMP, Types.NVARCHAR, Types.NCHAR,
		Types.NVARCHAR, Types.LONGNVARCHAR, Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.CHAR};
	    int[] precisions = {1, 3, 5, 10, 19, 10, 20, 7, 15, 10, 23, 27, 34, 3, 10, 1073741823, 3, 10, Integer.MAX_VALUE, 36};
	    ResultSetMetaData meta = rows.getMetaData();
	    assertEquals(names.length, meta.getColumnCount());
	    for (int i = 1; i <= names.length; i++)
	    {
		assertEquals(names[i - 1], meta.getColumnTypeName(i));
		assertEquals(types[i - 1], meta.getColumnType(i), names[i - 1]);
		assertEquals(precisions[i - 1], meta.getPrecision(i), names[i - 1]);
		assertEquals(ResultSetMetaData.columnNullable, meta.isNullable(i));
		Object value = rows.getObject(i);
		assertEquals(meta.getColumnClassName(i), value.getClass().getName(), names[i - 1]);
	    }
	    assertEquals(2, meta.getScale(6));
	    assertEquals(11, meta.getColumnDisplaySize(4));

	    assertTrue(rows.next());
	    for (int i = 1; i <= names.length; i++)
	    {
		assertNull(rows.getObject(i), names[i - 1]);
		assertTrue(rows.wasNull());
	    }
	    assertEquals(0, rows.getInt("c_int"));
	    assertFalse(rows.next());
	}
    }
}
