package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.encryption.EncryptedRowArray;

/**
 * The columns a bulk load writes into, as SQLServerImplConnection.getBulkLoadColumnDescriptions
 * found them: the column metadata of "select <column list> from <table> where 0=1", to which
 * sp_tablecollations then adds each character column's collation (collationId, the 5 TDS bytes,
 * and collationName).
 */
public class SQLServerBulkLoadColumnDescriptions {
    private SQLServerColumn[] columns;

    /**
     * The key table of the describing select is not kept: every encrypted column carries its key
     * entries and its ordinal in that table, from which the bulk loader rebuilds it.
     */
    public SQLServerBulkLoadColumnDescriptions(SQLServerColumn[] columns, EncryptedRowArray cekTable) {
        this.columns = columns;
    }

    public SQLServerColumn[] getColumns() {
        return this.columns;
    }

    /**
     * The collation name of each column, in column order, as sp_tablecollations reported it; null
     * for a column the procedure gave none for (the non-character types). The bulk loader declares
     * the character columns of its INSERT BULK with them.
     */
    public String[] getCharsets() {
        if (this.columns == null) {
            return null;
        }

        String[] charsets = new String[this.columns.length];
        for (int i = 0; i < this.columns.length; i++) {
            charsets[i] = this.columns[i].collationName;
        }

        return charsets;
    }
}
