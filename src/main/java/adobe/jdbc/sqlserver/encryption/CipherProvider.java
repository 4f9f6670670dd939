package adobe.jdbc.sqlserver.encryption;

import adobe.jdbc.sqlserver.tds.TdsChannel;

import java.sql.SQLException;

/**
 * Interface that provides methods for returning CEK-specific unique cipher instances. These methods encapsulate all the logic needed for
 * single-column encryption and decryption on behalf of an implementing provider. The only CEK algorithm supported is
 * AEAD_AES_256_CBC_HMAC_SHA256.
 */
interface CipherProvider {
	/**
	 * Creates and returns a CEK-specific cipher instance.
	 * 
	 * @param plaintextKey
	 *            The plaintext column encryption key, not encrypted with the column master key.
	 * @param columnName
	 *            The name of the encrypted column.
	 * @param keyLengthInBytes
	 *            The key length of the column.
	 * @param channel
	 *            The TDS channel.
	 * @return A cipher that can encrypt and decrypt data.
	 * @throws SQLException
	 */
	ColumnCipher createCipher(byte[] plaintextKey, String columnName, int keyLengthInBytes, TdsChannel channel) throws SQLException;

	/**
	 * Performs a best effort to clear sensitive plaintext key material from memory.
	 * 
	 * @param plaintextKey
	 */
	void clearKey(byte[] plaintextKey);
}
