package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.DriverException;
import adobe.sqlserver.util.LongDataBuffer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Driver-side result: a cursor the JDBC result set (BaseResultSet) moves and reads values from.
 * Rows are numbered from 1; position 0 is before the first row and rowCount + 1 after the last.
 * The moves are built on fetchAt, which makes a row current: sources that can reach any row
 * (kind 2) get full scrolling from this class, streamed sources override the moves they can do.
 * A statement max-rows limit is applied here.
 */
public abstract class ResultSetBase {

	public StatementBase statement;
	/** Creates the value holders of the small in-memory result sets. */
	protected AbstractConnection dataFactory;
	protected BaseExceptions exceptions;
	protected WarningChain context;
	/** Cursor option passed on by wrappers; -1 when none. */
	protected int cursorOption = -1;
	protected int fetchSize;

	/** Current row, 1-based; 0 before the first row. */
	protected int position;
	/** Number of rows, -1 while unknown. */
	protected int rowCount = -1;
	protected boolean isClosed;

	public void setStatement(StatementBase statement) {
		this.statement = statement;
		if (statement != null && statement.connectionContext != null) {
			if (dataFactory == null) {
				dataFactory = statement.connectionContext;
			}
			if (exceptions == null) {
				exceptions = statement.connectionContext.exceptions;
			}
		}
	}

	public void setWarnings(WarningChain warnings) {
		this.context = warnings;
	}

	public void setCursorOption(int option) {
		this.cursorOption = option;
	}

	/**
	 * 2 for a source that can be positioned on any row; 0, 1 and 3 for the streamed results of a
	 * statement (plain, catalog, columns read strictly in order).
	 */
	public int getResultKind() {
		return 0;
	}

	/** The JDBC result set type the cursor gives. */
	public int getCursorType() {
		return getResultKind() == 2 ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY;
	}

	public int getConcurrency() {
		return ResultSet.CONCUR_READ_ONLY;
	}

