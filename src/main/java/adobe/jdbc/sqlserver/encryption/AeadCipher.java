/*
 * Encrypts and decrypts one column's cell values with AES-CBC plus an HMAC-SHA256 tag, using the
 * three subkeys held by a CellKeys object. A cell is laid out as one version byte, a 32-byte tag,
 * a 16-byte IV and the padded ciphertext. encryptCell builds that layout. decryptCell takes it
 * apart, checks the version and the tag via computeHmac, then hands the ciphertext to decryptAes.
 * Deterministic mode derives the IV from the plaintext so equal values encrypt to equal bytes,
 * while randomized mode draws a fresh IV on each call.
 */
package adobe.jdbc.sqlserver.encryption;

import adobe.jdbc.sqlserver.tds.TdsChannel;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AeadCipher
    implements ColumnCipher
{
    private CellKeys cellKeys;
    private boolean deterministic = false;
    private byte version;

    /**
     * Only ENCRYPTION_DETERMINISTIC switches on plaintext-derived IVs; every other value leaves
     * random IVs in use.
     */
    AeadCipher(CellKeys cellKeys, int encryptionType, byte version)
    {
	this.cellKeys = cellKeys;
	if(encryptionType == SqlEncryptionConstants.ENCRYPTION_DETERMINISTIC)
	{
	    this.deterministic = true;
	}
	this.version = version;
    }

    @Override
    public byte[]
	encrypt(byte[] plainText, String columnName,
	    TdsChannel tdsChannel)
	throws SQLException
    {
	return encryptCell(plainText, columnName, true, tdsChannel);
    }

    private byte[]
	encryptCell(byte[] plainText, String columnName, boolean withMac,
	    TdsChannel tdsChannel)
	throws SQLException
    {
	// A null value cannot be encrypted and is reported as error 7072 with the column name.
	if(null == plainText)
	{
	    String[] args = {columnName};
	    throw tdsChannel.connection.getExceptions().createException(7072, args);
	}

	byte[] iv = new byte[SqlEncryptionConstants.AES_BLOCK_SIZE];

	SecretKeySpec encKey
	    = new SecretKeySpec(
		this.cellKeys.getEncryptionKey(),
		SqlEncryptionConstants.AES_ALGORITHM);

	if(deterministic)
	{
	    try
	    {
		// The IV is an HMAC-SHA256 of the plaintext under the IV subkey, requested at
		// AES_BLOCK_SIZE bytes, so the same plaintext and key always yield the same ciphertext.
		iv = ColumnCrypto
		    .hmacSha256(plainText, this.cellKeys.getIvKey(),
			SqlEncryptionConstants.AES_BLOCK_SIZE);
	    }
	    catch(InvalidKeyException e)
	    {
		String[] args
		    = {SqlEncryptionConstants.AEAD_ALGORITHM_NAME,
			e.getMessage()};
		throw tdsChannel.connection.getExceptions().createException(7058, args);
	    }
	    catch(NoSuchAlgorithmException e)
	    {
		String[] args
		    = {SqlEncryptionConstants.AEAD_ALGORITHM_NAME,
			e.getMessage()};
		throw tdsChannel.connection.getExceptions().createException(7058, args);
	    }
	}
	else
	{
	    SecureRandom rng = new SecureRandom();
	    rng.nextBytes(iv);
	}

	// PKCS5 padding always adds 1 to 16 bytes, so the ciphertext has one block more than the whole
	// blocks in the plaintext: 20 bytes give 2 blocks, 16 bytes give 2, and an empty value gives
	// 1.
	int blockCount
	    = ((plainText.length / SqlEncryptionConstants.AES_BLOCK_SIZE) + 1);

	// With the tag, a 20-byte value gives 1 + 32 + 16 + 2*16 = 81 bytes.
	int outlen
	    = 1
	    + (withMac ? SqlEncryptionConstants.KEY_SIZE_BYTES : 0)
	    + iv.length
	    + (blockCount * SqlEncryptionConstants.AES_BLOCK_SIZE);

	byte[] output = new byte[outlen];

	int bufferOffset = 1 + (withMac ? SqlEncryptionConstants.KEY_SIZE_BYTES
	    : 0);
	output[0] = this.version;
	System.arraycopy(iv, 0, output, bufferOffset, iv.length);
	// bufferOffset now points past the IV, at 49 when a tag is present, which is where the
	// ciphertext starts; the MAC later reads from this same offset.
	bufferOffset += SqlEncryptionConstants.AES_BLOCK_SIZE;

	int currentOutputOffset = bufferOffset;
	int processedCount = 0;

	try
	{
	    Cipher aesCipher
		= Cipher
		    .getInstance(SqlEncryptionConstants.AES_CBC_TRANSFORMATION);

	    IvParameterSpec ivSpec = new IvParameterSpec(iv);
	    aesCipher.init(Cipher.ENCRYPT_MODE, encKey, ivSpec);

	    // All but the last block go through update, which writes straight into output, and doFinal
	    // then pads and encrypts the remaining bytes. For 20 bytes, update handles 16 and doFinal
	    // turns the last 4 into one padded block.
	    if(blockCount > 1)
	    {
		int bytesToUpdate
		    = (blockCount - 1)
		    * SqlEncryptionConstants.AES_BLOCK_SIZE;
		processedCount = bytesToUpdate;
		currentOutputOffset
		    += aesCipher
			.update(plainText, 0, bytesToUpdate, output,
			    currentOutputOffset);
	    }

	    byte[] finalBlock
		= aesCipher
		    .doFinal(
			plainText, processedCount,
			(plainText.length - processedCount));

	    System.arraycopy(
		finalBlock, 0, output,
		currentOutputOffset, finalBlock.length);

	    if(withMac)
	    {
		int macOffset = 1;
		byte[] macInput = new byte[]
		{
		    this.version
		};
		byte[] stackByteArrayIv = new byte[]
		{
		    SqlEncryptionConstants.ALGORITHM_VERSION
		};

		Mac mac
		    = Mac
			.getInstance(SqlEncryptionConstants.HMAC_ALGORITHM);

		SecretKeySpec hmacKey
		    = new SecretKeySpec(
			this.cellKeys.getMacKey(),
			SqlEncryptionConstants.HMAC_ALGORITHM);

		// The tag covers the version byte, the IV, the ciphertext and the algorithm version byte,
		// in that order. computeHmac repeats the same order for decryption, so changing either
		// side alone makes every read fail.
		mac.init(hmacKey);
		mac.update(macInput, 0, macInput.length);
		mac.update(iv, 0, iv.length);
		mac.update(
		    output, bufferOffset, blockCount
		    * SqlEncryptionConstants.AES_BLOCK_SIZE);
		mac.update(stackByteArrayIv, 0, macInput.length);
		byte[] fullHash = mac.doFinal();

		// Only the first KEY_SIZE_BYTES of the digest are kept, stored in bytes 1 to 32.
		System.arraycopy(
		    fullHash, 0, output, macOffset,
		    SqlEncryptionConstants.KEY_SIZE_BYTES);
	    }

	    return output;
	}
	catch(GeneralSecurityException e)
	{
	    String[] args
		= {
		    SqlEncryptionConstants.AEAD_ALGORITHM_NAME, columnName,
		    e.getMessage()
		};
	    throw tdsChannel.connection.getExceptions().createException(7073, args);
	}
    }

    @Override
    public byte[]
	decrypt(byte[] cipherText, String columnName,
	    TdsChannel tdsChannel)
	throws SQLException
    {
	return decryptCell(cipherText, columnName, true, tdsChannel);
    }

    private byte[]
	decryptCell(byte[] cipherText, String columnName, boolean withMac,
	    TdsChannel tdsChannel)
	throws SQLException
    {
	// The shortest valid cell holds an empty value: 1 version byte, a 16-byte IV and one padded
	// block make 33 bytes, and the 32-byte tag brings it to 65.
	int minLen = 1 + SqlEncryptionConstants.AES_BLOCK_SIZE * 2;
	if(withMac)
	{
	    minLen += 32;
	}

	if(cipherText.length < minLen)
	{
	    String[] args
		= {
		    columnName, String.valueOf(cipherText.length),
		    String.valueOf(minLen),
		    SqlEncryptionConstants.AEAD_ALGORITHM_NAME
		};
	    throw tdsChannel.connection.getExceptions().createException(7053, args);
	}

	byte[] dataOrigin = cipherText;
	int currentOffset = 0;

	// A leading byte that differs from this cipher's version is rejected with error 7054 before
	// any key is used.
	if(cipherText[currentOffset] != this.version)
	{
	    String[] args
		= {
		    columnName, String.valueOf(cipherText[currentOffset]),
		    String.valueOf(this.version),
		    SqlEncryptionConstants.AEAD_ALGORITHM_NAME
		};
	    throw tdsChannel.connection.getExceptions().createException(7054, args);
	}
	currentOffset++;

	int macOffset = 0;
	if(withMac)
	{
	    macOffset = currentOffset;
	    currentOffset += 32;
	}

	byte[] iv = new byte[SqlEncryptionConstants.AES_BLOCK_SIZE];
	System.arraycopy(dataOrigin, currentOffset, iv, 0, iv.length);
	currentOffset += iv.length;

	int ciphertextOffset = currentOffset;
	int ciphertextLength = cipherText.length - currentOffset;

	// The tag is checked before decryption, so altered data is rejected with error 7055 instead of
	// reaching the AES padding check.
	if(withMac)
	{
	    byte[] hmac
		= computeHmac(
		    columnName, iv, dataOrigin, ciphertextOffset,
		    ciphertextLength, tdsChannel);

	    if(!ColumnCrypto
		.regionMatches(hmac, dataOrigin, macOffset, ciphertextLength))
	    {
		String[] args = {columnName};
		throw tdsChannel.connection.getExceptions().createException(7055, args);
	    }
	}

	return
	    decryptAes(
		columnName, iv, dataOrigin, ciphertextOffset, ciphertextLength,
		tdsChannel);
    }

    private byte[]
	decryptAes(
	    String columnName, byte[] iv, byte[] dataOrigin, int offset,
	    int length, TdsChannel tdsChannel)
	throws SQLException
    {
	SecretKeySpec aesKeySpec
	    = new SecretKeySpec(
		this.cellKeys.getEncryptionKey(),
		SqlEncryptionConstants.AES_ALGORITHM);

	IvParameterSpec ivSpec = new IvParameterSpec(iv);
	try
	{
	    Cipher aesCipher
		= Cipher
		    .getInstance(SqlEncryptionConstants.AES_CBC_TRANSFORMATION);

	    aesCipher.init(Cipher.DECRYPT_MODE, aesKeySpec, ivSpec);

	    // doFinal strips the PKCS5 padding; a padding failure surfaces as a
	    // GeneralSecurityException and becomes error 7056.
	    return aesCipher.doFinal(dataOrigin, offset, length);
	}
	catch(GeneralSecurityException e)
	{
	    String[] args
		= {
		    SqlEncryptionConstants.AEAD_ALGORITHM_NAME, columnName,
		    e.getMessage()
		};
	    throw tdsChannel.connection.getExceptions().createException(7056, args);
	}
    }

    private byte[]
	computeHmac(
	    String columnName, byte[] iv, byte[] dataOrigin, int offset,
	    int length, TdsChannel tdsChannel)
	throws SQLException
    {
	try
	{

	    Mac mac = Mac.getInstance(SqlEncryptionConstants.HMAC_ALGORITHM);

	    SecretKeySpec macKeySpec
		= new SecretKeySpec(
		    this.cellKeys.getMacKey(),
		    SqlEncryptionConstants.HMAC_ALGORITHM);

	    mac.init(macKeySpec);

	    byte[] versionByte = {version};
	    byte[] truncationByte
		= {SqlEncryptionConstants.ALGORITHM_VERSION};

	    mac.update(versionByte, 0, versionByte.length);
	    mac.update(iv, 0, iv.length);
	    mac.update(dataOrigin, offset, length);
	    mac.update(truncationByte, 0, versionByte.length);
	    byte[] fullHash = mac.doFinal();

	    // HmacSHA256 yields 32 bytes, so this copy keeps the whole digest at the tag length the
	    // cell stores.
	    byte[] truncatedHash = new byte[32];
	    System.arraycopy(fullHash, 0, truncatedHash, 0, truncatedHash.length);

	    return truncatedHash;
	}
	catch(GeneralSecurityException e)
	{
	    String[] args
		= {
		    SqlEncryptionConstants.AEAD_ALGORITHM_NAME, columnName,
		    e.getMessage()
		};
	    throw tdsChannel.connection.getExceptions().createException(7056, args);
	}
    }
}
