/*
 * Tests BlockCharStorage and SearchingClob, each built with a BaseExceptions over
 * BaseLocalMessages. A write at a negative offset is refused with a specific SQLException, and
 * position searches the stored value for a pattern from a 1-based start.
 */
package adobe.sqlserver.jdbc.base;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class CharStorageTest
{
    private final BaseExceptions exceptions = new BaseExceptions(new BaseLocalMessages(), false);

    /**
     * Builds a repeatable text: char i is 'a' plus (i*7 + i/26) mod 26, so i=0 gives a and i=1
     * gives h; each char at i%1000 == 999 is raised by 0x400, out of the a-z range.
     */
    private static char[] text(int length)
    {
	char[] chars = new char[length];
	for (int i = 0; i < length; i++)
	{
	    chars[i] = (char) ('a' + (i * 7 + i / 26) % 26 + ((i % 1000 == 999) ? 0x400 : 0));
	}
	return chars;
    }

    @Test
    void writeAtANegativeOffsetIsRefused() throws SQLException
    {
	BlockCharStorage storage = new BlockCharStorage(exceptions);
	SQLException e = assertThrows(SQLException.class, () -> storage.writeChars(-1, new char[1], 0, 1));
	assertEquals(6069, e.getErrorCode());
	assertEquals("Invalid argument: offset.", e.getMessage());
	assertEquals("HY024", e.getSQLState());
    }

    @Test
    void searchingClobFindsPatternsFromTheStartPosition() throws SQLException
    {
	BlockCharStorage storage = new BlockCharStorage(2, 1, exceptions);
	char[] value = text(4000);
	storage.write(1, value, 0, value.length);
	String tail = "abcabcabd";
	storage.write(4001, tail.toCharArray(), 0, tail.length());
	SearchingClob clob = new SearchingClob(storage, exceptions);

	// The tail at 4001 reads abcabcabd, so abcabd first matches at 4004, after a partial match
	// from 4001 fails at its sixth char.
	assertEquals(4004, clob.position("abcabd", 1));
	assertEquals(-1, clob.position("abcabd", 4005));
	assertEquals(4009, clob.position("d", 4001));
	assertEquals(2501, clob.position(new String(value, 2500, 30), 2000));
    }
}
