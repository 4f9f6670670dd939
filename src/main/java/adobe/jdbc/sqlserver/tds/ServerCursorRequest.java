/*
 * Runs a statement through a server-side cursor and moves over its rows with RPC calls.
 * sendPrepare, sendPrepExec, sendExecuteSql and sendExecute build the open request from the SQL
 * text, the declared parameters, the scroll and concurrency options and fetchSize; fetchNextRows
 * then reads the reply. Later moves go through openCursor, which builds a fetch with
 * setCursorOptions, sends it and leaves the rows for advanceRow. Type 256 status queries read
 * their reply through a second, cached reader and return their values in fetchStatusRequest and
 * rowCountRequest. Error 16954 sets cursorUnsupported, after which several paths fall back to the
 * superclass behaviour.
 */
package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import adobe.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import adobe.jdbc.sqlserver.SQLServerImplStatement;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.WarningChain;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

public final class ServerCursorRequest extends TdsPreparedRequest {
    private static String footprint = "$Revision$";
    private int concurrencyMode;
    private int cursorType;
    static final int DEFAULT_FETCH_SIZE = 1024;
    private int fetchSize;
    /**
     * Lets getResultState report 2 only on its first call after an open request is built, and 1
     * after that.
     */
    private boolean fetchSent;
    /**
     * Set by shouldReport on error 16954. Once true, sendExecute, advanceRow, getResultState and
     * getEffectiveCursorType take their non-cursor paths, and canRetry returns false.
     */
    private boolean cursorUnsupported;
    /**
     * Created lazily by getCachedReader and reused. Status queries and prepareCursor swap it in so
     * their replies are read apart from the row reply held in reader.
     */
    private SQLServerByteOrderedDataReader cachedReader;
    private RpcParameter cursorOpenRequest;
    private RpcParameter scrollOptions;
    private RpcParameter concurrencyOptions;
    private RpcParameter scrollRequest;
    private RpcParameter cursorHandleRequest;
    private RpcParameter fetchStatusRequest;
    private RpcParameter rowCountRequest;
    private boolean useServerSideUpdatableCursors;
    private RpcParameter paramDefRequest;
    private RpcParameter sqlTextRequest;
    private String tableName;
    private RpcParameter paramCountRequest;
    /**
     * Set only by prepareCursor operation 2. It is cleared by every openCursor and by operation 1,
     * and read through isResultReady.
     */
    private boolean resultReady = false;
    private boolean reserved;
    private static final int CLOSED_CURSOR_STATUS = 16;
    /**
     * Set whenever an open request is built. It is cleared by reopenCursor, by return status 16 or
     * by error 16954. advanceRow checks it, together with fetching, before fetching another block.
     */
    private boolean reopenNeeded;
    /**
     * Set by processPending and cleared by every open request. While it is set, advanceRow does
     * not fetch a further block when the buffer runs out.
     */
    private boolean fetching;
    public int lockingMode;
    /** The current row's place in the fetch buffer (1 its first row): sp_cursor's rownum. */
    private int bufferRow;

    public ServerCursorRequest(TdsChannel channel, SQLServerByteOrderedDataReader reader, SQLServerByteOrderedDataWriter writer,
                               boolean prepared, int cursorType, int concurrencyMode, String tableName,
                               boolean useServerSideUpdatableCursors, int lockingMode,
                               boolean forUpdateEnabled, boolean forBrowseEnabled) {
        super(channel, reader, writer, prepared);
        this.cursorType = cursorType;
        this.concurrencyMode = concurrencyMode;
        this.tableName = tableName;
        this.useServerSideUpdatableCursors = useServerSideUpdatableCursors;
        this.lockingMode = lockingMode;
        this.forUpdateEnabled = forUpdateEnabled;
        this.forBrowseEnabled = forBrowseEnabled;
        this.cursorUnsupported = false;
        this.fetchSize = DEFAULT_FETCH_SIZE;
        this.cachedReader = null;
    }

