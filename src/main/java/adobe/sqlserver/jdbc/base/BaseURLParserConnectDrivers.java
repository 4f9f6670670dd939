package adobe.sqlserver.jdbc.base;

/**
 * The generic URL form: prefix, then host[:port] (host may be host\instance), then any number of
 * ;name=value properties. Without a port and without an instance, portNumber is 1433 unless the
 * properties already give one.
 */
public class BaseURLParserConnectDrivers extends BaseURLParser
{
	public static final String DEFAULT_PORT = "1433";

	public BaseURLParserConnectDrivers()
	{
	}

	@Override
	public boolean parse(String url, String driverName, BaseConnectionProperties props)
	{
		if (!acceptsURL(url, driverName))
			return false;
		String rest = url.substring(getPrefix(driverName).length());
		int semicolon = rest.indexOf(';');
		String server = semicolon == -1 ? rest : rest.substring(0, semicolon);
		if (server.length() > 0)
		{
			// a port follows the last ':'; an IPv6 address in [] keeps its own colons
			int colon = server.lastIndexOf(':');
			if (colon != -1 && colon > server.lastIndexOf(']'))
			{
				props.put("portNumber", server.substring(colon + 1));
				server = server.substring(0, colon);
			}
			if (server.startsWith("[") && server.endsWith("]"))
				server = server.substring(1, server.length() - 1);
			props.put("serverName", server);
		}
		if (semicolon != -1)
		{
			for (String pair : rest.substring(semicolon + 1).split(";"))
			{
				int equals = pair.indexOf('=');
				if (equals > 0)
					props.put(pair.substring(0, equals).trim(), pair.substring(equals + 1));
			}
		}
		String serverName = props.get("serverName");
		String port = props.get("portNumber");
		if ((port == null || port.length() == 0) && (serverName == null || serverName.indexOf('\\') == -1))
			props.put("portNumber", DEFAULT_PORT);
		return true;
	}
}
