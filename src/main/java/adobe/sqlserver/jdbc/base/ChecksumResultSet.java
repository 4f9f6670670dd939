/*
 * Wraps another ResultSetBase and records each row it lands on. Every successful positioning
 * (next, previous, first, last, absolute, relative, moveToRow) calls recordRow with the row's
 * index. recordRow adds an Adler-32 value over all the row's columns to the checksums list, unless
 * the connection's scrollMode is 3. For cursors that are not forward-only, and while row tracking
 * is on, it also appends the row's ordinal to the statement's rowIds. The other calls go straight
 * to the delegate. open must run before any move, because it creates the checksum and the list.
 */
package adobe.sqlserver.jdbc.base;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

// Result set wrapper that computes an Adler-32 checksum over each row it is positioned on.
public final class ChecksumResultSet extends DelegatingResultSet  {

  /**  Revision string containing the revision number and current branch/tag name */
  private static String footprint = "$Revision$";
  /**
   * One Long per recorded row, in the order the rows were reached; set to null by close and
   * discard, after which updateChecksum no longer stores values.
   */
  LinkedList   checksums;
  Checksum     checksum;
  /**
   * Running value carried from column to column while one row is summed.
   */
  long         checksumValue;
  private adobe.sqlserver.util.LongDataBuffer buffer;

  public void open() throws SQLException {
    // The inherited cursor option is passed on only when it is not -1.
    if (cursorOption != -1)
      delegate.setCursorOption(cursorOption);
    delegate.open();
    checksum = new Adler32();
    checksums = new LinkedList();
  }

  public void close() throws SQLException  {
    delegate.close();
    checksum.reset();
    checksums = null;
  }

  public void discard() throws SQLException  {
    delegate.discard();
    checksum.reset();
    checksums = null;
  }

  /**
   * Records the ordinal that was asked for, not the delegate's current index.
   */
  public boolean moveToRow(int ordinal) throws SQLException {
    boolean found = delegate.moveToRow(ordinal);
    if (found) {
      recordRow(ordinal);
    }
    return found;
  }

  private void recordRow(int ordinal) throws SQLException {
    BaseConnection con = statement.connectionContext.connection;
    // With scrollMode 3 no checksum is taken, but row ordinals may still be recorded.
    if (con.scrollMode != 3)
      updateChecksum();

    if (!con.rowTrackingDisabled) {
      // Row positions are only remembered for scrollable result sets
      if (delegate.getCursorType() != ResultSet.TYPE_FORWARD_ONLY) {
        // Ordinals go to the driver-side statement's shared rowIds list, not to this object.
        statement.rowIds.add(new Integer(ordinal));
      }
    }
  }

  private void updateChecksum() throws SQLException {
    // While batching, only a placeholder value is recorded.
    if (delegate.isBatching() && checksums != null) {
      checksums.add(new Long(0));
    }
    else { // Compute the checksum over all columns of the current row.
      // Each row starts from a freshly reset checksum, whose value is that of no bytes (1 for
      // Adler-32), so rows do not depend on each other.
      checksum.reset();
      checksumValue = checksum.getValue();
      int numCols = columns.getColumnCount(1);
      for (int i = 1; i <= numCols; i++) {
        ResultColumnMeta col = columns.getColumn(i);
        BaseData val = delegate.getColumnValue(i, -1);
        // Each column's BaseData folds its own value into the checksum, using the column metadata,
        // and returns the updated running value.
        checksumValue = val.updateChecksum(col, checksum, checksumValue);
      }
      if (checksums != null) {
        checksums.add(new Long(checksumValue));
      }
    }
  }

  // Delegate methods
  
  public BaseData getColumnValue(int colIndex, int requestedType) throws SQLException {
    return delegate.getColumnValue(colIndex,requestedType);
  }
    
  protected boolean next() throws SQLException {
    boolean found = delegate.next();
    // The index comes from the delegate after the move, so next, previous, first, last, absolute
    // and relative all record the row actually reached.
    if (found)
      recordRow(getCurrentRowIndex());
    return found;
  }

  protected boolean previous() throws SQLException {
    boolean found = delegate.previous();
    if (found)
      recordRow(getCurrentRowIndex());

    return found;
  }

  protected boolean absolute(int row) throws SQLException {
    boolean found = delegate.absolute(row);
    if (found)
      recordRow(getCurrentRowIndex());

    return found;
  }
  protected boolean relative(int rows) throws SQLException {
    boolean found = delegate.relative(rows);
    if (found)
      recordRow(getCurrentRowIndex());

    return found;
  }
  
  /**
   * Refreshing keeps the position, so no new checksum is recorded.
   */
  protected void refreshRow() throws SQLException  {
    delegate.refreshRow();
  }
    
  protected boolean first() throws SQLException {
    boolean found = delegate.first();
    if (found)
      recordRow(getCurrentRowIndex());
    return found;
  }

  protected boolean last() throws SQLException {
    boolean found = delegate.last();
    if (found)
      recordRow(getCurrentRowIndex());
    return found;
  }

  /**
   * Positions before the first row or after the last have no row, so nothing is recorded.
   */
  protected void beforeFirst() throws SQLException {
    delegate.beforeFirst();
  }
    
  protected void afterLast() throws SQLException {
    delegate.afterLast();
  }

  protected boolean isBeforeFirst() throws SQLException {
    return delegate.isBeforeFirst();
  }
    
  protected boolean isAfterLast() throws SQLException {
    return delegate.isAfterLast();
  }

  protected boolean isFirst() throws SQLException {
    return delegate.isFirst();
  }

  protected boolean isLast() throws SQLException {
    return delegate.isLast();
  }

  protected int getRow() throws SQLException {
    return delegate.getRow();
  }
    
  protected boolean isOpen() throws SQLException {
    return delegate.isOpen();
  }
  
  public void cancelRowUpdates() throws SQLException {
    delegate.cancelRowUpdates();
  }
  
  public void insertRow() throws SQLException {
    delegate.insertRow();
  }
  
  public void moveToCurrentRow() throws SQLException {
    delegate.moveToCurrentRow();
  }
  
  public void deleteRow() throws SQLException {
    delegate.deleteRow();
  }
  
  public String getCursorName() throws SQLException {
    return delegate.getCursorName();
  }
  
  public void clearWarnings() throws SQLException {
    delegate.clearWarnings();
  }
  
  public void cacheValue(int colIndex,BaseData value) throws SQLException {
    delegate.cacheValue(colIndex,value);
  }
  
  public void updateRow() throws SQLException {
    delegate.updateRow();
  }

  protected int getCurrentRowIndex() throws SQLException {
    return delegate.getCurrentRowIndex();
  }
}
