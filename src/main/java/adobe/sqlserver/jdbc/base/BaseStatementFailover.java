package adobe.sqlserver.jdbc.base;

import java.sql.SQLException;

/**
 * A statement of a connection with failover: a command that loses the connection is sent again
 * once the connection is open again (outside a transaction).
 */
public class BaseStatementFailover extends BaseStatement {

	/** For creation by class name; initStatement must follow. */
	public BaseStatementFailover() {
	}

	public BaseStatementFailover(BaseConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		super(connection, resultSetType, resultSetConcurrency, resultSetHoldability);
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
