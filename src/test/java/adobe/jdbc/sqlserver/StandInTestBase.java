package adobe.jdbc.sqlserver;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.sqlserver.SqlServerStandIn;

/**
 * Starts the SQL Server stand-in on a free loopback port for the tests of one class; each class
 * gets its own database, so tables of one class are not seen by another.
 */
public abstract class StandInTestBase
{
    /** The key store of the stand-in's TLS (server.enableTls), and the URL properties that trust it. */
    protected static final Path KEY_STORE = Path.of("target", "standin-tls.p12");
    protected static final String TRUSTED = ";trustStore=" + KEY_STORE + ";trustStorePassword=changeit";
    private static final AtomicInteger databases = new AtomicInteger();
    protected static SqlServerStandIn server;
    protected static String database;

    @BeforeAll
    static void startServer() throws Exception
    {
	database = "db" + databases.incrementAndGet();
	server = SqlServerStandIn.start(0, "sa", "secret", database);
    }

    @AfterAll
    static void stopServer() throws Exception
    {
	server.close();
    }

    /** The URL of a server (host:port, host\instance) with the stand-in's database and login. */
    protected static String at(String hostAndPort)
    {
	return "jdbc:adobe:sqlserver://" + hostAndPort + ";databaseName=" + database + ";user=sa;password=secret";
    }

    /** The URL of the stand-in, with the properties given appended (";name=value..."). */
    protected static String url(String properties)
    {
	return at("localhost:" + server.getPort()) + properties;
    }

    protected static Connection connect() throws SQLException
    {
	return DriverManager.getConnection(url(""));
    }

    /** The rows of a query, each as "[value, ...]" (binary values as their bytes). */
    protected static List<String> rows(Connection connection, String query) throws SQLException
    {
	List<String> rows = new ArrayList<>();
	try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(query))
	{
	    while (rs.next())
	    {
		Object[] row = new Object[rs.getMetaData().getColumnCount()];
		for (int i = 0; i < row.length; i++)
		    row[i] = rs.getObject(i + 1) instanceof byte[] b ? Arrays.toString(b) : rs.getObject(i + 1);
		rows.add(Arrays.toString(row));
	    }
	}
	return rows;
    }
}
