/*
 * Checks that the driver's DatabaseMetaData calls describe objects the test itself creates: a
 * parent table, a child table with an identity key and a foreign key, and a procedure with an
 * output parameter. One connection builds the schema and then queries tables, columns, keys,
 * procedures, procedure columns and type info in turn. A second connection, opened with
 * JDBCBehavior=0, rereads the procedure list to check the older naming. The procedure made on the
 * first connection must still exist when the second one looks for it.
 */
package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class DatabaseMetaDataTest extends StandInTestBase
{
    @Test
    void catalogCallsDescribeWhatTheTestMade() throws Exception
    {
	try (Connection connection = connect(); Statement statement = connection.createStatement())
	{
	    statement.execute("create table parent(id int primary key, name nvarchar(20) not null, note nvarchar(max))");
	    statement.execute("create table child(cid int identity primary key, pid int references parent(id) on delete set default)");
	    statement.execute("create procedure addOne @a int, @b int = 0 output as set @b = @a + 1");
	    DatabaseMetaData meta = connection.getMetaData();
	    assertEquals("sa", meta.getUserName());
	    assertEquals("dbo", connection.getSchema());

	    // The pattern par% matches parent but not child, so exactly one row is expected, and its
	    // catalog is the test database.
	    try (ResultSet rows = meta.getTables(null, "dbo", "par%", new String[] { "TABLE" }))
	    {
		assertTrue(rows.next());
		assertEquals(database, rows.getString("TABLE_CAT"));
		assertEquals("parent", rows.getString("TABLE_NAME"));
		assertEquals("TABLE", rows.getString("TABLE_TYPE"));
		assertNull(rows.getString("REF_GENERATION"));
		assertFalse(rows.next());
	    }
	    // A null column pattern returns every column of parent in declared order: id, name, then
	    // note.
	    try (ResultSet rows = meta.getColumns(null, null, "parent", null))
	    {
		assertTrue(rows.next());
		assertEquals("id", rows.getString("COLUMN_NAME"));
		assertEquals(Types.INTEGER, rows.getInt("DATA_TYPE"));
		assertTrue(rows.next());
		assertEquals(Types.NVARCHAR, rows.getInt("DATA_TYPE"));
		assertEquals(20, rows.getInt("COLUMN_SIZE"));
		assertEquals("NO", rows.getString("IS_NULLABLE"));
		assertTrue(rows.next());
		// note is nvarchar(max), so it is reported as LONGNVARCHAR with its octet length at
		// Integer.MAX_VALUE rather than a declared size.
		assertEquals(Types.LONGNVARCHAR, rows.getInt("DATA_TYPE"));
		assertEquals("nvarchar(max)", rows.getString("TYPE_NAME"));
		assertEquals(Integer.MAX_VALUE, rows.getInt("CHAR_OCTET_LENGTH"));
		assertEquals("NO", rows.getString("IS_AUTOINCREMENT"));
		assertFalse(rows.next());
	    }
	    // cid is declared identity, which is what turns IS_AUTOINCREMENT to YES.
	    try (ResultSet rows = meta.getColumns(null, null, "child", "cid"))
	    {
		assertTrue(rows.next());
		assertEquals("YES", rows.getString("IS_AUTOINCREMENT"));
	    }
	    try (ResultSet rows = meta.getPrimaryKeys(null, null, "parent"))
	    {
		assertTrue(rows.next());
		assertEquals("id", rows.getString("COLUMN_NAME"));
		assertEquals(1, rows.getShort("KEY_SEQ"));
		assertFalse(rows.next());
	    }
	    try (ResultSet rows = meta.getImportedKeys(null, null, "child"))
	    {
		assertTrue(rows.next());
		assertEquals("parent", rows.getString("PKTABLE_NAME"));
		assertEquals("pid", rows.getString("FKCOLUMN_NAME"));
		// No on update clause was given, so the update rule is no action, while the delete rule
		// follows on delete set default.
		assertEquals(DatabaseMetaData.importedKeyNoAction, rows.getInt("UPDATE_RULE"));
		assertEquals(DatabaseMetaData.importedKeySetDefault, rows.getInt("DELETE_RULE"));
		assertFalse(rows.next());
	    }
	    try (ResultSet rows = meta.getProcedures(null, null, "addOne"))
	    {
		assertTrue(rows.next());
		// Under the default behaviour, procedure names carry the group number suffix ;1.
		assertEquals("addOne;1", rows.getString("PROCEDURE_NAME"));
		assertEquals("addOne;1", rows.getString("SPECIFIC_NAME"));
		assertFalse(rows.next());
	    }
	    try (ResultSet rows = meta.getProcedureColumns(null, null, "addOne", "@b"))
	    {
		assertTrue(rows.next());
		// @b is declared output, so it is reported as in-out rather than out.
		assertEquals(DatabaseMetaData.procedureColumnInOut, rows.getInt("COLUMN_TYPE"));
		assertEquals(Types.INTEGER, rows.getInt("DATA_TYPE"));
		assertEquals("int", rows.getString("TYPE_NAME"));
	    }
	    try (ResultSet rows = meta.getTypeInfo())
	    {
		// last starts at Integer.MIN_VALUE, so the first row always passes the ordering check.
		int last = Integer.MIN_VALUE;
		boolean intSeen = false;
		while (rows.next())
		{
		    assertTrue(rows.getInt("DATA_TYPE") >= last); // in the order of the JDBC type codes
		    last = rows.getInt("DATA_TYPE");
		    // intSeen turns true only if some row pairs the type name int with Types.INTEGER.
		    intSeen |= rows.getString("TYPE_NAME").equals("int") && last == Types.INTEGER;
		}
		assertTrue(intSeen);
	    }
	}
	// JDBC 3.0 behaviour drops the procedure's number from its name
	try (Connection connection = DriverManager.getConnection(url(";JDBCBehavior=0"));
	    ResultSet rows = connection.getMetaData().getProcedures(null, null, "addOne"))
	{
	    assertTrue(rows.next());
	    assertEquals("addOne", rows.getString("PROCEDURE_NAME"));
	}
    }
}
