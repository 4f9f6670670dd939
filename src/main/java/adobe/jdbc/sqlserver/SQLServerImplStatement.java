/*
 * Runs SQL commands for one SQL Server connection over a shared TDS channel and turns the server's
 * replies into update counts, result sets, batch counts and generated keys. setCommand clears the
 * per-command state and scans the new text for flags. Then prepare, or finishBatch for batches,
 * picks and runs a request object: a plain query, a server cursor, a prepared execution or a
 * procedure RPC. executeUpdate, getBatchCounts, getOutputColumns and createResultSet read that
 * request's reply, and close and reset drain what is left. The current request, executionState and
 * the cancel flags are shared across these calls, and the cancel flags are guarded by the
 * channel's monitor so abortAt can run from another thread.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.AttentionRequest;
import adobe.jdbc.sqlserver.tds.ProcedureRequest;
import adobe.jdbc.sqlserver.tds.QueryRunner;
import adobe.jdbc.sqlserver.tds.RpcParameter;
import adobe.jdbc.sqlserver.tds.RpcRequest;
import adobe.jdbc.sqlserver.tds.ServerCursorRequest;
import adobe.jdbc.sqlserver.tds.TdsChannel;
import adobe.jdbc.sqlserver.tds.TdsPrepExecRequest;
import adobe.jdbc.sqlserver.tds.TdsPreparedRequest;
import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.AbstractConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.BaseExceptions;
import adobe.sqlserver.jdbc.base.StatementBase;
import adobe.sqlserver.jdbc.base.BatchException;
import adobe.sqlserver.jdbc.base.BulkLoadHandle;
import adobe.sqlserver.jdbc.base.BulkParameterSet;
import adobe.sqlserver.jdbc.base.CursorResultSet;
import adobe.sqlserver.jdbc.base.ParameterInfo;
import adobe.sqlserver.jdbc.base.ParameterRowSet;
import adobe.sqlserver.jdbc.base.ParameterValue;
import adobe.sqlserver.jdbc.base.ResultColumnMeta;
import adobe.sqlserver.jdbc.base.ResultSetBase;
import adobe.sqlserver.jdbc.base.ResultSetDescription;
import adobe.sqlserver.jdbc.base.SqlCommand;
import adobe.sqlserver.jdbc.base.SqlToken;
import adobe.sqlserver.jdbc.base.SqlTokenizer;
import adobe.sqlserver.jdbc.base.TypeInfoImpl;
import adobe.sqlserver.util.ObjectList;
import adobe.sqlserver.util.logging.LogBuilder;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Most methods here work on tdsRequest, the request object chosen for the current command.
 * setCommand is expected before prepare or finishBatch, and those before executeUpdate or
 * getBatchCounts read the reply.
 */
public final class SQLServerImplStatement extends StatementBase {
    private static String footprint = "$Revision$";
    private static final int SQL_TYPE_CODE_2 = 2;
    private static final int SQL_TYPE_CODE_3 = 3;
    private static final int SQL_TYPE_CODE_6 = 6;
    private static final int SQL_TYPE_CODE_7 = 7;
    private static final int SQL_TYPE_CODE_8 = 8;
    private static final int SQL_TYPE_CODE_21 = 21;
    private static final int SQL_TYPE_CODE_24 = 24;
    private static final int SQL_TYPE_CODE_1 = 1;
    private static final int SQL_TYPE_CODE_3B = 3;
    private static final int SQL_TYPE_CODE_4 = 4;
    private static final int SQL_TYPE_CODE_5 = 5;
    private static final int SQL_TYPE_CODE_8B = 8;
    private static final int SQL_TYPE_CODE_9 = 9;
    private static final int SQL_TYPE_CODE_10 = 10;
    private static final int SQL_TYPE_CODE_11 = 11;
    private static final int SQL_TYPE_CODE_21B = 21;
    private static final int SQL_TYPE_CODE_24B = 24;
    private static final int SQL_TYPE_CODE_26 = 26;
    private static final int SQL_TYPE_CODE_28 = 28;
    private static final int SQL_TYPE_CODE_30 = 30;
    private static final int SQL_TYPE_CODE_37 = 37;
    /**
     * The request for the current command. resetState sets it to null and prepare or finishBatch
     * replaces it, so between commands many methods check it for null.
     */
    public TdsReader tdsRequest;
    TdsChannel tdsConnection;
    public SQLServerByteOrderedDataWriter dataWriter;
    public SQLServerByteOrderedDataReader dataReader;
    /**
     * The result set handed out for the current reply. ensureResultSet creates and closes one when
     * the reply holds rows that nobody read.
     */
    SQLServerImplResultSet resultSet;
    protected CursorResultSet generatedKeysResultSet;
    protected ResultSetDescription generatedKeysMetadata;
    int resultSetType;
    int resultSetConcurrency;
    public BaseExceptions exceptions;
    BatchException batchException;
    boolean execDetected;
    /**
     * Set by prepareCommand. prepare then builds a prepared or procedure request only when the
     * catalog changes, instead of a new plain request on every run.
     */
    boolean prepareOnly;
    /**
     * Starts true after resetState, so the first prepared run always builds a request and
     * lastCatalog is set before it is compared.
     */
    boolean catalogChanged;
    String lastCatalog;
    private boolean isProcedureCall;
    /**
     * Procedure name text that parseExecSql collects, such as a.b;2. It is passed to
     * ProcedureRequest.
     */
    String callSql;
    /**
     * Set once a batch has run. executeUpdate then returns 3 at once.
     */
    boolean batchDone;
    /**
     * Identity read by getOutputColumns and returned by SQLServerAutoGeneratedKeyResultSet.
     */
    private BigDecimal identityValue;
    /**
     * True when the first reply of an update may be read in mode 5, which skips rows. It is
     * computed by shouldSuppressResults in setCommand.
     */
    boolean suppressResults;
    /**
     * Chosen by requiresTxCheck. prepare passes maxRows to the connection only when this is true,
     * and 0 otherwise.
     */
    boolean wantsCursorCheck;
    SQLServerCallAnalyzer callAnalyzer;
    /**
     * Result state copied from tdsRequest.getResultState. It is 0 before the first read, 2 while
     * rows may be unread (see ensureResultSet), and 3 after a batch. cancelPendingRequest resets
     * it to 0.
     */
    int executionState;
    /**
     * Read and written only while holding the channel's monitor, the same lock abortAt takes. A
     * cancel from another thread therefore sees a settled value.
     */
    private boolean pendingCancel;
    static final int STATE_CODE_4 = 4;
    static final int STATE_CODE_0 = 0;
    static final int STATE_CODE_1 = 1;
    static final int STATE_CODE_2 = 2;
    static final int STATE_CODE_3 = 3;
    private static final int BULK_LOAD_UNCHECKED = 0;
    private static final int BULK_LOAD_READY = 1;
    private static final int BULK_LOAD_UNAVAILABLE = 2;
    /**
     * initBulkLoad runs at most once per statement. It moves the state to READY or UNAVAILABLE,
     * and neither state is ever reset here.
     */
    private int bulkLoadState = BULK_LOAD_UNCHECKED;
    private SQLServerImplDDBulkLoad bulkLoader;
    /**
     * True after a bulk load ran without error. getBatchCounts then reports every row as -2
     * instead of reading counts from the reply.
     */
    boolean batchSucceeded;
    private boolean traceCommand;
    /**
     * Set after a command whose text contains sp_trace has run. supportsBatch returns it, and
     * executeUpdate clears it in state 1.
     */
    public boolean specialCommand;

    /**
     * The reader and writer come from the channel passed in. setConnection replaces all three
     * later if the statement is moved to another connection.
     */
    public SQLServerImplStatement(TdsChannel tdsConnection, int resultSetType, int resultSetConcurrency, BaseExceptions exceptions) {
        this.tdsConnection = tdsConnection;
        this.exceptions = exceptions;
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        this.dataWriter = this.tdsConnection.getWriter();
        this.dataReader = this.tdsConnection.createReader();
        this.resetState();
    }

    /**
     * Takes a snapshot under the channel lock so it agrees with a concurrent abortAt.
     */
    public boolean isPendingCancel() {
        boolean pending;
        synchronized(this.tdsConnection) {
            pending = this.pendingCancel;
        }

        return pending;
    }

    public void setPendingCancel(boolean flag) {
        synchronized(this.tdsConnection) {
            this.pendingCancel = flag;
        }

    }

    /**
     * Reports false when there is no request. The flag lives on the request, so it ends with that
     * request.
     */
    public boolean isRequestCancelled() {
        synchronized(this.tdsConnection) {
            return this.tdsRequest == null ? false : this.tdsRequest.pendingCancel;
        }
    }

    /**
     * Does nothing without a request, so a cancel marked before prepare builds a request is not
     * recorded here.
     */
    public void setRequestCancelled(boolean cancelled) {
        synchronized(this.tdsConnection) {
            if (this.tdsRequest != null) {
                this.tdsRequest.pendingCancel = cancelled;
            }

        }
    }

    @Override
    public void bindParams(ParameterRowSet parameterrowset) throws SQLException {
        if (this.getConnection().useSpForParamMetadata()) {
            CallableStatement statement = null;
            String s = "{call sp_describe_undeclared_parameters( ? )}";

            ResultSet resultset;
            try {
                statement = this.tdsConnection.connection.prepareCall(s);
                statement.setNString(1, this.substituteParams("@P", true));
                resultset = statement.executeQuery();
            } catch (SQLException e) {
                if (statement != null) {
                    statement.close();
                }

                return;
            }

            // Reading the rows may throw, and the finally closes both the result set and the
            // statement either way.
            try {
                this.readParameterRows(resultset, parameterrowset);
            } finally {
                resultset.close();
                statement.close();
            }
        }

    }

