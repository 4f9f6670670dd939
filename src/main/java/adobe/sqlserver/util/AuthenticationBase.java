package adobe.sqlserver.util;

/**
 * Base of the authenticators that carry a login's SSPI exchange. The channel asks
 * generateToken(null) for the first token, which goes out in the login record, then hands each
 * token the server returns to generateToken and sends what it gives back; close() ends the
 * exchange when the connection closes.
 */
public abstract class AuthenticationBase
{
	/** The server's service principal name; null for a mechanism that needs none. */
	protected final String servicePrincipalName;

	protected AuthenticationBase(String servicePrincipalName)
	{
		this.servicePrincipalName = servicePrincipalName;
	}

	/**
	 * @param inToken the server's token, or null for the first leg
	 * @return the token to send to the server
	 */
	public abstract byte[] generateToken(byte[] inToken) throws DriverException;

	public abstract void close() throws DriverException;
}
