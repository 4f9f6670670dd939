/*
 * Decrypts a column encryption key through a key vault service, using a client id and secret.
 * decryptColumnKey parses an auth challenge from the key path and requests an access token with
 * the stored credentials. It then passes that token to the KeyUnwrapper registered for the
 * algorithm name.
 */
package adobe.jdbc.sqlserver.encryption;

import adobe.jdbc.sqlserver.ce.azure.json.AccessTokenResponse;
import adobe.jdbc.sqlserver.ce.azure.json.AuthChallenge;
import adobe.jdbc.sqlserver.ce.azure.util.KeyVaultClient;
import adobe.jdbc.sqlserver.tds.TdsChannel;

import java.io.IOException;
import java.sql.SQLException;

public class AzureKeyVaultProvider
    implements ColumnKeyStoreProvider
{
    private String aeKeyStorePrincipalId;
    private String aeKeyStoreClientSecret;

    public AzureKeyVaultProvider(String id, String secret)
    {
	this.aeKeyStorePrincipalId = id;
	this.aeKeyStoreClientSecret = secret;
    }

    @Override
    public String getName()
    {
	return SqlEncryptionConstants.AZURE_KEY_VAULT_NAME;
    }

    @Override
    public byte[]
	decryptColumnKey(
	    String columnName, String keyPath, String algName,
	    byte[] encryptedKey, TdsChannel tdsChannel)
	throws SQLException
    {
	String[] args = {columnName};
	// A null or blank key path fails at once with error 7091.
	if(null == keyPath || keyPath.trim().length() == 0)
	{
	    throw tdsChannel.connection.getExceptions().createException(7091, args);
	}

	AuthChallenge authChallenge = null;
	try
	{
	    authChallenge
		= KeyVaultClient
		    .parseAuthChallenge(keyPath, columnName, tdsChannel);

	    // Without a challenge no token can be requested, so error 7082 is raised; the IOException
	    // handler below does not catch this SQLException.
	    if(authChallenge == null)
	    {
		throw tdsChannel.connection.getExceptions().createException(7082, args);
	    }

	    AccessTokenResponse tokenResponse
		= KeyVaultClient
		    .requestToken(
			authChallenge, this.aeKeyStorePrincipalId,
			this.aeKeyStoreClientSecret, columnName, tdsChannel);

	    KeyUnwrapper unwrapper = KeyUnwrapperRegistry.getKeyUnwrapper(algName);

	    return
		unwrapper
		    .unwrapKeyAzure(
			columnName, keyPath, encryptedKey, tdsChannel,
			tokenResponse);
	}
	catch(IOException e)
	{
	    // IOExceptions from the challenge, token and unwrap calls all become error 7085, which
	    // carries only the column name.
	    throw tdsChannel.connection.getExceptions().createException(7085, args);
	}

    }
}
