package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import adobe.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import adobe.jdbc.sqlserver.SQLServerImplConnection;
import adobe.jdbc.sqlserver.SQLServerImplStatement;
import adobe.sqlserver.jdbc.base.ParameterRowSet;
import adobe.sqlserver.jdbc.base.TypeInfoImpl;
import adobe.sqlserver.jdbc.base.WarningChain;
import adobe.sqlserver.util.ObjectList;

import java.sql.SQLException;

/**
 * Abstract base for RPC requests that run parameterized SQL through a statement handle.
 */
public abstract class TdsPreparedRequest extends RpcRequest {
	private static String footprint = "$Revision$";

	/**
	 * When false, the single-set path of runStatement always runs the SQL text through
	 * sendExecuteSql.
	 */
	protected boolean batchMode;
	/** The full SQL text for this request. */
	protected String sqlText;
	/** Buffer holding the parameter declaration string (e.g. "@p1 int, @p2 varchar(50)"). */
	protected RpcParameter declBuffer;
	/** Buffer holding the SQL text itself. */
	protected RpcParameter sqlBuffer;
	protected boolean forUpdateEnabled;
	protected boolean forBrowseEnabled;
	private static final int STATE_IDLE = 0;
	private static final int STATE_ACTIVE = 1;

	/**
	 *
	 * Creates a new prepared request for the specified session.
	 *
	 * @param channel     the TDS channel object
	 * @param in          the reader for the input stream
	 * @param out         the writer for the output stream
	 * @param batchMode   flags whether the request is in batch mode
	 */
	public TdsPreparedRequest(
		TdsChannel channel,
		SQLServerByteOrderedDataReader in,
		SQLServerByteOrderedDataWriter out,
		boolean batchMode) {
		super(channel, in, out);
		this.batchMode = batchMode;
		pendingReset = false;
		sqlText = null;
		initBuffers();
	}
	
	/**
	 * One parameter is declared per column of the first row, so later rows must not have more
	 * columns than the first.
	 */
	public void bindParameters (ObjectList paramSets, int maxPrecision, boolean unicode, int describeMode, int stringOutputType) {
		this.paramSets = paramSets;
		this.maxPrecision = maxPrecision;
		this.unicode = unicode;
		this.describeMode = describeMode;
		this.stringOutputType = stringOutputType;
		
		// With no row sets, no parameters are declared.
		if (paramSets == null)
			return;
		
		// Use the first parameter set to create parameter objects
		ParameterRowSet rs = (ParameterRowSet)paramSets.get(0);
		int columnCount = rs.getColumnCount();
		for (int i = 1; i <= columnCount; i++ )
			declareParam (new RpcParameter(this.session, maxPrecision), i);
	}

	/** Sets the SQL text for this request. */
	public final void setSqlText(String st) {
		this.sqlText = st;
	}

	/** Initializes the RPC parameter buffers and the default handle value. */
	protected void initBuffers() {
		// This runs from the constructor, before bindParameters assigns maxPrecision.
		sqlBuffer = new RpcParameter(session, this.maxPrecision);
		handleParam = new RpcParameter(session, this.maxPrecision);
		// runStatement and needsPrepare treat a null handle value as "no statement handle yet".
		handleParam.value = session.connection.implConnection.createDataValue(java.sql.Types.INTEGER, TypeInfoImpl.INSTANCE);
		declBuffer = new RpcParameter(session, this.maxPrecision);
	}

	@Override
	public void reset() {
		super.reset();
		// Clearing pendingReset here keeps a later runStatement or onComplete from draining the
		// same response twice.
		pendingReset = false;
	}

	/**
	 * Executes the statement through the path that matches the session's TDS version.
	 */
	protected void executeStatement(SQLServerImplStatement statement, WarningChain warnings)
		throws SQLException {
		if (session.getTdsVersion() == 1) {
			sendPrepare(statement, warnings);
			sendExecute(statement, warnings);
		} else
			sendPrepExec(statement, warnings);
	}
	
	protected abstract void sendExecuteRequest(WarningChain warnings) throws SQLException;

	protected abstract void buildExecuteSqlRequest(WarningChain warnings) throws SQLException;

	protected abstract void sendPrepare(SQLServerImplStatement statement, WarningChain warnings) throws SQLException;
	
	protected abstract void sendPrepExec(SQLServerImplStatement statement, WarningChain warnings) throws SQLException;
	
	protected abstract void sendExecute(SQLServerImplStatement statement, WarningChain warnings) throws SQLException;
	
	protected abstract void sendExecuteSql(SQLServerImplStatement statement, WarningChain warnings) throws SQLException;

