/*
 * Presents a RowSource wherever a BulkParameterSet is expected. Almost every getter forwards to
 * the matching RowSource method with the same column number. nextRow adds paging over the source
 * using the inherited firstRow, maxRows and rowsRead counters. getBytes sizes its array with a
 * probing read before copying.
 */
package adobe.sqlserver.jdbc.base;

import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.SQLException;

class ResultSetAdapter extends BulkParameterSet
{
	RowSource source;

	/**
	 * exceptions and sourceType are inherited fields that are filled in here; for this adapter,
	 * sourceType is 1.
	 */
	ResultSetAdapter (RowSource source, BaseExceptions be)
	{
		this.source = source;
		this.exceptions = be;

		sourceType = 1;
	}

	@Override
	public int getFieldCount () throws SQLException
	{
		return source.getFieldCount ();
	}

	@Override
	public int getColumnType (int column) throws SQLException
	{
		return source.columnType (column);
	}

	/**
	 * Always returns null; no type name is taken from the source.
	 */
	@Override
	public String getColumnTypeName (int column) throws SQLException
	{
		return null;
	}

	@Override
	public String getColumnName (int column) throws SQLException
	{
		return source.columnName (column);
	}

	@Override
	public String getColumnLabel (int column) throws SQLException
	{
		return source.columnLabel (column);
	}

	@Override
	public boolean isNull (int column) throws SQLException
	{
		return source.isColumnNull (column);
	}

	@Override
	public int getIntValue (int column) throws SQLException
	{
		return source.intValue (column);
	}

	@Override
	public short getSmallValue (int column) throws SQLException
	{
		return source.smallValue (column);
	}

	@Override
	public short getTinyValue (int column) throws SQLException
	{
		return source.tinyValue (column);
	}

	/**
	 * On the first call, while rowsRead is still 0, it fetches and discards the rows before
	 * firstRow; for example, firstRow 3 skips two rows. It then returns false once isFinished
	 * holds or maxRows rows have been counted, and otherwise counts a row only when the source
	 * actually fetched one.
	 */
	@Override
	public boolean nextRow () throws SQLException
	{
		// on the first call skip the rows before the first wanted row
		if (rowsRead == 0)
		{
			if (firstRow > 1)
				for (int i = 1; i < firstRow; i++)
					source.fetchRow ();
		}
		if (isFinished ())
			return false;
		if (rowsRead < maxRows)
		{
			if (source.fetchRow ())
			{
				rowsRead++;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean wasNull (int column) throws SQLException
	{
		return source.columnWasNull (column);
	}

	@Override
	public BigDecimal getBigDecimal (int column) throws SQLException
	{
		return source.bigDecimalValue (column);
	}

	@Override
	public boolean getBoolean (int column) throws SQLException
	{
		return source.getBoolean (column);
	}

	@Override
	public byte getByte (int column) throws SQLException
	{
		return source.getByte (column);
	}

	@Override
	public short getShort (int column) throws SQLException
	{
		return source.shortValue (column);
	}

	@Override
	public int getInt (int column) throws SQLException
	{
		return source.integerValue (column);
	}

	@Override
	public long getLong (int column) throws SQLException
	{
		return source.longValue (column);
	}

	@Override
	public String getString (int column) throws SQLException
	{
		return source.getString (column);
	}

	@Override
	public long getChars (int column, long inputOffset, char [] outputBuffer, int outputOffset, int length) throws SQLException
	{
		return source.readChars (column, inputOffset, outputBuffer,outputOffset, length);
	}

	@Override
	public double getDouble (int column) throws SQLException
	{
		return source.getDouble (column);
	}

	@Override
	public float getFloat (int column) throws SQLException
	{
		return source.getFloat (column);
	}

	/**
	 * The first readBytes call, with a null buffer and length 0, supplies the value's total
	 * length, and an array of that size is filled by a second read. A zero length skips the second
	 * read and yields an empty array, not null.
	 */
	@Override
	public byte[] getBytes (int column) throws SQLException
	{
		int size = (int) source.readBytes (column, 0, (byte []) null, 0, 0);
		byte [] buffer = new byte[size];
		if (size > 0)
			source.readBytes (column, 0, buffer, 0, size);
		return buffer;
	}

	@Override
	public DateTimeValue getDateTime (int column) throws SQLException
	{
		return source.dateTimeValue (column);
	}

	/**
	 * Reads the whole string from the source up front and wraps it in a StringReader.
	 */
	@Override
	public Reader getCharacterStream (int column) throws SQLException
	{
		return new StringReader (source.getString (column));
	}

	@Override
	public long getBytes (int column, long offset, byte [] buffer, int start, int length) throws SQLException
	{
		return source.readBytes (column, offset, buffer, start, length);
	}

	@Override
	public long getBinaryStream (int column, long offset, byte [] buffer, int start, int length) throws SQLException
	{
		return source.readBinaryStream (column, offset, buffer, start, length);
	}

	@Override
	public boolean isDefined (int column) throws SQLException
	{
		return source.isColumnDefined (column);
	}

}	// end class ResultSetAdapter