    /**
     * Row i, counting from 0, fills the parameter info at index i, so rows must come back in
     * marker order. Each row goes through SQLServerColumn and applyColumnType, so parameters get
     * the same labels, scales and type names as result columns.
     */
    private void readParameterRows(ResultSet resultset, ParameterRowSet parameterrowset) throws SQLException {
        for(int i = 0; resultset.next(); ++i) {
            SQLServerColumn sqlservercolumn = new SQLServerColumn(this.tdsConnection.connection);
            ParameterInfo parameterinfo = new ParameterInfo();
            sqlservercolumn.name = resultset.getString(2);
            // The int is cut to its low byte before it is stored. Any value outside the byte range
            // wraps.
            sqlservercolumn.tdsType = Integer.valueOf(resultset.getInt(3)).byteValue();
            sqlservercolumn.precision = resultset.getInt(6);
            sqlservercolumn.scale = resultset.getInt(7);
            // A value of 1 in column 21 gives mode 4, and anything else gives mode 1.
            parameterinfo.mode = resultset.getInt(21) == 1 ? 4 : 1;
            sqlservercolumn.length = resultset.getInt(24);
            // Must run before applyColumnType, because it rewrites tdsType, length and user type,
            // which applyColumnType reads.
            this.adjustColumnType(sqlservercolumn, resultset, false);
            TdsReader.applyColumnType(this.tdsConnection, sqlservercolumn, (SQLServerImplConnection)this.tdsConnection.connection.implConnection, false, false, false);
            parameterinfo.label = sqlservercolumn.getLabel();
            parameterinfo.scale = sqlservercolumn.getScale();
            parameterinfo.precision = sqlservercolumn.precision;
            parameterinfo.jdbcType = sqlservercolumn.getType();
            parameterinfo.sqlType = BaseData.sqlTypeOf(parameterinfo.jdbcType);
            parameterinfo.maxDisplaySize = sqlservercolumn.getDisplaySize();
            parameterinfo.nullability = 2;
            parameterinfo.typeString = sqlservercolumn.getTypeName();
            parameterrowset.setParameterInfo(i, parameterinfo);
        }

    }

    /**
     * firstResultSetRow selects the column holding the user type checked for type -25. Column 8 is used for
     * undeclared-parameter rows and column 11 for first-result-set rows. The user types 80
     * (timestamp) and 256 (sysname) are the ones applyColumnType names the type by.
     */
    private void adjustColumnType(SQLServerColumn sqlservercolumn, ResultSet resultset, boolean firstResultSetRow) throws SQLException {
        switch(sqlservercolumn.tdsType) {
            case -67:
                sqlservercolumn.setUserType(80);
                sqlservercolumn.tdsType = -83;
                break;
            case -25:
                // Only the column holding the user type differs between the two callers. See the
                // flag above.
                if (256 == (!firstResultSetRow ? resultset.getInt(8) : resultset.getInt(11))) {
                    sqlservercolumn.setUserType(256);
                }
                break;
            case 58:
                sqlservercolumn.tdsType = 111;
                break;
            case 98:
                // The described length is reduced by 9. For example, 25 becomes 16.
                sqlservercolumn.length -= 9;
                break;
            default:
                break;
        }

    }

    private void resetState() {
        this.tdsRequest = null;
        this.resultSet = null;
        this.batchDone = false;
        this.catalogChanged = true;
        this.isProcedureCall = false;
        this.callSql = null;
        this.execDetected = false;
    }

    /**
     * Before switching to a new command, the previous request is finished, drained and released.
     * Any exception there is swallowed so the new command is never blocked by the old one.
     * super.setCommand must run before the checks below because they parse the new statement
     * text.
     */
    @Override
    protected void setCommand(SqlCommand sqlcommand) throws SQLException {
        this.traceCommand = false;
        this.specialCommand = false;
        // Without an earlier request there is nothing to finish, and only the reset below runs.
        if (this.tdsRequest != null) {
            try {
                this.cancelPendingRequest();
                this.tdsRequest.onComplete(this.errorHandler);
                // transactionAborted was set by the previous setCommand when that text held COMMIT
                // or ROLLBACK. The pending packet is finished here before the new command starts.
                if (this.tdsConnection.getTdsVersion() > 2 && !this.tdsConnection.connection.skipTransactionTracking && this.tdsConnection.transactionAborted) {
                    this.tdsConnection.pendingPacket.finishIfPending(this.errorHandler);
                }

                if (this.tdsConnection.getTdsVersion() > 2 && ((SQLServerImplConnection)this.connectionContext).fullyProcessReply) {
                    this.tdsRequest.processResponse(3, this.errorHandler);
                }

                this.tdsRequest.releaseReader();
            } catch (Exception e) {
                ;
            }
        }

        // resetState sets catalogChanged back to true, so the next prepared run builds a fresh
        // request for the new text.
        this.resetState();
        super.setCommand(sqlcommand);
        // Both flags are derived from the tokens of the new text, so they are fixed for the life
        // of this command.
        this.suppressResults = this.shouldSuppressResults();
        this.wantsCursorCheck = this.requiresTxCheck();
        // Cleared first so the flag is false for older TDS versions and when tracking is off. Only
        // the branch below can set it again.
        this.tdsConnection.transactionAborted = false;
        if (this.tdsConnection.getTdsVersion() > 2 && !this.tdsConnection.connection.skipTransactionTracking) {
            this.tdsConnection.transactionAborted = this.containsTransactionControl();
        }

    }

    /**
     * The order matters. The channel is freed from any statement that owns it, unread rows are
     * consumed, the request completes, and the rest of the reply is read before the reader is
     * released. The statement's own reader is closed even when there is no request.
     */
    public void closeResources() throws SQLException {
        if (this.tdsRequest != null) {
            this.cancelPendingRequest();
            this.ensureResultSet();
            this.tdsRequest.onComplete(this.errorHandler);

            try {
                if (this.tdsConnection.getTdsVersion() > 2 && ((SQLServerImplConnection)this.connectionContext).fullyProcessReply) {
                    this.tdsRequest.processResponse(3, this.errorHandler);
                }
            } catch (SQLException e) {
                // Errors while draining the reply become connection warnings, so close still
                // releases the reader.
                this.connectionContext.warnings.addSQLWarning(e);
            }

            this.tdsRequest.releaseReader();
        }

        this.dataReader.close();
    }

    @Override
    public void close() throws SQLException {
        // With config logging off, this only closes. With it on, one log entry is written before
        // closing and one after, with the cursor position both times.
        LogBuilder logBuilder = tdsConnection.connection.implConnection.getLogBuilder();
        if (!logBuilder.isConfigEnabled()) {
            closeResources();
        } else {
            // -1 stands for no result set. Otherwise the position comes from getCurrentRowIndex.
            int cursorPos = null != resultSet ? resultSet.getCurrentRowIndex() : -1;
            boolean success = false;
            String sqlText;
            int sqlId;
            if (null != command) {
                sqlText = command.getRawText();
                // sqlId is the hash of the raw text, or 0 when the command has no text. Entries
                // for the same SQL can be matched by it.
                sqlId = null != sqlText ? sqlText.hashCode() : 0;
            } else {
                sqlText = null;
                sqlId = 0;
            }

            logBuilder.withThreadName()
                    .withParam("connId", connectionContext.hashCode())
                    .withParam("stmtId", this.hashCode())
                    .withPair("sql", sqlText)
                    .withParam("sqlId", sqlId)
                    .withParam("cursPosition", cursorPos)
                    .logInfo("SQLServerImplStatment.close");

            // success stays false if closeResources throws, so the second entry logs the failure
            // while the exception still propagates.
            try {
                closeResources();
                success = true;
            } finally {
                int finalCursorPos = null != resultSet ? resultSet.getCurrentRowIndex() : -1;
                logBuilder
                        .withThreadName()
                        .withParam("connId", connectionContext.hashCode())
                        .withParam("stmtId", this.hashCode())
                        .withPair("sql", sqlText)
                        .withParam("sqlId", sqlId)
                        .withParam("cursPosition", finalCursorPos)
                        .withFlag("success", success)
                        .logInfo("SQLServerImplStatment.close");
            }
        }
    }

    @Override
    public void reset() throws SQLException {
        if (this.tdsRequest != null) {
            // A request waiting for a reset whose handle value is still null finishes its results
            // first, before the channel is freed.
            if (this.tdsRequest.pendingReset && this.tdsRequest.handleParam.value.isNull()) {
                this.tdsRequest.finishResults(this.errorHandler);
            }

            this.cancelPendingRequest();

            try {
                if (this.tdsConnection.getTdsVersion() > 2 && ((SQLServerImplConnection)this.connectionContext).fullyProcessReply) {
                    this.tdsRequest.processResponse(3, this.errorHandler);
                }
            } catch (SQLException e) {
                this.connectionContext.warnings.addSQLWarning(e);
            }

            this.tdsRequest.releaseReader();
        }

        // The base reset runs after the channel is drained. specialCommand is cleared so
        // supportsBatch reports false for the next command.
        super.reset();
        this.specialCommand = false;
    }

