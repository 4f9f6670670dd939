package adobe.sqlserver.jdbc.base;

import java.sql.SQLWarning;

/**
 * Warnings a driver-side statement keeps apart from the statement's warning chain
 * (StatementBase.getSqlWarnings); the JDBC statement reports them after its own.
 */
public interface StatementWarnings {

	SQLWarning getWarnings();
}
