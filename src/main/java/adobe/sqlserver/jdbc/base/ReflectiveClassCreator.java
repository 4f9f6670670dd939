/*
 * Builds each driver object in four steps: it loads a fixed class name with Class.forName, creates
 * an instance with newInstance, casts the instance to the expected base type, and then calls an
 * init method with the arguments a constructor would take. Any Exception thrown while loading,
 * instantiating or casting is swallowed, and the method returns null; Errors such as
 * NoClassDefFoundError are not Exceptions, so they still propagate. Where init runs inside the
 * try, its failures are swallowed too and the object is returned as far as init got. Where init
 * runs after the try, its exceptions reach the caller.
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

/**
 * Creates driver objects by loading their classes by name. If a class cannot
 * be loaded or set up, the error is ignored and what was created so far, or
 * null, is returned.
 */
public class ReflectiveClassCreator implements BaseClassCreator {

    /**
     * Revision information.
     */
    private static String footprint = "$Revision$";

    /**
     * Each name is looked up again on every call. The class it names must have an accessible
     * no-argument constructor and must be a subtype of the type the method casts to; otherwise the
     * method returns null.
     */
    private static String statementWrapperClassName = "adobe.sqlserver.jdbcx.base.BaseStatementWrapper40";
    private static String callableStatementClassName = "adobe.sqlserver.jdbc.base.BaseCallableStatement40";
    private static String poolableCallableStatementClassName = "adobe.sqlserver.jdbc.base.BaseCallableStatementPoolable40";
    private static String connectionStatementClassName = "adobe.sqlserver.jdbc.base.ConnectionStatement";
    private static String connectionClassName = "adobe.sqlserver.jdbc.base.BaseConnection40";
    private static String databaseMetaDataClassName = "adobe.sqlserver.jdbc.base.BaseDatabaseMetaData40";
    private static String parameterMetaDataClassName = "adobe.sqlserver.jdbc.base.BaseParameterMetaData40";
    private static String preparedStatementClassName = "adobe.sqlserver.jdbc.base.BasePreparedStatement40";
    private static String xaConnectionClassName = "adobe.sqlserver.jdbcx.base.BaseXAConnection40";
    private static String preparedStatementWrapperClassName = "adobe.sqlserver.jdbcx.base.BasePreparedStatementWrapper40";
    private static String resultSetWrapperClassName = "adobe.sqlserver.jdbcx.base.BaseResultSetWrapper40";
    private static String pooledConnectionClassName = "adobe.sqlserver.jdbcx.base.BasePooledConnection40";
    private static String databaseMetaDataWrapperClassName = "adobe.sqlserver.jdbcx.base.BaseDatabaseMetaDataWrapper40";
    private static String connectionWrapperClassName = "adobe.sqlserver.jdbcx.base.BaseConnectionWrapper40";
    private static String callableStatementWrapperClassName = "adobe.sqlserver.jdbcx.base.BaseCallableStatementWrapper40";
    private static String statementClassName = "adobe.sqlserver.jdbc.base.BaseStatement40";
    private static String resultSetMetaDataClassName = "adobe.sqlserver.jdbc.base.BaseResultSetMetaData40";
    private static String resultSetClassName = "adobe.sqlserver.jdbc.base.BaseResultSet40";
    private static String poolablePreparedStatementClassName = "adobe.sqlserver.jdbc.base.BasePreparedStatementPoolable40";
    private static String exceptionsClassName = "adobe.sqlserver.jdbc.base.BaseExceptions40";
    /**
     * These failover names replace statementClassName, preparedStatementClassName and
     * resultSetClassName whenever the connection's failoverMode is not 0.
     */
    private static String statementFailoverClassName = "adobe.sqlserver.jdbc.base.BaseStatement40ForFailover";
    private static String preparedStatementFailoverClassName = "adobe.sqlserver.jdbc.base.BasePreparedStatement40ForFailover";
    private static String resultSetFailoverClassName = "adobe.sqlserver.jdbc.base.BaseResultSet40ForFailover";

