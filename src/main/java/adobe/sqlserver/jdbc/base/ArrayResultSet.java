/*
 * Presents an array as a result set, one element per row, with fixed result kind, cursor type and
 * concurrency codes.
 */
package adobe.sqlserver.jdbc.base;

import java.sql.SQLException;

public class ArrayResultSet extends ResultSetBase
{
	private static String footprint = "$Revision$";

	private Object[] rows;

	private int position;

	public ArrayResultSet(Object[] rows, int position, AbstractConnection connection)
	{
		this.rows = rows;
		this.position = position;
		super.position = 0;
		this.rowCount = this.rows.length;
		this.dataFactory = connection;
	}

	public int getResultKind()
	{
		return 2;
	}

	/**
	 * The base position starts at 0 and row n reads rows[n - 1], so a read before any advance
	 * indexes -1 and throws.
	 */
	public BaseData getColumnValue(int columnIndex, int sqlType) throws SQLException
	{
		// each row holds a single value
		return (BaseData)this.rows[super.position - 1];
	}

	public int getCursorType()
	{
		return 1004;
	}

	public int getConcurrency()
	{
		return 1007;
	}
}
