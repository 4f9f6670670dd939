/*
 * Abstract driver-side statement that BaseStatement drives. It holds the settings BaseStatement
 * pushes before each execution (maxRows, maxFieldSize, fetchSize, holdability, long data cache
 * size) and the current command. Subclasses supply prepare, executeUpdate, process,
 * createResultSet, getRowCount and close. Most other hooks here do nothing or return null, false
 * or 0 until overridden. Some defaults chain to others: abortAt calls cancelAt, which calls
 * cancel; getResultSetAt calls createResultSet; applyResultAt calls setDelegateResult;
 * executeCommand calls prepareCommand. Overriding the inner method therefore changes every path
 * that leads to it.
 */
package adobe.sqlserver.jdbc.base;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.LinkedList;

public abstract class StatementBase {
  
  /**  Revision string containing the revision number and current branch/tag name */
  private static String footprint = "$Revision$";
  
  /**
   * Replaced through setConnection when BaseStatement.reopenAfter reconnects after a lost
   * connection.
   */
  public AbstractConnection connectionContext;
  /**
   * The JDBC statement's warning chain, given in initialize; reportError adds to it.
   */
  protected WarningChain errorHandler;
  protected int flags = 0;

  public int fetchSize = 0;
  protected int maxFieldSize = 0;
  protected int maxRows = 0;  

  private int holdability;
  public int metaDataType;
  protected int longDataCacheSize;
  public ResultSetOptions resultSetOptions = null;
  public String sqlText;
  public String description = "";

  /**
   * True when generated keys were asked for without column names (BaseStatement.setGeneratedKeys);
   * getGeneratedKeys reads it with paramNames.
   */
  protected boolean ready = false;

  protected SqlCommand command;
  /**
   * Key column names asked for with the last command, or null when none were given.
   */
  protected String[] paramNames = null;
  protected ResultSetDescription columnInfo = null;
  protected EscapeTranslator parameterSet;
  public MetadataFactory metadataFactory;
  public FetchPolicy fetchPolicy;

  public adobe.sqlserver.util.ObjectList bulkData;
  
  protected static final int 
    STATE_NONE = 0,
    STATE_OPEN = 1,
    STATE_PENDING = 2,
    STATE_DONE = 3;
  
  public static final int 
    MODE_NONE = 0,
    MODE_ONE = 1,
    MODE_TWO = 2,
    MODE_THREE = 3,
    OPT_NONE = 0,
    OPT_ONE = 1;
  
  // Batching
  int batchCount = 0;
  /**
   * Row ordinals that ChecksumResultSet appends for scrollable cursors; null until a list is
   * assigned.
   */
  LinkedList<Integer> rowIds = null;
  
  public static final String 
    ERR_NOT_INSERT ="SQL statement is not an INSERT. Bulk load not possible",
    ERR_NO_TABLE_NAME = "The table name could not be determined for the specified query. It may be too complex. Bulk load not possible",
    ERR_NO_COLUMN_LIST = "The SQL statement did not specify a column list. Bulk load not possible",
    ERR_NO_COLUMN_METADATA = "Missing column metadata. Bulk load not possible",
    ERR_LITERALS_PRESENT = "Literals were present in the SQL. All values must be specified via parameters. Bulk load not possible";

  /**
   * Set by markDirty and cleared only by reset.
   */
  private boolean dirty = false;

  protected void markDirty() {
    dirty = true;
  }

  protected boolean isDirty() {
    return dirty;
  }  
  
  public SqlCommand getCommand() {
    return command;
  }

  public void initialize(AbstractConnection connection,WarningChain eset) {
    this.connectionContext = connection;
    this.errorHandler = eset;
    // Starts from the connection's holdability; BaseStatement.initStatement overwrites it with the
    // statement's own value right after.
    this.holdability = connection.getHoldability();
  }
  
  public void reportError(int reason,String info,int cursorPos) {
    errorHandler.addWarningWithErrorCode(reason,info,cursorPos);
  }

  protected void setFetchSize(int rows) {
    this.fetchSize = rows;
  }
  
  public void setMaxFieldSize(int bytes) throws SQLException {
    maxFieldSize = bytes;
  }
  
  public void setMaxRows(int maxRows) throws SQLException {
    this.maxRows = maxRows;
  }

  public int getMaxRows() {
    return this.maxRows;
  }

  public int getResultSetHoldability() {
    return holdability;
  }

  public void setHoldability(int holdability) {
    this.holdability = holdability;
  }
  
  public void setLongDataCacheSize(int size) throws SQLException {
    longDataCacheSize = size;
  }

  public int getLongDataCacheSize() {
    return longDataCacheSize;
  }

  protected void setCommand(SqlCommand command) throws SQLException {
    this.command = command;
  }

  public void setCursorName(String cursorName) throws SQLException {
    // Throws 6003 when the connection cannot name cursors; otherwise the base class keeps no name.
    if (connectionContext.connection.cursorNameUnsupported) {
      String[] args = {"Statement.setCursorName"};
      throw connectionContext.exceptions.createException(6003,args);
    }    
  }

  protected final void setParameterSet(EscapeTranslator parameterSet) {
    this.parameterSet = parameterSet;
  }

