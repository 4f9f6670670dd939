package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import adobe.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import adobe.jdbc.sqlserver.SQLServerColumn;
import adobe.jdbc.sqlserver.SQLServerData;
import adobe.jdbc.sqlserver.SQLServerDataBigInt;
import adobe.jdbc.sqlserver.SQLServerDataBigIntNullable;
import adobe.jdbc.sqlserver.SQLServerDataBinary;
import adobe.jdbc.sqlserver.SQLServerDataBit;
import adobe.jdbc.sqlserver.SQLServerDataBitNullable;
import adobe.jdbc.sqlserver.SQLServerDataChar;
import adobe.jdbc.sqlserver.SQLServerDataDate;
import adobe.jdbc.sqlserver.SQLServerDataDatetime;
import adobe.jdbc.sqlserver.SQLServerDataDatetime2;
import adobe.jdbc.sqlserver.SQLServerDataDatetimeNullable;
import adobe.jdbc.sqlserver.SQLServerDataDatetimeOffset;
import adobe.jdbc.sqlserver.SQLServerDataDecimal;
import adobe.jdbc.sqlserver.SQLServerDataFloat;
import adobe.jdbc.sqlserver.SQLServerDataFloatNullable;
import adobe.jdbc.sqlserver.SQLServerDataImage;
import adobe.jdbc.sqlserver.SQLServerDataInteger;
import adobe.jdbc.sqlserver.SQLServerDataIntegerNullable;
import adobe.jdbc.sqlserver.SQLServerDataMoney;
import adobe.jdbc.sqlserver.SQLServerDataMoneyNullable;
import adobe.jdbc.sqlserver.SQLServerDataNChar;
import adobe.jdbc.sqlserver.SQLServerDataNText;
import adobe.jdbc.sqlserver.SQLServerDataNVarChar;
import adobe.jdbc.sqlserver.SQLServerDataNVarCharMax;
import adobe.jdbc.sqlserver.SQLServerDataReal;
import adobe.jdbc.sqlserver.SQLServerDataRealNullable;
import adobe.jdbc.sqlserver.SQLServerDataSmallDatetime;
import adobe.jdbc.sqlserver.SQLServerDataSmallDatetimeNullable;
import adobe.jdbc.sqlserver.SQLServerDataSmallInt;
import adobe.jdbc.sqlserver.SQLServerDataSmallIntNullable;
import adobe.jdbc.sqlserver.SQLServerDataSmallMoney;
import adobe.jdbc.sqlserver.SQLServerDataSmallMoneyNullable;
import adobe.jdbc.sqlserver.SQLServerDataText;
import adobe.jdbc.sqlserver.SQLServerDataTime;
import adobe.jdbc.sqlserver.SQLServerDataTinyInt;
import adobe.jdbc.sqlserver.SQLServerDataTinyIntNullable;
import adobe.jdbc.sqlserver.SQLServerDataUniqueIdentifier;
import adobe.jdbc.sqlserver.SQLServerDataVarBinary;
import adobe.jdbc.sqlserver.SQLServerDataVarBinaryMax;
import adobe.jdbc.sqlserver.SQLServerDataVarChar;
import adobe.jdbc.sqlserver.SQLServerDataVarCharMax;
import adobe.jdbc.sqlserver.SQLServerDataVariant;
import adobe.jdbc.sqlserver.SQLServerImplConnection;
import adobe.jdbc.sqlserver.SQLServerImplStatement;
import adobe.jdbc.sqlserver.SQLServerLongData;
import adobe.jdbc.sqlserver.encryption.ColumnCrypto;
import adobe.jdbc.sqlserver.encryption.ColumnEncryptionInfo;
import adobe.jdbc.sqlserver.encryption.EncryptedRow;
import adobe.jdbc.sqlserver.encryption.EncryptedRowArray;
import adobe.sqlserver.jdbc.base.BaseConnectionProperties;
import adobe.sqlserver.jdbc.base.BaseExceptions;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.ParameterValue;
import adobe.sqlserver.jdbc.base.ResultSetDescription;
import adobe.sqlserver.jdbc.base.ResultColumnMeta;
import adobe.sqlserver.jdbc.base.TypeInfoImpl;
import adobe.sqlserver.jdbc.base.DateTimeValue;
import adobe.sqlserver.jdbc.base.WarningChain;
import adobe.sqlserver.util.UtilDebug;
import adobe.sqlserver.util.CharsetUtil;
import adobe.sqlserver.util.DriverException;
import adobe.sqlserver.util.LongDataBuffer;
import adobe.sqlserver.util.ScaledDecimal;
import adobe.sqlserver.util.CharsetCodec;
import adobe.sqlserver.util.ObjectList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.UUID;

/**
 Reads and decodes the token stream of a TDS response: metadata, rows, done, error, info and
 environment change tokens, and converts column data to value holders.
 */
public abstract class TdsReader
{

    private static String footprint = "$Revision$";

    /** The token processing phase; selects how tokens are dispatched. */
    protected int phase;

    /** Holds a saved phase value while pending rows are skipped. */
    int savedPhase = 0;

    /**
     * Named result-state values. The other methods assign resultState as plain numbers, so it is
     * the numbers that line up: readColMetadata sets 2 when a result set opens, readDone sets 3
     * when a count is taken, and processResponse sets 1 at end of stream. finishResults therefore
     * loops until the value 1, the end-of-stream state, and finishIfPending acts only on 2 or 3.
     */
    public static final short STATE_INIT = 0;

    public static final short STATE_ROW = 1;

    public static final short STATE_DONE = 2;

    public static final short STATE_RETURN = 3;

    public static final short STATE_ERROR = 4;

    public static final short STATE_CLOSED = 5;

    /** The channel used for communication with the server. */
    public TdsChannel session;

    public boolean pendingReset;

    public RpcParameter handleParam;

    /** The packet type of the request. */
    protected int packetType;

    /** The current response state. */
    protected int resultState;

    /** The number of rows read for the current result set. */
    protected int resultSetCount;

    /** The count value produced by processing the response. */
    protected int rowCount;

    /** The return status produced by calling a stored procedure. */
    public int returnStatus;

    /** Flag indicating a return status has been seen. */
    public boolean hasReturnStatus;

    /** The metadata associated with the current result set. */
    protected ResultSetDescription metadata;

    /** Maps metadata by ID if several are produced */
    protected Hashtable metadataById;

    /** The columns of the current result set. */
    public SQLServerColumn[] columns;

    /** Maps column sets by metadata ID if several are produced */
    protected Hashtable columnsById;

    /**
     * Tracks how ALTROW (compute) rows interleave with ordinary rows. advanceRow and readAltRow
     * move it between the four ROW_ values below, and readMetadataOnly resets it to ROW_IDLE when
     * a normal row follows.
     */
    private int rowState;
    /**
     * Trace of one compute block: advanceRow meets ALTROW while not NBC_PENDING and sets
     * PARAMS_PENDING, pushing the tag back and ending the row loop. dispatchToken then calls
     * readAltRow, which selects the compute columns and sets NBC_PENDING. The next advanceRow
     * returns the ALTROW as a row and sets ALT_PENDING. A ROW or NBCROW arriving after that is
     * pushed back again, ending the compute set.
     */
    private static int ROW_IDLE             = 0;
    private static int ROW_PARAMS_PENDING   = 1;
    private static int ROW_NBC_PENDING      = 2;
    private static int ROW_ALT_PENDING      = 3;

    /**  The current column index in the row. */
    public int columnIndex;

    /**
     Saves an exception raised while processing a response.  The exception is thrown after the
     rest of the response is processed.
     */
    protected SQLException pendingException;

    /** Data reader object */
    public SQLServerByteOrderedDataReader reader;

    /** Data writer object */
    public SQLServerByteOrderedDataWriter writer;

    /** flag for the end of the rows */
    private boolean rowDone;

    /** information embedded in COLINFO and TABNAME tokens */
    protected ObjectList columnInfos;

    /** The count of long data columns */
    private int longDataColumnCount = -1;

    /**
     * Size of the character buffer formatDecimal fills from its last slot backwards. Digits, the
     * point, a leading zero and the sign must all fit in these 42 slots.
     */
    private static final int MAX_DECIMAL_CHARS = 42;

    /**
     * Allocated on the first formatDecimal call and reused by every later call on this reader, so
     * the returned String is built from it before the next call overwrites it.
     */
    private char[] decimalChars; // decimal character cache

    /**
     * Six words of 24 bits each hold up to 18 magnitude bytes. formatDecimal divides them in place
     * by 100, so their contents are destroyed by each call.
     */
    private int[] decimalWords; // unpacked array of words from a decimal

    /** Null bitmap of the current NBC row. */
    public byte[] nullBitmap;
    /**
     * One bit per column, rounded up to whole bytes: (columns + 7) / 8, so 9 columns need 2 bytes
     * and 8 need 1. readColMetadata sets it, and advanceRow reads exactly this many bytes after an
     * NBCROW tag.
     */
    private int    nullBitmapLength;

    /** flag indicating the presence of a null bitmap */
    public boolean hasNullBitmap;

    /** small scratch buffers */
    private byte[]  scratch1;
    /**
     * Together with scratch1, one lazily created buffer per length from 1 to 16, handed out by
     * scratchBuffer. A value decoded into one must be consumed before the next request for the
     * same length overwrites it.
     */
    private byte[]  scratch2;
    private byte[]  scratch3;
    private byte[]  scratch4;
    private byte[]  scratch5;
    private byte[]  scratch6;
    private byte[]  scratch7;
    private byte[]  scratch8;
    private byte[]  scratch9;
    private byte[]  scratch10;
    private byte[]  scratch11;
    private byte[]  scratch12;
    private byte[]  scratch13;
    private byte[]  scratch14;
    private byte[]  scratch15;
    private byte[]  scratch16;

    /** The tag identifying the last token seen */
    public byte lastToken = 0;

    /** Saw a metadata token */
    public boolean metadataSeen = false;

    /** Set for the internal FMTONLY probe query. */
    public boolean fmtOnlyProbe = false;

    /** Options specified by execute. */
    private int options = 0;

    /** integer to indicate there is no metadata ID */
    static final Integer NO_METADATA_ID = new Integer(0);

    /**
     * beginExecution reads this on the channel's pending reader. When true, that reader's
     * unfinished reply is not finished through finishIfPending; the message is only checked for
     * completeness, and error 6091 is raised if it is not complete.
     */
    public boolean discarding = false;

    /**
     * Counts COLMETADATA and ALTMETADATA tokens read while metadataPhase is 1. readColMetadata
     * increments it after the CEK table is read.
     */
    protected int metadataCount = 0;

    /**
     * readColMetadata counts metadata in metadataCount only when this holds 1.
     */
    protected int metadataPhase = 0;

    /** column encryption key table returned in the COLMETADATA token */
    private EncryptedRowArray cekTable;

    /** ERROR and INFO tokens that may follow the column metadata */
    private byte[] featureMarker =
    {
        (byte) 0xaa, (byte) 0xab
    };

    /**  A flag that is <b>true</b> if the request should be canceled. */
    public boolean pendingCancel;

    /**
     * Binds the reader to a channel and its byte reader/writer pair. rowCount starts at -1, the
     * no-count sentinel that readResults and readDone compare against. The metadata and column
     * tables start empty, so the first COLMETADATA defines ID 0, which is NO_METADATA_ID.
     */
    public TdsReader(TdsChannel session, SQLServerByteOrderedDataReader reader, SQLServerByteOrderedDataWriter writer, int packetType)
    {
        this.session = session;
        this.reader = reader;
        this.writer = writer;

        this.packetType = packetType;

        resultState = 0;
        rowCount = -1;
        resultSetCount = 0;

        metadataById = new Hashtable();
        columnsById = new Hashtable();
        rowState = ROW_IDLE;
        pendingException = null;
        columnIndex = 0;
        rowDone = false;

        columnInfos = new ObjectList();
    }

    /**
     Indicates if the reader supports replay.

     @return Always returns <b>false</b>.
     */
    protected boolean canRetry()
    {
        return false;
    }

    /**
     Releases the long data buffers held by the columns.
     */
    public void releaseLongData() throws SQLException
    {
        // A count of 0 means hasLongData has already found no long columns, so the loop is
        // skipped. -1 (not yet counted) still walks every column, and a null column array skips
        // it.
        if (longDataColumnCount != 0 && columns != null)
        {
            for (int i = 0; i < columns.length; i++)
            {
                SQLServerColumn column = columns[i];
                if (column.db != null)
                {
                    column.db.release();
                }
                // For an encrypted column, bindVarBinaryMax reads the decrypted value into the
                // column object kept in its encryption info. That object has its own db, released
                // here alongside the outer column's.
                if (column.isEncrypted())
                {
                    // If cipher text exists release it too.
                    SQLServerLongData cipher = column.getEncryptionInfo().getColumn().db;
                    if (cipher != null)
                    {
                        cipher.release();
                    }
                }
            }
        }

    }

    /**
     Indicates the presence of long data columns.

     @return <b>true</b> if any of the current columns are long data columns.
     */
    public boolean hasLongData()
    {
        // Counted lazily. selectMetadata resets the count to -1 whenever the active column set
        // changes, so the first call after a switch recounts the columns with a non-null db.
        // columns must not be null here.
        if (longDataColumnCount == -1)
        {
            longDataColumnCount = 0;
            for (int i = 0; i < columns.length; i++)
            {
                if (columns[i].db != null)
                {
                    longDataColumnCount++;
                }
            }
        }

        if (longDataColumnCount > 0)
        {
            return true;
        }

        return false;
    }

    /**
     Processes tokens until either the token stream ends or a result set is available.

     @return <b>true</b> if there is a result set.
     @param count buffer for the update count produced from the response
     @throws SQLException on error
     */
    public boolean readResults(int[] count, WarningChain warnings) throws SQLException
    {
        // count[0] starts at -1, meaning no update count yet. phase 1 is the discovery phase, in
        // which dispatchToken reads COLMETADATA and DONE counts and hands control back here.
        count[0] = -1;

        pendingException = null;
        rowCount = -1;
        phase = 1;

        while (true)
        {
            byte tokenId;
            try
            {
                tokenId = readTokenType();
            }
            catch (SQLException ex)
            {
                // getBatchCounts calls again until true comes back: a cancel is raised once and the
                // rest of the reply is read on the next call, but a lost connection fails on every
                // read, so its reply is dropped first.
                if ("08S01".equals(ex.getSQLState()))
                {
                    reader.close();
                }
                throw ex;
            }

            // A zero tag marks the end of the token stream. The loop stops, and with no count
            // captured the method returns true.
            if (tokenId == 0)
            {
                break;
            }

            // -1 and -2 are DONEINPROC and DONEPROC (see tokenName). The status word is peeked,
            // read and then pushed back, so dispatchToken still sees the whole token. The status
            // decides whether this DONE ends the answer.
            if ( (tokenId == -1) || (tokenId == -2))
            {
                try
                {
                    int status = reader.readUnsignedShort();
                    reader.unreadShort(status);
                    // -128 as an int is 0xFFFFFF80, so for the 16-bit status (status & terminal)
                    // tests bits 0x0080 through 0x8000. In FMTONLY mode a DONEPROC tests only bit
                    // 0x0001. For example, status 0x0081 ends the loop either way, while 0x0010
                    // does not.
                    int terminal = -128;

                    if ( ((SQLServerImplConnection)session.connection.implConnection).isFmtOnly() &&
                         (tokenId == -2))
                    {
                        terminal = 1;
                    }

                    if ( (status & terminal) != 0)
                    {
                        dispatchToken(tokenId, warnings);
                        break;
                    }

                    // A zero status also ends the loop, after the token is dispatched and the
                    // current message released.
                    if (status == 0)
                    {
                        dispatchToken(tokenId, warnings);

                        reader.releaseMessage();
                        break;
                    }
                }
                catch (DriverException ex)
                {
                    throw session.exceptions.wrapException(ex);
                }
            }

            // The continue flag dispatchToken returns is not used here. The checks below and the
            // exits above decide when the loop stops.
            dispatchToken(tokenId, warnings);

            // RETURNSTATUS (121) turns a missing count into 0. A call that only returns a status
            // therefore reports an update count of 0 (false) rather than a result set.
            if (tokenId == 121)
            {
                if (count[0] == -1)
                {
                    count[0] = 0;
                }
                continue;
            }

            // COLMETADATA (-127) has just been read in phase 1. processPending drains its rows,
            // since this method reports counts and not result sets, and the loop goes on to the
            // next token.
            if (tokenId == -127)
            {
                processPending(warnings);
                continue;
            }

            // Only the first count of the response is kept.
            if (count[0] == -1 && rowCount != -1)
            {
                count[0] = rowCount;
            }

            // One call's answer ends with its DONEPROC: once it gave a count, a return status or an
            // error, the next call's answer is left for the next readResults.
            if (tokenId == -2 && (count[0] != -1 || pendingException != null))
            {
                break;
            }
        }

        // Errors chained during the loop override any count. count[0] goes back to -1 before the
        // chain is thrown, so the caller never sees a partial count along with the error.
        if (pendingException != null)
        {
            count[0] = -1;
            throw pendingException;
        }

        // true means no count was captured before the loop ended, for example when the stream
        // ended with no counted DONE. false means count[0] holds the first count.
        if (count[0] == -1)
        {
            return true;
        }

        return false;
    }

    /**
     Provides access to the metadata associated with the current result set.

     @return the current metadata.
     */
    public final ResultSetDescription getMetadata()
    {
        return metadata;
    }

    /**
     Indicates the state of the processing for the response.

     @return the current result state.
     */
    public int getResultState()
    {
        return resultState;
    }

    /**
     Provides access to the count associated with processing the response.

     @return the current count.
     */
    public final int getRowCount()
    {
        return rowCount;
    }

    /**
     Releases the reader from the channel.
     */
    public final void releaseReader()
    {
        // The reader detaches itself only where it is still the owner, so releasing a reader that
        // another request already replaced leaves the new owner alone. If releaseMessage throws,
        // the DriverException is swallowed and both ownership fields stay as they were.
        try
        {
            reader.releaseMessage();
            if (session.reader == reader)
            {
                session.reader = null;
            }

            if (session.pendingPacket == this)
            {
                session.pendingPacket = null;
            }
        }
        catch (DriverException ex)
        {
        }
    }

    /**
     Provides access to a specified column.

     @param column the column ordinal.
     @return the SQLServerColumn object that holds the column data.
     */
    public final SQLServerColumn getColumn(int column)
    {
        // Ordinals are 1-based. 0, or anything above the column count, throws
        // ArrayIndexOutOfBoundsException.
        return columns[column - 1];
    }

    //
    // Lookup functions
    //

    /**
     Returns the string name for a Tds type.  This is useful for displaying error messages.

     @param type a Tds type.
     @return is a string corresponding to the input type.
     */
    static final String typeName(byte type)
    {
        // Only a few tags have names here. Any other tag is shown in hex through
        // CharsetUtil.toHex, which is the text readValue and applyColumnType put into their
        // unsupported-type error 7005.
        switch (type)
        {
        case 31:
            return new String("VOID");
        case 37:
            return new String("VARBINARY");
        case 39:
            return new String("VARCHAR");
        case 45:
            return new String("BINARY");
        case 47:
            return new String("CHAR");
        case 58:
            return new String("SMALLDATETIME");
        case 59:
            return new String("SMALLFLOAT");
        case 60:
            return new String("MONEY");
        case 98:
            return new String("SQLVARIANT");
        case 122:
            return new String("SMALLMONEY");
        default:
            return new String("Unknown: 0x" + CharsetUtil.toHex(type));
        }
    }

    /**
     Returns the string name for a Tds token.  This is useful for displaying error messages.

     @param type a Tds token.
     @return is a string corresponding to the input token.
     */
    final String tokenName(byte type)
    {
        // Used only to build error-message arguments. The tags are signed bytes as read from the
        // stream, so 0x81 appears as -127 and 0xd3 as -45.
        switch (type)
        {
        case -127:
            return "COLMETADATA";
        case -120:
            return "ALTMETADATA";
        case -92:
            return "TABNAME";
        case -91:
            return "COLINFO";
        case -87:
            return "ORDER";
        case -86:
            return "ERROR";
        case -85:
            return "INFO";
        case -84:
            return "RETURNVALUE";
        case -83:
            return "LOGINACK";
        case -82:
            return "FEATURE_EXTENSION_ACK";
        case -47:
            return "ROW";
        case -46:
            return "NBCROW";
        case -45:
            return "ALTROW";
        case -29:
            return "ENVCHANGE";
        case -19:
            return "SSPI";
        case -18:
            return "FEDAUTHINFO";
        case -3:
            return "DONE";
        case -2:
            return "DONEPROC";
        case -1:
            return "DONEINPROC";
        case 96:
            return "DEBUG_CMD";
        case 120:
            return "OFFSET";
        case 121:
            return "RETURNSTATUS";
        default:
            return "Unknown token: 0x" + CharsetUtil.toHex(type);
        }
    }

    //
    // Result handling
    //

