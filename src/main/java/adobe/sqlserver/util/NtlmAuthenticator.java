package adobe.sqlserver.util;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Two-leg NTLM exchange. With no input token it sends a Negotiate message. Otherwise it treats the
 * input as the server challenge and answers with a response.
 */
public class NtlmAuthenticator extends AuthenticationBase
{
	private static String footprint = "$Revision$";

	String diagnosticProperty = null;
	char[] username;
	char[] password;
	String domain;
	private boolean useNtlmV2;

	public NtlmAuthenticator(char[] username, char[] password, String domain,
			boolean useNtlmV2) throws DriverException
	{
		super(null);
		this.username = username;
		this.password = password;
		this.domain = domain;
		this.useNtlmV2 = useNtlmV2;

		// See if the diagnose_ntlm system property has been set. If so
		// enable dumping the NTLM bytes.
		try
		{
			// A null value, from an unset property or a failed lookup, disables byte dumps.
			diagnosticProperty = (String) AccessController
					.doPrivileged(new PrivilegedExceptionAction()
			{
				@Override
				public Object run()
				{
					return System.getProperty("diagnose_ntlm");
				}
			});
		} catch (PrivilegedActionException e)
		{
			// exceptions can be ignored for this
		}
	}

	@Override
	public byte[] generateToken(byte[] inToken) throws DriverException
	{
		byte[] outToken = null;

		try
		{
			// A null token means no challenge has arrived yet, so this is the first leg.
			if (inToken == null)
			{
				NtlmNegotiateMessage msg = new NtlmNegotiateMessage(domain);
				outToken = msg.encode();
			} else
			{
				// parse the challenge message
				NtlmChallenge msg = new NtlmChallenge();
				msg.parse(inToken);

				// generate the response message
				NtlmResponse resp = new NtlmResponse(username, password, domain,
						msg, useNtlmV2);
				resp.computeResponse();
				outToken = resp.encode();
			}

			if (diagnosticProperty != null)
			{
				// if diagnostics have been requested then dump the bytes.
				NtlmMessageBase.dumpBytes(inToken, diagnosticProperty);
				NtlmMessageBase.dumpBytes(outToken, diagnosticProperty);
			}

			return outToken;
		} catch (Exception e)
		{
			// Every failure, including a DriverException from the steps above, is rethrown as 1057
			// carrying only the original message.
			throw new DriverException(1057, e
					.getMessage());
		}
	}

	@Override
	public void close() throws DriverException
	{
	}
}
