package adobe.sqlserver.jdbc.base;

/**
 * A data type that holds REAL values.
 * 
 */
public class RealData extends RealValueBase {
    
    private static String footprint = "$Revision$";
    
    public RealData(final BaseConnection conn) {
        // All behavior comes from RealValueBase, and only the fixed code 7 differs.
        super(conn, 7);
    }
}
