/*
 * Typed wrapper over an ObjectList that holds ColumnMetaData entries in insertion order and reads
 * them back by zero-based index.
 */
package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.ObjectList;

public class ColumnMetaDataList
{
    private static String footprint = "$Revision$";
    public ColumnMetaDataList(){}
    ObjectList entries = new ObjectList();
    
    public void add(ColumnMetaData item)
    {
       entries.add(item);
    }
    
    public ColumnMetaData get(int id)
    {
        return (ColumnMetaData)entries.get(id);
    }
    
    public int count()
    {
        return entries.size();
    }
}