    @Override
    protected boolean canRetry() {
        return !this.cursorUnsupported;
    }

    /**
     * Both the option and concurrency mode 1008 are needed. Together they move fetchNextRows and
     * setCursorOptions off the forward-only block path and stop fetchNextRows from calling
     * closeCursorOnly.
     */
    public boolean isServerSideUpdatable() {
        return this.useServerSideUpdatableCursors && this.concurrencyMode == 1008;
    }

    @Override
    public boolean dispatchToken(byte tokenType, WarningChain warnings) throws SQLException {
        try {
            boolean handled;
            switch (tokenType) {
                // Token 121 is read here as the return status so that the closed-cursor value can
                // be checked; the superclass never sees this token.
                case 121:
                    this.returnStatus = this.reader.readInt();
                    this.hasReturnStatus = true;
                    // Status 16 clears reopenNeeded, so reopenCursor has nothing to send
                    // afterwards.
                    if (this.returnStatus == CLOSED_CURSOR_STATUS) {
                        this.reopenNeeded = false;
                    }

                    return true;
                default:
                    handled = super.dispatchToken(tokenType, warnings);
                    return handled;
            }
        } catch (DriverException e) {
            throw this.session.exceptions.wrapException(e);
        }
    }

    @Override
    protected void initBuffers() {
        this.cursorOpenRequest = new RpcParameter(this.session, this.maxPrecision);
        this.scrollOptions = new RpcParameter(this.session, this.maxPrecision);
        this.concurrencyOptions = new RpcParameter(this.session, this.maxPrecision);
        this.rowCountRequest = new RpcParameter(this.session, this.maxPrecision);
        this.fetchStatusRequest = new RpcParameter(this.session, this.maxPrecision);
        this.cursorHandleRequest = new RpcParameter(this.session, this.maxPrecision);
        this.scrollRequest = new RpcParameter(this.session, this.maxPrecision);
        super.initBuffers();
    }

    /**
     * limit caps the size, falling back to DEFAULT_FETCH_SIZE when it is not positive; a positive
     * requested value below the cap replaces it. For example, requested 50 with limit 0 gives 50,
     * requested 5000 with limit 2000 gives 2000, and requested 0 gives the cap.
     */
    public void setFetchSize(int requested, int limit) {
        if (limit > 0) {
            this.fetchSize = limit;
        } else {
            this.fetchSize = DEFAULT_FETCH_SIZE;
        }

        if (requested > 0 && requested < this.fetchSize) {
            this.fetchSize = requested;
        }

    }

    @Override
    protected void sendPrepare(SQLServerImplStatement statement, WarningChain warnings) throws SQLException {
        // Builds the prepare call: the handle, the declarations, the SQL text, a scroll request of
        // 1, and the scroll and concurrency options.
        this.reset();
        this.fetchSent = false;
        this.setPendingOrdinal(3, 0);
        this.handleParam.bindString((byte) 38, false, true, 4, 0, 0, null);
        this.addCurrentParam(this.handleParam);
        if (this.declaredParams.size() == 0) {
            this.declBuffer.bindString((byte) 99, true, false, 0, -1, 0, null);
        }

        this.addCurrentParam(this.declBuffer);
        this.sqlBuffer.bindString((byte) 99, true, false, this.sqlText.length(), this.sqlText.length(), 0, this.sqlText);
        this.addCurrentParam(this.sqlBuffer);
        this.scrollRequest.bindInt((byte) 38, true, true, 4, 4, 0, 1);
        this.addCurrentParam(this.scrollRequest);
        this.scrollOptions.bindInt((byte) 38, true, true, 4, 4, 0, this.getScrollOptions());
        this.addCurrentParam(this.scrollOptions);
        this.concurrencyOptions.bindInt((byte) 38, true, true, 4, 4, 0, this.getConcurrencyOptions());
        this.addCurrentParam(this.concurrencyOptions);
        this.onStatement(statement);
        this.processResponse(4, warnings);
        // After error 16954 a second reply is read as well.
        if (this.cursorUnsupported) {
            this.processResponse(4, warnings);
        }

    }

