package adobe.sqlserver.jdbc.base;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class DriverSupport {

    /**
     * Revision information.
     */
    private static String footprint = "$Revision$";

    public static BaseClassCreator classCreator = null;

    // Static block used to decide which class creator to use based on finalizer property
    static {
        // Read once at class initialization, so setting the property later has no effect.
        String finalizersPropString = readSystemProperty("DDTEK.includeFinalizers");
        boolean useFinalizers = true;
        // Only "false", in any letter case, turns finalizers off. A missing or different value
        // keeps PlainWrapperFactory.
        if (finalizersPropString != null && finalizersPropString.equalsIgnoreCase("FALSE")) {
            useFinalizers = false;
        }
        if (useFinalizers) {
            classCreator = new PlainWrapperFactory();
        } else {
            classCreator = new DirectClassCreator();
        }
    }

    /*
     * Reads a system property inside a privileged block.
     *
     *@param key The name of the system property.
     *@return Returns null if the property is not set or could not be read.
     */
    private static String readSystemProperty(final String key) {
        String s = null;
        try {
            // Runs privileged so that the read can succeed under a security manager even when the
            // callers lack permission.
            s = (String) AccessController.doPrivileged(new PrivilegedAction() {

                @Override
                public Object run() {
                    return System.getProperty(key);
                }
            });
            return s;
        } catch (Throwable ignore) {
        }
        return null;
    }

    // Takes the part of the driver's string form between the last '.' and "Driver"
    protected static String getDriverName(BaseDriver driver) {
        String fullName = driver.toString();
        // For example, "p.q.FooDriver" gives "Foo".
        return extractName(fullName, "Driver");
    }

    // Creates a connection object for the driver, named after the driver's name
    protected static BaseConnection createConnectionByDriver(BaseDriver driver) {
        String name = getDriverName(driver);
        return createConnectionByName(name);
    }

    public static BaseConnection createConnectionByName(String name) {
        BaseConnection conn = classCreator.createConnection();
        // loadConnectionImpl returns null when the class cannot be loaded, which leaves
        // implConnection null.
        conn.implConnection = loadConnectionImpl(name);
        conn.driverName = name;
        return conn;
    }

    public static AbstractConnection loadConnectionImpl(String name) {
        AbstractConnection aConn = null;
        try {
            // The name "Foo" loads adobe.jdbc.foo.FooImplConnection. Any failure returns null.
            aConn = (AbstractConnection) Class.forName("adobe.jdbc." + name.toLowerCase() + "." + name + "ImplConnection").newInstance();
        } catch (Exception e) {
            return aConn;
        }
        return aConn;
    }

    // Creates and returns a utility class capable of parsing a URL accordingly
    public static BaseURLParser loadUrlParser(String name) {
        BaseURLParser parser = null;
        try {
            parser = (BaseURLParser) Class.forName("adobe.jdbc." + name.toLowerCase() + "." + name + "URLParser").newInstance();
        } catch (ClassNotFoundException e) {
            // A missing class falls back to the generic parser. Instantiation or access failures
            // return null.
            parser = new BaseURLParserConnectDrivers();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }
        return parser;
    }

    public static String extractName(String fullName, String subString) {
        int idx = 0;
        int first = 0;
        int last = 0;
        // The search starts at index 1, so a '.' at index 0 is never found. With no '.', the
        // result drops the first character.
        while ((idx = fullName.indexOf(".", first + 1)) != -1) {
            first = idx;
        }
        last = fullName.indexOf(subString, first + 1);
        // If subString does not follow the last '.', last is -1 and substring throws
        // StringIndexOutOfBoundsException.
        return fullName.substring(first + 1, last);
    }

    public static boolean isSunSqlPresent() {
        // "adobe" never contains "sun.sql", so this always returns false.
        return "adobe".indexOf("sun.sql") != -1;
    }

    public static boolean isSunSqlAbsent() {
        // This always returns true for the same literal.
        return "adobe".indexOf("sun.sql") == -1;
    }

}
