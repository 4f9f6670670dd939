package adobe.jdbc.sqlserver.encryption;

import adobe.jdbc.sqlserver.tds.TdsChannel;

import java.sql.SQLException;

/**
 * A cipher bound to one column encryption key. ColumnCrypto creates it once per column and reuses
 * it for every value.
 */
public interface ColumnCipher 
{
    /**
     * Encrypts the plaintext of a column value. Please note that the plaintext will not necessarily be a string.
     * 
     * @param plainText
     * @return
     * @throws SQLException
     */
    byte[] encrypt(byte[] plainText, String columnName, TdsChannel connection) throws SQLException;

    /**
     * Decrypts the ciphertext of a column value. Please note that the plaintext will not necessarily be a string.
     * 
     * @param cipherText
     * @return
     * @throws SQLException
     */
    byte[] decrypt(byte[] cipherText, String columnName, TdsChannel connection) throws SQLException;
}
