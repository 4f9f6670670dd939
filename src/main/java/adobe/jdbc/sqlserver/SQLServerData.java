package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;

import java.sql.SQLException;

/**
 * A value holder that reads its SQL Server type off the TDS stream.
 */
public interface SQLServerData
{
	/** Reads one value of a row (ROW/NBCROW token), length prefix included. */
	public void readValue(TdsReader tds) throws SQLException;

	/** Passes over one value of a row without keeping it. */
	public void skipValue(TdsReader tds) throws SQLException;

	/** Reads the value part of a sql_variant: length bytes, no prefix. */
	public void readVariantData(TdsReader tds, int length) throws SQLException;

	/** Takes the value from its TDS bytes without prefix (a decrypted Always Encrypted value); null is NULL. */
	public void setFromBytes(TdsReader tds, byte[] bytes) throws SQLException;
}
