/*
 * Holds one encrypted column's metadata and its lazily built cipher. ColumnCrypto checks
 * hasCipher, obtains a key from getKeyEntries, stores the cipher with setCipher and records the
 * entry that worked with setKeyEntry.
 */
package adobe.jdbc.sqlserver.encryption;

import adobe.jdbc.sqlserver.SQLServerColumn;

public class ColumnEncryptionInfo {
	private EncryptedRow keyEntries;
	/**
	 * Stays null until ColumnCrypto.initCipher sets it, so the key lookup and cipher creation run
	 * only on first use of this instance.
	 */
	private ColumnCipher cipher = null;
	private EncryptedCekValue keyEntry;
	/**
	 * ColumnCrypto.initCipher rejects any version other than 2 with error 7049.
	 */
	private final byte version;
	private final String algorithmName;
	private final int keyLength;
	private SQLServerColumn column;
	
	/**
	 * The constructor does not set this, so it is null until setColumnName; it feeds error
	 * messages and cipher calls.
	 */
	private String columnName;
	private byte normalizationVersion;
	private short ordinal;
	
	public ColumnEncryptionInfo(EncryptedRow encryptedKeys, short ordinal, byte version, String algorithmName, byte keyLength, byte normalizationVersion) {
		keyEntries = encryptedKeys;
		this.ordinal = ordinal;
		this.version = version;
		this.algorithmName = algorithmName;
		this.keyLength = keyLength;
		this.normalizationVersion = normalizationVersion;
		// Set later by getColumnEncryptionKey to the entry whose key was obtained.
		keyEntry = null;
	}
	
	public EncryptedRow getKeyEntries() {
		return keyEntries;
	}
	
	public void setKeyEntries(EncryptedRow keyEntries) {
		this.keyEntries = keyEntries;
	}
	
	public ColumnCipher getCipher() {
		return cipher;
	}
	
	public void setCipher(ColumnCipher cipher) {
		this.cipher = cipher;
	}
	
	public void setKeyEntry(EncryptedCekValue keyEntry) {
		this.keyEntry = keyEntry;
	}
	
	public byte getVersion() {
		return version;
	}
	
	public String getAlgorithmName() {
		return algorithmName;
	}
	
	public int getKeyLength() {
		return keyLength;
	}
	
	public SQLServerColumn getColumn() {
		return column;
	}
	
	public void setColumn(SQLServerColumn column) {
		this.column = column;
	}
	
	public boolean hasCipher() {
		return null != cipher;
	}
	
	public String getColumnName() {
		return columnName;
	}
	
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	
	public byte getNormalizationVersion() {
		return normalizationVersion;
	}
	
	public void setNormalizationVersion(byte normalizationVersion) {
		this.normalizationVersion = normalizationVersion;
	}
	
	public short getOrdinal() {
		return this.ordinal;
	}
}
