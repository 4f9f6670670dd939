package adobe.jdbc.sqlserver;

import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.PublicClientApplication;
import com.microsoft.aad.msal4j.UserNamePasswordParameters;

import java.util.Collections;
import java.util.Set;

/**
 * Gets the access token of an Azure Active Directory login (federated authentication) from the
 * authority the server named in its FEDAUTHINFO token, for the server's SPN.
 */
public class SQLServerMSAL4JUtils
{
	/** The public client id under which SQL Server clients ask for user tokens. */
	private static final String CLIENT_ID = "7f98cb04-cd1e-40df-9140-3bf7e2cea4db";

	private static Set<String> scopes(String spn)
	{
		return Collections.singleton(spn.endsWith("/") ? spn + ".default" : spn + "/.default");
	}

	/**
	 * ActiveDirectoryServicePrincipal: the application's id and secret (client credentials).
	 */
	public String getSqlFedAuthTokenPrincipal(String spn, String authority, String principalId, String principalSecret)
			throws Exception
	{
		ConfidentialClientApplication application = ConfidentialClientApplication
				.builder(principalId, ClientCredentialFactory.createFromSecret(principalSecret)).authority(authority)
				.build();
		IAuthenticationResult result = application.acquireToken(ClientCredentialParameters.builder(scopes(spn)).build())
				.get();
		return result.accessToken();
	}

	/**
	 * ActiveDirectoryPassword: the user's name and password.
	 */
	public String generateFedAuthAccessToken(String spn, String authority, String user, char[] password)
			throws Exception
	{
		PublicClientApplication application = PublicClientApplication.builder(CLIENT_ID).authority(authority).build();
		IAuthenticationResult result = application
				.acquireToken(UserNamePasswordParameters.builder(scopes(spn), user, password).build()).get();
		return result.accessToken();
	}
}
