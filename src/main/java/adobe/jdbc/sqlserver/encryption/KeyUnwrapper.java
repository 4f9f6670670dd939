package adobe.jdbc.sqlserver.encryption;

import adobe.jdbc.sqlserver.ce.azure.json.AccessTokenResponse;
import adobe.jdbc.sqlserver.tds.TdsChannel;

import java.sql.SQLException;

/**
 * Unwraps a "wrapped" encryption key using the provided keying info that exists on the server and is associated with the column. A
 * wrapped key is one that can only be accessed by unwrapping it. That is, the key must be passed as input to a function that computes a
 * decrypted key.
 */
interface KeyUnwrapper {
	/**
	 * Unwraps using a local key pair, whose certificate and private key both take part in the
	 * unwrapping.
	 */
	byte[] unwrapKey(String columnName, String masterKeyStorePath, byte[] wrappedKey, CertificateKeyPair keyPair, TdsChannel channel)
			throws SQLException;
			
	/**
	 * Unwraps using an access token instead of a local key pair; the RSA implementation hands the
	 * work to KeyVaultClient.
	 */
	byte[] unwrapKeyAzure(String columnName, String masterKeyStorePath, byte[] wrappedKey, TdsChannel channel, 
			AccessTokenResponse accessTokenResponse) throws SQLException; 
}
