/*
 * Checks how each SQL Server data type comes back. The row helper opens a connection, runs one
 * select, moves to its first row and hands the ResultSet to a lambda of assertions. Most selects
 * pair a CAST of a literal with a CAST of the column x from a one-row VALUES table, so a type is
 * read in both the fixed and the nullable form, plus a NULL. Further tests cover an sql_variant
 * output parameter, the error codes and SQLStates of failed conversions, and the metadata and
 * getObject class of a table column of each type.
 */
package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingConsumer;

/**
 * Each SQL Server type as the server sends it (the stand-in sends a select list's CAST(literal AS type) in the
 * type's fixed form, CAST(column AS type) in its nullable form), decoded by its holder and read back through the
 * ResultSet getters; the conversion errors of the getters; the ResultSetMetaData of a table column of each type.
 */
class DataValuesTest extends StandInTestBase
{
    /**
     * Takes a ThrowingConsumer so the checks can call getters that throw. Everything is closed
     * once the checks return, so they must not keep the ResultSet.
     */
    private static void row(String sql, ThrowingConsumer<ResultSet> checks) throws Throwable
    {
	try (Connection connection = connect(); Statement statement = connection.createStatement();
	    ResultSet rows = statement.executeQuery(sql))
	{
	    assertTrue(rows.next());
	    checks.accept(rows);
	}
    }

    @Test
    void integers() throws Throwable
    {
	row("select cast(255 as tinyint) a, cast(-32768 as smallint) b, cast(-2147483648 as int) c,"
	    + " cast(9223372036854775807 as bigint) d, cast(1 as bit) e, cast(x as tinyint) f, cast(x as smallint) g,"
	    + " cast(x as bigint) h, cast(x as bit) i, cast(null as int) j from (values (200)) v(x)", rows -> {
		// The tinyint 255 sits at the top of the unsigned byte range and comes back as Integer
		// 255, not as a negative byte.
		assertEquals(255, rows.getObject(1));
		assertEquals("255", rows.getString(1));
		assertEquals(-32768, rows.getShort(2));
		assertEquals(Integer.MIN_VALUE, rows.getInt(3));
		assertEquals("-2147483648", rows.getString(3));
		assertEquals(Long.MAX_VALUE, rows.getObject(4));
		assertEquals(Boolean.TRUE, rows.getObject(5));
		assertEquals(200, rows.getInt(6));
		assertEquals(200, rows.getShort(7));
		assertEquals(200L, rows.getLong(8));
		assertTrue(rows.getBoolean(9));
		// A NULL read as int gives 0, so only wasNull tells it apart from a real zero.
		assertEquals(0, rows.getInt(10));
		assertTrue(rows.wasNull());
	    });
    }

    @Test
    void exactNumericsAndMoney() throws Throwable
    {
	row("select cast(-12345.678 as decimal(10,3)) a, cast(12345678901234567890.12 as numeric(38,2)) b,"
	    + " cast(922337203685477.5807 as money) c, cast(-214748.3648 as smallmoney) d, cast(x as money) e,"
	    + " cast(x as smallmoney) f, cast(null as money) g from (values (1.25)) v(x)", rows -> {
		assertEquals(new BigDecimal("-12345.678"), rows.getObject(1));
		// getInt drops the fraction: -12345.678 gives -12345.
		assertEquals(-12345, rows.getInt(1));
		assertEquals(new BigDecimal("12345678901234567890.12"), rows.getBigDecimal(2));
		assertEquals(new BigDecimal("922337203685477.5807"), rows.getObject(3));
		assertEquals("-214748.3648", rows.getString(4));
		assertEquals("smallmoney", rows.getMetaData().getColumnTypeName(4));
		// money has scale 4, so 1.25 comes back as 1.2500, and BigDecimal equality requires that
		// scale.
		assertEquals(new BigDecimal("1.2500"), rows.getBigDecimal(5));
		assertEquals(1.25, rows.getDouble(6));
		assertNull(rows.getBigDecimal(7));
	    });
    }

    @Test
    void floats() throws Throwable
    {
	row("select cast(1.5 as real) a, cast(-2.25e300 as float) b, cast(x as real) c, cast(x as float) d,"
	    + " cast(null as float) e from (values (0.1e0)) v(x)", rows -> {
		assertEquals(1.5f, rows.getObject(1));
		assertEquals(-2.25e300, rows.getObject(2));
		// Cast to real, 0.1 is a 4-byte float and equals 0.1f, not the double 0.1; cast to float
		// it equals the double.
		assertEquals(0.1f, rows.getFloat(3));
		assertEquals(0.1, rows.getDouble(4));
		assertNull(rows.getObject(5));
	    });
    }

