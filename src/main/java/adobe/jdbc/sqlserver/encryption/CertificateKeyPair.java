/*
 * Immutable pairing of an X.509 certificate with its private key, built by JavaKeyStoreProvider
 * from one key store alias and passed to the key unwrapper.
 */
package adobe.jdbc.sqlserver.encryption;

import java.security.Key;
import java.security.cert.X509Certificate;

public class CertificateKeyPair
{
    private final X509Certificate certificate;
    private final Key privateKey;

    CertificateKeyPair(X509Certificate certificate, Key privateKey)
    {
	this.certificate = certificate;
	this.privateKey = privateKey;
    }

    public X509Certificate getCertificate()
    {
	return certificate;
    }

    public Key getPrivateKey()
    {
	return privateKey;
    }
}
