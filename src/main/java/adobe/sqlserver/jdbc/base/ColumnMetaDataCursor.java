/*
 * Presents a ColumnMetaDataList as a read-only result set with one row per entry and four columns:
 * name, data type, type name and description. The row count is fixed from the list at
 * construction, and close() does nothing.
 */
package adobe.sqlserver.jdbc.base;

import java.sql.SQLException;

public class ColumnMetaDataCursor extends ResultSetBase
{
    private static String footprint = "$Revision$";
    private ColumnMetaDataList columns;
    public ColumnMetaDataCursor(ColumnMetaDataList col)
    {
        columns = col;
        position = 0;
        rowCount = col.count();
    }
    @Override
    public void close() throws SQLException
    {}
    @Override
    public int getResultKind()
    {
        return 2;
    }

    /**
     * Reads the row at the current 1-based position, hence the minus one, and ignores curPos; an
     * index outside 1 to 4 yields null.
     */
    @Override
    public BaseData getColumnValue(int index, int curPos) throws SQLException
    {
        ColumnMetaData c = columns.get(position-1);
        switch(index)
        {
            case 1:
                return dataFactory.createDataValue(10, TypeInfoImpl.INSTANCE, c.name);
            case 2:
                return dataFactory.createDataValue(4, TypeInfoImpl.INSTANCE, c.dataType);
            case 3:
                return dataFactory.createDataValue(10, TypeInfoImpl.INSTANCE, c.typeName);
            case 4:
                return dataFactory.createDataValue(10, TypeInfoImpl.INSTANCE, c.description);
        }
        return null;
    }
}
