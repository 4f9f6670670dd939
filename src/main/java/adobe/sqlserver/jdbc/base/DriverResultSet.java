package adobe.sqlserver.jdbc.base;

import java.sql.ResultSet;

/**
 * A result set of this driver: its columns are described by the driver (so a bulk load from it
 * can tell, for example, the encoding of a character column).
 */
public abstract class DriverResultSet implements ResultSet {

	public ResultSetDescription columns;
}