    /**
     Reads the rest of the token stream and releases the reader from the channel.
     */
    public void skipToEnd() throws SQLException
    {
        // Drains the rest of the reply in phase 3. In that phase dispatchToken skips the TABNAME,
        // COLINFO and ORDER bodies and drains rows through processPending instead of stopping at
        // them.
        try
        {
            // columnIndex + 1 <= length means at least one column of the current ROW or NBCROW is
            // unread. Its bytes must be consumed before the next tag can be read at the right
            // offset.
            if ((lastToken == -47 || lastToken == -46) && columns != null && columnIndex + 1 <= columns.length)
            {
                // Advance past the outstanding columns first.
                skipUnreadColumns();
            }

            reader.prepareSkip();

            while (true)
            {
                // reader.readToken is called directly, so the pendingCancel check in readTokenType
                // does not fire while skipping.
                byte tokenType = reader.readToken();
                // At the end of a message, a statement still attached to the channel means more
                // messages of the reply follow, so the loop waits for the next one. With no
                // statement the loop stops.
                if (tokenType == 0)
                {
                    reader.releaseMessage();

                    if (session.getStatement() != null)
                    {
                        reader.waitForNextMessage();
                        continue;
                    }
                }
                else
                {
                    // A real token is dispatched without a warning chain, so INFO bodies are
                    // skipped unread. The returned flag is ignored. Reading continues while a
                    // statement is attached; otherwise the message is released and the loop ends.
                    phase = 3;
                    dispatchToken(tokenType, null);

                    if (session.getStatement() != null)
                    {
                        continue;
                    }

                    reader.releaseMessage();
                }
                break;
            }

            // resultState 1 marks the reply as fully consumed. Clearing the channel's reader and
            // pendingPacket lets the next request start without finishing this one again.
            resultState = 1;

            session.reader = null;
            session.pendingPacket = null;
        }
        catch (DriverException ex)
        {
            throw session.connection.handleDriverException(session.exceptions, ex);
        }
    }

    /**
     Starts a request.  Finishes or checks the response of a request that still owns the channel.
     */
    protected void beginExecution() throws SQLException
    {
        // Runs before a new request is sent. It cancels whatever the channel's statement has
        // pending, settles another reader that still holds the channel, optionally drains this
        // reader's own leftover reply, and finally makes this reader the channel's owner.
        try
        {
            SQLServerImplStatement request = session.getStatement();
            if (request != null)
            {
                // pendingCancel is cleared only when the statement's request is this reader.
                // Otherwise this reader's next readTokenType would raise a cancel left over from
                // its previous execution.
                if (request.tdsRequest == this)
                {
                    pendingCancel = false;
                }
                session.getStatement().cancelPendingRequest();
            }

            // Another reader still owns the channel. Above TDS version 2, inside a transaction
            // with no descriptor, or in an aborted manual-commit transaction, that reader's reply
            // is read to the end unless it is discarding. Otherwise its message must already be
            // complete, or error 6091 is raised.
            if (session.reader != null && session.reader != reader)
            {
                if ( (session.getTdsVersion() > 2) &&
                        (session.inTransaction && session.transactionDescriptor == 0L ||
                         !session.connection.autoCommit && session.transactionAborted) &&
                        !session.pendingPacket.discarding)
                {
                    session.pendingPacket.finishIfPending(session.errorHandler);
                }
                else
                {
                    boolean endOfMessage;

                    try
                    {
                        endOfMessage = session.reader.isMessageComplete();
                    }
                    catch (Exception ex)
                    {
                        throw session.exceptions.chain(session.exceptions.wrapException(ex), 1, 6091);
                    }

                    if (!endOfMessage)
                    {
                        throw session.exceptions.createException(6091);
                    }
                }
            }

            try
            {
                // With fullyProcessReply set, and this reader owning the channel or no reader
                // owning it, the rest of this reader's previous reply is read in phase 3.
                // Half-read row columns are skipped first so the next tag lines up.
                if ( (session.getTdsVersion() > 2) &&
                     ((SQLServerImplConnection)session.connection.implConnection).fullyProcessReply &&
                     (session.reader == null || session.reader == reader))
                {
                    if ((lastToken == -47 || lastToken == -46) && columns != null && columnIndex + 1 <= columns.length)
                    {
                        skipUnreadColumns();
                    }
                    processResponse(3, session.errorHandler);
                }
            }
            catch (SQLException exception)
            {
                // Discarded since the reader is about to be reset.
            }

            // Ownership is taken only after the old message is released. readResults, skipToEnd
            // and releaseReader compare session.reader and session.pendingPacket with this object
            // to decide what to clear.
            reader.releaseMessage();
            session.reader = reader;
            session.pendingPacket = this;
        }
        catch (DriverException ex)
        {
            throw session.exceptions.wrapException(ex);
        }
    }

    /**
     Decodes the token data for an error message.
     */
    final void readError() throws SQLException
    {
        // Fields are read in wire order even though only the number and message are used, so the
        // reader ends at the token's end. String lengths are character counts, doubled to UCS-2
        // byte counts, so a 5-character message takes 10 bytes.
        try
        {
            int errorLength = reader.readUnsignedShort();
            int errorNumber = reader.readInt();
            int errorState = reader.readUnsignedByte();
            int errorClass = reader.readUnsignedByte();
            String errorMessage = reader.readString(reader.readUnsignedShort() * 2);
            String errorServer = reader.readString(reader.readUnsignedByte() * 2);
            String errorProcedure = reader.readString(reader.readUnsignedByte() * 2);
            // The line number is 4 bytes above TDS version 2 and 2 bytes before. It must be read
            // to stay aligned, even though it is not used.
            int errorLineNumber = (session.getTdsVersion() > 2) ? reader.readInt() : reader.readUnsignedShort();

            // Error number 8525 additionally sets the connection's pendingFlag before the error is
            // chained.
            if (errorNumber == 8525)
            {
                ((SQLServerImplConnection)session.connection.implConnection).pendingFlag = true;
            }

            String[] args = {errorMessage};
            // Each ERROR is chained onto pendingException instead of thrown, so every error in the
            // reply is collected. The server number is mapped to an SQLSTATE by mapSqlState, and
            // readResults or processResponse throws the chain after the loop.
            pendingException = session.exceptions.chain(pendingException, 1, 6001, args, SQLServerImplConnection.mapSqlState(errorNumber), errorNumber);
        }
        catch (DriverException ex)
        {
            throw session.exceptions.wrapException(ex);
        }
    }

    /**
     Decodes the token data for an info message.

     @return the result of shouldReport, or <b>false</b> if the token was pushed back.
     */
    final boolean readInfoToken(WarningChain warnings) throws SQLException
    {
        // valid stays true unless shouldReport returns false. When the token is pushed back, false
        // is returned directly instead.
        boolean valid = true;

        try
        {
            int infoLength = reader.readUnsignedShort();

            // In the row phase, when peekTokenIn finds one of MARKER_BYTES, the length and the
            // INFO token byte are pushed back, token byte last. A false return stops dispatch, and
            // the token is read again later.
            if ( (phase == 2) &&
                 (reader.peekTokenIn(infoLength + 4, TdsConstants.MARKER_BYTES)))
            {
                // Push the token back for later processing.
                reader.unreadShort(infoLength);
                reader.unreadByte((byte) 0xab);
                return false;
            }

            // With no warning chain, as in skipToEnd and drainTrailingTokens callers, the body is
            // skipped by its declared length and nothing is reported.
            if (warnings == null)
            {
                reader.skip(infoLength);
            }
            else
            {
                int infoNumber = reader.readInt();
                byte infoState = reader.readByte();
                byte infoClass = reader.readByte();
                String infoMessage = reader.readString(reader.readUnsignedShort() * 2);
                String infoServer = reader.readString(reader.readUnsignedByte() * 2);
                String infoProcedure = reader.readString(reader.readUnsignedByte() * 2);
                // The line number is an unsigned 4-byte value above TDS version 2, else 2 bytes.
                // It is read only to keep the reader aligned.
                long infoLineNumber = (session.getTdsVersion() > 2) ? reader.readUnsignedInt() : reader.readUnsignedShort();

                String[] args = {infoMessage};

                // Once an error is pending, or for message number 4506, the INFO is chained as an
                // error instead of becoming a warning. Numbers 5701 and 5703 are dropped only
                // while warnings are suppressed and the connection is not yet ready. Every other
                // INFO becomes a warning.
                if (pendingException != null || infoNumber == 4506)
                {
                    pendingException = session.exceptions.chain(pendingException, 1, 6001, args, SQLServerImplConnection.mapSqlState(infoNumber), infoNumber);
                }
                else if ( (infoNumber != 5701) && (infoNumber != 5703) ||
                        !((SQLServerImplConnection)session.connection.implConnection).suppressConnectionWarnings ||
                          ((SQLServerImplConnection)session.connection.implConnection).connectionReady)
                {
                    warnings.addWarning(6001, args,
                            SQLServerImplConnection.mapSqlState(infoNumber), infoNumber);
                }

                valid = shouldReport(infoNumber, infoState, infoClass);
            }
        }
        catch (DriverException ex)
        {
            throw session.exceptions.wrapException(ex);
        }

        return valid;
    }

    /**
     Called by readInfoToken().

     @return true to indicate the message should be processed.
     @see #readInfoToken
     */
    protected boolean shouldReport(int infoNumber, byte infoState, byte infoClass)
    {
        // Hook for subclasses. Its result becomes the flag dispatchToken returns for an INFO, so
        // returning false stops processResponse right after that message.
        return true;
    }

    /**
     Decodes the token data for an environment change message.
     */
    final void readEnvChange(WarningChain warnings) throws DriverException, SQLException
    {
        // The length word counts the type byte too. After subtracting one it is the size of the
        // payload that follows the type.
        int envchangeLength = reader.readUnsignedShort();

        // Envchange length includes the type byte.
        envchangeLength -= 1;

        byte type = reader.readByte();

        // Each ENVCHANGE type has its own payload layout, and each branch reads exactly that
        // layout. The declared length is used only for type 15, so an unexpected layout would
        // misalign the reader.
        switch (type)
        {
            // Types 8 and 11 carry a length byte and an 8-byte new transaction descriptor. It is
            // stored on the channel and given to the writer so later requests send it, and one
            // trailing byte is skipped.
            case 8:
            case 11:
            {
                reader.readByte();
                session.transactionDescriptor = reader.readLong();
                writer.setTransactionDescriptor(session.transactionDescriptor);
                reader.skip(1);
                break;
            }
            // Types 9, 10, 12 and 17 reset the descriptor to 0 for both channel and writer. Their
            // payload is a length byte, a second length byte and an 8-byte value, all consumed and
            // ignored.
            case 9:
            case 10:
            case 12:
            case 17:
            {
                reader.readByte();
                session.transactionDescriptor = 0L;
                writer.setTransactionDescriptor(0L);
                reader.readByte();
                reader.readLong();
                break;
            }
            // Type 18 is two bytes, both consumed and ignored.
            case 18:
            {
                reader.readByte();
                reader.readByte();
                break;
            }
            // Types 16 and 19 carry a new value whose length byte counts bytes, not characters, so
            // it is not doubled. It is followed by one byte.
            case 16:
            case 19:
            {
                byte newValueLength = reader.readByte();
                reader.readString(newValueLength);
                reader.readByte();
                break;
            }
            // Type 13's length byte counts UCS-2 characters, so 4 characters take 8 bytes. It is
            // followed by one byte.
            case 13:
            {
                byte newValueLength = reader.readByte();
                reader.readString(newValueLength * 2);
                reader.readByte();
                break;
            }
            // envchangeLength already excludes the type byte, and one more is subtracted here. For
            // a declared length of 10, eight bytes are skipped.
            case 15:
            {
                reader.skip(envchangeLength - 1);
                break;
            }
            case 20:
            {
                // Routing: the server redirects the client to another server.
                reader.readUnsignedShort();

                // Skip the protocol.
                reader.skip(1);

                // The port comes first, then a character-counted server name. All fields are read
                // before the message is released below.
                int port = reader.readUnsignedShort();

                short altServerNameLength = reader.readShort();
                String altServer = reader.readString(altServerNameLength * 2);

                // The current message is released and the channel closed before reconnecting,
                // since reconnect replaces this object's session, reader and writer with new ones.
                reader.releaseMessage();

                try
                {
                    session.close();
                }
                catch (SQLException e)
                {
                    throw session.exceptions.wrapException(e);
                }

                String[] msgParams = new String[3];
                msgParams[0] = altServer;
                msgParams[1] = Integer.toString(port);

                try
                {
                    // MULTISUBNETFAILOVER is forced to false only while the routed login runs. The
                    // finally block puts back true whenever the connection is configured with it,
                    // whether or not the reconnect succeeds.
                    if (((SQLServerImplConnection)session.connection.implConnection).multiSubnetFailover)
                    {
                        session.connection.implConnection.connectProps.put("MULTISUBNETFAILOVER", "false");
                    }

                    reconnect(altServer, port, warnings);

                    // On success, warning 7019 records the server and port, and msgParams[2] stays
                    // null. On failure, msgParams[2] holds the cause's message, and error 7030
                    // with SQLSTATE 08001 chains the cause.
                    session.errorHandler.addWarning(7019, msgParams);
                }
                catch (SQLException e)
                {
                    msgParams[2] = e.getMessage();
                    throw session.exceptions.chain(e, 0, 7030, msgParams, "08001");
                }
                finally
                {
                    if (((SQLServerImplConnection)session.connection.implConnection).multiSubnetFailover)
                    {
                        session.connection.implConnection.connectProps.put("MULTISUBNETFAILOVER", "true");
                    }
                }

                break;
            }
            // All remaining types share one layout: a length byte and new value, then a length
            // byte and old value. Type 7's values are raw bytes counted in bytes; all others are
            // UCS-2 counted in characters and doubled.
            default:
            {
                byte newValueLength = reader.readByte();
                String newValue;
                // Type 7's bytes are handed to the channel as a collation. A failure is stored in
                // pendingException rather than thrown, so the old value is still consumed and the
                // stream stays aligned.
                if (type == 7)
                {
                    byte[] collation = new byte[newValueLength];
                    reader.readBytes(collation, 0, newValueLength);
                    session.setPendingBytes(collation);
                    try
                    {
                        session.applyCollation(collation);
                    }
                    catch (SQLException ex)
                    {
                        pendingException = ex;
                    }
                    newValue = "";
                }
                else if (type == 3)
                {
                    // Type 3 carries a charset name, handed to the channel. A failure to set it is
                    // kept in pendingException, like the collation case.
                    newValue = reader.readString(newValueLength * 2);
                    // Replace iso_1 with Cp1252.
                    if (newValue.equalsIgnoreCase("iso_1"))
                    {
                        newValue = "Cp1252";
                    }
                    try
                    {
                        session.setCharsetByName(newValue);
                    }
                    catch (SQLException ex)
                    {
                        pendingException = ex;
                    }
                }
                else
                {
                    newValue = reader.readString(newValueLength * 2);
                }

                // The old value is skipped, with the same byte or UCS-2 counting as its new value.
                byte oldValueLength = reader.readByte();

                if (type == 7)
                {
                    reader.skip(oldValueLength);
                }
                else
                {
                    reader.skip(oldValueLength * 2);
                }

                // Type 1 updates the channel's catalog, and type 4 its packet size, parsed from
                // the decimal string (for example "4096" gives 4096).
                if (type == 1)
                {
                    session.setCatalog(newValue);
                }
                else if (type == 4)
                {
                    session.setPacketSize(Integer.valueOf(newValue));
                }
            }
        }
    }

    /**
     Opens a new channel to the server named by a routing token and logs in.
     */
    public void reconnect(String redirServerName, int redirPortNumber, WarningChain warnings) throws SQLException
    {
        // Builds a new connection to the server named by a routing token, using the original
        // connection's properties, then logs in over it with the given warning chain.
        BaseConnectionProperties props = session.connection.implConnection.connectProps;

        String propValue;
        int svrSockRcvBuf = 0;
        // replyBufferSize becomes the socket receive buffer size. An absent or unparsable value
        // leaves 0.
        propValue = props.get("replyBufferSize");
        if (propValue != null)
        {
            try
            {
                svrSockRcvBuf = Integer.parseInt(propValue);
            }
            catch (Exception e)
            {
            }
        }

        // packetSize is given in 512-byte units. 0 stays 0, and 1 to 63 are multiplied (8 gives
        // 4096). -1, values above 63 and unparsable text all keep the default of 32767.
        int defaultPacketSize = 32767;
        String packetSizeValue = props.get("packetSize");
        int requestedPacketSize = defaultPacketSize;

        if (packetSizeValue != null)
        {
            try
            {
                int parsed = Integer.parseInt(packetSizeValue);

                if (parsed != -1 && parsed <= 63)
                {
                    if (parsed == 0)
                    {
                        requestedPacketSize = 0;
                    }
                    else
                    {
                        requestedPacketSize = parsed * 512;
                    }
                }
                else
                {
                    requestedPacketSize = defaultPacketSize;
                }
            }
            catch (Exception e)
            {
            }
        }

        // create a new physical connection
        int longDataCacheSize = session.connection.getLongDataCacheSize();
        // The new channel replaces this object's session, so the writer and reader below must come
        // from it before the login is built. It takes the user name, as the first login's does.
        session = new TdsChannel(
                redirServerName,
                Integer.toString(redirPortNumber),
                props.hasUser() ? new String(props.getUserChars()) : null,
                props.get("authenticationMethod"),
                props.get("encryptionMethod"),
                svrSockRcvBuf,
                requestedPacketSize,
                longDataCacheSize,
                props.get("codePageOverride"),
                props,
                session.connection.implConnection.warnings,
                session.connection.implConnection.exceptions,
                session.connection);

        // From here on, this object reads and writes through the redirected channel. The old
        // reader and writer are no longer referenced by this object.
        writer = session.getWriter();
        reader = session.createReader();

        if (session.fedAuthRequired)
        {
            session.closeRequested = true;
        }

        // The program name, process id and workstation id are read under the names the
        // properties are declared with (programName, hostProcess, WSID), as the first login does.
        LoginPacket login = new LoginPacket(
                session,
                reader,
                writer,
                warnings,
                session.getUsername(),
                props.get("databaseName"),
                props.get("programName"),
                props.get("hostProcess"),
                props.get("netAddress"),
                props.get("WSID"),
                props);

        // The login runs through the LoginPacket's onStatement with no statement attached.
        login.onStatement(null);
    }

    /**
     Decodes the token data for a done message.

     @return <b>true</b> if token processing should continue.
     */
    final boolean readDone(byte tokenType) throws SQLException
    {
        boolean rtnResult;

        try
        {
            // A DONE body is a status word, a current-command word, then a count: 8 bytes above
            // TDS version 2 and 4 before. Every branch below consumes that count, even when it is
            // ignored, to keep the reader aligned.
            int status = reader.readUnsignedShort();
            int curCmd = reader.readUnsignedShort();

            // Status bit 0x20 is tested first and takes precedence. It detaches the statement from
            // the channel, skips the count, and lets token processing continue.
            if ( (status & 0x20) != 0)
            {
                session.setStatement(null);

                if (session.getTdsVersion() > 2)
                {
                    reader.readLong();
                }
                else
                {
                    reader.readInt();
                }

                rtnResult = true;
            }
            else if ( (status & 0x02) != 0 && pendingException == null)
            {
                // Bit 0x02 with no earlier error: when no statement is attached, error 7007
                // (SQLSTATE 08006) is chained with the command number as its argument. The count
                // is skipped and processing continues.
                if (session.getStatement() == null)
                {
                    String[] cancelMsgParams =
                    {
                        Integer.toString(curCmd)
                    };

                    pendingException = session.exceptions.chain(pendingException, 1, 7007, cancelMsgParams, "08006");
                }

                if (session.getTdsVersion() > 2)
                {
                    reader.readLong();
                }
                else
                {
                    reader.readInt();
                }

                rtnResult = true;
            }
            else if ( (status & 0x10) != 0 && curCmd != 193 && curCmd != 224)
            {
                // Bit 0x10 with a command other than 193 or 224 means the count matters, and the
                // phase decides what happens to it. In phase 2 the whole token is pushed back
                // (curCmd, then status, then tag, so they come out tag first) and false stops
                // dispatch. Phase 1 keeps the count and returns false so readResults sees it.
                // Phase 5 keeps it and continues. Other phases drop it.
                if (phase == 2)
                {
                    // Push the token back for later processing.
                    reader.unreadShort(curCmd);
                    reader.unreadShort(status);
                    reader.unreadByte(tokenType);
                    rtnResult = false;
                }
                else if (phase == 1)
                {
                    resultState = 3;

                    if (session.getTdsVersion() > 2)
                    {
                        rowCount = (int) reader.readLong();
                    }
                    else
                    {
                        rowCount = reader.readInt();
                    }

                    rtnResult = false;
                }
                else if (phase == 5)
                {
                    resultState = 3;

                    if (session.getTdsVersion() > 2)
                    {
                        rowCount = (int) reader.readLong();
                    }
                    else
                    {
                        rowCount = reader.readInt();
                    }

                    rtnResult = true;
                }
                else
                {
                    if (session.getTdsVersion() > 2)
                    {
                        reader.readLong();
                    }
                    else
                    {
                        reader.readInt();
                    }

                    rtnResult = true;
                }
            }
            else if (curCmd != 193 && curCmd != 224)
            {
                // Without bit 0x10, only commands 198, 216, 199, 222, 223 and 253 are treated as
                // counted. They follow the same phase rules as above, and every other command just
                // skips the count.
                if (curCmd != 198 && curCmd != 216 && curCmd != 199 && curCmd != 222 && curCmd != 223 && curCmd != 253)
                {
                    if (session.getTdsVersion() > 2)
                    {
                        reader.readLong();
                    }
                    else
                    {
                        reader.readInt();
                    }

                    rtnResult = true;
                }
                else
                {
                    int oldRowCount = rowCount;
                    if (phase == 2)
                    {
                        reader.unreadShort(curCmd);
                        reader.unreadShort(status);
                        reader.unreadByte(tokenType);
                        rtnResult = false;
                    }
                    else if (phase == 1)
                    {
                        resultState = 3;

                        if (session.getTdsVersion() > 2)
                        {
                            rowCount = (int) reader.readLong();
                        }
                        else
                        {
                            rowCount = reader.readInt();
                        }

                        // SET FMTONLY ON reports -1.
                        if ( ((SQLServerImplConnection)session.connection.implConnection).isFmtOnly() && curCmd != 253 && rowCount == -1)
                        {
                            rowCount = 0;
                        }

                        // In FMTONLY mode a count below 1 does not overwrite an earlier real
                        // count. With oldRowCount 5 and a new count of 0, rowCount stays 5; with
                        // oldRowCount -1 the 0 is kept.
                        if ( ((SQLServerImplConnection)session.connection.implConnection).isFmtOnly() && (rowCount < 1) && (oldRowCount != -1))
                        {
                            rowCount = oldRowCount;
                        }

                        rtnResult = false;
                    }
                    else if (phase == 5)
                    {
                        resultState = 3;

                        if (session.getTdsVersion() > 2)
                        {
                            rowCount = (int) reader.readLong();
                        }
                        else
                        {
                            rowCount = reader.readInt();
                        }

                        // SET FMTONLY ON reports -1.
                        if ( ((SQLServerImplConnection)session.connection.implConnection).isFmtOnly() && curCmd != 253 && rowCount == -1)
                        {
                            rowCount = 0;
                        }

                        if ( ((SQLServerImplConnection)session.connection.implConnection).isFmtOnly() && (rowCount < 1) && (oldRowCount != -1))
                        {
                            rowCount = oldRowCount;
                        }

                        rtnResult = true;
                    }
                    else
                    {
                        if (session.getTdsVersion() > 2)
                        {
                            reader.readLong();
                        }
                        else
                        {
                            reader.readInt();
                        }

                        rtnResult = true;
                    }
                }
            }
            else
            {
                // Commands 193 and 224 never yield a count. In phase 1, once a result set's
                // metadata has been read (resultState 2), false hands that result set back to the
                // caller; everywhere else processing continues.
                if (session.getTdsVersion() > 2)
                {
                    reader.readLong();
                }
                else
                {
                    reader.readInt();
                }

                if (phase == 1 && resultState == 2)
                {
                    rtnResult = false;
                }
                else
                {
                    rtnResult = true;
                }
            }
        }
        catch (DriverException ex)
        {
            throw session.exceptions.wrapException(ex);
        }

        return rtnResult;
    }

