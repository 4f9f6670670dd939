package adobe.sqlserver.jdbc.base;

import java.sql.SQLException;

/**
 * A result set of a connection with failoverMode select: when reading the next row or a value of
 * the current one loses the connection, the query runs again on the reopened connection and the
 * rows already read are skipped, so reading goes on where it stopped.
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
			return runAgain(e, row);
		}
	}

	/** Reading a value (or, after the last one, the tokens that follow the row) can lose the connection too: the row is read again. */
	protected BaseData value(int column) throws SQLException {
		try {
			return super.value(column);
		} catch (SQLException e) {
			if (!runAgain(e, impl.position - 1)) {
				throw e;
			}
			return super.value(column);
		}
	}

	/** Runs the query again after e lost the connection, skips the given number of rows and moves to the next one. */
	private boolean runAgain(SQLException e, int row) throws SQLException {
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