    @Override
    protected void sendExecuteRequest(WarningChain warnings) throws SQLException {
        this.fetchSent = false;
        // The second argument is 2 (no metadata in the reply) only once the columns of a single
        // result are known, as in TdsPrepExecRequest; otherwise it is 0.
        if (this.columns != null && this.metadataCount <= 1) {
            this.setPendingOrdinal(4, 2);
        } else {
            this.setPendingOrdinal(4, 0);
        }

        // handleParam keeps the value it held from earlier; only its flags change, so it is sent
        // as a 4-byte input.
        this.handleParam.isOutput = false;
        this.handleParam.nullable = true;
        this.handleParam.actualLength = 4;
        this.addCurrentParam(this.handleParam);
        this.cursorOpenRequest.bindInt((byte) 38, true, true, 4, 4, 0, 0);
        this.addCurrentParam(this.cursorOpenRequest);
        this.scrollOptions.bindInt((byte) 38, true, true, 4, 4, 0, this.getScrollOptions());
        this.addCurrentParam(this.scrollOptions);
        this.concurrencyOptions.bindInt((byte) 38, true, true, 4, 4, 0, this.getConcurrencyOptions());
        this.addCurrentParam(this.concurrencyOptions);
        this.rowCountRequest.bindInt((byte) 38, true, true, 4, 4, 0, this.fetchSize);
        this.addCurrentParam(this.rowCountRequest);
        // Each open request resets these two flags. advanceRow may then fetch further blocks, and
        // reopenCursor runs after processPending.
        this.reopenNeeded = true;
        this.fetching = false;
        this.restoreParams();
    }

    /**
     * Used by sendExecute once the cursor has been refused. It sends procedure 12 with the handle
     * as its only parameter and no cursor options.
     */
    protected void fetchNext(WarningChain warnings) throws SQLException {
        this.setPendingOrdinal(12, 0);
        this.handleParam.isOutput = false;
        this.handleParam.nullable = true;
        this.handleParam.actualLength = 4;
        this.addCurrentParam(this.handleParam);
        this.restoreParams();
    }

    @Override
    protected void sendPrepExec(SQLServerImplStatement statement, WarningChain warnings) throws SQLException {
        // Combines the prepare and open steps into one call: handle, open parameter 0,
        // declarations, SQL, options and fetchSize. It is sent at once and its reply is read
        // through fetchNextRows.
        this.reset();
        this.fetchSent = false;
        this.setPendingOrdinal(5, 0);
        this.handleParam.bindString((byte) 38, false, true, 4, 0, 0, null);
        this.addCurrentParam(this.handleParam);
        this.cursorOpenRequest.bindInt((byte) 38, true, true, 4, 4, 0, 0);
        this.addCurrentParam(this.cursorOpenRequest);
        if (this.declaredParams.size() == 0) {
            this.declBuffer.bindString((byte) 99, true, false, 0, -1, 0, null);
        }

        this.addCurrentParam(this.declBuffer);
        this.sqlBuffer.bindString((byte) 99, true, false, this.sqlText.length(), this.sqlText.length(), 0, this.sqlText);
        this.addCurrentParam(this.sqlBuffer);
        this.scrollOptions.bindInt((byte) 38, true, true, 4, 4, 0, this.getScrollOptions());
        this.addCurrentParam(this.scrollOptions);
        this.concurrencyOptions.bindInt((byte) 38, true, true, 4, 4, 0, this.getConcurrencyOptions());
        this.addCurrentParam(this.concurrencyOptions);
        this.rowCountRequest.bindInt((byte) 38, true, true, 4, 4, 0, this.fetchSize);
        this.addCurrentParam(this.rowCountRequest);
        this.reopenNeeded = true;
        this.fetching = false;
        this.restoreParams();
        this.onStatement(statement);
        this.fetchNextRows(warnings);
    }

