/*
 * Adapts rows returned by catalog queries into the column layout that JDBC metadata results
 * expect. For metaDataType 2, 6 and 24, fetchAt reads each row's data type code and nullable code
 * into fields and derives columnSize from them. getColumnValue and the private helpers
 * applyMaxLength, applyLobLength and getMaxTypeName then use those fields, so column reads are
 * only meaningful after fetchAt has run for the same row. getColumnValue switches on the
 * statement's metaDataType to pad missing columns with nulls, shift column numbers, remap codes,
 * and substitute lengths and type names for max-length types when the TDS version is 3 or higher.
 */
package adobe.jdbc.sqlserver;

import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.ParameterRowSet;
import adobe.sqlserver.jdbc.base.TypeInfoImpl;

import java.sql.SQLException;

public class SQLServerImplResultSetDatabaseMetaData extends SQLServerImplResultSet {
	private static String footprint = "$Revision$";
	/**
	 * Data type code of the current row; fetchAt resets it to 0, so for metadata kinds other than
	 * 2, 6 and 24 it stays 0 and no type-specific branch below matches.
	 */
	private short dataType;
	/**
	 * Reset to -1 on each fetch; a value of 0 together with type 12, -9, -3 or -152 selects the
	 * max-length handling in fetchAt and the helpers.
	 */
	private int nullable;
	/**
	 * Reported as the DATA_TYPE value for each row; fetchAt uses Short.MAX_VALUE as a marker
	 * meaning "not decided yet". It is not reset for metadata kinds that skip the md branch.
	 */
	private short columnSize = 32767;
	
	SQLServerImplResultSetDatabaseMetaData() {
		this.resultKind = 1;
	}
	
	@Override
	public boolean fetchAt(int loc) throws SQLException {
		// dtNum and nullNum are 1-based reader column numbers chosen per metadata kind; md records
		// whether this kind carries type information at all.
		int dtNum = 0, nullNum = 0;
		boolean md = false;
		
		// The reset happens before the closed check, so a closed or exhausted set leaves the
		// fields in a state that matches none of the max-length branches.
		this.dataType = 0;
		this.nullable = -1;
		
		if (this.isClosed)
			return false;
        if (this.reader.advanceRow(this.context)) {
        	this.reader.fetchColumn(this.reader.columns.length, -1);
        	
            // Kind 2 takes the type from column 5 and the nullable code from column 7. Kinds 6 and
            // 24 take them from columns 6 and 8.
            switch (this.statement.metaDataType) {
            	case 2: md = true; dtNum = 5; nullNum = 7; break;
            	case 6: //$FALL-THROUGH$
            	case 24: md = true; dtNum = 6; nullNum = 8; break;
            }
            if (md) {
	            this.dataType = this.reader.fetchColumn(dtNum, 3).value.getShort(this.exceptions);
	            this.nullable = this.reader.fetchColumn(nullNum, 4).value.getInt(this.exceptions);
				// Restores the marker so that the lookup below runs unless one of the TDS-version
				// special cases has already chosen a value.
				this.columnSize = Short.MAX_VALUE;
	            // With TDS version 3 or higher, several cases are traced here. Type -152 takes the
	            // connection's xmlDescribeType. Type 12 with nullable 0 gives -1. Type -9 with
	            // nullable 0 gives -1 when describeNationalAsChar() is true, otherwise -16. Type
	            // -3 with nullable 0 gives -4. The inner if/else on -9 is complete, so the -3 test
	            // still belongs to the outer chain.
	            if (((SQLServerImplConnection) this.statement.connectionContext).tdsSession.getTdsVersion() >= 3) {
	            	if(this.dataType == -152) {
	            		this.columnSize = ((SQLServerImplConnection) this.statement.connectionContext).xmlDescribeType;	            		
	            	}
	                else if (this.dataType == 12 && this.nullable == 0) //varchar(max)
	                	this.columnSize = (short) -1;
	                else if (this.dataType == -9 && this.nullable == 0) //nvarchar(max)
	                    if (((SQLServerImplConnection) this.statement.connectionContext).connection.describeNationalAsChar())
	                    	this.columnSize = (short) -1; else this.columnSize = (short) -16;
	                else if (this.dataType == -3 && this.nullable == 0) //varbinary(max)
	                	this.columnSize = (short) -4;
				}
	            if (this.columnSize == Short.MAX_VALUE) {
	                // columns[] is zero-based, so columns[dtNum] is the column after the 1-based
	                // type column. For example, it is column 6 when dtNum is 5. That column's text
	                // is passed to lookupSqlType as the type name.
	                String dtName = this.reader.columns[dtNum].value.getString(-1, this.exceptions);
	                this.columnSize = SQLServerImplDatabaseMetaData.lookupSqlType(this.dataType, dtName, (SQLServerImplConnection) this.statement.connectionContext);
				}
			}
            // True for every row read, including kinds that skip the type derivation.
            return true;
		}
        // When no row is left, the results are closed before reporting false.
        closeResults();
		return false;
	}

