package adobe.sqlserver.jdbc.base;

/**
 * The messages of one driver: the driver's own bundle, holding its local message numbers next to
 * the shared ones.
 */
public class BaseLocalMessages extends BaseMessages
{
	public BaseLocalMessages()
	{
		super(DEFAULT_BUNDLE);
	}
}
