package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class DriverConnectTest extends StandInTestBase
{
    @Test
    void connectsAndReadsOneRow() throws Exception
    {
	try (Connection connection = connect(); Statement statement = connection.createStatement();
	    ResultSet rows = statement.executeQuery("select 1 + 1 as two"))
	{
	    assertTrue(rows.next());
	    assertEquals(2, rows.getInt("two"));
	    assertFalse(rows.next());
	}
    }
}
