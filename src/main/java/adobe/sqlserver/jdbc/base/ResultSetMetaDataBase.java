/*
 * Answers JDBC column metadata by finding the column's ResultColumnMeta in the
 * ResultSetDescription given at init, then reading a field or a derived getter. Every per-column
 * method passes through one bounds check against the visible column count. String answers turn
 * null into an empty string.
 */
package adobe.sqlserver.jdbc.base;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * ResultSetMetaData over the column descriptions of a result (ResultSetDescription).
 */
public class ResultSetMetaDataBase implements ResultSetMetaData {

	private ResultSetDescription columns;
	private BaseExceptions exceptions;

	/** For creation by class name; initResultSetMetaData must follow. */
	public ResultSetMetaDataBase() {
	}

	public ResultSetMetaDataBase(Object base, BaseExceptions exceptions) {
		initResultSetMetaData(base, exceptions);
	}

	/** base is the ResultSetDescription of the result. */
	public void initResultSetMetaData(Object base, BaseExceptions exceptions) {
		// A base that is not a ResultSetDescription fails with ClassCastException here rather than
		// at first use.
		this.columns = (ResultSetDescription) base;
		this.exceptions = exceptions;
	}

	private ResultColumnMeta column(int column) throws SQLException {
		// The check uses the visible count (mode 1), so hidden columns are refused with 6110. With
		// 3 visible and 1 hidden column, column 4 throws even though getColumn(4) would return it.
		if (column < 1 || column > columns.getColumnCount(1)) {
			throw exceptions.createException(6110, new String[] {String.valueOf(column)});
		}
		return columns.getColumn(column);
	}

	private static String text(String value) {
		// A column with no table, schema or catalog name reports "" instead of null.
		return value == null ? "" : value;
	}

	public int getColumnCount() throws SQLException {
		return columns.getColumnCount(1);
	}

	public boolean isAutoIncrement(int column) throws SQLException {
		return column(column).autoIncrement;
	}

	public boolean isCaseSensitive(int column) throws SQLException {
		return column(column).caseSensitive;
	}

	public boolean isSearchable(int column) throws SQLException {
		// Only searchable 0 gives false; any of 1 to 4 gives true.
		return column(column).searchable != 0;
	}

	public boolean isCurrency(int column) throws SQLException {
		return column(column).currency;
	}

	public int isNullable(int column) throws SQLException {
		return column(column).nullable;
	}

	public boolean isSigned(int column) throws SQLException {
		return column(column).signed;
	}

	public int getColumnDisplaySize(int column) throws SQLException {
		// A stored 0 falls back to the type's fixed width: INTEGER gives 11, which is 10 digits
		// plus the sign.
		return column(column).getDisplaySize();
	}

	public String getColumnLabel(int column) throws SQLException {
		// getLabel falls back to the name; when both are null the label is "".
		return text(column(column).getLabel());
	}

	public String getColumnName(int column) throws SQLException {
		return text(column(column).name);
	}

	public String getSchemaName(int column) throws SQLException {
		return text(column(column).schemaName);
	}

	public int getPrecision(int column) throws SQLException {
		// A stored 0 falls back to the type's digit count, e.g. 7 for REAL.
		return column(column).getPrecision();
	}

	public int getScale(int column) throws SQLException {
		return column(column).getScale();
	}

	public String getTableName(int column) throws SQLException {
		return text(column(column).tableName);
	}

	public String getCatalogName(int column) throws SQLException {
		return text(column(column).catalogName);
	}

	public int getColumnType(int column) throws SQLException {
		return column(column).getType();
	}

	public String getColumnTypeName(int column) throws SQLException {
		return text(column(column).getTypeName());
	}

	public boolean isReadOnly(int column) throws SQLException {
		return column(column).readOnly;
	}

	public boolean isWritable(int column) throws SQLException {
		return column(column).writable;
	}

	public boolean isDefinitelyWritable(int column) throws SQLException {
		return column(column).definitelyWritable;
	}

	public String getColumnClassName(int column) throws SQLException {
		return column(column).getClassName();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Only a type this object already is can be unwrapped. Any other type raises 6069 with the
		// requested class name, where isWrapperFor returns false instead.
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw exceptions.createException(6069, new String[] {iface.getName()});
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
