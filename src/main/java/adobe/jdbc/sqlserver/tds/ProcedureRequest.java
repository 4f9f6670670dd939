/*
 * Sends a stored-procedure call as an RPC request and binds each row of parameter values to
 * RpcParameter objects. bindParams stores the binding settings and declares one RpcParameter per
 * column of the first row, keeping column 1 apart when hasReturnValue is set. runStatement writes
 * each parameter row through writeRows and then passes the statement to onStatement. When column
 * encryption is enabled, the first row is bound, describeParamEncryption runs on the text given to
 * setSqlText, and the row is bound again, so setSqlText has to be called before runStatement in
 * that case.
 */
package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import adobe.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import adobe.jdbc.sqlserver.SQLServerImplConnection;
import adobe.jdbc.sqlserver.SQLServerImplStatement;
import adobe.sqlserver.jdbc.base.ParameterRowSet;
import adobe.sqlserver.jdbc.base.ParameterValue;
import adobe.sqlserver.jdbc.base.WarningChain;
import adobe.sqlserver.util.ObjectList;

import java.sql.SQLException;

public class ProcedureRequest extends RpcRequest {
    private static String footprint = "$Revision$";

    private String procName;
    private boolean hasReturnValue;
    private String sqlText;

    public ProcedureRequest(TdsChannel channel, SQLServerByteOrderedDataReader reader,
            SQLServerByteOrderedDataWriter writer, String procName, boolean hasReturnValue) {
        super(channel, reader, writer);
        this.procName = procName;
        this.hasReturnValue = hasReturnValue;
    }

    public void bindParams(ObjectList rows, int maxPrecision, boolean unicode, int describeMode, int stringOutputType) {
        this.paramSets = rows;
        this.maxPrecision = maxPrecision;
        this.unicode = unicode;
        this.describeMode = describeMode;
        this.stringOutputType = stringOutputType;
        if (rows == null) {
            return;
        }
        // Only the first row's columns decide how many parameters are declared; later rows are
        // bound onto these same parameters.
        int columnCount = ((ParameterRowSet) rows.get(0)).getColumnCount();

        // Parameter 1 is the return value; it gets its own parameter only when column encryption is enabled
        for (int index = 1; index <= columnCount; ++index) {
            // With hasReturnValue, column 1 declares no regular parameter, so declared parameter k
            // serves column k+1. For example, 3 columns declare parameters only for indexes 2 and
            // 3. Without column encryption, returnParam stays unset and the return column is not
            // bound.
            if (index == 1 && this.hasReturnValue) {
                if (((SQLServerImplConnection) this.session.connection.implConnection).isColumnEncryptionEnabled()) {
                    this.returnParam = new RpcParameter(this.session, maxPrecision);
                }
            } else {
                this.declareParam(new RpcParameter(this.session, maxPrecision), index);
            }
        }
    }

    @Override
    public void runStatement(SQLServerImplStatement statement, WarningChain warnings) throws SQLException {
        this.reset();
        ParameterRowSet row;
        // More than one parameter row is a batch. Each row is bound and written as its own request
        // while the session is locked, and writeRequest gets true only for the first row.
        if (this.paramSets != null && this.paramSets.size() > 1) {
            synchronized (this.session) {
                int index = 0;

                while (index < this.paramSets.size()) {
                    this.setPendingName(this.procName, 0);
                    row = (ParameterRowSet) this.paramSets.get(index);

                    try {
                        this.writeRows(row);
                        // The encryption description is fetched only for the first row, which is
                        // then bound a second time. Later rows are bound once.
                        if (((SQLServerImplConnection) this.session.connection.implConnection).isColumnEncryptionEnabled()
                                && index == 0) {
                            this.describeParamEncryption(this.sqlText);
                            this.writeRows(row);
                        }

                        this.restoreParams();
                        this.writeRequest(index == 0);
                        ++index;
                    } catch (SQLException e) {
                        // The pending name is cleared before rethrowing, so a later run does not
                        // start with it still set.
                        this.clearPendingName();
                        throw e;
                    }
                }

            }
        } else {
            this.setPendingName(this.procName, 0);
            // With no parameter rows, row stays null and nothing is bound. The describe step can
            // still run; writeRows(null) then returns at once.
            row = this.paramSets != null ? (ParameterRowSet) this.paramSets.get(0) : null;
            if (this.paramSets != null) {
                this.writeRows(row);
            }

            // The flag enabled lets the describe step run once on this path and is then cleared,
            // so later executions skip it. The batch path does not consult it.
            if (((SQLServerImplConnection) this.session.connection.implConnection).isColumnEncryptionEnabled()
                    && this.enabled) {
                this.describeParamEncryption(this.sqlText);
                this.writeRows(row);
                this.enabled = false;
            }

            this.restoreParams();
        }

        this.onStatement(statement);
    }