    /**  Reads a column value from the Tds data stream or from decrypted bytes */
    void readValue(int jdbcType, Object valueHolder, byte tdsType, CharsetCodec charsetCodec,
            int precision, int scale, boolean parameter, int valueLen, boolean input,
            byte[] cryptValue, int jdbcServerType, boolean isEncrypted) throws SQLException
    {
        // Decodes one value of tdsType into valueHolder, which is a ParameterValue when input is
        // true and a BaseData otherwise. With isEncrypted, the value's bytes come from cryptValue
        // and its length replaces any length prefix. With parameter set, no length prefix is read
        // and valueLen is used instead.
        try
        {
            BaseData value;
            // value is the BaseData whose decodeByte, decodeShort, decodeInt and decodeLong
            // helpers turn cryptValue bytes into numbers in the encrypted branches. For parameters
            // it is the parameter's data.
            if (input)
            {
                value = ((ParameterValue) valueHolder).getData();
            }
            else
            {
                value = (BaseData) valueHolder;
            }

            int dataLen = valueLen;
            // A null cryptValue becomes -1 through lengthOf, and the tests below treat -1 as SQL
            // NULL.
            if (isEncrypted)
            {
                dataLen = lengthOf(cryptValue);
            }

            switch (tdsType)
            {
                // -91 (varbinary) and -83 (binary): a 2-byte length where 0xFFFF means NULL. Fixed
                // binary is zero-padded to the precision, so 3 bytes read for binary(5) give a
                // 5-byte array with two trailing zeros.
                case -91:
                case -83:
                {
                    if (!parameter)
                    {
                        dataLen = reader.readUnsignedShort();
                    }

                    // (short) 65535 is -1, so the cast catches the unsigned NULL marker. A
                    // parameter read from the stream bypasses the test and always takes a value.
                    if (parameter && !isEncrypted || (short) dataLen != -1)
                    {
                        byte[] readRes;
                        if (tdsType == -83)
                        {
                            byte[] byteExpansion = new byte[precision];
                            copyBytes(isEncrypted, cryptValue, byteExpansion, dataLen, 0, 0);

                            // Pad to the precision
                            for (long i = byteExpansion.length - dataLen; i > 0; i--)
                            {
                                byteExpansion[(int) (dataLen + i) - 1] = (byte) 0;
                            }
                            readRes = byteExpansion;
                        }
                        else
                        {
                            readRes = new byte[dataLen];
                            copyBytes(isEncrypted, cryptValue, readRes, dataLen, 0, 0);
                        }
                        if (input)
                        {
                            ((ParameterValue) valueHolder).setBytes(readRes);
                            break;
                        }
                        ((BaseData) valueHolder).setBytes(readRes);
                        break;
                    }
                    setNullValue(input, valueHolder, 2);
                    break;
                }
                // -89 (varchar) and -81 (char) are decoded with the column's own codec. The
                // reader's codec is swapped in for this one read and set back to the channel's
                // UCS-2 codec afterwards, so later columns decode correctly.
                case -89:
                case -81:
                {
                    if (!parameter)
                    {
                        dataLen = reader.readUnsignedShort();
                    }

                    if (parameter && !isEncrypted || (short) dataLen != -1)
                    {
                        String readString;
                        if (isEncrypted)
                        {
                            readString = charsetCodec.decode(cryptValue, 0, dataLen);
                        }
                        else
                        {
                            reader.codec = charsetCodec;
                            readString = reader.readString(dataLen);

                            // Restore the codec for the other columns.
                            reader.codec = session.ucs2Charset;
                        }
                        // Blank pad char values to the precision
                        if (tdsType == -81 && precision > dataLen)
                        {
                            // The pad counts bytes against the precision. A 3-byte value for
                            // char(5) gains 2 blanks, giving "abc  ".
                            int padByteCount = precision - dataLen;
                            StringBuilder sb = new StringBuilder(padByteCount);
                            while (padByteCount > 0)
                            {
                                sb.append(' ');
                                padByteCount--;
                            }
                            readString = readString.concat(sb.toString());
                        }
                        if (input)
                        {
                            ((ParameterValue) valueHolder).setString(readString);
                            break;
                        }
                        ((BaseData) valueHolder).setString(readString);
                        break;
                    }
                    setNullValue(input, valueHolder, 10);
                    break;
                }
                // -25 (nvarchar) and -17 (nchar) are UCS-2. They are decoded by the reader's
                // current codec, or by the channel's UCS-2 codec for encrypted bytes, and get no
                // padding.
                case -25:
                case -17:
                {
                    if (!parameter)
                    {
                        dataLen = reader.readUnsignedShort();
                    }

                    if (parameter && !isEncrypted || (short) dataLen != -1)
                    {
                        String valueString;
                        if (isEncrypted)
                        {
                            valueString = session.ucs2Charset.decode(cryptValue, 0, dataLen);
                        }
                        else
                        {
                            valueString = reader.readString(dataLen);
                        }

                        if (input)
                        {
                            ((ParameterValue) valueHolder).setString(valueString);
                            break;
                        }
                        ((BaseData) valueHolder).setString(valueString);
                        break;
                    }
                    setNullValue(input, valueHolder, 10);
                    break;
                }
                // 36 (uniqueidentifier) has a 1-byte length, where 0 means NULL. The bytes are
                // kept raw under type code 101 and converted by the holder.
                case 36:
                {
                    if (!parameter)
                    {
                        dataLen = reader.readUnsignedByte();
                    }

                    if (dataLen > 0)
                    {
                        byte[] accum = new byte[dataLen];
                        copyBytes(isEncrypted, cryptValue, accum, dataLen, 0, 0);

                        if (input)
                        {
                            ((ParameterValue) valueHolder).setBinary(accum, 101);
                            break;
                        }
                        ((BaseData) valueHolder).setBinary(accum, 101);
                        break;
                    }
                    setNullValue(input, valueHolder, 101);
                    break;
                }
                // 38 is the sized integer: its 1-byte length picks the width. 1 is an unsigned
                // tinyint, 2 a smallint, 4 an int and 8 a bigint. Any other length, including 0,
                // is NULL.
                case 38:
                {
                    // Unlike most cases, the length byte is read whenever the value is not
                    // encrypted, parameters included.
                    if (!isEncrypted)
                    {
                        dataLen = reader.readUnsignedByte();
                    }

                    switch (dataLen)
                    {
                        case 1:
                        {
                            short byteValue;
                            if (isEncrypted)
                            {
                                byteValue = value.decodeByte(cryptValue);
                            }
                            else
                            {
                                byteValue = reader.readUnsignedByte();
                            }
                            setSmallValue(input, valueHolder, byteValue);
                            break;
                        }
                        case 2:
                        {
                            short shortValue;
                            if (isEncrypted)
                            {
                                shortValue = value.decodeShort(cryptValue);
                            }
                            else
                            {
                                shortValue = reader.readShort();
                            }
                            setSmallValue(input, valueHolder, shortValue);
                            break;
                        }
                        case 4:
                        {
                            int intValue;
                            if (isEncrypted)
                            {
                                intValue = value.decodeInt(cryptValue);
                            }
                            else
                            {
                                intValue = reader.readInt();
                            }
                            setSmallValue(input, valueHolder, intValue);
                            break;
                        }
                        case 8:
                        {
                            long longValue;
                            if (isEncrypted)
                            {
                                longValue = value.decodeLong(cryptValue);
                            }
                            else
                            {
                                longValue = reader.readLong();
                            }
                            if (input)
                            {
                                ((ParameterValue) valueHolder).setLong(longValue);
                                break;
                            }
                            ((BaseData) valueHolder).setLong(longValue);
                            break;
                        }
                        default:
                            if (input)
                            {
                                ((ParameterValue) valueHolder).setNull(4);
                                break;
                            }
                            ((BaseData) valueHolder).clear();
                            break;
                    }
                    break;
                }
                // 40 (date): above TDS version 3 it is 1-byte-length raw bytes, with 0 meaning
                // NULL. Otherwise it is a UCS-2 string with a 2-byte length, stored as a temporal
                // string under code 207.
                case 40:
                {
                    if (session.getTdsVersion() > 3)
                    {
                        if (!parameter)
                        {
                            dataLen = reader.readUnsignedByte();
                        }

                        if (dataLen > 0)
                        {
                            byte[] accum = new byte[dataLen];
                            copyBytes(isEncrypted, cryptValue, accum, dataLen, 0, 0);
                            if (input)
                            {
                                ((ParameterValue) valueHolder).setTemporal(accum, dataLen, 0, false, 112);
                                break;
                            }
                            ((BaseData) valueHolder).setTemporal(accum, dataLen, 0, false, 112);
                            break;
                        }
                        setNullValue(input, valueHolder, 112);
                        break;
                    }

                    if (!parameter)
                    {
                        dataLen = reader.readUnsignedShort();
                    }

                    if (parameter && !isEncrypted || (short) dataLen != -1)
                    {
                        String temporal;
                        if (isEncrypted)
                        {
                            temporal = session.ucs2Charset.decode(cryptValue, 0, dataLen);
                        }
                        else
                        {
                            temporal = reader.readString(dataLen);
                        }
                        if (input)
                        {
                            ((ParameterValue) valueHolder).setTemporalString(temporal, false, 207);
                            break;
                        }
                        ((BaseData) valueHolder).setTemporalString(temporal, false, 207);
                        break;
                    }
                    setNullValue(input, valueHolder, 207);
                    break;
                }
                // 41 (time) follows the same two layouts as date. The flag passed to the holder is
                // the inverse of fetchTimeAsTime.
                case 41:
                {
                    if (session.getTdsVersion() > 3)
                    {
                        if (!parameter)
                        {
                            dataLen = reader.readUnsignedByte();
                        }

                        if (dataLen > 0)
                        {
                            byte[] accum = new byte[dataLen];
                            copyBytes(isEncrypted, cryptValue, accum, dataLen, 0, 0);
                            // Encrypted temporal values use scale 7 instead of the column's
                            // metadata scale.
                            if (isEncrypted)
                            {
                                scale = 7;
                            }
                            if (input)
                            {
                                ((ParameterValue) valueHolder).setTemporal(accum, dataLen, scale, !((SQLServerImplConnection)session.connection.implConnection).fetchTimeAsTime, 113);
                                break;
                            }
                            ((BaseData) valueHolder).setTemporal(accum, dataLen, scale, !((SQLServerImplConnection)session.connection.implConnection).fetchTimeAsTime, 113);
                            break;
                        }
                        setNullValue(input, valueHolder, 113);
                        break;
                    }

                    if (!parameter)
                    {
                        dataLen = reader.readUnsignedShort();
                    }

                    if (parameter && !isEncrypted || (short) dataLen != -1)
                    {
                        String temporal;
                        if (isEncrypted)
                        {
                            temporal = session.ucs2Charset.decode(cryptValue, 0, dataLen);
                        }
                        else
                        {
                            temporal = reader.readString(dataLen);
                        }
                        if (input)
                        {
                            ((ParameterValue) valueHolder).setTemporalString(temporal, !((SQLServerImplConnection)session.connection.implConnection).fetchTimeAsTime, 208);
                            break;
                        }
                        ((BaseData) valueHolder).setTemporalString(temporal, !((SQLServerImplConnection)session.connection.implConnection).fetchTimeAsTime, 208);
                        break;
                    }
                    setNullValue(input, valueHolder, 208);
                    break;
                }
                // 42 (datetime2) uses the same layouts, always passing true for the flag. The raw
                // form uses code 114 and the string form code 209.
                case 42:
                {
                    if (session.getTdsVersion() > 3)
                    {
                        if (!parameter)
                        {
                            dataLen = reader.readUnsignedByte();
                        }

                        if (dataLen > 0)
                        {
                            byte[] accum = new byte[dataLen];
                            copyBytes(isEncrypted, cryptValue, accum, dataLen, 0, 0);
                            if (isEncrypted)
                            {
                                scale = 7;
                            }
                            if (input)
                            {
                                ((ParameterValue) valueHolder).setTemporal(accum, dataLen, scale, true, 114);
                                break;
                            }
                            ((BaseData) valueHolder).setTemporal(accum, dataLen, scale, true, 114);
                            break;
                        }
                        setNullValue(input, valueHolder, 114);
                        break;
                    }

                    if (!parameter)
                    {
                        dataLen = reader.readUnsignedShort();
                    }

                    if (parameter && !isEncrypted || (short) dataLen != -1)
                    {
                        String temporal;
                        if (isEncrypted)
                        {
                            temporal = session.ucs2Charset.decode(cryptValue, 0, dataLen);
                        }
                        else
                        {
                            temporal = reader.readString(dataLen);
                        }
                        if (input)
                        {
                            ((ParameterValue) valueHolder).setTemporalString(temporal, true, 209);
                            break;
                        }
                        ((BaseData) valueHolder).setTemporalString(temporal, true, 209);
                        break;
                    }
                    setNullValue(input, valueHolder, 209);
                    break;
                }
                // 43 (datetimeoffset) uses the same layouts. The flag comes from
                // fetchDatetimeOffsetAsTimestamp.
                case 43:
                {
                    if (session.getTdsVersion() > 3)
                    {
                        if (!parameter)
                        {
                            dataLen = reader.readUnsignedByte();
                        }

                        if (dataLen > 0)
                        {
                            byte[] accum = new byte[dataLen];
                            copyBytes(isEncrypted, cryptValue, accum, dataLen, 0, 0);
                            if (isEncrypted)
                            {
                                scale = 7;
                            }
                            boolean forceString = ((SQLServerImplConnection)session.connection.implConnection).fetchDatetimeOffsetAsTimestamp;
                            if (input)
                            {
                                ((ParameterValue) valueHolder).setTemporal(accum, dataLen, scale, forceString, 115);
                                break;
                            }
                            ((BaseData) valueHolder).setTemporal(accum, dataLen, scale, forceString, 115);
                            break;
                        }
                        setNullValue(input, valueHolder, 115);
                        break;
                    }

                    if (!parameter)
                    {
                        dataLen = reader.readUnsignedShort();
                    }

                    if (parameter && !isEncrypted || (short) dataLen != -1)
                    {
                        String temporal;
                        if (isEncrypted)
                        {
                            temporal = session.ucs2Charset.decode(cryptValue, 0, dataLen);
                        }
                        else
                        {
                            temporal = reader.readString(dataLen);
                        }
                        boolean forceString = ((SQLServerImplConnection)session.connection.implConnection).fetchDatetimeOffsetAsTimestamp;
                        if (input)
                        {
                            ((ParameterValue) valueHolder).setTemporalString(temporal, forceString, 210);
                            break;
                        }
                        ((BaseData) valueHolder).setTemporalString(temporal, forceString, 210);
                        break;
                    }
                    setNullValue(input, valueHolder, 210);
                    break;
                }
                // 48 (tinyint) is one unsigned byte, so 0xFF reads as 255 and is stored as an int.
                case 48:
                {
                    short byteValue;
                    if (isEncrypted)
                    {
                        byteValue = value.decodeByte(cryptValue);
                    }
                    else
                    {
                        byteValue = reader.readUnsignedByte();
                    }
                    setSmallValue(input, valueHolder, byteValue);
                    break;
                }
                // 50 (bit) is read as one signed byte and stored with setByte.
                case 50:
                    readTinyIntValue(value, input, valueHolder, isEncrypted, cryptValue);
                    break;

                case 52:
                {
                    short shortValue;
                    if (isEncrypted)
                    {
                        shortValue = value.decodeShort(cryptValue);
                    }
                    else
                    {
                        shortValue = reader.readShort();
                    }
                    setSmallValue(input, valueHolder, shortValue);
                    break;
                }
                case 56:
                {
                    int intValue;
                    if (isEncrypted)
                    {
                        intValue = value.decodeInt(cryptValue);
                    }
                    else
                    {
                        intValue = reader.readInt();
                    }
                    setSmallValue(input, valueHolder, intValue);
                    break;
                }
                // 58 (smalldatetime) is 4 raw bytes stored under code 103. It has no length
                // prefix, so it is never NULL here.
                case 58:
                {
                    byte[] accum = new byte[4];
                    copyBytes(isEncrypted, cryptValue, accum, 4, 0, 0);
                    if (input)
                    {
                        ((ParameterValue) valueHolder).setBinary(accum, 103);
                        break;
                    }
                    ((BaseData) valueHolder).setBinary(accum, 103);
                    break;
                }
                case 59:
                    readFloatValue(value, input, valueHolder, isEncrypted, cryptValue);
                    break;

                // 60 (money) is two 4-byte halves, high first. ScaledDecimal combines them with
                // the scale, which applyColumnType sets to 4 for money.
                case 60:
                {
                    int hiInt;
                    int lowInt;
                    if (isEncrypted)
                    {
                        hiInt = value.decodeInt(cryptValue);
                        lowInt = value.decodeIntAt(cryptValue, 4);
                    }
                    else
                    {
                        hiInt = reader.readInt();
                        lowInt = reader.readInt();
                    }
                    if (input)
                    {
                        ((ParameterValue) valueHolder).setScaledDecimal(new ScaledDecimal(hiInt, lowInt, scale));
                        break;
                    }
                    ((BaseData) valueHolder).setScaledDecimal(new ScaledDecimal(hiInt, lowInt, scale));
                    break;
                }
                // 61 (datetime) is 8 raw bytes under code 102.
                case 61:
                {
                    byte[] accum = new byte[8];
                    copyBytes(isEncrypted, cryptValue, accum, 8, 0, 0);
                    if (input)
                    {
                        ((ParameterValue) valueHolder).setBinary(accum, 102);
                        break;
                    }
                    ((BaseData) valueHolder).setBinary(accum, 102);
                    break;
                }
                case 62:
                    readDoubleValue(value, input, valueHolder, isEncrypted, cryptValue);
                    break;

                // 98 (sql_variant): a 4-byte total length, where 0 means NULL, then a base type
                // byte and a property byte count. The inner value is read by a recursive readValue
                // call with parameter true and a length equal to the total minus 2 minus the
                // property bytes; a variant int (56) of total 6 with 0 property bytes has a 4-byte
                // value.
                case 98:
                {
                    int variantLen = reader.readInt();
                    // Handle NULL value
                    if (variantLen == 0)
                    {
                        setNullValue(input, valueHolder, 10); // an output parameter's holder is a ParameterValue
                        break;
                    }

                    // A 5-byte scratch buffer receives the collation of a string base type. It is
                    // used only to pick the codec.
                    byte[] property = scratchBuffer(5);

                    CharsetCodec newCodec = null;

                    int tmpVariantlen = 0;
                    short pscale = 0;

                    // Read SQLVariant base type
                    byte tdsVarType = reader.readByte();

                    short numbprops = reader.readUnsignedByte();

                    switch (tdsVarType)
                    {
                        // Binary base types carry a 2-byte maximum length. It is passed as the
                        // inner call's precision, so binary values are padded to it.
                        case -91:
                        case -83:
                        case 37:
                        case 45:
                        {
                            tmpVariantlen = reader.readUnsignedShort();
                            break;
                        }
                        // String base types carry a 5-byte collation, which picks the codec, and a
                        // 2-byte maximum length that is read and dropped.
                        case -89:
                        case -81:
                        case -25:
                        case -17:
                        case 39:
                        case 47:
                        {
                            reader.readBytes(property, 0, 5);
                            newCodec = session.getCharset(session.getCodePage(property));
                            reader.readUnsignedShort();
                            break;
                        }
                        // These base types are not expected inside a variant. UtilDebug.check only
                        // reports the case, and no properties are read.
                        case -15:
                        case 34:
                        case 35:
                        case 38:
                        case 55:
                        case 63:
                        case 98:
                        case 99:
                        case 104:
                        case 109:
                        case 110:
                        case 111:
                            UtilDebug.check("Unexpected sql_variant type.", false);
                            break;
                        case 36:
                        case 40:
                        case 48:
                        case 50:
                        case 52:
                        case 56:
                        case 58:
                        case 59:
                        case 60:
                        case 61:
                        case 62:
                        case 122:
                        case 127:
                            UtilDebug.check("Unexpected sql_variant property", numbprops == 0);
                            break;
                        // Time-based base types carry one scale byte, which becomes the inner
                        // call's scale.
                        case 41:
                        case 42:
                        case 43:
                            pscale = reader.readUnsignedByte();
                            break;
                        // Decimal and numeric carry a precision byte and a scale byte.
                        case 106:
                        case 108:
                            tmpVariantlen = reader.readUnsignedByte();
                            pscale = reader.readUnsignedByte();
                            break;
                        default:
                            break;
                    }
                    // Read the value with the base type.
                    readValue(jdbcType, valueHolder, tdsVarType, newCodec, tmpVariantlen,
                            pscale, true,
                            variantLen - (2 + numbprops), input, cryptValue, jdbcServerType, isEncrypted); // the same holder

                    break;
                }
                // 104 (bitn) has a signed length byte. Greater than 0 means one value byte
                // follows; 0 means NULL.
                case 104:
                {
                    if (!isEncrypted)
                    {
                        dataLen = reader.readByte();
                    }

                    if (dataLen > 0)
                    {
                        readTinyIntValue(value, input, valueHolder, isEncrypted, cryptValue);
                        break;
                    }
                    setNullValue(input, valueHolder, 1);
                    break;
                }
                // 106 (decimal) and 108 (numeric): the 1-byte length includes a sign byte, where 0
                // means negative, followed by a little-endian magnitude. The magnitude becomes a
                // string through formatDecimal, a BigDecimal above precision 18, or else a
                // ScaledDecimal.
                case 106:
                case 108:
                {
                    if (!parameter)
                    {
                        dataLen = reader.readUnsignedByte();
                    }

                    if (parameter && !isEncrypted || dataLen > 0)
                    {
                        short sign;
                        // For encrypted bytes the sign is the first byte of cryptValue, so the
                        // magnitude is copied from offset 1.
                        if (isEncrypted && cryptValue != null)
                        {
                            sign = cryptValue[0];
                        }
                        else
                        {
                            sign = reader.readUnsignedByte();
                        }

                        dataLen--;
                        // The magnitude goes into a shared scratch buffer of that length, so it is
                        // converted before another value of the same size is read.
                        byte[] accum = scratchBuffer(dataLen);

                        copyBytes(isEncrypted, cryptValue, accum, dataLen, 1, 0);

                        // jdbcType 10 asks for text, produced by formatDecimal without building a
                        // number object.
                        if (jdbcType == 10)
                        {
                            ((BaseData) valueHolder).setString(formatDecimal(accum, dataLen, sign, scale));
                            break;
                        }

                        if (precision > 18)
                        {
                            // Reverse the little-endian magnitude for BigInteger
                            int hlen = dataLen / 2 - 1;
                            // For a 16-byte magnitude hlen is 7, so bytes 0..7 swap with 15..8; an
                            // odd length leaves the middle byte in place. The swap mutates the
                            // scratch buffer itself.
                            int last = dataLen - 1;
                            for (int i = hlen; i >= 0; i--)
                            {
                                byte swap = accum[last - i];
                                accum[last - i] = accum[i];
                                accum[i] = swap;
                            }

                            // BigInteger takes a big-endian magnitude plus a separate signum, so
                            // sign 0 maps to -1. For example, the magnitude 0x30 0x39 is 12345,
                            // and with scale 2 and sign 0 it becomes -123.45.
                            BigInteger biginteger = new BigInteger(sign == 0 ? -1 : 1, accum);

                            if (input)
                            {
                                ((ParameterValue) valueHolder).setBigDecimal(new BigDecimal(biginteger, scale));
                                break;
                            }
                            ((BaseData) valueHolder).setBigDecimal(new BigDecimal(biginteger, scale));
                            break;
                        }

                        if (input)
                        {
                            ((ParameterValue) valueHolder).setScaledDecimal(new ScaledDecimal(accum, sign == 0 ? -1 : 1, scale));
                            break;
                        }
                        // For result columns, an existing ScaledDecimal in the holder is refilled
                        // instead of allocating a new one per row.
                        Object single = ((BaseData) valueHolder).getValue();
                        if (single instanceof ScaledDecimal)
                        {
                            ((ScaledDecimal) single).set(accum, sign == 0 ? -1 : 1, scale);
                            break;
                        }
                        ((BaseData) valueHolder).setScaledDecimal(new ScaledDecimal(accum, sign == 0 ? -1 : 1, scale));
                        break;
                    }

                    if (input)
                    {
                        ((ParameterValue) valueHolder).setNull(8);
                        break;
                    }
                    ((BaseData) valueHolder).clear();
                    break;
                }
                // 109 (float, nullable form): length 4 is a real, 8 a double, and any other length
                // is NULL.
                case 109:
                {
                    if (!isEncrypted)
                    {
                        dataLen = reader.readUnsignedByte();
                    }

                    if (dataLen == 4)
                    {
                        readFloatValue(value, input, valueHolder, isEncrypted, cryptValue);
                        break;
                    }
                    if (dataLen == 8)
                    {
                        readDoubleValue(value, input, valueHolder, isEncrypted, cryptValue);
                        break;
                    }
                    if (input)
                    {
                        ((ParameterValue) valueHolder).setNull(7);
                        break;
                    }
                    ((BaseData) valueHolder).clear();
                    break;
                }
                // 110 (money, nullable form): length 8 is two 4-byte halves, high first. Any other
                // positive length goes to ScaledDecimal as raw bytes, and 0 is NULL under code 21.
                case 110:
                {
                    if (!isEncrypted)
                    {
                        dataLen = reader.readUnsignedByte();
                    }

                    if (dataLen > 0)
                    {
                        if (dataLen == 8)
                        {
                            int hiInt;
                            int lowInt;
                            if (isEncrypted)
                            {
                                hiInt = value.decodeInt(cryptValue);
                                lowInt = value.decodeIntAt(cryptValue, 4);
                            }
                            else
                            {
                                hiInt = reader.readInt();
                                lowInt = reader.readInt();
                            }

                            if (input)
                            {
                                ((ParameterValue) valueHolder).setScaledDecimal(new ScaledDecimal(hiInt, lowInt, scale));
                                break;
                            }
                            ((BaseData) valueHolder).setScaledDecimal(new ScaledDecimal(hiInt, lowInt, scale));
                            break;
                        }

                        // The raw-bytes path covers the 4-byte smallmoney form, with the bytes
                        // handed to ScaledDecimal together with the scale.
                        byte[] accum = scratchBuffer(dataLen);
                        copyBytes(isEncrypted, cryptValue, accum, dataLen, 0, 0);

                        if (input)
                        {
                            ((ParameterValue) valueHolder).setScaledDecimal(new ScaledDecimal(accum, scale));
                            break;
                        }
                        ((BaseData) valueHolder).setScaledDecimal(new ScaledDecimal(accum, scale));
                        break;
                    }
                    setNullValue(input, valueHolder, 21);
                    break;
                }
                // 111 (datetime, nullable form): 4 bytes are stored under code 103 and 8 bytes
                // under 102. 0 is NULL.
                case 111:
                {
                    if (!isEncrypted)
                    {
                        dataLen = reader.readUnsignedByte();
                    }

                    if (dataLen > 0)
                    {
                        byte[] accum = new byte[dataLen];
                        copyBytes(isEncrypted, cryptValue, accum, dataLen, 0, 0);

                        if (dataLen == 4)
                        {
                            if (input)
                            {
                                ((ParameterValue) valueHolder).setBinary(accum, 103);
                                break;
                            }
                            ((BaseData) valueHolder).setBinary(accum, 103);
                            break;
                        }
                        if (input)
                        {
                            ((ParameterValue) valueHolder).setBinary(accum, 102);
                            break;
                        }
                        ((BaseData) valueHolder).setBinary(accum, 102);
                        break;
                    }
                    if (input)
                    {
                        ((ParameterValue) valueHolder).setNull(102);
                        break;
                    }
                    ((BaseData) valueHolder).clear();
                    break;
                }
                // 122 (smallmoney) is 4 bytes with no prefix. The magnitude is handed to
                // ScaledDecimal with the column's scale of 4.
                case 122:
                {
                    byte[] accum = scratchBuffer(4);
                    // Source offset 4 applies only to encrypted bytes, where the value is taken
                    // from offset 4 of cryptValue. From the stream, the next 4 bytes are read.
                    copyBytes(isEncrypted, cryptValue, accum, 4, 4, 0);

                    if (input)
                    {
                        ((ParameterValue) valueHolder).setScaledDecimal(new ScaledDecimal(accum, scale));
                        break;
                    }
                    ((BaseData) valueHolder).setScaledDecimal(new ScaledDecimal(accum, scale));
                    break;
                }
                // 127 (bigint) is 8 bytes, with no length prefix.
                case 127:
                {
                    long longValue;
                    if (isEncrypted)
                    {
                        longValue = value.decodeLong(cryptValue);
                    }
                    else
                    {
                        longValue = reader.readLong();
                    }
                    if (input)
                    {
                        ((ParameterValue) valueHolder).setLong(longValue);
                        break;
                    }
                    ((BaseData) valueHolder).setLong(longValue);
                    break;
                }
                // Any tag without a case fails with error 7005, SQLSTATE 08006, naming the tag
                // through typeName.
                default:
                {
                    String[] args =
                    {
                        typeName(tdsType)
                    };

                    throw session.exceptions.createException(7005, args, "08006");
                }
            }
        }
        catch (DriverException ex)
        {
            throw session.exceptions.wrapException(ex);
        }
    }

