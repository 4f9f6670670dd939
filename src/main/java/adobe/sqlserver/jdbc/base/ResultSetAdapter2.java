/*
 * Exposes a JDBC ResultSet as a bulk parameter source. Each getter delegates to the ResultSet or
 * its metadata after turning the zero-based column index into JDBC's one-based index, and nextRow
 * moves the cursor while honouring the inherited firstRow, maxRows and rowsRead limits. Metadata
 * is fetched in the constructor and again on demand if that first attempt failed. Column encodings
 * come from the driver's own result set when one sits beneath the spy or wrapper layers, and
 * default to UTF-8 otherwise.
 */
package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.jdbcspy.SpyResultSet;
import adobe.sqlserver.jdbcx.base.ResultSetWrapper;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

class ResultSetAdapter2 extends BulkParameterSet {
    ResultSet resultSet;
    ResultSetMetaData metaData;

    ResultSetAdapter2(ResultSet rs, BaseExceptions exceptions) {
        resultSet = rs;
        this.exceptions = exceptions;
        sourceType = 2;
        // An SQLException here is ignored; metaData stays null and requireMetaData retries, so a
        // metadata error surfaces only when a metadata getter is called.
        try {
            metaData = rs.getMetaData();
        } catch (SQLException e) {
        }
    }

    private ResultSetMetaData requireMetaData() throws SQLException {
        if (metaData == null)
            metaData = resultSet.getMetaData();
        return metaData;
    }

    @Override
    public int getFieldCount() throws SQLException {
        return requireMetaData().getColumnCount();
    }

    @Override
    public int getColumnType(int i) throws SQLException {
        return requireMetaData().getColumnType(i + 1);
    }

    @Override
    public String getColumnTypeName(int i) throws SQLException {
        return requireMetaData().getColumnTypeName(i + 1);
    }

    @Override
    public String getColumnName(int i) throws SQLException {
        return requireMetaData().getColumnName(i + 1);
    }

    @Override
    public String getColumnEncoding(int columnIndex) throws SQLException {
        ResultSet rs = resultSet;

        // Spy first, then wrapper: a spy around a wrapper reaches the inner result set, while a
        // wrapper around a spy is unwrapped only one layer.
        if (rs instanceof SpyResultSet)
            rs = ((SpyResultSet) rs).wrappedResultSet;

        if (rs instanceof ResultSetWrapper)
            rs = ((ResultSetWrapper) rs).wrappedResultSet;

        return ((rs instanceof DriverResultSet) ?
                ((DriverResultSet) rs).columns.getColumn(columnIndex + 1).getEncoding() : "UTF-8");
    }

    @Override
    public boolean isNullable(int i) throws SQLException {
        // Only ResultSetMetaData.columnNullable (1) sets bit 0; columnNoNulls (0) and
        // columnNullableUnknown (2) both give false.
        return ((requireMetaData().isNullable(i + 1) & 1) != 0);
    }

    @Override
    public int getPrecision(int i) throws SQLException {
        return requireMetaData().getPrecision(i + 1);
    }

    @Override
    public short getShortPrecision(int i) throws SQLException {
        // The cast keeps the low 16 bits, so precisions above 32767 wrap: 40000 becomes -25536.
        return ((short) requireMetaData().getPrecision(i + 1));
    }

    @Override
    public short getScale(int i) throws SQLException {
        return ((short) requireMetaData().getScale(i + 1));
    }

    @Override
    public boolean nextRow() throws SQLException {
        // On the first call, before any row is counted, rows before firstRow are skipped: firstRow
        // 3 calls next twice, and running out while skipping returns false.
        if (0 == rowsRead && firstRow > 1) {
            for (int i = 1; i < firstRow; i++)
                if (!resultSet.next())
                    return false;
        }
        // rowsRead counts only rows returned, not skipped ones, so with maxRows 5 at most five
        // rows are delivered.
        if (isFinished() || rowsRead >= maxRows) {
            return false;
        }

        if (resultSet.next()) {
            rowsRead++;
            return true;
        }
        return false;
    }

    @Override
    public boolean isNull(int i) throws SQLException {
        // Nullness is tested by fetching the column as an object, so no earlier getter call is
        // needed.
        return (resultSet.getObject(i + 1) == null);
    }

    @Override
    public BigDecimal getBigDecimal(int i) throws SQLException {
        return resultSet.getBigDecimal(i + 1);
    }

    @Override
    public boolean getBoolean(int i) throws SQLException {
        return resultSet.getBoolean(i + 1);
    }

    @Override
    public byte getByte(int i) throws SQLException {
        return resultSet.getByte(i + 1);
    }

    @Override
    public short getShort(int i) throws SQLException {
        return resultSet.getShort(i + 1);
    }

    @Override
    public int getInt(int i) throws SQLException {
        return resultSet.getInt(i + 1);
    }

    @Override
    public long getLong(int i) throws SQLException {
        return resultSet.getLong(i + 1);
    }

    @Override
    public long getChars(int columnIndex, final long dataIndex, char buffer[], int offset, int length) throws SQLException {
        String[] args = {"getChars"};
        // Raises driver exception 6174 naming the unsupported method.
        throw exceptions.createException(6174, args);
    }

    @Override
    public String getString(int i) throws SQLException {
        return resultSet.getString(i + 1);
    }

    @Override
    public double getDouble(int i) throws SQLException {
        return resultSet.getDouble(i + 1);
    }

    @Override
    public float getFloat(int i) throws SQLException {
        return resultSet.getFloat(i + 1);
    }

    @Override
    public byte[] getBytes(int i) throws SQLException {
        return resultSet.getBytes(i + 1);
    }

    @Override
    public DateTimeValue getDateTime(int i) throws SQLException {
        // A SQL NULL timestamp still yields a DateTimeValue, built around null.
        return new DateTimeValue(resultSet.getTimestamp(i + 1), null);
    }

    @Override
    public Reader getCharacterStream(int i) throws SQLException {
        return resultSet.getCharacterStream(i + 1);
    }

    @Override
    public long getBytes(int columnIndex, long dataIndex, byte buffer[], int offset, int length) throws SQLException {
        //读取整列数据，把从 dataIndex 开始的部分复制到 buffer；buffer 为 null 时返回数据长度.
        byte[] data = resultSet.getBytes(columnIndex + 1);
        if (null == buffer) {
            return data.length;
        }
        if (dataIndex > data.length) {
            return 0;
        }
        // Clamps to the bytes left after dataIndex: 10 bytes, dataIndex 4 and length 8 copy 6
        // bytes and return 6.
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
