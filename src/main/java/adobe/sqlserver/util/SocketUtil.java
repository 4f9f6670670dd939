package adobe.sqlserver.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Opens the connection's sockets. Properties are read under upper-case names: LOGINTIMEOUT (seconds,
 * for the TCP connect), SOCKETDEFAULTSENDBUFFERSIZE and SOCKETDEFAULTRECEIVEBUFFERSIZE (0 keeps the
 * system's), and for TLS VALIDATESERVERCERTIFICATE, TRUSTSTORE, TRUSTSTOREPASSWORD and
 * HOSTNAMEINCERTIFICATE.
 */
public class SocketUtil
{
	public static Socket createSocket(String host, int port, Properties properties) throws IOException
	{
		Socket socket = new Socket();
		int sendBufferSize = intProperty(properties, "SOCKETDEFAULTSENDBUFFERSIZE");
		if (sendBufferSize > 0)
			socket.setSendBufferSize(sendBufferSize);
		int receiveBufferSize = intProperty(properties, "SOCKETDEFAULTRECEIVEBUFFERSIZE");
		if (receiveBufferSize > 0)
			socket.setReceiveBufferSize(receiveBufferSize);
		int loginTimeout = intProperty(properties, "LOGINTIMEOUT");
		socket.connect(new InetSocketAddress(host, port), loginTimeout > 0 ? loginTimeout * 1000 : 0);
		return socket;
	}

	/**
	 * Runs the TLS handshake over socket (for the login, a socket that carries the handshake in
	 * pre-login packets) and returns the TLS socket. The server's certificate is checked against
	 * the trust store unless VALIDATESERVERCERTIFICATE is false, and its name against
	 * HOSTNAMEINCERTIFICATE, else host.
	 *
	 * @param autoClose whether closing the TLS socket closes socket
	 * @param context the TLS context to use; null builds one from the properties
	 */
	public static Socket createSslSocket(String host, int port, Socket socket, boolean autoClose, SSLContext context,
			Properties properties) throws IOException, GeneralSecurityException
	{
		boolean validate = !"false".equalsIgnoreCase(properties.getProperty("VALIDATESERVERCERTIFICATE"));
		if (context == null)
		{
			// TLS 1.2 at most: the handshake travels in pre-login packets, which leave no room for
			// the messages TLS 1.3 sends after it
			context = SSLContext.getInstance("TLSv1.2");
			context.init(null, validate ? trustManagers(properties) : new TrustManager[] { new TrustAll() }, null);
		}
		String certificateHost = properties.getProperty("HOSTNAMEINCERTIFICATE");
		if (certificateHost == null || certificateHost.length() == 0)
			certificateHost = host;
		SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket(socket, certificateHost, port,
				autoClose);
		if (validate)
		{
			SSLParameters parameters = sslSocket.getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			sslSocket.setSSLParameters(parameters);
		}
		sslSocket.startHandshake();
		return sslSocket;
	}

	private static TrustManager[] trustManagers(Properties properties) throws IOException, GeneralSecurityException
	{
		String location = properties.getProperty("TRUSTSTORE");
		if (location == null || location.length() == 0)
			return null;
		String password = properties.getProperty("TRUSTSTOREPASSWORD");
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(location))
		{
			store.load(in, password == null ? null : password.toCharArray());
		}
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(store);
		return factory.getTrustManagers();
	}

	private static int intProperty(Properties properties, String name)
	{
		String value = properties.getProperty(name);
		try
		{
			return value == null ? 0 : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * Accepts any certificate: validateServerCertificate=false.
	 */
	private static class TrustAll implements X509TrustManager
	{
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
		{
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
		{
		}

		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
			return new X509Certificate[0];
		}
	}
}
