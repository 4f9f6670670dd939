/*
 * Reads a nullable bit column. The length byte chooses between SQL null and a one-byte value in
 * which any nonzero byte is true, and skipValue passes over the same layout.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

/**
 * Nullable bit column (BITN): a one-byte length of 0 (null) or 1 precedes the value.
 */
public class SQLServerDataBitNullable extends SQLServerDataBit
{
	public SQLServerDataBitNullable(BaseConnection conn)
	{
		super(conn, 72);
	}

	@Override
	public void readValue(TdsReader tds) throws SQLException
	{
		try
		{
			short len = tds.reader.readUnsignedByte();
			if (len == 0)
			{
				isNull = true;
				// Reset so that a null leaves false rather than the previous row's value.
				booleanValue = false;
			}
			else
			{
				booleanValue = tds.reader.readByte() != 0;
				isNull = false;
			}
		}
		catch (DriverException err)
		{
			throw connection.getExceptions().wrapException(err);
		}
	}

	@Override
	public void skipValue(TdsReader tds) throws SQLException
	{
		try
		{
			short len = tds.reader.readUnsignedByte();
			// The skip count is the length byte itself: 1 for a present bit, nothing for null.
			if (len != 0)
				tds.reader.skip(len);
		}
		catch (DriverException err)
		{
			throw connection.getExceptions().wrapException(err);
		}
	}

	@Override
	public void readVariantData(TdsReader tds, int length) throws SQLException
	{
		// Variant bodies are not read through this type; the call fails with SQLState HY000.
		throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.",
			"HY000");
	}
}
