/*
 * Streams the rows of a table-valued parameter onto a TDS connection, encrypting the values of
 * columns that carry encryption info when the connection has column encryption on. onStatement
 * opens a bulk-load message, writeParamHeaders sends the metadata token with the key table and one
 * type description per included column, sendRow sends one row per call, and sendDoneToken closes
 * the rows and reads the reply. Within sendRow, fetchValue converts every included value into the
 * shared ColumnValue holders before writeValue serializes them. writeTypeInfo and writeValue must
 * treat each type code alike, and every loop skips columns whose paramOrdinals entry is -1.
 */
package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import adobe.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import adobe.jdbc.sqlserver.SQLServerColumn;
import adobe.jdbc.sqlserver.SQLServerImplConnection;
import adobe.jdbc.sqlserver.SQLServerImplStatement;
import adobe.jdbc.sqlserver.encryption.ColumnCrypto;
import adobe.jdbc.sqlserver.encryption.ColumnEncryptionInfo;
import adobe.jdbc.sqlserver.encryption.EncryptedCekValue;
import adobe.jdbc.sqlserver.encryption.EncryptedRowArray;
import adobe.sqlserver.jdbc.base.BulkParameterSet;
import adobe.sqlserver.jdbc.base.DateTimeValue;
import adobe.sqlserver.jdbc.base.WarningChain;
import adobe.sqlserver.util.ByteUtil;
import adobe.sqlserver.util.DriverException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;

/**
 * Writes table-valued parameter column metadata and row data to the TDS stream.
 */
public final class TdsRpcParamWriter extends TdsReader {
	private static String footprint = "$Revision$";
	
	// Values to write as parameters (Plus all necessary meta)
	private BulkParameterSet rowData;
	/**
	 * Column encryption key entries that writeTvpColumns puts into the metadata. It may be null,
	 * and then a zero key count is sent when encryption is on.
	 */
	private EncryptedRowArray cekTable;
	/**
	 * Sent in the descriptions of type codes 34, 35 and 99 that do not use the 65535-length form,
	 * prefixed with its char count.
	 */
	private String tableName;

	// For BLOB, type, length, etc.
	private SQLServerColumn[] paramColumns;
	/**
	 * One entry per column in paramColumns, and there must be at least that many. A value of -1 leaves
	 * the column out. The same test is repeated in every loop of writeParamHeaders and sendRow,
	 * and those loops must agree, or the count, the metadata and the row values fall out of step.
	 */
	private int []  paramOrdinals;
	/**
	 * Receives truncation warning 7027 from fetchValue and any warnings that processResponse
	 * collects from the server reply in sendDoneToken.
	 */
	private WarningChain warnings;
	
	// Some values copied over from the specific Statment implementation
	protected boolean unicode;
	// Values of the columns we are about to write out
	private ColumnValue [] columnValues;

	
	// There is one of these for each column we are going to write
	private final class ColumnValue {
		/**
		 * Converted value ready for writeValue: a byte array, String, boxed number, Boolean, short
		 * array or int array, depending on the type code. An encrypted column may briefly hold a
		 * DateTimeValue, BigDecimal or Long before encryption replaces it with the encrypted byte
		 * array.
		 */
		Object value;
		/**
		 * Set only by the -91/-83 binary cases, the time codes 41 to 43 and encrypted values;
		 * writeValue reads it only for the -91/-83 and 41 to 43 branches.
		 */
		int valueLength;
		/**
		 * Used only by codes 106 and 108, where writeValue sends it ahead of the 16 magnitude
		 * bytes.
		 */
		int sign;
	}

	/**
	 * Construct the writer for the given parameter rows
	 * 
	 * @param channel
	 * @param reader
	 * @param writer
	 * @param rowData
	 * @param tableName
	 * @param paramColumns
	 * @param paramOrdinals
	 * @param warnings
	 * @param unicode
	 * @param cekTable
	 * @throws SQLException
	 */
	public TdsRpcParamWriter(TdsChannel channel, 
	                      SQLServerByteOrderedDataReader reader,
	                      SQLServerByteOrderedDataWriter writer,
	                      BulkParameterSet rowData,
	                      String tableName,
	                      SQLServerColumn [] paramColumns,
	                      int []paramOrdinals, 
	                      WarningChain warnings,
	                      boolean unicode,
	                      EncryptedRowArray cekTable) throws SQLException {
		super(channel, reader, writer, TdsConstants.PACKET_BULK_LOAD);
		
        this.rowData = rowData;
        this.tableName = tableName;
	    this.paramColumns = paramColumns;
	    this.paramOrdinals = paramOrdinals;
	    this.warnings = warnings;
	    this.unicode = unicode;
	    this.cekTable = cekTable;
	    
	    // One value holder per column
	    columnValues = new ColumnValue[paramColumns.length];
	    // Holders are created once here and reused for every row sendRow sends. A column that is
	    // null in a row keeps the previous row's value in its holder, so writeValue must test
	    // rowData.isNull and not cv.value.
	    for ( int i = 0 ; i < paramColumns.length ; i++ ) {
	        columnValues[i] = new ColumnValue();
	    }
	}

	
	/**
  	 * Starts the execution and prepares the writer and reader
  	 * for sending the parameters to the TDS pipe
  	 * 
  	 * @param statement
  	 * @throws SQLException
 	 */
	@Override
	public void onStatement(SQLServerImplStatement statement) throws SQLException {
	    // Puts the session into packet type 7, the type also given to the superclass. It then
	    // starts a new message and resets the reader, and a DriverException is converted through
	    // the connection.
	    try {
            beginExecution();

            // Indicate this should be sent as a bulk load and setup the buffer
            session.setPacketType(TdsConstants.PACKET_BULK_LOAD);
            writer.startMessage();
            reader.reset();
            return;
	    } catch (DriverException total) {
	        // The connection turns the DriverException into the SQLException thrown to the caller,
	        // using the session's exception factory.
	        throw session.connection.handleDriverException(session.exceptions, total);
	    }
	}

	
	
