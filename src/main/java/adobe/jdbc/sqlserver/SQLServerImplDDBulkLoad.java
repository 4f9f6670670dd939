package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.encryption.ColumnEncryptionInfo;
import adobe.jdbc.sqlserver.encryption.EncryptedRowArray;
import adobe.jdbc.sqlserver.tds.QueryRunner;
import adobe.jdbc.sqlserver.tds.TdsChannel;
import adobe.jdbc.sqlserver.tds.TdsRpcParamWriter;
import adobe.sqlserver.jdbc.base.BulkLoadHandle;
import adobe.sqlserver.jdbc.base.BulkParameterSet;
import adobe.sqlserver.jdbc.base.WarningChain;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

/**
 * Loads rows into a table through the TDS bulk load: an INSERT BULK statement declares the target
 * columns, then a bulk load message (packet type 7) carries COLMETADATA, one ROW per source row
 * and DONE (TdsRpcParamWriter writes them), and the server answers with the count of rows loaded.
 * Column i of the parameter set goes to column i of the table. With a batch size above 0 every
 * that many rows make a batch of their own (a new INSERT BULK and message).
 * <p>
 * bulkLoadOptions bits: 1 loads identity columns with the values given (otherwise they are left
 * out and the server assigns them), 2 CHECK_CONSTRAINTS, 4 TABLOCK, 8 KEEP_NULLS, 16
 * FIRE_TRIGGERS.
 */
public class SQLServerImplDDBulkLoad implements BulkLoadHandle {
    private static final int KEEP_IDENTITY = 1;
    private static final int CHECK_CONSTRAINTS = 2;
    private static final int TABLOCK = 4;
    private static final int KEEP_NULLS = 8;
    private static final int FIRE_TRIGGERS = 16;

    private SQLServerImplConnection connection;
    private TdsChannel channel;
    private SQLServerByteOrderedDataReader reader;
    private SQLServerByteOrderedDataWriter writer;
    /** Character columns are sent as their Unicode types, as string parameters are. */
    private boolean unicode;
    private String tableName;
    private SQLServerColumn[] columns;
    private String[] charsets;
    private int batchSize;
    private WarningChain errorHandler;
    private int bulkLoadOptions;
    private BulkParameterSet rows;

    /**
     * For a batch of an INSERT statement: the statement found the table and its columns.
     */
    public SQLServerImplDDBulkLoad(SQLServerImplStatement statement) {
        this((SQLServerImplConnection) statement.connectionContext, statement.tdsConnection, statement.dataReader, statement.dataWriter);
    }

    /**
     * For the DDBulkLoad extension: the columns are described from the table when the load runs.
     */
    public SQLServerImplDDBulkLoad(SQLServerImplConnection connection) {
        this(connection, connection.tdsSession, connection.dataReader, connection.dataWriter);
    }

    private SQLServerImplDDBulkLoad(SQLServerImplConnection connection, TdsChannel channel, SQLServerByteOrderedDataReader reader,
                                    SQLServerByteOrderedDataWriter writer) {
        this.connection = connection;
        this.channel = channel;
        this.reader = reader;
        this.writer = writer;
        this.unicode = connection.stringInputType == 0;
        this.errorHandler = connection.warnings;
        this.bulkLoadOptions = connection.getBulkLoadOptions();
        this.batchSize = connection.connection.getBulkLoadBatchSize();
    }

    @Override
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setColumns(SQLServerColumn[] columns) {
        this.columns = columns;
    }

    public void setCharsets(String[] charsets) {
        this.charsets = charsets;
    }

