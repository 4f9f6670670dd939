package adobe.sqlserver.jdbc.base;

import java.sql.SQLException;

/**
 * A result set of a connection with failoverMode select: when reading the next row loses the
 * connection, the query runs again on the reopened connection and the rows already read are
 * skipped, so reading goes on where it stopped.
 */
public class BaseResultSetFailover extends BaseResultSet {

	/** For creation by class name; initResultSet must follow. */
	public BaseResultSetFailover() {
	}

	public BaseResultSetFailover(BaseStatement statement, ResultSetDescription columns, ResultSetBase impl) throws SQLException {
		super(statement, columns, impl);
	}

	public boolean next() throws SQLException {
		int row = impl.position;
		try {
			return super.next();
		} catch (SQLException e) {
			if (connection.failoverMode != 2 || !statement.reopenAfter(e) || !statement.run()) {
				throw e;
			}
			BaseResultSet again = statement.currentResultSet;
			impl = again.impl;
			impl.setWarnings(warnings);
			statement.currentResultSet = this;
			for (int i = 0; i < row; i++) {
				if (!impl.next()) {
					return false;
				}
			}
			return impl.next();
		}
	}
}
