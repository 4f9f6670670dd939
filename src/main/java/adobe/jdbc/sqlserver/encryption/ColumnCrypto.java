package adobe.jdbc.sqlserver.encryption;

import adobe.jdbc.sqlserver.SQLServerImplConnection;
import adobe.jdbc.sqlserver.SQLServerSymmetricKey;
import adobe.jdbc.sqlserver.SQLServerSymmetricKeyCache;
import adobe.jdbc.sqlserver.tds.TdsChannel;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers that create a column's cipher on first use and then encrypt or decrypt values
 * with it. When the connection's cache TTL is non-zero, key unwrapping goes through the symmetric
 * key cache.
 */
public class ColumnCrypto {

	/**
	 * Decrypts a cell value of an encrypted column. If the column has no cipher yet, the column encryption key is obtained first and
	 * the cipher for the column is initialised with it.
	 * 
	 * Caution: This method is not thread safe.
	 * 
	 * @param cipherText
	 *            the ciphertext to be decrypted
	 * @param columnEncryptionInfo
	 *            encrypted column metadata
	 * @param channel
	 *            the TDS channel
	 * @return The decrypted value
	 * @exception SQLException
	 *                if the key cannot be obtained or the value cannot be decrypted
	 */

	public static byte[] decrypt(byte[] cipherText, ColumnEncryptionInfo columnEncryptionInfo,
			TdsChannel channel) throws SQLException {
		
		// The cipher is stored on the ColumnEncryptionInfo, so the key is fetched and unwrapped
		// only on the first value of a column. Later calls reuse the stored cipher.
		if( !columnEncryptionInfo.hasCipher() ) {		
			byte[] cek = getColumnEncryptionKey( columnEncryptionInfo, channel ) ;
		
			initCipher( columnEncryptionInfo, cek, channel ) ;
		}
		
		byte[] decryptedValue = columnEncryptionInfo.getCipher().decrypt( cipherText, columnEncryptionInfo.getColumnName(), channel ) ;
		
		// A null from the cipher becomes an SQLException naming the column, so callers never
		// receive null.
		if( null == decryptedValue ) {
			String[] msgArgs = { columnEncryptionInfo.getColumnName() };
			SQLException ex = channel.connection.getExceptions().createException( 7047, msgArgs );
			throw ex;
		}
		
		return decryptedValue;
	}

	
	/**
	 * Tries the column's encrypted CEK entries in order and returns the first key that is not
	 * null. An SQLException from one entry is kept and the next entry is tried.
	 */
	public static byte[] getColumnEncryptionKey( ColumnEncryptionInfo columnEncryptionInfo, TdsChannel con) throws SQLException {
		byte[] key = null;
		EncryptedCekValue cekValue = null;
		Iterator keyIter = columnEncryptionInfo.getKeyEntries().getEntries().iterator();
		SQLException lastException = null;
		
		while (keyIter.hasNext()) {
			cekValue = (EncryptedCekValue) keyIter.next();
			
			try {
				// Check in the cache if the key exists, else unwrap and store.
				long cacheTtlSeconds = ((SQLServerImplConnection) con.connection.implConnection).getAeKeyCacheTtl();
                
                // A TTL of zero skips the cache entirely, so every call unwraps the key through
                // the key store provider again.
                if (cacheTtlSeconds == 0) {
                    // Cache is disabled. Proceed as normal.
                    key = unwrapKeyFromStore(cekValue, con, columnEncryptionInfo.getColumnName());
                } else {
                    // Cache is enabled
                    SQLServerSymmetricKeyCache cache = ((SQLServerImplConnection) con.connection.implConnection).getSymmetricKeyCache();
                    // The key includes the channel's hash code, so the same wrapped key used on
                    // another channel is cached as a separate entry.
                    String cacheKey = buildCacheKey(cekValue, con);
                    
                    SQLServerSymmetricKey cachedKey = cache.getKey(cacheKey);
                    if (cachedKey == null) {
                        // Cache miss, unwrap, create entry, and add to cache
                        key = unwrapKeyFromStore(cekValue, con, columnEncryptionInfo.getColumnName());
                        cache.putKey(cacheKey, new SQLServerSymmetricKey(key), cacheTtlSeconds);
                    } else {
                        // Cache hit
                        key = cachedKey.getKeyBytes();
                    }
                }
                
				if (null != key) {
					break;
				}
			} catch (SQLException ex) {
				lastException = ex;
			}
		}
		
		// Only the last failure is rethrown and earlier ones are dropped. With no entries, or when
		// every entry unwraps to null without throwing, error 7048 is raised instead.
		if (null == key) {
			if (null != lastException)
				throw lastException;
			
			String[] msgArgs = { columnEncryptionInfo.getColumnName() };
			SQLException ex = con.connection.getExceptions().createException( 7048, msgArgs );
			throw ex;
		}
		
		// Only reached on success, so the stored entry is always the one whose key unwrapped.
		columnEncryptionInfo.setKeyEntry(cekValue);
		return key;
	}
    