	@Override
	public BaseData getColumnValue(int colNum, int targetType) throws SQLException {
		short ashort;
		BaseData retval = null;
		SQLServerColumn col = null;
		
		// col stays null for column numbers past the reader's column count. Only branches that
		// build a value or refetch a shifted column serve such numbers.
		if (colNum <= this.reader.columns.length) {
			col = this.reader.columns[colNum - 1];
		}
		
        switch (this.statement.metaDataType) {
        	// Kind 1 exposes only five real columns; any later column gets a newly created value
        	// set to null.
        	case 1:
        		if (colNum > 5) {
        			retval = this.statement.connectionContext.createDataValue(10, TypeInfoImpl.INSTANCE);
        			retval.setNullValue();
        			return retval;
        		}
        		return col.value;
        	case 2:
	    		// Both columns report the columnSize computed in fetchAt as a short, not the raw
	    		// column value.
	    		if (colNum == 5 || colNum == 14) {	// DATA_TYPE && SQL_DATA_TYPE
                    retval = this.statement.connectionContext.createDataValue(3, TypeInfoImpl.INSTANCE);
                    retval.setShort(this.columnSize);
                    return retval;
                }
	    		else if (colNum == 6)	// TYPE_NAME
	    			return getMaxTypeName(col, this.dataType, this.nullable);
	    		else if (colNum == 7)	// COLUMN_SIZE
	    			return applyLobLength(col, this.reader.fetchColumn(9, targetType).value);
	    		else if (colNum == 8 || colNum == 16)	// BUFFER_LENGTH || CHAR_OCTET_LENGTH
	                return applyMaxLength(col);
	    		else if (colNum > 18 && colNum <= 23) {
	                retval = this.statement.connectionContext.createDataValue(10, TypeInfoImpl.INSTANCE);
	                if (colNum == 23) {
	                    String extra = this.reader.columns[5].value.getString(-1, this.exceptions);
	                    if (extra.indexOf("identity") == -1)
	                      retval.setString("NO");
	                    else
	                      retval.setString("YES");
	                }
	                else
	                    retval.setNullValue();
	                return retval;
	    		}
	    		else if (colNum > 23)
	    			// shift columns by 5
	    			col = this.reader.fetchColumn(colNum - 5, targetType);
	    		return col.value;
            // Kind 5 falls out of the switch to the shared handling of columns 3 and 9 at the end.
            case 5:
                break;
            case 24:
            	// Column 5 maps the kind code 3 to 5 and 5 to 4 in a new int value, leaving the
            	// reader's column untouched. Other codes are returned as they are.
            	if (colNum == 5) {
            		BaseData kind = col.value;
            		// remap the column kind code
            		switch (kind.getInt(this.exceptions)) {
            			case 3:
            				kind = this.statement.connectionContext.createDataValue(4, TypeInfoImpl.INSTANCE);
            				kind.setInt(5);
            				break;
            			case 5:
            				kind = this.statement.connectionContext.createDataValue(4, TypeInfoImpl.INSTANCE);
            				kind.setInt(4);
            				break;
            			default:
            				break;
            		}
            		return kind;
            	}
                // Columns past 13 read the reader column three places later (14 reads 17). They
                // then go through the kind-6 checks with the shifted number, so 17 becomes 20 and
                // returns reader column 3.
                if (colNum > 13) {
                    // shift columns by 3
                    colNum += 3;
                    col = this.reader.columns[colNum - 1];
                }
                //  fall thru
        	case 6:
        		// A ';' in column 3's text, as in "x;1", is followed by a suffix that must parse
        		// as an int, or NumberFormatException is thrown. With JDBC behavior 0 the suffix
        		// is cut off, giving "x"; otherwise the full text is rewrapped. Unlike the shared
        		// tail, this branch splits at the first ';'.
        		if (colNum == 3) {
        			String sval = col.value.getString(-1, this.exceptions);
        			int index = sval.indexOf(';');
        			
        			if (index != -1) {
        				Integer.parseInt(sval.substring(index + 1));
        				if (this.statement.connectionContext.connection.getJDBCBehavior() == 0)
        					sval = sval.substring(0, index);
        				retval = this.statement.connectionContext.createDataValue(10, TypeInfoImpl.INSTANCE);
        				retval.setString(sval);
        				return retval;
        			}
        			return col.value;
        		}
        		// Column 6 reports columnSize, column 7 the max-aware type name, and column 8 a
        		// length that uses reader column 10 as the source. Column 9 is the max-aware
        		// buffer length, and column 20 is reader column 3.
        		if (colNum == 6) {
                    retval = this.statement.connectionContext.createDataValue(3, TypeInfoImpl.INSTANCE);
                    retval.setShort(this.columnSize);
                    return retval;
        		}
        		else if (colNum == 7)
        			return getMaxTypeName(col, this.dataType, this.nullable);
        		else if (colNum == 8)
        			return applyLobLength(col, this.reader.fetchColumn(10, targetType).value);
        		else if (colNum == 9)
        			return applyMaxLength(col);
        		else if (colNum == 20)
        			return this.reader.fetchColumn(3, targetType).value;
        		return col.value;
        	// For kinds 7 and 18, only column 3 is rewritten: its type code and the text of reader
        	// column 4 go through lookupSqlType. All other columns pass through unchanged.
        	case 7:
            case 18:
                if (colNum != 3)
                    return col.value;
             	ashort = col.value.getShort(this.exceptions);
                BaseData bd = this.reader.fetchColumn(4, targetType).value;
                ashort = SQLServerImplDatabaseMetaData.lookupSqlType(ashort, bd.getString(-1, this.exceptions), (SQLServerImplConnection) this.statement.connectionContext);
                retval = this.statement.connectionContext.createDataValue(3, TypeInfoImpl.INSTANCE);
                retval.setShort(ashort);
                return retval;
        	// For kind 13, a null column 4 becomes boolean false and a null column 8 becomes int
        	// 0; non-null values pass through.
        	case 13:
	            if (colNum == 4) {
	            	if(!col.value.isNull())
	            		return col.value;
	
	                retval = this.statement.connectionContext.createDataValue(9, TypeInfoImpl.INSTANCE);
	                retval.setBoolean(false);
	                return retval;
	            }
	            else if(colNum == 8 && col.value.isNull()) {
	                retval = this.statement.connectionContext.createDataValue(4, TypeInfoImpl.INSTANCE);
	                retval.setInt(0);
	                return retval;
	            }
	            return col.value;
        	case 15:
                // Column 2 prefers value 2 from the first bulkData row set when it is non-empty.
                // Otherwise it falls through to a plain reader fetch.
                if (colNum == 2) {
                    String res = null;
                    
                    if (this.statement.bulkData != null && !this.statement.bulkData.isEmpty())
                        res = ((ParameterRowSet) this.statement.bulkData.get(0)).getValue(2).getString(-1, this.exceptions);
                    if (res != null && !res.isEmpty()) {
                        retval = this.statement.connectionContext.createDataValue(10, TypeInfoImpl.INSTANCE);
                        retval.setString(res);
                        return retval;
                    }
                    // fall thru
                }
                // When the database major version is below 9, columns 1 and 2 swap places (3 - 1 =
                // 2, 3 - 2 = 1) before the fetch.
                if (((SQLServerImplConnection) this.statement.connectionContext).tdsSession.getDatabaseMajorVersion() < 9)
                    colNum = 3 - colNum;
                col = this.reader.fetchColumn(colNum, targetType);
                return col.value;
        	// Columns 1 to 3 go straight to the shared tail. Column 5 reads reader column 8 when
        	// the server major version is above 7, otherwise it is int 0. Other numbers shift by
        	// 3: for example, 4 reads columns[6], and 6 becomes 9, which the tail answers with
        	// reader column 3.
        	case 23:
	            if (colNum > 3) {
	                if (colNum == 5) {
	                    if (this.statement.connectionContext.connection.getMetaData().getDatabaseMajorVersion() > 7) {
	                        col = this.reader.fetchColumn(8, targetType);
	                        break;
	                    }
	                    retval = this.statement.connectionContext.createDataValue(4, TypeInfoImpl.INSTANCE);
	                    retval.setInt(0);
	                    return retval;
	                }
	                else {
	                    // shift columns by 3
	                    colNum += 3;
	                    if (colNum == 7)
	                        col = this.reader.columns[colNum - 1];
	                }
	            }
	            break;
            case 4:
            case 9:
            case 10:
            	// sp_fkeys numbers UPDATE_RULE and DELETE_RULE 0 CASCADE, 1 NO ACTION, 2 SET NULL, 3 SET
            	// DEFAULT; JDBC's importedKeyNoAction is 3 and importedKeySetDefault 4.
            	if (colNum == 10 || colNum == 11) {
            		short rule = col.value.getShort(this.exceptions);
            		retval = this.statement.connectionContext.createDataValue(3, TypeInfoImpl.INSTANCE);
            		// Rule codes 0 and 2 pass through unchanged; only 1 and 3 are renumbered.
            		retval.setShort(rule == 1 ? 3 : rule == 3 ? 4 : rule);
            		return retval;
            	}
            	return col.value;
            default:
                return col.value;
        }

		// Shared tail for kinds 5 and 23. Column 3 splits at the last ';', so "a;b;2" gives "a;b"
		// under JDBC behavior 0. The suffix must parse as an int. Column 9 returns reader column
		// 3.
		if (colNum == 3) {
			String sval = col.value.getString(-1, this.exceptions);
			int index = sval.lastIndexOf(';');
			
			if (index != -1) {
				Integer.parseInt(sval.substring(index + 1));
				if (this.statement.connectionContext.connection.getJDBCBehavior() == 0)
					sval = sval.substring(0, index);
				retval = this.statement.connectionContext.createDataValue(10, TypeInfoImpl.INSTANCE);
                retval.setString(sval);
				return retval;
			}
		}
		else if (colNum == 9)
			return this.reader.fetchColumn(3, targetType).value;
		return col.value;
	}

