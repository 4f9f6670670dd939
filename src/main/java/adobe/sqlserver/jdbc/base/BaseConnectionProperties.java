package adobe.sqlserver.jdbc.base;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import org.ietf.jgss.GSSCredential;

/**
 * The properties of one connection, gathered from the URL and from the Properties given to the
 * driver. Names are case-insensitive: each is kept upper-case, so getProperties() hands out
 * upper-case keys. The user and password are kept apart, as characters.
 */
public class BaseConnectionProperties
{
	private final Properties props = new Properties();
	private char[] user;
	private char[] password;

	public BaseConnectionProperties()
	{
	}

	/**
	 * Copies every entry of info; "user" and "password" go to the character fields. A value that
	 * is no String (a GSSCredential, for instance) is kept as it is.
	 */
	public BaseConnectionProperties(Properties info)
	{
		if (info != null)
		{
			for (Enumeration<?> e = info.propertyNames(); e.hasMoreElements();)
			{
				String name = (String) e.nextElement();
				Object value = info.get(name);
				if (value == null)
					value = info.getProperty(name);
				if (value instanceof String)
					put(name, (String) value);
				else if (value != null)
					props.put(key(name), value);
			}
		}
	}

	private static String key(String name)
	{
		return name.toUpperCase(Locale.ENGLISH);
	}

	public String get(String name)
	{
		String k = key(name);
		if (k.equals("USER"))
			return user == null ? null : new String(user);
		if (k.equals("PASSWORD"))
			return password == null ? null : new String(password);
		Object value = props.get(k);
		return value instanceof String ? (String) value : null;
	}

	public void put(String name, String value)
	{
		String k = key(name);
		if (k.equals("USER"))
			user = value == null ? null : value.toCharArray();
		else if (k.equals("PASSWORD"))
			password = value == null ? null : value.toCharArray();
		else if (value == null)
			props.remove(k);
		else
			props.put(k, value);
	}

	public void setProperty(String name, String value)
	{
		put(name, value);
	}

	public String getProperty(String name)
	{
		return get(name);
	}

	public String getProperty(String name, String defaultValue)
	{
		String value = get(name);
		return value == null ? defaultValue : value;
	}

	public boolean hasUser()
	{
		return user != null && user.length > 0;
	}

	/**
	 * A copy of the user name characters (null when none), which the caller may wipe.
	 */
	public char[] getUserChars()
	{
		return user == null ? null : user.clone();
	}

	/**
	 * A copy of the password characters (null when none), which the caller may wipe.
	 */
	public char[] getPasswordChars()
	{
		return password == null ? null : password.clone();
	}

	/**
	 * Every property but the user and password, under upper-case names.
	 */
	public Properties getProperties()
	{
		return props;
	}

	/**
	 * True when "tcpNoDelay" is not set to false: the packet writer then sends without delay.
	 */
	public boolean getWriterOption()
	{
		return !"false".equalsIgnoreCase(get("tcpNoDelay"));
	}

	/**
	 * The Kerberos credential given as an object under name, or null.
	 */
	public GSSCredential getCredential(String name)
	{
		Object value = props.get(key(name));
		return value instanceof GSSCredential ? (GSSCredential) value : null;
	}
}
