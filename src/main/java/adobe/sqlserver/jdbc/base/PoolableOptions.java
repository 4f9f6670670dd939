package adobe.sqlserver.jdbc.base;

/**
 * What a pooled prepared statement is kept under: its SQL and the kind of result set it makes.
 */
public class PoolableOptions
{
	public final String sql;
	public final int resultSetType;
	public final int resultSetConcurrency;
	public final int resultSetHoldability;

	public PoolableOptions(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
	{
		this.sql = sql;
		this.resultSetType = resultSetType;
		this.resultSetConcurrency = resultSetConcurrency;
		this.resultSetHoldability = resultSetHoldability;
	}
}
