/*
 * Loads the rows of a JDBC result set into a table through the connection's bulk loader. The
 * setters collect the table name, batch size, options, first row and row count, and load hands
 * them on with the rows. Batch size and options start from the connection's settings.
 */
package adobe.sqlserver.jdbc.base;

import adobe.jdbc.extensions.DDBulkLoad;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The DDBulkLoad of a connection: it hands the rows to the database's bulk loader.
 */
public class BulkLoadImpl implements DDBulkLoad {

	private final BaseConnection connection;
	private String tableName;
	private int batchSize;
	private int options;
	/**
	 * The first source row to load, counted from 1; load raises values below 1 to 1.
	 */
	private long startPosition = 1;
	/**
	 * 0, the default, sets no limit, since setMaxRows turns values of 0 or less into
	 * Integer.MAX_VALUE.
	 */
	private long numRows;

	public BulkLoadImpl(BaseConnection connection) {
		this.connection = connection;
		this.batchSize = connection.getBulkLoadBatchSize();
		this.options = connection.implConnection.getBulkLoadOptions();
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBulkOptions(int options) {
		this.options = options;
	}

	public int getBulkOptions() {
		return options;
	}

	public void setStartPosition(long row) {
		this.startPosition = row;
	}

	public void setNumRows(long rows) {
		this.numRows = rows;
	}

	public long load(ResultSet rows) throws SQLException {
		BaseExceptions exceptions = connection.getExceptions();
		// The table name has no default, so load fails until setTableName has been called.
		if (tableName == null) {
			throw exceptions.createException(6069, new String[] {"tableName"});
		}
		BulkParameterSet set = BulkParameterSet.of(rows, exceptions);
		// Clamps into int range: 0 becomes 1, and 5000000000 becomes Integer.MAX_VALUE.
		set.setFirstRow((int) Math.min(Integer.MAX_VALUE, Math.max(1, startPosition)));
		set.setMaxRows((int) Math.min(Integer.MAX_VALUE, numRows));
		BulkLoadHandle loader = connection.implConnection.createBulkLoadHelper();
		loader.setTableName(tableName);
		loader.setBatchSize(batchSize);
		loader.setBulkLoadOptions(options);
		loader.setErrorHandler(connection.implConnection.warnings);
		loader.setParameterSet(set);
		return loader.executeBatch();
	}
}
