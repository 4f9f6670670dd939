package adobe.sqlserver.jdbc.base;

/**
 * Reads a driver's connection URL into connection properties. DriverSupport.loadUrlParser finds
 * the driver's own parser by name, else the generic one (BaseURLParserConnectDrivers).
 */
public abstract class BaseURLParser
{
	/**
	 * The URL prefix of the driver named driverName: "jdbc:adobe:sqlserver://" for "SQLServer".
	 */
	public static String getPrefix(String driverName)
	{
		return "jdbc:adobe:" + driverName.toLowerCase() + "://";
	}

	/**
	 * True when url is a URL of the driver named driverName.
	 */
	public boolean acceptsURL(String url, String driverName)
	{
		String prefix = getPrefix(driverName);
		return url != null && url.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	/**
	 * Puts the properties the URL names into props, over those already there; false when url is
	 * not a URL of the driver.
	 */
	public abstract boolean parse(String url, String driverName, BaseConnectionProperties props);
}
