/*
 * Decrypts column encryption keys with a private key read from a key store file on disk.
 * decryptColumnKey checks the key path and uses loadKeyPair and extractKeyPair to load the
 * certificate and private key stored under that path as an alias. It then hands them to the
 * KeyUnwrapper registered for the algorithm name. The file is opened anew on each call.
 */
package adobe.jdbc.sqlserver.encryption;

import adobe.jdbc.sqlserver.tds.TdsChannel;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.SQLException;

public class JavaKeyStoreProvider
    implements ColumnKeyStoreProvider
{
    private final String keyStorePath;
    private final char[] keyStorePassword;

    public JavaKeyStoreProvider(String path, char[] password)
    {
	this.keyStorePath = path;
	this.keyStorePassword = password;
    }

    @Override
    public String getName()
    {
	return SqlEncryptionConstants.JAVA_KEYSTORE_NAME;
    }

    @Override
    public byte[]
	decryptColumnKey(
	    String columnName, String keyPath, String algName,
	    byte[] encryptedKey, TdsChannel tdsChannel)
	throws SQLException
    {
	// A null or blank key path is rejected with error 7059, because it names the alias to look up.
	if(null == keyPath || keyPath.trim().length() == 0)
	{
	    String[] args = {columnName};
	    throw tdsChannel.connection.getExceptions().createException(7059, args);
	}

	CertificateKeyPair keyPair = loadKeyPair(columnName, keyPath,
	    tdsChannel);

	if(null == keyPair)
	{
	    String[] args = {keyPath};
	    throw tdsChannel.connection.getExceptions().createException(7071, args);
	}

	KeyUnwrapper unwrapper = KeyUnwrapperRegistry.getKeyUnwrapper(algName);
	// An algorithm name with no registered unwrapper raises error 7060.
	if(null == unwrapper)
	{
	    String[] args = {columnName};
	    throw tdsChannel.connection.getExceptions().createException(7060, args);
	}

	return unwrapper.unwrapKey(
	    columnName, keyPath, encryptedKey, keyPair, tdsChannel);
    }

    private CertificateKeyPair
	loadKeyPair(String columnName, String keyPath,
	    TdsChannel tdsChannel)
	throws SQLException
    {
	FileInputStream inputStream = null;
	try
	{
	    KeyStore keyStore = null;
	    try
	    {
		// The store is first read as JKS. An IOException, which a PKCS12 file or a wrong password
		// can cause, makes the code close the stream and read the file again as PKCS12.
		keyStore = KeyStore.getInstance("JKS");
		inputStream = new FileInputStream(keyStorePath);
		keyStore.load(inputStream, keyStorePassword);
	    }
	    catch(IOException jksE)
	    {
		try
		{
		    if(null != inputStream)
		    {
			inputStream.close();
		    }
		}
		catch(IOException ignored)
		{
		}

		keyStore = KeyStore.getInstance("PKCS12");
		inputStream = new FileInputStream(keyStorePath);
		keyStore.load(inputStream, keyStorePassword);
	    }

	    return extractKeyPair(columnName, keyStore, keyPath, tdsChannel);
	}
	catch(FileNotFoundException e)
	{
	    // A missing file first fails inside the JKS attempt and is retried as PKCS12; the second
	    // FileNotFoundException lands here as error 7061.
	    throw tdsChannel.connection.getExceptions().createException(7061);
	}
	catch(IOException e)
	{
	    // Other read or format failures, and key store errors too, are reported as error 7062 with
	    // the underlying message.
	    String[] args = {e.getMessage()};
	    throw tdsChannel.connection.getExceptions().createException(7062, args);
	}
	catch(GeneralSecurityException e)
	{
	    String[] args = {e.getMessage()};
	    throw tdsChannel.connection.getExceptions().createException(7062, args);
	}
	finally
	{
	    // Closes whichever stream was opened last, which covers both the PKCS12 retry and the
	    // success path.
	    try
	    {
		if(null != inputStream)
		{
		    inputStream.close();
		}
	    }
	    catch(IOException ignored)
	    {
	    }
	}
    }

    private CertificateKeyPair
	extractKeyPair(
	    String columnName, KeyStore ks, String keyPath,
	    TdsChannel tdsChannel)
	throws SQLException
    {
	try
	{
	    X509Certificate certificate
		= (X509Certificate) ks.getCertificate(keyPath);

	    if(null == certificate)
	    {
		String[] args = {keyPath};
		throw tdsChannel.connection.getExceptions().createException(7063, args);
	    }

	    // The private key is read with the store's own password, so a key protected by a different
	    // password fails here and ends as error 7065.
	    Key privateKey = ks.getKey(keyPath, this.keyStorePassword);

	    if(null == privateKey)
	    {
		String[] args = {keyPath};
		throw tdsChannel.connection.getExceptions().createException(7064, args);
	    }
	    return new CertificateKeyPair(certificate, privateKey);
	}
	catch(GeneralSecurityException e)
	{
	    String[] args = {keyPath, e.getMessage()};
	    throw tdsChannel.connection.getExceptions().createException(7065, args);
	}
    }

}