    /**
     Copies bytes either from the decrypted value or from the reader.
     */
    private void copyBytes(boolean isEncrypted, byte[] src, byte[] dst, int len, int srcOffset, int dstOffset) throws DriverException
    {
        // srcOffset applies only when copying from the array. The stream branch ignores it and
        // always reads the next len bytes into dst at dstOffset.
        if (isEncrypted)
        {
            System.arraycopy(src, srcOffset, dst, dstOffset, len);
        }
        else
        {
            reader.readBytes(dst, dstOffset, len);
        }
    }

    /**
     * Reads one signed byte. A decoded value is narrowed to byte, so 255 would become -1, matching
     * the signed stream read below.
     */
    private void readTinyIntValue(BaseData realValueHolder, boolean input, Object valueHolder, boolean isEncrypted, byte[] cryptValue) throws DriverException, SQLException
    {
        byte byteValue;
        if (isEncrypted)
        {
            byteValue = (byte) realValueHolder.decodeByte(cryptValue);
        }
        else
        {
            byteValue = reader.readByte();
        }
        if (input)
        {
            ((ParameterValue) valueHolder).setByte(byteValue);
        }
        else
        {
            ((BaseData) valueHolder).setByte(byteValue);
        }
    }

    /**
     * Encrypted floats are rebuilt from 4 decoded bytes as IEEE bits with Float.intBitsToFloat.
     * Stream floats come from readFloat.
     */
    private void readFloatValue(BaseData realValueHolder, boolean input, Object valueHolder, boolean isEncrypted, byte[] cryptValue) throws DriverException, SQLException
    {
        float floatValue;
        if (isEncrypted)
        {
            floatValue = Float.intBitsToFloat(realValueHolder.decodeInt(cryptValue));
        }
        else
        {
            floatValue = reader.readFloat();
        }
        if (input)
        {
            ((ParameterValue) valueHolder).setFloat(floatValue);
        }
        else
        {
            ((BaseData) valueHolder).setFloat(floatValue);
        }
    }

    /**
     * Encrypted doubles are rebuilt from 8 decoded bytes with Double.longBitsToDouble.
     */
    private void readDoubleValue(BaseData realValueHolder, boolean input, Object valueHolder, boolean isEncrypted, byte[] cryptValue) throws DriverException, SQLException
    {
        double doubleValue;
        if (isEncrypted)
        {
            doubleValue = Double.longBitsToDouble(realValueHolder.decodeLong(cryptValue));
        }
        else
        {
            doubleValue = reader.readDouble();
        }
        if (input)
        {
            ((ParameterValue) valueHolder).setDouble(doubleValue);
        }
        else
        {
            ((BaseData) valueHolder).setDouble(doubleValue);
        }
    }

    /**
     * Used for tinyint, smallint and int alike; each is widened to int before it is stored.
     */
    private void setSmallValue(boolean input, Object valueHolder, int smallValue) throws SQLException
    {
        if (input)
        {
            ((ParameterValue) valueHolder).setInt(smallValue);
        }
        else
        {
            ((BaseData) valueHolder).setInt(smallValue);
        }
    }

    /**
     * Passes the given type code along with the NULL, for example 2 for binary and 10 for
     * character data.
     */
    private void setNullValue(boolean input, Object valueHolder, int jdbcServerType) throws SQLException
    {
        if (input)
        {
            ((ParameterValue) valueHolder).setNull(jdbcServerType);
        }
        else
        {
            ((BaseData) valueHolder).setNull(jdbcServerType);
        }
    }

    /**
     Maps a Tds type to the value holder type code.

     @return the type code, or -1 if there is none.
     */
    final int getTypeCode(byte type, int metadataPrecision, int decodedLength)
    {
        // Maps a TDS tag to the holder type code that resolveValueHolder compares with getType().
        // A length of 65535 marks the max variants, so varchar(max) gives 18 while varchar(50)
        // gives 10. Unknown tags give -1.
        int typecode = -1;

        switch (type)
        {
        case -91:
        case -83:
            if (metadataPrecision == 65535)
            {
                typecode = 14;
                break;
            }
            typecode = 2;
            break;

        case -89:
        case -81:
        case -25:
        case -17:
            if (metadataPrecision == 65535)
            {
                typecode = 18;
                break;
            }
            typecode = 10;
            break;

        // xml depends on the connection's xmlDescribeType: -4 gives 14, -1 or 2009 give 18, and
        // any other value returns -1 directly.
        case -15:
            switch (((SQLServerImplConnection)session.connection.implConnection).xmlDescribeType)
            {
            case -4:
                typecode = 14;
                return typecode;
            case -1:
            case 2009:
                typecode = 18;
                return typecode;
            default:
                return typecode;
            }

        case 34:
            typecode = 14;
            break;

        case 35:
        case 99:
            typecode = 18;
            break;

        case 36:
            typecode = 101;
            break;

        // The sized integer maps to 5 only for length 8 (bigint). Lengths 1, 2 and 4 map to 4.
        case 38:
            if (metadataPrecision == 8)
            {
                typecode = 5;
                break;
            }
            typecode = 4;
            break;

        // Above TDS version 3 the temporal types map to the binary codes 112 to 115, otherwise to
        // the string codes 207 to 210. These are the codes readValue passes when it stores them.
        case 40:
            if (session.getTdsVersion() > 3)
            {
                typecode = 112;
                break;
            }
            typecode = 207;
            break;

        case 41:
            if (session.getTdsVersion() > 3)
            {
                typecode = 113;
                break;
            }
            typecode = 208;
            break;

        case 42:
            if (session.getTdsVersion() > 3)
            {
                typecode = 114;
                break;
            }
            typecode = 209;
            break;

        case 43:
            if (session.getTdsVersion() > 3)
            {
                typecode = 115;
                break;
            }
            typecode = 210;
            break;

        case 48:
        case 52:
        case 56:
            typecode = 4;
            break;

        case 50:
        case 104:
            typecode = 1;
            break;

        case 58:
            typecode = 103;
            break;

        case 59:
            typecode = 6;
            break;

        case 60:
        case 110:
        case 122:
            typecode = 21;
            break;

        case 61:
            typecode = 102;
            break;

        case 62:
            typecode = 7;
            break;

        // Decimals with decodedLength above 18 map to 8; the rest map to 21.
        case 106:
        case 108:
            if (decodedLength > 18)
            {
                typecode = 8;
                break;
            }
            typecode = 21;
            break;

        case 109:
            if (metadataPrecision == 4)
            {
                typecode = 6;
                break;
            }
            typecode = 7;
            break;

        case 111:
            if (metadataPrecision == 4)
            {
                typecode = 103;
                break;
            }
            typecode = 102;
            break;

        case 127:
            typecode = 5;
            break;

        default:
            break;
        }

        return typecode;
    }

    /**
     Resolves a value holder to use for reader column value data.  The given value holder is
     reused if its type matches the token's type; otherwise a new one is created.
     */
    protected BaseData resolveValueHolder(byte tdsType, int metadataPrecision, int decodedLength, BaseData valueHolder)
    {
        // An unknown type with no holder gets the connection's default holder. A holder whose type
        // already matches is reused. Otherwise createDataValue makes a new one for the code.
        int typecode = getTypeCode(tdsType, metadataPrecision, decodedLength);
        if (valueHolder == null && typecode == -1)
        {
            return BaseData.createDefault(session.connection);
        }
        if (valueHolder != null && valueHolder.getType() == typecode)
        {
            return valueHolder;
        }
        return session.connection.implConnection.createDataValue(typecode, TypeInfoImpl.INSTANCE);
    }

    /**
     Skips the data of an ORDER token.
     */
    final void skipColumnInfo() throws DriverException, SQLException
    {
        // ORDER is a 2-byte length followed by that many bytes, all skipped.
        int len = reader.readUnsignedShort();
        reader.skip(len);
    }

    //
    // Metadata handling
    //

