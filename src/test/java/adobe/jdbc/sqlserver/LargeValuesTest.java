/*
 * Checks that large character and binary values survive the round trip through PLP and
 * text-pointer columns. They are read back through Clob, Blob and streams and are also sent from
 * stream parameters. The static block builds the shared data once: a 5000-character text of
 * counting numbers and a 10000-byte pattern. Most tests connect with a tiny long-data cache so
 * values spill to disk. One turns the cache off to read rows straight off the wire, and one uses 4
 * KB packets to check a stream shorter than declared.
 */
package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Large values: nvarchar(max)/varbinary(max) come as PLP, text/ntext/image behind a text pointer.
 * The long-data cache is 1 KB, less than the least block (1024 chars, 2 KB), so of each 5000-char value
 * 1024 chars stay in memory and the rest goes to the temp file.
 */
class LargeValuesTest extends StandInTestBase
{
    /**
     * TEXT is "0 1 2 ..." cut to exactly 5000 characters, all ASCII, so it fits text columns and
     * ASCII streams unchanged.
     */
    private static final String TEXT;
    private static final byte[] BYTES = new byte[10000];
    static
    {
	StringBuilder text = new StringBuilder();
	// The loop runs until at least 5000 characters are built, and the substring then trims any
	// overshoot of the last number.
	for (int i = 0; text.length() < 5000; i++)
	{
	    text.append(i).append(' ');
	}
	TEXT = text.substring(0, 5000);
	for (int i = 0; i < BYTES.length; i++)
	{
	    // Values are i*31 mod 251, so they fall in 0 to 250 and the pattern repeats every 251
	    // bytes; the cast wraps those above 127 to negatives.
	    BYTES[i] = (byte) (i * 31 % 251);
	}
    }

    private static Connection connectSmallCache() throws SQLException
    {
	// The option value 1 gives the 1 KB cache described above.
	return DriverManager.getConnection(url(";longDataCacheSize=1"));
    }

    private static String read(Reader reader) throws IOException
    {
	StringBuilder text = new StringBuilder();
	// Reads one char at a time until read returns -1, so it drains whatever the reader yields
	// without being given a length.
	for (int c; (c = reader.read()) != -1;)
	{
	    text.append((char) c);
	}
	return text.toString();
    }

    @Test
    void clobsReadBackBeyondTheCache() throws Exception
    {
	// One extra non-Latin character makes ntext hold text beyond ASCII and brings its length to
	// 5001.
	String national = TEXT + "\u0416";
	try (Connection connection = connectSmallCache(); Statement statement = connection.createStatement())
	{
	    statement.execute("create table clobs(id int, m nvarchar(max), t text, n ntext)");
	    try (PreparedStatement insert = connection.prepareStatement("insert into clobs values(?, ?, ?, ?)"))
	    {
		insert.setInt(1, 1);
		insert.setString(2, TEXT);
		insert.setString(3, TEXT);
		insert.setString(4, national);
		insert.executeUpdate();
		insert.setInt(1, 2);
		insert.setNull(2, java.sql.Types.LONGNVARCHAR);
		insert.setNull(3, java.sql.Types.LONGVARCHAR);
		insert.setNull(4, java.sql.Types.LONGNVARCHAR);
		insert.executeUpdate();
	    }
	    try (ResultSet rows = statement.executeQuery("select m, t, n from clobs order by id"))
	    {
		assertTrue(rows.next());
		for (int column = 1; column <= 3; column++)
		{
		    String expected = column == 3 ? national : TEXT;
		    Clob clob = rows.getClob(column);
		    assertEquals(expected.length(), clob.length());
		    // getSubString is 1-based and stops at the end of the value, so asking for 20 from
		    // 4991 yields the last 10 characters, or 11 for the ntext value.
		    assertEquals(expected.substring(4990), clob.getSubString(4991, 20));
		    // " 1000 " first occurs at 0-based index 3889, so position reports 3890, and a search
		    // starting at 4000 passes it and finds nothing.
		    assertEquals(TEXT.indexOf(" 1000 ") + 1, clob.position(" 1000 ", 1));
		    assertEquals(-1, clob.position(" 1000 ", 4000));
		    // Cut within the part that went to the temp file; what is left reads back whole.
		    clob.truncate(3000);
		    assertEquals(3000, clob.length());
		    assertEquals(TEXT.substring(0, 3000), read(clob.getCharacterStream()));
		}
		assertTrue(rows.next());
		// The second row holds NULL in all three columns, and each getter maps it to null.
		assertNull(rows.getClob(1));
		assertNull(rows.getString(2));
		assertNull(rows.getCharacterStream(3));
	    }
	    try (ResultSet rows = statement.executeQuery("select m, t, n from clobs where id = 1"))
	    {
		assertTrue(rows.next());
		assertEquals(TEXT, read(rows.getCharacterStream(1)));
		// The ASCII stream's bytes decode back to TEXT because TEXT holds only digits and spaces.
		assertEquals(TEXT, new String(rows.getAsciiStream(2).readAllBytes(), StandardCharsets.US_ASCII));
		assertEquals(national, rows.getString(3));
	    }
	}
    }

