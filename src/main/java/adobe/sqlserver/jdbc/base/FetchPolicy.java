package adobe.sqlserver.jdbc.base;

/**
 * How the JDBC statement wants rows fetched (Statement.setFetchSize / setFetchDirection).
 */
public interface FetchPolicy {

	int getFetchSize();

	int getFetchDirection();
}
