package adobe.sqlserver.jdbcx.base;

import java.sql.DatabaseMetaData;

/**
 * The metadata wrapper the default class creator hands out.
 */
public class DefaultDatabaseMetaDataWrapper extends DatabaseMetaDataWrapper
{
	public DefaultDatabaseMetaDataWrapper(DatabaseMetaData dmd, BaseConnectionWrapper conn)
	{
		super(dmd, conn);
	}
}
