package adobe.jdbc.sqlserver.encryption;

import java.sql.SQLException;

/**
 * Returns the proper single-column cipher converter object for the algorithm specified.
 */

final class CipherProviderRegistry {
	/**
	 * Returns the proper single-column cipher provider for the algorithm specified.
	 * 
	 * @param algorithmName
	 *            the algorithm
	 * @return the single-column cipher provider, or null if no mapping exists for the algorithm
	 * @throws SQLException
	 */
	static CipherProvider getProvider(String algorithmName) throws SQLException {
		// Compare the given identifier to the one we know.
		if ("AEAD_AES_256_CBC_HMAC_SHA256".equals(algorithmName))
			return AeadCipherCache.getInstance();
		
		// Any other name, including null, yields null, and ColumnCrypto.initCipher turns that into
		// an SQLException.
		return null;
	}
}
