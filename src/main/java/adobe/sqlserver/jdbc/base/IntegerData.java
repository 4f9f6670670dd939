package adobe.sqlserver.jdbc.base;

/**
 * A data type that holds INTEGER values (32-bit signed integers)
 */
public class IntegerData extends BaseNumericData {
    
    private static String footprint = "$Revision$";
    
    public IntegerData(final BaseConnection conn) {
        // All behavior comes from BaseNumericData, and only the fixed code 4 differs.
        super(conn, 4);
    }
}
