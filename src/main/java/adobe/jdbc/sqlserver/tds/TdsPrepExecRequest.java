package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import adobe.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import adobe.jdbc.sqlserver.SQLServerImplStatement;
import adobe.sqlserver.jdbc.base.WarningChain;

import java.sql.SQLException;

/**
 * Reusable TDS request that sends prepared SQL through RPC calls and keeps
 * the returned statement handle for later executions.
 */
public final class TdsPrepExecRequest extends TdsPreparedRequest {

	private static String footprint = "$Revision$";


	/**
	 * Creates a new prepared request for the specified session.
	 *
	 * @param channel   the TDS channel object
	 * @param in        the reader for the input stream
	 * @param out       the writer for the output stream
	 * @param batchmode flags whether the request is in batch mode
	 */
	public TdsPrepExecRequest(
		TdsChannel channel,
		SQLServerByteOrderedDataReader in,
		SQLServerByteOrderedDataWriter out, boolean batchmode) {

		super(channel, in, out, batchmode);
	}

	@Override
	protected void sendPrepare(SQLServerImplStatement statement, WarningChain warnings) throws SQLException {
		// Clear out the response buffers
		reset();
		// Reset comes first so the previous response does not mix with this one.
		setPendingOrdinal(11, 0);
		sendPrepareHeader();
		onStatement(statement);
		// The response is read at once, so the output handle is set before any execute.
		processResponse(4, warnings);
	}

	@Override
	protected void sendExecuteRequest(WarningChain warnings) throws SQLException {
		if (columns != null && metadataCount <= 1) {
			setPendingOrdinal(12, 2);
		} else {
			setPendingOrdinal(12, 0);
		}

		// Add current statement handle
		handleParam.isOutput = false;
		handleParam.nullable = true;
		handleParam.actualLength = 4;
		addCurrentParam(handleParam);
		
		restoreParams();
	}
	
	@Override
	protected void sendPrepExec(SQLServerImplStatement statement, WarningChain warnings) throws SQLException {
		// Clear out the response buffers
		reset();
		setPendingOrdinal(13, 0);
		sendPrepareHeader();
		// No response is read here; the caller processes it later.
		resultState = 0;
		restoreParams();
		onStatement(statement);
	}

	@Override
	protected void buildExecuteSqlRequest(WarningChain warnings) throws SQLException {
		// Build the parameter list
		setPendingOrdinal(10, 0);
		sqlBuffer.bindString((byte) 99, true, false, 
				sqlText.length(), sqlText.length(), 0, sqlText);
		addCurrentParam(sqlBuffer);
		// The declaration is sent only when parameters exist.
		if (declaredParams.size() != 0) {
			addCurrentParam(declBuffer);
			restoreParams();
		}
	}
	
	@Override
	protected void sendExecute(SQLServerImplStatement statement, WarningChain warnings) throws SQLException {
		reset();
		resultState = 0;
		sendExecuteRequest(warnings);
		onStatement(statement);
	}

	@Override
	protected void sendExecuteSql(SQLServerImplStatement statement, WarningChain warnings) throws SQLException {
		resultState = 0;
		// Clear out the response buffers
		reset();
		buildExecuteSqlRequest(warnings);
		// Execute the request
		onStatement(statement);
	}

	/**
	 * Drains any unread response first, then releases the statement handle if one was returned,
	 * and closes its value.
	 */
	public void onComplete(WarningChain warnings) throws SQLException {
		// If we have a pending reset get it out of the way here
		if (pendingReset && handleParam.value.isNull()) {
			finishResults(warnings);
		}

		// Release the statement handle if one was returned
		if (!handleParam.value.isNull()) {
			// Clear out the response buffers
			reset();
			setPendingOrdinal(15, 0);
			handleParam.nullable = true;
			handleParam.isOutput = false;
			handleParam.actualLength = 4;
			addCurrentParam(handleParam);

			// The release is not tied to a statement.
			onStatement((SQLServerImplStatement)null);
			processResponse(3, warnings);
			handleParam.value.clear();
		}
	}
	
	private void sendPrepareHeader() throws SQLException {
		// Define the output handle
		handleParam.bindString((byte) 38, false, true, 4, 0, 0, null);
		addCurrentParam(handleParam);
		// Provide a default in case no parameters are defined
		if (declaredParams.size() == 0) {
			declBuffer.bindString((byte) 99, true, false, 
					0, -1, 0, null);
		}
		addCurrentParam(declBuffer);
		// Add query parameter
		sqlBuffer.bindString((byte) 99, true, false, 
					sqlText.length(), sqlText.length(), 0, sqlText);
		addCurrentParam(sqlBuffer);
	}
}
