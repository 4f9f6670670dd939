/*
 * Serves a list of ParameterRowSet objects as a bulk parameter source, one row at a time. nextRow
 * advances an index into the list and sets currentRow, and every value getter reads that row,
 * turning the zero-based column index into the row's one-based index. Column metadata is mostly
 * fixed: names, type names and encodings are null, every column is nullable, and precision and
 * scale are 0; only the JDBC type is read, from the first row. Character-chunk reads are not
 * supported and raise an error.
 */
package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.ObjectList;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * ListResultSet 以 ObjectList 中保存的行对象（ParameterRowSet）作为数据源。
 */
class ListResultSet extends BulkParameterSet {
    ObjectList rows;    //ParameterRowSets列表
    ParameterRowSet currentRow;    //当前行的指针
    int rowIndex = -1;    //当前行的行号

    /**
     * Leaves currentRow null, so nextRow must succeed before getFieldCount or any value getter is
     * called; sourceType is 0 here, where the ResultSet adapter sets 2.
     */
    ListResultSet(ObjectList listRows, BaseExceptions exceptions) {    //构造函数
        rows = listRows;
        this.exceptions = exceptions;
        currentRow = null;
        sourceType = 0;
    }

    @Override
    public int getFieldCount() throws SQLException {
        return currentRow.getColumnCount();
    }

    @Override
    public int getColumnType(int i) throws SQLException {
        // Types come from the first list element, not the current row, so this works before
        // nextRow but assumes every row has the same column types, and it fails on an empty list.
        return ((ParameterRowSet) rows.get(0)).getValueAt(i + 1).jdbcType;
    }

    @Override
    public String getColumnTypeName(int i) {
        return null;
    }

    @Override
    public String getColumnName(int i) {
        return null;
    }

    @Override
    public String getColumnEncoding(int i){return null;}

    @Override
    public boolean isNullable(int i) {
        return true;
    }

    @Override
    public int getPrecision(int i) {
        return 0;
    }

    @Override
    public short getShortPrecision(int i) {
        return 0;
    }

    @Override
    public short getScale(int i) {
        return 0;
    }

    @Override
    public boolean nextRow() throws SQLException {
        if (isFinished()) {
            return false;
        }
        // rowIndex starts at -1, so the first call reads element 0; with 3 rows the fourth call
        // sets rowIndex to 3 and returns false while currentRow still holds the last row.
        rowIndex++;
        if (rowIndex >= rows.size()) {
            return false;
        }
        currentRow = (ParameterRowSet) rows.get(rowIndex);
        return true;
    }

    @Override
    public boolean isNull(int i) throws SQLException {
        return currentRow.getValue(i + 1).isNull();
    }

    @Override
    public BigDecimal getBigDecimal(int i) throws SQLException {
        return currentRow.getValue(i + 1).getBigDecimal(exceptions);
    }

    @Override
    public boolean getBoolean(int i) throws SQLException {
        return currentRow.getValue(i + 1).getBoolean(exceptions);
    }

    @Override
    public byte getByte(int i) throws SQLException {
        return currentRow.getValue(i + 1).getByte(exceptions);
    }

    @Override
    public short getShort(int i) throws SQLException {
        return currentRow.getValue(i + 1).getShort(exceptions);
    }

    @Override
    public int getInt(int i) throws SQLException {
        return currentRow.getValue(i + 1).getInt(exceptions);
    }

    @Override
    public long getLong(int i) throws SQLException {
        return currentRow.getValue(i + 1).getLong(exceptions);
    }

    @Override
    public long getChars(int columnIndex, final long dataIndex, char buffer[], int offset, int length) throws SQLException {
        String[] args = {"getChars"};
        // Raises driver exception 6174 with the method name as its only argument.
        throw exceptions.createException(6174, args);
    }

    @Override
    public String getString(int i) throws SQLException {
        return currentRow.getValue(i + 1).getString(-1, exceptions);
    }

    @Override
    public double getDouble(int i) throws SQLException {
        return currentRow.getValue(i + 1).getDouble(exceptions);
    }

    @Override
    public float getFloat(int i) throws SQLException {
        return currentRow.getValue(i + 1).getFloat(exceptions);
    }

    @Override
    public byte[] getBytes(int i) throws SQLException {
        return currentRow.getValue(i + 1).getBytes(-1, null, exceptions);
    }

    @Override
    public DateTimeValue getDateTime(int i) throws SQLException {
        return currentRow.getValue(i + 1).getDateTime(-1, exceptions);
    }

    @Override
    public Reader getCharacterStream(int i) throws SQLException {
        return currentRow.getValue(i + 1).getCharacterStream(-1, (BaseConnection) null, exceptions);
    }

    @Override
    public long getBytes(int columnIndex, long dataIndex, byte buffer[], int offset, int length) throws SQLException {
        //读取整列数据，把从 dataIndex 开始的部分复制到 buffer；buffer 为 null 时返回数据长度.
        byte[] data = getBytes(columnIndex);
        if (null == buffer) {
            return data.length;
        }
        if (dataIndex > data.length) {
            return 0;
        }
        // Clamps the copy to the bytes left: with 10 bytes, dataIndex 4 and length 8, length
        // becomes 6 and bytes 4 to 9 are copied; dataIndex 10 copies nothing and returns 0.
        if (length > data.length - (int) dataIndex) {
            length = data.length - (int) dataIndex;
        }
        System.arraycopy(data, (int) dataIndex, buffer, offset, length);
        return length;
    }

    @Override
    public long getBytesForChar(int columnIndex, final long dataIndex, byte buffer[], int offset, int length) throws SQLException {
        String[] args = {"getBytesForChar"};
        throw exceptions.createException(6174, args);
    }
}