    /**
     * No init method is called for connections; if loading or the cast fails, c is still null and
     * null is returned.
     */
    @Override
    public BaseConnection createConnection() {
        BaseConnection c = null;
        try {
            c = (BaseConnection) Class.forName(connectionClassName).newInstance();
        } catch (Exception e) {
            return c;
        }
        return c;
    }

    @Override
    public XAConnectionBase createXAConnection(XAConnectionParams params, BaseConnection conn) throws SQLException {
        XAConnectionBase x = null;
        try {
            x = (XAConnectionBase) Class.forName(xaConnectionClassName).newInstance();
        } catch (Exception e) {
            return x;
        }
        // initXAConnection runs after the try, so a SQLException from it reaches the caller, while
        // a loading failure yields null.
        if (x != null) {
            x.initXAConnection(params, conn);
        }
        return x;
    }

    @Override
    public BaseCallableStatement createCallableStatement(BaseConnection conn, String schemaName, int catalogName, int tableName, int tableType)
            throws SQLException {
        BaseCallableStatement c = null;
        try {
            c = (BaseCallableStatement) Class.forName(callableStatementClassName).newInstance();
        } catch (Exception e) {
            return c;
        }
        if (c != null) {
            // The four arguments after conn reach initCallableStatement in the order received, and
            // a SQLException from it is not caught.
            c.initCallableStatement(conn, schemaName, catalogName, tableName, tableType);
        }
        return c;
    }

    @Override
    public PoolableCallableStatement createPoolableCallableStatement(BaseCallableStatement innerStatement, PoolableOptions options) {
        PoolableCallableStatement c = null;
        try {
            c = (PoolableCallableStatement) Class.forName(poolableCallableStatementClassName).newInstance();
        } catch (Exception e) {
            return c;
        }
        if (c != null) {
            // initPoolableCallable runs outside the try, but this method declares no checked
            // exception, so only an unchecked exception from it can escape.
            c.initPoolableCallable(innerStatement, options);
        }
        return c;
    }

    @Override
    public ConnectionStatement createStatementFromConnection(Connection conn) {
        ConnectionStatement c = null;
        try {
            c = (ConnectionStatement) Class.forName(connectionStatementClassName).newInstance();
            // initWithConnection is inside the try, so if it throws, the instance is still
            // returned, set up only as far as that call got.
            c.initWithConnection(conn);
        } catch (Exception e) {
            return c;
        }
        return c;
    }

    @Override
    public BaseDatabaseMetaData createDatabaseMetaData(BaseConnection conn, DatabaseMetaDataBase driverImpl) {
        BaseDatabaseMetaData dbmd = null;
        try {
            dbmd = (BaseDatabaseMetaData) Class.forName(databaseMetaDataClassName).newInstance();
            // Because initMetaData is inside the try, its failure is swallowed in the same way;
            // this override also drops the throws SQLException clause that the direct creator
            // declares.
            dbmd.initMetaData(conn, driverImpl);
        } catch (Exception e) {
            return dbmd;
        }
        return dbmd;
    }

    @Override
    public ParameterMetaDataBase createParameterMetaData(ParameterRowSet rs) {
        ParameterMetaDataBase pmd = null;
        try {
            pmd = (ParameterMetaDataBase) Class.forName(parameterMetaDataClassName).newInstance();
            // A failure in initParameters is swallowed in the same way, and the uninitialised
            // instance is returned.
            pmd.initParameters(rs);
        } catch (Exception e) {
            return pmd;
        }
        return pmd;
    }