    @Test
    void characters() throws Throwable
    {
	// varchar, char and text in the collation's code page (1252), the national types in UCS-2.
	row("select cast('abé' as varchar(10)) a, cast('ab' as char(4)) b, cast('vé' as varchar(max)) c,"
	    + " cast('txé' as text) d, cast(N'ñt' as ntext) e, N'nvé' f, cast(N'nc' as nchar(3)) g, cast(null as text) h",
	    rows -> {
		assertEquals("abé", rows.getObject(1));
		// char(4) pads 'ab' with two spaces and nchar(3) pads 'nc' with one; the padding is part
		// of the value read.
		assertEquals("ab  ", rows.getString(2));
		assertEquals("vé", rows.getString(3));
		assertEquals("txé", rows.getString(4));
		assertEquals("ñt", rows.getString(5));
		assertEquals("nvé", rows.getString(6));
		assertEquals("nc ", rows.getString(7));
		assertNull(rows.getString(8));
		// skipped characters count towards the stream's length
		Reader stream = rows.getCharacterStream(1);
		assertEquals(2, stream.skip(2));
		assertEquals('é', stream.read());
		assertEquals(-1, stream.read());
	    });
    }

    @Test
    void binaryAndGuid() throws Throwable
    {
	row("select cast(0x0a0b as binary(3)) a, cast(0x0c as varbinary(4)) b, cast(0x0d0e as varbinary(max)) c,"
	    + " cast(0x0f10 as image) d, cast('6F9619FF-8B86-D011-B42D-00C04FC964FF' as uniqueidentifier) e,"
	    + " cast(null as image) f", rows -> {
		// binary(3) pads 0x0a0b with one zero byte to its fixed length.
		assertArrayEquals(new byte[] {10, 11, 0}, rows.getBytes(1));
		// getString on binary gives upper-case hex, two digits per byte.
		assertEquals("0C", rows.getString(2));
		// Long binary data reads as hex digits too.
		assertArrayEquals(new byte[] {13, 14}, rows.getBytes(3));
		assertEquals("0D0E", rows.getString(3));
		assertEquals("0F10", rows.getString(4));
		assertEquals("6F9619FF-8B86-D011-B42D-00C04FC964FF", rows.getString(5));
		assertNull(rows.getBytes(6));
	    });
    }

    @Test
    void datesAndTimes() throws Throwable
    {
	row("select cast('2020-01-02 03:04:05.123' as datetime) a, cast('2020-01-02 03:04:29.999' as smalldatetime) b,"
	    + " cast('1899-12-31 23:59:59.997' as datetime) c, cast(x as datetime) d, cast(x as smalldatetime) e,"
	    + " cast('2020-01-02' as date) f, cast('03:04:05.1234567' as time(7)) g,"
	    + " cast('2020-01-02 03:04:05.1234567' as datetime2(7)) h,"
	    + " cast('2020-01-02 03:04:05.12 +01:00' as datetimeoffset(2)) i, cast(null as datetime) j"
	    + " from (values (cast('2021-06-07 08:09:10.5' as datetime2))) v(x)", rows -> {
		assertEquals(Timestamp.valueOf("2020-01-02 03:04:05.123"), rows.getObject(1));
		// smalldatetime keeps whole minutes: 03:04:29.999 rounds up to 03:05, while 08:09:10.5
		// rounds down to 08:09.
		assertEquals(Timestamp.valueOf("2020-01-02 03:05:00"), rows.getTimestamp(2));
		// A datetime just before 1900-01-01 must decode to the same instant.
		assertEquals(Timestamp.valueOf("1899-12-31 23:59:59.997"), rows.getTimestamp(3));
		assertEquals(Timestamp.valueOf("2021-06-07 08:09:10.5"), rows.getTimestamp(4));
		assertEquals(Timestamp.valueOf("2021-06-07 08:09:00"), rows.getTimestamp(5));
		assertEquals(java.sql.Date.valueOf("2020-01-02"), rows.getDate(6));
		// getTime drops the fraction, while getTimestamp on the same time keeps all seven digits
		// as 123456700 nanoseconds.
		assertEquals(java.sql.Time.valueOf("03:04:05"), rows.getTime(7));
		assertEquals(123456700, rows.getTimestamp(7).getNanos());
		assertEquals(Timestamp.valueOf("2020-01-02 03:04:05.1234567"), rows.getTimestamp(8));
		// Read as a string, datetimeoffset keeps its two fractional digits and the +01:00 offset.
		assertEquals("2020-01-02 03:04:05.12 +01:00", rows.getString(9));
		assertNull(rows.getTimestamp(10));
	    });
    }

