/*
 * Hands out one shared AeadCipher per column encryption key and encryption type, so subkey
 * derivation runs once per pair rather than once per cell. The single instance is created lazily
 * through the holder class. createCipher validates the type, builds a string key from the key
 * bytes, and on a miss derives and stores a cipher. clearKey drops both type variants for a key.
 */
package adobe.jdbc.sqlserver.encryption;

import adobe.jdbc.sqlserver.tds.TdsChannel;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

public class AeadCipherCache
    implements CipherProvider
{
    private ConcurrentHashMap<String, AeadCipher> cipherCache
	= new ConcurrentHashMap<String, AeadCipher>();

    private static class CacheHolder
    {
	static final AeadCipherCache instance = new AeadCipherCache();
    }

    private AeadCipherCache()
    {
    }

    static AeadCipherCache getInstance()
    {
	return CacheHolder.instance;
    }

    @Override
    public ColumnCipher
	createCipher(byte[] columnEncryptionKey, String columnName,
	    int encryptionType, TdsChannel tdsChannel)
	throws SQLException
    {
	// Only types 1 and 2 are accepted; anything else raises error 7052, which lists the allowed
	// values.
	if(encryptionType != SqlEncryptionConstants.ENCRYPTION_DETERMINISTIC
	    && encryptionType != SqlEncryptionConstants.ENCRYPTION_RANDOMIZED)
	{
	    String[] args
		= {
		    String.valueOf(encryptionType), columnName,
		    SqlEncryptionConstants.AEAD_ALGORITHM_NAME, "'1,2'"
		};
	    throw tdsChannel.connection.getExceptions().createException(7052, args);
	}

	StringBuilder keyBuilder = new StringBuilder();
	try
	{
	    // ISO-8859-1 maps each byte to one character, so distinct key bytes give distinct strings.
	    // With type 2, the entry key is the key characters followed by ':1:2'.
	    keyBuilder.append(new String(columnEncryptionKey, "ISO-8859-1"));
	}
	catch(UnsupportedEncodingException e)
	{
	    keyBuilder.append(new String(columnEncryptionKey));
	}
	keyBuilder.append(":");
	keyBuilder.append(1);
	keyBuilder.append(":");
	keyBuilder.append(encryptionType);
	String keyString = keyBuilder.toString();

	// Two threads may both derive a cipher on a miss; putIfAbsent keeps the first one, and get
	// returns it to both.
	if(!cipherCache.containsKey(keyString))
	{
	    CellKeys cellKeys = new CellKeys(columnEncryptionKey);
	    cellKeys.deriveKeys(columnName, tdsChannel);

	    AeadCipher aeadCipher
		= new AeadCipher(
		    cellKeys, encryptionType,
		    SqlEncryptionConstants.CELL_VERSION);
	    cipherCache.putIfAbsent(keyString, aeadCipher);
	}

	return cipherCache.get(keyString);
    }

    @Override
    public void clearKey(byte[] columnEncryptionKey)
    {
	StringBuilder keyBuilder = new StringBuilder();
	try
	{
	    keyBuilder.append(new String(columnEncryptionKey, "ISO-8859-1"));
	}
	catch(UnsupportedEncodingException e)
	{
	    keyBuilder.append(new String(columnEncryptionKey));
	}
	keyBuilder.append(":");
	keyBuilder.append(1);
	keyBuilder.append(":");
	String base = keyBuilder.toString();

	cipherCache.remove(
	    base + SqlEncryptionConstants.ENCRYPTION_DETERMINISTIC);
	cipherCache.remove(
	    base + SqlEncryptionConstants.ENCRYPTION_RANDOMIZED);
    }
}
