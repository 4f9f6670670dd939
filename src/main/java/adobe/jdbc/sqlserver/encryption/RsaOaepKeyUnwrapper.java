package adobe.jdbc.sqlserver.encryption;

import adobe.jdbc.sqlserver.ce.azure.json.AccessTokenResponse;
import adobe.jdbc.sqlserver.ce.azure.json.EncryptedBlob;
import adobe.jdbc.sqlserver.ce.azure.util.KeyVaultClient;
import adobe.jdbc.sqlserver.tds.TdsChannel;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Unwraps keys wrapped with RSA OAEP, either with a local certificate and private key or through
 * KeyVaultClient.
 */
public class RsaOaepKeyUnwrapper extends AbstractKeyUnwrapper implements KeyUnwrapper {

    /**
     * Unwraps the wrapped key: the signature of the wrapped key is verified with the certificate's public key, then the ciphertext is
     * decrypted with the private key using RSA OAEP.
     * 
     * @param columnName
     *            Name of encrypted column
     * @param masterKeyStorePath
     *            Master Key Store Path
     * @param wrappedKey
     *            Wrapped Key
     * @param signKeyPair
     *            the pair of certificate and private key whose public key is used to verify the signature
     * @param channel
     *            the TDS channel
     * @return the decrypted key
     * @throws SQLException
     *             Error while decrypting
     */
    @Override
    public byte[] unwrapKey(String columnName, String masterKeyStorePath, byte[] wrappedKey, CertificateKeyPair signKeyPair,
    		TdsChannel channel) throws SQLException {
		
    		// Lengths are not checked on this path, so any ciphertext and signature sizes are
    		// accepted.
    		EncryptedBlob blob = parseCiphertext(columnName, masterKeyStorePath, wrappedKey, channel, false, 0);
    		// The signature over every byte before it is verified first, and decryption only runs
    		// if verification returns true.
    		boolean rc = verifySignature(columnName, blob.getIv(), blob.getAuthTag(), signKeyPair.getCertificate(),
        		masterKeyStorePath, channel);
			
        // signature was tested to be valid, now decrypt the CEK and return it
        if (rc) 
        		return rsaDecrypt(columnName, blob.getCipherText(), signKeyPair, masterKeyStorePath, channel);
        else {
            // A signature that fails verification, as opposed to one that cannot be checked, ends
            // up here.
            String[] msgArgs = {columnName, masterKeyStorePath};
            throw channel.connection.getExceptions().createException( 7067, msgArgs );
    		}
		}
	    
    
    /**
     * Performs decryption of key using private key
     * 
     * @param columnName
     *            Name of encrypted column
     * @param cipherText
     *            Cipher Text
     * @param signKeyPair
     *            Certificate and private key
     * @param masterKeyStorePath
     *            Master key store path
     * @param channel
     *            the TDS channel
     * @return Decrypted Key
     * @throws SQLException
     *             Error while decrypting
     */
    private byte[] rsaDecrypt(String columnName, byte[] cipherText, CertificateKeyPair signKeyPair, String masterKeyStorePath,
    		TdsChannel channel) throws SQLException {
        try {
            // Create an RSA-OAEP decryption cipher        
            Cipher rsaOaep = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            // The private key decrypts; the certificate's public key was used only for
            // verification.
            rsaOaep.init(Cipher.DECRYPT_MODE, signKeyPair.getPrivateKey());
                
            // Perform the decryption and return the result
            rsaOaep.update(cipherText);
            // Returns the plaintext CEK from all the input given to update.
            return rsaOaep.doFinal();  
        } catch (GeneralSecurityException e) {     
            // Covers padding failures as well, such as a private key that does not match the one
            // used for wrapping.
            String[] msgArgs = {"RSA/ECB/OAEPWithSHA-1AndMGF1Padding", columnName, masterKeyStorePath, e.getMessage()};
            throw channel.connection.getExceptions().createException( 7068, msgArgs );
    }
    }

