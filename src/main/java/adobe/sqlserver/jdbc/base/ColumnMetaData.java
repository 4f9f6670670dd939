/*
 * Plain holder for one column's name, data type, type name and description.
 */
package adobe.sqlserver.jdbc.base;

public class ColumnMetaData
{
    private static String footprint = "$Revision$";
    public ColumnMetaData(){}
    public String name;
    public Integer dataType;
    public String typeName;
    public String description;
}