  /**
   * BaseStatement passes type 0, no metadata factory and itself as fetch policy.
   */
  protected final void initFactories(int metaDataType,MetadataFactory metadataFactory,FetchPolicy fetchPolicy) {
    this.metaDataType = metaDataType;
    this.metadataFactory = metadataFactory;
    this.fetchPolicy = fetchPolicy;
  }
  
  public void prepareCommand() throws SQLException {
  }
  
  public void executeCommand(ParameterRowSet params) throws SQLException {
    prepareCommand();
  }
  
  protected final void setBulkData(adobe.sqlserver.util.ObjectList data) {
    bulkData = data;
  }

  public abstract void prepare() throws SQLException;
  public void finishBatch() throws SQLException,BatchUpdateException { }
  public abstract int executeUpdate() throws SQLException;
  public abstract ResultSetDescription process(ResultSetDescription basicColumns) throws SQLException;
  public ResultSetDescription getOutputColumns() throws SQLException { return null; }
  public ResultSetDescription getColumnsAt(int id) throws SQLException { return null; }
    
  /**
   * Fixed at 4 for every encoding unless overridden.
   */
  public int getCharSize(String encoding) {
    return 4;
  }
  
  public boolean isUpdatable() {
    return false;
  }

  public boolean isScrollable() {
    return false;
  }

  /**
   * Whether a forward-only result set of this statement can be updatable.
   */
  public boolean isForwardOnly() {
    return false;
  }

  /**
   * The bulk loader the last batch went through, or null.
   */
  public BulkLoadHandle getBulkLoadHandle() {
    return null;
  }
  
  public int getMaxPrecision() {
    return Integer.MAX_VALUE;
  }

  public char getQuoteChar() {
    return ' ';
  }

  public boolean supportsNamedParameters() {
    return false;
  }

  public boolean isCallable() {
    return false;
  }

  public boolean isPrepared() {
    return false;
  }

  public boolean isSupportedType(int option) {
    return false;
  }

  public String getProcedureName() {
    return null;
  }

  public void bindParams(ParameterRowSet data) throws SQLException { }
  public boolean isBulkCompatible(adobe.sqlserver.util.ObjectList list) { return false; }
  public void onCommit() throws SQLException { }

  public int getPendingCount() {
    return 0;
  }

  public abstract ResultSetBase createResultSet() throws SQLException;
  
  /**
   * The id is ignored here; every id gets a new result set from createResultSet.
   */
  public ResultSetBase getResultSetAt(int id) throws SQLException {
    return createResultSet(); 
  }
  
  public ResultSetBase getDelegate() throws SQLException {
    return null;
  }  
  
  public void setDelegateResult(ResultSetBase result) throws SQLException {
  }
  
  public void applyResultAt(int id,ResultSetBase result) throws SQLException {
    setDelegateResult(result);
  }

  public abstract int getRowCount() throws SQLException;
  public int[] getBatchCounts() throws SQLException { return null; } 
  
  public void cancel() throws SQLException {
  }

  public void cancelAt(int id) throws SQLException {
    cancel();
  }

  /**
   * Always reports true. BaseStatement's cancel and its query timeout both call this with 0.
   */
  public boolean abortAt(int id) throws SQLException {
    cancelAt(id);
    return true;
  }

  public void flushPending() throws SQLException {
  }

  public abstract void close() throws SQLException;

  /**
   * Only clears the dirty flag; the command and settings stay.
   */
  public void reset() throws SQLException {
    dirty = false;
  }

  public void setQueryTimeout(int seconds) throws SQLException {
    
  }

  public void setConnection(AbstractConnection connection) {
    this.connectionContext = connection;
  }

  public boolean hasMoreResults() throws SQLException {
    return false;
  }

  public boolean supportsBatch() {
    return false;
  }
  
  public String getErrorText() {
    return null;
  }

  public StatementWarnings getSqlWarnings() {
    return null;
  }

  public String getCursorSql(){
    return null;
  }

  public void setSqlHint(String newSqlHint){

  }

  public ResultSetBase[] getResultSets(){
    return null;
  }
  
  public int[] getUpdateCounts() {
    return null;
  }
  
  public String buildSql( ParameterValue Parameter) throws SQLException{
      return null;
  }

  public boolean getAutoCommitFlag() {
    return autoCommitFlag;
  }

  private boolean autoCommitFlag = false;

  public void setAutoCommitFlag(boolean b) {
    autoCommitFlag = b;
  }
  
  /**
   * Wraps e in a BatchException unless it already is one, then attaches the counts of the
   * statements that ran before the failure.
   */
  public BatchUpdateException toBatchException(SQLException e,int[] updateCounts) throws SQLException  {

    BatchException exception = null;
    
    if (e instanceof BatchException)
      exception = (BatchException)e;
    else
      exception = new BatchException(e,null);

    // Counts are kept only without transaction support or in auto-commit. Inside a manual
    // transaction an empty array is reported.
    if (!connectionContext.connection.getMetaData().supportsTransactions() || connectionContext.connection.getAutoCommit()) {
      exception.setUpdateCounts(updateCounts);
    }
    else {     
      // Inside a manual transaction no update counts are reported
      exception.setUpdateCounts(new int[0]);
    }

    return exception;
  }
}