	/**
	 * With TDS version 3 or higher and nullable 0, types 12, -3, -9 and -152 report
	 * Integer.MAX_VALUE as an int value. Every other case returns the column's own value.
	 */
	private BaseData applyMaxLength(SQLServerColumn col) throws SQLException {
        int maxFieldSize = -1;
        if (((SQLServerImplConnection) this.statement.connectionContext).tdsSession.getTdsVersion() >= 3) {
            // See if this is a field with a MAX length.

            if ((this.dataType == 12 || this.dataType == -3 || this.dataType == -9 || this.dataType == -152) && this.nullable == 0) {
                maxFieldSize = Integer.MAX_VALUE;
                BaseData retval = this.statement.connectionContext.createDataValue(4, TypeInfoImpl.INSTANCE);
                retval.setInt(maxFieldSize);
                return retval;
            }
        }
        return col.value;
	}

	/**
	 * Chooses a length value from the row's type fields, and returns the column value when no rule
	 * applies.
	 */
	private BaseData applyLobLength(SQLServerColumn col, BaseData source) throws SQLException {
        int maxTypeLength = -1;
		
		// Type -150 always reports 8000, whatever the TDS version.
		if (this.dataType == -150) {	// SQL_SSVARIANT
			maxTypeLength = 8000;
			BaseData intData = this.statement.connectionContext.createDataValue(4, TypeInfoImpl.INSTANCE);
			intData.setInt(maxTypeLength);
			return intData;
		}
		else if (this.dataType == -154 && this.columnSize == 93) { // SQL_SS_TIME2_TYPE
	        int sourceLength = source.getInt(this.exceptions);
	        BaseData intData = this.statement.connectionContext.createDataValue(4, TypeInfoImpl.INSTANCE);
	        intData.setInt(19 + (sourceLength > 0 ? sourceLength + 1 : 0));
			return intData;
		}
        // With nullable 0, types 12 and -3 report Integer.MAX_VALUE, while -9 and -152 report half
        // of it, 1073741823.
        if (((SQLServerImplConnection) this.statement.connectionContext).tdsSession.getTdsVersion() >= 3) {
            // See if this is a field with a MAX length.

            if ((this.dataType == 12 || this.dataType == -3) && this.nullable == 0)
                maxTypeLength = Integer.MAX_VALUE;
			else if ((this.dataType == -9 || this.dataType == -152) && this.nullable == 0)
                maxTypeLength = Integer.MAX_VALUE / 2;
            else
                return col.value;
            BaseData retval = this.statement.connectionContext.createDataValue(4, TypeInfoImpl.INSTANCE);
            retval.setInt(maxTypeLength);
            return retval;
		}
		return col.value;
	}

	/**
	 * With TDS version 3 or higher, nullable-0 types 12, -9 and -3 get "(max)" names. All other
	 * values are copied as text into a new value; type -152 keeps its column text. Below version 3
	 * the column value is returned as it is.
	 */
	private BaseData getMaxTypeName(SQLServerColumn col, short dt, int nullable) throws SQLException {
        if (((SQLServerImplConnection) this.statement.connectionContext).tdsSession.getTdsVersion() >= 3) {
            // Get the data type name from the col metadata.
            
            String s = null;

            if (dt == 12 && nullable == 0)
                s = "varchar(max)";
            else if (dt == -9  && nullable == 0)
                s = "nvarchar(max)";
            else if (dt == -3 && nullable == 0)
                s = "varbinary(max)";
            else
                s = col.value.getString(-1, this.exceptions);
            BaseData retval = this.statement.connectionContext.createDataValue(10, TypeInfoImpl.INSTANCE);
            retval.setString(s);
            return retval;
        }
		return col.value;
	}
}