	public int getHoldability() {
		return statement != null ? statement.getResultSetHoldability() : ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	/** The kind of statement that made this result (StatementBase.metaDataType). */
	public int getStatementType() {
		return statement != null ? statement.metaDataType : 0;
	}

	public void setFetchSize(int rows) {
		this.fetchSize = rows;
	}

	public boolean isUpdatable() throws SQLException {
		return getConcurrency() == ResultSet.CONCUR_UPDATABLE;
	}

	public void open() throws SQLException {
		isClosed = false;
	}

	public void close() throws SQLException {
		isClosed = true;
	}

	/** Drops the result without reading what is left of it. */
	public void discard() throws SQLException {
		close();
	}

	/**
	 * For the database's results to let go of what they hold once the JDBC result set over them
	 * is closed. Nothing calls it yet: BaseResultSet.close calls close().
	 */
	public void onClose() throws SQLException {
		isClosed = true;
	}

	public void reset() {
		position = 0;
		rowCount = -1;
		isClosed = false;
	}

	public boolean isBatching() throws SQLException {
		return false;
	}

	/**
	 * The value of a column (1-based) of the current row; requestedType is the holder type code
	 * the caller is about to read, -1 for the column's own type.
	 */
	public abstract BaseData getColumnValue(int column, int requestedType) throws SQLException;

	/**
	 * Makes the given row current; false when it does not exist. This base form serves sources
	 * with a known rowCount.
	 */
	public boolean fetchAt(int row) throws SQLException {
		return row >= 1 && row <= rowCount;
	}

	// Updates. A read-only cursor refuses them (6003).

	public void cacheValue(int column, BaseData value) throws SQLException {
		throw notSupported("ResultSet.updateObject");
	}

	public void clearCache() {
	}

	/** After this only the values given through cacheValue can be read (the insert row). */
	public void disableCache() throws SQLException {
	}

	public void cancelRowUpdates() throws SQLException {
		clearCache();
	}

	public void moveToCurrentRow() throws SQLException {
		clearCache();
	}

	public void updateRow() throws SQLException {
		throw notSupported("ResultSet.updateRow");
	}

	public void deleteRow() throws SQLException {
		throw notSupported("ResultSet.deleteRow");
	}

	public void insertRow() throws SQLException {
		throw notSupported("ResultSet.insertRow");
	}

	public String getCursorName() throws SQLException {
		throw notSupported("ResultSet.getCursorName");
	}

	public void clearWarnings() throws SQLException {
		if (context != null) {
			context.clear();
		}
	}

	private SQLException notSupported(String method) {
		BaseExceptions ex = exceptions != null ? exceptions : new BaseExceptions(BaseMessages.getInstance(), false);
		return ex.createException(6003, new String[] {method});
	}

	// Moves

	/** The statement's max-rows limit, 0 when none. */
	private int maxRows() {
		return statement != null ? statement.getMaxRows() : 0;
	}

	/** Counts the rows when still unknown (moving the source, then back to the current row). */
	private int countRows() throws SQLException {
		if (rowCount < 0) {
			int n = Math.max(position, 0);
			int limit = maxRows();
			while ((limit == 0 || n < limit) && fetchAt(n + 1)) {
				n++;
			}
			rowCount = n;
			if (position >= 1 && position <= rowCount) {
				fetchAt(position);
			}
		}
		int limit = maxRows();
		return limit > 0 && rowCount > limit ? limit : rowCount;
	}

	protected boolean isOpen() throws SQLException {
		return !isClosed;
	}

	protected boolean isOnRow() throws SQLException {
		return position >= 1 && (rowCount < 0 || position <= countRows());
	}

	protected boolean next() throws SQLException {
		if (isClosed || (rowCount >= 0 && position > rowCount)) {
			return false;
		}
		int limit = maxRows();
		if ((limit == 0 || position < limit) && fetchAt(position + 1)) {
			position++;
			return true;
		}
		rowCount = position;
		position = rowCount + 1;
		return false;
	}

	protected boolean previous() throws SQLException {
		if (isClosed) {
			return false;
		}
		int target = (rowCount >= 0 && position > rowCount) ? rowCount : position - 1;
		if (target >= 1 && fetchAt(target)) {
			position = target;
			return true;
		}
		position = 0;
		return false;
	}

	protected boolean first() throws SQLException {
		return absolute(1);
	}

	protected boolean last() throws SQLException {
		return absolute(-1);
	}

	protected void beforeFirst() throws SQLException {
		position = 0;
	}

	protected void afterLast() throws SQLException {
		position = countRows() + 1;
	}

	/**
	 * A negative row counts from the end (-1 is the last row); 0 goes before the first row.
	 */
	protected boolean absolute(int row) throws SQLException {
		if (isClosed) {
			return false;
		}
		if (row < 0) {
			row = countRows() + 1 + row;
			if (row < 1) {
				position = 0;
				return false;
			}
		}
		if (row == 0) {
			position = 0;
			return false;
		}
		int limit = maxRows();
		if ((limit == 0 || row <= limit) && fetchAt(row)) {
			position = row;
			return true;
		}
		position = countRows() + 1;
		return false;
	}

	protected boolean relative(int rows) throws SQLException {
		int target = position + rows;
		if (target <= 0) {
			position = 0;
			return false;
		}
		return absolute(target);
	}

	protected void refreshRow() throws SQLException {
		if (isOnRow()) {
			fetchAt(position);
		}
	}

	protected int getRow() throws SQLException {
		return isOnRow() ? position : 0;
	}

	protected boolean isBeforeFirst() throws SQLException {
		return position == 0 && rowCount != 0;
	}

	protected boolean isAfterLast() throws SQLException {
		return rowCount > 0 && position > countRows();
	}

	protected boolean isFirst() throws SQLException {
		return position == 1 && isOnRow();
	}

	protected boolean isLast() throws SQLException {
		return isOnRow() && position == countRows();
	}

	protected int getCurrentRowIndex() throws SQLException {
		return position;
	}

	public boolean moveToRow(int ordinal) throws SQLException {
		return absolute(ordinal);
	}

	protected boolean isWithinRange(int ordinal) throws SQLException {
		return ordinal >= 1 && (rowCount < 0 || ordinal <= rowCount);
	}

	// Spilling long values to a work file: length first, then the data.

	public void writeValue(RandomAccessFile file, ObjectSource source) throws SQLException, IOException {
		long length = source.getLength();
		file.writeLong(length);
		byte[] buffer = new byte[8192];
		long done = 0;
		while (done < length) {
			int n = source.readBytes(buffer, 0, done + 1, (int) Math.min(buffer.length, length - done));
			if (n <= 0) {
				break;
			}
			file.write(buffer, 0, n);
			done += n;
		}
	}

	public ObjectSource readValue(RandomAccessFile file) throws SQLException, IOException {
		byte[] data = new byte[(int) file.readLong()];
		file.readFully(data);
		LongDataBuffer buffer = new LongDataBuffer(data.length / 1024 + 1);
		try {
			buffer.write(0, data, 0, data.length);
		} catch (DriverException e) {
			throw exceptions.wrapException(e);
		}
		return new BlobDataSource(exceptions, buffer);
	}

	public void writeRecord(RandomAccessFile file, CharSource source) throws SQLException, IOException {
		long length = source.getLength();
		file.writeLong(length);
		char[] buffer = new char[4096];
		long done = 0;
		while (done < length) {
			int n = source.readSubstring(buffer, 0, done + 1, (int) Math.min(buffer.length, length - done));
			if (n <= 0) {
				break;
			}
			for (int i = 0; i < n; i++) {
				file.writeChar(buffer[i]);
			}
			done += n;
		}
	}

	public CharSource readRecord(RandomAccessFile file) throws SQLException, IOException {
		char[] text = new char[(int) file.readLong()];
		for (int i = 0; i < text.length; i++) {
			text[i] = file.readChar();
		}
		BlockCharStorage storage = new BlockCharStorage(exceptions);
		storage.append(text, 0, text.length);
		return storage;
	}
}