    /**
     Decodes the column metadata values from the response.
     */
    final void readColMetadata(byte tokenType) throws DriverException, SQLException
    {
        // State is reset before the length is read, so even an empty COLMETADATA (count 0xFFFF)
        // opens resultState 2 with zero rows counted.
        rowDone = false;
        resultState = 2;
        resultSetCount = 0;

        int cb = reader.readUnsignedShort();

        // No metadata
        if (cb == 65535)
        {
            return;
        }

        metadataSeen = true;

        // (byte) 0x88 is -120, ALTMETADATA. Compute metadata carries its own ID and a list of
        // by-column numbers, which are read and dropped.
        boolean isCompute = (tokenType == (byte) 0x88);

        Integer currentId;
        if (isCompute)
        {
            currentId = new Integer(reader.readUnsignedShort());
            short computeCount = reader.readUnsignedByte();
            // Skip over the compute by-columns
            for (int i = 0; i < computeCount; i++)
            {
                reader.readUnsignedShort();
            }
        }
        else
        {
            currentId = NO_METADATA_ID;
        }

        // The new description and column array are stored under the ID before the columns are
        // read. ALTROW lookups by ID, and describeAggregate's lookup of ID 0, find them there.
        metadata = new ResultSetDescription();

        metadataById.put(currentId, metadata);
        columns = new SQLServerColumn[cb];
        metadata.setColumns(columns);
        columnsById.put(currentId, columns);

        // Read the CEK table shared by the columns
        if (!isCompute && session.charBufferInUse)
        {
            // The CEK table comes only with a main COLMETADATA while charBufferInUse is set. Each
            // encrypted column's crypto metadata then refers to an entry by ordinal.
            cekTable = readEncryptionTable(reader);
        }
        else
        {
            cekTable = null;
        }

        // Counted after the CEK table, so a 0xFFFF (empty) metadata token is never counted.
        if (metadataPhase == 1)
        {
            metadataCount++;
        }

        SQLServerImplConnection conn = (SQLServerImplConnection) session.connection.implConnection;

        for (int i = 0; i < cb; i++)
        {
            short computeId = 0;
            int opType = 0;
            // Per column, in wire order: the compute ID and operator (compute only), the type info
            // with flags, crypto metadata if encrypted, table name parts for text/ntext/image, XML
            // schema or UDT info, then the name.
            SQLServerColumn column = new SQLServerColumn(session.connection);

            if (isCompute)
            {
                computeId = reader.readUnsignedByte();
                opType = reader.readUnsignedShort();
            }

            // Reads the flags as well (isCiphertext true) and returns true when flag 0x800 is set.
            boolean isEncrptedCol = readColumnType(column, session, reader, true);

            // The crypto metadata carries a second type, into which decrypted values are read.
            // That type gets the outer flags, its collation and charsets are copied onto the outer
            // column, and applyColumnType gives it its own value holder with isActual true.
            if (session.charBufferInUse && isEncrptedCol)
            {
                // Read the crypto metadata and look up the CEK for this result set
                ColumnEncryptionInfo civ = readCryptoMetadata(reader, session, cekTable);
                civ.getColumn().flags = column.flags;
                column.collation = civ.getColumn().collation;
                column.charset = civ.getColumn().charset;
                column.dataCharset = civ.getColumn().dataCharset;

                column.setEncryptionInfo(civ);
                applyColumnType(session, civ.getColumn(), conn, false, true, true);
            }

            byte tdsType = column.tdsType;

            // 35, 99 and 34 (text, ntext, image) carry a table name. Above TDS version 2 it has up
            // to four parts, read from the most significant, and the fourth is read and dropped;
            // before that, a single name is kept only when it contains no dot.
            if ( (tdsType == 35) || (tdsType == 99) || (tdsType == 34))
            {
                if (session.getTdsVersion() > 2)
                {
                    byte numberParts = reader.readByte();
                    if (numberParts >= 4)
                    {
                        reader.readString(reader.readUnsignedShort() * 2);
                    }

                    if (numberParts >= 3)
                    {
                        column.catalogName = reader.readString(reader.readUnsignedShort() * 2);
                    }

                    if (numberParts >= 2)
                    {
                        column.schemaName = reader.readString(reader.readUnsignedShort() * 2);
                    }

                    if (numberParts >= 1)
                    {
                        column.tableName = reader.readString(reader.readUnsignedShort() * 2);
                    }
                }
                else
                {
                    String fullTableName = reader.readString(reader.readUnsignedShort() * 2);
                    if (fullTableName.indexOf('.') == -1)
                    {
                        column.tableName = fullTableName;
                    }
                }
            }

            // Skip the xml schema information.
            if ( (tdsType == -15) && (reader.readByte() == 1))
            {
                // The schema-present byte was consumed by the condition. When it is 1, two
                // byte-counted names and one short-counted name follow, all read and dropped.
                reader.readString(reader.readByte() * 2);
                reader.readString(reader.readByte() * 2);
                reader.readString(reader.readUnsignedShort() * 2);
            }

            boolean isHierarchy = false;
            // -16 carries four names. The third is the type name, and hierarchyid makes
            // applyColumnType keep the metadata length as precision instead of the max size.
            if (tdsType == -16)
            {
                reader.readString(reader.readByte() * 2);
                reader.readString(reader.readByte() * 2);
                isHierarchy = reader.readString(reader.readByte() * 2).equalsIgnoreCase("hierarchyid");
                reader.readString(reader.readUnsignedShort() * 2);
            }

            // The column name's length byte counts UCS-2 characters, so an empty name is a single
            // 0 byte.
            column.name = reader.readString(reader.readUnsignedByte() * 2);

            // Give an unnamed compute column a label.
            if (column.name.length() == 0 && isCompute)
            {
                // A compute column with no name gets a label built by describeAggregate from its
                // compute ID and operator.
                column.name = describeAggregate(computeId, opType);
            }

            column.label = column.name;

            // Creates the value holder for the wire type and sets nullability, identity, case
            // sensitivity and writability from the flags (isColumn true).
            applyColumnType(session, column, conn, isHierarchy, false, true);

            // The name and label are copied into the encryption info's column after
            // applyColumnType, so metadata for the decrypted value reports the same names.
            if (session.charBufferInUse && isEncrptedCol)
            {
                column.getEncryptionInfo().setColumnName(column.name);
                column.getEncryptionInfo().getColumn().name = column.name;
                column.getEncryptionInfo().getColumn().label = column.label;
            }

            metadata.addColumn(column);
            columns[i] = column;
        }

        // After ALTMETADATA the main set (ID 0) is selected again, so the current result stays the
        // normal rows. After COLMETADATA, the TABNAME, COLINFO and ORDER tokens that follow are
        // read first, and may read ALTMETADATA recursively.
        if (isCompute)
        {
            selectMetadata(NO_METADATA_ID);
        }
        else
        {
            readMetadataTokens();
            selectMetadata(currentId);
        }

        // Allocate the NBC row bitmap
        this.nullBitmapLength = (this.columns.length + 7) / 8;
        // The bitmap is sized from this.columns, which selectMetadata has just set, so 12 columns
        // need 2 bytes. hasNullBitmap stays false until advanceRow fills the bitmap from an
        // NBCROW.
        this.nullBitmap = new byte[nullBitmapLength];
        this.hasNullBitmap = false;
    }

    /**
     * Collects the TABNAME entries, in order, into columnInfos, where COLINFO's 1-based table
     * index finds them. byteLength counts down the token's bytes: each name costs its 2-byte
     * length plus its UCS-2 bytes, and each entry's part count one more byte.
     */
    final void readTableNames() throws DriverException, SQLException
    {
        int byteLength = reader.readUnsignedShort();
        while (byteLength > 0)
        {
            TableName tn = new TableName();

            int bytesRead = 0;

            // Above TDS version 2 each entry starts with a part count. Parts are read from the
            // most significant, and the fourth (server) part is read and dropped.
            if (session.getTdsVersion() > 2)
            {
                byte numParts = reader.readByte();

                if (numParts >= 4)
                {
                    int size = reader.readUnsignedShort() * 2;
                    reader.readString(size);
                    bytesRead = bytesRead + 2 + size;
                }

                if (numParts >= 3)
                {
                    int size = reader.readUnsignedShort() * 2;
                    tn.databaseName = reader.readString(size);
                    bytesRead = bytesRead + 2 + size;
                }

                if (numParts >= 2)
                {
                    int size = reader.readUnsignedShort() * 2;
                    tn.ownerName = reader.readString(size);
                    bytesRead += 2 + size;
                }
                if (numParts >= 1)
                {
                    int size = reader.readUnsignedShort() * 2;
                    tn.tableName = reader.readString(size);
                    bytesRead += 2 + size;
                }

                columnInfos.add(tn);

                // For example, parts "dbo" and "t1" read (2+6) + (2+4) = 14 bytes; with the count
                // byte, 15 are subtracted.
                byteLength -= bytesRead + 1;
                continue;
            }

            // Before TDS version 3 an entry is one name. A dotted name leaves tableName empty,
            // since it cannot be split here.
            int size = reader.readUnsignedShort() * 2;
            if (size > 0)
            {
                String tableName = reader.readString(size);
                if (tableName.indexOf('.') == -1)
                {
                    tn.tableName = tableName;
                }
            }

            columnInfos.add(tn);

            byteLength -= size + 2; // +2 to account for the length value
        }
    }

    /**
     * One entry per column of the current set: a column number byte (ignored), a table index, a
     * flags byte, and an optional name. The index refers to the TABNAME entries collected just
     * before.
     */
    final void readColInfo() throws DriverException, SQLException
    {
        // The token length is read and not used; the entries are parsed column by column instead.
        reader.readUnsignedShort();

        for (int c = 1; c <= columns.length; c++)
        {
            reader.readUnsignedByte();
            ResultColumnMeta meta = columns[c - 1];

            short tableIdx = reader.readUnsignedByte();

            // Guard against malformed responses using the index
            if (tableIdx != 0 && tableIdx <= columnInfos.size())
            {
                TableName colInfo = (TableName) columnInfos.get(tableIdx - 1);
                meta.catalogName = colInfo.databaseName;
                meta.schemaName = colInfo.ownerName;
                meta.tableName = colInfo.tableName;
            }

            // Flag 0x04 marks an expression and 0x08 a key column. With 0x20, a byte-counted name
            // follows and is skipped.
            short flags = reader.readUnsignedByte();

            // 0x04 - column is expression
            if ( (flags & 0x04) != 0)
            {
                meta.expression = true;
            }

            // 0x08 - column is key
            if ( (flags & 0x08) != 0)
            {
                meta.key = true;
            }

            // 0x20 - column has a different name, which is skipped
            if ( (flags & 0x20) != 0)
            {
                reader.readString(reader.readUnsignedByte() * 2);
            }
        }

        // Lets the description pick up the catalog, schema, table and flag changes made to the
        // columns above.
        metadata.updateColumnInfo();
    }

    /**
     Handles an ALTROW token.  It is only valid when parameters are pending; the token is pushed back.
     */
    final void readAltRow() throws DriverException, SQLException
    {
        // Accepted only right after advanceRow pushed the ALTROW back (ROW_PARAMS_PENDING).
        // resultState 2 marks a new result set over the compute columns.
        if (rowState == ROW_PARAMS_PENDING)
        {
            // The ALTROW's ID selects the compute column set. The ID and then the tag are pushed
            // back, so advanceRow rereads the whole token as a row.
            int recno = reader.readUnsignedShort();
            selectMetadata(new Integer(recno));

            resultState = 2;
            reader.unreadShort(recno);
            reader.unreadByte((byte) 0xd3);
            rowState = ROW_NBC_PENDING;
            return;
        }

        // An ALTROW in any other row state fails with error 7004, SQLSTATE 08006.
        String[] altRowParams =
        {
            tokenName((byte) 0xd3)
        };

        throw session.exceptions.createException(7004, altRowParams, "08006");
    }

    /** Starts the rows of the default result set; the token is pushed back. */
    final void readMetadataOnly(byte tokenType) throws DriverException, SQLException
    {
        // A ROW or NBCROW seen by dispatchToken: the main column set (ID 0) is selected again, a
        // result set is opened with no rows counted, and the tag is pushed back so advanceRow
        // reads the row itself.
        selectMetadata(new Integer(0));

        rowDone = false;
        resultState = 2;
        resultSetCount = 0;
        reader.unreadByte(tokenType);
        rowState = ROW_IDLE;
    }

    /**
     Selects the metadata and columns with the given ID.

     @see #metadataById
     */
    private void selectMetadata(Integer id)
    {
        // Both tables are keyed by Integer; an unknown ID leaves metadata and columns null.
        // Resetting longDataColumnCount makes hasLongData recount for the new set.
        metadata = (ResultSetDescription) metadataById.get(id);
        columns = (SQLServerColumn[]) columnsById.get(id);
        longDataColumnCount = -1;
    }

    /**
     Reads the values of the current row up to the given column.

     @param column the target column to read from the reader.
     @return the last column read, or the requested column.
     */
    public final SQLServerColumn fetchColumn(int column, int rtTypeCode) throws SQLException
    {
        // Reads forward only, since the stream cannot be rewound. Values are decoded in order from
        // columnIndex up to the requested 1-based ordinal; asking for an already read column
        // returns it without reading.
        SQLServerColumn current = null;

        if (hasNullBitmap)
        {
            while (column > columnIndex)
            {
                int index = columnIndex;
                current = columns[index];
                // A set bit (index & 7) in byte index >> 3 means NULL, so column index 10 tests
                // bit 2 of byte 1. A NULL column has no bytes in the stream; its holder is only
                // cleared.
                byte bitmapByte = nullBitmap[index >> 3];
                if (bitmapByte != 0 && ( (bitmapByte & (1 << (index & 0x07))) != 0))
                {
                    current.value.clear();
                }
                else
                {
                    fillNullMarker(current);
                    current.data.readValue(this);
                }

                columnIndex++;
                // Encrypted columns are decrypted right after their cipher text is read.
                bindVarBinaryMaxNoop(current);
            }
        }
        else
        {
            while (column > columnIndex)
            {
                current = columns[columnIndex];
                fillNullMarker(current);
                current.data.readValue(this);
                columnIndex++;
                bindVarBinaryMaxNoop(current);
            }
        }

        // After the last column, any INFO tokens trailing the row are consumed, so the next tag
        // read is the next row or a DONE.
        if (columnIndex == columns.length)
        {
            drainTrailingTokens();
        }

        // When the requested column was already read, nothing was decoded, and the column is
        // returned as it stands.
        if (current == null)
        {
            current = columns[column - 1];
        }

        return current;
    }

    private void fillNullMarker(SQLServerColumn current)
    {
        // For a varbinary(max) holder, the column's encrypted flag is passed to setUseLargeCache
        // before its value is read.
        if (current.data instanceof SQLServerDataVarBinaryMax)
        {
            ((SQLServerDataVarBinaryMax) current.data).setUseLargeCache(current.isEncrypted());
        }
    }

    /**
     Skips the unread values of the current row.
     */
    public final void skipUnreadColumns() throws SQLException
    {
        // Uses fetchColumn's bitmap test inverted: only non-NULL columns have bytes to skip.
        // Afterwards columnIndex equals the column count.
        int columnCount = columns.length;

        if (hasNullBitmap)
        {
            while (columnCount > columnIndex)
            {
                int bitmapByte = (int) nullBitmap[columnIndex >> 3];
                if (bitmapByte == 0 || ( (bitmapByte & (1 << (columnIndex & 0x07))) == 0))
                {
                    columns[columnIndex].data.skipValue(this);
                }

                columnIndex++;
            }
        }
        else
        {
            while (columnCount > columnIndex)
            {
                columns[columnIndex].data.skipValue(this);

                columnIndex++;
            }
        }

        drainTrailingTokens();
    }

    /**
     Consumes INFO tokens that follow the last value of a row, for server major version 12 and later.
     */
    public void drainTrailingTokens() throws SQLException
    {
        // Acts only when the row is fully consumed and the server's major version is 12 or later.
        // Each 0xAB (INFO) tag is consumed and its body read into the channel's error handler.
        int columnCount = columns.length;

        if ( (session.getDatabaseMajorVersion() >= 12) && (columnIndex == columnCount))
        {
            try
            {
                while (reader.nextTokenIs((byte) 0xAB))
                {
                    reader.readByte();
                    readInfoToken(this.session.errorHandler);
                }
            }
            catch (DriverException e)
            {
                throw this.session.connection.getExceptions().wrapException(e);
            }
        }
    }

    /**
     Advances the reader to the next row.

     @return true if the tokens for the next row follow in the tds stream.
     */
    public boolean advanceRow(WarningChain warnings) throws SQLException
    {
        try
        {
            // resultSetCount > 0 means a row is current, and columnIndex + 1 <= length means part
            // of it is unread.
            if (resultSetCount > 0 && (columnIndex + 1) <= columns.length)
            {
                skipUnreadColumns();
            }

            if (this.hasNullBitmap)
            {
                // The bitmap is zeroed only after it was used, so a following ROW token sees no
                // NULL bits left over from an NBCROW.
                for (int i = 0; i < this.nullBitmapLength; i++)
                {
                    this.nullBitmap[i] = 0;
                }

                this.hasNullBitmap = false;
            }

            // A zero tag is the end of the token stream, which also ends the rows.
            byte token = readTokenType();
            if (token == 0)
            {
                // End of the token stream.
                rowDone = true;
                return false;
            }

            if ( (token == (byte) 0xd1) || (token == (byte) 0xd2)) // ROW/NBCROW tokens
            {
                // A row while an ALTROW sequence is active ends the compute set. The tag is pushed
                // back and resultSetCount reset, so readMetadataOnly can switch back to the main
                // column set.
                if (rowState != ROW_IDLE)
                {
                    rowState = ROW_ALT_PENDING;
                    reader.unreadByte(token);
                    rowDone = true;
                    resultSetCount = 0;
                    return false;
                }

                // Row found.
                this.columnIndex = 0;
                resultSetCount++;
                rowDone = false;

                // 0xd2 is NBCROW. Its null bitmap comes before the values and is copied into
                // nullBitmap.
                if (token == (byte) 0xd2)
                {
                    // Read the null bitmap of the NBC row.
                    reader.readBytes(nullBitmap, 0, nullBitmapLength);
                    this.hasNullBitmap = true;
                }

                return true;
            }

            if (token == (byte) 0xd3) // ALTROW token
            {
                // Only an ALTROW that readAltRow already pushed back is returned as a row. Its ID
                // is consumed here before the values.
                if (rowState == ROW_NBC_PENDING)
                {
                    rowState = ROW_ALT_PENDING;
                    reader.readUnsignedShort();
                    columnIndex = 0;
                    resultSetCount++;
                    rowDone = false;
                    return true;
                }

                // An ALTROW seen for the first time ends the current rows. It is pushed back for
                // dispatchToken to prepare through readAltRow.
                rowState = ROW_PARAMS_PENDING;
                reader.unreadByte(token);
                rowDone = true;
                resultSetCount = 0;
                return false;
            }

            // Any other tag, such as a DONE, ends the rows. processResponse(2) then dispatches
            // tokens until one that belongs to the caller's next step, such as a counted DONE or
            // new metadata, is pushed back.
            rowState = ROW_IDLE;
            reader.unreadByte(token);
            processResponse(2, warnings);
            rowDone = true;
            return false;
        }
        catch (DriverException ex)
        {
            // A read failure also marks the rows done, so processPending does not keep advancing.
            rowDone = true;
            throw session.exceptions.wrapException(ex);
        }
    }

    /**
     Decodes a token according to the current phase.

     @return <b>true</b> if token processing should continue.
     */
    protected boolean dispatchToken(byte tokenType, WarningChain warnings) throws SQLException
    {
        // The phase decides what metadata and row tokens do. Phase 2 pushes them back and stops,
        // phase 1 reads metadata and continues only when an ERROR or INFO follows, phase 4 reads
        // and continues, and phases 3 and 5 read metadata and drain rows through processPending.
        boolean nextToken = true;

        try
        {
            switch (tokenType)
            {
            case -127:
            case -120:
                // Phase 2 is row reading, so new metadata belongs to the next result. It is pushed
                // back, and false stops the row phase's processResponse.
                if (phase == 2)
                {
                    reader.unreadByte(tokenType);
                    nextToken = false;
                    break;
                }
                // In phase 1, featureMarker holds the ERROR and INFO tags. When one of them
                // follows, processing continues so those messages are read; otherwise it stops
                // with the result set ready.
                if (phase == 1)
                {
                    readColMetadata(tokenType);
                    nextToken = reader.peekTokenIn(1, featureMarker);
                    break;
                }
                if (phase == 4)
                {
                    readColMetadata(tokenType);
                    nextToken = true;
                    break;
                }
                // Phases other than 1 through 5 leave the metadata tag consumed and its body
                // unread.
                if (phase != 5 && phase != 3)
                {
                    break;
                }

                readColMetadata(tokenType);

                // The FMTONLY probe stops right after the metadata, so executeScalarInt can still
                // read its single row.
                if (((SQLServerImplConnection)session.connection.implConnection).isFmtOnly() && fmtOnlyProbe)
                {
                    nextToken = false;
                    break;
                }
                processPending(warnings);
                nextToken = true;
                break;

            case -92:
            case -91:
            case -87:
            {
                // TABNAME, COLINFO and ORDER outside a metadata group are accepted only in phase
                // 3, where each is skipped by its 2-byte length. In any other phase they raise
                // error 7003.
                if (phase == 3)
                {
                    int colMetadataLen = reader.readUnsignedShort();
                    reader.skip(colMetadataLen);
                    nextToken = true;
                    break;
                }

                String[] colInfoParams =
                {
                    tokenName(tokenType)
                };

                throw session.exceptions.createException(7003, colInfoParams, "08006");
            }

            case -86:
                readError();
                nextToken = true;
                break;

            case -85:
                nextToken = readInfoToken(warnings);
                break;

            // RETURNVALUE: above TDS version 2 only a 2-byte field is consumed here. Before that,
            // the length word is read and the body skipped.
            case -84:
                if (session.getTdsVersion() > 2)
                {
                    reader.readUnsignedShort();
                }
                else
                {
                    int len = reader.readUnsignedShort();
                    reader.skip(len);
                }
                nextToken = true;
                break;

            // readMetadataOnly pushes the row tag back. Phases 3 and 5 drain the rows at once;
            // other phases stop so the caller can read the row.
            case -47:
            case -46:
                readMetadataOnly(tokenType);

                if ( (phase != 3) && (phase != 5))
                {
                    nextToken = false;
                    break;
                }
                processPending(warnings);
                nextToken = true;
                break;

            // After readAltRow the same phase rule applies: drain in phases 3 and 5, otherwise
            // stop for the caller.
            case -45:
                readAltRow();

                if ( (phase != 3) && (phase != 5))
                {
                    nextToken = false;
                    break;
                }
                processPending(warnings);
                nextToken = true;
                break;

            case -29:
                readEnvChange(warnings);
                break;

            // The DONE variants go through readDone. Non-zero options set by setOptions make
            // processing continue past each of them, unless the connection is in FMTONLY mode.
            case -3:
            case -2:
            case -1:
                nextToken = readDone(tokenType);

                if ((options != 0) && (!((SQLServerImplConnection)session.connection.implConnection).isFmtOnly()))
                {
                    nextToken = true;
                }
                break;

            // The return status is kept for the caller, and hasReturnStatus records that one was
            // seen.
            case 121:
                this.returnStatus = reader.readInt();
                this.hasReturnStatus = true;
                nextToken = true;
                break;

            // Any other tag fails with error 7003 and SQLSTATE 08006, naming the tag through
            // tokenName.
            default:
            {
                String[] args =
                {
                    tokenName(tokenType)
                };
                throw session.exceptions.createException(7003, args, "08006");
            }
            }
            return nextToken;
        }
        catch (DriverException ex)
        {
            throw session.exceptions.wrapException(ex);
        }
    }

    //
    // Complete protocol processing
    //