    @Override
    protected void buildExecuteSqlRequest(WarningChain warnings) throws SQLException {
        this.fetchSent = false;
        this.setPendingOrdinal(2, 0);
        this.cursorOpenRequest.bindInt((byte) 38, true, true, 4, 4, 0, 0);
        this.addCurrentParam(this.cursorOpenRequest);
        this.sqlBuffer.bindString((byte) 99, true, false, this.sqlText.length(), this.sqlText.length(), 0, this.sqlText);
        this.addCurrentParam(this.sqlBuffer);
        this.scrollOptions.bindInt((byte) 38, true, true, 4, 4, 0, this.getScrollOptions());
        this.addCurrentParam(this.scrollOptions);
        this.concurrencyOptions.bindInt((byte) 38, true, true, 4, 4, 0, this.getConcurrencyOptions());
        this.addCurrentParam(this.concurrencyOptions);
        this.rowCountRequest.bindInt((byte) 38, true, true, 4, 4, 0, this.fetchSize);
        this.addCurrentParam(this.rowCountRequest);
        // Unlike the prepared paths, this one adds the declarations and calls restoreParams only
        // when parameters are declared.
        if (this.declaredParams.size() != 0) {
            this.addCurrentParam(this.declBuffer);
            this.restoreParams();
        }

        this.reopenNeeded = true;
        this.fetching = false;
    }

    @Override
    protected void sendExecuteSql(SQLServerImplStatement statement, WarningChain warnings) throws SQLException {
        this.reset();
        this.buildExecuteSqlRequest(warnings);
        this.onStatement(statement);
        this.fetchNextRows(warnings);
    }

    @Override
    protected void sendExecute(SQLServerImplStatement statement, WarningChain warnings) throws SQLException {
        this.reset();
        if (this.cursorUnsupported) {
            this.fetchNext(warnings);
        } else {
            this.sendExecuteRequest(warnings);
        }

        this.onStatement(statement);
        this.fetchNextRows(warnings);
    }

    private void fetchNextRows(WarningChain warnings) throws SQLException {
        // A forward-only cursor that is not server-side updatable reads the open reply with mode 1
        // and keeps its rows. Other cursors read it with mode 4 and then send a zero-row fetch
        // through closeCursorOnly, unless the cursor was refused or is server-side updatable.
        if (this.getEffectiveCursorType() == 1003 && !this.isServerSideUpdatable()) {
            this.processResponse(1, warnings);
        } else {
            this.processResponse(4, warnings);
            if (!this.cursorUnsupported && !this.isServerSideUpdatable()) {
                this.closeCursorOnly(warnings);
            }
        }

    }

    /**
     * Sends one fetch or status call built by setCursorOptions.
     */
    private void openCursor(int fetchType, int rowNumber, WarningChain warnings) throws SQLException {
        SQLServerByteOrderedDataReader savedReader = null;

        try {
            // Status queries read their reply through a separate reader
            if (fetchType == 256) {
                savedReader = this.reader;
                this.reader = this.getCachedReader();
            }

            this.reset();
            this.setCursorOptions(fetchType, rowNumber, warnings);
            this.onStatement((SQLServerImplStatement) null);
            if (fetchType == 256) {
                this.processResponse(3, warnings);
            } else {
                // A fetch reads a reply with mode 1 only when getTdsVersion() is at least 2.
                // resultState is set to 2 either way, and the fetch methods then read the rows
                // through advanceRow.
                if (this.session.getTdsVersion() >= 2) {
                    this.processResponse(1, warnings);
                }

                this.resultState = 2;
            }

            this.resultReady = false;
        } finally {
            if (fetchType == 256) {
                this.reader = savedReader;
            }

        }

    }

