/*
 * Adds two TdsReader reads to BaseLongData: a long stream of a given total length, and a read that
 * fills a byte buffer.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.BaseLongData;

import java.sql.SQLException;

public interface SQLServerLongData extends BaseLongData {
	public BaseData readLongStream(TdsReader reader, int totalLen) throws SQLException;
	public BaseData readBytes(TdsReader reader, byte[] buffer) throws SQLException;
}
