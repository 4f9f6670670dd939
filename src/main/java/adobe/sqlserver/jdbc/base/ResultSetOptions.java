package adobe.sqlserver.jdbc.base;

/**
 * The result set type, concurrency and holdability a JDBC statement was made with.
 */
public class ResultSetOptions {

	public final int type;
	public final int concurrency;
	public final int holdability;

	public ResultSetOptions(int type, int concurrency, int holdability) {
		this.type = type;
		this.concurrency = concurrency;
		this.holdability = holdability;
	}
}
