/*
 * Checks that JDBC escape syntax is translated before SQL reaches the server, in plain statements,
 * in prepared statements and through nativeSQL. Date, time and timestamp literals, scalar
 * functions, outer joins, LIKE escape characters and procedure calls are each run and their
 * results compared. Malformed escapes must fail with SQL state 42000 before anything is sent.
 */
package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class EscapeTest extends StandInTestBase
{
    @Test
    void escapesRunInStatementsAndPreparedStatements() throws Exception
    {
	try (Connection connection = connect(); Statement statement = connection.createStatement())
	{
	    statement.execute("create table t(id int, s nvarchar(20), d date, tm time, ts datetime2)");
	    statement.execute("insert into t values (7, 'a%c', {d '2024-02-29'}, {t '13:14:15'}, {ts '2024-02-29 13:14:15.123'})");
	    statement.execute("create procedure twice @a int as select @a * 10 as x");
	    try (ResultSet rows = statement.executeQuery("select t.d, t.tm, t.ts, {fn UCASE(t.s)}, {fn CONVERT(t.id, SQL_VARCHAR)},"
		+ " {fn TIMESTAMPADD(SQL_TSI_DAY, 1, t.d)} from {oj t left outer join t u on t.id = u.id}"
		+ " where t.d = {d '2024-02-29'} and t.ts = {ts '2024-02-29 13:14:15.123'} and t.s like 'a!%c' {escape '!'}"))
	    {
		assertTrue(rows.next());
		assertEquals(Date.valueOf("2024-02-29"), rows.getDate(1));
		assertEquals(Time.valueOf("13:14:15"), rows.getTime(2));
		assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.123"), rows.getTimestamp(3));
		assertEquals("A%C", rows.getString(4));
		assertEquals("7", rows.getString(5));
		// TIMESTAMPADD adds one day to the leap day 2024-02-29, giving 2024-03-01.
		assertEquals(Date.valueOf("2024-03-01"), rows.getDate(6));
	    }
	    try (ResultSet rows = statement.executeQuery("{call twice(4)}"))
	    {
		assertTrue(rows.next());
		// The procedure multiplies its argument by 10, so 4 comes back as 40.
		assertEquals(40, rows.getInt(1));
	    }
	    try (PreparedStatement prepared = connection.prepareStatement(
		"select {fn CONVERT(?, SQL_INTEGER)} + 1 from t where d < {d '2030-01-01'}"))
	    {
		// The parameter is converted on the server, so "41" becomes 41 and the query returns 42.
		prepared.setString(1, "41");
		try (ResultSet rows = prepared.executeQuery())
		{
		    assertTrue(rows.next());
		    assertEquals(42, rows.getInt(1));
		}
	    }
	    // {? = call ...} through a CallableStatement: PreparedCallableBatchTest
	    assertEquals("EXEC ? = twice ?, ?", connection.nativeSQL("{? = call twice(?, ?)}"));
	}
    }

    @Test
    void malformedEscapeIsRefusedBeforeItIsSent() throws Exception
    {
	try (Connection connection = connect(); Statement statement = connection.createStatement())
	{
	    SQLException e = assertThrows(SQLException.class, () -> statement.executeQuery("select {d '2024-2-1'}"));
	    assertEquals("42000", e.getSQLState());
	    // The month and day lack leading zeros, so the literal is refused; position 8 is the
	    // 1-based offset of the opening brace after the 7 characters of "select ".
	    assertTrue(e.getMessage().contains("{d '2024-2-1'}") && e.getMessage().contains("position 8"), e.getMessage());
	    // The fn escape is never closed, so the error comes at prepare time, not at execution.
	    e = assertThrows(SQLException.class, () -> connection.prepareStatement("select {fn ucase(?) from t"));
	    assertEquals("42000", e.getSQLState());
	}
    }
}
