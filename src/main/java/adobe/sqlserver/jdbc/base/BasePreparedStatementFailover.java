package adobe.sqlserver.jdbc.base;

import java.sql.SQLException;

/**
 * A prepared statement of a connection with failover: an execution that loses the connection is
 * prepared and sent again once the connection is open again (outside a transaction).
 */
public class BasePreparedStatementFailover extends BasePreparedStatement {

	/** For creation by class name; initPreparedStatement must follow. */
	public BasePreparedStatementFailover() {
	}

	public BasePreparedStatementFailover(BaseConnection connection, String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability, boolean forceCursor, ResultSetDescription columns, String[] generatedColumnNames) throws SQLException {
		super(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability, forceCursor, columns, generatedColumnNames);
	}

	protected boolean run() throws SQLException {
		try {
			return super.run();
		} catch (SQLException e) {
			if (!reopenAfter(e)) {
				throw e;
			}
			return super.run();
		}
	}
}
