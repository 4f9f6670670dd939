/*
 * Base for result sets that pass row work to another ResultSetBase, set by setDelegate, with
 * column metadata kept from setMetadata for subclasses. Methods that test for a missing delegate
 * return fixed defaults. setWarnings, the file read and write methods and isWithinRange need a
 * delegate to be set. Subclasses such as ChecksumResultSet override moves to add their own work
 * around the delegate's call.
 */
package adobe.sqlserver.jdbc.base;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

public abstract class DelegatingResultSet extends ResultSetBase {
  
  /**  Revision string containing the revision number and current branch/tag name */
  private static String footprint = "$Revision$";
  /**
   * Column metadata given by setMetadata; ChecksumResultSet reads column counts and types from it.
   */
  protected ResultSetDescription columns;
  protected ResultSetBase delegate;

  // Sets the ResultSetBase instance that the delegate instance will route
  // row requests to.
  public void setDelegate(ResultSetBase delegate) {
    this.delegate = delegate;
  }

  public void setMetadata(ResultSetDescription columns) {
    this.columns = columns;
  }

  /**
   * Does nothing here; a subclass may override it to react to fetched rows.
   */
  void onFetch(int rowsFetched) {
  
  }

  public void open() throws SQLException {
    if (delegate != null)
      delegate.open();      
  }

  public void setWarnings(WarningChain warningChain) {
    // Keeps the chain in the inherited context field and hands it to the delegate as well.
    this.context = warningChain;
    delegate.setWarnings(warningChain);
  }

  public void close() throws SQLException {
    if (delegate != null)
      delegate.close();
  }

  public void discard() throws SQLException {
    if (delegate != null)
      delegate.discard();
  }

  /**
   * Without a delegate the type getters give 0, except holdability, which gives 1.
   */
  public int getStatementType() {
    return delegate != null ? delegate.getStatementType() : 0;
  }

  public int getConcurrency() {
   return delegate != null ? delegate.getConcurrency() : 0;
  }

  public int getHoldability() {
   return delegate != null ? delegate.getHoldability() : 1;
  }

  public int getCursorType() {
    return delegate != null ? delegate.getCursorType() : 0;
  }

  public void setFetchSize(int rows) {
    if (delegate != null)
      delegate.setFetchSize(rows);
  }


  public boolean moveToRow(int ordinal) throws SQLException {
    // Without a delegate no row can be reached, so false.
    return delegate != null ? delegate.moveToRow(ordinal) : false;
  }

  public boolean isBatching() throws SQLException {
    return delegate != null ? delegate.isBatching() : false;
  }

  public BaseData getColumnValue(int columnIndex, int requestedType) throws SQLException {
    return delegate != null ? delegate.getColumnValue(columnIndex,requestedType) : null;
  }

  /**
   * Serialization to a file is passed straight to the delegate.
   */
  public void writeValue(RandomAccessFile file, ObjectSource source) throws SQLException, IOException {
    delegate.writeValue(file,source);
  }

  public ObjectSource readValue(RandomAccessFile file) throws SQLException, IOException {
    return delegate.readValue(file);
  }
  
  public void writeRecord(RandomAccessFile file, CharSource source) throws SQLException, IOException {
    delegate.writeRecord(file,source);
  }
    
  public CharSource readRecord(RandomAccessFile file) throws SQLException, IOException {
    return delegate.readRecord(file);
  }

  protected boolean isWithinRange(int ordinal) throws SQLException {
    return delegate.isWithinRange(ordinal);
  }
}
