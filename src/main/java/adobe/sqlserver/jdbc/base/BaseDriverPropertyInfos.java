package adobe.sqlserver.jdbc.base;

import java.sql.DriverPropertyInfo;
import java.util.ArrayList;

/**
 * Collects the description of each connection property for Driver.getPropertyInfo. The value of
 * each is the one given by the caller, else its default.
 */
public class BaseDriverPropertyInfos
{
	private final ArrayList<DriverPropertyInfo> infos = new ArrayList<DriverPropertyInfo>();
	private final BaseConnectionProperties given;

	public BaseDriverPropertyInfos(BaseConnectionProperties given)
	{
		this.given = given;
	}

	public void add(String name, String description, String defaultValue, String[] choices, boolean required)
	{
		String value = given == null ? null : given.get(name);
		DriverPropertyInfo info = new DriverPropertyInfo(name, value != null ? value : defaultValue);
		info.description = description;
		info.choices = choices;
		info.required = required;
		infos.add(info);
	}

	/**
	 * Gives each described property that was not given its default value, except skip.
	 */
	public void putDefaults(String skip)
	{
		for (DriverPropertyInfo info : infos)
		{
			if (given.get(info.name) == null && info.value != null && !info.name.equalsIgnoreCase(skip))
				given.put(info.name, info.value);
		}
	}

	public DriverPropertyInfo[] toArray()
	{
		return infos.toArray(new DriverPropertyInfo[infos.size()]);
	}
}
