/*
 * Holds a 32-byte column encryption key and derives from it the encryption, MAC and IV subkeys
 * that AeadCipher uses. deriveKeys must run before any getter, because the subkey fields stay null
 * until then. Each subkey is an HMAC-SHA256 of a fixed label, encoded as UTF-16LE and keyed with
 * the root key.
 */
package adobe.jdbc.sqlserver.encryption;

import adobe.jdbc.sqlserver.tds.TdsChannel;
import adobe.sqlserver.util.CharsetUtil;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;

public class CellKeys
{
    private final byte[] rootKey;

    private byte[] encryptionKey;
    private byte[] macKey;
    private byte[] ivKey;

    CellKeys(byte[] rootKey)
    {
	this.rootKey = rootKey;
    }

    void deriveKeys(String columnName, TdsChannel tdsChannel)
	throws SQLException
    {

	// A root key of any other length, such as 16 bytes, is rejected with error 7057 before any
	// derivation.
	if(rootKey.length != SqlEncryptionConstants.KEY_SIZE_BYTES)
	{
	    String[] args
		= {
		    columnName, String.valueOf(rootKey.length),
		    String.valueOf(SqlEncryptionConstants.KEY_SIZE_BYTES),
		    SqlEncryptionConstants.AEAD_ALGORITHM_NAME
		};
	    throw tdsChannel.connection.getExceptions().createException(7057, args);
	}

	try
	{
	    // The three labels differ only in the word naming the subkey, so each one yields a
	    // different subkey. Changing any label's text or its encoding changes that subkey, and
	    // existing cells could then no longer be read or verified.
	    String encryptionKeyString
		= "Microsoft SQL Server cell encryption key with encryption "
		+ "algorithm:"
		+ SqlEncryptionConstants.AEAD_ALGORITHM_NAME + " and key "
		+ "length:" + SqlEncryptionConstants.KEY_SIZE_BITS;
	    byte[] encryptionKeyInput
		= CharsetUtil.encode("UTF-16LE",
		    encryptionKeyString.toCharArray());

	    this.encryptionKey
		= ColumnCrypto
		    .hmacSha256(
			encryptionKeyInput, this.rootKey,
			SqlEncryptionConstants.KEY_SIZE_BYTES);

	    String macKeyString
		= "Microsoft SQL Server cell MAC key with encryption "
		+ "algorithm:" + SqlEncryptionConstants.AEAD_ALGORITHM_NAME
		+ " and key length:" + SqlEncryptionConstants.KEY_SIZE_BITS;
	    byte[] macKeyInput
		= CharsetUtil.encode("UTF-16LE",
		    macKeyString.toCharArray());

	    this.macKey
		= ColumnCrypto
		    .hmacSha256(
			macKeyInput, this.rootKey,
			SqlEncryptionConstants.KEY_SIZE_BYTES);

	    String ivKeyString
		= "Microsoft SQL Server cell IV key with encryption "
		+ "algorithm:" + SqlEncryptionConstants.AEAD_ALGORITHM_NAME
		+ " and key length:" + SqlEncryptionConstants.KEY_SIZE_BITS;
	    byte[] ivKeyInput
		= CharsetUtil.encode("UTF-16LE",
		    (ivKeyString).toCharArray());

	    this.ivKey
		= ColumnCrypto
		    .hmacSha256(
			ivKeyInput, this.rootKey,
			SqlEncryptionConstants.KEY_SIZE_BYTES);

	}
	catch(GeneralSecurityException e)
	{
	    // Failures from the HMAC and failures from encoding a label are both reported as error
	    // 7058.
	    String[] args
		= {
		    columnName, SqlEncryptionConstants.AEAD_ALGORITHM_NAME,
		    e.getMessage()
		};
	    throw tdsChannel.connection.getExceptions().createException(7058, args);
	}
	catch(UnsupportedEncodingException e)
	{
	    String[] args
		= {
		    columnName, SqlEncryptionConstants.AEAD_ALGORITHM_NAME,
		    e.getMessage()
		};
	    throw tdsChannel.connection.getExceptions().createException(7058, args);
	}
    }

    byte[] getEncryptionKey()
    {
	return this.encryptionKey;
    }

    byte[] getMacKey()
    {
	return this.macKey;
    }

    byte[] getIvKey()
    {
	return this.ivKey;
    }
}