    /**
     * Builds "hash:base64Key:storeName". For example, channel hash 1842, encrypted key {1,2,3} and
     * store "S" give "1842:AQID:S".
     */
    private static String buildCacheKey(EncryptedCekValue cekValue, TdsChannel con) {
    	StringBuilder builder = new StringBuilder();
    	
        // Part 1: The channel's hash code.
        builder.append(con.hashCode()).append(':');
        
        // Part 2: The encrypted CEK, converted to a Base64 string for safety in a map key.
        builder.append(Base64.getEncoder().encodeToString(cekValue.getEncryptedKey())).append(':');
        
        // Part 3: The key store name.
        builder.append(cekValue.getKeyStoreName());
        
        String cacheKey = builder.toString();
    	builder.setLength(0); // clear buffer
        
        return cacheKey;
    }
	
	/**
	 * Checks three things in order: algorithm version 2, an unlimited AES key length, and a
	 * registered provider. Any failure throws before setCipher, so hasCipher() stays false and the
	 * next call retries.
	 */
	private static void initCipher( ColumnEncryptionInfo columnEncryptionInfo, byte[] columnEncryptionKey, TdsChannel channel ) throws SQLException {
		// Only version 2 of the algorithm is supported.
		if (2 != columnEncryptionInfo.getVersion()) {
			String[] msgArgs = { columnEncryptionInfo.getAlgorithmName(), String.valueOf(columnEncryptionInfo.getVersion()),
					columnEncryptionInfo.getColumnName(), "AEAD_AES_256_CBC_HMAC_SHA256" };
			SQLException ex = channel.connection.getExceptions().createException( 7049, msgArgs );
			throw ex;
			
		}
		
		// Verify that the JVM supports 256 bit keys.
		boolean isRestricted = true;
		// If the query throws, isRestricted stays true and the check below fails.
		try {
			// Only Integer.MAX_VALUE counts as unrestricted. Any finite limit, even one of 256 or
			// more, is treated as restricted.
			isRestricted = Cipher.getMaxAllowedKeyLength("AES/CBC/PKCS5Padding") != Integer.MAX_VALUE;
		} catch (Exception e) {
			// ignore.
		}
		
		if (isRestricted) {
			String[] msgArgs = { "AEAD_AES_256_CBC_HMAC_SHA256", String.valueOf(256) };
			SQLException ex = channel.connection.getExceptions().createException( 7045, msgArgs );
			throw ex;
			
		}
		
		CipherProvider provider = CipherProviderRegistry.getProvider("AEAD_AES_256_CBC_HMAC_SHA256");
		if (null == provider) {
			String[] msgArgs = { "AEAD_AES_256_CBC_HMAC_SHA256", columnEncryptionInfo.getColumnName() };
			SQLException ex = channel.connection.getExceptions().createException( 7050, msgArgs );
			throw ex;
		}
		
		// The key length comes from the column metadata, not from the length of the unwrapped key.
		columnEncryptionInfo.setCipher(provider.createCipher(columnEncryptionKey, columnEncryptionInfo.getColumnName(), columnEncryptionInfo.getKeyLength(), channel));
	}
	