    private void setCursorOptions(int fetchType, int rowNumber, WarningChain warnings) throws SQLException {
        int procId = 7;
        this.setPendingOrdinal(procId, 2);
        this.resultSetCount = 0;
        // A fetch (not a status query) fills a new buffer.
        if (fetchType != 256) {
            this.bufferRow = 0;
        }
        this.cursorOpenRequest.isOutput = false;
        this.addCurrentParam(this.cursorOpenRequest);
        this.cursorHandleRequest.bindInt((byte) 38, true, false, 4, 4, 0, fetchType);
        this.addCurrentParam(this.cursorHandleRequest);
        int position;
        // Only types 16 and 32 carry a position. For example, fetchAtPosition(7) sends 7 and
        // fetchRelativePosition(-2) sends -2; every other type sends 1.
        if (fetchType != 16 && fetchType != 32) {
            position = 1;
        } else {
            position = rowNumber;
        }

        // For a status query, the flags of the position and row-count parameters are flipped, so
        // the server's values can be read back from fetchStatusRequest and rowCountRequest by the
        // status methods.
        boolean statusQuery = fetchType == 256;
        this.fetchStatusRequest.bindInt((byte) 38, !statusQuery, statusQuery, 4, 4, 0, position);
        this.addCurrentParam(this.fetchStatusRequest);
        int rowCount;
        // Types 1 and 8 with row 0 request no rows; closeCursorOnly and prepareCursorClose use
        // this. Forward-only reads request a whole fetchSize block, and the rest request one row.
        if ((fetchType == 1 || fetchType == 8) && rowNumber == 0) {
            rowCount = 0;
        } else if (this.getEffectiveCursorType() == 1003 && !this.isServerSideUpdatable()) {
            rowCount = this.fetchSize;
        } else {
            rowCount = 1;
        }

        this.rowCountRequest.bindInt((byte) 38, !statusQuery, statusQuery, 4, 4, 0, rowCount);
        this.addCurrentParam(this.rowCountRequest);
    }

    @Override
    public int getResultState() {
        // Every open builder clears fetchSent, so with a cursor, each open request yields one
        // report of 2 followed by 1s.
        if (this.cursorUnsupported) {
            return super.getResultState();
        } else if (this.fetchSent) {
            return 1;
        } else {
            this.fetchSent = true;
            return 2;
        }
    }

    public void reopenCursor(WarningChain warnings) throws SQLException {
        // Runs at most once per open request: it sends procedure 9 on the cursor and reads the
        // reply. Only error code 16909 is swallowed, and reopenNeeded is cleared in finally, so a
        // failed call is not sent again.
        if (this.reopenNeeded) {
            this.reset();
            this.setPendingOrdinal(9, 0);
            this.cursorOpenRequest.isOutput = false;
            this.addCurrentParam(this.cursorOpenRequest);

            try {
                this.onStatement((SQLServerImplStatement) null);
                this.processResponse(3, warnings);
            } catch (SQLException e) {
                if (e.getErrorCode() != 16909) {
                    throw e;
                }
            } finally {
                this.reopenNeeded = false;
            }

        }
    }

    @Override
    public boolean advanceRow(WarningChain warnings) throws SQLException {
        if (this.cursorUnsupported) {
            return super.advanceRow(warnings);
        } else if (super.advanceRow(warnings)) {
            this.bufferRow++;
            return true;
        } else {
            this.processResponse(3, warnings);
            if (this.getEffectiveCursorType() == 1003 && this.reopenNeeded && !this.fetching) {
                this.openCursor(2, 1, warnings);
                if (super.advanceRow(warnings)) {
                    this.bufferRow++;
                    return true;
                }

                this.processResponse(3, warnings);
            }

            return false;
        }
    }

