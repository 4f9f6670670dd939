/*
 * Builds the key store provider named by a set of connection properties. It returns null when the
 * name is unknown or when the provider's required properties are missing or empty. Both names
 * match regardless of case, and providerName must not be null.
 */
package adobe.jdbc.sqlserver.encryption;

import java.util.Properties;

public final class KeyStoreProviderFactory
{
    private KeyStoreProviderFactory()
    {

    }

    public static ColumnKeyStoreProvider
	create(Properties properties, String providerName)
    {
	if(SqlEncryptionConstants.JAVA_KEYSTORE_NAME
	    .equals(providerName.toUpperCase()))
	{
	    String keyStoreLocation
		= (String) properties.get("AEKEYSTORELOCATION");

	    if(null == keyStoreLocation || "".equals(keyStoreLocation))
	    {
		return null;
	    }

	    String keyStoreSecret
		= (String) properties.get("AEKEYSTORESECRET");
	    // A missing key store secret becomes an empty password rather than a failure.
	    if(null == keyStoreSecret)
	    {
		keyStoreSecret = "";
	    }

	    return
		new JavaKeyStoreProvider(
		    keyStoreLocation, keyStoreSecret.toCharArray());
	}
	else if(SqlEncryptionConstants.AZURE_KEY_VAULT_NAME
	    .equalsIgnoreCase(providerName))
	{
	    String id = (String) properties.get("AEKEYSTOREPRINCIPALID");
	    String secret
		= (String) properties.get("AEKEYSTORECLIENTSECRET");

	    if(null == id || "".equals(id) || null == secret
		|| "".equals(secret))
	    {
		return null;
	    }

	    return new AzureKeyVaultProvider(id, secret);
	}

	return null;
    }
}