	/**
     * Column meta data of the parameter rows is sent here
     */
    public void writeParamHeaders() throws SQLException {
        try {
            // First pass only counts the included columns. The second loop below must apply the
            // same -1 test, so the count matches the descriptions that follow; for example,
            // ordinals {0, -1, 2} give a count of 2 and two descriptions.
            int realColumnsWrittenCount = 0;
            // Keep track of how many of the columns we will output
            for (int i = 0; i < paramColumns.length; i++) {
                if ( paramOrdinals[i] != -1 ) {
                    realColumnsWrittenCount++;
                }
            }

            // With no included column nothing at all is written, not even the token byte.
            if ( realColumnsWrittenCount == 0) {
                return;
            }

            // Token byte, then the column count as a short; exactly that many column descriptions
            // are written by the loop below.
            writer.writeByte( 129 );
            writer.writeShort(realColumnsWrittenCount);
            
            // The key table sits between the count and the column descriptions; whether it is
            // written, and in which form, depends on the connection's encryption settings.
            writeTvpColumns( writer );

            SQLServerColumn col = null;
            // Read once for the whole header. sendRow reads the same flag again per row, and only
            // when both see it on do the metadata added here and the encrypted values sent per row
            // correspond.
            boolean columnEncryption = ((SQLServerImplConnection)session.connection.implConnection).isColumnEncryptionEnabled();
            
            for (int i = 0; i < paramColumns.length; i++) {

                col = paramColumns[i];
                if ( paramOrdinals[i] != -1 ) {
                    // user type: 2 bytes before TDS version 3, 4 bytes after
                    if (session.getTdsVersion() <  3)
                        writer.writeShort(0);
                    else
                        writer.writeInt(0);
                                    
                    // The column's flags go out unchanged as two bytes.
                    writer.writeShort(col.flags); // flags
                    // Write the StreamColumnData
                    writeTypeInfo( col, false ); 
                    
                    // Get the Encryption meta data specific to this TVP Column
                    // If there is any
    
                    ColumnEncryptionInfo ci = col.getEncryptionInfo();
                    // Encryption metadata is added only when the connection has encryption on and
                    // the column has encryption info: the key ordinal, a zero int, the encrypted
                    // column's own description written with aeCryptoMeta true, then the version,
                    // key length and normalization version bytes.
                    if ( columnEncryption &&  null != ci ) {
                        writer.writeShort(ci.getOrdinal());
                        writer.writeInt(0);
                        writeTypeInfo(ci.getColumn(), true);
                        writer.writeByte(ci.getVersion());
                        writer.writeByte(ci.getKeyLength());
                        writer.writeByte(ci.getNormalizationVersion());
                                        
                    }         
                    // The name's char count goes out as a single byte ahead of the name itself.
                    writer.writeByte(col.name.length());
                    writer.writeString( col.name );
                }
            }
            return;
        } catch (DriverException total) {
            throw session.exceptions.wrapException(total);
        }
    }

