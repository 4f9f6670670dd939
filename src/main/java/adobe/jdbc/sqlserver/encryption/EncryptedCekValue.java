/*
 * Immutable record of one encrypted copy of a column encryption key. It holds the wrapped bytes,
 * the database, key id and version, the signature, and the key store name, key path and algorithm
 * needed to unwrap it. EncryptedRow creates one for each copy it receives.
 */
package adobe.jdbc.sqlserver.encryption;

public class EncryptedCekValue
{
    /**
     * The byte array fields are stored as passed and returned as the same arrays, so a caller's
     * changes are seen by every holder.
     */
    private final byte[] encryptedKey;
    private final int databaseId;
    private final int cekId;
    private final int cekVersion;
    private final byte[] signature;
    private final String keyPath;
    private final String keyStoreName;
    private final String algorithm;

    public EncryptedCekValue(
	byte[] encryptedKey, int databaseId, int cekId, int cekVersion,
	byte[] signature, String keyPath, String keyStoreName,
	String algorithm)
    {
	this.encryptedKey = encryptedKey;
	this.databaseId = databaseId;
	this.cekId = cekId;
	this.cekVersion = cekVersion;
	this.signature = signature;
	this.keyPath = keyPath;
	this.keyStoreName = keyStoreName;
	this.algorithm = algorithm;
    }

    public byte[] getEncryptedKey()
    {
	return encryptedKey;
    }

    public int getDatabaseId()
    {
	return databaseId;
    }

    public int getCekId()
    {
	return cekId;
    }

    public int getCekVersion()
    {
	return cekVersion;
    }

    public byte[] getSignature()
    {
	return signature;
    }

    public String getKeyPath()
    {
	return keyPath;
    }

    public String getKeyStoreName()
    {
	return keyStoreName;
    }

    public String getAlgorithm()
    {
	return algorithm;
    }
}
