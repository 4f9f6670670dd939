package adobe.sqlserver.jdbc.base;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Rows an application hands to a bulk load without a JDBC result set: fetchRow moves to the
 * next row, columns are numbered from 0.
 */
public interface RowSource {

	boolean fetchRow() throws SQLException;

	int getFieldCount() throws SQLException;

	/** java.sql.Types code. */
	int columnType(int column) throws SQLException;

	String columnName(int column) throws SQLException;

	String columnLabel(int column) throws SQLException;

	boolean isColumnNull(int column) throws SQLException;

	boolean columnWasNull(int column) throws SQLException;

	boolean isColumnDefined(int column) throws SQLException;

	int intValue(int column) throws SQLException;

	short smallValue(int column) throws SQLException;

	short tinyValue(int column) throws SQLException;

	short shortValue(int column) throws SQLException;

	int integerValue(int column) throws SQLException;

	long longValue(int column) throws SQLException;

	BigDecimal bigDecimalValue(int column) throws SQLException;

	boolean getBoolean(int column) throws SQLException;

	byte getByte(int column) throws SQLException;

	double getDouble(int column) throws SQLException;

	float getFloat(int column) throws SQLException;

	String getString(int column) throws SQLException;

	DateTimeValue dateTimeValue(int column) throws SQLException;

	/** Characters from offset (from 0) into buffer; the number read. */
	long readChars(int column, long offset, char[] buffer, int start, int length) throws SQLException;

	/** Bytes from offset (from 0) into buffer; with a null buffer, the value's length. */
	long readBytes(int column, long offset, byte[] buffer, int start, int length) throws SQLException;

	long readBinaryStream(int column, long offset, byte[] buffer, int start, int length) throws SQLException;
}
