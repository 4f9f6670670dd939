package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.encryption.ColumnEncryptionInfo;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.ResultColumnMeta;
import adobe.sqlserver.util.CharsetCodec;

/**
 * One column of a TDS result set or parameter description: the TDS type information read from
 * COLMETADATA (or from a describe procedure), the value holder made for that type by
 * TdsReader.applyColumnType, and the encryption metadata of an Always Encrypted column.
 */
public class SQLServerColumn extends ResultColumnMeta {

	/** The value holder of the column, as a value. */
	public BaseData value;

	/** The same holder as value, as the reader of its TDS form. */
	public SQLServerData data;

	/** The same holder as value when the column holds long data, else null. */
	public SQLServerLongData db;

	/**
	 * The column flags of COLMETADATA: 0x01 nullable, 0x02 case sensitive, 0x0c updateability,
	 * 0x10 identity, 0x800 encrypted.
	 */
	public int flags;

	/** The TDS type code; applyColumnType rewrites (max) types to their long form (34, 35, 99). */
	public byte tdsType;

	/** The length from the type information, in bytes. */
	public int length;

	/** The maximum length of a value, for parameters and encrypted columns. */
	public int maxLength;

	/** The type code of the value holder (SQLServerImplConnection.createDataValue). */
	public int driverType;

	/** Set for the (max) types read as long data. */
	public boolean longData;

	/** The 5-byte TDS collation of character columns. */
	public byte[] collation;

	/** The collation name, as a describe procedure reports it. */
	public String collationName;

	/** The codec of the column's characters (UCS-2 for the national types). */
	public CharsetCodec charset;

	/** The codec of single-byte character columns, from their collation; null for other types. */
	public CharsetCodec dataCharset;

	/** The 1-based ordinal a describe procedure reports. */
	public int ordinal;

	/** The describe procedure's is_nullable, inverted. */
	public boolean nonNullable;

	private int userType;

	private ColumnEncryptionInfo encryptionInfo;

	/**
	 * connection is the one the column's result comes from; applyColumnType makes the value
	 * holder for it, so the column itself keeps nothing of it.
	 */
	public SQLServerColumn(BaseConnection connection) {
	}

	public int getUserType() {
		return this.userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public int getTdsType() {
		return this.tdsType;
	}

	public int getMaxLength() {
		return this.maxLength;
	}

	/**
	 * The size TdsReader.encodeValue takes for a value of this column: the fractional-second
	 * digits for datetime2 and datetimeoffset, whose encoders size the value from them, and the
	 * byte length for the other types.
	 */
	public int getValueLength() {
		return this.tdsType == 42 || this.tdsType == 43 ? this.scale : this.length;
	}

	public boolean isEncrypted() {
		return this.encryptionInfo != null;
	}

	public ColumnEncryptionInfo getEncryptionInfo() {
		return this.encryptionInfo;
	}

	public void setEncryptionInfo(ColumnEncryptionInfo encryptionInfo) {
		this.encryptionInfo = encryptionInfo;
	}
}
