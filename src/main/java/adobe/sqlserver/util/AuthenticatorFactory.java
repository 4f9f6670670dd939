package adobe.sqlserver.util;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Makes the authenticator of a login's SSPI exchange: NTLM in Java, or Kerberos through JGSS.
 * The native (SSPI library) authenticators are not part of this driver.
 */
public class AuthenticatorFactory
{
	private static final String KERBEROS_MECHANISM = "1.2.840.113554.1.2.2";

	private static final String KERBEROS_PRINCIPAL_NAME = "1.2.840.113554.1.2.2.1";

	/**
	 * Integrated authentication through the operating system's security library, which this
	 * driver does not have: always fails with 6174.
	 */
	public static AuthenticationBase createNativeAuthenticator(String servicePrincipalName, String loadLibraryPath)
			throws DriverException
	{
		throw new DriverException(6174, "Native (SSPI) authentication");
	}

	/**
	 * NTLM with the given user, password and domain; done in Java (NTLMv1), since there is no
	 * native library.
	 */
	public static AuthenticationBase createNtlmAuthenticator(String servicePrincipalName, String loadLibraryPath,
			char[] user, char[] password, String domain) throws DriverException
	{
		return new NtlmAuthenticator(user, password, domain, false);
	}

	public static AuthenticationBase createJavaNtlmAuthenticator(char[] user, char[] password, String domain,
			boolean useNtlmV2) throws DriverException
	{
		return new NtlmAuthenticator(user, password, domain, useNtlmV2);
	}

	/**
	 * Kerberos with the credentials of the JAAS login configuration entry loginConfigName (the
	 * caller's own when the entry cannot log in).
	 */
	public static AuthenticationBase createKerberosAuthenticator(String servicePrincipalName, String loginConfigName)
			throws DriverException
	{
		Subject subject = null;
		try
		{
			LoginContext login = new LoginContext(loginConfigName);
			login.login();
			subject = login.getSubject();
		}
		catch (LoginException | SecurityException e)
		{
			// no such entry or no ticket from it: the caller's own credentials are used
		}
		return new KerberosAuthenticator(servicePrincipalName, null, subject);
	}

	public static AuthenticationBase createKerberosAuthenticator(String servicePrincipalName, String loginConfigName,
			GSSCredential credential) throws DriverException
	{
		return new KerberosAuthenticator(servicePrincipalName, credential, null);
	}

	/**
	 * The Kerberos exchange of one login through a JGSS context, run as subject when there is
	 * one.
	 */
	private static class KerberosAuthenticator extends AuthenticationBase
	{
		private final GSSContext context;

		private final Subject subject;

		KerberosAuthenticator(String servicePrincipalName, GSSCredential credential, Subject subject)
				throws DriverException
		{
			super(servicePrincipalName);
			this.subject = subject;
			try
			{
				GSSManager manager = GSSManager.getInstance();
				GSSName server = manager.createName(servicePrincipalName, new Oid(KERBEROS_PRINCIPAL_NAME));
				context = manager.createContext(server, new Oid(KERBEROS_MECHANISM), credential,
						GSSContext.DEFAULT_LIFETIME);
				context.requestMutualAuth(true);
			}
			catch (GSSException e)
			{
				throw new DriverException(7037);
			}
		}

		@Override
		public byte[] generateToken(byte[] inToken) throws DriverException
		{
			if (context.isEstablished())
				return null;
			final byte[] token = inToken == null ? new byte[0] : inToken;
			try
			{
				if (subject == null)
					return context.initSecContext(token, 0, token.length);
				return Subject.doAs(subject, new PrivilegedExceptionAction<byte[]>()
				{
					@Override
					public byte[] run() throws GSSException
					{
						return context.initSecContext(token, 0, token.length);
					}
				});
			}
			catch (GSSException | PrivilegedActionException e)
			{
				throw new DriverException(7037);
			}
		}

		@Override
		public void close() throws DriverException
		{
			try
			{
				context.dispose();
			}
			catch (GSSException e)
			{
				throw new DriverException(7037);
			}
		}
	}
}