    /**
     Processes the tokens of a response in the given phase until dispatching ends or the stream ends.
     */
    public void processResponse(int state, WarningChain warnings) throws SQLException
    {
        // The phase is set for the whole loop. Phase 2 keeps the state of the result being read
        // (resultState, rowCount, pendingException); every other phase starts fresh.
        this.phase = state;
        boolean seenVoidResponse = false;

        try
        {
            if (state != 2)
            {
                resultState = 0;
                rowCount = -1;
                pendingException = null;
            }

            boolean readtoken = true;

            while (readtoken)
            {
                byte token = readTokenType();
                // At end of stream resultState becomes 1, or 3 when rows are being drained from
                // phase 5 (savedPhase 5). When this loop itself runs in phase 5 and a count
                // already set 3, the 3 is kept. The reader is then released and the loop ends.
                if (token == 0)
                {
                    // End of the token stream.
                    if (state != 5 || resultState != 3)
                    {
                        if (savedPhase == 5)
                        {
                            resultState = 3;
                        }
                        else
                        {
                            resultState = 1;
                        }
                    }

                    readtoken = false;

                    releaseReader();
                    continue;
                }

                // An ERROR token was seen.
                if (token == -86)
                {
                    seenVoidResponse = true;
                }

                readtoken = dispatchToken(token, warnings);
            }
        }
        finally
        {
            // In FMTONLY mode, after an ERROR token, the transaction count is queried with FMTONLY
            // turned off. A count of 0 with a descriptor still set chains 7036, clears the
            // descriptor and rolls back. 1 sets descriptor 1, and any other count chains 7035 with
            // the count.
            if (((SQLServerImplConnection)session.connection.implConnection).isFmtOnly() && seenVoidResponse)
            {
                int trancount = executeScalarInt(" SET FMTONLY OFF SELECT @@TRANCOUNT ");
                switch (trancount)
                {
                case 0:
                    if (session.transactionDescriptor != 0L)
                    {
                        pendingException = session.exceptions.chain(pendingException, 1, 7036);
                        session.transactionDescriptor = 0L;
                        session.connection.rollback();
                    }
                    break;
                case 1:
                    if (session.transactionDescriptor != 1L)
                    {
                        session.transactionDescriptor = 1L;
                    }
                    break;
                default:
                {
                    String[] args =
                    {
                        String.valueOf(trancount)
                    };

                    pendingException = session.exceptions.chain(pendingException, 1, 7035, args);
                    break;
                }
                }
            }

            // Runs on every exit, so collected errors are thrown even when the loop ends normally.
            // A pending chain also replaces any exception the loop itself threw.
            if (pendingException != null)
            {
                throw pendingException;
            }
        }
    }

    /**
     Runs a query on this channel and returns the int value of its first column.
     */
    private int executeScalarInt(String stmt) throws SQLException
    {
        try
        {
            // A second request on the same channel, through a QueryRunner sharing this reader and
            // writer. The reply is read in phase 3 to its metadata stop, then the first row and
            // its first column are read.
            QueryRunner qr = new QueryRunner(session, reader, writer);

            qr.setQuery(stmt);

            // With fmtOnlyProbe set, dispatchToken stops right after the metadata instead of
            // draining the rows, so advanceRow can still read the row.
            qr.fmtOnlyProbe = true;

            qr.onStatement(null);

            qr.processResponse(3, null);

            qr.advanceRow(null);

            qr.fetchColumn(1, 4);

            int trancount = qr.getColumn(1).value.getInt();

            // A count of 1 becomes 0 when the next tag on this reader is a DONE (0xfd) whose
            // status word is 0x11. Only for a count of 1 are the tag and status read.
            if (trancount == 1 && readTokenType() == (byte) 0xfd && reader.readUnsignedShort() == 0x11)
            {
                trancount = 0;
            }
            qr.releaseReader();
            return trancount;
        }
        catch (DriverException ex)
        {
            throw session.exceptions.wrapException(ex);
        }
    }

    /**
     Skips the remaining rows of the current result set.
     */
    public void processPending(WarningChain warnings) throws SQLException
    {
        // Runs only while a result set is open and its rows are not finished. The phase is saved
        // and the pending cancel cleared, so readTokenType does not interrupt the drain. Rows are
        // advanced until advanceRow returns false, then the phase is restored and rowDone reset
        // for the next result set.
        if (resultState == 2 && !rowDone)
        {
            savedPhase = phase;
            pendingCancel = false;

            while (advanceRow(warnings))
            {
            }

            phase = savedPhase;
            savedPhase = 0;
            rowDone = false;
        }
    }

    /**
     * With computeColumnNames a short lowercase name is returned. Otherwise the capitalized name
     * from aggregateName is followed by the name of the main set's column at the second argument's
     * position, giving for example "Sum(price)".
     */
    private String describeAggregate(int operatorType, int operatorCount)
    {
        if (((SQLServerImplConnection)session.connection.implConnection).computeColumnNames)
        {
            switch (operatorType)
            {
            case 48:
                return "stdev";

            case 49:
                return "stdevp";

            case 50:
                return "var";

            case 51:
                return "varp";

            case 75:
                return "cnt";

            case 77:
                return "sum";

            case 79:
                return "avg";

            case 81:
                return "min";

            case 82:
                return "max";

            default:
                return "Unknow Operation";
            }
        }

        // The main result's description must already be stored under ID 0, as readColMetadata does
        // for each COLMETADATA.
        String op = aggregateName(operatorType);
        String column = ((ResultSetDescription) metadataById.get(NO_METADATA_ID)).getColumn(operatorCount).name;
        return op + "(" + column + ")";
    }

