package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.ResultSetBase;

import java.sql.SQLException;

/**
 * The rows of one result of a TDS response, read forward from the request's token stream. Column
 * values stay in the columns' holders until the next row is read, so a column may be read again
 * on the same row.
 */
public class SQLServerImplResultSet extends ResultSetBase {

	/**
	 * The kind the statement made this result set for (getResultSetAt): 0 rows of a query, 1 rows
	 * of a catalog procedure, 2 a server cursor, 3 rows read strictly in column order.
	 */
	protected int resultKind;

	/** The request whose response holds the rows. */
	public TdsReader reader;

	public SQLServerImplResultSet() {
		this.resultKind = 0;
	}

	/** Takes the rows of the request's current result. */
	public void setSource(TdsReader reader) {
		this.reader = reader;
		this.isClosed = false;
		this.position = 0;
		this.rowCount = -1;
	}

	@Override
	public int getResultKind() {
		return this.resultKind;
	}

	/** The current row, 1-based (opened to the statement, which logs it). */
	@Override
	protected int getCurrentRowIndex() throws SQLException {
		return this.position;
	}

	/**
	 * Reads the row's values up to colNum (1-based) and returns the column's holder. The decrypted
	 * holder stands in for an encrypted column.
	 */
	@Override
	public BaseData getColumnValue(int colNum, int targetType) throws SQLException {
		SQLServerColumn col = this.reader.fetchColumn(colNum, targetType);
		if (col.isEncrypted())
			return col.getEncryptionInfo().getColumn().value;
		return col.value;
	}

	/**
	 * Rows come in stream order: only the row after the current one can be fetched, and the
	 * current one stays as read. At the end the rest of the result is skipped, so the request
	 * stands at the next result.
	 */
	@Override
	public boolean fetchAt(int rowNum) throws SQLException {
		if (this.isClosed)
			return false;
		if (rowNum == this.position)
			return rowNum >= 1;
		if (rowNum != this.position + 1)
			return false;
		if (this.reader.advanceRow(this.context))
			return true;
		closeResults();
		return false;
	}

	/** Skips the rows not read yet, so the request stands at the next result. */
	public void closeResults() throws SQLException {
		if (!this.isClosed) {
			this.isClosed = true;
			this.reader.processPending(this.context);
		}
	}

	@Override
	public void close() throws SQLException {
		closeResults();
	}

	@Override
	public void onClose() throws SQLException {
		closeResults();
	}
}