    /**
     * Writes the type description of one column: a type byte, then the length, precision, scale,
     * collation or table name the type needs. With aeCryptoMeta true it describes the encrypted
     * column inside encryption metadata, which keeps -89, -81 and 35 at their own codes and sends
     * the real scale for 41 to 43. Several codes are rewritten to another code here, and
     * writeValue must then write the bytes that the rewritten code expects.
     */
    void writeTypeInfo( SQLServerColumn col, boolean aeCryptoMeta) throws SQLException {
        try {
            int length = col.length;
                    
            switch (col.tdsType) {
                case -91:
                    writer.writeByte(-91);
                    writer.writeShort(length);
                    break;
                case -89:
                    // At this point if the column type is 
                    // Encrypted, do not widen it to unicode
                    if ( unicode && !aeCryptoMeta ) {
                        // In unicode mode the column is widened to code -25 with its length
                        // doubled, since each char takes two bytes; past 4000 chars the -1 length
                        // is used instead. Example: length 3000 is described as 6000, length 5000
                        // as -1, which matches writeValue's PLP branch for col.length above 4000.
                        if (length > 4000) {
                            writer.writeByte(-25);
                            writer.writeShort(-1);
                            writer.writeBytes(col.collation);
                        }
                        else {
                            writer.writeByte(-25);
                            writer.writeShort(length * 2);
                            writer.writeBytes(col.collation);
                        }
                    } else {
                        writer.writeByte(-89);
                        writer.writeShort(length);
                        writer.writeBytes(col.collation);
                    }
                    break;
                case -83:
                    writer.writeByte(-83);
                    writer.writeShort(length);
                    break;
                case -81:
                    // Same widening rule as code -89, applied to code -81.
                    if ( unicode && !aeCryptoMeta ) {
                        if (length > 4000) {
                            writer.writeByte(-25);
                            writer.writeShort(-1);
                            writer.writeBytes(col.collation);
                        }
                        else {
                            writer.writeByte(-25);
                            writer.writeShort(length * 2);
                            writer.writeBytes(col.collation);
                        }
                    } else {
                        writer.writeByte(-81);
                        writer.writeShort(length);
                        writer.writeBytes(col.collation);
                    }
                    break;
                // Codes -25 and -17 already carry a byte length and are sent unchanged with the
                // collation.
                case -25:
                    writer.writeByte(-25);
                    writer.writeShort(length);
                    writer.writeBytes(col.collation);
                    break;
                case -17:
                    writer.writeByte(-17);
                    writer.writeShort(length);
                    writer.writeBytes(col.collation);
                    break;
                // Code -15 has no length or collation of its own here: it is described as -25 with
                // the -1 length and a five-byte zero tail, matching the PLP value writeValue
                // always sends for it.
                case -15:
                    writer.writeByte(-25);
                    writer.writeShort(-1);
                    writer.writeInt(0);
                    writer.writeByte(0);
                    break;
                case 34:
                    // A length of 65535 switches to the -1 length form. Otherwise the length goes
                    // out as an int, followed by tableName prefixed with its char count.
                    // writeValue picks the form from col.longData, so the two must agree for a
                    // column.
                    if (length == 65535) {
                        writer.writeByte(-91);
                        writer.writeShort(-1);
                    }
                    else {
                        writer.writeByte(34);
                        writer.writeInt(length);
                        // From TDS 7.2 the table name of a text, ntext or image column goes in parts: one here.
                        if (session.getTdsVersion() > 2) writer.writeByte(1);
                        writer.writeShort(tableName.length());
                        writer.writeString(tableName);
                    }
                    break;
                case 35:
                    // Follows code 34's pattern with a collation added. In unicode mode it is
                    // described as 99, or as -25 for the 65535 form, so writeValue sends its text
                    // as unicode in that mode.
                    if ( unicode && !aeCryptoMeta ) {
                        if (length == 65535) {
                            writer.writeByte(-25);
                            writer.writeShort(-1);
                            writer.writeBytes(col.collation);
                        }
                        else {
                            writer.writeByte(99);
                            writer.writeInt(length);
                            writer.writeBytes(col.collation);
                            if (session.getTdsVersion() > 2) writer.writeByte(1);
                            writer.writeShort(tableName.length());
                            writer.writeString(tableName);
                        }
                    }
                    else {
                        if (length == 65535) {
                            writer.writeByte(-89);
                            writer.writeShort(-1);
                            writer.writeBytes(col.collation);
                        }
                        else {
                            writer.writeByte(35);
                            writer.writeInt(length);
                            writer.writeBytes(col.collation);
                            if (session.getTdsVersion() > 2) writer.writeByte(1);
                            writer.writeShort(tableName.length());
                            writer.writeString(tableName);
                        }
                    }
                    break;
                case 36:
                    // Inside encryption metadata code 36 keeps its own code with a fixed length
                    // byte of 16; otherwise it gets the same -89 description with length 8000 as
                    // code 98.
                    if( aeCryptoMeta ) {
                        writer.writeByte(36);
                        writer.writeByte(16);
                    }
                    else {
                        writer.writeByte(-89);
                        writer.writeShort(8000);
                        // The bytes returned by session.getPendingBytes are written where other
                        // -89 descriptions write the column collation, here and for code 98.
                        writer.writeBytes( session.getPendingBytes() );
                    }
                    break;
                case 38:
                    writer.writeByte(38);
                    writer.writeByte(length);
                    break;
                case 40:
                    // Older TDS versions get the value as text
                    if (session.getTdsVersion() <= 3 ) {
                        writer.writeByte(-25);
                        writer.writeShort(length);
                        writer.writeBytes(col.collation);                                                
                     }
                    else {
                        writer.writeByte(40);
                    }
                    break;
                case 41:
                    if (session.getTdsVersion() <= 3 ) {
                        writer.writeByte(-25);
                        writer.writeShort(length);
                        writer.writeBytes(col.collation);                                                
                    }
                    else {
                        writer.writeByte(41);
                        // An encrypted column's description carries its real scale; the plain
                        // description always announces 7, the scale fetchValue encodes times at.
                        if( aeCryptoMeta ) {
                            writer.writeByte(col.scale);
                        }
                        else {
                            writer.writeByte(7);
                        }
                    }
                    break;
                case 42:
                    if (session.getTdsVersion() <= 3) {
                        writer.writeByte(-25);
                        writer.writeShort(length);
                        writer.writeBytes(col.collation);                                                
                    }
                    else {
                        writer.writeByte(42);
                        if( aeCryptoMeta ) {
                            writer.writeByte(col.scale);
                        }
                        else {
                            writer.writeByte(7);
                        }

                    }
                    break;
                case 43:
                    if( session.getTdsVersion() <= 3 ){
                        writer.writeByte(-25);
                        writer.writeShort(length);
                        writer.writeBytes(col.collation);                                                
                    }
                    else {
                    	writer.writeByte(43);
                    	if( aeCryptoMeta ){
                    		writer.writeByte(col.scale);
                    	}
                    	else {
                    	    writer.writeByte(7);
                    	}
                    }
                    break;
                // The fixed-size codes 48, 52, 56 and 127 are described as 38 with an explicit
                // length of 1, 2, 4 or 8; writeValue then picks the width it sends from the
                // column's getType() and prefixes it with that count.
                case 48:
                    writer.writeByte(38);
                    writer.writeByte(1);
                    break;
                // Code 50 becomes 104 with length 1, the one-byte form writeValue sends for both
                // 50 and 104.
                case 50:
                    writer.writeByte(104);
                    writer.writeByte(1);
                    break;
                case 52:
                    writer.writeByte(38);
                    writer.writeByte(2);
                    break;
                case 56:
                    writer.writeByte(38);
                    writer.writeByte(4);
                    break;
                // The fixed-size codes 58, 59, 60, 61, 62 and 122 are described as 111, 109 or 110
                // with an explicit 4 or 8, which is why writeValue writes those lengths itself
                // instead of reading col.length.
                case 58:
                    writer.writeByte(111);
                    writer.writeByte(4);
                    break;
                case 59:
                    writer.writeByte(109);
                    writer.writeByte(4);
                    break;
                case 60:
                    writer.writeByte(110);
                    writer.writeByte(8);
                    break;
                case 61:
                    writer.writeByte(111);
                    writer.writeByte(8);
                    break;
                case 62:
                    writer.writeByte(109);
                    writer.writeByte(8);
                    break;
                // Shares the non-encrypted description of code 36; writeValue sends both as char
                // strings under the column or session charset.
                case 98:
                    writer.writeByte(-89);
                    writer.writeShort(8000);
                    writer.writeBytes( session.getPendingBytes() );
                    break;
                case 99:
                    // Like code 34, a length of 65535 switches to -25 with the -1 length; any
                    // other length gives an int length, the collation and the table name.
                    // writeValue picks its form from col.longData, so the two must agree for the
                    // column.
                    if (length == 65535) {
                        writer.writeByte(-25);
                        writer.writeShort(-1);
                        writer.writeBytes(col.collation);
                    }
                    else {
                        writer.writeByte(99);
                        writer.writeInt(length);
                        writer.writeBytes(col.collation);
                        if (session.getTdsVersion() > 2) writer.writeByte(1);
                        writer.writeShort(tableName.length());
                        writer.writeString(tableName);
                    }
                    break;
                case 104:
                    writer.writeByte(104);
                    writer.writeByte(length);
                    break;
                case 106:
                case 108:
                    writer.writeByte(108);
                    // 17 whatever length the column was described with: writeValue sends the sign
                    // byte and all 16 magnitude bytes.
                    writer.writeByte(17);
                    // Precision and scale come from the column; fetchValue rescales the value to
                    // the same col.scale, so the digits sent line up with the scale announced
                    // here.
                    writer.writeByte(col.precision);
                    writer.writeByte(col.scale);
                    break;
                // Codes 109, 110 and 111 pass the column length through unchanged; fetchValue and
                // writeValue handle only lengths 4 and 8 for them.
                case 109:
                    writer.writeByte(109);
                    writer.writeByte(length);
                    break;
                case 110:
                    writer.writeByte(110);
                    writer.writeByte(length);
                    break;
                case 111:
                    writer.writeByte(111);
                    writer.writeByte(length);
                    break;
                case 122:
                    writer.writeByte(110);
                    writer.writeByte(4);
                    break;
                case 127:
                    writer.writeByte(38);
                    writer.writeByte(8);
                    break;
                // A code not listed writes nothing; writeValue's default branch likewise writes
                // nothing for it.
                default:
                    break;
            }

            return ;

        } catch (DriverException total) {
            throw session.exceptions.wrapException(total);
        }
    }


    
    /**
     * Sends a row of data to the server
     * 
     * @throws SQLException
     *          When a column in the TVP row has failed to send
     */
    public void sendRow() throws SQLException {
        try {
            // Encryption state is read once per row and passed to every fetchValue call.
            boolean columnEncryption = ((SQLServerImplConnection)session.connection.implConnection).isColumnEncryptionEnabled();
            
            // fill the column value array with all the col values
            //  for this bulk batch execution
            // also will take this chance to check for send failures
            for (int i = 0; i < paramColumns.length; i++) {
                // Every included value is fetched before the row token is written, so a conversion
                // error or a range failure such as 6104 or 7013 stops the row before any of its
                // bytes reach the stream.
                if ( paramOrdinals[i] != -1 ) {
                    fetchValue(i, columnValues[i], columnEncryption );
                }
            }
            
            // Row token byte, followed by the values in column order, using the same -1 test as
            // the metadata so each value lands under its description.
            writer.writeByte(209);

            for (int i = 0; i < paramColumns.length; i++) {
                if ( paramOrdinals[i] != -1 ) {
                    writeValue(i);
                }
            }
            return;
         }
         catch (DriverException total) {
             throw session.exceptions.wrapException(total);
         }        
    }


