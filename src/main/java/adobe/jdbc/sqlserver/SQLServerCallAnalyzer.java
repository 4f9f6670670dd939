package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.RpcParameter;
import adobe.jdbc.sqlserver.tds.RpcRequest;
import adobe.jdbc.sqlserver.tds.TdsChannel;
import adobe.sqlserver.jdbc.base.BaseExceptions;
import adobe.sqlserver.jdbc.base.BaseMessages;
import adobe.sqlserver.jdbc.base.ParameterRowSet;
import adobe.sqlserver.jdbc.base.SqlToken;
import adobe.sqlserver.jdbc.base.SqlTokenizer;
import adobe.sqlserver.jdbc.base.WarningChain;
import adobe.sqlserver.util.ObjectList;

import java.sql.SQLException;

/**
 * Finds the server's declared type of each parameter of a statement or procedure call before it
 * is sent (describeOutputParameters), so that an output parameter goes out declared as, and is
 * read back as, what the server holds: varchar(max) rather than varchar(8000), date rather than
 * datetime, xml, varbinary(max). The markers of the SQL are named @P1, @P2, ... and the text is
 * given to sp_describe_undeclared_parameters (SQL Server 2012 and later), which also describes
 * the parameters of an EXEC from the procedure's own declaration. Each described parameter gets
 * declaredType (upper case, "(MAX)" for a max type; a max type also gets declaredLength 65535),
 * its length and its decimal digits. Without column encryption only the outputs and the return
 * value are described; with it every parameter is, since the encrypted parameter declarations
 * name each type with its length and scale. A server that cannot describe the statement leaves
 * the parameters as they were.
 */
public class SQLServerCallAnalyzer {
    private BaseExceptions exceptions;
    private TdsChannel channel;
    private SQLServerByteOrderedDataReader reader;
    private SQLServerByteOrderedDataWriter writer;
    private String sql;
    private ObjectList declaredParams;
    private boolean outputsOnly;
    private RpcParameter returnParam;
    private ObjectList bulkData;

    public SQLServerCallAnalyzer(BaseExceptions exceptions, TdsChannel channel, SQLServerByteOrderedDataReader reader,
                                 SQLServerByteOrderedDataWriter writer, String sql, ObjectList declaredParams, boolean encryptionOff) {
        this.exceptions = exceptions;
        this.channel = channel;
        this.reader = reader;
        this.writer = writer;
        this.sql = sql;
        this.declaredParams = declaredParams;
        this.outputsOnly = encryptionOff;
    }

    public void setReturnParam(RpcParameter returnParam) {
        this.returnParam = returnParam;
    }

    public void setBulkData(ObjectList bulkData) {
        this.bulkData = bulkData;
    }

    public void analyze() throws SQLException {
        if (this.channel.getDatabaseMajorVersion() < 11 || this.bulkData == null || this.bulkData.isEmpty()) {
            return;
        }

        // Marker k is column k of the parameter rows. The declared parameters are the columns in
        // order, less a leading return value column ("? = name ...") of a procedure call.
        ParameterRowSet row = (ParameterRowSet) this.bulkData.get(0);
        StringBuilder text = new StringBuilder();
        int markers = 0;
        SqlTokenizer tokenizer = new SqlTokenizer();
        tokenizer.setInput(this.sql, '\'', '"');
        for (SqlToken token = tokenizer.next(); token.tokenType != 6; token = tokenizer.next()) {
            if (token.tokenType == 8) {
                text.append("@P").append(++markers);
            } else {
                text.append(token.value);
            }
        }

        int offset = markers - this.declaredParams.size();
        if (markers == 0 || offset < 0) {
            return;
        }

        String tsql = text.toString();
        RpcRequest describe = new RpcRequest(this.channel, this.reader, this.writer);
        WarningChain warnings = new WarningChain(BaseMessages.getInstance());
        try {
            describe.setPendingName("sp_describe_undeclared_parameters", 0);
            RpcParameter statement = new RpcParameter(this.channel, 0);
            statement.bindString((byte) 99, true, false, tsql.length(), tsql.length(), 0, tsql);
            describe.addCurrentParam(statement);
            describe.onStatement(null);
            describe.processResponse(1, warnings);
            // One row per parameter: parameter_ordinal, name (@Pk for marker k),
            // suggested_system_type_id, suggested_system_type_name, ...
            while (describe.advanceRow(warnings)) {
                String name = describe.fetchColumn(2, 12).value.getString(-1, this.exceptions);
                String typeName = describe.fetchColumn(4, 12).value.getString(-1, this.exceptions);
                int ordinal = name != null && name.matches("@P[0-9]+") ? Integer.parseInt(name.substring(2)) : 0;
                RpcParameter param = null;
                if (ordinal > offset && ordinal - offset <= this.declaredParams.size()) {
                    param = (RpcParameter) this.declaredParams.get(ordinal - offset - 1);
                } else if (ordinal == 1 && offset == 1) {
                    param = this.returnParam;
                }

                if (param != null && typeName != null && (!this.outputsOnly || ordinal <= offset || row.getOutputValueAt(ordinal) != null)) {
                    this.declare(param, typeName);
                }
            }
        } catch (SQLException e) {
            // the statement is sent with the types its values give
        } finally {
            describe.releaseReader();
        }
    }

    /**
     * "varchar(max)" gives VARCHAR(MAX) and length 65535, "nvarchar(50)" NVARCHAR and 50,
     * "decimal(18,2)" DECIMAL, 18 and 2, "datetime2(3)" DATETIME2 and 3 decimal digits.
     */
    private void declare(RpcParameter param, String typeName) {
        String type = typeName.trim().toUpperCase();
        int open = type.indexOf('(');
        if (open < 0) {
            param.declaredType = type;
            return;
        }

        String base = type.substring(0, open).trim();
        String[] args = type.substring(open + 1, type.indexOf(')', open)).split(",");
        if (args[0].trim().equals("MAX")) {
            param.declaredType = base + "(MAX)";
            param.declaredLength = 65535;
            return;
        }

        param.declaredType = base;
        int first = Integer.parseInt(args[0].trim());
        if (base.equals("TIME") || base.equals("DATETIME2") || base.equals("DATETIMEOFFSET")) {
            param.setDecimalDigits(first);
        } else {
            param.setLength(first);
            if (args.length > 1) {
                param.setDecimalDigits(Integer.parseInt(args[1].trim()));
            }
        }
    }
}
