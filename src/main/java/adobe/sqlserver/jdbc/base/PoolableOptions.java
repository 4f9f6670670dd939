package adobe.sqlserver.jdbc.base;

/**
 * What a pooled prepared statement is kept under: its SQL and the kind of result set it makes.
 * Two statements with equal options are interchangeable.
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

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof PoolableOptions))
			return false;
		PoolableOptions other = (PoolableOptions) o;
		return sql.equals(other.sql) && resultSetType == other.resultSetType
				&& resultSetConcurrency == other.resultSetConcurrency && resultSetHoldability == other.resultSetHoldability;
	}

	@Override
	public int hashCode()
	{
		return ((sql.hashCode() * 31 + resultSetType) * 31 + resultSetConcurrency) * 31 + resultSetHoldability;
	}
}
