package adobe.sqlserver.jdbc.base;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Keeps the rows of another result in memory, so they stay readable (and scrollable) after the
 * statement has read past them on the wire - the generated keys an INSERT returns before its
 * update count.
 */
public class CursorResultSet extends DelegatingResultSet {

	private final ArrayList<BaseData[]> rows = new ArrayList<BaseData[]>();

	public CursorResultSet(BaseConnection connection) {
		this.dataFactory = connection.implConnection;
		this.exceptions = connection.getExceptions();
	}

	/**
	 * Reads count rows of the delegate into memory (-1: all of them) and leaves the cursor before
	 * the first of them. The delegate is let go: the statement reads on past its rows.
	 */
	public void setCursorRow(int count) throws SQLException {
		int columnCount = columns.getColumnCount(1);
		while ((count < 0 || rows.size() < count) && delegate.next()) {
			BaseData[] row = new BaseData[columnCount];
			for (int i = 1; i <= columnCount; i++) {
				BaseData value = delegate.getColumnValue(i, -1);
				row[i - 1] = value == null ? null : value.copy();
			}
			rows.add(row);
		}
		rowCount = rows.size();
		position = 0;
		delegate = null;
	}

	public int getResultKind() {
		return 2;
	}

	/** The delegate is let go once its rows are read, so the chain stays here alone. */
	public void setWarnings(WarningChain warningChain) {
		this.context = warningChain;
	}

	public int getCursorType() {
		return ResultSet.TYPE_SCROLL_INSENSITIVE;
	}

	public int getConcurrency() {
		return ResultSet.CONCUR_READ_ONLY;
	}

	public BaseData getColumnValue(int column, int requestedType) throws SQLException {
		if (!isOnRow()) {
			throw exceptions.createException(6042, "HY109");
		}
		return rows.get(position - 1)[column - 1];
	}

	public boolean moveToRow(int ordinal) throws SQLException {
		return absolute(ordinal);
	}

	protected boolean isWithinRange(int ordinal) throws SQLException {
		return ordinal >= 1 && ordinal <= rowCount;
	}

	public void close() throws SQLException {
		rows.clear();
		rowCount = 0;
		isClosed = true;
		super.close();
	}
}