    @Override
    public BasePreparedStatement createPreparedStatement(BaseConnection conn, String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability, boolean forceCursor, ResultSetDescription ld, String[] generatedColumnNames) throws SQLException {
        BasePreparedStatement ps = null;
        try {
            // conn.failoverMode is read inside the try, so a null conn raises a
            // NullPointerException that is caught and returns null instead. Mode 0 loads
            // preparedStatementClassName; any other value, for example 1, loads
            // preparedStatementFailoverClassName.
            if (conn.failoverMode == 0) {
                ps = (BasePreparedStatement) Class.forName(preparedStatementClassName).newInstance();
            } else {
                ps = (BasePreparedStatement) Class.forName(preparedStatementFailoverClassName).newInstance();
            }
        } catch (Exception e) {
            return ps;
        }
        if (ps != null) {
            // All eight arguments go to initPreparedStatement outside the try, so its SQLException
            // propagates to the caller.
            ps.initPreparedStatement(conn, sql, resultSetType, resultSetConcurrency, resultSetHoldability, forceCursor, ld, generatedColumnNames);
        }
        return ps;
    }

    @Override
    public PoolablePreparedStatement createPoolablePreparedStatement(BasePreparedStatement innerStatement, PoolableOptions options) {
        PoolablePreparedStatement ps = null;
        try {
            ps = (PoolablePreparedStatement) Class.forName(poolablePreparedStatementClassName).newInstance();
            // Unlike the callable version, initPoolablePrepared runs inside the try, so its
            // failure is swallowed as well.
            ps.initPoolablePrepared(innerStatement, options);
        } catch (Exception e) {
            return ps;
        }
        return ps;
    }

    @Override
    public BaseResultSet createResultSet(BaseStatement s, ResultSetDescription ld, ResultSetBase implRS) throws SQLException {
        BaseResultSet rs = null;
        try {
            // The mode is read through s.connection inside the try, so a null s, or a statement
            // with a null connection, returns null rather than throwing.
            if (s.connection.failoverMode == 0) {
                rs = (BaseResultSet) Class.forName(resultSetClassName).newInstance();
            } else {
                rs = (BaseResultSet) Class.forName(resultSetFailoverClassName).newInstance();
            }
        } catch (Exception e) {
            return rs;
        }
        if (rs != null) {
            // initResultSet runs outside the try, so its SQLException reaches the caller.
            rs.initResultSet(s, ld, implRS);
        }
        return rs;
    }

    @Override
    public ResultSetMetaDataBase createResultSetMetaData(Object base, BaseExceptions exceptions) {
        ResultSetMetaDataBase rsmd = null;
        try {
            rsmd = (ResultSetMetaDataBase) Class.forName(resultSetMetaDataClassName).newInstance();
            // A failure in initResultSetMetaData is caught, and the instance is returned anyway.
            rsmd.initResultSetMetaData(base, exceptions);
        } catch (Exception e) {
            return rsmd;
        }
        return rsmd;
    }

    @Override
    public BaseStatement createStatement(BaseConnection conn, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        BaseStatement s = null;
        try {
            // The same selection applies as for prepared statements: only failoverMode 0 loads
            // statementClassName. A null conn is caught here and yields null.
            if (conn.failoverMode == 0) {
                s = (BaseStatement) Class.forName(statementClassName).newInstance();
            } else {
                s = (BaseStatement) Class.forName(statementFailoverClassName).newInstance();
            }
        } catch (Exception e) {
            return s;
        }
        if (s != null) {
            // initStatement receives the three result-set settings plus a fixed false as its fifth
            // argument; it runs outside the try, so its SQLException propagates.
            s.initStatement(conn, resultSetType, resultSetConcurrency, resultSetHoldability, false);
        }
        return s;
    }

    @Override
    public CallableStatementWrapper createCallableStatementWrapper(BaseConnectionWrapper conn, CallableStatement cstmt) {
        CallableStatementWrapper css = null;
        try {
            css = (CallableStatementWrapper) Class.forName(callableStatementWrapperClassName).newInstance();
            // From here through createStatementWrapper, each wrapper's init call sits inside the
            // try, so any failure there is swallowed and a partly set up wrapper is returned.
            css.initCallableWrapper(conn, cstmt);
        } catch (Exception e) {
            return css;
        }
        return css;
    }

    @Override
    public BaseConnectionWrapper createConnectionWrapper(BasePooledConnection pc, BaseExceptions baseEx) {
        BaseConnectionWrapper cw = null;
        try {
            cw = (BaseConnectionWrapper) Class.forName(connectionWrapperClassName).newInstance();
            cw.initConnectionWrapper(pc, baseEx);
        } catch (Exception e) {
            return cw;
        }
        return cw;
    }

