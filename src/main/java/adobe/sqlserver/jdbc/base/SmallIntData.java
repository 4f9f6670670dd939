package adobe.sqlserver.jdbc.base;

/**
 * A data type that holds SMALLINT values (16-bit signed integers)
 */
public class SmallIntData extends ShortData {
    
    private static String footprint = "$Revision$";
    
    public SmallIntData(final BaseConnection conn) {
        // All behavior comes from ShortData, and only the fixed code 5 differs.
        super(conn, 5);
    }
}
