/*
 * Reads the current row's columns strictly forward from the reader stream. getColumnValue skips
 * over columns between the last one read and the requested one. It checks the null bitmap so that
 * null columns consume no stream data, then reads the requested column and advances
 * reader.columnIndex. Requesting a column at or before that index raises error 6102. Encrypted
 * columns go through fetchColumnInto, and the value is taken from the column's encryption info.
 */
package adobe.jdbc.sqlserver;

import adobe.sqlserver.jdbc.base.BaseData;

import java.sql.SQLException;

public class SQLServerImplResultSetSerialized extends SQLServerImplResultSet {
	
	SQLServerImplResultSetSerialized() {
		this.resultKind = 3;
	}

	@Override
	public int getResultKind() {
		// Columns are read strictly in order.
		return 3;
	}
	
	@Override
	public BaseData getColumnValue(int colNum, int targetType) throws SQLException {
        SQLServerColumn col = null;
        BaseData retVal = null;
        byte nullBits;
        int i;
        
        if (colNum <= this.reader.columnIndex)
            throw this.exceptions.createException(6102, new String[] {Integer.toString(colNum)});
        while (colNum > this.reader.columnIndex + 1) {
            i = this.reader.columnIndex;
            col = this.reader.columns[i];
            // Column i's null bit is bit (i & 7) of byte i >> 3; for example, zero-based column 10
            // uses byte 1, bit 2.
            nullBits = this.reader.nullBitmap[i >> 3];
            if (nullBits == 0 || (nullBits & 1 << (i & 7)) == 0)
              col.data.skipValue(reader);
            this.reader.columnIndex += 1;
        }
        i = this.reader.columnIndex;
        col = this.reader.columns[i];
        retVal = col.value;
        nullBits = this.reader.nullBitmap[i >> 3];
        if (nullBits != 0 && (nullBits & 1 << (i & 7)) != 0)
          retVal.setNullValue();
        else {
			// For encrypted columns the large cache is switched on before the read.
			if (col.data instanceof SQLServerDataVarBinaryMax)
				((SQLServerDataVarBinaryMax) col.data).setUseLargeCache(col.isEncrypted());

            col.data.readValue(this.reader);
        }
        this.reader.columnIndex += 1;
        if (col.isEncrypted()) {
            this.reader.fetchColumnInto(col, retVal, targetType);
            retVal = col.getEncryptionInfo().getColumn().value;
        }
        return retVal;
	}
}
