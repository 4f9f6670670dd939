package adobe.jdbc.extensions;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Bulk load of rows into a table, made by the connection (createBulkLoadObject). The rows come
 * from a result set; its columns go, in order, to the columns of the table.
 */
public interface DDBulkLoad {

	void setTableName(String tableName);

	String getTableName();

	/** Rows sent per batch; 0 sends all rows as one batch. */
	void setBatchSize(int batchSize);

	int getBatchSize();

	/** The database's bulk options (bits: 1 keep identity, 2 check constraints, 4 table lock, 8 keep nulls, 16 fire triggers). */
	void setBulkOptions(int options);

	int getBulkOptions();

	/** First row of the result set to load, from 1. */
	void setStartPosition(long row);

	/** Rows to load at most; 0 loads all. */
	void setNumRows(long rows);

	/** Loads the rows of the result set from its current position; returns the count loaded. */
	long load(ResultSet rows) throws SQLException;
}