    /**
     * Reads column colNo of the current row from rowData and converts it into the form writeValue
     * expects for the type code; a null leaves cv untouched. When isAe is on and the column has
     * encryption info, the switch runs on the encrypted column's type and length instead, and the
     * result is encrypted at the end. Truncation to the column length adds warning 7027 rather
     * than failing.
     */
    private void fetchValue(int colNo, ColumnValue cv, boolean isAe) throws SQLException {
        SQLServerColumn col = paramColumns[colNo];
        boolean isEncryptedColumn = false;
        ColumnEncryptionInfo ci = null;
        
        if ( isAe ) {
            // If there is any Encryption meta data make the Encrypted column
            // the one that the we actually use
            ci = col.getEncryptionInfo();
            if ( null != ci ) {
                col = ci.getColumn();
                isEncryptedColumn = true;
            }
        }
        
        // The local length starts as the column length. For encrypted columns several cases
        // overwrite it with the byte size handed to encodeValue, and paramColumns itself is never
        // changed.
        int length = col.length;
        
        switch (col.tdsType) {
            case -91:
            case -83:
                if (!rowData.isNull(colNo)) {
                     byte[] bytes;
                     
                     try {
                         bytes = rowData.getBytes(colNo);
                     }
                     catch(SQLException possibleConvSQLException) {
                         // only pass the original exception on
                         // if this is a column encrypted problem
                         if ( isEncryptedColumn)
                             throw possibleConvSQLException;
                         else
                             throw session.exceptions.createException(7080);
                     }
                    
                    int len = bytes.length;
                    // Over-long binary values are not copied; only valueLength is cut, and
                    // writeValue sends that many leading bytes. Example: 10 bytes into a length-8
                    // column send 8 bytes and add warning 7027 with the column number.
                    if (len > length) {
                        len = length;
                        warnings.addWarning( 7027, new String[] {
                                String.valueOf(colNo) } );
                    }
                    
                    // For byte sources, we can keep both the value and the length
                    // of the value to send
                    cv.valueLength = len;
                    cv.value = bytes;
                }
                break;
            case -89:
            case -81:
                if (!rowData.isNull(colNo)) {
                    String value = "";

                    int colsType = rowData.getColumnType(colNo );
                    if( colsType != -3 &&
                        colsType != -4 &&
                        colsType != -2 ) {
                        
                        // If the incoming data type is not binary, then 
                        // Get the string according to the system default for the driver
                        value = rowData.getString(colNo );
                    }
                    else {
                        byte[] rowValue = rowData.getBytes(colNo);
                        try {
                            // Binary input is decoded with the column's charset
                            value = col.charset.decode( rowValue, 0, rowValue.length );
                        }
                        catch ( DriverException total ) {
                                throw session.exceptions.wrapException(total);
                        }
                    }
                    
                    // Here the length counts chars, so a 12-char string in a length-10 column
                    // keeps its first 10 chars and adds warning 7027.
                    if (value.length() > length) {
                        value = value.substring(0, length);
                        warnings.addWarning( 7027, new String [] {
                                String.valueOf(colNo) });
                    }
                        
                    cv.value = value;
                }
                break;
           case -25:
           case -17:
                if (!rowData.isNull(colNo)) {
                    String value = "";

                    int colsType = rowData.getColumnType(colNo );
                    if( colsType != -3 &&
                        colsType != -4 &&
                        colsType != -2 ) {
                        
                        value = rowData.getString(colNo );
                    }
                    else {
                        byte[] rowValue = rowData.getBytes(colNo);
                        try {
                            value = col.charset.decode( rowValue, 0, rowValue.length );
                        }
                        catch ( DriverException total ) {
                                throw session.exceptions.wrapException(total);
                        }
                    }
                    
                    // length is in bytes, two per character
                    if (value.length() > (length / 2)) {
                        // Example: a byte length of 20 keeps at most 10 chars.
                        value = value.substring(0, (length / 2));
                        warnings.addWarning( 7027, new String [] {
                                String.valueOf(colNo) });
                    }
                        
                    cv.value = value;
                }
                break;
            // Code -15 values are taken whole, with no length check, and writeValue sends them as
            // PLP.
            case -15:
                if (!rowData.isNull(colNo)) {
                    cv.value = rowData.getString(colNo);
                }
                break;
            case 34:
                // Code 34 values stay raw bytes without a length check; writeValue sends them with
                // their own length.
                if (!rowData.isNull(colNo)) {
                    cv.value = rowData.getBytes(colNo);
                }
                break;
            case 35:
            case 99:
                if (!rowData.isNull(colNo)) {
                    String value = "";
                    
                    int colsType = rowData.getColumnType(colNo );
                    if( colsType != -3 &&
                        colsType != -4 &&
                        colsType != -2 ) {
                        
                        value = rowData.getString(colNo );
                    }
                    else {
                        byte[] rowValue = rowData.getBytes(colNo);
                        try {
                            value = col.charset.decode( rowValue, 0, rowValue.length );
                        }
                        catch ( DriverException total ) {
                                throw session.exceptions.wrapException(total);
                        }
                    }
                    // Codes 35 and 99 are not truncated; the full string goes out as text or PLP.
                    cv.value = value;
                }
                break;
            case 36:
                // Code 36 values are kept as strings and written by writeValue with the column or
                // session charset.
                if (!rowData.isNull(colNo)) {
                    String value = rowData.getString( colNo );
                    cv.value = value;
                }
                break;
            case 38:
            case 48:
            case 52:
            case 56:
            case 127:
                    if (!rowData.isNull(colNo)) {
                        // The inner switch uses the column's getType() code, which sets both the
                        // wrapper stored here and the width writeValue sends; a code not listed
                        // leaves cv.value unset.
                        int subtRpcSwitch = col.getType();
                        switch( subtRpcSwitch ) {
                            case -6: {
                                short s = rowData.getShort(colNo);
    
                                // Values outside 0 to 255 raise 6104 before anything is written;
                                // 255 passes, while 256 and -1 fail.
                                if ((s < 0) || (s > 255)) {
                                        throw session.exceptions.createException(6104);
                                }
    
                                cv.value = new Short(s);
                                break;
                            }
                            case -5: {
                                long l = rowData.getLong(colNo);
                                    
                                cv.value = new Long(l);
                                break;
                            }
                            case 4: {
                                int i = rowData.getInt(colNo);
                                    
                                cv.value = new Integer(i);
                                break;
                            }
                            case 5: {
                                short s = rowData.getShort(colNo);
    
                                cv.value = new Short(s);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                  break;
            case 40: {
                if (rowData.isNull(colNo))
                    break;

                // From TDS version 4 on the date goes out as 3 encoded bytes; earlier versions
                // send the java.sql.Date text form yyyy-mm-dd, which writeValue sends as a unicode
                // string.
                if ( session.getTdsVersion() > 3 ) {
                    DateTimeValue dtv = rowData.getDateTime(colNo);
                    byte[] v88bytes = new byte[3];
                    DateTimeEncoder.encodeDate( dtv, false, v88bytes);
                    cv.value = v88bytes;
                } else {
                   DateTimeValue dtv = rowData.getDateTime(colNo);
                   @SuppressWarnings("deprecation") 
                   Date jdate = new Date(dtv.getYear() - 1900, dtv.getMonth(), dtv.getDay() );
                   cv.value = jdate.toString();
                }
             } break;
            case 41: {
                if (rowData.isNull(colNo))
                    break;

                // Time is always encoded at scale 7, matching the 7 that writeTypeInfo announces
                // for plain columns. The byte count comes from TdsConstants.timeLengths and is
                // kept in valueLength for writeValue's length byte.
                if ( session.getTdsVersion() > 3 ) {
                    DateTimeValue dtv = rowData.getDateTime(colNo);

                    int valLength;
                    int t8scale = 7;
                    valLength= TdsConstants.timeLengths[t8scale];

                    byte[] v88bytes = new byte[valLength]; 
                    DateTimeEncoder.encodeTime( dtv, t8scale, valLength, false, v88bytes);
                    cv.valueLength = valLength;
                    cv.value = v88bytes;
                }
                else {
                    String value = rowData.getDateTime(colNo).toString();
                    // keep the time part after the space
                    cv.value = value.substring(  value.indexOf(' ') );
                }
            } break;
            case 42:
                if (rowData.isNull(colNo))
                    break;
                
                if (session.getTdsVersion() > 3) {
                    DateTimeValue dtv = rowData.getDateTime(colNo);
                        
                    // An encrypted column keeps the DateTimeValue itself and takes its byte size
                    // from the encrypted column, so encoding happens in encodeValue just before
                    // encryption.
                    if( isEncryptedColumn ) {
                        cv.value = dtv;
                        length = col.getValueLength();
                    }
                    else {
                        int valLength;
                        
                        int scale7 = 7;
                        // date part is 3 bytes
                        valLength = 3 + TdsConstants.timeLengths[scale7];
                        byte[] valRaw = new byte[valLength];
                        DateTimeEncoder.encodeDateTime2( dtv, scale7, valLength, valRaw);
                        cv.valueLength = valLength;
                        cv.value = valRaw;
                    }
                }
                else {
                    cv.value = rowData.getDateTime(colNo).toString();
                    }
                break;
            case 43:
                if ( rowData.isNull(colNo) ) 
                    break;

                if (session.getTdsVersion() > 3) {
                    // Code 43 is read as a trimmed string, not as a DateTimeValue, and encoded in
                    // the offset form, which takes 5 bytes beyond the time bytes.
                    String dots = rowData.getString(colNo).trim();
                    if( isEncryptedColumn ) {
                        cv.value = dots;
                        length = col.getValueLength();
                    }
                    else {
                        int valLength;
                        
                        int scale7 = 7;
                        valLength = 5 + TdsConstants.timeLengths[scale7];
                        byte[] valRaw = new byte[valLength];
                        DateTimeEncoder.encodeDateTimeOffset( dots, scale7, valLength, valRaw);
                        cv.valueLength = valLength;
                        cv.value = valRaw;
                    }
                
                }
                else {
                    rowData.getDateTime(colNo);
                    cv.value = rowData.getString(colNo);
                }
                break;
           case 50:
           case 104:
                if (!rowData.isNull(colNo)) {
                    // Codes 50 and 104 hold a Boolean that writeValue sends as a single byte, 1 or
                    // 0.
                    boolean v = rowData.getBoolean(colNo);

                    cv.value = new Boolean(v);
                }
                break;
            case 58:
                   if (!rowData.isNull(colNo)) {
                       // writeValue reads this result as a pair of shorts for code 58. An
                       // encrypted column passes its flag to the encoder and sends 4 bytes through
                       // encodeValue.
                       cv.value = DateTimeEncoder.toSmallDateTime(rowData.getDateTime(colNo), isEncryptedColumn);
                       if( isEncryptedColumn) {
                           length = 4;
                       }
                   }
                   break;
            case 59:
                if (!rowData.isNull(colNo)) {
                    float v = rowData.getFloat(colNo);

                    cv.value = new Float(v);
                    
                    if( isEncryptedColumn ) { length = 4; }
                }
                break;
           case 60:
                    if (!rowData.isNull(colNo)) {
                        // Money is scaled to a whole count by col.scale before the long is taken.
                        // Example: scale 4 turns 12.5 into 125000.
                        BigDecimal bdValue = rowData.getBigDecimal(colNo).movePointRight( col.scale );

                        if( isEncryptedColumn ) {
                            cv.value = bdValue.toBigInteger().longValue();
                            length = 8;
                        }
                        else {
                            // money is sent as an 8-byte value
                            long asLong = bdValue.toBigInteger().longValue();
                            // Bytes are filled most significant first and then reversed into
                            // little-endian order; writeValue sends bytes 4 to 7 before 0 to 3.
                            // Example: 0x0000000100000002 is stored as 02 00 00 00 01 00 00 00 and
                            // sent as 01 00 00 00 02 00 00 00.
                            byte[] bdValArray = new byte[8];
                            for (int b = 0; b < 8; b++) {
                                bdValArray[b] = (byte)(asLong >>> (56 - 8 * b));
                            }

                            ByteUtil.reverse(bdValArray);
                            cv.value = bdValArray;
                        }
                        
                    }
                break;
           case 61:
                   if (!rowData.isNull(colNo)) {
                       // writeValue reads this result as a pair of ints for code 61.
                       cv.value = DateTimeEncoder.toDateTime(rowData.getDateTime(colNo));
                       if ( isEncryptedColumn ) {
                           length = 8;
                       }
                   }
                   break;
            case 62:
                    if (!rowData.isNull(colNo)) {
                        double v = rowData.getDouble(colNo);

                        cv.value = new Double(v);
                        
                        if( isEncryptedColumn ) {
                            length = 8;
                        }
                    }
                break;
            case 98:
                if (!rowData.isNull(colNo)) {
                    cv.value = rowData.getString(colNo);
                }
                break;
            case 106:
            case 108:
                    if (!rowData.isNull(colNo)) {
                        BigDecimal bigDecimal = rowData.getBigDecimal(colNo);

                        if ( isEncryptedColumn ) {
                            // Encrypted decimals keep a BigDecimal rounded half up (mode 4) to
                            // col.scale and skip the byte encoding below.
                            cv.value = bigDecimal.setScale(col.scale, 4);
                            break;
                        }

                        // The magnitude is built from the absolute value; the sign travels
                        // separately in cv.sign.
                        BigDecimal decimal = bigDecimal.abs();
                        BigDecimal scaled;
                        // A value with no more fraction digits than col.scale is only shifted; one
                        // with more is first rounded half up to col.scale. Example: scale 2 and
                        // 12.345 round to 12.35 and shift to 1235.
                        if (col.scale >= decimal.scale()) {
                            scaled = decimal.movePointRight(col.scale);
                        } else {
                            scaled = decimal.setScale(col.scale, 4).movePointRight(col.scale);
                        }

                        // toByteArray is big-endian, so reversing gives the little-endian order
                        // that is sent; 1235 is 04 D3 and becomes D3 04.
                        byte[] valArray = scaled.toBigInteger().toByteArray();
                        ByteUtil.reverse(valArray);

                        // More than 16 bytes cannot fit the 16-byte field announced by length 17,
                        // so the value is refused with error 7013 naming it.
                        if (valArray.length > 16) {
                            throw session.exceptions.createException(7013, new String[] { bigDecimal.toString() });
                        }

                        // The remaining bytes stay zero, so D3 04 is sent as D3 04 followed by 14
                        // zero bytes.
                        byte[] bdValArray = ByteUtil.createFilled(16, 0);
                        System.arraycopy(valArray, 0, bdValArray, 0, valArray.length);

                        cv.sign = (bigDecimal.signum() == -1? 0: 1); // sign is 0, if negative and 1, if positive
                        cv.value = bdValArray;
                    }
                break;
            case 109:
                    if (!rowData.isNull(colNo)) {
                        // Only lengths 4 and 8 are handled: 4 reads a float and 8 a double, and
                        // any other length leaves cv.value unset.
                        switch (length) {
                            case 4: {
                                float v = rowData.getFloat(colNo);
                                cv.value = new Float(v);
                                break;
                            }
                            case 8: {
                                double v = rowData.getDouble(colNo);
                                cv.value = new Double(v);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                break;
            case 110:
                    if (!rowData.isNull(colNo)) {
                        BigDecimal bdValue = rowData.getBigDecimal(colNo);
                        switch (length) {
                            case 4: {
                                // Length 4 holds the scaled value as an int; for example, scale 4
                                // and 1.5 give 15000.
                                int asInt = bdValue.movePointRight(col.scale).intValue();
                                cv.value = new Integer(asInt);
                                break;
                            }
                            case 8: {
                                long asLong = bdValue.movePointRight(col.scale).toBigInteger().longValue();
                                // An encrypted 8-byte value keeps the long for encodeValue; the
                                // plain one is packed in the same reversed byte order as code 60.
                                if ( isEncryptedColumn ) {
                                    cv.value = asLong;
                                    break;
                                }
                                byte[] bytes = new byte[8];
                                bytes[0] = (byte)(asLong >>> 56);
                                bytes[1] = (byte)(asLong >>> 48);
                                bytes[2] = (byte)(asLong >>> 40);
                                bytes[3] = (byte)(asLong >>> 32);
                                bytes[4] = (byte)(asLong >>> 24);
                                bytes[5] = (byte)(asLong >>> 16);
                                bytes[6] = (byte)(asLong >>> 8);
                                bytes[7] = (byte)asLong;
                                ByteUtil.reverse(bytes);
                                cv.value = bytes;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                break;
            case 111:
                   if (!rowData.isNull(colNo)) {
                       DateTimeValue dv = rowData.getDateTime(colNo);
                       // Length 4 uses the small form and 8 the full form, matching the short pair
                       // and int pair writeValue reads.
                       switch (length) {
                           case 4:
                               cv.value = DateTimeEncoder.toSmallDateTime(dv, isEncryptedColumn);
                               break;
                           case 8:
                               cv.value = DateTimeEncoder.toDateTime(dv);
                               break;
                           default:
                               break;
                       }
                   }
                   break;
            case 122:
                if (!rowData.isNull(colNo)) {
                    // Code 122 is scaled like money but kept as an int, which writeValue sends
                    // with a fixed length of 4.
                    int asInt = rowData.getBigDecimal(colNo).movePointRight(col.scale).intValue();
                    cv.value = new Integer(asInt);
                    if ( isEncryptedColumn ) {
                        length = 4;
                    }
                }
                break;

            default: {
                break;
            }

        }
        
        // The plain value built above is serialized with the length set for it and then encrypted.
        // The encrypted bytes and their count replace cv.value and valueLength. writeValue then
        // lays them out by the type of paramColumns[colNo], not by the type of the encrypted column.
        if(  isEncryptedColumn &&  !rowData.isNull(colNo) ) {
            // Encrypt the plain value and send the encrypted bytes instead
            byte valueForCryptoStuff[] = ColumnCrypto.encrypt(encodeValue(cv.value, col.tdsType, col.getType(), col.name, length)
                                                      , ci
                                                      , session);

            // valueLength now holds the encrypted byte count, which the -91/-83 and 41 to 43
            // branches of writeValue use as their length prefix.
            cv.value = valueForCryptoStuff;
            cv.valueLength = valueForCryptoStuff.length;
        }
    }

    /**
     * Writes the value of one column of the current row
     * 
     * @throws SQLException
     *          When the column value has failed to send
     */
    private void writeValue(int colNo) throws SQLException {
        try {
            SQLServerColumn col = paramColumns[colNo];
            // The length comes from paramColumns, not from an encrypted column, and picks the
            // branch for codes 109, 110 and 111.
            int length = col.length;
            ColumnValue cv = columnValues[colNo];
                    
            switch (col.tdsType) {
                case -91:
                case -83:
                    // Each branch writes its null marker in the width of its own length prefix: a
                    // -1 short for two-byte lengths, a -1 long for PLP, and a 0 byte for one-byte
                    // lengths and the text-pointer form.
                    if (rowData.isNull(colNo))
                        writer.writeShort(-1);
                    else {
                        byte[] bytes = (byte[])cv.value;
                        // Only valueLength bytes are sent, which is how the truncation chosen in
                        // fetchValue takes effect.
                        writer.writeShort(cv.valueLength);
                        writer.writeBytes(bytes, 0, cv.valueLength);
                    }
                    break;

                case -89:
                case -81:
                    // This test matches writeTypeInfo, which described the column with the -1
                    // length exactly when unicode is on and the length exceeds 4000.
                    if( unicode && col.length > 4000) {
                        if ( rowData.isNull(colNo)) {
                            writer.writeLong( -1L );
                        }
                        else {
                        String str = (String)cv.value;
                        writer.writePlp(str , str.length(), true);
                        }
                    }
                    else {
                        if (rowData.isNull(colNo))
                            writer.writeShort(-1);
                        else {
                            String str = (String)cv.value;
                            if (unicode)
                                writer.writeUnicodeString(str);
                            else {
                                // Non-unicode strings are encoded with the column charset, or the
                                // session charset when the column has none; the codec is set back
                                // to session.ucs2Charset right after, so later writes start from
                                // it again.
                                if (col.charset != null)
                                    writer.codec = col.charset;
                                else
                                    writer.codec = session.charset;
                                writer.writeCharString(str);
                                writer.codec = session.ucs2Charset;
                            }
                        }
                    }
                    break;

                case -25:
                case -17:
                    if (rowData.isNull(colNo))
                        writer.writeShort(-1);
                    else {
                        String strVal = (String)cv.value;
                        writer.writeUnicodeString(strVal);
                    }
                    break;

                case -15:
                    if (rowData.isNull(colNo))
                        writer.writeLong( -1L );
                    else {
                        String str = (String)cv.value;
                        writer.writePlp(str, str.length(), true);
                    }
                    break;
                    
                case 34:
                   if ( col.longData ) {
                       if ( rowData.isNull(colNo) ) {
                           writer.writeLong( -1L );
                       }
                       else {
                           byte[] bytes = (byte[])cv.value;
                           writer.writePlp(bytes, bytes.length, false);
                       }
                       
                   }
                   else {
                       if (rowData.isNull(colNo))
                           writer.writeByte(0);
                       else {
                           // The non-PLP form sends a pointer length of 16 and 24 zero bytes
                           // before the data, which then carries its own int byte count.
                           writer.writeByte( 16);
                           // text pointer
                           for (int i = 0; i < 24; i++)
                               writer.writeByte(0);
        
                           byte bytes[] = (byte[])cv.value;
                           writer.writeInt(bytes.length);
                           writer.writeBytes(bytes);
                       }
                   }
                   break;

                case 35:
                if ( col.longData ) {
                    if ( rowData.isNull(colNo)) {
                        writer.writeLong( -1L );
                    }
                    else {
                        String str = (String)cv.value;
                        // In unicode mode no codec switch is made; otherwise the column or session
                        // charset is set around the PLP write and then restored to
                        // session.ucs2Charset.
                        if (unicode)
                            writer.writePlp(str, str.length(), true);
                        else {
                            if (col.charset != null)
                                writer.codec = col.charset;
                            else
                                writer.codec = session.charset;
                            writer.writePlp(str, str.length(), true);
                            writer.codec = session.ucs2Charset;
                        }
                    }
                    
                }
                else {
                    if (rowData.isNull(colNo))
                        writer.writeByte(0);
                    else {
                        writer.writeByte(16);

                        // text pointer
                        for (int i = 0; i < 24; i++)
                            writer.writeByte(0);
        
                        if (unicode)
                            writer.writeUnicodeText((String)cv.value);
                        else {
                            if (col.charset != null)
                                writer.codec = col.charset;
                            else
                                writer.codec = session.charset;
                            writer.writeCharText((String)cv.value);
                            writer.codec = session.ucs2Charset;
                        }
                    }
                }
                
                break;

                case 36:
                case 98:
                    if (rowData.isNull(colNo))
                        writer.writeShort(-1);
                    else {
                        String str = (String)cv.value;
                        if (col.charset != null)
                            writer.codec = col.charset;
                        else
                            writer.codec = session.charset;
                        writer.writeCharString(str);
                        writer.codec = session.ucs2Charset;
                    }
                    break;                                                                   

                case 38:
                case 48:
                case 52:
                case 56:
                case 127:
                    if (rowData.isNull(colNo))
                        writer.writeByte(0);
                    else {
                        // The width follows getType() as in fetchValue: 1, 8, 4 or 2 bytes, each
                        // preceded by that count.
                        int subtRpcSwitch = col.getType();
                        switch( subtRpcSwitch ) {
                            case -6 : {
                                short s = ((Short)cv.value).shortValue();
                                writer.writeByte(1);
                                writer.writeByte(s);
                                break;
                            }
                            case -5 : {
                                long longId = ((Long)cv.value).longValue();
                                writer.writeByte(8);
                                writer.writeLong(longId);
                                break;
                            }
                            case 4 : {
                                int integerId = rowData.getInt( colNo );
                                writer.writeByte(4);
                                writer.writeInt(integerId);
                                break;
                            }
                            case 5 : {
                                short s = ((Short)cv.value).shortValue();
                                writer.writeByte(2);
                                writer.writeShort(s);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    break;

                case 40:
                    // Above version 3 the 3 encoded date bytes go out after a length byte;
                    // otherwise the string from fetchValue is sent as unicode, matching the -25
                    // description.
                    if (session.getTdsVersion() > 3) {
                        if( rowData.isNull(colNo)) {
                            writer.writeByte(0);
                        }
                        else {
                            byte[] rc = (byte[]) cv.value;
                            writer.writeByte(3);
                            writer.writeBytes(rc);
                        }
                    }
                    else {
                        if (rowData.isNull(colNo))
                            writer.writeShort(-1);
                        else {
                            String strVal = (String)cv.value;
                            writer.writeUnicodeString(strVal);
                        }
                    }
                    break;

                case 41:
                case 42:
                case 43:
                    if( session.getTdsVersion() > 3) {
                        if( rowData.isNull(colNo)) {
                            writer.writeByte(0);
                        }
                        else {
                            // The length byte is the count fetchValue stored, covering either the
                            // scale-7 encoding or the encrypted bytes.
                            int valueBytesLenLen = cv.valueLength;
                            byte[] valueBytes = (byte[]) cv.value;
                            writer.writeByte(valueBytesLenLen);
                            writer.writeBytes(valueBytes);
                        }
                    }
                    else {
                        if (rowData.isNull(colNo))
                            writer.writeShort(-1);
                        else {
                            String strVal = (String)cv.value;
                            writer.writeUnicodeString(strVal);
                        }
                    }
                    break;

                case 50:
                case 104:
                    if (rowData.isNull(colNo))
                        writer.writeByte(0);
                    else {
                        boolean boolVal = ((Boolean)cv.value).booleanValue();
                        writer.writeByte(1);
                        writer.writeByte(boolVal?1:0);
                    }
                    break;
                    
                case 58:
                    if( rowData.isNull(colNo)) {
                        writer.writeByte(0);
                    }
                    else {                 
                        // The two shorts produced for code 58 by toSmallDateTime, written in order
                        // after the length 4.
                        short[] sDays= (short[])cv.value;
                        writer.writeByte(4);
                        writer.writeShort(sDays[0]);
                        writer.writeShort(sDays[1]);
                    }
                    break;
                case 59:
                    if( rowData.isNull(colNo)) {
                        writer.writeByte(0);
                    }
                    else {
                        writer.writeByte(4);
                        float floatVal = ((Float)cv.value).floatValue();
                        writer.writeFloat(floatVal);
                    }
                    break;

                case 60:
                        if (rowData.isNull(colNo))
                            writer.writeByte(0);
                        else {
                            byte[] bytes = (byte[]) cv.value;
                            // high half first, then low half; a money column is described without a
                            // length, and writeTypeInfo announces 8
                            writer.writeByte(8);
                            writer.writeBytes( bytes, 4,4);
                            writer.writeBytes( bytes, 0,4);
                        }
                        break;     

                case 61:
                    if (rowData.isNull(colNo))
                        writer.writeByte(0);
                    else {
                        int[] iValues = (int[])cv.value;
                        writer.writeByte(8);
                        writer.writeInt(iValues[0]);
                        writer.writeInt(iValues[1]);
                    }
                    break;

                case 62:
                    if (rowData.isNull(colNo))
                        writer.writeByte(0);
                    else {
                        writer.writeByte(8);
                        double doubleVal = ((Double)cv.value).doubleValue();
                        writer.writeDouble(doubleVal);
                    }
                    break;

                case 99:
                    if ( col.longData ) {
                        if ( rowData.isNull(colNo)) {
                            writer.writeLong( -1L );
                        }
                        else {
                            String str = (String)cv.value;
                            writer.writePlp(str, str.length(), true);
                        }
                        
                    }
                    else {
                        if (rowData.isNull(colNo))
                            writer.writeByte(0);
                        else {
                            writer.writeByte(16);
        
                            for (int i = 0; i < 24; i++)
                                writer.writeByte(0);
        
                            String str = (String)cv.value;
                            writer.writeUnicodeText(str);
                        }
                    }
                    
                    break;
  
                case 106:
                case 108:
                    if( rowData.isNull(colNo)) {
                        // send the null value
                        writer.writeByte(0);
                    }
                    else {
                        // 17, as writeTypeInfo announces: the sign byte, then the 16 magnitude bytes.
                        writer.writeByte(17);
                        writer.writeByte(cv.sign);
                        byte[] valBytes = (byte[]) cv.value;
                        writer.writeBytes( valBytes);
                    }
                    break;

                case 109: // handle length 4, 8
                    if (rowData.isNull(colNo))
                        writer.writeByte(0);
                    else {
                        // The length byte repeats the column length, 4 or 8, before the float or
                        // double.
                        writer.writeByte(length);
                        switch (length) {
                        case 4: {
                            float floatVal = ((Float)cv.value).floatValue();
                            writer.writeFloat(floatVal);
                            break;
                        }
                        case 8: {
                            double doubleVal = ((Double)cv.value).doubleValue();
                            writer.writeDouble(doubleVal);
                            break;
                        }
                        default:
                            break;
                        }
                    }
                    break;
                    
            case 110:
            {
                if (rowData.isNull(colNo))
                    writer.writeByte(0);
                else {
                    // Length 4 sends the int directly, length 8 sends the reversed long bytes
                    // split as for money, and any other length writes nothing.
                    switch (length) {
                        case 4: {
                            int asInt = ((Integer)cv.value).intValue();
                            writer.writeByte(length);
                            writer.writeInt(asInt);
                            break;
                        }
                        case 8: {
                            // Same split as code 60: the upper four bytes of the reversed array go
                            // first.
                            byte[] bytes = (byte[]) cv.value;
                            writer.writeByte(length);
                            writer.writeBytes( bytes, 4,4);
                            writer.writeBytes( bytes, 0,4);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }

                case 111:
                    if (rowData.isNull(colNo))
                        writer.writeByte(0);
                    else {
                        writer.writeByte(length);
                        switch (length) {
                            case 4: {
                                        // A short pair for length 4 and an int pair for length 8,
                                        // as fetchValue stored them.
                                        short[] sValues = (short[])cv.value;
                                        writer.writeShort(sValues[0]);
                                        writer.writeShort(sValues[1]);
                                        break;
                            }
                            case 8: {
                                        int[] iValues = (int[])cv.value;
                                        writer.writeInt(iValues[0]);
                                        writer.writeInt(iValues[1]);
                                        break;
                            }
                            default:
                                break;
                        }
                    }
                    break;

                case 122:
                    if (rowData.isNull(colNo))
                        writer.writeByte(0);
                    else {
                        int asInt = ((Integer)cv.value).intValue();
                        // described without a length; writeTypeInfo announces 4
                        writer.writeByte(4);
                        writer.writeInt(asInt);
                    }
                    break;

                default:
                    break;
           }
           return;
       } catch (DriverException total) {
           throw session.exceptions.wrapException(total);
       }
       

    }

    /**
     * Ends the rows with the 253 byte, zero status and command, and a zero row count. It then calls onStatement, which does not
     * use its argument, and reads the server's reply, adding any warnings to the chain.
     */
    public void sendDoneToken() throws SQLException {
        try {
            writer.writeByte(253);
            writer.writeInt(0);
            // The row count is 8 bytes from TDS 7.2 on (version 3 here), as readDone reads it.
            if (session.getTdsVersion() > 2)
                writer.writeLong(0);
            else
                writer.writeInt(0);
            // onStatement starts a new message and resets the reader after the done bytes are
            // written; passing null is accepted because it does not read its argument.
            onStatement((SQLServerImplStatement) null);
            // processResponse gets 5 and the warning chain; server warnings collected there join
            // the truncation warnings added by fetchValue.
            processResponse(5, warnings);
            return;
        } catch (DriverException total) {
            throw session.exceptions.wrapException(total);
        }
        
    }
    
    /**
     * Writes the column encryption key table, if any
     * 
     * @param writer
     * @throws DriverException 
     */
    private void writeTvpColumns(SQLServerByteOrderedDataWriter writer) throws DriverException {
        // With encryption on, a short count of key entries is written, or 0 when there is no
        // cekTable. With encryption off, a zero short is written only at feature level 2, and
        // otherwise nothing.
        if ( ((SQLServerImplConnection)session.connection.implConnection).isColumnEncryptionEnabled() ) {
            if ( null != cekTable ) {
                // The short count equals the number of entries the loop writes, since both use
                // cekTable.getSize().
                writer.writeShort(cekTable.getSize());

                EncryptedCekValue val = null;
                for ( int i = 0 ;i < cekTable.getSize() ; i++) {
                    // Only the first entry of each key row is written: database id, key id, key
                    // version and signature, then a zero count of key values.
                    val = cekTable.getRow(i).getEntries().get(0);

                    writer.writeInt(val.getDatabaseId());
                    writer.writeInt(val.getCekId());
                    writer.writeInt(val.getCekVersion());
                    writer.writeBytes(val.getSignature());
                    writer.writeByte( 0); // Cek Values is an array of 0 size
                }
            } else {
                writer.writeShort(0);
            }
        }
        else if (  ((SQLServerImplConnection)session.connection.implConnection).columnEncryptionLevel == 2) {
            // send a 2 byte length of 0
            writer.writeShort(0);                            
        }
    }
}