    @Test
    void sqlVariant() throws Throwable
    {
	// The inner value takes the length, precision and scale the variant's properties give it.
	row("select cast(cast(12.345 as decimal(10,3)) as sql_variant) a, cast(cast(N'hello' as nvarchar(20)) as sql_variant) b,"
	    + " cast(cast('abc' as varchar(10)) as sql_variant) c, cast(42 as sql_variant) d,"
	    + " cast(cast(1.5 as money) as sql_variant) e, cast(cast('2020-01-02 03:04:05.123' as datetime) as sql_variant) f,"
	    + " cast(cast(0x0102 as varbinary(10)) as sql_variant) g,"
	    + " cast(cast('2020-01-02 03:04:05.1234567' as datetime2(7)) as sql_variant) h, cast(null as sql_variant) i",
	    rows -> {
		// The decimal(10,3) inside the variant keeps scale 3, and the money inside keeps scale 4
		// (1.5000), as BigDecimal equality requires.
		assertEquals(new BigDecimal("12.345"), rows.getObject(1));
		assertEquals("hello", rows.getString(2));
		assertEquals("abc", rows.getString(3));
		assertEquals(42, rows.getObject(4));
		assertEquals(new BigDecimal("1.5000"), rows.getBigDecimal(5));
		assertEquals(Timestamp.valueOf("2020-01-02 03:04:05.123"), rows.getTimestamp(6));
		assertArrayEquals(new byte[] {1, 2}, rows.getBytes(7));
		assertEquals(Timestamp.valueOf("2020-01-02 03:04:05.1234567"), rows.getTimestamp(8));
		assertNull(rows.getObject(9));
	    });
	// A sql_variant output parameter, NULL and not.
	try (Connection connection = connect(); Statement statement = connection.createStatement())
	{
	    statement.execute("create procedure variant_out @v sql_variant output, @n int as"
		+ " if @n = 0 set @v = null else set @v = cast(2.5 as decimal(5,2))");
	    try (CallableStatement call = connection.prepareCall("{call variant_out(?, ?)}"))
	    {
		// Though registered as VARCHAR, the parameter's getObject gives the variant's inner
		// decimal(5,2), 2.50, and null when @n is 0.
		call.registerOutParameter(1, Types.VARCHAR);
		call.setInt(2, 0);
		call.execute();
		assertNull(call.getObject(1));
		call.setInt(2, 1);
		call.execute();
		assertEquals(new BigDecimal("2.50"), call.getObject(1));
	    }
	}
    }

    @Test
    void conversionErrors() throws Throwable
    {
	row("select 'abc' a, cast(5000000000 as bigint) b, cast(300 as int) c", rows -> {
	    // 'abc' read as int fails with 6024 and SQLState 07006, and getTimestamp fails with the
	    // same message. 5000000000 is beyond int and 300 beyond byte (largest 127), and both fail
	    // with 6104, the first also checked for SQLState 22003.
	    SQLException notNumber = assertThrows(SQLException.class, () -> rows.getInt(1));
	    assertEquals(6024, notNumber.getErrorCode());
	    assertEquals("07006", notNumber.getSQLState());
	    assertEquals(notNumber.getMessage(), assertThrows(SQLException.class, () -> rows.getTimestamp(1)).getMessage());
	    SQLException outOfRange = assertThrows(SQLException.class, () -> rows.getInt(2));
	    assertEquals(6104, outOfRange.getErrorCode());
	    assertEquals("22003", outOfRange.getSQLState());
	    assertEquals(6104, assertThrows(SQLException.class, () -> rows.getByte(3)).getErrorCode());
	});
    }

    /** A table column of each type: its metadata, the class getObject gives, and NULL in each. */
    @Test
    void metaDataOfEveryType() throws Exception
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
	    // Ordering by c_int descending puts the 123456 row first, because SQL Server sorts NULL as
	    // the lowest value.
	    ResultSet rows = statement.executeQuery("select * from typed order by c_int desc");
	    assertTrue(rows.next());
	    // time and datetimeoffset as the driver reports them by default (fetchTimeAsTime, fetchDateTimeOffsetAsTimestamp off)
	    String[] names = {"bit", "tinyint", "smallint", "int", "bigint", "decimal", "numeric", "real", "float", "date",
		"time", "datetime2", "datetimeoffset", "nchar", "nvarchar", "nvarchar(max)", "binary", "varbinary",
		"varbinary(max)", "uniqueidentifier"};
	    // With those defaults, time and datetime2 report TIMESTAMP, datetimeoffset reports
	    // NVARCHAR and uniqueidentifier reports CHAR.
	    int[] types = {Types.BIT, Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.DECIMAL, Types.NUMERIC,
		Types.REAL, Types.FLOAT, Types.DATE, Types.TIMESTAMP, Types.TIMESTAMP, Types.NVARCHAR, Types.NCHAR,
		Types.NVARCHAR, Types.LONGNVARCHAR, Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.CHAR};
	    // Precisions for types read as text are string lengths: 23 for time(3) as "yyyy-mm-dd
	    // hh:mm:ss.fff", 27 for datetime2(7) with seven fractional digits, 34 for datetimeoffset
	    // once " +hh:mm" is added, and 36 for a GUID.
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
		// For each column, the class getObject returns must match getColumnClassName.
		assertEquals(meta.getColumnClassName(i), value.getClass().getName(), names[i - 1]);
	    }
	    assertEquals(2, meta.getScale(6));
	    // The int display size of 11 is a sign plus ten digits.
	    assertEquals(11, meta.getColumnDisplaySize(4));

	    // The second row is NULL in every column, c_int included.
	    assertTrue(rows.next());
	    for (int i = 1; i <= names.length; i++)
	    {
		assertNull(rows.getObject(i), names[i - 1]);
		assertTrue(rows.wasNull());
	    }
	    // Read by name, the NULL c_int still gives 0.
	    assertEquals(0, rows.getInt("c_int"));
	    assertFalse(rows.next());
	}
    }
}
