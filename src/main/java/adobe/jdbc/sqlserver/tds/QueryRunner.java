package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import adobe.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import adobe.jdbc.sqlserver.SQLServerImplConnection;
import adobe.jdbc.sqlserver.SQLServerImplStatement;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a SQL text as a SQL batch (packet type 1) and reads the reply as a TdsReader. Without a
 * text set, it sends the message the caller wrote through writer (with writer.packetType, such as
 * a transaction manager request) and reads its reply the same way.
 */
public class QueryRunner extends TdsReader
{
	private static final Pattern FMTONLY = Pattern.compile("SET\\s+FMTONLY\\s+(ON|OFF)", Pattern.CASE_INSENSITIVE);

	private String query;

	public QueryRunner(TdsChannel session, SQLServerByteOrderedDataReader reader, SQLServerByteOrderedDataWriter writer)
	{
		super(session, reader, writer, TdsConstants.PACKET_SQL_BATCH);
	}

	public void setQuery(String query)
	{
		this.query = query;
	}

	/**
	 * Sends the request; the reply is read by processResponse, readResults or advanceRow.
	 */
	@Override
	public void onStatement(SQLServerImplStatement statement) throws SQLException
	{
		try
		{
			synchronized (session)
			{
				if (statement != null && statement.isRequestCancelled())
				{
					statement.setPendingCancel(false);
					statement.setRequestCancelled(false);
					throw session.exceptions.createException(6078, "HY008");
				}

				beginExecution();
				if (query != null)
				{
					session.setPacketType(packetType);
					writer.writeBytes(session.ucs2Charset.encode(query));
					trackFmtOnly();
				}
				writer.flush();
				if (statement != null)
				{
					statement.setPendingCancel(true);
				}
			}
			reader.beginResponse();
		}
		catch (DriverException e)
		{
			throw session.connection.handleDriverException(session.exceptions, e);
		}
	}

	/**
	 * The connection reports FMTONLY as the last SET FMTONLY of the text sent leaves it.
	 */
	private void trackFmtOnly()
	{
		Matcher matcher = FMTONLY.matcher(query);
		String last = null;
		while (matcher.find())
		{
			last = matcher.group(1);
		}
		if (last != null)
		{
			((SQLServerImplConnection) session.connection.implConnection).setFmtOnly(last.equalsIgnoreCase("ON"));
		}
	}
}