    @Override
    public void onComplete(WarningChain warnings) throws SQLException {
        // finishResults runs first only when a reset is pending and no handle came back.
        if (this.pendingReset && this.handleParam.value.isNull()) {
            this.finishResults(warnings);
        }

        // A non-null handle is sent back to the server in a procedure 6 call, and its reply is
        // read.
        if (this.handleParam.value != null && !this.handleParam.value.isNull()) {
            this.reset();
            this.setPendingOrdinal(6, 0);
            this.handleParam.nullable = true;
            this.handleParam.isOutput = false;
            this.handleParam.actualLength = 4;
            this.addCurrentParam(this.handleParam);
            this.onStatement((SQLServerImplStatement) null);
            this.processResponse(3, warnings);
        }

    }

    public boolean fetchNextRow(WarningChain warnings) throws SQLException {
        // Scrollable or server-side updatable cursors fetch one row (type 2) per call. A
        // forward-only cursor, or a refused one, reads on from its buffered rows, which advanceRow
        // refills.
        if (!this.cursorUnsupported && (this.getEffectiveCursorType() != 1003 || this.isServerSideUpdatable())) {
            this.openCursor(2, 1, warnings);
            return this.advanceRow(warnings);
        } else {
            return this.advanceRow(warnings);
        }
    }

    public boolean fetchPriorRow(WarningChain warnings) throws SQLException {
        this.openCursor(4, 1, warnings);
        return this.advanceRow(warnings);
    }

    public boolean fetchFirstRow(WarningChain warnings) throws SQLException {
        this.openCursor(1, 1, warnings);
        return this.advanceRow(warnings);
    }

    public boolean fetchLastRow(WarningChain warnings) throws SQLException {
        this.openCursor(8, 1, warnings);
        return this.advanceRow(warnings);
    }

    public void closeCursorOnly(WarningChain warnings) throws SQLException {
        this.openCursor(1, 0, warnings);
    }

    public void prepareCursorClose(WarningChain warnings) throws SQLException {
        this.openCursor(8, 0, warnings);
    }

    public boolean fetchAtPosition(int row, WarningChain warnings) throws SQLException {
        this.openCursor(16, row, warnings);
        return this.advanceRow(warnings);
    }

    public boolean fetchRelativePosition(int offset, WarningChain warnings) throws SQLException {
        this.openCursor(32, offset, warnings);
        return this.advanceRow(warnings);
    }

    public int getFetchStatus(WarningChain warnings) throws SQLException {
        this.openCursor(256, 0, warnings);
        // The position output of the status query is read back; -1 is reported as 0.
        int status = this.fetchStatusRequest.value.getInt();
        if (status == -1) {
            status = 0;
        }

        return status;
    }

    public boolean hasUnknownRowCount(WarningChain warnings) throws SQLException {
        this.openCursor(256, 0, warnings);
        int status = this.fetchStatusRequest.value.getInt();
        // A row count of 0 gives false whatever the status.
        return this.rowCountRequest.value.getInt() == 0 ? false : status == -1;
    }

    public boolean isEndOfCursor(WarningChain warnings) throws SQLException {
        this.openCursor(256, 0, warnings);
        int status = this.fetchStatusRequest.value.getInt();
        return this.rowCountRequest.value.getInt() != 0 && status == 0;
    }

    public boolean isAtLastRow(WarningChain warnings) throws SQLException {
        this.openCursor(256, 0, warnings);
        int status = this.fetchStatusRequest.value.getInt();
        int rowCount = this.rowCountRequest.value.getInt();
        // For example, row count 5 with status 5 gives true; a row count of 0 always gives false.
        return rowCount > 0 && status == rowCount;
    }

    public boolean isFetchComplete(WarningChain warnings) throws SQLException {
        this.openCursor(256, 0, warnings);
        return this.fetchStatusRequest.value.getInt() == 1;
    }

    public boolean isResultReady() throws SQLException {
        return this.resultReady;
    }