    /**
     * Verifies the SHA256withRSA signature over the data with the certificate's public key
     * 
     * @param columnName
     * @param data
     * @param signature
     * @param certificate
     * @param masterKeyStorePath
     * @param channel
     *          the TDS channel
     * @return true if the signature is valid
     * @throws SQLException
     */
    private boolean verifySignature(String columnName, byte[] data, byte[] signature, X509Certificate certificate,
    		String masterKeyStorePath, TdsChannel channel) throws SQLException {
        try {
            // A non-matching signature returns false. Only setup errors or a malformed signature
            // throw.
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(certificate.getPublicKey());
            sig.update(data);
            return sig.verify(signature);
        } catch (GeneralSecurityException e) {
            String[] msgArgs = {columnName, masterKeyStorePath, e.getMessage()};
            throw channel.connection.getExceptions().createException( 7069, msgArgs );
        }
    }
    
    @Override
    public byte[] unwrapKeyAzure(String columnName, String masterKeyStorePath, byte[] wrappedKey, TdsChannel channel,
			AccessTokenResponse accessTokenResponse) throws SQLException {
    	// The modulus size in bytes, for example 256 for a 2048-bit key, fixes the required length
    	// of both the ciphertext and the signature.
    	int cipherTextLength = getCipherTextLength(columnName, masterKeyStorePath, channel, accessTokenResponse);
    	
    		EncryptedBlob blob = parseCiphertext(columnName, masterKeyStorePath, wrappedKey, channel, true, cipherTextLength);
    	    
    	    // Compute the SHA-256 hash over the data (version + keyPathLen + ciphertextLen + keyPath + ciphertext)
    	    MessageDigest sha256;
    	    
    	    try {
    	        sha256 = MessageDigest.getInstance("SHA-256");
    	        // Hashes the same signed region as the local path, from the version byte through
    	        // the ciphertext.
    	        sha256.update(blob.getIv());
    	    } catch (NoSuchAlgorithmException e) {
    	        String[] msgArgs = {columnName};
    	        throw channel.connection.getExceptions().createException( 7084, msgArgs );
            }
    	    
    	    byte[] hashToVerify = sha256.digest();
    	    
    	    // A false result and an IOException both map to the same error.
    	    try {
    	    		// Verify the signature of the hash
    	    		boolean verificationSuccess = KeyVaultClient.verifySignature(
    	    				hashToVerify, blob.getAuthTag(), masterKeyStorePath, accessTokenResponse);
    	    	
    	    		if (!verificationSuccess) {
    	    			String[] msgArgs = {columnName};
    	    			throw channel.connection.getExceptions().createException( 7081, msgArgs );
    	    		}
    	    } catch (IOException ioe) {
    	        String[] msgArgs = {columnName};
    	        throw channel.connection.getExceptions().createException( 7081, msgArgs );
    	    }
    	    
    	    // Decrypt the ciphertext to get the original CEK
    	    byte[] cek = null;
    	    
    	    try {
    	        // Only reached after the signature has been verified.
    	        cek = KeyVaultClient.decryptKey(masterKeyStorePath, blob.getCipherText(), accessTokenResponse);
    	    } catch (IOException ioe) {
    	        String[] msgArgs = {columnName, ioe.getMessage()};
    	        throw channel.connection.getExceptions().createException( 7085, msgArgs );
    	    }
    	    
    	    return cek;
	    }
        
    private int getCipherTextLength(String columnName, String masterKeyStorePath, TdsChannel channel,
			AccessTokenResponse accessTokenResponse) throws SQLException {
    		String keyModulusInBase64 = null;
    	
    		try {
			keyModulusInBase64 = KeyVaultClient.getKeyModulus(masterKeyStorePath, accessTokenResponse, columnName, channel);
		} catch (IOException e) {
			String[] msgArgs = {columnName, e.getMessage()};
	        throw channel.connection.getExceptions().createException( 7086, msgArgs );
		}
    	
    		// Decode Base64 URL modulus to binary
    		byte[] modulus = Base64.getUrlDecoder().decode(keyModulusInBase64);
    		// For example, 342 Base64url characters decode to 256 bytes. Invalid Base64 raises
    		// IllegalArgumentException, not SQLException.
    		return modulus.length;
	    }
    
}