    /**
     * Decides whether the text is a single EXEC procedure call. For EXEC ? = a.b;2 ?, ? it sets
     * callSql to a.b;2, execDetected to true for the leading ? =, and isProcedureCall to true.
     * Text without EXEC or EXECUTE at the start ends in state 11, so all three are cleared.
     */
    public void parseExecSql() throws SQLException {
        SqlTokenizer sqltokenizer = new SqlTokenizer();
        int state = 1;
        sqltokenizer.setInput(this.command.getFormatted(), '\'', '"');

        // small state machine recognizing "EXEC [? =] name[.name...][;n] [? [, ?]...]"
        while(state != 12 && state != 11) {
            SqlToken token = sqltokenizer.next();
            // Tokens of type 17 are skipped in every state, so they never affect the result.
            if (token.tokenType != 17) {
                switch(state) {
                    case 1:
                        // callSql is cleared at the first token, so a parse that fails partway
                        // leaves no partial name behind.
                        this.callSql = "";
                        this.execDetected = false;
                        this.isProcedureCall = false;
                        if (token.tokenType == 9 && (token.value.equalsIgnoreCase("execute") || token.value.equalsIgnoreCase("exec"))) {
                            state = 2;
                        } else {
                            state = 11;
                        }
                        break;
                    case 2:
                        if (token.tokenType != 9 && token.tokenType != 4) {
                            if (token.tokenType == 8) {
                                state = 3;
                            } else {
                                state = 11;
                            }
                        } else {
                            this.callSql += token.value;
                            state = 5;
                        }
                        break;
                    case 3:
                        if (token.tokenType == 7) {
                            this.execDetected = true;
                            state = 4;
                        } else {
                            state = 11;
                        }
                        break;
                    case 4:
                        if (token.tokenType != 9 && token.tokenType != 4) {
                            state = 11;
                        } else {
                            this.callSql += token.value;
                            state = 5;
                        }
                        break;
                    case 5:
                        if (token.tokenType == 6) {
                            state = 12;
                        } else if (token.tokenType == 5) {
                            this.callSql += token.value;
                            state = 6;
                        } else if (token.tokenType == 15) {
                            this.callSql += token.value;
                            state = 7;
                        } else if (token.tokenType == 8) {
                            state = 9;
                        } else {
                            state = 11;
                        }
                        break;
                    case 6:
                        if (token.tokenType != 9 && token.tokenType != 4) {
                            if (token.tokenType == 5) {
                                this.callSql += token.value;
                                state = 6;
                            } else {
                                state = 11;
                            }
                        } else {
                            this.callSql += token.value;
                            state = 5;
                        }
                        break;
                    case 7:
                        if (token.tokenType == 16) {
                            // The group number must parse as an int. A non-numeric or overflowing
                            // value makes the whole text count as not a call.
                            try {
                                Integer.parseInt(token.value);
                                this.callSql += token.value;
                                state = 8;
                            } catch (Exception e) {
                                state = 11;
                            }
                        } else {
                            state = 11;
                        }
                        break;
                    case 8:
                        if (token.tokenType == 6) {
                            state = 12;
                        } else if (token.tokenType == 8) {
                            state = 9;
                        } else {
                            state = 11;
                        }
                        break;
                    case 9:
                        if (token.tokenType == 6) {
                            state = 12;
                        } else if (token.tokenType == 1) {
                            state = 10;
                        } else {
                            state = 11;
                        }
                        break;
                    case 10:
                        if (token.tokenType == 8) {
                            state = 9;
                        } else {
                            state = 11;
                        }
                }
            }
        }

        // State 12 is reached only on the end token after a complete name, group number or
        // parameter list. Any other stop counts as not a call.
        if (state == 12) {
            this.isProcedureCall = true;
        } else {
            this.execDetected = false;
            this.isProcedureCall = false;
            this.callSql = "";
        }

    }

