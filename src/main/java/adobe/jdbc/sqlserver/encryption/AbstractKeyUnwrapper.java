package adobe.jdbc.sqlserver.encryption;

import adobe.jdbc.sqlserver.ce.azure.json.EncryptedBlob;
import adobe.jdbc.sqlserver.tds.TdsChannel;

import java.sql.SQLException;

/**
 * AbstractKeyUnwrapper contains the common code for RSA and Azure unwrappers
 */
public abstract class AbstractKeyUnwrapper implements KeyUnwrapper {

    /**
     * Parses the wrapped key into its component parts.
     * Format: [version(1) | keyPathLen(2) | ciphertextLen(2) | keyPath(var) | ciphertext(var) | signature(var)]
     *
     * @param columnName The name of the column for error reporting.
     * @param keyPath The key path; not used while parsing.
     * @param wrappedKey The encrypted key with a version byte prepended, followed by the key path length,
     *                   ciphertext length, key path, ciphertext, and signature.
     * @param channel The TDS channel for error reporting.
     * @param checkLengths If true, validates that ciphertext and signature lengths match the required
     *                     length. If false, the lengths are not checked.
     * @param requiredLength The required length for ciphertext and signature when checkLengths is true.
     * @return An EncryptedBlob containing the parsed components.
     * @throws SQLException If parsing fails or length validation fails (when checkLengths is true).
     */
	public EncryptedBlob parseCiphertext(String columnName, String keyPath, byte[] wrappedKey, 
			TdsChannel channel, boolean checkLengths, int requiredLength) 
					throws SQLException {
		
		// Throw if nothing is passed
        if (null == wrappedKey || wrappedKey.length == 0) {
            String[] msgArgs = {columnName};
            throw channel.connection.getExceptions().createException( 7066, msgArgs );
}
        
        // Ends up holding every byte before the signature (the header, key path and ciphertext),
        // which is the region the signature covers.
        byte[] version = null;
        
        // Skip the version byte
        int offset = 1;
        
        // Get key path length
        short keyPathLength = readShort(columnName, wrappedKey, offset, channel);
        offset += 2;
        
        // Get ciphertext length
        short cipherTextLength = readShort(columnName, wrappedKey, offset, channel);
        offset += 2;
        
        // Skip key path
        offset += keyPathLength;
        
        // Get ciphertext
        byte[] cipherText = null;
        
        // Get signature
        byte[] signature = null;
        
        // The signature is whatever follows the ciphertext. For example, 200 bytes in total with a
        // 30-byte key path and a 64-byte ciphertext gives 200 - 35 - 64 = 101.
        int signatureLength = wrappedKey.length - offset - cipherTextLength;
        
        // On the vault path requiredLength is the RSA modulus size, and both the ciphertext and
        // the signature must equal it.
        if (checkLengths) {
            String[] msgArgs = {columnName};
            
            if (cipherTextLength != requiredLength)
                throw channel.connection.getExceptions().createException( 7089, msgArgs );
            if (signatureLength != requiredLength)
                throw channel.connection.getExceptions().createException( 7090, msgArgs );
        }
        
        // A negative length or one running past the buffer makes a copy throw. Every such failure
        // becomes the same SQLException.
        try {
            cipherText = new byte[cipherTextLength];
            System.arraycopy(wrappedKey, offset, cipherText, 0, cipherTextLength);
            offset += cipherTextLength;
            
            signature = new byte[signatureLength];
            System.arraycopy(wrappedKey, offset, signature, 0, signatureLength);
            
            version = new byte[wrappedKey.length - signature.length];
            System.arraycopy(wrappedKey, 0, version, 0, (wrappedKey.length - signature.length));
        } catch (Exception e) {
            String[] msgArgs = {"RSA/ECB/OAEPWithSHA-1AndMGF1Padding", columnName};
            throw channel.connection.getExceptions().createException( 7070, msgArgs );
        }
        
        return new EncryptedBlob(version, signature, cipherText);
	}
    
    protected short readShort(String columnName, byte[] buffer, int offset, TdsChannel channel)
            throws SQLException {
            
        // Needs two bytes at offset, so it fails when offset + 1 is at or past the end.
        if ((offset + 1) >= buffer.length) {
            String[] msgArgs = {"RSA/ECB/OAEPWithSHA-1AndMGF1Padding", columnName};
            throw channel.connection.getExceptions().createException( 7070, msgArgs );
        }
        
        // Little-endian: bytes 0x10, 0x01 give 0x0110 = 272. The short cast keeps 16 bits, so
        // values of 0x8000 and above come out negative.
        return (short) ((buffer[offset] & 0xFF) |     // Lower byte (LSB)
                   ((buffer[offset + 1] << 8)));                    // Upper byte (MSB)      
   }
}
