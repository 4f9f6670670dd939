package adobe.sqlserver.jdbc.base;

/**
* TypeCasts simulates the C# "as" operator.
*/
public class TypeCasts {
    public static String footprint = "$Revision$";

    /**
    *  isInstance is a "safe" version of the cast operator.  It returns whether
    *  object o can be cast to the class c (null always can).
    */
    public static boolean isInstance(Class<?> c, Object o) 
    {
        try {
            c.cast(o);
            return true;
        } catch (java.lang.ClassCastException x) {
            return false;
        }
    }

    /**
    *  castTo is a "safe" version of the cast operator.  It returns null if
    *  object "o" is not an instance of class "c".
    *
    *  Example:
    *  I = castTo(ResultSet.class, someObject)
    *  is equivalent to the C# statement
    *  I = someObject as ResultSet;
    *  
    */
    public static <T> T castTo(Class<T> c, Object o)
    {
        try {
            return c.cast(o);
        } catch (java.lang.ClassCastException x) {
            return null;
        }
    }
}
