package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.azure.KeyVaultStandIn;
import standin.sqlserver.Tls;

/**
 * Always Encrypted through the driver with each key store: the column master key in a Java key
 * store made here or in the Key Vault stand-in, a column encryption key wrapped with it and
 * declared to the SQL Server stand-in, which keeps only ciphertext.
 */
class AlwaysEncryptedTest extends StandInTestBase
{
    static final String AEAD = ", ALGORITHM = 'AEAD_AES_256_CBC_HMAC_SHA256')";
    @TempDir
    static File dir;
    static String keyStore;
    static KeyVaultStandIn vault;

    @BeforeAll
    static void declareKeys() throws Exception
    {
	keyStore = new File(dir, "cmk.p12").getPath();
	KeyStore ks = Tls.keyStore(Path.of(keyStore));
	vault = KeyVaultStandIn.start("app", "app-secret");
	try (Connection c = connect(); Statement s = c.createStatement())
	{
	    s.execute("CREATE COLUMN MASTER KEY jks_cmk WITH (KEY_STORE_PROVIDER_NAME = 'MSSQL_JAVA_KEYSTORE', KEY_PATH = '" + Tls.ALIAS + "')");
	    s.execute("CREATE COLUMN ENCRYPTION KEY jks_cek WITH VALUES (COLUMN_MASTER_KEY = jks_cmk, ALGORITHM = 'RSA_OAEP', "
		+ "ENCRYPTED_VALUE = " + wrap(Tls.ALIAS, ks.getCertificate(Tls.ALIAS).getPublicKey(),
		    (PrivateKey) ks.getKey(Tls.ALIAS, Tls.STORE_PASSWORD.toCharArray())) + ")");
	    s.execute("CREATE COLUMN MASTER KEY akv_cmk WITH (KEY_STORE_PROVIDER_NAME = 'AZURE_KEY_VAULT', KEY_PATH = '"
		+ vault.keyPath() + "')");
	    s.execute("CREATE COLUMN ENCRYPTION KEY akv_cek WITH VALUES (COLUMN_MASTER_KEY = akv_cmk, ALGORITHM = 'RSA_OAEP', "
		+ "ENCRYPTED_VALUE = " + wrap(vault.keyPath(), vault.key().getPublic(), vault.key().getPrivate()) + ")");
	}
    }

    @AfterAll
    static void stopVault()
    {
	vault.close();
    }

    /**
     * A random column encryption key wrapped as the key unwrappers read it: version 1, key path and
     * ciphertext lengths (LE16), the key path (UTF-16LE), the RSA-OAEP ciphertext, and a
     * SHA256withRSA signature over all before it; as a binary literal.
     */
    static String wrap(String keyPath, PublicKey publicKey, PrivateKey privateKey) throws Exception
    {
	byte[] cek = new byte[32];
	new SecureRandom().nextBytes(cek);
	Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
	rsa.init(Cipher.ENCRYPT_MODE, publicKey);
	byte[] path = keyPath.getBytes(StandardCharsets.UTF_16LE), ciphertext = rsa.doFinal(cek);
	ByteBuffer b = ByteBuffer.allocate(5 + path.length + 2 * ciphertext.length).order(ByteOrder.LITTLE_ENDIAN);
	b.put((byte) 1).putShort((short) path.length).putShort((short) ciphertext.length).put(path).put(ciphertext);
	Signature signature = Signature.getInstance("SHA256withRSA");
	signature.initSign(privateKey);
	signature.update(b.array(), 0, b.position());
	b.put(signature.sign());
	return "0x" + HexFormat.of().formatHex(b.array());
    }

    // Parameters described: an encrypted one must have its column's type, as the server describes it.
    static String jks(String password)
    {
	return url(";columnEncryption=Enabled;describeInputParameters=describeAll;AEKEYSTORELOCATION=" + keyStore
	    + ";AEKEYSTORESECRET=" + password);
    }

    static String akv(String secret)
    {
	return url(";columnEncryption=Enabled;describeInputParameters=describeAll;AEKEYSTOREPRINCIPALID=app;AEKEYSTORECLIENTSECRET=" + secret);
    }

