/*
 * Builds each driver object by calling its constructor directly, as the BaseClassCreator
 * implementation, with no reflection and no separate init step. DriverSupport's static block
 * installs it as classCreator only when the DDTEK.includeFinalizers system property equals FALSE,
 * ignoring case; otherwise it installs a PlainWrapperFactory. Every method returns a new instance
 * and keeps no state of its own, so the methods may be called in any order. Three methods pick
 * between a plain class and a failover class from the connection's failoverMode. Any exception a
 * constructor throws reaches the caller unchanged.
 */
package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.jdbcx.base.BaseConnectionWrapper;
import adobe.sqlserver.jdbcx.base.BasePooledConnection;
import adobe.sqlserver.jdbcx.base.CallableStatementWrapper;
import adobe.sqlserver.jdbcx.base.DatabaseMetaDataWrapper;
import adobe.sqlserver.jdbcx.base.PreparedStatementWrapper;
import adobe.sqlserver.jdbcx.base.ResultSetWrapper;
import adobe.sqlserver.jdbcx.base.StatementWrapper;
import adobe.sqlserver.jdbcx.base.XAConnectionBase;
import adobe.sqlserver.jdbcx.base.XAConnectionParams;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DirectClassCreator implements BaseClassCreator {

    /**
     * Revision information.
     */
    private static String footprint = "$Revision$";

    @Override
    public BaseConnection createConnection() {
            // DriverSupport.createConnectionByName calls this method and then assigns
            // implConnection and driverName on the result.
            return new BaseConnection();
    }
    
    @Override
    public XAConnectionBase createXAConnection(XAConnectionParams params, BaseConnection bConn) throws SQLException {
        // params and bConn go straight to the constructor; a SQLException it throws is not caught
        // here.
        return new XAConnectionBase(params, bConn);
    }

    @Override
    public BaseCallableStatement createCallableStatement(BaseConnection conn, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // The four arguments after conn reach the constructor in the order received, so swapping
        // the three int arguments swaps them on the statement too.
        return new BaseCallableStatement(conn, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PoolableCallableStatement createPoolableCallableStatement(BaseCallableStatement innerStatement, PoolableOptions options) {
        return new PoolableCallableStatement(innerStatement, options);
    }

    @Override
    public ConnectionStatement createStatementFromConnection(Connection conn) {
        return new ConnectionStatement(conn);
    }

    @Override
    public BaseDatabaseMetaData createDatabaseMetaData(BaseConnection conn, DatabaseMetaDataBase driverImpl) throws SQLException {
        return new BaseDatabaseMetaData(conn, driverImpl);
    }

    @Override
    public ParameterMetaDataBase createParameterMetaData(adobe.sqlserver.jdbc.base.ParameterRowSet rs) {
            return new ParameterMetaDataBase(rs);
    }

    @Override
    public BasePreparedStatement createPreparedStatement(BaseConnection conn, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability, boolean forceCursor, ResultSetDescription ld, String[] generatedColumnNames) throws SQLException {
            // failoverMode 0 selects BasePreparedStatement; any other value, for example 1 or -1,
            // selects BasePreparedStatementFailover with the same eight arguments. conn is
            // dereferenced first, so a null conn throws NullPointerException before any object is
            // built.
            if (conn.failoverMode == 0) {
                return new BasePreparedStatement(conn, sql, resultSetType, resultSetConcurrency, resultSetHoldability, forceCursor, ld, generatedColumnNames);
            } else {
                return new BasePreparedStatementFailover(conn, sql, resultSetType, resultSetConcurrency, resultSetHoldability, forceCursor, ld, generatedColumnNames);
            }
    }

    @Override
    public PoolablePreparedStatement createPoolablePreparedStatement(BasePreparedStatement innerStatement, PoolableOptions options) {
            return new PoolablePreparedStatement(innerStatement, options);
    }

    @Override
    public BaseResultSet createResultSet(BaseStatement s, ResultSetDescription ld, ResultSetBase implRS) throws SQLException {
            // The mode is read through the statement, so s and s.connection must both be non-null.
            // A statement whose connection has failoverMode 2 gets a BaseResultSetFailover.
            if (s.connection.failoverMode == 0) {
                return new BaseResultSet(s, ld, implRS);
            } else {
                return new BaseResultSetFailover(s, ld, implRS);
        }
    }

    @Override
    public ResultSetMetaDataBase createResultSetMetaData(Object base, BaseExceptions exceptions) {
        return new ResultSetMetaDataBase(base, exceptions);
    }

    @Override
    public BaseStatement createStatement(BaseConnection conn, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // Only failoverMode 0 gives a plain BaseStatement, as for prepared statements.
        if (conn.failoverMode == 0) {
            return new BaseStatement(conn, resultSetType, resultSetConcurrency, resultSetHoldability);
        } else {
            return new BaseStatementFailover(conn, resultSetType, resultSetConcurrency, resultSetHoldability);
        }
    }

    @Override
    public CallableStatementWrapper createCallableStatementWrapper(BaseConnectionWrapper conn, CallableStatement cstmt) {
        return new CallableStatementWrapper(conn, cstmt);
    }

    @Override
    public BaseConnectionWrapper createConnectionWrapper(BasePooledConnection pc, BaseExceptions baseEx) {
        return new BaseConnectionWrapper(pc, baseEx);
    }

    @Override
    public DatabaseMetaDataWrapper createDatabaseMetaDataWrapper(DatabaseMetaData dmd, BaseConnectionWrapper conn) {
        return new DatabaseMetaDataWrapper(dmd, conn);
    }

    @Override
    public BasePooledConnection createPooledConnection(BaseConnection baseConn) {
        return new BasePooledConnection(baseConn);
    }

    @Override
    public PreparedStatementWrapper createPreparedStatementWrapper(BaseConnectionWrapper conn, PreparedStatement pstmt) {
        return new PreparedStatementWrapper(conn, pstmt);
    }

    @Override
    public ResultSetWrapper createResultSetWrapperFromStatement(StatementWrapper stmw, ResultSet rs, BaseConnectionWrapper conn) throws SQLException {
        // This call also passes the statement wrapper, through the three-argument constructor;
        // createResultSetWrapper below passes only the result set and connection.
        return new ResultSetWrapper(stmw, rs, conn);
    }

    @Override
    public ResultSetWrapper createResultSetWrapper(ResultSet rs, BaseConnectionWrapper conn) throws SQLException {
        return new ResultSetWrapper(rs, conn);
    }

    @Override
    public StatementWrapper createStatementWrapper(BaseConnectionWrapper conn, Statement stmt) {
        return new StatementWrapper(conn, stmt);
    }

    @Override
    public BaseExceptions createExceptions(String base) throws SQLException {
        // Both exception factories only forward their arguments; the throws clause lets a
        // SQLException from the BaseExceptions constructor through.
        return new BaseExceptions(base);
    }

    @Override
    public BaseExceptions createExceptionsFromMessages(BaseMessages messages, boolean makeDefault) throws SQLException {
            return new BaseExceptions(messages, makeDefault);
    }
}
