/*
 * Reads a nullable integer column from the TDS stream into the inherited long value. readValue
 * decodes the length-prefixed body and skipValue steps over the same layout. Any DriverException
 * from the byte reader is rethrown as the connection's SQLException.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

/**
 * Nullable integer column read as a long: a one-byte length of 0 (null), 1, 2, 4 or 8 precedes
 * the value.
 */
public class SQLServerDataBigIntNullable extends SQLServerDataBigInt
{
	public SQLServerDataBigIntNullable(BaseConnection conn)
	{
		super(conn, 60);
	}

	@Override
	public void readValue(TdsReader tds) throws SQLException
	{
		try
		{
			SQLServerByteOrderedDataReader reader = tds.reader;
			// The length is an unsigned byte from 0 to 255. Only 0, 1, 2 and 4 are told apart; any
			// other length is read as an 8-byte long.
			short len = reader.readUnsignedByte();
			if (len == 0)
			{
				isNull = true;
				// Clears the previous row's number so none of it stays behind a null.
				value = 0;
			}
			else
			{
				isNull = false;
				// 1 byte is unsigned (tinyint); the wider ones are signed
				if (len == 1)
					value = reader.readUnsignedByte();
				else if (len == 2)
					value = reader.readShort();
				else if (len == 4)
					value = reader.readInt();
				else
					value = reader.readLong();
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
			// A null has no body to skip; otherwise the length byte itself gives the byte count,
			// e.g. 4 for an int value.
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
		// This type is never read as a variant body, so the call is refused with SQLState HY000.
		throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.",
			"HY000");
	}
}