    /**
     * Sends a procedure 1 call on the current cursor. It carries the operation, the row's place,
     * an empty 8000-length value, and one parameter for each non-null value. With no values and
     * operation 4, an INSERT ... DEFAULT VALUES statement on tableName is sent instead.
     */
    public void prepareCursor(int operation, BaseData[] values, WarningChain warnings) throws SQLException {
        // Captured first because the refetch after operation 1 resets bufferRow, and the loop
        // below has to stop at this value.
        int row = this.bufferRow;
        this.reset();
        this.setPendingOrdinal(1, 0);
        this.cursorOpenRequest.isOutput = false;
        this.addCurrentParam(this.cursorOpenRequest);
        if (this.paramDefRequest == null) {
            this.paramDefRequest = new RpcParameter(this.session, this.maxPrecision);
        }

        this.paramDefRequest.bindInt((byte) 38, true, false, 4, 4, 0, operation);
        this.addCurrentParam(this.paramDefRequest);
        if (this.paramCountRequest == null) {
            this.paramCountRequest = new RpcParameter(this.session, this.maxPrecision);
        }

        // The row's place in the fetch buffer: a forward-only cursor's buffer holds a block of rows.
        this.paramCountRequest.bindInt((byte) 38, true, false, 4, 4, 0, row);
        this.addCurrentParam(this.paramCountRequest);
        if (this.sqlTextRequest == null) {
            this.sqlTextRequest = new RpcParameter(this.session, this.maxPrecision);
        }

        this.sqlTextRequest.bindString((byte) -25, true, false, 8000, 0, 0, null);
        this.addCurrentParam(this.sqlTextRequest);
        if (values != null) {
            for (int index = 0; index < values.length; ++index) {
                // Null entries are skipped, so only columns that have a value become parameters;
                // column index+1 supplies each parameter's metadata.
                if (values[index] != null) {
                    RpcParameter param = new RpcParameter(this.session, this.maxPrecision);
                    param.bindParam(this.getMetadata().getColumn(index + 1), values[index]);
                    this.addCurrentParam(param);
                }
            }
        } else if (operation == 4) {
            RpcParameter insertParam = new RpcParameter(this.session, this.maxPrecision);
            insertParam.bindString((byte) 99, true, false, Integer.MAX_VALUE, -1, 0, "INSERT " + this.tableName + " DEFAULT VALUES");
            this.addCurrentParam(insertParam);
        }

        // The call goes through the status queries' reader, so the rows of the fetch buffer not yet
        // read stay in this one: the server keeps its buffer, and its next FETCH NEXT follows it.
        SQLServerByteOrderedDataReader rowsReader = this.reader;
        this.reader = this.getCachedReader();
        try {
            this.onStatement((SQLServerImplStatement) null);
            // Only the reply is read, so the cursor stays on its row.
            this.processResponse(4, warnings);
        } finally {
            this.reader = rowsReader;
            // An error of the call is thrown once, not again when the rows' reply ends.
            this.pendingException = null;
        }
        // After operation 1 the current row is fetched again and columnIndex goes back to 0.
        // Operation 2 instead marks the result as ready.
        if (operation == 1) {
            this.reset();
            this.setCursorOptions(128, 1, warnings);
            this.onStatement((SQLServerImplStatement) null);
            if (this.session.getTdsVersion() >= 2) {
                this.processResponse(1, warnings);
            }

            // The refresh sends the whole buffer again: read up to the updated row.
            while (this.bufferRow < row && this.advanceRow(warnings)) {
            }
            this.columnIndex = 0;
            this.resultReady = false;
        } else if (operation == 2) {
            this.resultReady = true;
        }

    }