    private void writeRows(ParameterRowSet rows) throws SQLException {
        if (rows == null) {
            return;
        }
        int columnCount = rows.getColumnCount();
        RpcParameter param = null;
        // bindMode 2 binds by position. With a return value, column 1 goes to returnParam (when
        // one exists) and column k to declaredParams[k-2]. Otherwise column k goes to
        // declaredParams[k-1]. For example, with a return value, column 3 binds
        // declaredParams.get(1).
        if (rows.bindMode == 2) {
            for (int index = 1; index <= columnCount; ++index) {
                if (index == 1 && this.hasReturnValue) {
                    if (this.returnParam != null) {
                        this.returnParam.bindColumn(index, rows, this.unicode, this.describeMode, this.stringOutputType);
                    }
                } else {
                    if (this.hasReturnValue) {
                        param = (RpcParameter) this.declaredParams.get(index - 2);
                    } else {
                        param = (RpcParameter) this.declaredParams.get(index - 1);
                    }
                    param.bindColumn(index, rows, this.unicode, this.describeMode, this.stringOutputType);
                }
            }
        } else {
            // Other bind modes find the return value by name instead of assuming column 1. The
            // first column whose value, under second argument 1 or else 2, is named @RETURN_VALUE
            // or RETURN_VALUE is bound to returnParam and then skipped.
            boolean returnValueFound = false;

            for (int index = 1; index <= columnCount; ++index) {
                if (this.hasReturnValue && !returnValueFound) {
                    ParameterValue value = rows.getValue(index, 1);
                    if (value == null) {
                        value = rows.getValue(index, 2);
                    }

                    if (value != null && (value.name.equalsIgnoreCase("@RETURN_VALUE")
                            || value.name.equalsIgnoreCase("RETURN_VALUE"))) {
                        returnValueFound = true;
                        if (this.returnParam != null) {
                            this.returnParam.bindColumn(index, rows, this.unicode, this.describeMode, this.stringOutputType);
                        }
                        continue;
                    }
                }

                // If no return-value column was found, columns map one to one onto declaredParams,
                // even when hasReturnValue is true: the last column then gets the parameter that
                // bindParams left out for the return value.
                if (returnValueFound) {
                    // Once the return column has been seen, column k uses declaredParams[k-2]. For
                    // example, a return value in column 2 makes column 3 use index 1.
                    param = (RpcParameter) this.declaredParams.get(index - 2);
                } else {
                    // A column beyond the declared parameters gets a new RpcParameter declared on
                    // demand, so a row wider than the one bindParams saw still binds.
                    if (index > this.declaredParams.size())
                        this.declareParam(new RpcParameter(this.session, this.maxPrecision), index);
                    param = (RpcParameter) this.declaredParams.get(index - 1);
                }
                // A named column can stand before the return value, so its output goes back to it.
                param.lastColumnIndex = index;
                param.bindColumn(index, rows, this.unicode, this.describeMode, this.stringOutputType);
            }
        }
    }

    /**
     * Must be set before runStatement when column encryption is enabled, because this text is what
     * describeParamEncryption receives.
     */
    public final void setSqlText(String sqlText) {
        this.sqlText = sqlText;
    }
}
