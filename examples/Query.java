/*
 * Runs one SQL text through JDBC and prints every result it yields, in order: a result set as a
 * line of column labels followed by one line per row, columns joined by " | ", and an update count
 * as its own line.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/**
 * Connects through DriverManager with the URL given and prints the rows and update counts of the SQL given:
 * java -cp target/sqlserver-1.0-SNAPSHOT.jar examples/Query.java URL SQL
 */
public class Query
{
	public static void main(String[] args) throws Exception
	{
		try (Connection connection = DriverManager.getConnection(args[0]);
			Statement statement = connection.createStatement())
		{
			boolean isResultSet = statement.execute(args[1]);
			while (true)
			{
				if (isResultSet)
				{
					try (ResultSet rows = statement.getResultSet())
					{
						ResultSetMetaData meta = rows.getMetaData();
						StringBuilder line = new StringBuilder();
						for (int i = 1; i <= meta.getColumnCount(); i++)
							line.append(i > 1 ? " | " : "").append(meta.getColumnLabel(i));
						System.out.println(line);
						while (rows.next())
						{
							line.setLength(0);
							// getString gives null for SQL NULL, which the builder appends as the
							// text "null".
							for (int i = 1; i <= meta.getColumnCount(); i++)
								line.append(i > 1 ? " | " : "").append(rows.getString(i));
							System.out.println(line);
						}
					}
				}
				else if (statement.getUpdateCount() != -1)
					System.out.println(statement.getUpdateCount() + " row(s) affected");
				else
					break;
				// The loop stops only when there is no result set and the update count is -1,
				// JDBC's sign that no results remain.
				isResultSet = statement.getMoreResults();
			}
		}
	}
}
