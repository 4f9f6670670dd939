package adobe.sqlserver.jdbc.base;

import java.sql.SQLException;

/**
 * Source of the parameter descriptions of a prepared statement: refresh has the database describe
 * the parameters again (ParameterRowSet.getParameterInfo).
 */
public interface MetadataFactory {

	void refresh() throws SQLException;
}