	/**
	 * An unknown key store name throws here instead of returning null.
	 */
	private static byte[] unwrapKeyFromStore( EncryptedCekValue cek, TdsChannel channel, String columnName ) throws SQLException {
		ColumnKeyStoreProvider provider = ((SQLServerImplConnection) channel.connection.implConnection).getKeyInfo(cek.getKeyStoreName());
		
		if (null == provider) {
			String[] msgArgs = { cek.getKeyStoreName(), columnName };
			SQLException ex = channel.connection.getExceptions().createException( 7051, msgArgs );
			throw ex;
		}
		
		return provider.decryptColumnKey(columnName, cek.getKeyPath(), cek.getAlgorithm(), cek.getEncryptedKey(), channel);
	}
	
	/**
	 * Generates HMAC-SHA-256 over input data.
	 * 
	 * @param input
	 *            the data to authenticate
	 * @param hmacKey
	 *            the HMAC key
	 * @param blockCipherBlockSizeInBytes
	 *            the number of leading MAC bytes to return
	 * @return the truncated MAC
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 */
	static byte[] hmacSha256(byte[] input, byte[] hmacKey, int blockCipherBlockSizeInBytes)
			throws NoSuchAlgorithmException, InvalidKeyException {
		// Keeps the first blockCipherBlockSizeInBytes bytes of the 32-byte HMAC, so 16 gives a
		// 16-byte tag. A size above 32 makes arraycopy throw IndexOutOfBoundsException.
		byte[] output = new byte[blockCipherBlockSizeInBytes];
		SecretKeySpec secretKey = new SecretKeySpec(hmacKey, "HmacSHA256");
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(secretKey);
		byte[] bOut = mac.doFinal(input);
		System.arraycopy(bOut, 0, output, 0, output.length);
		return output;
	}
	
	/**
	 * Compares expected byte array contents to received byte array contents.
	 * 
	 * @param expected
	 *            the expected bytes
	 * @param actual
	 *            the received bytes
	 * @param offset
	 *            the position in actual where the comparison starts
	 * @param bytesToCompare
	 *            the number of bytes to compare
	 * @return true if the regions match, false otherwise or if either array is null
	 */
	static boolean regionMatches(byte[] expected, byte[] actual, int offset, int bytesToCompare) {
		if (null == expected || null == actual)
			return false;
		
		// Fails when fewer than bytesToCompare bytes remain after offset. For example, length 40,
		// offset 32 and 16 bytes to compare leaves only 8.
		if ((actual.length - offset) < bytesToCompare)
			return false;
		
		// Compares at most expected.length bytes, so a shorter expected array is matched on its
		// length alone.
		for (int i = 0; i < expected.length && i < bytesToCompare; ++i)
			if (expected[i] != actual[offset + i])
				return false;
		
		return true;
	}
	
    public static byte[] encrypt(byte[] plainText, ColumnEncryptionInfo columnEncryptionInfo, TdsChannel channel) throws SQLException {
		
		if( !columnEncryptionInfo.hasCipher() ) {		
			byte[] cek = getColumnEncryptionKey( columnEncryptionInfo, channel ) ;
		
			initCipher( columnEncryptionInfo, cek, channel ) ;
		}
		
		byte[] encryptedValue = columnEncryptionInfo.getCipher().encrypt( plainText, columnEncryptionInfo.getColumnName(), channel ) ;
		
		// Unlike decrypt, an empty result also counts as a failure.
		if( null == encryptedValue || encryptedValue.length == 0 ) {
			String[] msgArgs = { columnEncryptionInfo.getColumnName() };
			SQLException ex = channel.connection.getExceptions().createException( 7074, msgArgs );
			throw ex;
		}
		
		return encryptedValue;
	}
}