    @Test
    void blobsAndBinaryStreamsReadBackAndOutliveTheirRow() throws Exception
    {
	try (Connection connection = connectSmallCache(); Statement statement = connection.createStatement())
	{
	    statement.execute("create table blobs(id int, v varbinary(max), i image)");
	    try (PreparedStatement insert = connection.prepareStatement("insert into blobs values(?, ?, ?)"))
	    {
		insert.setInt(1, 1);
		insert.setBytes(2, BYTES);
		insert.setBytes(3, BYTES);
		insert.executeUpdate();
		insert.setInt(1, 2);
		insert.setBytes(2, new byte[] {1, 2});
		insert.setNull(3, java.sql.Types.LONGVARBINARY);
		insert.executeUpdate();
	    }
	    try (ResultSet rows = statement.executeQuery("select v, i from blobs order by id"))
	    {
		assertTrue(rows.next());
		// Both blobs are taken before moving to the next row, so reading them afterwards checks
		// that they no longer depend on the current row.
		Blob[] blobs = {rows.getBlob(1), rows.getBlob(2)};
		assertTrue(rows.next());
		// getString on a binary column gives two hex digits per byte.
		assertEquals("0102", rows.getString(1));
		assertArrayEquals(new byte[] {1, 2}, rows.getBinaryStream(1).readAllBytes());
		assertNull(rows.getBlob(2));
		for (Blob blob : blobs)
		{
		    assertEquals(BYTES.length, blob.length());
		    assertArrayEquals(Arrays.copyOfRange(BYTES, 9000, 10000), blob.getBytes(9001, 1000));
		    // Bytes 7000 to 7002 repeat every 251 positions and 7000 mod 251 is 223, so the first
		    // match is at 1-based 224.
		    assertEquals(7000 % 251 + 1, blob.position(Arrays.copyOfRange(BYTES, 7000, 7003), 1));
		    assertArrayEquals(BYTES, blob.getBinaryStream().readAllBytes());
		}
	    }
	}
    }

    @Test
    void streamParametersSendTheirDeclaredLength() throws Exception
    {
	// Rows read straight off the stream, in column order
	try (Connection connection = DriverManager.getConnection(url(";longDataCacheSize=-1"));
	    Statement statement = connection.createStatement())
	{
	    statement.execute("create table streams(id int, m nvarchar(max), t text, n ntext, v varbinary(max), i image)");
	    try (PreparedStatement insert = connection.prepareStatement("insert into streams values(?, ?, ?, ?, ?, ?)"))
	    {
		// Large (sent as PLP) and small values; a stream longer than declared gives its first chars.
		for (int length : new int[] {4500, 3})
		{
		    insert.setInt(1, length);
		    insert.setCharacterStream(2, new StringReader(TEXT), length);
		    insert.setAsciiStream(3, new ByteArrayInputStream(TEXT.getBytes(StandardCharsets.US_ASCII)), length);
		    insert.setCharacterStream(4, new StringReader(TEXT), length);
		    // Binary streams are declared at twice the char length, 9000 and 6 bytes, both shorter
		    // than the 10000 available.
		    insert.setBinaryStream(5, new ByteArrayInputStream(BYTES), 2 * length);
		    insert.setBinaryStream(6, new ByteArrayInputStream(BYTES), 2 * length);
		    assertEquals(1, insert.executeUpdate());
		}
	    }
	    // Ordering by id desc returns the 4500 row before the 3 row, matching the loop below.
	    try (ResultSet rows = statement.executeQuery("select id, m, t, n, v, i from streams order by id desc"))
	    {
		for (int length : new int[] {4500, 3})
		{
		    assertTrue(rows.next());
		    assertEquals(length, rows.getInt(1));
		    for (int column = 2; column <= 4; column++)
		    {
			assertEquals(TEXT.substring(0, length), rows.getString(column));
		    }
		    assertArrayEquals(Arrays.copyOf(BYTES, 2 * length), rows.getBytes(5));
		    assertArrayEquals(Arrays.copyOf(BYTES, 2 * length), rows.getBytes(6));
		    // Once column 6 has been read, going back to column 1 fails with 6102, since the row
		    // is consumed in column order.
		    assertEquals(6102, assertThrows(SQLException.class, () -> rows.getInt(1)).getErrorCode());
		}
	    }
	}
    }

    @Test
    void streamShorterThanDeclaredGivesItsErrorAndTheConnectionGoesOn() throws Exception
    {
	// 4 KB packets: those of the large value before the reader are sent when the reader ends early.
	try (Connection connection = DriverManager.getConnection(url(";packetSize=8"));
	    Statement statement = connection.createStatement())
	{
	    statement.execute("create table short_streams(v varbinary(max), m nvarchar(max))");
	    try (PreparedStatement insert = connection.prepareStatement("insert into short_streams values(?, ?)"))
	    {
		insert.setBytes(1, BYTES);
		// The reader holds 5000 characters against a declared 5001, so it ends one short.
		insert.setCharacterStream(2, new StringReader(TEXT), TEXT.length() + 1);
		SQLException e = assertThrows(SQLException.class, insert::executeUpdate);
		assertTrue(e.getMessage().endsWith("The stream length does not match the declared length."), e.getMessage());

		// The byte stream holds 3 bytes against a declared 5, so the second insert fails the same
		// way.
		insert.setBinaryStream(1, new ByteArrayInputStream(new byte[3]), 5);
		insert.setString(2, "x");
		e = assertThrows(SQLException.class, insert::executeUpdate);
		assertTrue(e.getMessage().endsWith("The stream length does not match the declared length."), e.getMessage());
	    }
	    try (ResultSet rows = statement.executeQuery("select count(*) from short_streams"))
	    {
		assertTrue(rows.next());
		// Neither failing insert left a row, and this query shows that the connection still works.
		assertEquals(0, rows.getInt(1));
	    }
	}
    }
}