    /**
     * Sends an attention only when no statement currently owns the channel, and only at a non-zero
     * stage or when a cancel is pending. It then claims the channel so cancelPendingRequest later
     * drains the attention reply through this statement. It returns false when nothing was sent.
     */
    @Override
    public boolean abortAt(int cancelStage) throws SQLException {
        synchronized(this.tdsConnection) {
            if (this.tdsConnection.getStatement() == null && (cancelStage != 0 || this.isPendingCancel())) {
                (new AttentionRequest(this.tdsConnection, this.dataReader, this.dataWriter)).onStatement(null);
                this.tdsConnection.setStatement(this);
                // At stage 0 the request is also marked cancelled. The finally in executeUpdate
                // then raises HY008 for it.
                if (cancelStage == 0) {
                    this.setRequestCancelled(true);
                }

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Completes the current request, if there is one, with the statement's error handler.
     */
    private void sendPendingRequest() throws SQLException {
        if (this.tdsRequest != null) {
            this.tdsRequest.onComplete(this.errorHandler);
        }

    }

    /**
     * Returns 4 for every string, including an empty one.
     */
    @Override
    public int getCharSize(String s) {
        return 4;
    }

    @Override
    public void prepareCommand() throws SQLException {
        this.prepareOnly = true;
    }

    /**
     * Finds the output value that carries a procedure's return value and passes it to the
     * request's applyOrdinal. It is called only after a read leaves result state 1. tdsRequest
     * must be an RpcRequest whenever a match is found.
     */
    public void processReturnValue() throws SQLException {
        int parameterCount = this.command.getParameterCount();
        ParameterValue returnValue = null;
        if (this.bulkData == null) {
            return;
        }

        ParameterRowSet parameterrowset = (ParameterRowSet)this.bulkData.get(0);
        // In bind mode 2 only parameter 1's output value is used, and only for EXEC ? = calls. In
        // other modes the parameters are scanned for the first output named @RETURN_VALUE or
        // RETURN_VALUE, ignoring case.
        if (parameterrowset.bindMode == 2) {
            if (this.execDetected && this.isProcedureCall) {
                returnValue = parameterrowset.getValue(1, 2);
                if (returnValue == null) {
                    return;
                }
                ((RpcRequest)this.tdsRequest).applyOrdinal(returnValue);
            }
        } else {
            for(int i = 1; i <= parameterCount; ++i) {
                returnValue = parameterrowset.getValue(i, 2);
                if (returnValue != null && this.execDetected && this.isProcedureCall && (returnValue.name.equalsIgnoreCase("@RETURN_VALUE") || returnValue.name.equalsIgnoreCase("RETURN_VALUE"))) {
                    ((RpcRequest)this.tdsRequest).applyOrdinal(returnValue);
                    return;
                }
            }
        }
    }

    /**
     * Runs the current command once. It resets the generated-key state, fixes the row limit and
     * text size, builds or reuses a request, completes its text and runs it.
     */
    @Override
    public void prepare() throws SQLException {
        this.generatedKeysResultSet = null;
        this.generatedKeysMetadata = null;
        this.batchDone = false;
        this.executionState = 0;
        ((SQLServerImplConnection)this.connectionContext).setMaxRowsLimit(this.wantsCursorCheck ? this.maxRows : 0);
        // A maxFieldSize of 0 is replaced by defaultMaxRows before the comparison below.
        if (this.maxFieldSize == 0) {
            this.maxFieldSize = SQLServerImplConnection.defaultMaxRows;
        }

        // The connection caches the last TEXTSIZE it sent. The SET TEXTSIZE round trip happens
        // only when the size changes, for example from 0, replaced as above, to an explicit 4096.
        if (this.maxFieldSize != ((SQLServerImplConnection)this.connectionContext).currentTextSize) {
            QueryRunner queryRunner = new QueryRunner(this.tdsConnection, this.dataReader, this.dataWriter);
            queryRunner.setQuery("SET TEXTSIZE " + this.maxFieldSize);
            queryRunner.onStatement(null);
            queryRunner.processResponse(3, this.errorHandler);
            queryRunner.releaseReader();
            ((SQLServerImplConnection)this.connectionContext).currentTextSize = this.maxFieldSize;
        }

        String s;
        if (this.prepareOnly) {
            // A prepared request is reused until the catalog changes. A change of database forces
            // a new parse and a new request.
            if (!this.catalogChanged && !this.lastCatalog.equalsIgnoreCase(this.tdsConnection.getCatalog())) {
                this.catalogChanged = true;
            }

            if (this.catalogChanged) {
                this.parseExecSql();
                if (this.isProcedureCall) {
                    s = this.prepareCallText();
                } else {
                    s = this.prepareSqlText();
                }

                // Text containing sp_trace, in any case, marks the command for the trace handling
                // after runStatement.
                if (s.toLowerCase().contains("sp_trace")) {
                    this.traceCommand = true;
                } else {
                    this.traceCommand = false;
                }

                this.catalogChanged = false;
                this.lastCatalog = this.tdsConnection.getCatalog();
            }
        } else {
            // Without prepareOnly a new plain or server cursor request is built on every run, and
            // its text is set below.
            this.selectCommand();
        }

        if (this.tdsRequest instanceof ServerCursorRequest) {
            ((ServerCursorRequest)this.tdsRequest).setFetchSize(this.getMaxRows(), this.fetchSize);
        }

        if (!this.prepareOnly) {
            if (this.isServerSideCursor()) {
                s = this.command.getFormatted();
                ((TdsPreparedRequest)this.tdsRequest).setSqlText(s);
            } else {
                String sql = this.command.getFormatted();
                // For inserts, either the identity query is appended when ready is set, or an
                // OUTPUT clause for the requested key columns is built into the text.
                if (this.isInsertType()) {
                    if (this.ready) {
                        sql = sql + this.getIdentitySuffix();
                    } else if (this.paramNames != null) {
                        sql = this.buildOutputClause();
                    }
                }

                ((QueryRunner)this.tdsRequest).setQuery(sql);
                s = sql;
            }

            if (s.toLowerCase().contains("sp_trace")) {
                this.traceCommand = true;
            } else {
                this.traceCommand = false;
            }
        }

        // Text containing dbcc, in any case, makes the request discard its output.
        if (this.command.getRawText().toLowerCase().contains("dbcc")) {
            this.tdsRequest.discarding = true;
        } else {
            this.tdsRequest.discarding = false;
        }

        try {
            this.tdsRequest.setOptions(this.metaDataType);
            this.tdsRequest.runStatement(this, this.errorHandler);
            // After an sp_trace command, pendingCancel is left true, which lets abortAt send an
            // attention at stage 0. specialCommand makes supportsBatch return true.
            if (this.traceCommand) {
                this.specialCommand = true;
                this.setPendingCancel(true);
            } else {
                this.specialCommand = false;
                this.setPendingCancel(false);
            }
        } catch (SQLException e) {
            // Both cancel flags are cleared on failure so the next command does not see a stale
            // cancel.
            this.setPendingCancel(false);
            this.setRequestCancelled(false);
            // A message containing DDTEK1 also closes the channel before the exception is
            // rethrown.
            if (e.getMessage().indexOf("DDTEK1") != -1) {
                this.tdsConnection.close();
                throw e;
            }

            throw e;
        }

        // Cleared after the run so executeUpdate reads this reply rather than reporting a batch
        // result.
        this.batchDone = false;
    }

    public String getIdentitySuffix() {
        // The leading space keeps the appended query apart from the statement's last token. TDS
        // version 1 gets @@identity, and every other version gets SCOPE_IDENTITY().
        return this.tdsConnection.getTdsVersion() == 1 ? " select @@identity" : " select SCOPE_IDENTITY()";
    }

    /**
     * The state is set to UNAVAILABLE before any checks, so every early exit leaves bulk loading
     * off for good. description records why. The loader is built only for an INSERT with a known
     * table, an explicit column list, only ? values, and no more markers than described columns.
     */
    private void initBulkLoad() throws SQLException {
        this.bulkLoadState = BULK_LOAD_UNAVAILABLE;
        if (this.connectionContext.connection.getEnableBulkLoad()) {
            int type = this.command.getType();
            if (type != 4) {
                this.description = "SQL statement is not an INSERT. Bulk load not possible";
            } else {
                String tableName = this.command.getTableName();
                if (tableName == null) {
                    this.description = "The table name could not be determined for the specified query. It may be too complex. Bulk load not possible";
                } else {
                    String columnList = this.command.getColumnList();
                    if (columnList == null) {
                        this.description = "The SQL statement did not specify a column list. Bulk load not possible";
                    } else {
                        int columnCount = this.command.getColumnCount();

                        for(int i = 1; i <= columnCount; ++i) {
                            if (!this.command.getParamText(i).trim().equalsIgnoreCase("?")) {
                                this.description = "Literals were present in the SQL. All values must be specified via parameters. Bulk load not possible";
                                return;
                            }
                        }

                        SQLServerBulkLoadColumnDescriptions descriptions = ((SQLServerImplConnection)this.connectionContext).getBulkLoadColumnDescriptions(tableName, columnList);
                        SQLServerColumn[] columns = descriptions.getColumns();
                        if (columns == null) {
                            this.description = "Missing column metadata. Bulk load not possible";
                        } else if (this.command.getParameterCount() > columns.length) {
                            this.description = "Unequal number of parameter markers and column count. Parameters must be specified for each column. Bulk load not possible";
                        } else {
                            this.bulkLoader = new SQLServerImplDDBulkLoad(this);
                            this.bulkLoader.setTableName(tableName);
                            this.bulkLoader.setColumns(columns);
                            this.bulkLoader.setCharsets(descriptions.getCharsets());
                            this.bulkLoader.setBatchSize(this.connectionContext.connection.getBulkLoadBatchSize());
                            this.bulkLoader.setErrorHandler(this.errorHandler);
                            this.bulkLoader.setBulkLoadOptions(this.connectionContext.getBulkLoadOptions());
                            this.bulkLoadState = BULK_LOAD_READY;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs all bound parameter rows. It tries a bulk load once, and otherwise sends one prepared
     * or procedure request carrying the whole batch. Most failures are kept in batchException for
     * getBatchCounts to report rather than thrown here.
     */
    @Override
    public void finishBatch() throws SQLException, BatchUpdateException {
        // A query batch is rejected with error 6053 unless its first keyword is WITH.
        if (this.isQueryType() && !this.command.getFirstKeyword().equalsIgnoreCase("with")) {
            throw this.exceptions.createException(6053);
        } else {
            this.batchException = null;
            if (this.bulkLoadState == BULK_LOAD_UNCHECKED) {
                this.initBulkLoad();
            }

            if (this.bulkLoadState == BULK_LOAD_READY) {
                BulkParameterSet bulkparameterset = BulkParameterSet.of(this.bulkData, this.exceptions);
                this.bulkLoader.setParameterSet(bulkparameterset);

                try {
                    this.bulkLoader.executeBatch();
                    this.batchSucceeded = true;
                } catch (SQLException e) {
                    this.batchSucceeded = false;
                    // A bulk load failure is reported as -2 for every row, chained with the cause,
                    // and thrown at once.
                    this.wrapBatchError(this.exceptions.createException(6176));
                    this.batchException.setNextException(e);
                    throw this.batchException;
                }

                if (this.batchSucceeded) {
                    if (this.batchException != null) {
                        throw this.batchException;
                    }

                    // The bulk path sets batchDone and state 3 without building a request.
                    // getBatchCounts then uses batchSucceeded and never reads a reply.
                    this.executionState = 3;
                    this.batchDone = true;
                    return;
                }
            }

            // Same catalog test as in prepare. The batch request is rebuilt only after a change of
            // database.
            if (!this.catalogChanged && !this.lastCatalog.equalsIgnoreCase(this.tdsConnection.getCatalog())) {
                this.catalogChanged = true;
            }

            if (this.catalogChanged) {
                this.parseExecSql();
                String s;
                if (this.isProcedureCall) {
                    s = this.prepareCallText();
                } else {
                    s = this.prepareSqlText();
                }

                if (s.toLowerCase().contains("sp_trace")) {
                    this.traceCommand = true;
                } else {
                    this.traceCommand = false;
                }

                this.catalogChanged = false;
                this.lastCatalog = this.tdsConnection.getCatalog();
            }

            try {
                this.batchException = null;
                this.tdsRequest.runStatement(this, this.errorHandler);
                if (this.traceCommand) {
                    this.specialCommand = true;
                    this.setPendingCancel(true);
                } else {
                    this.specialCommand = false;
                    this.setPendingCancel(false);
                }
            } catch (SQLException e) {
                this.setPendingCancel(false);
                this.setRequestCancelled(false);
                // Errors containing DDTEK1 or SOCKETTIMEOUT, and errors whose SQL state starts
                // with 08, are thrown at once. The DDTEK1 case also closes the channel.
                if (e.getMessage().indexOf("DDTEK1") != -1) {
                    this.tdsConnection.close();
                    throw e;
                }

                if (e.getMessage().indexOf("SOCKETTIMEOUT") != -1) {
                    throw e;
                }

                if (e.getSQLState() != null && e.getSQLState().startsWith("08")) {
                    throw e;
                }

                // Other errors are kept with an empty count array. getBatchCounts still reads
                // whatever counts the reply holds and then throws this exception with them.
                this.batchException = new BatchException(e, new int[0]);
            }

            this.batchDone = true;
        }
    }

    /**
     * Builds a count array of -2 for each bound row. For three rows that gives {-2, -2, -2}. The
     * first call stores the result as batchException, and later calls chain it onto the stored
     * one. It returns the stored exception, not the new one.
     */
    public BatchUpdateException wrapBatchError(SQLException cause) {
        int[] counts = new int[this.bulkData.size()];

        for(int i = 0; i < this.bulkData.size(); ++i) {
            counts[i] = -2;
        }

        BatchException wrapped = new BatchException(cause, counts);
        if (this.batchException == null) {
            this.batchException = wrapped;
        } else {
            this.batchException.setNextException(wrapped);
        }

        return this.batchException;
    }

    @Override
    public int[] getBatchCounts() throws SQLException {
        int index = 0;
        int[] counts = new int[this.bulkData.size()];
        if (this.batchSucceeded) {
            for(index = 0; index < this.bulkData.size(); ++index) {
                counts[index] = -2;
            }

            return counts;
        } else {
            boolean done = false;
            int[] count = new int[1];

            while(!done) {
                try {
                    done = this.tdsRequest.readResults(count, this.errorHandler);
                    if (!done) {
                        counts[index++] = count[0];
                    }
                } catch (SQLException e) {
                    if (this.batchException == null) {
                        this.batchException = new BatchException(e, null);
                    } else {
                        this.batchException.setNextException(e);
                    }

                    if (index < counts.length) {
                        counts[index++] = -3;
                    }
                }
            }

            // With no recorded error the array is returned as it is. Entries that were never read
            // stay 0.
            if (this.batchException == null) {
                return counts;
            } else if (index == counts.length) {
                this.batchException.setUpdateCounts(counts);
                throw this.batchException;
            } else {
                int[] partialCounts = new int[index];

                for(int i = 0; i < index; ++i) {
                    partialCounts[i] = counts[i];
                }

                this.batchException.setUpdateCounts(partialCounts);
                throw this.batchException;
            }
        }
    }

    @Override
    public boolean hasMoreResults() throws SQLException {
        // True only for plain metadata type 0, a query command and an existing request whose reply
        // has shown metadata not yet taken by process.
        return this.metaDataType == 0 && this.command != null && this.command.getType() == 1 && this.tdsRequest != null ? this.tdsRequest.metadataSeen : false;
    }

    /**
     * Metadata types 3 and 4 return the argument unchanged. Otherwise the server's description
     * comes from the request or, if there is none, from fetchResultMetadata. When a description is
     * passed in, only the type information is copied into it.
     */
    @Override
    public ResultSetDescription process(ResultSetDescription resultsetdescription) throws SQLException {
        if (this.metaDataType != 3 && this.metaDataType != 4) {
            ResultSetDescription description;
            if (this.tdsRequest == null) {
                description = this.fetchResultMetadata();
            } else {
                description = this.tdsRequest.getMetadata();
                // Clearing metadataSeen makes hasMoreResults report false until the request sees
                // new metadata.
                this.tdsRequest.metadataSeen = false;
            }

            if (resultsetdescription == null) {
                return description;
            } else {
                if (this.metaDataType == 8) {
                    // Metadata type 8 copies only column 1. Other types copy each column the
                    // server also described, so extra columns in the argument keep their own
                    // types.
                    resultsetdescription.getColumn(1).typeInfo = description.getColumn(1).typeInfo;
                } else {
                    for(int i = 1; i <= resultsetdescription.getColumnCount(1); ++i) {
                        if (i <= description.getColumnCount(0)) {
                            resultsetdescription.getColumn(i).typeInfo = description.getColumn(i).typeInfo;
                        }
                    }
                }

                return resultsetdescription;
            }
        } else {
            return resultsetdescription;
        }
    }

    /**
     * Moves to the next result of the running command and returns the request's result state.
     * Unread rows are consumed first by ensureResultSet.
     */
    @Override
    public int executeUpdate() throws SQLException {
        try {
            this.ensureResultSet();
            if (this.batchDone) {
                this.executionState = 3;
                return this.executionState;
            } else {
                // When key names were requested, the OUTPUT rows are read first into
                // generatedKeysResultSet. The call then recurses once, and because the field is
                // now set, the second call reads the update count.
                if (this.paramNames != null && this.generatedKeysResultSet == null) {
                    this.tdsRequest.processResponse(1, this.errorHandler);
                    this.generatedKeysResultSet = new CursorResultSet(this.tdsConnection.connection);
                    this.generatedKeysResultSet.setStatement(this);
                    this.generatedKeysMetadata = this.process((ResultSetDescription)null);
                    this.generatedKeysResultSet.setMetadata(this.generatedKeysMetadata);
                    ResultSetBase resultsetbase = this.createResultSet();
                    resultsetbase.setStatement(this);
                    this.generatedKeysResultSet.setDelegate(resultsetbase);
                    // Cursor row -1 places the generated-keys cursor before its first row.
                    this.generatedKeysResultSet.setCursorRow(-1);
                    return this.executeUpdate();
                } else if (this.tdsRequest instanceof ServerCursorRequest && !((ServerCursorRequest)this.tdsRequest).isCursorUnsupported()) {
                    this.executionState = this.tdsRequest.getResultState();
                    return this.executionState;
                } else {
                    switch(this.executionState) {
                        case 0:
                            // While trigger results are suppressed, the first response is read in
                            // mode 5 rather than 1. Mode 5 skips rows, so not when the identity query
                            // was appended: getOutputColumns reads its row.
                            if (this.suppressResults && !this.ready) {
                                this.tdsRequest.processResponse(5, this.errorHandler);
                            } else {
                                this.tdsRequest.processResponse(1, this.errorHandler);
                            }
                            break;
                        // State 1 from an earlier call reads nothing more. It only clears
                        // specialCommand.
                        case 1:
                            this.specialCommand = false;
                            break;
                        case 2:
                        case 3:
                            // The old result set is dropped before reading on, so the next
                            // createResultSet builds a new one over the next result.
                            this.resultSet = null;
                            this.tdsRequest.processResponse(1, this.errorHandler);
                            break;
                    }

                    if (this.tdsRequest.getResultState() == 1) {
                        this.processReturnValue();
                    }

                    this.executionState = this.tdsRequest.getResultState();
                    return this.executionState;
                }
            }
        } finally {
            if (this.isRequestCancelled()) {
                this.setPendingCancel(false);
                this.setRequestCancelled(false);
                throw this.connectionContext.exceptions.createException(6078, "HY008");
            }
        }
    }

    /**
     * Without generated-key names, column 1 of the identity query's row is read as the identity. A
     * null or unreadable value gives no output columns. The column is renamed IDENTITYCOL.
     */
    @Override
    public ResultSetDescription getOutputColumns() throws SQLException {
        // With key names, the metadata built in executeUpdate is returned and nothing is read.
        if (this.paramNames != null) {
            return this.generatedKeysMetadata;
        } else {
            // The response stands after the INSERT's count: mode 1 stops at the identity query's
            // metadata, and its row is read (mode 5 would skip it).
            this.tdsRequest.processResponse(1, this.errorHandler);

            try {
                // Any failure while reading the row or converting column 1 leaves identityValue
                // null, so the method returns null instead of throwing.
                this.tdsRequest.advanceRow(this.errorHandler);
                this.identityValue = this.tdsRequest.fetchColumn(1, 8).value.getBigDecimal((BaseExceptions)null);
            } catch (Exception e) {
                this.identityValue = null;
            }

            if (this.identityValue != null) {
                ResultSetDescription description = this.tdsRequest.getMetadata();
                ResultColumnMeta column = description.getColumn(1);
                column.label = "IDENTITYCOL";
                column.name = "IDENTITYCOL";
                return description;
            } else {
                return null;
            }
        }
    }

    /**
     * With key names the cursor built in executeUpdate is returned. Otherwise a one-row result set
     * serves identityValue.
     */
    @Override
    public ResultSetBase getDelegate() throws SQLException {
        if (this.paramNames != null) {
            return this.generatedKeysResultSet;
        }

        return new SQLServerAutoGeneratedKeyResultSet();
    }

    /**
     * Copies the command's tokens into a new string and puts an OUTPUT clause before the first
     * VALUES or SELECT keyword. Example: with paramNames {id, ts}, insert into t (a) values (?)
     * becomes insert into t (a) output inserted.id , inserted.ts values (?). It reads
     * paramNames[0], so at least one name is expected.
     */
    protected String buildOutputClause() throws SQLException {
        SqlTokenizer sqltokenizer = new SqlTokenizer();
        String sql = "";
        sqltokenizer.setInput(this.command.getFormatted(), '\'', '"');
        boolean outputAdded = false;

        for(SqlToken token = sqltokenizer.next(); token.tokenType != 6; token = sqltokenizer.next()) {
            if (token.tokenType == 9) {
                String keyword = token.value.toLowerCase();
                // Only the first VALUES or SELECT gets the clause. outputAdded stops a later
                // SELECT, for example in a subquery, from getting another.
                if (!outputAdded && (keyword.equals("values") || keyword.equals("select"))) {
                    sql = sql + "output inserted." + this.paramNames[0] + " ";
                    int i = 1;

                    while(i < this.paramNames.length) {
                        sql = sql + ", inserted." + this.paramNames[i] + " ";
                        ++i;
                    }

                    outputAdded = true;
                }
            }

            sql = sql + token.value;
        }

        return sql;
    }

    /**
     * Builds the result set for a kind and stores it in resultSet, where ensureResultSet and
     * executeUpdate look for it. Kinds 0, 1 and 3 read from the request directly. Every other kind
     * needs tdsRequest to be a ServerCursorRequest.
     */
    @Override
    public ResultSetBase getResultSetAt(int kind) {
        if (kind == 0) {
            this.resultSet = new SQLServerImplResultSet();
            this.resultSet.setSource(this.tdsRequest);
        } else if (kind == 1) {
            this.resultSet = new SQLServerImplResultSetDatabaseMetaData();
            this.resultSet.setSource(this.tdsRequest);
        } else if (kind == 3) {
            this.resultSet = new SQLServerImplResultSetSerialized();
            this.resultSet.setSource(this.tdsRequest);
        } else {
            this.resultSet = new SQLServerImplResultSetServerSideCursor();
            ((SQLServerImplResultSetServerSideCursor)this.resultSet).setServerCursor((ServerCursorRequest)this.tdsRequest);
        }

        return this.resultSet;
    }

    @Override
    public int getPendingCount() {
        // Uses the same codes that createResultSet passes to getResultSetAt. Non-zero metadata
        // types give 1, server cursors give 2, long data without a cache size gives 3, and
        // anything else gives 0.
        if (this.metaDataType != 0) {
            return 1;
        } else if (this.tdsRequest instanceof ServerCursorRequest) {
            return 2;
        } else {
            return this.tdsRequest.hasLongData() && this.longDataCacheSize == -1 ? 3 : 0;
        }
    }

    @Override
    public ResultSetBase createResultSet() {
        int kind;
        if (this.tdsRequest instanceof ServerCursorRequest) {
            kind = 2;
        } else {
            // A cache size of -1 together with long data in the reply selects kind 3. Otherwise
            // kind 0 is used.
            kind = this.tdsRequest.hasLongData() && this.longDataCacheSize == -1 ? 3 : 0;
        }

        return this.getResultSetAt(kind);
    }

    @Override
    public int getRowCount() throws SQLException {
        return this.tdsRequest != null ? this.tdsRequest.getRowCount() : 0;
    }

    private boolean isQueryType() {
        return this.command.getType() == 1;
    }

    private boolean isInsertType() {
        return this.command.getType() == 4;
    }

    /**
     * Decides from the first row set's input values whether the call analyzer must describe the
     * parameters. Each outputDescribeMode from 1 to 4 enables one group of java.sql.Types values:
     * character and CLOB types, DATE/TIME/TIMESTAMP from server major version 10, SQLXML from
     * version 9, and binary and BLOB types from version 9. Mode 5 enables all four. Example: mode
     * 2 with a DATE parameter on major version 9 returns false.
     */
    private boolean hasLobParams() {
        SQLServerImplConnection sqlserverimplconnection = (SQLServerImplConnection)this.tdsConnection.connection.implConnection;
        // The per-value checks run only for exactly one row set. Batches with several rows reach
        // only the final test.
        if (this.bulkData != null && this.bulkData.size() == 1) {
            ParameterRowSet parameterrowset = (ParameterRowSet)this.bulkData.get(0);
            int i = parameterrowset.getColumnCount();
            if (sqlserverimplconnection.outputDescribeMode == 1 || sqlserverimplconnection.outputDescribeMode == 5) {
                int j = 1;

                while(j <= i) {
                    ParameterValue parametervalue = parameterrowset.getValueAt(j);
                    if (parametervalue == null || parametervalue.jdbcType != 1 && parametervalue.jdbcType != -15 && parametervalue.jdbcType != 12 && parametervalue.jdbcType != -9 && parametervalue.jdbcType != -1 && parametervalue.jdbcType != -16 && parametervalue.jdbcType != 2005 && parametervalue.jdbcType != 2011) {
                        ++j;
                        continue;
                    }

                    return true;
                }
            }

            if ((sqlserverimplconnection.outputDescribeMode == 2 || sqlserverimplconnection.outputDescribeMode == 5) && this.tdsConnection.getDatabaseMajorVersion() >= 10) {
                for(int k = 1; k <= i; ++k) {
                    ParameterValue parametervalue = parameterrowset.getValueAt(k);
                    if (parametervalue != null && (parametervalue.jdbcType == 91 || parametervalue.jdbcType == 92 || parametervalue.jdbcType == 93)) {
                        return true;
                    }
                }
            }

            if ((sqlserverimplconnection.outputDescribeMode == 3 || sqlserverimplconnection.outputDescribeMode == 5) && this.tdsConnection.getDatabaseMajorVersion() >= 9) {
                for(int k = 1; k <= i; ++k) {
                    ParameterValue parametervalue = parameterrowset.getValueAt(k);
                    if (parametervalue != null && parametervalue.jdbcType == 2009) {
                        return true;
                    }
                }
            }

            if ((sqlserverimplconnection.outputDescribeMode == 4 || sqlserverimplconnection.outputDescribeMode == 5) && this.tdsConnection.getDatabaseMajorVersion() >= 9) {
                for(int k = 1; k <= i; ++k) {
                    ParameterValue parametervalue = parameterrowset.getValueAt(k);
                    if (parametervalue != null && (parametervalue.jdbcType == -2 || parametervalue.jdbcType == -3 || parametervalue.jdbcType == -4 || parametervalue.jdbcType == 2004)) {
                        return true;
                    }
                }
            }
        }

        // With column encryption on and mode 5, any non-empty parameter data counts, whatever the
        // types.
        return this.bulkData != null && !this.bulkData.isEmpty() && sqlserverimplconnection.isColumnEncryptionEnabled() && sqlserverimplconnection.outputDescribeMode == 5;
    }

    /**
     * Same scheme as hasLobParams, but over output values and driven by inputDescribeMode. Its first
     * group also includes 2009.
     */
    private boolean hasTypedParams() {
        SQLServerImplConnection sqlserverimplconnection = (SQLServerImplConnection)this.tdsConnection.connection.implConnection;
        if (this.bulkData != null && this.bulkData.size() == 1) {
            ParameterRowSet parameterrowset = (ParameterRowSet)this.bulkData.get(0);
            int i = parameterrowset.getColumnCount();
            if (sqlserverimplconnection.inputDescribeMode == 1 || sqlserverimplconnection.inputDescribeMode == 5) {
                int j = 1;

                while(j <= i) {
                    ParameterValue parametervalue = parameterrowset.getOutputValueAt(j);
                    // A null output value is skipped like a non-matching type.
                    if (parametervalue == null || parametervalue.jdbcType != 1 && parametervalue.jdbcType != -15 && parametervalue.jdbcType != 12 && parametervalue.jdbcType != -9 && parametervalue.jdbcType != -1 && parametervalue.jdbcType != -16 && parametervalue.jdbcType != 2005 && parametervalue.jdbcType != 2011 && parametervalue.jdbcType != 2009) {
                        ++j;
                        continue;
                    }

                    return true;
                }
            }

            if ((sqlserverimplconnection.inputDescribeMode == 2 || sqlserverimplconnection.inputDescribeMode == 5) && this.tdsConnection.getDatabaseMajorVersion() >= 10) {
                for(int k = 1; k <= i; ++k) {
                    ParameterValue parametervalue = parameterrowset.getOutputValueAt(k);
                    if (parametervalue != null && (parametervalue.jdbcType == 91 || parametervalue.jdbcType == 92 || parametervalue.jdbcType == 93)) {
                        return true;
                    }
                }
            }
        }

        return this.bulkData != null && !this.bulkData.isEmpty() && sqlserverimplconnection.isColumnEncryptionEnabled() && sqlserverimplconnection.inputDescribeMode == 5;
    }

    /**
     * Returns whether trigger results may be skipped for this single command. Commands of types 4,
     * 5 and 6 qualify unless a later EXEC or EXECUTE appears, or OUTPUT from server major version
     * 9. Example: insert into t values (1) gives true, and insert into t exec p gives false.
     */
    private boolean shouldSuppressResults() throws SQLException {
        if (this.getConnection().alwaysReportTriggerResults) {
            return false;
        } else if (this.command.getCommandCount() > 1) {
            return false;
        } else if (this.command.getType() != 4 && this.command.getType() != 5 && this.command.getType() != 6) {
            if (this.tdsConnection.getDatabaseMajorVersion() >= 9) {
                String s = this.command.getFirstKeyword().toLowerCase();
                // From major version 9, CREATE..., ALTER and DROP suppress unless a later EXEC or
                // DML keyword appears, and GRANT, DENY and REVOKE suppress unless a later EXEC
                // appears.
                if (!s.startsWith("create") && !s.equals("alter") && !s.equals("drop")) {
                    if (s.equals("grant") || s.equals("deny") || s.equals("revoke")) {
                        return !this.containsStatement(false, false);
                    }
                } else {
                    return !this.containsStatement(false, true);
                }
            }

            return false;
        } else {
            boolean includeOutput = false;
            if (this.tdsConnection.getDatabaseMajorVersion() >= 9) {
                includeOutput = true;
            }

            return !this.containsStatement(includeOutput, false);
        }
    }

    /**
     * Applies only to queries. A single query passes unless a later EXEC appears, and two commands
     * pass only if no later EXEC or DML keyword appears. Example: select * from t gives true,
     * while select 1; select 2 gives false because of the second select. Three or more commands
     * give false.
     */
    private boolean requiresTxCheck() {
        if (this.command.getType() == 1) {
            boolean includeDml = true;
            switch (this.command.getCommandCount()) {
                case 2:
                    break;
                case 1:
                    includeDml = false;
                    break;
                default:
                    return false;
            }

            return !this.containsStatement(false, includeDml);
        } else {
            return false;
        }
    }

    /**
     * Scans the formatted text for a keyword token that follows the first one. EXEC and EXECUTE
     * always match, OUTPUT matches when includeOutput is set, and the six DML and DDL words match
     * when includeDml is set. The first keyword itself is never tested, so a command that starts
     * with EXEC alone returns false.
     */
    public boolean containsStatement(boolean includeOutput, boolean includeDml) {
        SqlTokenizer sqltokenizer = new SqlTokenizer();
        boolean firstKeywordSeen = false;
        sqltokenizer.setInput(this.command.getFormatted(), '\'', '"');

        while(true) {
            SqlToken token;
            do {
                token = sqltokenizer.next();
                if (token.tokenType == 6) {
                    return false;
                }
            } while(token.tokenType == 17);

            // Tokens of type 2 are skipped like type 17, so only type 9 tokens take part.
            if (token.tokenType != 2) {
                if (token.tokenType == 9) {
                    if (!firstKeywordSeen) {
                        firstKeywordSeen = true;
                    } else {
                        String keyword = token.value.toLowerCase();
                        if (keyword.equals("exec") || keyword.equals("execute") || includeOutput && keyword.equals("output")) {
                            return true;
                        }

                        if (includeDml && (keyword.equals("create") || keyword.equals("insert") || keyword.equals("delete") || keyword.equals("update") || keyword.equals("select") || keyword.equals("drop"))) {
                            return true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike containsStatement, the first keyword counts too, so a command that starts with COMMIT
     * or ROLLBACK returns true.
     */
    public boolean containsTransactionControl() {
        SqlTokenizer sqltokenizer = new SqlTokenizer();
        sqltokenizer.setInput(this.command.getFormatted(), '\'', '"');

        while(true) {
            SqlToken token;
            do {
                token = sqltokenizer.next();
                if (token.tokenType == 6) {
                    return false;
                }
            } while(token.tokenType == 17);

            if (token.tokenType != 2) {
                if (token.tokenType == 9) {
                    String keyword = token.value.toLowerCase();
                    if (keyword.equals("commit") || keyword.equals("rollback")) {
                        return true;
                    }
                }
            }
        }
    }

    /**
     * Only the scrollable ResultSet types 1004 and 1005 can use a server cursor, and never on
     * Azure Data Warehouse. Read-only concurrency 1007 always qualifies, and other concurrencies
     * only when server-side updatable cursors are on.
     */
    @Override
    public boolean isSupportedType(int type) {
        if (type != 1004 && type != 1005) {
            return false;
        } else if (((SQLServerImplConnection)this.connectionContext).isAzureDataWarehouse()) {
            return false;
        } else if (this.resultSetConcurrency == 1007) {
            return true;
        } else {
            return this.getConnection().useServerSideUpdatableCursors;
        }
    }

    @Override
    public boolean isForwardOnly() {
        return this.getConnection().useServerSideUpdatableCursors;
    }

    @Override
    public boolean isUpdatable() {
        // Returns true for every command.
        return true;
    }

    private SQLServerImplConnection getConnection() {
        return (SQLServerImplConnection)this.connectionContext;
    }

    /**
     * Gets result metadata without running the command. Markers are replaced by the text null, so
     * select * from t where a = ? is described as select * from t where a = null. From TDS version
     * 6, without column encryption, sp_describe_first_result_set is tried first. SET FMTONLY ON is
     * used when that gives nothing.
     */
    private ResultSetDescription fetchResultMetadata() throws SQLException {
        ResultSetDescription resultsetdescription = null;
        SqlTokenizer sqltokenizer = new SqlTokenizer();
        String prefix = "";
        String s;
        if (this.command.getParameterCount() > 0) {
            s = this.substituteParams("null", false);
        } else {
            String formatted = this.command.getFormatted();
            sqltokenizer.setInput(formatted, '\'', '"');
            s = prefix + formatted;
        }

        if (this.tdsConnection.getTdsVersion() >= 6 && !((SQLServerImplConnection)this.connectionContext).isColumnEncryptionEnabled()) {
            resultsetdescription = this.describeFirstResultSet(s);
        }

        // A null description, which also comes back when the describe call returns no rows, falls
        // back to the FMTONLY query.
        if (resultsetdescription == null) {
            try {
                String s1 = "SET FMTONLY ON " + s;
                QueryRunner queryRunner = new QueryRunner(this.tdsConnection, this.dataReader, this.dataWriter);
                queryRunner.setQuery(s1);
                queryRunner.onStatement(null);
                if (((SQLServerImplConnection)this.connectionContext).isAzureDataWarehouse()) {
                    queryRunner.processResponse(3, this.errorHandler);
                } else {
                    queryRunner.processResponse(1, this.errorHandler);
                }

                queryRunner.releaseReader();
                resultsetdescription = queryRunner.getMetadata();
            } finally {
                // FMTONLY is turned off in the finally so the session does not stay in
                // metadata-only mode after a failed describe.
                this.disableFmtOnly();
            }
        }

        return resultsetdescription;
    }

    /**
     * Builds one SQLServerColumn per returned row, in row order. Null name, schema and table
     * values become empty strings. Unlike bindParams, errors from the call propagate, and the
     * finally still closes both objects.
     */
    private ResultSetDescription describeFirstResultSet(String s) throws SQLException {
        CallableStatement statement = null;
        String s1 = "{call sp_describe_first_result_set( ? )}";
        ResultSet resultset = null;
        ResultSetDescription resultsetdescription = null;

        try {
            statement = this.tdsConnection.connection.prepareCall(s1);
            statement.setNString(1, s);
            resultset = statement.executeQuery();
            boolean flag = resultset.next();
            if (flag) {
                resultsetdescription = new ResultSetDescription();
            }

            while(flag) {
                SQLServerColumn sqlservercolumn = new SQLServerColumn(this.tdsConnection.connection);
                sqlservercolumn.hidden = resultset.getBoolean(1);
                String s2 = resultset.getString(3);
                sqlservercolumn.name = s2 == null ? "" : s2;
                sqlservercolumn.label = sqlservercolumn.name;
                sqlservercolumn.precision = resultset.getInt(8);
                sqlservercolumn.scale = resultset.getInt(9);
                sqlservercolumn.collationName = resultset.getString(10);
                Integer integer = resultset.getInt(5);
                sqlservercolumn.tdsType = integer.byteValue();
                sqlservercolumn.length = resultset.getInt(37);
                s2 = resultset.getString(25);
                sqlservercolumn.schemaName = s2 == null ? "" : s2;
                s2 = resultset.getString(26);
                sqlservercolumn.tableName = s2 == null ? "" : s2;
                sqlservercolumn.typeInfo = BaseData.typeInfoFor(integer)[0];
                // Must run after the type code is stored and before applyColumnType, which reads
                // the adjusted type and user type.
                this.adjustColumnType(sqlservercolumn, resultset, true);
                sqlservercolumn.autoIncrement = resultset.getBoolean(28);
                sqlservercolumn.writable = resultset.getBoolean(30);
                sqlservercolumn.ordinal = resultset.getInt(2);
                sqlservercolumn.nonNullable = !resultset.getBoolean(4);
                // nullable is 0 for non-nullable columns and 1 otherwise, derived from column 4.
                sqlservercolumn.nullable = sqlservercolumn.nonNullable ? 0 : 1;
                QueryRunner.applyColumnType(this.tdsConnection, sqlservercolumn, (SQLServerImplConnection)this.tdsConnection.connection.implConnection, false, false, false);
                resultsetdescription.addColumn(sqlservercolumn);
                flag = resultset.next();
            }
        } finally {
            if (resultset != null) {
                resultset.close();
            }

            if (statement != null) {
                statement.close();
            }

        }

        return resultsetdescription;
    }

    /**
     * Errors are swallowed so that, when called from a finally, a failure here cannot replace the
     * exception that is already propagating.
     */
    private void disableFmtOnly() {
        String s = " SET FMTONLY OFF";

        try {
            QueryRunner queryRunner = new QueryRunner(this.tdsConnection, this.dataReader, this.dataWriter);
            queryRunner.setQuery(s);
            queryRunner.onStatement(null);
            queryRunner.processResponse(1, this.errorHandler);
            queryRunner.releaseReader();
        } catch (Exception e) {
            ;
        }

    }

    public String substituteParams(String s, Boolean flag) {
        SqlTokenizer sqltokenizer = new SqlTokenizer();
        String s1 = "";
        int index = 1;
        sqltokenizer.setInput(this.command.getFormatted(), '\'', '"');

        for(SqlToken token = sqltokenizer.next(); token.tokenType != 6; token = sqltokenizer.next()) {
            if (token.tokenType == 8) {
                s1 = s1 + s;
                if (flag) {
                    s1 = s1 + index++;
                }
            } else {
                s1 = s1 + token.value;
            }
        }

        return s1;
    }

    /**
     * Only queries can use a server cursor. Any one of cursor select, a supported scroll type, FOR
     * UPDATE, FOR BROWSE, or updatable concurrency 1008 with server-side updatable cursors is
     * enough.
     */
    private boolean isServerSideCursor() {
        if (this.isQueryType()) {
            if (this.isForwardOnlyCursor()) {
                return true;
            }

            if (this.isSupportedType(this.resultSetType)) {
                return true;
            }

            if (this.command.isForUpdate()) {
                return true;
            }

            if (this.command.isForBrowse()) {
                return true;
            }

            if (this.getConnection().useServerSideUpdatableCursors && this.resultSetConcurrency == 1008) {
                return true;
            }
        }

        return false;
    }

    private boolean isForwardOnlyCursor() {
        return this.getConnection().useCursorSelect;
    }

    private void selectCommand() {
        if (this.isServerSideCursor()) {
            this.tdsRequest = this.createServerCursorCommand();
            ((RpcRequest)this.tdsRequest).setMaxPrecision(this.getConnection().maxPrecision);
        } else {
            this.tdsRequest = new QueryRunner(this.tdsConnection, this.dataReader, this.dataWriter);
        }

    }

    /**
     * Builds the prepared request for a non-procedure command and makes it the current request.
     * The parameters are bound first, and the call analyzer runs when types call for it.
     * bindParamNames then rewrites the markers, and the text is read only after that, so the
     * request carries the rewritten names.
     */
    private String prepareSqlText() throws SQLException {
        String s;
        TdsPreparedRequest tdspreparedrequest;
        if (this.isServerSideCursor()) {
            tdspreparedrequest = this.createServerCursorCommand();
        } else {
            tdspreparedrequest = new TdsPrepExecRequest(this.tdsConnection, this.dataReader, this.dataWriter, this.prepareOnly);
        }

        tdspreparedrequest.bindParameters(this.bulkData, this.getConnection().maxPrecision, this.getConnection().stringInputType == 0, this.getConnection().outputDescribeMode, this.getConnection().stringOutputType);
        // Text that already starts with EXEC SP_DESCRIBE_PARAMETER_ENCRYPTION is never analyzed,
        // so the analyzer's own call does not start another analysis.
        if ((this.hasLobParams() || ((SQLServerImplConnection)this.connectionContext).isColumnEncryptionEnabled() && this.hasTypedParams()) && !this.command.getFormatted().startsWith("EXEC SP_DESCRIBE_PARAMETER_ENCRYPTION")) {
            this.callAnalyzer = new SQLServerCallAnalyzer(this.exceptions, this.tdsConnection, this.dataReader, this.dataWriter, this.command.getFormatted(), tdspreparedrequest.getDeclaredParams(), ((SQLServerImplConnection)this.connectionContext).columnEncryptionLevel == 0);
            this.callAnalyzer.setReturnParam(tdspreparedrequest.getReturnParam());
            this.callAnalyzer.setBulkData(this.bulkData);
            this.callAnalyzer.analyze();
        }

        // Declared parameter types are taken over only when hasTypedParams reports a matching
        // output value or encryption mode 5.
        if (this.hasTypedParams()) {
            this.setDeclaredParamsFrom(tdspreparedrequest.getDeclaredParams());
        }

        this.bindParamNames(false);
        s = this.command.getFormatted();
        if (this.isInsertType()) {
            if (this.ready) {
                s = s + this.getIdentitySuffix();
            } else if (this.paramNames != null) {
                s = this.buildOutputClause();
            }
        }

        tdspreparedrequest.setSqlText(s);
        this.tdsRequest = tdspreparedrequest;
        return s;
    }

    /**
     * A FOR UPDATE query without server-side updatable cursors downgrades locking mode 1 to 0 and
     * adds warning 7020. If getQueryTableName fails, null is passed on.
     */
    private ServerCursorRequest createServerCursorCommand() {
        int lockingMode = ((SQLServerImplConnection)this.connectionContext).lockingMode;
        boolean useServerSideUpdatableCursors = ((SQLServerImplConnection)this.connectionContext).useServerSideUpdatableCursors;
        if (!useServerSideUpdatableCursors && this.command.isForUpdate() && lockingMode == 1) {
            lockingMode = 0;
            this.errorHandler.addWarning(7020);
        }

        String tableName = null;

        try {
            tableName = this.command.getQueryTableName(this.connectionContext.connection);
        } catch (Exception e) {
            ;
        }

        return new ServerCursorRequest(this.tdsConnection, this.dataReader, this.dataWriter, this.prepareOnly, this.resultSetType, this.resultSetConcurrency, tableName, useServerSideUpdatableCursors, lockingMode, this.command.isForUpdate(), this.command.isForBrowse());
    }

    /**
     * Builds an RPC request from the callSql and execDetected found by parseExecSql. It returns
     * the text from before any marker rewriting, which the caller checks for sp_trace.
     */
    private String prepareCallText() throws SQLException {
        ProcedureRequest procedurerequest = new ProcedureRequest(this.tdsConnection, this.dataReader, this.dataWriter, this.callSql, this.execDetected);
        procedurerequest.bindParams(this.bulkData, this.getConnection().maxPrecision, this.getConnection().stringInputType == 0, this.getConnection().outputDescribeMode, this.getConnection().stringOutputType);
        String s = this.command.getFormatted();
        boolean bE = ((SQLServerImplConnection)this.connectionContext).isColumnEncryptionEnabled();
        if ((this.hasLobParams() || this.hasTypedParams()) && !s.startsWith("EXEC SP_DESCRIBE_PARAMETER_ENCRYPTION")) {
            this.callAnalyzer = new SQLServerCallAnalyzer(this.exceptions, this.tdsConnection, this.dataReader, this.dataWriter, s, procedurerequest.getDeclaredParams(), !bE);
            this.callAnalyzer.setReturnParam(procedurerequest.getReturnParam());
            this.callAnalyzer.setBulkData(this.bulkData);
            this.callAnalyzer.analyze();
        }

        if (bE) {
            // bindParamNames resets execDetected for every marker, so the value from parseExecSql
            // is saved here and restored afterwards.
            boolean execDetected = this.execDetected;
            this.bindParamNames(true);
            procedurerequest.setSqlText(this.command.getFormatted());
            this.execDetected = execDetected;
        }

        this.tdsRequest = procedurerequest;
        return s;
    }

    private void bindParamNames(boolean flag) throws SQLException {
        int i = 1;

        while(i <= this.command.getParameterCount()) {
            ParameterRowSet parameterrowset = (ParameterRowSet)this.bulkData.get(0);
            String paramText = new String(" @P" + i + " ");
            this.execDetected = false;
            String paramPrefix = this.command.getParamAt(i - 1);
            if (paramPrefix != null) {
                String upper = paramPrefix.trim().toUpperCase();
                // execDetected is set when the segment from getParamAt(i - 1), trimmed and
                // upper-cased, ends in EXEC or EXECUTE. It holds only for the current marker.
                if (upper.endsWith("EXEC") || upper.endsWith("EXECUTE")) {
                    this.execDetected = true;
                }
            }

            if (flag) {
                ParameterValue inputValue = parameterrowset.getValue(i, 1);
                // The input value's name is preferred. The output value's name is used only when
                // there is no input value.
                ParameterValue value = null == inputValue ? parameterrowset.getValue(i, 2) : inputValue;
                String name;
                if (null != value && null != (name = value.name)) {
                    String prefix = "";
                    if (name.length() > 1 && name.charAt(0) != '@') {
                        prefix = prefix + '@';
                    }

                    paramText = prefix + name;
                }
            }

            if (!this.execDetected && parameterrowset.getValue(i, 2) != null) {
                paramText = paramText + " OUTPUT";
            }

            this.command.setParamAt(i - 1, paramText);
            ++i;
        }

    }

    /**
     * Replaces each bound value's TDS type, and the matching declared parameter's length or
     * digits, using the type name the metadata factory describes. The switch tests the name's
     * length first and then its text. Example: NVARCHAR(MAX) has 13 characters and gets -25 with a
     * declared length of 65535. The declared parameters must be in the same order as the row set's
     * columns.
     */
    void setDeclaredParamsFrom(ObjectList declaredParams) {
        try {
            this.metadataFactory.refresh();
            int size = this.bulkData.size();
            for (int i = 0; i < size; i++) {
                ParameterRowSet parameterrowset = (ParameterRowSet)this.bulkData.get(i);
                int count = parameterrowset.getColumnCount();
                for (int j = 0; j < count; j++) {
                    String typeName = parameterrowset.getParameterInfo(j).typeString;
                    // typeDetails is copied before the switch, so it is updated even for names the
                    // switch leaves alone.
                    parameterrowset.parameterValues[j].typeDetails = parameterrowset.getParameterInfo(j).typeDetails;
                    RpcParameter parameter = (RpcParameter)declaredParams.get(j);
                    parameter.setDescribed(true);
                    parameter.setOriginalTdsType(parameterrowset.parameterValues[j].tdsType);
                    // map the described server type name to the TDS type code
                    switch (typeName.length()) {
                        case 4:
                            if (typeName.equalsIgnoreCase("TEXT")) {
                                parameterrowset.parameterValues[j].tdsType = 35;
                                break;
                            }
                            if (typeName.equalsIgnoreCase("DATE")) {
                                parameterrowset.parameterValues[j].tdsType = 40;
                                break;
                            }
                            if (typeName.equalsIgnoreCase("TIME")) {
                                parameterrowset.parameterValues[j].tdsType = 41;
                                parameter.setDecimalDigits(parameterrowset.getParameterInfo(j).getDecimalDigits());
                                break;
                            }
                            // Any other four-letter name, for example CHAR, gets 39 and the
                            // described length.
                            parameterrowset.parameterValues[j].tdsType = 39;
                            parameter.setLength(parameterrowset.getParameterInfo(j).getLength());
                            break;
                        case 5:
                            if (typeName.equalsIgnoreCase("MONEY")) {
                                parameterrowset.parameterValues[j].tdsType = 60;
                                break;
                            }
                            if (typeName.equalsIgnoreCase("NTEXT")) {
                                parameterrowset.parameterValues[j].tdsType = 99;
                                break;
                            }
                            if (typeName.equalsIgnoreCase("IMAGE")) {
                                parameterrowset.parameterValues[j].tdsType = 34;
                                break;
                            }
                            // Any other five-letter name, for example NCHAR, gets -17 and the
                            // described length.
                            parameterrowset.parameterValues[j].tdsType = -17;
                            parameter.setLength(parameterrowset.getParameterInfo(j).getLength());
                            break;
                        case 6:
                            if (typeName.equalsIgnoreCase("BINARY")) {
                                parameter.setLength(parameterrowset.getParameterInfo(j).getLength());
                            }
                            break;
                        case 7:
                            if (typeName.equalsIgnoreCase("VARCHAR")) {
                                parameterrowset.parameterValues[j].tdsType = 39;
                                parameter.setLength(parameterrowset.getParameterInfo(j).getLength());
                                break;
                            }
                            if (typeName.equalsIgnoreCase("TINYINT")) {
                                parameterrowset.parameterValues[j].jdbcType = -6;
                                break;
                            }
                            if (!typeName.equalsIgnoreCase("DECIMAL") && !typeName.equalsIgnoreCase("NUMERIC")) {
                                break;
                            }
                            parameter.setLength(parameterrowset.getParameterInfo(j).getLength());
                            parameter.setDecimalDigits(parameterrowset.getParameterInfo(j).getDecimalDigits());
                            break;
                        case 8:
                            if (typeName.equalsIgnoreCase("DATETIME")) {
                                parameterrowset.parameterValues[j].tdsType = 111;
                                parameter.setDecimalDigits(parameterrowset.getParameterInfo(j).getDecimalDigits());
                                break;
                            }
                            // Any eight-letter name other than DATETIME, for example NVARCHAR,
                            // gets -25 and the described length.
                            parameterrowset.parameterValues[j].tdsType = -25;
                            parameter.setLength(parameterrowset.getParameterInfo(j).getLength());
                            break;
                        case 9:
                            if (typeName.equalsIgnoreCase("DATETIME2")) {
                                parameterrowset.parameterValues[j].tdsType = 42;
                                parameter.setDecimalDigits(parameterrowset.getParameterInfo(j).getDecimalDigits());
                                break;
                            }
                            if (typeName.equalsIgnoreCase("VARBINARY")) {
                                parameter.setLength(parameterrowset.getParameterInfo(j).getLength());
                            }
                            break;
                        case 10:
                            if (typeName.equalsIgnoreCase("SMALLMONEY")) {
                                parameterrowset.parameterValues[j].tdsType = 122;
                                parameter.setDecimalDigits(parameterrowset.getParameterInfo(j).getDecimalDigits());
                            }
                            break;
                        case 11:
                            if (typeName.equalsIgnoreCase("SQL_VARIANT")) {
                                parameterrowset.parameterValues[j].tdsType = 98;
                            }
                            break;
                        case 12:
                            if (typeName.equalsIgnoreCase("VARCHAR(MAX)")) {
                                parameterrowset.parameterValues[j].tdsType = -89;
                                parameter.declaredLength = 65535;
                            }
                            break;
                        case 13:
                            if (typeName.equalsIgnoreCase("NVARCHAR(MAX)")) {
                                parameterrowset.parameterValues[j].tdsType = -25;
                                parameter.declaredLength = 65535;
                                break;
                            }
                            if (typeName.equalsIgnoreCase("SMALLDATETIME")) {
                                parameterrowset.parameterValues[j].tdsType = 58;
                                parameter.setDecimalDigits(parameterrowset.getParameterInfo(j).getDecimalDigits());
                            }
                            break;
                        case 14:
                            if (typeName.equalsIgnoreCase("DATETIMEOFFSET")) {
                                parameterrowset.parameterValues[j].tdsType = 43;
                                parameter.setDecimalDigits(parameterrowset.getParameterInfo(j).getDecimalDigits());
                                break;
                            }
                            if (typeName.equalsIgnoreCase("VARBINARY(MAX)")) {
                                parameterrowset.parameterValues[j].tdsType = -91;
                            }
                            break;
                        case 16:
                            if (typeName.equalsIgnoreCase("UNIQUEIDENTIFIER")) {
                                parameterrowset.parameterValues[j].tdsType = 36;
                            }
                            break;
                        default:
                            // Names with other lengths, for example INT or BIT, get TDS type 0.
                            // Lengths 6, 7, 9 to 11 and 13 to 16 leave the type unchanged when no
                            // name matches.
                            parameterrowset.parameterValues[j].tdsType = 0;
                            break;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * In state 2 with no result set handed out, the unread rows are consumed by creating and
     * closing a result set over the request. That moves the reply past them. Errors while closing
     * become connection warnings.
     */
    private void ensureResultSet() throws SQLException {
        if (this.executionState == 2 && this.resultSet == null) {
            this.resultSet = new SQLServerImplResultSet();
            this.resultSet.setStatement(this);
            this.resultSet.setSource(this.tdsRequest);

            try {
                this.resultSet.close();
            } catch (SQLException e) {
                this.connectionContext.warnings.addSQLWarning(e);
            }
        }

    }

    @Override
    public void flushPending() throws SQLException {
        this.tdsRequest.skipToEnd();
    }

    /**
     * Acts only when some statement, possibly another one, owns the channel. A pooled connection
     * is released. Otherwise the owner's remaining reply is skipped, and this statement's state
     * returns to 0.
     */
    public void cancelPendingRequest() throws SQLException {
        if (this.tdsConnection.getStatement() != null) {
            if (this.connectionContext.isPooled) {
                this.connectionContext.releaseConnection();
            } else {
                this.tdsConnection.getStatement().flushPending();
            }

            this.executionState = 0;
        }

    }

    /**
     * Rebinds the statement to another connection's TDS session with a new reader and writer. The
     * old request is dropped without being drained.
     */
    @Override
    public void setConnection(AbstractConnection abstractconnection) {
        this.connectionContext = abstractconnection;
        this.tdsConnection = ((SQLServerImplConnection)abstractconnection).tdsSession;
        this.dataReader = ((SQLServerImplConnection)abstractconnection).tdsSession.createReader();
        this.dataWriter = ((SQLServerImplConnection)abstractconnection).tdsSession.getWriter();
        this.tdsRequest = null;
    }

    @Override
    public BulkLoadHandle getBulkLoadHandle() {
        // Null until initBulkLoad has built a loader.
        return this.bulkLoader;
    }

    @Override
    public boolean supportsBatch() {
        return this.specialCommand;
    }

    /**
     * A one-row result set for the identity from getOutputColumns. The first fetch in any
     * direction returns true and every later fetch returns false.
     */
    class SQLServerAutoGeneratedKeyResultSet extends ResultSetBase {
        boolean rowReturned = false;

        @Override
        public boolean fetchAt(int direction) throws SQLException {
            if (this.rowReturned) {
                return false;
            } else {
                this.rowReturned = true;
                return true;
            }
        }

        @Override
        public BaseData getColumnValue(int columnIndex, int mode) throws SQLException {
            // Every column index and mode return the same value, built with type code 8 from
            // identityValue, which may be null.
            return SQLServerImplStatement.this.tdsConnection.connection.implConnection.createDataValue(8, TypeInfoImpl.INSTANCE, SQLServerImplStatement.this.identityValue);
        }

        @Override
        public void close() throws SQLException {
        }
    }
}