    @Override
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    @Override
    public void setErrorHandler(WarningChain errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    public void setBulkLoadOptions(int bulkLoadOptions) {
        this.bulkLoadOptions = bulkLoadOptions;
    }

    @Override
    public void setParameterSet(BulkParameterSet rows) {
        this.rows = rows;
    }

    /**
     * Sends every row of the parameter set and returns the number of rows the server loaded.
     */
    @Override
    public long executeBatch() throws SQLException {
        if (this.columns == null) {
            SQLServerBulkLoadColumnDescriptions descriptions = this.connection.getBulkLoadColumnDescriptions(this.tableName, "*");
            this.columns = descriptions.getColumns();
            this.charsets = descriptions.getCharsets();
        }

        // The field count of a parameter set is known once it stands on a row.
        boolean more = this.rows.nextRow();
        if (!more) {
            return 0;
        }

        // A column of the table without a source column, or an identity column the options leave
        // to the server, gets ordinal -1 and is not sent. A source column without a table column
        // is refused (a statement with more markers than columns is never bulk loaded).
        int[] ordinals = new int[this.columns.length];
        int fieldCount = this.rows.getFieldCount();
        if (fieldCount > this.columns.length) {
            throw this.connection.exceptions.createException(6177, new String[] {String.valueOf(fieldCount), String.valueOf(this.columns.length), this.tableName});
        }

        for (int i = 0; i < this.columns.length; i++) {
            boolean sent = i < fieldCount && ((this.bulkLoadOptions & KEEP_IDENTITY) != 0 || !this.columns[i].autoIncrement);
            ordinals[i] = sent ? i : -1;
        }

        String insertBulk = this.insertBulkText(ordinals);
        EncryptedRowArray cekTable = this.keyTable();
        long loaded = 0;
        while (more) {
            QueryRunner insert = new QueryRunner(this.channel, this.reader, this.writer);
            insert.setQuery(insertBulk);
            insert.onStatement(null);
            try {
                insert.processResponse(3, this.errorHandler);
            } finally {
                insert.releaseReader();
            }

            TdsRpcParamWriter rowWriter = new TdsRpcParamWriter(this.channel, this.reader, this.writer, this.rows, this.tableName,
                    this.columns, ordinals, this.errorHandler, this.unicode, cekTable);
            rowWriter.onStatement(null);
            rowWriter.writeParamHeaders();
            int sent = 0;
            try {
                do {
                    rowWriter.sendRow();
                    sent++;
                    more = this.rows.nextRow();
                } while (more && (this.batchSize <= 0 || sent < this.batchSize));
            } catch (SQLException e) {
                // A value that fails part way takes the message with it: what was sent of it is
                // ended with the ignore status, which the server discards without an answer.
                try {
                    this.writer.reset();
                } catch (DriverException ignored) {
                }
                rowWriter.releaseReader();
                throw e;
            }

            try {
                rowWriter.sendDoneToken();
                loaded += rowWriter.getRowCount() >= 0 ? rowWriter.getRowCount() : sent;
            } finally {
                rowWriter.releaseReader();
            }
        }

        return loaded;
    }

    /**
     * "insert bulk table ([col] type [COLLATE name], ...) [with (hints)]", each column declared
     * with the type TdsRpcParamWriter.writeTypeInfo announces for it.
     */
    private String insertBulkText(int[] ordinals) {
        StringBuilder text = new StringBuilder("insert bulk ").append(this.tableName).append(" (");
        boolean first = true;
        for (int i = 0; i < this.columns.length; i++) {
            if (ordinals[i] == -1) {
                continue;
            }

            SQLServerColumn col = this.columns[i];
            if (!first) {
                text.append(", ");
            }

            first = false;
            text.append('[').append(col.name.replace("]", "]]")).append("] ");
            String type = this.typeDeclaration(col);
            text.append(type);
            if (type.indexOf("char") >= 0 && this.charsets != null && this.charsets[i] != null) {
                text.append(" COLLATE ").append(this.charsets[i]);
            }
        }

        text.append(')');
        StringBuilder hints = new StringBuilder();
        this.appendHint(hints, CHECK_CONSTRAINTS, "CHECK_CONSTRAINTS");
        this.appendHint(hints, TABLOCK, "TABLOCK");
        this.appendHint(hints, KEEP_NULLS, "KEEP_NULLS");
        this.appendHint(hints, FIRE_TRIGGERS, "FIRE_TRIGGERS");
        if (hints.length() > 0) {
            text.append(" with (").append(hints).append(')');
        }

        return text.toString();
    }

    private void appendHint(StringBuilder hints, int option, String hint) {
        if ((this.bulkLoadOptions & option) != 0) {
            if (hints.length() > 0) {
                hints.append(", ");
            }

            hints.append(hint);
        }
    }

    /**
     * The SQL type matching the TYPE_INFO TdsRpcParamWriter.writeTypeInfo(col, false) writes for
     * the column, e.g. a varchar(20) column sent as Unicode is nvarchar(20).
     */
    private String typeDeclaration(SQLServerColumn col) {
        int length = col.length;
        boolean max = length == 65535;
        switch (col.tdsType) {
            case -91:
                return "varbinary(" + length + ")";
            case -83:
                return "binary(" + length + ")";
            case -89:
                if (this.unicode) {
                    return length > 4000 ? "nvarchar(max)" : "nvarchar(" + length + ")";
                }
                return "varchar(" + length + ")";
            case -81:
                if (this.unicode) {
                    return length > 4000 ? "nvarchar(max)" : "nvarchar(" + length + ")";
                }
                return "char(" + length + ")";
            case -25:
                return "nvarchar(" + length / 2 + ")";
            case -17:
                return "nchar(" + length / 2 + ")";
            case -15:
                return "nvarchar(max)";
            case 34:
                return max ? "varbinary(max)" : "image";
            case 35:
                if (this.unicode) {
                    return max ? "nvarchar(max)" : "ntext";
                }
                return max ? "varchar(max)" : "text";
            case 99:
                return max ? "nvarchar(max)" : "ntext";
            case 36:
            case 98:
                return "varchar(8000)";
            case 38:
                return length == 1 ? "tinyint" : length == 2 ? "smallint" : length == 4 ? "int" : "bigint";
            case 40:
                return this.channel.getTdsVersion() <= 3 ? "nvarchar(" + length / 2 + ")" : "date";
            case 41:
                return this.channel.getTdsVersion() <= 3 ? "nvarchar(" + length / 2 + ")" : "time(7)";
            case 42:
                return this.channel.getTdsVersion() <= 3 ? "nvarchar(" + length / 2 + ")" : "datetime2(7)";
            case 43:
                return this.channel.getTdsVersion() <= 3 ? "nvarchar(" + length / 2 + ")" : "datetimeoffset(7)";
            case 48:
                return "tinyint";
            case 50:
            case 104:
                return "bit";
            case 52:
                return "smallint";
            case 56:
                return "int";
            case 58:
                return "smalldatetime";
            case 59:
                return "real";
            case 60:
                return "money";
            case 61:
                return "datetime";
            case 62:
                return "float";
            case 106:
            case 108:
                return "numeric(" + col.precision + "," + col.scale + ")";
            case 109:
                return length == 4 ? "real" : "float";
            case 110:
                return length == 4 ? "smallmoney" : "money";
            case 111:
                return length == 4 ? "smalldatetime" : "datetime";
            case 122:
                return "smallmoney";
            case 127:
                return "bigint";
            default:
                return col.typeName;
        }
    }

    /**
     * The column encryption key table the COLMETADATA starts with, rebuilt from the encrypted
     * columns: each holds its key entries and its ordinal in the table the describing select
     * returned. Null when no column is encrypted.
     */
    private EncryptedRowArray keyTable() {
        int size = 0;
        for (SQLServerColumn col : this.columns) {
            ColumnEncryptionInfo info = col.getEncryptionInfo();
            if (info != null) {
                size = Math.max(size, info.getOrdinal() + 1);
            }
        }

        if (size == 0) {
            return null;
        }

        EncryptedRowArray table = new EncryptedRowArray(size);
        for (SQLServerColumn col : this.columns) {
            ColumnEncryptionInfo info = col.getEncryptionInfo();
            if (info != null) {
                table.setRow(info.getOrdinal(), info.getKeyEntries());
            }
        }

        return table;
    }
}
