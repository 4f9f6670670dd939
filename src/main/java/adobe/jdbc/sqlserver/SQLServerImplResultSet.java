package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.BaseExceptions;
import adobe.sqlserver.jdbc.base.ResultSetBase;
import adobe.sqlserver.jdbc.base.WarningChain;

import java.sql.SQLException;

/**
 * The rows of one result of a TDS response, read forward from the request's token stream. Column
 * values stay in the columns' holders until the next row is read, so a column may be read again
 * on the same row.
 */
public class SQLServerImplResultSet extends ResultSetBase {

	/**
	 * The kind the statement made this result set for: 0 rows of a query, 1 rows of a catalog
	 * procedure, 2 a server cursor, 3 rows read strictly in column order.
	 */
	protected int resultKind;

	/** The request whose response holds the rows. */
	public TdsReader reader;

	protected SQLServerImplStatement statement;

	protected BaseExceptions exceptions;

	/** Receives the warnings of the INFO tokens read with the rows. */
	protected WarningChain context;

	/** Set once the rows are read to the end or skipped. */
	protected boolean isClosed;

	/** The number of rows fetched so far: 0 before the first row. */
	protected int position;

	/** The number of rows, -1 while it is not known. */
	protected int rowCount = -1;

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

	public void setStatement(SQLServerImplStatement statement) {
		this.statement = statement;
		this.exceptions = statement.exceptions;
	}

	public int getCursorPosition() {
		return this.position;
	}

	/**
	 * Reads the row's values up to colNum (1-based) and returns the column's holder. The decrypted
	 * holder stands in for an encrypted column.
	 */
	public BaseData getColumnValue(int colNum, int targetType) throws SQLException {
		SQLServerColumn col = this.reader.fetchColumn(colNum, targetType);
		if (col.isEncrypted())
			return col.getEncryptionInfo().getColumn().value;
		return col.value;
	}

	/**
	 * Rows come in order, so rowNum is always the next row. At the end the result is closed and
	 * the reader stands at the next result.
	 */
	public boolean fetchAt(int rowNum) throws SQLException {
		if (this.isClosed)
			return false;
		if (this.reader.advanceRow(this.context)) {
			this.position++;
			return true;
		}
		this.rowCount = this.position;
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

	public void reset() {
		this.reader = null;
		this.isClosed = true;
		this.position = 0;
		this.rowCount = -1;
	}

	public void close() throws SQLException {
		closeResults();
	}
}
