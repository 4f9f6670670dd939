/*
 * Holds ColumnData rows in insertion order for RowCursor, which reads row n at index n - 1.
 */
package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.ObjectList;

public class RowBuffer
{

	private static String footprint = "$Revision$";

	ObjectList list = new ObjectList ();

	public void addRow (ColumnData row)
	{
		list.add (row);
	}

	public ColumnData getRow (int index)
	{
		return (ColumnData) list.get (index);
	}

	public int rowCount ()
	{
		return list.size ();
	}

	/**
	 * Replaces the item at index and returns the one it displaced.
	 */
	public Object set (int index, Object item)
	{
		Object old = list.get (index);
		list.set (index, item);
		return old;
	}

}
