/*
 * Serves the ColumnData rows of a RowBuffer through ResultSetBase. Position counts rows from 1,
 * with 0 meaning before the first row, and rowCount is taken from the buffer's size at
 * construction. getColumnValue turns one field of the current row into a typed BaseData from
 * dataFactory. Columns 1-15 follow the ColumnData fields in declaration order, column 18 reads
 * secondNumber, and columns 16 and 17 are always null integers.
 */
package adobe.sqlserver.jdbc.base;

import java.sql.SQLException;

/*
 * A cursor over the rows held in a RowBuffer.
 */
public class RowCursor extends ResultSetBase
{
	private static String footprint = "$Revision$";

	private RowBuffer rows;

	public RowCursor (RowBuffer rows)
	{
		this.rows = rows;
		position = 0;		// internal cursor position
		rowCount = rows.rowCount ();
	}

	/**
	 * Does nothing; the buffer is left as it is.
	 */
	@Override
	public void close () throws SQLException
	{
		return;
	}

	@Override
	public int getResultKind ()
	{
		return 2;
	}

	@Override
	public BaseData getColumnValue (int column, int ordinal) throws SQLException
	{
		// Position 1 maps to index 0, so a row must be current, because position 0 has no row.
		ColumnData row = rows.getRow (position - 1);
		BaseData data = null;

		switch (column)
		{
			case 1:
				data = dataFactory.newStringData ();
				data.setString (row.firstText);
				break;

			case 2:
				data = dataFactory.newShortData ();
				data.setValue (row.firstCode);
				break;

			case 3:
				data = dataFactory.newIntegerData ();
				data.setValue (row.firstNumber);
				break;

			case 4:
				data = dataFactory.newStringData ();
				data.setString (row.secondText);
				break;

			case 5:
				data = dataFactory.newStringData ();
				data.setString (row.thirdText);
				break;

			case 6:
				data = dataFactory.newStringData ();
				data.setString (row.fourthText);
				break;

			case 7:
				data = dataFactory.newShortData ();
				data.setValue (row.secondCode);
				break;

			case 8:
				data = dataFactory.newBooleanData ();
				data.setValue (row.firstFlag);
				break;

			case 9:
				data = dataFactory.newShortData ();
				data.setValue (row.thirdCode);
				break;

			case 10:
				data = dataFactory.newBooleanData ();
				data.setValue (row.secondFlag);
				break;

			case 11:
				data = dataFactory.newBooleanData ();
				data.setValue (row.thirdFlag);
				break;

			case 12:
				data = dataFactory.newBooleanData ();
				data.setValue (row.fourthFlag);
				break;

			case 13:
				data = dataFactory.newStringData ();
				data.setString (row.fifthText);
				break;

			case 14:
				data = dataFactory.newShortData ();
				data.setValue (row.fourthCode);
				break;

			case 15:
				data = dataFactory.newShortData ();
				data.setValue (row.fifthCode);
				break;

			case 16:
			case 17:
				data = dataFactory.newIntegerData ();
				data.setNullValue ();
				break;

			case 18:
				data = dataFactory.newIntegerData ();
				data.setValue (row.secondNumber);
				break;

			// Any other column number returns null rather than a data object.
			default:
				break;
		}

		return data;
	}	// RowCursor.fetchColumn


}	// end class RowCursor