    @Override
    protected boolean shouldReport(int errorCode, byte state, byte severity) {
        // 16954: the statement ran without a server cursor
        if (errorCode == 16954) {
            this.cursorUnsupported = true;
            this.reopenNeeded = false;
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void processPending(WarningChain warnings) throws SQLException {
        // fetching is set before the superclass runs, so advanceRow does not start another block
        // fetch while pending results are drained. reopenCursor follows unless the cursor was
        // refused.
        this.fetching = true;
        super.processPending(warnings);
        if (!this.cursorUnsupported) {
            this.reopenCursor(warnings);
        }

    }

    private SQLServerByteOrderedDataReader getCachedReader() {
        if (this.cachedReader == null) {
            this.cachedReader = this.session.createReader();
        }

        return this.cachedReader;
    }

    /**
     * Taken from the low byte of the bound scroll options: 1 gives 1005, 8 gives 1004, anything
     * else 1003. A refused cursor or a requested 1003 returns 1003 without reading the options.
     */
    public int getEffectiveCursorType() throws SQLException {
        if (this.cursorUnsupported) {
            return 1003;
        } else if (this.cursorType == 1003) {
            return 1003;
        } else {
            switch (this.getCursorTypeCode()) {
                case 1:
                    return 1005;
                case 8:
                    return 1004;
                default:
                    return 1003;
            }
        }
    }

    public int getCursorTypeCode() throws SQLException {
        // For example, options 4096|8 = 4104 give 8.
        return this.scrollOptions.value.getInt() & 255;
    }

    public int getConcurrency() throws SQLException {
        // Gives 1008 only when 1008 was requested and the bound concurrency options have bit 2
        // set. For example, 8194 gives 1008 and 8193 gives 1007.
        if (this.concurrencyMode == 1007) {
            return 1007;
        } else if ((this.concurrencyOptions.value.getInt() & 2) != 0) {
            return 1008;
        } else {
            return 1007;
        }
    }

    /**
     * The base comes from cursorType: 1003 gives 4, or 24592 when the concurrency options have bit
     * 1 set; 1004 gives 8; 1005 gives 1; any other type gives 4. For example, concurrency 8193
     * with cursorType 1003 gives 24592.
     */
    private final int getScrollOptions() {
        int options;
        switch (this.cursorType) {
            case 1003:
                if ((this.getConcurrencyOptions() & 1) != 0) {
                    options = 24592;
                } else {
                    options = 4;
                }
                break;
            case 1004:
                options = 8;
                break;
            case 1005:
                options = 1;
                break;
            default:
                options = 4;
        }

        // Bit 4096 is added when parameters are declared, unless pendingOrdinal is 4;
        // sendExecuteRequest uses ordinal 4 and adds no declarations. For example, cursorType 1004
        // with one declared parameter in sendPrepare gives 4104.
        if (this.declaredParams.size() > 0 && this.pendingOrdinal != 4) {
            options |= 4096;
        }

        return options;
    }

    private final int getConcurrencyOptions() {
        // Chooses 2 or 1, then always adds 8192. Under mode 1008, browse gives 1. Server-side
        // updatable gives 2 only when cursorType is not 1004 and tableName is set. Otherwise
        // lockingMode 0 under those same two conditions gives 2, and anything else gives 1. Other
        // modes give 2 only with forUpdateEnabled. For example, mode 1008, lockingMode 0,
        // cursorType 1003 and a table name give 8194.
        int options;
        if (this.concurrencyMode == 1008) {
            if (this.forBrowseEnabled) {
                options = 1;
            } else if (this.isServerSideUpdatable()) {
                if (this.cursorType != 1004 && this.tableName != null) {
                    options = 2;
                } else {
                    options = 1;
                }
            } else if (this.lockingMode == 0 && this.cursorType != 1004 && this.tableName != null) {
                options = 2;
            } else {
                options = 1;
            }
        } else if (this.forUpdateEnabled) {
            options = 2;
        } else {
            options = 1;
        }

        options |= 8192;
        return options;
    }

    public final int getParamCount() {
        return this.columns.length;
    }

    public final boolean isCursorUnsupported() {
        return this.cursorUnsupported;
    }

    /**
     * Sends a status query and returns its row-count output.
     */
    public int getRowCount(WarningChain warnings) throws SQLException {
        this.openCursor(256, 0, warnings);
        return this.rowCountRequest.value.getInt();
    }
}