    /**
     * Same codes as the lowercase table in describeAggregate, mapped to capitalized names. Unknown
     * codes get the same fallback text.
     */
    private String aggregateName(int operatorType)
    {
        switch (operatorType)
        {
        case 48:
            return "StDev";

        case 49:
            return "StDevP";

        case 50:
            return "Var";

        case 51:
            return "VarP";

        case 75:
            return "Count";

        case 77:
            return "Sum";

        case 79:
            return "Avg";

        case 81:
            return "Min";

        case 82:
            return "Max";

        default:
            return "Unknow Operation";
        }
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void onComplete(WarningChain warnings) throws SQLException
    {

    }

    /**
     Reads the ALTMETADATA, TABNAME, ORDER and COLINFO tokens that follow the column metadata.
     Any other token is pushed back.
     */
    private void readMetadataTokens() throws DriverException, SQLException
    {
        // columnInfos is cleared so that TABNAME indexes refer only to this result's tables.
        columnInfos.clear();

        while (true)
        {
            // End of stream inside the group raises DriverException 1001, since the metadata
            // cannot be complete.
            byte token = readTokenType();
            if (token == 0)
            {
                // EOF
                throw new DriverException(1001, true);
            }

            switch (token)
            {
            case -120:
                readColMetadata(token);
                break;

            case -87:
                skipColumnInfo();
                break;

            case -92:
                readTableNames();
                break;

            case -91:
                readColInfo();
                break;

            // The first token outside the group is pushed back for the dispatcher.
            default:
                reader.unreadByte(token);
                return;
            }
        }
    }

    /**
     * Subclasses send their request here. runStatement only forwards the statement and does not
     * use the warning chain.
     */
    protected abstract void onStatement(SQLServerImplStatement proc) throws SQLException;

    public void runStatement(SQLServerImplStatement proc, WarningChain warnings) throws SQLException
    {
        onStatement(proc);
    }

    /**
     Gets the cached scratch buffer of the given length (creates it if necessary)

     @return the scratch buffer
     @param length The length of the scratch buffer
     */
    private byte[] scratchBuffer(int length)
    {
        // Lengths 1 to 16 reuse one cached buffer each. Any other length, including 0, gets a
        // fresh array, and a negative length throws NegativeArraySizeException.
        switch (length)
        {
        case 1:
        {
            if (scratch1 == null)
            {
                scratch1 = new byte[1];
            }
            return scratch1;
        }

        case 2:
        {
            if (scratch2 == null)
            {
                scratch2 = new byte[2];
            }
            return scratch2;
        }

        case 3:
        {
            if (scratch3 == null)
            {
                scratch3 = new byte[3];
            }
            return scratch3;
        }

        case 4:
        {
            if (scratch4 == null)
            {
                scratch4 = new byte[4];
            }
            return scratch4;
        }

        case 5:
        {
            if (scratch5 == null)
            {
                scratch5 = new byte[5];
            }
            return scratch5;
        }

        case 6:
        {
            if (scratch6 == null)
            {
                scratch6 = new byte[6];
            }
            return scratch6;
        }

        case 7:
        {
            if (scratch7 == null)
            {
                scratch7 = new byte[7];
            }
            return scratch7;
        }

        case 8:
        {
            if (scratch8 == null)
            {
                scratch8 = new byte[8];
            }
            return scratch8;
        }

        case 9:
        {
            if (scratch9 == null)
            {
                scratch9 = new byte[9];
            }
            return scratch9;
        }

        case 10:
        {
            if (scratch10 == null)
            {
                scratch10 = new byte[10];
            }
            return scratch10;
        }

        case 11:
        {
            if (scratch11 == null)
            {
                scratch11 = new byte[11];
            }
            return scratch11;
        }

        case 12:
        {
            if (scratch12 == null)
            {
                scratch12 = new byte[12];
            }
            return scratch12;
        }

        case 13:
        {
            if (scratch13 == null)
            {
                scratch13 = new byte[13];
            }
            return scratch13;
        }

        case 14:
        {
            if (scratch14 == null)
            {
                scratch14 = new byte[14];
            }
            return scratch14;
        }

        case 15:
        {
            if (scratch15 == null)
            {
                scratch15 = new byte[15];
            }
            return scratch15;
        }

        case 16:
        {
            if (scratch16 == null)
            {
                scratch16 = new byte[16];
            }
            return scratch16;
        }

        default:
            return new byte[length];
        }
    }

    /**
     Formats a little-endian decimal magnitude as text with the given scale.  The magnitude is
     unpacked into 24-bit words and divided by 100 repeatedly, producing two digits per pass.
     */
    public String formatDecimal(byte[] valueBytes, int length, int positive, int scale)
    {
        int si = MAX_DECIMAL_CHARS - 1;
        int wordCount = 0;
        int digits = 0;

        // Drop the trailing zero bytes, but keep the first byte.
        int last = length - 1;
        // The bytes are little-endian, so trailing zero bytes are the high-order ones and can be
        // dropped. For example, 39 30 00 00 00 shrinks to length 2, while a single zero byte
        // stays.
        while (last != 0 && valueBytes[last] == 0)
        {
            last--;
            length--;
        }

        int idx = 0;
        if (decimalChars == null)
        {
            decimalChars = new char[MAX_DECIMAL_CHARS];
        }
        if (decimalWords == null)
        {
            decimalWords = new int[6];
        }

        // Each word packs 3 bytes, so a word stays below 2^24. Length 2 makes no full word and one
        // 2-byte word 0x3039 = 12345.
        for (; length > 2; length -= 3)
        {
            decimalWords[wordCount] = (valueBytes[idx++] & 0xFF) | ((valueBytes[idx++] & 0xFF) << 8)
                    | ((valueBytes[idx++] & 0xFF) << 16);
            wordCount++;
        }
        // Whatever remains after full words, 2 or 1 bytes, becomes the top word.
        if (length == 2)
        {
            decimalWords[wordCount] = (valueBytes[idx++] & 0xFF) | ((valueBytes[idx] & 0xFF) << 8);
        }
        else if (length == 1)
        {
            decimalWords[wordCount] = valueBytes[idx] & 0xFF;
        }
        else
        {
            // A length that is a multiple of 3 leaves no partial word, so wordCount steps back to
            // the last full word.
            wordCount--;
        }

        int top = wordCount;
        // Long division of the base-2^24 number by 100, from the top word down. Each remainder is
        // carried into the next lower word shifted left by 24. Since carry < 100, the sum stays
        // below 100 * 2^24 and fits in an int, and the final carry is the lowest two decimal
        // digits.
        do
        {
            int carry = 0;
            for (int i = top; i >= 0; i--)
            {
                int res = decimalWords[i] + (carry << 24);
                int quotient = res / 100;
                carry = res - quotient * 100;
                decimalWords[i] = quotient;
            }

            // Once the top word is zero the number has one word fewer. The loop ends when every
            // word is zero.
            if (decimalWords[top] == 0)
            {
                top--;
            }

            digits++;
            // Both digits of the remainder are written right to left, ones first, with a point
            // after scale digits. For 12345 at scale 2: remainder 45 gives '5', '4', then '.'; 23
            // gives '3', '2'; 1 gives '1', '0'. The buffer ends with 0123.45.
            decimalChars[si--] = BaseData.ONES_DIGITS[carry];

            if (digits == scale)
            {
                decimalChars[si--] = '.';
            }

            digits++;
            decimalChars[si--] = BaseData.TENS_DIGITS[carry];

            if (digits == scale)
            {
                decimalChars[si--] = '.';
            }
        }
        while (top >= 0);

        // Fewer digits than the scale: zeros fill up to the scale, then ".0" is prefixed. For 5 at
        // scale 4 the pass gives "05", two zeros make "0005", and the result is 0.0005.
        if (scale > digits)
        {
            while (scale > digits)
            {
                digits++;
                decimalChars[si--] = '0';
            }
            decimalChars[si--] = '.';
            decimalChars[si--] = '0';
        }
        else if (scale == digits)
        {
            // The point was written after the last digit, so a leading zero is added: 45 at scale
            // 2 becomes 0.45.
            decimalChars[si--] = '0';
        }
        else if (decimalChars[si + 1] == '0' && decimalChars[si + 2] != '.')
        {
            // Otherwise the tens digit of the last pass is dropped when it is a zero not directly
            // before the point: 0123.45 becomes 123.45, while 0.5 keeps its zero.
            si++;
        }
        // A sign of 0 means negative, so '-' goes in front.
        if (positive == 0)
        {
            decimalChars[si--] = '-';
        }

        // The string runs from the first written slot to the end of the buffer.
        return new String(decimalChars, si + 1, MAX_DECIMAL_CHARS - 1 - si);
    }

    /** Reads the next token type, raising a cancel exception if a cancel is pending. */
    public final byte readTokenType() throws SQLException
    {
        // The statement's pending-cancel flag is cleared, and this reader's own pending cancel is
        // raised once as error 6078 (HY008) before any byte is read. lastToken records the tag,
        // which skipToEnd and beginExecution check.
        SQLServerImplStatement statement = session.getStatement();
        if (statement != null)
        {
            statement.setPendingCancel(false);
        }

        if (pendingCancel)
        {
            pendingCancel = false;
            throw session.exceptions.createException(6078, "HY008");
        }

        try
        {
            lastToken = reader.readToken();
            return lastToken;
        }
        catch (DriverException ex)
        {
            throw session.exceptions.wrapException(ex);
        }
    }

    public void finishResults(WarningChain warnings) throws SQLException
    {
        // Loops until resultState is 1, the end-of-stream state. Each pass drains open rows and
        // processes in phase 1, which stops at every result set or count.
        while (resultState != STATE_ROW)
        {
            processPending(warnings);
            processResponse(STATE_ROW, warnings);
        }
    }

    public void finishIfPending(WarningChain warnings) throws SQLException
    {
        // Acts only while the reply stopped with a result set open (2) or a count taken (3). In
        // any other state there is nothing to finish.
        if (resultState == STATE_DONE || resultState == STATE_RETURN)
        {
            while (resultState != STATE_ROW)
            {
                processPending(warnings);
                processResponse(STATE_ROW, warnings);
            }
        }
    }

    /**
     Reads a PLP (max) value, or the decrypted value, into the value holder as a stream.
     */
    void readLongValue(Object columnValue, byte columnType, CharsetCodec charSet, int columnSize,
            boolean isBcp, byte[] cryptValue, boolean isEncrypted) throws SQLException
    {
        try
        {
            long dataLen;
            // A PLP value starts with an 8-byte total length, where -1 means NULL. For encrypted
            // values, cryptValue's length is used instead, and a null cryptValue is NULL too.
            if (isEncrypted)
            {
                dataLen = lengthOf(cryptValue);
            }
            else
            {
                dataLen = reader.readLong();
            }
            // The NULL's type code follows the column type: 2 for binary, 10 for character, and
            // for xml 2 or 10 depending on xmlDescribeType.
            if (dataLen == -1L)
            {
                switch (columnType)
                {
                    case -91:
                        if (isBcp)
                        {
                            ((ParameterValue) columnValue).setNull(2);
                        }
                        else
                        {
                            ((BaseData) columnValue).setNull(2);
                        }
                        break;

                    case -89:
                    case -25:
                        if (isBcp)
                        {
                            ((ParameterValue) columnValue).setNull(10);
                        }
                        else
                        {
                            ((BaseData) columnValue).setNull(10);
                        }
                        break;

                    case -15:
                    {
                        short xmlDescribeType = ((SQLServerImplConnection)session.connection.implConnection).xmlDescribeType;
                        if (xmlDescribeType != -1 && xmlDescribeType != 2009)
                        {
                            if (isBcp)
                            {
                                ((ParameterValue) columnValue).setNull(2);
                            }
                            else
                            {
                                ((BaseData) columnValue).setNull(2);
                            }
                        }
                        else if (isBcp)
                        {
                            ((ParameterValue) columnValue).setNull(10);
                        }
                        else
                        {
                            ((BaseData) columnValue).setNull(10);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            else
            {
                int bufferSize = 2048;
                if (session.loginTimeout > 0)
                {
                    bufferSize = session.loginTimeout;
                }
                // discardByte[0] carries the running write position across readStream calls; the
                // first chunk resets it to 0.
                long discardByte[] = new long[1];

                LongDataBuffer valueStream = null;
                // Encrypted values are written from cryptValue through writeStream, with no stream
                // reads.
                if (isEncrypted)
                {
                    valueStream = new LongDataBuffer(bufferSize);
                    writeStream(cryptValue, charSet, valueStream, columnType, columnSize, session.exceptions);
                }
                else if (columnType != -91
                        && (columnType != -15 || ((SQLServerImplConnection)session.connection.implConnection).xmlDescribeType != -4))
                {
                    // Character data: varchar uses the column's charset as its codec and sets the
                    // reader back to UCS-2, while nvarchar and xml use the reader's current codec.
                    // The total length goes to readStream in one call.
                    CharsetCodec codec = null;
                    switch (columnType)
                    {
                        case -89:
                            codec = charSet;
                            reader.codec = session.ucs2Charset;
                            break;
                        case -25:
                        case -15:
                            codec = reader.codec;
                            break;
                        default:
                            break;
                    }

                    valueStream = readStream(bufferSize, reader, (int) dataLen, codec, true, discardByte, true, valueStream, session.exceptions);
                }
                else
                {
                    // Binary PLP chunks
                    boolean isFirst = true;
                    // Binary data comes as chunks, each with a 4-byte length, ended by a zero
                    // length. A value whose first chunk length is 0 still gets an empty stream.
                    int chunkLen = reader.readInt();

                    if (chunkLen == 0)
                    {
                        valueStream = readStream(bufferSize, reader, chunkLen, null, isFirst, discardByte, false, valueStream, session.exceptions);
                    }

                    while (chunkLen != 0)
                    {
                        valueStream = readStream(bufferSize, reader, chunkLen, null, isFirst, discardByte, false, valueStream, session.exceptions);
                        isFirst = false;
                        chunkLen = reader.readInt();
                    }
                }

                // The stream becomes a binary or character stream by column type. xml is binary
                // unless xmlDescribeType is -1 or 2009.
                switch (columnType)
                {
                    case -91:
                    case -83:
                        if (isBcp)
                        {
                            ((ParameterValue) columnValue).setBinaryStream(valueStream.getInputStream());
                        }
                        else
                        {
                            ((BaseData) columnValue).setBinaryStream(valueStream.getInputStream());
                        }
                        break;

                    case -89:
                    case -81:
                    case -25:
                    case -17:
                        if (isBcp)
                        {
                            ((ParameterValue) columnValue).setCharacterStream(valueStream.getInputStream());
                        }
                        else
                        {
                            ((BaseData) columnValue).setCharacterStream(valueStream.getInputStream());
                        }
                        break;

                    case -15:
                    {
                        short xmlDescribeType = ((SQLServerImplConnection)session.connection.implConnection).xmlDescribeType;
                        if (xmlDescribeType != -1 && xmlDescribeType != 2009)
                        {
                            if (isBcp)
                            {
                                ((ParameterValue) columnValue).setBinaryStream(valueStream.getInputStream());
                            }
                            else
                            {
                                ((BaseData) columnValue).setBinaryStream(valueStream.getInputStream());
                            }
                        }
                        else if (isBcp)
                        {
                            ((ParameterValue) columnValue).setCharacterStream(valueStream.getInputStream());
                        }
                        else
                        {
                            ((BaseData) columnValue).setCharacterStream(valueStream.getInputStream());
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (DriverException ex)
        {
            throw session.exceptions.wrapException(ex);
        }
    }

    /**
     * null gives -1, which readValue and readLongValue treat as SQL NULL.
     */
    private int lengthOf(byte[] cryptValue)
    {
        return cryptValue == null ? -1 : cryptValue.length;
    }

    /**
     * Appends byteLen bytes from the reader to valueStream. It creates the buffer, or resets a
     * released one on the first chunk, and advances discardByte[0] by what each write reports.
     */
    public LongDataBuffer readStream(int bufferSize, SQLServerByteOrderedDataReader reader, int byteLen, CharsetCodec codec, boolean isFirst,
            long discardByte[], boolean isLength, LongDataBuffer valueStream, BaseExceptions exceptions) throws SQLException
    {
        try
        {
            int byteLeft = byteLen;

            // A released buffer is reset only on the first chunk. Later chunks append to what
            // earlier chunks wrote.
            if (valueStream == null)
            {
                valueStream = new LongDataBuffer(bufferSize);
            }
            else if (isFirst && valueStream.released)
            {
                valueStream.reset(2);
            }

            if (isFirst)
            {
                discardByte[0] = 0L;
            }

            // Without a codec, bytes are copied in slices of at most 16384 bytes, so 40000 bytes
            // take three reads.
            if (codec == null)
            {
                byte buffer[] = session.getByteBuffer(16384);
                while (byteLeft > 0)
                {
                    int readLimit = Math.min(16384, byteLeft);
                    int curByteRead = reader.readBytes(buffer, 0, readLimit);
                    discardByte[0] += (long) valueStream.write(discardByte[0], buffer, 0, curByteRead);
                    byteLeft -= curByteRead;
                }
            }
            else
            {
                // With a codec, the decoding stream is read to its end. After a failed write the
                // rest is read and dropped, and the first error is thrown once the stream is
                // drained.
                boolean discardFlag = false;
                DriverException decodingError = null;
                int curRead = 0;
                byte buffer[] = session.getByteBuffer(16384);
                InputStream inputStream = codec.createDecodingStream(reader.getBinaryStream(byteLeft, isLength), byteLeft);
                while (curRead != -1)
                {
                    curRead = inputStream.read(buffer, 0, 16384);
                    try
                    {
                        // After a decoding error the rest of the data is discarded.
                        if (curRead != -1 && !discardFlag)
                        {
                            discardByte[0] += (long) valueStream.write(discardByte[0], buffer, 0, curRead);
                        }
                    }
                    catch (DriverException decodeError)
                    {
                        inputStream.skip(byteLeft);
                        decodingError = decodeError;
                        discardFlag = true;
                    }
                }

                if (decodingError != null)
                {
                    throw decodingError;
                }
            }
            return valueStream;
        }
        catch (Exception e)
        {
            throw exceptions.wrapException(e);
        }
    }

    /**
     * Non-zero options make dispatchToken continue after every DONE, except in FMTONLY mode.
     */
    public void setOptions(int options)
    {
        this.options = options;
    }

    /**
     Reads the column encryption key table.
     */
    private EncryptedRowArray readEncryptionTable(SQLServerByteOrderedDataReader reader) throws DriverException
    {
        // A 2-byte entry count. 0 gives null, and readCryptoMetadata then reads no ordinal.
        short cekTblCnt = reader.readShort();
        if (0 != cekTblCnt)
        {
            EncryptedRowArray cekTbl = new EncryptedRowArray(cekTblCnt);
            for (int i = 0; i < cekTblCnt; i++)
            {
                cekTbl.setRow(i, readCekValue(reader));
            }
            return cekTbl;
        }
        return null;
    }

    /**
     Reads one entry of the column encryption key table.
     */
    private EncryptedRow readCekValue(SQLServerByteOrderedDataReader reader) throws DriverException
    {
        // Each entry holds a database ID, key ID, key version and an 8-byte metadata version, then
        // a count of encrypted values. Each value has a 2-byte size and its bytes, then byte-,
        // short- and byte-counted names; the shared fields are repeated into every value.
        int edekDatabaseId = reader.readInt();
        int edekKeyId = reader.readInt();
        int edekKeyVersion = reader.readInt();

        byte[] mdVersion = new byte[8];
        reader.readBytes(mdVersion, 0, 8);
        short size = reader.readUnsignedByte();
        EncryptedRow eRow = new EncryptedRow(size);
        for (int i = 0; i < size; i++)
        {
            short encryptedValueSize = reader.readShort();
            byte[] encryptedValue = new byte[encryptedValueSize];
            reader.readBytes(encryptedValue, 0, encryptedValueSize);
            String keyStoreNameString = reader.readString(reader.readUnsignedByte() * 2);
            String keystoreNameInCert = reader.readString(reader.readShort() * 2);
            String algorithm = reader.readString(reader.readUnsignedByte() * 2);
            eRow.addValue(encryptedValue, edekDatabaseId, edekKeyId, edekKeyVersion, mdVersion, keystoreNameInCert, keyStoreNameString, algorithm);
        }
        return eRow;
    }

    /**
     Reads the crypto metadata of an encrypted column.
     */
    ColumnEncryptionInfo readCryptoMetadata(SQLServerByteOrderedDataReader reader, TdsChannel session, EncryptedRowArray cekTbl) throws SQLException, DriverException
    {
        // The ordinal is present only when a CEK table exists. Then come the type info for the
        // decrypted value (without flags), an algorithm byte, the encryption type and the
        // normalization version.
        short ordinal = 0;
        if (null != cekTbl)
        {
            ordinal = reader.readShort();
        }

        // Type of the cipher text
        SQLServerColumn cipherTypeInfo = new SQLServerColumn(session.connection);
        readColumnType(cipherTypeInfo, session, reader, false);

        // Algorithm 0 is followed by a byte-counted name, and 2 maps to the fixed AEAD name. Any
        // other value leaves the name null.
        byte cipherAlgo = (byte) reader.readUnsignedByte();
        String algoName = null;
        if (0 == cipherAlgo)
        {
            algoName = reader.readString(reader.readUnsignedByte() * 2);
        }

        if (2 == cipherAlgo)
        {
            algoName = "AEAD_AES_256_CBC_HMAC_SHA256";
        }

        byte encType = (byte) reader.readUnsignedByte();
        byte normVersion = (byte) reader.readUnsignedByte();
        // The ordinal picks the CEK table entry. With no table the entry is null and the ordinal
        // stays 0.
        ColumnEncryptionInfo civ = new ColumnEncryptionInfo(cekTbl == null ? null : cekTbl.getRow(ordinal), ordinal, cipherAlgo, algoName, encType, normVersion);
        civ.setColumn(cipherTypeInfo);

        return civ;
    }

    /**
     Reads the type information of a column.

     @param isCiphertext true to read the column flags as well
     @return true if the flags mark the column as encrypted
     */
    private boolean readColumnType(SQLServerColumn column, TdsChannel session, SQLServerByteOrderedDataReader reader, boolean isCiphertext)
            throws DriverException, SQLException
    {
        // The user type is 4 bytes above TDS version 2, else 2. Flags are present only in column
        // metadata (isCiphertext true), where bit 0x800 marks encryption.
        int columnLength = 0;
        // Read user type
        if (session.getTdsVersion() > 2)
        {
            column.setUserType(reader.readInt());
        }
        else
        {
            column.setUserType(reader.readUnsignedShort());
        }
        boolean isEncrypt = false;

        if (isCiphertext)
        {
            int flags = reader.readUnsignedShort();
            column.flags = flags;
            if ( (flags & 0x800) != 0)
            {
                isEncrypt = true;
            }
        }

        byte tdsType = reader.readByte();

        column.tdsType = tdsType;

        // The length's size depends on the type: 2 bytes for the variable char, binary and -16
        // types, 4 bytes for text, ntext and image, and 1 byte for sized fixed types. Fixed-width
        // types carry no length and keep 0.
        switch (tdsType)
        {
            case -91:
            case -89:
            case -83:
            case -81:
            case -25:
            case -17:
            case -16:
                columnLength = reader.readUnsignedShort();
                break;

            case 34:
            case 35:
            case 99:
                columnLength = (int) reader.readUnsignedInt();
                break;

            case 36:
            case 38:
            case 104:
            case 106:
            case 108:
            case 109:
            case 110:
            case 111:
                columnLength = reader.readUnsignedByte();
                break;

            // For sql_variant, the 4-byte maximum length has 9 subtracted before it becomes the
            // column length.
            case 98:
                columnLength = (int) reader.readUnsignedInt() - 9;
                break;

            default:
                break;
        }

        // Time types carry a scale byte instead of a length. The length comes from timeLengths,
        // plus 3 for datetime2 and 3 + 2 for datetimeoffset.
        if (tdsType == 41)
        {
            short scale = reader.readUnsignedByte();
            column.scale = scale;
            columnLength = TdsConstants.timeLengths[scale];
        }
        else if (tdsType == 42)
        {
            short scale = reader.readUnsignedByte();
            column.scale = scale;
            columnLength = TdsConstants.timeLengths[scale] + 3;
        }
        else if (tdsType == 43)
        {
            short scale = reader.readUnsignedByte();
            column.scale = scale;
            columnLength = TdsConstants.timeLengths[scale] + 3 + 2;
        }

        column.length = columnLength;

        // Decimal and numeric carry precision and scale bytes after the length.
        if (tdsType == 106 || tdsType == 108)
        {
            column.precision = reader.readUnsignedByte();
            column.scale = reader.readUnsignedByte();
        }

        // Read collation for types that need it
        if (session.getTdsVersion() >= 2)
        {
            // Collation is 5 bytes. Single-byte char types take their charset from it, while
            // national types always use UCS-2 and leave dataCharset unset. Each column keeps its
            // own array (a shared scratch buffer would leave every column the last collation).
            byte collation[] = new byte[5];

            switch (tdsType)
            {
                case -89:
                case -81:
                case 35:
                {
                    reader.readBytes(collation, 0, 5);
                    column.dataCharset = session.getCharset(session.getCodePage(collation));
                    column.charset = column.dataCharset;
                    column.collation = collation;
                    break;
                }
                case -25:
                case -17:
                case 99:
                {
                    reader.readBytes(collation, 0, 5);
                    column.charset = session.ucs2Charset;
                    column.collation = collation;
                    break;
                }
                default:
                    break;
            }
        }
        else if (tdsType == -81 || tdsType == -89 || tdsType == 35)
        {
            // Before TDS version 2 there is no collation, so single-byte char types take the
            // channel's charset.
            column.dataCharset = session.charset;
            column.charset = session.charset;
        }

        return isEncrypt;
    }

    /**
     Fills the column description and creates the value holder for the column's type.
     */
    public static void applyColumnType(TdsChannel session, SQLServerColumn column, SQLServerImplConnection connection, boolean isHierarchy, boolean isActual,
            boolean isColumn) throws SQLException
    {
        // Fills the JDBC-facing description (SQL type, type name, display size, precision,
        // searchable, signed) and creates the matching value holder. Long types also get db set to
        // the holder and tdsType rewritten to the long variant, so varchar(max) is handled as tag
        // 35 from here on.
        int userType = column.getUserType();
        int metadataPrecision = column.length;

        // The length read by readColumnType is the metadata precision here. 65535 marks the max
        // variants.
        switch (column.tdsType)
        {
            case -91:
            case -16:
            {
                // A length of 65535 means max. hierarchyid also takes the long path, but keeps its
                // real length as precision and twice that as display size.
                if ( (metadataPrecision != 65535) && !isHierarchy)
                {
                    column.precision = metadataPrecision;
                    column.displaySize = column.precision * 2;
                    column.searchable = 4;
                    column.signed = false;
                    column.setSqlType(-3);
                    column.typeName = "varbinary";
                    column.value = new SQLServerDataVarBinary(connection.connection, metadataPrecision);
                    column.driverType = 164;
                    break;
                }

                // The max path reports Integer.MAX_VALUE for display size and precision, and its
                // holder is also the column's db.
                column.displaySize = Integer.MAX_VALUE;
                column.precision = Integer.MAX_VALUE;

                if (isHierarchy)
                {
                    column.precision = metadataPrecision;
                    column.displaySize = metadataPrecision * 2;
                }
                column.signed = false;
                column.searchable = 1;
                column.setSqlType(-4);
                column.typeName = "varbinary(max)";
                column.longData = true;
                column.tdsType = 34;
                column.value = new SQLServerDataVarBinaryMax(connection.connection, 78);
                column.driverType = 78;
                column.db = (SQLServerLongData) column.value;
                break;
            }
            case -89:
            {
                // varchar(max) is described as a long character type with a VarCharMax holder
                // built with the column's charset.
                if (metadataPrecision == 65535)
                {
                    column.displaySize = Integer.MAX_VALUE;
                    column.precision = Integer.MAX_VALUE;
                    column.signed = false;
                    column.searchable = 4;
                    column.setSqlType(-1);
                    column.driverType = 18;
                    column.typeName = "varchar(max)";
                    column.longData = true;
                    column.tdsType = 35;
                    column.value = new SQLServerDataVarCharMax(connection.connection, column.dataCharset);
                    column.driverType = 76;
                    column.db = (SQLServerLongData) column.value;
                    break;
                }

                column.displaySize = metadataPrecision;
                column.precision = metadataPrecision;
                column.searchable = 4;
                column.signed = false;
                column.setSqlType(12);
                column.typeName = "varchar";
                column.value = new SQLServerDataVarChar(connection.connection, metadataPrecision, column.dataCharset);
                column.driverType = 53;
                break;
            }
            case -83:
            {
                column.precision = metadataPrecision;
                column.displaySize = column.precision * 2;
                column.searchable = 4;
                column.signed = false;
                column.setSqlType(-2);
                // User type 80 names a binary column "timestamp" instead of "binary".
                if (userType == 80)
                {
                    column.typeName = "timestamp";
                }
                else
                {
                    column.typeName = "binary";
                }
                column.value = new SQLServerDataBinary(connection.connection, metadataPrecision);
                column.driverType = 163;
                break;
            }
            case -81:
            {
                column.displaySize = metadataPrecision;
                column.precision = metadataPrecision;
                column.searchable = 4;
                column.signed = false;
                column.setSqlType(1);
                column.typeName = "char";
                column.value = new SQLServerDataChar(connection.connection, metadataPrecision, column.dataCharset);
                column.driverType = 54;
                break;
            }
            case -25:
            {
                if (metadataPrecision == 65535)
                {
                    column.displaySize = 1073741823;
                    column.precision = 1073741823;
                    column.signed = false;
                    column.searchable = 4;

                    // describeNationalAsChar reports national types as their non-national SQL
                    // types.
                    if (session.connection.describeNationalAsChar())
                    {
                        column.setSqlType(-1);
                    }
                    else
                    {
                        column.setSqlType(-16);
                    }
                    column.typeName = "nvarchar(max)";
                    column.longData = true;
                    column.tdsType = 99;
                    column.value = new SQLServerDataNVarCharMax(connection.connection, 77);
                    column.driverType = 77;
                    column.db = (SQLServerLongData) column.value;
                    break;
                }

                // nvarchar's length is in bytes, so nvarchar(50) arrives as 100 and both sizes
                // become 50.
                column.displaySize = metadataPrecision / 2;
                column.precision = metadataPrecision / 2;
                column.searchable = 4;
                column.signed = false;

                if (session.connection.describeNationalAsChar())
                {
                    column.setSqlType(12);
                }
                else
                {
                    column.setSqlType(-9);
                }

                // User type 256 names the column "sysname" instead of "nvarchar".
                if (userType == 256)
                {
                    column.typeName = "sysname";
                }
                else
                {
                    column.typeName = "nvarchar";
                }

                column.value = new SQLServerDataNVarChar(connection.connection, column.precision);
                column.driverType = 69;
                break;
            }
            case -17:
            {
                column.displaySize = metadataPrecision / 2;
                column.precision = metadataPrecision / 2;
                column.searchable = 4;
                column.signed = false;

                if (session.connection.describeNationalAsChar())
                {
                    column.setSqlType(1);
                }
                else
                {
                    column.setSqlType(-15);
                }

                column.typeName = "nchar";
                column.value = new SQLServerDataNChar(connection.connection, column.precision);
                column.driverType = 70;
                break;
            }
            case -15:
            {
                // The SQL type and holder follow xmlDescribeType: -4 gives a binary max holder,
                // while -1 and 2009 give character max holders.
                short xmlDescribeType = ((SQLServerImplConnection)session.connection.implConnection).xmlDescribeType;

                column.signed = false;
                column.searchable = 1;
                column.typeName = "xml";
                column.setSqlType(xmlDescribeType);

                switch (xmlDescribeType)
                {
                case -4:
                    column.displaySize = Integer.MAX_VALUE;
                    column.precision = Integer.MAX_VALUE;
                    column.driverType = 79;
                    column.value = new SQLServerDataVarBinaryMax(connection.connection, 79);
                    break;
                case -1:
                    column.displaySize = 1073741823;
                    column.precision = 1073741823;
                    column.driverType = 80;
                    column.value = new SQLServerDataNVarCharMax(connection.connection, 80);
                    break;
                case 2009:
                    column.displaySize = Integer.MAX_VALUE;
                    column.precision = Integer.MAX_VALUE;
                    column.driverType = 81;
                    column.value = new SQLServerDataNVarCharMax(connection.connection, 81);
                    break;
                default:
                    break;
                }

                column.db = (SQLServerLongData) column.value;
                column.longData = true;
                break;
            }
            case 34:
            {
                column.displaySize = metadataPrecision;
                column.precision = metadataPrecision;
                column.signed = false;
                column.searchable = 1;
                column.setSqlType(-4);
                column.typeName = "image";
                column.driverType = 75;
                column.value = new SQLServerDataImage(connection.connection);
                column.db = (SQLServerLongData) column.value;
                break;
            }
            case 35:
            {
                column.displaySize = metadataPrecision;
                column.precision = metadataPrecision;
                column.signed = false;
                column.searchable = 4;
                column.setSqlType(-1);
                column.typeName = "text";
                column.driverType = 73;
                column.value = new SQLServerDataText(connection.connection, column.dataCharset);
                column.db = (SQLServerLongData) column.value;
                break;
            }
            case 36:
            {
                column.displaySize = 36;
                column.precision = 36;
                column.searchable = 4;
                column.signed = false;
                column.setSqlType(1);
                column.typeName = new String("uniqueidentifier");
                column.driverType = 151;
                column.value = new SQLServerDataUniqueIdentifier(connection.connection);
                break;
            }
            // The sized integer's width picks the type: 1 tinyint, 2 smallint, 4 int, 8 bigint.
            // Any other width only reports through UtilDebug.check and creates no holder.
            case 38:
            {
                column.searchable = 4;
                if (metadataPrecision == 1)
                {
                    column.typeName = "tinyint";
                    column.setSqlType(-6);
                    column.displaySize = 3;
                    column.signed = false;
                    column.driverType = 56;
                    column.value = new SQLServerDataTinyIntNullable(connection.connection);
                    break;
                }
                if (metadataPrecision == 2)
                {
                    column.typeName = "smallint";
                    column.setSqlType(5);
                    column.driverType = 58;
                    column.value = new SQLServerDataSmallIntNullable(connection.connection);
                    break;
                }
                if (metadataPrecision == 4)
                {
                    column.typeName = "int";
                    column.setSqlType(4);
                    column.driverType = 52;
                    column.value = new SQLServerDataIntegerNullable(connection.connection);
                    break;
                }
                if (metadataPrecision == 8)
                {
                    column.typeName = "bigint";
                    column.setSqlType(-5);
                    column.driverType = 60;
                    column.value = new SQLServerDataBigIntNullable(connection.connection);
                    break;
                }
                UtilDebug.check("Unexpected integer length returned", false);
                break;
            }
            case 40:
            {
                column.searchable = 4;
                column.signed = false;
                column.typeName = "date";
                column.setSqlType(91);
                column.displaySize = 10;
                column.precision = 10;
                column.scale = 0;
                column.driverType = 162;
                column.value = new SQLServerDataDate(connection.connection);
                break;
            }
            case 41:
            {
                column.typeName = "time";
                column.searchable = 4;
                column.signed = false;

                int nScale = column.scale;

                if (((SQLServerImplConnection)session.connection.implConnection).fetchTimeAsTime)
                {
                    // As time, the display size is 8 plus the fraction digits and point, so scale
                    // 3 gives 12.
                    column.sqlType = 92;
                    column.displaySize = 8 + (nScale > 0 ? (nScale + 1) : 0);
                }
                else
                {
                    column.sqlType = 93;
                    // As timestamp, the display size is 19 plus the fraction digits and point, so
                    // scale 3 gives 23.
                    column.displaySize = 19 + (nScale > 0 ? (nScale + 1) : 0);
                }
                column.precision = column.displaySize;
                if (((SQLServerImplConnection)session.connection.implConnection).fetchTimeAsTime)
                {
                    column.driverType = 160;
                }
                else
                {
                    column.driverType = 161;
                }
                column.value = new SQLServerDataTime(connection.connection, column.driverType, column.scale, column.length, isActual);
                break;
            }
            case 42:
            {
                column.typeName = "datetime2";
                column.searchable = 4;
                column.signed = false;
                column.sqlType = 93;
                int nScale = column.scale;
                // For example, datetime2 at scale 7 gives 19 + 8 = 27, and at scale 0 gives 19.
                column.displaySize = 19 + (nScale > 0 ? (nScale + 1) : 0);
                column.precision = column.displaySize;
                column.scale = nScale;
                column.driverType = 166;
                column.value = new SQLServerDataDatetime2(connection.connection, nScale, metadataPrecision, isActual);
                break;
            }
            case 43:
            {
                column.typeName = "datetimeoffset";
                column.searchable = 4;
                column.signed = false;

                if (((SQLServerImplConnection)session.connection.implConnection).fetchDatetimeOffsetAsTimestamp)
                {
                    column.sqlType = 93;
                }
                else if (session.connection.describeNationalAsChar())
                {
                    column.setSqlType(12);
                }
                else
                {
                    column.setSqlType(-9);
                }

                int nScale = column.scale;
                // datetimeoffset at scale 7 gives 26 + 8 = 34. The driver type reflects whether it
                // is fetched as a timestamp.
                column.displaySize = 26 + (nScale > 0 ? (nScale + 1) : 0);
                column.precision = column.displaySize;
                column.scale = nScale;
                column.driverType = ((SQLServerImplConnection)session.connection.implConnection).fetchDatetimeOffsetAsTimestamp ? 167 : 168;
                column.value = new SQLServerDataDatetimeOffset(connection.connection, column.driverType, nScale, metadataPrecision, isActual);
                break;
            }
            case 48:
            {
                column.searchable = 4;
                column.setSqlType(-6);
                column.displaySize = 3;
                column.signed = false;
                column.typeName = "tinyint";
                column.driverType = 55;
                column.value = new SQLServerDataTinyInt(connection.connection);
                break;
            }
            case 50:
            case 104:
            {
                column.searchable = 4;
                column.signed = false;
                column.setSqlType(-7);
                column.typeName = "bit";
                if (column.tdsType == 104)
                {
                    column.driverType = 72;
                    column.value = new SQLServerDataBitNullable(connection.connection);
                    break;
                }
                column.driverType = 71;
                column.value = new SQLServerDataBit(connection.connection);
                break;
            }
            case 52:
            {
                column.searchable = 4;
                column.setSqlType(5);
                column.typeName = "smallint";
                column.driverType = 57;
                column.value = new SQLServerDataSmallInt(connection.connection);
                break;
            }
            case 56:
            {
                column.searchable = 4;
                column.setSqlType(4);
                column.typeName = "int";
                column.driverType = 51;
                column.value = new SQLServerDataInteger(connection.connection);
                break;
            }
            case 58:
            {
                column.searchable = 4;
                column.signed = false;
                column.typeName = "smalldatetime";
                column.setSqlType(93);
                column.displaySize = 16;
                column.precision = 16;
                column.scale = 3;
                column.driverType = 153;
                column.value = new SQLServerDataSmallDatetime(connection.connection);
                break;
            }
            case 59:
            {
                column.searchable = 4;
                column.typeName = "real";
                column.setSqlType(7);
                column.driverType = 61;
                column.value = new SQLServerDataReal(connection.connection);
                break;
            }
            // money: fixed scale 4, precision 19 and display size 21, marked as currency.
            case 60:
            {
                column.scale = 4;
                column.currency = true;
                column.searchable = 4;
                column.setSqlType(3);
                column.typeName = "money";
                column.displaySize = 21;
                column.precision = 19;
                column.driverType = 67;
                column.value = new SQLServerDataMoney(connection.connection);
                break;
            }
            case 61:
            {
                column.searchable = 4;
                column.signed = false;
                column.typeName = "datetime";
                column.setSqlType(93);
                column.displaySize = 23;
                column.precision = 23;
                column.scale = 3;
                column.driverType = 152;
                column.value = new SQLServerDataDatetime(connection.connection);
                break;
            }
            case 62:
            {
                column.searchable = 4;
                column.typeName = "float";
                column.setSqlType(6);
                column.driverType = 63;
                column.value = new SQLServerDataFloat(connection.connection);
                break;
            }
            // sql_variant reports precision 8000 and takes its display size from the metadata
            // length.
            case 98:
            {
                column.displaySize = metadataPrecision;
                column.precision = 8000;
                column.signed = false;
                column.searchable = 4;
                column.setSqlType(12);
                column.typeName = "sql_variant";
                column.driverType = 169;
                column.value = new SQLServerDataVariant(connection.connection);
                break;
            }
            case 99:
            {
                // NTEXT length is in bytes
                column.displaySize = metadataPrecision / 2;
                // An ntext length of 200 bytes gives 100 for both display size and precision.
                column.precision = metadataPrecision / 2;
                column.signed = false;
                column.searchable = 4;

                if (session.connection.describeNationalAsChar())
                {
                    column.setSqlType(-1);
                }
                else
                {
                    column.setSqlType(-16);
                }

                column.typeName = "ntext";
                column.driverType = 74;
                column.value = new SQLServerDataNText(connection.connection);
                column.db = (SQLServerLongData) column.value;
                break;
            }
            case 106:
            case 108:
            {
                // For decimal(10,2) this gives 12.
                column.displaySize = column.precision + 2; // account for sign and decimal point

                // When precision equals scale, one more position is added, so decimal(5,5) gives
                // 8.
                if (column.precision == column.scale)
                {
                    column.displaySize++;
                }

                column.searchable = 4;

                if (column.tdsType == 108)
                {
                    column.setSqlType(2);
                    column.typeName = "numeric";
                }
                else
                {
                    column.setSqlType(3);
                    column.typeName = "decimal";
                }
                column.driverType = 159;
                column.value = new SQLServerDataDecimal(connection.connection, column.length, column.precision, column.scale);
                break;
            }
            // floatn: length 4 is real and 8 is float. Any other length creates no holder here.
            case 109:
            {
                column.searchable = 4;

                if (metadataPrecision == 4)
                {
                    column.typeName = "real";
                    column.setSqlType(7);
                    column.driverType = 62;
                    column.value = new SQLServerDataRealNullable(connection.connection);
                    break;
                }
                if (metadataPrecision == 8)
                {
                    column.typeName = "float";
                    column.setSqlType(6);
                    column.driverType = 64;
                    column.value = new SQLServerDataFloatNullable(connection.connection);
                }
                break;
            }
            // Sized money: length 4 is smallmoney (precision 10, display 12), and 8 is money
            // (precision 19, display 21).
            case 110:
            {
                column.scale = 4;
                column.currency = true;
                column.searchable = 4;
                column.setSqlType(3);

                if (metadataPrecision == 4)
                {
                    column.typeName = "smallmoney";
                    column.displaySize = 12;
                    column.precision = 10;
                    column.driverType = 66;
                    column.value = new SQLServerDataSmallMoneyNullable(connection.connection);
                    break;
                }
                if (metadataPrecision == 8)
                {
                    column.typeName = "money";
                    column.displaySize = 21;
                    column.precision = 19;
                    column.driverType = 68;
                    column.value = new SQLServerDataMoneyNullable(connection.connection);
                }
                break;
            }
            // Sized datetime: length 4 is smalldatetime with scale 0, and 8 is datetime with scale
            // 3.
            case 111:
            {
                column.searchable = 4;
                column.signed = false;
                column.setSqlType(93);

                if (metadataPrecision == 4)
                {
                    column.typeName = "smalldatetime";
                    column.displaySize = 16;
                    column.precision = 16;
                    column.scale = 0;
                    column.driverType = 165;
                    column.value = new SQLServerDataSmallDatetimeNullable(connection.connection);
                    break;
                }
                if (metadataPrecision == 8)
                {
                    column.typeName = "datetime";
                    column.displaySize = 23;
                    column.precision = 23;
                    column.scale = 3;
                    column.driverType = 158;
                    column.value = new SQLServerDataDatetimeNullable(connection.connection);
                }
                break;
            }
            case 122:
            {
                column.scale = 4;
                column.currency = true;
                column.searchable = 4;
                column.setSqlType(3);
                column.typeName = "smallmoney";
                column.displaySize = 12;
                column.precision = 10;
                column.driverType = 65;
                column.value = new SQLServerDataSmallMoney(connection.connection);
                break;
            }
            case 127:
            {
                column.searchable = 4;
                column.setSqlType(-5);
                column.typeName = "bigint";
                column.driverType = 59;
                column.value = new SQLServerDataBigInt(connection.connection);
                break;
            }
            default:
            {
                String[] args =
                {
                    typeName(column.tdsType)
                };
                throw session.exceptions.createException(7005, args, "08006");
            }
        }

        // data is the same object as value, seen through the SQLServerData interface that
        // fetchColumn and skipUnreadColumns call.
        column.data = (SQLServerData) column.value;

        column.definitelyWritable = false;

        // Flags are applied only for result columns. The bits 0x0c decide writability: 0 is
        // read-only, 4 or 8 is writable, and both bits together only report through
        // UtilDebug.check.
        if (isColumn)
        {
            int flags = column.flags;

            // Nullable
            if ( (flags & 0x01) == 0)
            {
                column.nullable = 0;
            }
            else
            {
                column.nullable = 1;
            }

            // Identity
            if ( (flags & 0x10) == 0)
            {
                column.autoIncrement = false;
            }
            else
            {
                column.autoIncrement = true;
            }

            // Case sensitive
            if ( (flags & 0x02) == 0)
            {
                column.caseSensitive = false;
            }
            else
            {
                column.caseSensitive = true;
            }

            // Updateability
            switch (flags & 0x0c)
            {
                // Without a 0x0c bit the column is read-only and not writable.
                case 0:
                    column.readOnly = true;
                    column.writable = false;
                    break;
                case 4:
                case 8:
                    column.readOnly = false;
                    column.writable = true;
                    break;
                default:
                    UtilDebug.check("Unexpected read flags", false);
                    break;
            }
        }

        // Identity columns get the suffix in their type name, so "int" becomes "int identity".
        if (column.autoIncrement)
        {
            column.typeName = column.typeName + " identity";
        }
    }

    /** Decrypts the value of an encrypted column. */
    public void bindVarBinaryMaxNoop(SQLServerColumn columns) throws SQLException
    {
        // Called after each column read in fetchColumn. Columns that are not encrypted are left
        // alone.
        if (columns.isEncrypted())
        {
            bindVarBinaryMax(columns, columns.value, 0);
        }
    }

    /**
     Decrypts the given value of an encrypted column.
     */
    public void fetchColumnInto(SQLServerColumn columns, BaseData data, int jdbcType) throws SQLException
    {
        // jdbcType is forwarded, so that bindVarBinaryMax can avoid the long-data path for types
        // 19 and 20.
        if (columns.isEncrypted())
        {
            bindVarBinaryMax(columns, data, jdbcType);
        }
    }

    /** Decrypts the cipher text and reads the plain value into the column's actual type. */
    private void bindVarBinaryMax(SQLServerColumn columnIdx, BaseData data, int jdbcType) throws SQLException
    {
        // Gets the plain bytes from encryptValue and releases the outer column's long data. The
        // encryption info's column is then filled through its db.readBytes, or through
        // setFromBytes.
        byte[] plainText = encryptValue(data, columnIdx.getEncryptionInfo());

        if (columnIdx.db != null)
        {
            columnIdx.db.release();
        }

        // The db path is taken only when the inner column has long data, the connection's
        // long-data cache size is -1, and jdbcType is neither 20 nor 19.
        if (columnIdx.getEncryptionInfo().getColumn().db != null && session.connection.getLongDataCacheSize() == -1
                && jdbcType != 20 && jdbcType != 19)
        {
            columnIdx.getEncryptionInfo().getColumn().value = columnIdx.getEncryptionInfo().getColumn().db.readBytes(this, plainText);
        }
        else
        {
            columnIdx.getEncryptionInfo().getColumn().data.setFromBytes(this, plainText);
        }
    }

    /** Decrypts the cipher text held in the value; the value is cleared afterwards. */
    protected byte[] encryptValue(BaseData pdata, ColumnEncryptionInfo cryptTypeInfo) throws SQLException
    {
        // A NULL holder, or empty raw bytes, gives null.
        if (!pdata.isNull())
        {
            byte[] pRawData = pdata.getBytes(-1, null, session.exceptions);

            if (null != pRawData && pRawData.length > 0)
            {
                // The raw bytes go to ColumnCrypto.decrypt, and the holder is cleared afterwards
                // so it no longer holds them.
                byte[] decData = ColumnCrypto.decrypt(pRawData, cryptTypeInfo, session);
                pdata.clear();
                return decData;
            }
            return null;
        }
        return null;
    }

    /**
     Encodes a value to its TDS byte form according to the TDS type.
     */
    protected byte[] encodeValue(Object value, byte typeValue, int jdbcType, String precision, int scale) throws SQLException
    {
        // byte[] values pass through unchanged. Unknown tags, or widths with no case, return null.
        if (value instanceof byte[])
        {
            return (byte[]) value;
        }

        byte[] b = null;

        String encodingString = "UTF-8";
        String name = "VARCHAR/CHAR/LONGVARCHAR";

        // Strings are encoded as UTF-8, or as UTF-16LE for the national types. The fall-through
        // shares the encoding call and the 7076 error, whose arguments are the precision string,
        // the type family and the encoding.
        switch (typeValue)
        {
            case -25:
            case -17:
            case 99:
                encodingString = "UTF-16LE";
                name = "NVARCHAR/NCHAR/LONGNVARCHAR";
                // fall through

            case -89:
            case -81:
            case 35:
                try
                {
                    b = CharsetUtil.encode(encodingString, ((String) value).toCharArray());
                }
                catch (UnsupportedEncodingException e)
                {
                    String[] msgArgs =
                    {
                        precision, name, encodingString
                    };
                    throw session.connection.getExceptions().createException(7076, msgArgs);
                }
                break;

            case 36:
                try
                {
                    b = encodeGuid(UUID.fromString((String) value));
                    break;
                }
                catch (Exception e)
                {
                    String[] msgArgs =
                    {
                        precision, "STRING", "UNIQUE IDENTIFIER"
                    };
                    throw session.connection.getExceptions().createException(7076, msgArgs);
                }

            case 38:
            case 48:
            case 52:
            case 56:
            case 127:
            {
                // Integers are widened to 8 little-endian bytes whatever their width, so Integer 5
                // gives 05 00 00 00 00 00 00 00.
                ByteBuffer buf = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
                switch (jdbcType)
                {
                    case -6:
                    case 5:
                        b = buf.putLong(((Short) value).shortValue()).array();
                        break;

                    case -5:
                        b = buf.putLong(((Long) value).longValue()).array();
                        break;

                    case 4:
                        b = buf.putLong(((Integer) value).intValue()).array();
                        break;

                    default:
                        break;
                }
                break;
            }

            // datetime2 bytes come from DateTimeEncoder with the given scale, and datetimeoffset
            // from its string form.
            case 42:
                b = DateTimeEncoder.toDateTime2Bytes((DateTimeValue) value, scale);
                break;

            case 43:
                b = DateTimeEncoder.toDateTimeOffsetBytes((String) value, scale);
                break;

            // bit is 8 little-endian bytes holding 1 or 0.
            case 50:
            case 104:
                b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                        .putLong(((Boolean) value).booleanValue() ? 1L : 0L).array();
                break;

            case 58:
            case 61:
            case 111:
                b = encodeNumeric(value, scale);
                break;

            case 59:
            case 62:
            case 109:
            {
                // Here scale carries the byte width: 4 writes a float and 8 a double.
                switch (scale)
                {
                    case 4:
                        b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(((Float) value).floatValue()).array();
                        break;
                    case 8:
                        b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(((Double) value).doubleValue()).array();
                        break;
                    default:
                        break;
                }
                break;
            }

            case 60:
            case 110:
            case 122:
            {
                ByteBuffer buf = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
                switch (scale)
                {
                    case 4:
                        // Width 4: the Integer's sign (value >> 31, which is 0 or -1) is written
                        // as the high half, then the value. For -7 that is -1, then -7, each
                        // little-endian.
                        b = buf.putInt(((Integer) value).intValue() >> 31).putInt(((Integer) value).intValue()).array();
                        break;
                    case 8:
                    {
                        // Width 8: the high 32 bits are written before the low 32, each half
                        // little-endian.
                        long longValue = (Long) value;
                        b = buf.putInt((int) (longValue >> 32)).putInt((int) longValue).array();
                        break;
                    }
                    default:
                        break;
                }
                break;
            }

            case 106:
            case 108:
                b = encodeDecimal((BigDecimal) value);
                break;

            default:
                break;
        }
        return b;
    }

    /**
     * Drops the first two bytes of RpcParameter.encodeDecimal's output. The rest goes into a
     * 16-byte array, or one of its exact size when the output exceeds 18 bytes.
     */
    private byte[] encodeDecimal(BigDecimal decimal)
    {
        int scale = decimal.scale();

        byte[] decimalBytes = RpcParameter.encodeDecimal(decimal, scale);
        byte[] bigDecBytes = new byte[(decimalBytes.length > 18) ? decimalBytes.length - 2 : 16];

        System.arraycopy(decimalBytes, 2, bigDecBytes, 0, decimalBytes.length - 2);

        return bigDecBytes;
    }

    /**
     * Width 4: two shorts, each little-endian, in 4 bytes. Width 8: two ints in 8 bytes. Any other
     * width returns null.
     */
    private byte[] encodeNumeric(Object value, int scale)
    {
        byte[] finalBytes = null;
        switch (scale)
        {
            case 4:
            {
                finalBytes = new byte[4];
                short[] shortValue = (short[]) value;
                ByteBuffer b = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
                b.putShort(shortValue[0]);
                System.arraycopy(b.array(), 0, finalBytes, 0, 2);
                b.clear();
                b.putShort(shortValue[1]);
                System.arraycopy(b.array(), 0, finalBytes, 2, 2);
                break;
            }
            case 8:
            {
                finalBytes = new byte[8];
                int[] intValue = (int[]) value;
                ByteBuffer b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                b.putInt(intValue[0]);
                System.arraycopy(b.array(), 0, finalBytes, 0, 4);
                b.clear();
                b.putInt(intValue[1]);
                System.arraycopy(b.array(), 0, finalBytes, 4, 4);
                break;
            }
            default:
                break;
        }
        return finalBytes;
    }

    /**
     * Starts from the UUID's big-endian 16 bytes, then reverses the first 4-byte group and the
     * next two 2-byte groups.
     */
    private byte[] encodeGuid(UUID uuid)
    {
        ByteBuffer uuidBuf = ByteBuffer.wrap(new byte[16]);
        uuidBuf.putLong(uuid.getMostSignificantBits());
        uuidBuf.putLong(uuid.getLeastSignificantBits());

        // Swap the first three groups to little-endian order
        byte[] buffer = uuidBuf.array();
        // For 00112233-4455-6677-..., the result starts 33 22 11 00 55 44 77 66, and the last 8
        // bytes are unchanged.
        byte temp = buffer[0];
        buffer[0] = buffer[3];
        buffer[3] = temp;
        temp = buffer[1];
        buffer[1] = buffer[2];
        buffer[2] = temp;
        temp = buffer[4];
        buffer[4] = buffer[5];
        buffer[5] = temp;
        temp = buffer[6];
        buffer[6] = buffer[7];
        buffer[7] = temp;

        return buffer;
    }

    public EncryptedRowArray getCekTable()
    {
        return cekTable;
    }

    /**
     Writes the decrypted bytes, decoded with the charset if one is given, into the stream.  Binary
     and char values are padded to the column length.
     */
    public void writeStream(byte[] cryptValue, CharsetCodec charSet, LongDataBuffer valueStream, byte tdsType, int columnLength,
            BaseExceptions exceptions) throws SQLException
    {
        // Without a charset the bytes are copied at the running offset in slices of up to 16384.
        // With one, they are decoded through a stream over cryptValue.
        try
        {
            long written = 0L;
            int curRead = 0;

            // byteLeft counts down per slice. A 20000-byte value is written as 16384 and then
            // 3616.
            if (charSet == null)
            {
                int byteLeft = cryptValue.length;
                do
                {
                    int readLimit = Math.min(16384, byteLeft);
                    written += (long) valueStream.write(written, cryptValue, (int) written, readLimit);
                    byteLeft -= readLimit;
                }
                while (byteLeft > 0);
            }
            else
            {
                // Both streams are closed in the finally block, and close errors are ignored.
                byte buffer[] = session.getByteBuffer(16384);
                InputStream st = new ByteArrayInputStream(cryptValue);
                InputStream inputStream = charSet.createDecodingStream(st, cryptValue.length);

                try
                {
                    while (curRead != -1)
                    {
                        curRead = inputStream.read(buffer, 0, 16384);
                        if (curRead != -1)
                        {
                            written += (long) valueStream.write(written, buffer, 0, curRead);
                        }
                    }
                }
                finally
                {
                    try
                    {
                        st.close();
                    }
                    catch (IOException e)
                    {
                    }
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }

            // Binary values are padded with zero bytes and char values with spaces up to the
            // column length. Example: 6 bytes written for a length of 10 get 4 fill bytes. Decoded
            // chars take two bytes each, high first, so a char value pads with 0x00 0x20 pairs up
            // to twice the column length.
            if (tdsType == -83 || tdsType == -81)
            {
                // Fill bytes are 32 for char (-81) and 0 for binary (-83). For char, each pass
                // writes a zero byte and then the blank.
                int fillerByte = tdsType == -81 ? 32 : 0;
                while (written < (tdsType == -81 ? 2L * columnLength : columnLength))
                {
                    if (tdsType == -81)
                        valueStream.put(written++, (byte) 0);
                    long position = written;
                    written = position + 1L;
                    valueStream.put(position, (byte) fillerByte);
                }
            }
        }
        catch (Exception e)
        {
            throw exceptions.wrapException(e);
        }
    }

    /**
     * One TABNAME entry. Parts absent from the token stay empty strings, so readColInfo copies ""
     * into the column rather than null.
     */
    class TableName
    {
        String databaseName = "";
        String ownerName = "";
        String tableName = "";
    }
}
