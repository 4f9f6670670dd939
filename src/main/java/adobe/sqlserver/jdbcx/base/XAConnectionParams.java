package adobe.sqlserver.jdbcx.base;

/**
 * What an XA connection is opened with besides its physical connection; this driver passes
 * nothing more yet.
 */
public class XAConnectionParams
{
	public XAConnectionParams()
	{
	}
}