    /**
     * Makes table t with a deterministic nvarchar and a randomized int column under key cek, inserts
     * through parameters, reads the plaintext back and finds the row by the deterministic column.
     */
    static void roundTrip(String url, String t, String cek) throws SQLException
    {
	try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement())
	{
	    s.execute("CREATE TABLE " + t + " (id int, secret nvarchar(40) COLLATE Latin1_General_BIN2 ENCRYPTED WITH "
		+ "(COLUMN_ENCRYPTION_KEY = " + cek + ", ENCRYPTION_TYPE = DETERMINISTIC" + AEAD + ", n int ENCRYPTED WITH "
		+ "(COLUMN_ENCRYPTION_KEY = " + cek + ", ENCRYPTION_TYPE = RANDOMIZED" + AEAD + ")");
	    try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + t + " (id, secret, n) VALUES (?, ?, ?)"))
	    {
		ps.setInt(1, 1);
		ps.setNString(2, "open sesame");
		ps.setInt(3, 42);
		assertEquals(1, ps.executeUpdate());
	    }
	    try (ResultSet rs = s.executeQuery("SELECT id, secret, n FROM " + t))
	    {
		assertTrue(rs.next());
		assertEquals("open sesame", rs.getString(2));
		assertEquals(42, rs.getInt(3));
	    }
	    try (PreparedStatement ps = c.prepareStatement("SELECT n FROM " + t + " WHERE secret = ?"))
	    {
		ps.setNString(1, "open sesame");
		try (ResultSet rs = ps.executeQuery())
		{
		    assertTrue(rs.next());
		    assertEquals(42, rs.getInt(1));
		}
	    }
	}
    }

    /** Java key store; without column encryption the column reads as its ciphertext, and changed ciphertext is refused. */
    @Test
    void javaKeyStore() throws Exception
    {
	roundTrip(jks(Tls.STORE_PASSWORD), "jks_t", "jks_cek");
	try (Connection c = DriverManager.getConnection(jks(Tls.STORE_PASSWORD)); Statement s = c.createStatement())
	{
	    String encrypted = " ENCRYPTED WITH (COLUMN_ENCRYPTION_KEY = jks_cek, ENCRYPTION_TYPE = RANDOMIZED" + AEAD;
	    s.execute("CREATE TABLE jks_accounts (id int, balance decimal(10,2)" + encrypted + ", rate float" + encrypted
		+ ", closed bit" + encrypted + ")");
	    try (PreparedStatement ps = c.prepareStatement("INSERT INTO jks_accounts (id, balance, rate, closed) VALUES (?, ?, ?, ?)"))
	    {
		String[] balances = {"123.45", "9876.50", "-0.07", "-12345678.90"};
		for (int i = 0; i < balances.length; i++)
		{
		    ps.setInt(1, i);
		    ps.setBigDecimal(2, new BigDecimal(balances[i]));
		    ps.setNull(3, Types.DOUBLE);
		    ps.setNull(4, Types.BIT);
		    ps.executeUpdate();
		}
	    }
	    // encrypted NULLs stay NULL; a negative value with all the column's digits fits
	    assertEquals(List.of("[123.45, null, null]", "[9876.50, null, null]", "[-0.07, null, null]", "[-12345678.90, null, null]"),
		rows(c, "SELECT balance, rate, closed FROM jks_accounts ORDER BY id"));
	}
	byte[] cell;
	try (Connection c = connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT secret FROM jks_t"))
	{
	    assertTrue(rs.next());
	    cell = rs.getBytes(1);
	}
	// version 1, MAC (32), IV (16), two AES blocks for 22 bytes of UTF-16
	assertEquals(1, cell[0]);
	assertEquals(1 + 32 + 16 + 32, cell.length);
	cell[cell.length - 1] ^= 1;
	try (Connection c = connect(); PreparedStatement ps = c.prepareStatement("UPDATE jks_t SET secret = ?"))
	{
	    ps.setBytes(1, cell);
	    ps.executeUpdate();
	}
	try (Connection c = DriverManager.getConnection(jks(Tls.STORE_PASSWORD)); Statement s = c.createStatement();
	    ResultSet rs = s.executeQuery("SELECT secret FROM jks_t"))
	{
	    assertTrue(rs.next());
	    SQLException e = assertThrows(SQLException.class, () -> rs.getString(1));
	    assertTrue(e.getMessage().contains("authentication tag"), e.getMessage());
	}
    }

    @Test
    void azureKeyVault() throws Exception
    {
	roundTrip(akv("app-secret"), "akv_t", "akv_cek");
    }

    /** A wrong key store password and a wrong client secret: the key cannot be had, and the parameter is not sent. */
    @Test
    void wrongKeyStoreSecretsAreRefused() throws Exception
    {
	try (Connection c = connect(); Statement s = c.createStatement())
	{
	    s.execute("CREATE TABLE wrong_t (a nvarchar(10) ENCRYPTED WITH (COLUMN_ENCRYPTION_KEY = jks_cek, "
		+ "ENCRYPTION_TYPE = RANDOMIZED" + AEAD + ", b nvarchar(10) ENCRYPTED WITH (COLUMN_ENCRYPTION_KEY = akv_cek, "
		+ "ENCRYPTION_TYPE = RANDOMIZED" + AEAD + ")");
	}
	String[][] cases = {{jks("wrong"), "a", "key store could not be read"}, {akv("wrong"), "b", "No access token"}};
	for (String[] k : cases)
	{
	    try (Connection c = DriverManager.getConnection(k[0]);
		PreparedStatement ps = c.prepareStatement("INSERT INTO wrong_t (" + k[1] + ") VALUES (?)"))
	    {
		ps.setNString(1, "x");
		SQLException e = assertThrows(SQLException.class, ps::executeUpdate);
		assertTrue(e.getMessage().contains(k[2]), e.getMessage());
	    }
	}
    }
}
