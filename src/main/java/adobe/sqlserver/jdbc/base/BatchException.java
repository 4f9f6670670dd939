package adobe.sqlserver.jdbc.base;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

/**
 * A wrapper class for exceptions that occur when performing batch operations.
 * We keep track of the results of the batching(the update counts) as well as
 * the chain of exceptions that occur.
 */
public final class BatchException extends BatchUpdateException {
	
	private static final String footprint = "$Revision$";
	
	SQLException firstException;
	SQLException lastException;
	private int [] updateCounts;
	
	/**
	 * Creates the exception with message 6052 of the given exception set.
	 */
	public BatchException(BaseExceptions e) {
		super(e.messages.formatMessage(6052, null, false), "HY000", 0, null);
	}
	
	public BatchException(SQLException e, int [] updateCounts) {
		// The update counts go both to the superclass and to the field returned by
		// getUpdateCounts.
		super(e.getMessage(), e.getSQLState(), e.getErrorCode(), updateCounts);
		// Only the exceptions chained after e are appended, so e itself is not part of this chain.
		setNextException(e.getNextException());
		this.updateCounts = updateCounts;
	}
	
	@Override
	public void setNextException(SQLException ex) {
		// The chain is kept here, so getNextException returns its first entry and not the
		// superclass's chain.
		if (firstException == null) {
			firstException = ex;
		} 
		if (lastException != null) {
			lastException.setNextException(ex);
		}
		lastException = ex;
	}
	
	public void setUpdateCounts(int [] updateCounts) {
		this.updateCounts = updateCounts;
		if (firstException == lastException) {
			
		}
	}
	
	@Override
	public int [] getUpdateCounts() {
		return updateCounts;
	}
	
	@Override
	public SQLException getNextException() {
		return firstException;
	}
}