	@Override
	public void runStatement(SQLServerImplStatement statement, WarningChain warnings) throws SQLException {
		int paramCount = 0;
		SQLException lastExc = null;
		
		// Drain the pending response when no statement handle was returned
		if (pendingReset && handleParam.value.isNull()) {
			finishResults(warnings);
		}
		
		if (paramSets != null && paramSets.size() > 1) {
			// All rows are written under the session lock, so other work on the same session
			// cannot interleave with them.
			synchronized (session) {
				int size = paramSets.size();
				for (paramCount = 0; paramCount < size; paramCount++) {
					// Set values in input params according to row
					ParameterRowSet row = (ParameterRowSet)paramSets.get(paramCount);
					
					try {
						bindRow(row);
						// With column encryption, metadata is described once for the first row,
						// and the row is bound again to pick it up.
						if (((SQLServerImplConnection)session.connection.implConnection).isColumnEncryptionEnabled() && paramCount == 0) {
							this.describeParamEncryption(this.sqlText);
							bindRow(row);
						}
					} catch (SQLException e) {
						// A binding failure stops the loop. Rows already written are still sent,
						// and the exception is rethrown after the lock is released.
						lastExc = e;
						break;
					}
					
					// No statement handle yet
					if (handleParam.value != null && handleParam.value.isNull()) {
						// Flag 0 marks current types resolved, so later rows re-prepare only if a
						// type changes again.
						String paramDecl = buildParamDecl(0);
						declBuffer.bindString((byte) 99, true, false, paramDecl.length(), paramDecl.length(), 0, paramDecl);
						sendPrepare(statement, warnings);
						reset();
						sendExecuteRequest(warnings);
					// Parameter types have changed
					} else if (needsPrepare()) {
						String paramDecl = buildParamDecl(1);
						declBuffer.bindString((byte) 99, true, false, paramDecl.length(), paramDecl.length(), 0, paramDecl);
						buildExecuteSqlRequest(warnings);
					// Otherwise Execute
					} else {
						sendExecuteRequest(warnings);
					}
					
					// Only the first row passes true.
					writeRequest(paramCount ==0);
				}

				// Send only if at least one parameter set was written
				if (paramCount > 0) {
					onStatement(statement);
				}
			}

			// If we had a parameter that couldn't be processed rethrow it here
			if (lastExc != null) {
				throw lastExc;
			}
		} else {
			if (this.batchMode) {
				if (paramSets != null)
					bindRow((ParameterRowSet)paramSets.get(0));
				// enabled is cleared after the first describe, so later runs skip it.
				if (((SQLServerImplConnection)session.connection.implConnection).isColumnEncryptionEnabled() && enabled) {
					this.describeParamEncryption(this.sqlText);
					if (paramSets != null)
						bindRow((ParameterRowSet)paramSets.get(0));
					enabled= false;
				}
				// With an existing handle, the statement is re-prepared only when a parameter type
				// changed; otherwise it executes by handle.
				if (handleParam.value != null && !handleParam.value.isNull()) {
					if (needsPrepare()) {
						String paramDecl = buildParamDecl(1);
						declBuffer.bindString((byte) 99, true, false, paramDecl.length(), paramDecl.length(), 0, paramDecl);
						sendExecuteSql(statement, warnings);
					} else {
						sendExecute(statement, warnings);
					}	
				} else {
					String paramDecl = buildParamDecl(0);
					declBuffer.bindString((byte) 99, true, false, paramDecl.length(), paramDecl.length(), 0, paramDecl);
					executeStatement(statement, warnings);
					// The response is left unread here; the next runStatement or onComplete drains
					// it if no handle came back.
					pendingReset = true;
				}	
			} else 
				sendExecuteSql(statement, warnings);
		}
	}
	
	/** Copies column values from a parameter row set into this request's input parameters. */
	private void bindRow(ParameterRowSet pr) throws SQLException {
		// A null row leaves the parameters with their previous values.
		if (pr == null)
			return;
		
		int columnCount = pr.getColumnCount();
		for (int i = 1; i <= columnCount; i++) {
			// Columns are 1-based, and declaredParams is 0-based.
			RpcParameter param = (RpcParameter)declaredParams.get(i-1);
			param.bindColumn(i, pr, unicode, this.describeMode, this.stringOutputType);
		}
	}
	
	/**
	 * Returns true when there is no handle or any parameter's type changed since it was last
	 * marked resolved.
	 */
	private boolean needsPrepare() {
		if (handleParam.value.isNull())
			return true;
		
		int numCols = declaredParams.size();
		for (int i = 1; i <= numCols; i++) {
			RpcParameter param = ((RpcParameter)declaredParams.get(i-1));
			if (param.isTypeChanged())
				return true;
		}
		return false;
	}


	/**
	 * Constructs a SQL parameter declaration string from the current parameter list.
	 * With a flag of 0 each parameter's current type is marked as resolved.
	 */
	private String buildParamDecl(int statusFlag) {
	
		int numCols = declaredParams.size();
		StringBuilder buf = new StringBuilder();
		for (int i = 1; i <= numCols; i++) {
			RpcParameter param = ((RpcParameter)declaredParams.get(i-1));
			
			if (statusFlag == 0) {
				param.markTypeResolved();
			}
			
			// Parameters @p1 int and @p2 varchar(50) give "@p1 int,@p2 varchar(50)", with no space
			// after the comma.
			if (i != 1) {
				buf.append(",");
			}

			buf.append(param.paramName);
			buf.append(" ");

			// Under column encryption, table-valued parameters declare their type name instead of
			// typeString.
			if (((SQLServerImplConnection)this.session.connection.implConnection).isColumnEncryptionEnabled() && param.getTvpMetadata() != null) 
					buf.append(param.getTypeName());
			else
				buf.append(param.typeString);
		}
		
		return buf.toString();
	}
	
	@Override
	protected String normalizeSql(String sql) {
		  // Unless FOR UPDATE or FOR BROWSE handling is enabled, the text is returned as given.
		  if (!forUpdateEnabled && !forBrowseEnabled)
			    return sql;
			  String[] strArr = sql.split("(?i)\\bFOR\\b");
			  
			  // The split matches "FOR" as a whole word in any case; fewer than two pieces means
			  // no "FOR" occurs.
			  if (strArr.length < 2)
			    return sql;
			  
			  StringBuilder sb = new StringBuilder();
			  for (int i = 0; i < strArr.length - 2; ++i) {
			    sb.append(strArr[i]);
			    sb.append(sql, sb.length(), sb.length() + 3);
			  } 
			  sb.append(strArr[strArr.length - 2]);
			  return sb.toString();
	}
}
