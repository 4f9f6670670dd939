package adobe.sqlserver.jdbc.base;

/**
 * A data type that holds FLOAT values.
 * 
 */
public class FloatData extends FloatValueBase {
    
    private static String footprint = "$Revision$";
    
    public FloatData(final BaseConnection conn) {
        // All behavior comes from FloatValueBase, and only the fixed code 6 differs.
        super(conn, 6);
    }
}
