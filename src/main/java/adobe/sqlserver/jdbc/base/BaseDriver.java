package adobe.sqlserver.jdbc.base;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The java.sql.Driver of a database: its URL is "jdbc:adobe:" + name + "://host[:port][;name=value]...",
 * the name being taken from the driver's class name ("SQLServer" for SQLServerDriver).
 */
public abstract class BaseDriver implements Driver
{
	public static final int MAJOR_VERSION = 1;
	public static final int MINOR_VERSION = 0;

	/**
	 * Registers driver with the DriverManager.
	 */
	public static void registerDriver(Driver driver)
	{
		try
		{
			DriverManager.registerDriver(driver);
		}
		catch (SQLException e)
		{
			// DriverManager only throws for a null driver
		}
	}

	/**
	 * Prints the driver's name, version and URL form.
	 */
	public static void showDriverInfo(BaseDriver driver)
	{
		String name = DriverSupport.getDriverName(driver);
		System.out.println(name + " JDBC driver " + driver.getMajorVersion() + "." + driver.getMinorVersion()
				+ " (JDBC " + JDBC_VERSION + ")");
		System.out.println("URL: " + BaseURLParser.getPrefix(name) + "host[:port][;name=value]...");
	}

	private static final String JDBC_VERSION = "4.2";

	private String getName()
	{
		return DriverSupport.getDriverName(this);
	}

	/**
	 * The properties of the URL over those of info; null when url is not this driver's.
	 */
	private BaseConnectionProperties readProperties(String url, Properties info)
	{
		BaseConnectionProperties props = new BaseConnectionProperties(info);
		BaseURLParser parser = DriverSupport.loadUrlParser(getName());
		if (parser == null || !parser.parse(url, getName(), props))
			return null;
		return props;
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException
	{
		BaseConnectionProperties props = readProperties(url, info);
		if (props == null)
			return null;
		BaseConnection connection = DriverSupport.createConnectionByDriver(this);
		connection.connect(props);
		return connection;
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException
	{
		BaseURLParser parser = DriverSupport.loadUrlParser(getName());
		return parser != null && parser.acceptsURL(url, getName());
	}

	/**
	 * Describes the connection properties, with the values url and info give.
	 */
	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
	{
		BaseConnectionProperties props = readProperties(url, info);
		if (props == null)
			props = new BaseConnectionProperties(info);
		BaseDriverPropertyInfos infos = new BaseDriverPropertyInfos(props);
		AbstractConnection impl = DriverSupport.loadConnectionImpl(getName());
		if (impl != null)
			impl.initPropertyInfos(infos);
		BaseConnection.initPropertyInfos(infos);
		return infos.toArray();
	}

	@Override
	public int getMajorVersion()
	{
		return MAJOR_VERSION;
	}

	@Override
	public int getMinorVersion()
	{
		return MINOR_VERSION;
	}

	@Override
	public boolean jdbcCompliant()
	{
		return true;
	}
}
