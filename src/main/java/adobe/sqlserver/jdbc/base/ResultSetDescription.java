package adobe.sqlserver.jdbc.base;

import java.util.ArrayList;

/**
 * The columns of one result (or of the parameters of a statement), 1-based. Hidden columns
 * (browse keys the server adds) follow the visible ones; getColumnCount(1) leaves them out.
 */
public class ResultSetDescription {

	private final ArrayList<ResultColumnMeta> columns = new ArrayList<ResultColumnMeta>();

	/**
	 * Starts the description over with the given array's length. The entries still null are
	 * filled by addColumn in order.
	 */
	public void setColumns(ResultColumnMeta[] cols) {
		columns.clear();
		for (int i = 0; i < cols.length; i++) {
			columns.add(cols[i]);
		}
	}

	public void addColumn(ResultColumnMeta column) {
		int slot = columns.indexOf(null);
		if (slot >= 0) {
			columns.set(slot, column);
		} else {
			columns.add(column);
		}
	}

	/**
	 * index is 1-based. An index outside the columns gives null.
	 */
	public ResultColumnMeta getColumn(int index) {
		if (index < 1 || index > columns.size()) {
			return null;
		}
		return columns.get(index - 1);
	}

	/**
	 * mode 0 counts every column, mode 1 the visible ones only.
	 */
	public int getColumnCount(int mode) {
		if (mode == 0) {
			return columns.size();
		}
		int count = 0;
		for (ResultColumnMeta column : columns) {
			if (!column.hidden) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 1-based index of the visible column with this label (or name), ignoring case; 0 when none.
	 */
	public int findColumn(String label) {
		int count = getColumnCount(1);
		for (int i = 1; i <= count; i++) {
			if (label.equalsIgnoreCase(columns.get(i - 1).getLabel())) {
				return i;
			}
		}
		for (int i = 1; i <= count; i++) {
			String name = columns.get(i - 1).name;
			if (name != null && label.equalsIgnoreCase(name)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Runs after the table and column information (TABNAME/COLINFO) has been applied: a computed
	 * column can never be written back.
	 */
	public void updateColumnInfo() {
		for (ResultColumnMeta column : columns) {
			if (column.expression) {
				column.readOnly = true;
				column.writable = false;
				column.definitelyWritable = false;
			}
		}
	}
}
