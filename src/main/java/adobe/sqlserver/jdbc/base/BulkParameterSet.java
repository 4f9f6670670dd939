package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.ObjectList;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Rows to load in bulk, read one after the other (nextRow) with columns numbered from 0. of()
 * makes one over the parameter rows of a batch, over a JDBC result set or over a RowSource.
 * Reading can start at row firstRow (from 1) and stops after maxRows rows.
 */
public abstract class BulkParameterSet {

	protected BaseExceptions exceptions;
	/** 0 batch rows, 1 a RowSource, 2 a JDBC result set. */
	protected int sourceType;
	protected int firstRow = 1;
	protected int maxRows = Integer.MAX_VALUE;
	protected int rowsRead;

	/**
	 * source: an ObjectList of ParameterRowSet, a java.sql.ResultSet or a RowSource.
	 */
	public static BulkParameterSet of(Object source, BaseExceptions exceptions) throws SQLException {
		if (source instanceof ObjectList) {
			return new ListResultSet((ObjectList) source, exceptions);
		}
		if (source instanceof ResultSet) {
			return new ResultSetAdapter2((ResultSet) source, exceptions);
		}
		if (source instanceof RowSource) {
			return new ResultSetAdapter((RowSource) source, exceptions);
		}
		throw exceptions.createException(6069, new String[] {String.valueOf(source)});
	}

	/** Reading starts at row (from 1) of the source. */
	public void setFirstRow(int row) {
		this.firstRow = row;
	}

	public void setMaxRows(int rows) {
		this.maxRows = rows <= 0 ? Integer.MAX_VALUE : rows;
	}

	/** Whether the rows asked for have all been read. */
	protected boolean isFinished() {
		return rowsRead >= maxRows;
	}

	public abstract int getFieldCount() throws SQLException;

	/** java.sql.Types code of column (from 0). */
	public abstract int getColumnType(int column) throws SQLException;

	public abstract boolean nextRow() throws SQLException;

	public abstract boolean isNull(int column) throws SQLException;

	public abstract BigDecimal getBigDecimal(int column) throws SQLException;

	public abstract boolean getBoolean(int column) throws SQLException;

	public abstract byte getByte(int column) throws SQLException;

	public abstract short getShort(int column) throws SQLException;

	public abstract int getInt(int column) throws SQLException;

	public abstract long getLong(int column) throws SQLException;

	public abstract String getString(int column) throws SQLException;

	public abstract double getDouble(int column) throws SQLException;

	public abstract float getFloat(int column) throws SQLException;

	public abstract byte[] getBytes(int column) throws SQLException;

	public abstract DateTimeValue getDateTime(int column) throws SQLException;

	public abstract long getChars(int column, long dataIndex, char[] buffer, int offset, int length) throws SQLException;

	/** Part of a binary value from dataIndex (from 0); with a null buffer, the value's length. */
	public abstract long getBytes(int column, long dataIndex, byte[] buffer, int offset, int length) throws SQLException;

	public abstract Reader getCharacterStream(int column) throws SQLException;

	public abstract String getColumnTypeName(int column) throws SQLException;

	public abstract String getColumnName(int column) throws SQLException;

	public String getColumnLabel(int column) throws SQLException {
		return getColumnName(column);
	}

	/** Java name of the encoding of a character column; null when the source does not tell. */
	public String getColumnEncoding(int column) throws SQLException {
		return null;
	}

	public boolean isNullable(int column) throws SQLException {
		return true;
	}

	/** 0 when the source does not tell. */
	public int getPrecision(int column) throws SQLException {
		return 0;
	}

	public short getShortPrecision(int column) throws SQLException {
		return (short) getPrecision(column);
	}

	public short getScale(int column) throws SQLException {
		return 0;
	}

	public int getIntValue(int column) throws SQLException {
		return getInt(column);
	}

	public short getSmallValue(int column) throws SQLException {
		return getShort(column);
	}

	public short getTinyValue(int column) throws SQLException {
		return getShort(column);
	}

	/** Whether the value last read from column was NULL. */
	public boolean wasNull(int column) throws SQLException {
		return isNull(column);
	}

	public long getBinaryStream(int column, long offset, byte[] buffer, int start, int length) throws SQLException {
		return getBytes(column, offset, buffer, start, length);
	}

	public long getBytesForChar(int column, long dataIndex, byte[] buffer, int offset, int length) throws SQLException {
		throw exceptions.createException(6174, new String[] {"getBytesForChar"});
	}

	public boolean isDefined(int column) throws SQLException {
		return column >= 0 && column < getFieldCount();
	}
}
