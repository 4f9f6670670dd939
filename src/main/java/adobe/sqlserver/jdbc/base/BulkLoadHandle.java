package adobe.sqlserver.jdbc.base;

import java.sql.SQLException;

/**
 * The database's bulk loader (AbstractConnection.createBulkLoadHelper): it loads the rows of a
 * BulkParameterSet into a table.
 */
public interface BulkLoadHandle {

	void setTableName(String tableName);

	/** Rows per batch; 0 sends all rows as one batch. */
	void setBatchSize(int batchSize);

	void setErrorHandler(WarningChain errorHandler);

	/** The database's bulk options (bits). */
	void setBulkLoadOptions(int bulkLoadOptions);

	void setParameterSet(BulkParameterSet rows);

	/** Loads the rows; returns how many were loaded. */
	long executeBatch() throws SQLException;
}
