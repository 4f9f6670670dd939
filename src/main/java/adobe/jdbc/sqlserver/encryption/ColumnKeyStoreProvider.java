/*
 * Contract for a key store, identified by getName, that turns an encrypted column encryption key
 * into raw key bytes.
 */
package adobe.jdbc.sqlserver.encryption;

import adobe.jdbc.sqlserver.tds.TdsChannel;

import java.sql.SQLException;

public interface ColumnKeyStoreProvider
{
    public String getName();

    public byte[]
	decryptColumnKey(
	    String columnName, String keyPath, String algName,
	    byte[] encryptedKey, TdsChannel tdsChannel)
	throws SQLException;
}