    @Override
    public DatabaseMetaDataWrapper createDatabaseMetaDataWrapper(DatabaseMetaData dmd, BaseConnectionWrapper conn) {
        DatabaseMetaDataWrapper dmdw = null;
        try {
            dmdw = (DatabaseMetaDataWrapper) Class.forName(databaseMetaDataWrapperClassName).newInstance();
            dmdw.initMetaDataWrapper(dmd, conn);
        } catch (Exception e) {
            return dmdw;
        }
        return dmdw;
    }

    @Override
    public BasePooledConnection createPooledConnection(BaseConnection baseConn) {
        BasePooledConnection pc = null;
        try {
            pc = (BasePooledConnection) Class.forName(pooledConnectionClassName).newInstance();
            pc.initPooledConnection(baseConn);
        } catch (Exception e) {
            return pc;
        }
        return pc;
    }

    @Override
    public PreparedStatementWrapper createPreparedStatementWrapper(BaseConnectionWrapper conn, PreparedStatement pstmt) {
        PreparedStatementWrapper psw = null;
        try {
            psw = (PreparedStatementWrapper) Class.forName(preparedStatementWrapperClassName).newInstance();
            psw.initPreparedWrapper(conn, pstmt);
        } catch (Exception e) {
            return psw;
        }
        return psw;
    }

    @Override
    public ResultSetWrapper createResultSetWrapperFromStatement(StatementWrapper stmw, ResultSet rs, BaseConnectionWrapper conn) throws SQLException {
        ResultSetWrapper rsw = null;
        try {
            rsw = (ResultSetWrapper) Class.forName(resultSetWrapperClassName).newInstance();
            // Both result set wrapper methods load resultSetWrapperClassName and differ only in
            // the init method they call; initWithStatement also receives the statement wrapper.
            rsw.initWithStatement(stmw, rs, conn);
        } catch (Exception e) {
            return rsw;
        }
        return rsw;
    }

    @Override
    public ResultSetWrapper createResultSetWrapper(ResultSet rs, BaseConnectionWrapper conn) throws SQLException {
        ResultSetWrapper rsw = null;
        try {
            rsw = (ResultSetWrapper) Class.forName(resultSetWrapperClassName).newInstance();
            // The throws SQLException clause cannot be triggered by initResultSetWrapper, since
            // the catch inside the try takes every Exception first.
            rsw.initResultSetWrapper(rs, conn);
        } catch (Exception e) {
            return rsw;
        }
        return rsw;
    }

    @Override
    public StatementWrapper createStatementWrapper(BaseConnectionWrapper conn, Statement stmt) {
        StatementWrapper stmw = null;
        try {
            stmw = (StatementWrapper) Class.forName(statementWrapperClassName).newInstance();
            stmw.initStatementWrapper(conn, stmt);
        } catch (Exception e) {
            return stmw;
        }
        return stmw;
    }

    @Override
    public BaseExceptions createExceptions(String baseBundleName) throws SQLException {
        BaseExceptions ex = null;
        try {
            ex = (BaseExceptions) Class.forName(exceptionsClassName).newInstance();
        } catch (Exception e) {
            return ex;
        }
        if (ex != null) {
            // ex.init runs after the try, so a SQLException from it reaches the caller, while a
            // loading failure returns null.
            ex.init(baseBundleName);
        }
        return ex;
    }

    @Override
    public BaseExceptions createExceptionsFromMessages(BaseMessages messages, boolean makeDefault) {
        BaseExceptions ex = null;
        try {
            ex = (BaseExceptions) Class.forName(exceptionsClassName).newInstance();
            // Unlike createExceptions, initFromMessages sits inside the try, so its failure is
            // swallowed; this override declares no SQLException.
            ex.initFromMessages(messages, makeDefault);
        } catch (Exception e) {
            return ex;
        }
        return ex;
    }
    
}
