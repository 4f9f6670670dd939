/*
 * Implements a result set backed by a server-side cursor request. When the statement has a nonzero
 * max-rows limit, each navigation and position method defers to the superclass. Otherwise these
 * methods call serverCursor fetch operations, and onRow records whether the last move landed on a
 * row. Forward-only cursors keep a position counter. Updated column values wait in cachedValues
 * until updateRow or insertRow pass them to prepareCursor with operation 1 or 4 (deleteRow uses
 * 2). getColumnValue serves cached values first.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.ServerCursorRequest;
import adobe.sqlserver.jdbc.base.BaseData;

import java.sql.ResultSet;
import java.sql.SQLException;

public final class SQLServerImplResultSetServerSideCursor extends SQLServerImplResultSet {
	private static String footprint = "$Revision$";
	ServerCursorRequest serverCursor;
	/**
	 * Set only by successful cursor moves on the unlimited-rows path; relative() refuses to run
	 * while it is false.
	 */
	boolean onRow;
	/** cached values of updated columns */
	private BaseData[] cachedValues;
	/**count for current columns whose value is cached*/
	private int cachedCount;
    
    /** Set once the cache has been disabled */
    private boolean cacheDisabled;
    
	SQLServerImplResultSetServerSideCursor() {
		this.resultKind = 2;
	}
    
    /**
     * Also clears the cache, which re-enables caching after disableCache.
     */
    @Override
    public void reset() {
    	super.reset();
		this.serverCursor = null;
		this.onRow = false;
        clearCache();
    }    
    
	/**
	 * Hands the cursor to setSource as well as storing it, so that the superclass's source and
	 * serverCursor refer to the same object. fetchAt casts reader to ServerCursorRequest.
	 */
	public void setServerCursor(ServerCursorRequest newCursor) {
		super.setSource(newCursor);
		this.serverCursor = newCursor;
	}
    
    /**
     * Results are closed only while open, but reset always runs, so repeated close calls only
     * reset.
     */
    @Override
    public void close() throws SQLException {
    	if (!this.isClosed) {
    		this.closeResults();
    	}
    	reset();
    }
    
    @Override
    public void onClose() throws SQLException {
    	reset();
    }

    @Override
    public void setFetchSize(int value) {
        // The statement's max rows is passed along with the requested size.
        this.serverCursor.setFetchSize(this.statement.getMaxRows(), value);
    }

    @Override
    public int getConcurrency() {
        try {
            return this.serverCursor.getConcurrency();
        } catch (SQLException e) {
            // A failed cursor query is reported as -1 instead of an exception; getCursorType does
            // the same.
            return -1;
        }
    }
    
    @Override
    public int getCursorType() {
        try {
            return this.serverCursor.getEffectiveCursorType();
        } catch (SQLException e) {
            return -1;
        }
    }
    
    @Override
    public void disableCache() throws SQLException {
        // clearCache sets cacheDisabled to false, so the flag must be set after it, not before.
        clearCache();
        this.cacheDisabled = true;
    }
    
	@Override
	public BaseData getColumnValue(int index, int type) throws SQLException {
        // A cached value wins whenever anything is cached and its slot is non-null. With the cache
        // disabled, any other read fails with 6102, and only otherwise does the superclass read
        // the column.
        if (this.cachedCount != 0 && this.cachedValues != null && index <= this.cachedValues.length && this.cachedValues[index - 1] != null)
            return this.cachedValues[index - 1];
        if (this.cacheDisabled) {
            String[] arrstring = new String[1];
			arrstring[0] = Integer.toString(index);
			throw this.exceptions.createException(6102, arrstring);
        }
        return super.getColumnValue(index, type);
    }

	@Override
	public boolean fetchAt(int rowNum) throws SQLException {
		if (this.isClosed)
			return false;
        // Forward-only cursors use the superclass fetch. For other types, a miss at exactly
        // rowCount refreshes rowCount from the server.
        if (getCursorType() == ResultSet.TYPE_FORWARD_ONLY)
            return super.fetchAt(rowNum);
        boolean ret = ((ServerCursorRequest) this.reader).fetchAtPosition(rowNum, this.context);
        if (!ret && rowNum == this.rowCount)
            this.rowCount = this.serverCursor.getRowCount(this.context);
        return ret;
	}

    @Override
    protected boolean isOnRow() throws SQLException {
        if (this.statement.getMaxRows() != 0)
            return super.isOnRow();
        return this.onRow;
    }
    
    @Override
    protected boolean next() throws SQLException {
        if (this.statement.getMaxRows() != 0)
            return super.next();
        if (this.isClosed)
          return false;
        if (this.serverCursor.fetchNextRow(this.context)) {
            this.onRow = true;
            // Only forward-only cursors count positions here; they close their results at the end
            // of the rows.
            if (getCursorType() == ResultSet.TYPE_FORWARD_ONLY)
                this.position++;
            return true;
        }
        if (getCursorType() == ResultSet.TYPE_FORWARD_ONLY)
            this.closeResults();
        this.onRow = false;
        return false;
    }
    
	@Override
	protected boolean previous() throws SQLException {
		if (this.statement.getMaxRows() != 0)
			return super.previous();
		if (this.isClosed)
			return false;
		if (this.serverCursor.fetchPriorRow(this.context)) {
			this.onRow = true;
			return true;
		}
		this.onRow = false;
		return false;
	}

    // Move to first row.  Do not call beforeFirst().    
	@Override
	protected boolean first() throws SQLException {
		if (this.statement.getMaxRows() != 0)
			return super.first();
		if (this.isClosed)
			return false;
		if (this.serverCursor.fetchFirstRow(this.context)) {
			this.onRow = true;
            return true;
        }
		this.onRow = false;
        return false;
	}

    // Move to last row.  Do not call afterLast().
	@Override
	protected boolean last() throws SQLException {
		if (this.statement.getMaxRows() != 0)
			return super.last();
		if (this.isClosed)
			return false;
		if (this.serverCursor.fetchLastRow(this.context)) {
			this.onRow = true;
            return true;
        }
		this.onRow = false;
        return false;
	}
	
	@Override
	protected void beforeFirst() throws SQLException {
		if (this.statement.getMaxRows() != 0)
            super.beforeFirst();
        else {
			if (this.isClosed)
				return;
			this.serverCursor.closeCursorOnly(this.context);
			this.onRow = false;
        }
	}

	@Override
	protected void afterLast() throws SQLException {
		if (this.statement.getMaxRows() != 0)
            super.afterLast();
        else {
			if (this.isClosed)
				return;
			this.serverCursor.prepareCursorClose(this.context);
			this.onRow = false;
        }
	}

	@Override
	protected boolean absolute(int row) throws SQLException {
		if (this.statement.getMaxRows() != 0)
			return super.absolute(row);
		if (this.isClosed)
			return false;
		if (this.serverCursor.fetchAtPosition(row, this.context)) {
			this.onRow = true;
			return true;
		}
		this.onRow = false;
        return false;
	}

	@Override
	protected boolean relative(int rows) throws SQLException {
		if (this.statement.getMaxRows() != 0)
			return super.relative(rows);
		if (this.isClosed)
			return false;
		// Moving relative to the current row needs a current row; otherwise error 6042 with SQL
		// state HY109 is raised.
		if (!this.onRow)
			throw this.exceptions.createException(6042, "HY109");
		if (this.serverCursor.fetchRelativePosition(rows, this.context)) {
			this.onRow = true;
			return true;
		}
		this.onRow = false;
        return false;
	}

	@Override
	protected int getRow() throws SQLException {
        if (this.statement.getMaxRows() != 0)
            return super.getRow();
        if (this.isClosed)
            return 0;
        // Forward-only cursors report the count of rows passed; other types ask the server for the
        // fetch status.
        if (getCursorType() == ResultSet.TYPE_FORWARD_ONLY)
            return this.position;
        return this.serverCursor.getFetchStatus(this.context);
	}

	@Override
	protected boolean isAfterLast() throws SQLException {
        if (this.statement.getMaxRows() != 0)
            return super.isAfterLast();
        if (getCursorType() == ResultSet.TYPE_FORWARD_ONLY) {
            // A forward-only cursor is after the last row once it has moved past at least one row
            // and is no longer on one.
            if ((this.position != 0) && (!this.onRow))
              return true;
            return false;
        }
        if (this.isClosed)
        	return false;
        return this.serverCursor.hasUnknownRowCount(this.context);
	}

	@Override
	protected boolean isBeforeFirst() throws SQLException {
        if (this.statement.getMaxRows() != 0)
            return super.isBeforeFirst();
        if (getCursorType() == ResultSet.TYPE_FORWARD_ONLY) {
            // A forward-only cursor is before the first row only while no row has been passed.
            if (this.position == 0)
              return true;
            return false;
        }
        if (this.isClosed)
        	return false;
        return this.serverCursor.isEndOfCursor(this.context);
	}

	@Override
	protected boolean isFirst() throws SQLException {
		// 1003 is ResultSet.TYPE_FORWARD_ONLY, so forward-only cursors also use the superclass
		// check.
		if (this.statement.getMaxRows() != 0 || getCursorType() == 1003)
			return super.isFirst();
		if (this.isClosed)
			return false;
		return this.serverCursor.isFetchComplete(this.context);
	}

	@Override
	protected boolean isLast() throws SQLException {
        if (this.statement.getMaxRows() != 0)
            return super.isLast();
		if (this.isClosed)
			return false;
		return this.serverCursor.isAtLastRow(this.context);
	}

	@Override
	protected void refreshRow() throws SQLException {
        if (this.statement.getMaxRows() != 0)
            super.refreshRow();
        else {
	        // relative(0) refetches the current row; the result is ignored, and it throws when no
	        // row is current.
	        if (relative(0)) {
				// Refetch had better work.
			}
        }
	}

    @Override
    public boolean isUpdatable() throws SQLException {
        // When the server reports the cursor as updatable, the answer is its ready state.
        // Otherwise only a scroll-sensitive cursor qualifies, and only when the column numbered by
        // getParamCount() reads as int 2.
        if (this.serverCursor.isServerSideUpdatable())
            return this.serverCursor.isResultReady();
		if (getCursorType() != ResultSet.TYPE_SCROLL_SENSITIVE)
			return false;
        if (getColumnValue(this.serverCursor.getParamCount(), 4).getInt(this.exceptions) == 2)
            return true;
		return false;
    }

    @Override
    public void clearCache() {
        // The array keeps its length; only its entries and the count are reset.
        if (this.cachedValues != null)
            for (int i = 0; i < this.cachedValues.length; i++)
                this.cachedValues[i] = null;
        this.cachedCount = 0;
        this.cacheDisabled = false;
    }

    @Override
    public void cacheValue(int index, BaseData cacheValue) throws SQLException {
        // The array is sized to the cursor's column count and regrown when index exceeds it.
        // cachedCount counts calls, so caching the same index twice counts twice; only whether it
        // is nonzero is tested.
        if (this.cachedValues == null)
            this.cachedValues = new BaseData[this.serverCursor.columns.length];
        else if (index > this.cachedValues.length) {
            BaseData[] newCache = new BaseData[this.serverCursor.columns.length];
            for (int i = 0; i < this.cachedValues.length; i++)
                newCache[i] = this.cachedValues[i];
            this.cachedValues = newCache;
        }
        this.cachedValues[index - 1] = cacheValue;
        this.cachedCount++;
    }
    
    @Override
    public void updateRow() throws SQLException {
        // With nothing cached, no update is sent; the cache is not cleared afterwards.
        if (this.cachedCount > 0) {
            this.serverCursor.prepareCursor(1, this.cachedValues, this.context);
        }
    }

    @Override
    public void deleteRow() throws SQLException {
        this.serverCursor.prepareCursor(2, null, this.context);
    }

    @Override
    public void insertRow() throws SQLException {
        if (this.cachedCount > 0) {
            // An insert is sent even with nothing cached, in which case a null value array is
            // passed.
            this.serverCursor.prepareCursor(4, this.cachedValues, this.context);
        } else
            this.serverCursor.prepareCursor(4, null, this.context);
    }

    @Override
    protected int getCurrentRowIndex() throws SQLException {
        return getRow();
    }

}
