/*
 * Creates statement, result-set and metadata wrappers by loading fixed class names through
 * reflection. Each wrapper is built with its no-argument constructor, and then the matching init
 * method is called with the wrapped object and the connection. Any exception is caught, and the
 * method returns whatever the wrapper variable holds at that point, which is null when loading,
 * instantiation or the cast fails.
 */
package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.jdbcx.base.BaseConnectionWrapper;
import adobe.sqlserver.jdbcx.base.DatabaseMetaDataWrapper;
import adobe.sqlserver.jdbcx.base.ResultSetWrapper;
import adobe.sqlserver.jdbcx.base.StatementWrapper;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

	public class FinalizingWrapperFactory extends ReflectiveClassCreator
	{
		private static String footprint = "$Revision$";
		
		/**
		 * Resolved with Class.forName on every create call; each class needs an accessible
		 * no-argument constructor and must be assignable to the type it is cast to.
		 */
		static String statementWrapperClassName =  "adobe.sqlserver.jdbcx.base.BaseStatementWrapper40WithFinalize";
    static String resultSetWrapperClassName =  "adobe.sqlserver.jdbcx.base.BaseResultSetWrapper40WithFinalize";
    static String metaDataWrapperClassName =  "adobe.sqlserver.jdbcx.base.BaseDatabaseMetaDataWrapper40WithFinalize";
		
		public FinalizingWrapperFactory(){}
		
		@Override
		public DatabaseMetaDataWrapper createDatabaseMetaDataWrapper(java.sql.DatabaseMetaData metaObject, BaseConnectionWrapper conn)
		{
			DatabaseMetaDataWrapper wrapper=null;
			try{
				wrapper = (DatabaseMetaDataWrapper)Class.forName(metaDataWrapperClassName).newInstance();
				wrapper.initMetaDataWrapper(metaObject, conn);
			}
			catch(Exception e){}
			return wrapper;
		}
		
		@Override
		public ResultSetWrapper createResultSetWrapperFromStatement(StatementWrapper statement, ResultSet resultSet, BaseConnectionWrapper conn)
		throws SQLException
		{
			ResultSetWrapper wrapper = null;
			try
			{
				wrapper = (ResultSetWrapper)Class.forName(resultSetWrapperClassName).newInstance();
        wrapper.initWithStatement(statement, resultSet, conn);
			}
			catch(Exception e) {}
			return wrapper;
		}
		
		@Override
		public ResultSetWrapper createResultSetWrapper(ResultSet resultSet, BaseConnectionWrapper conn)
		throws SQLException
		{
			ResultSetWrapper wrapper = null;
			try
			{
				 wrapper = (ResultSetWrapper)Class.forName(resultSetWrapperClassName).newInstance();
           wrapper.initResultSetWrapper(resultSet, conn);
			}
			catch(Exception e) {}
			return wrapper;
		}
		
		@Override
		public StatementWrapper createStatementWrapper(BaseConnectionWrapper connection, Statement st)
		{
			StatementWrapper wrapper=null;
			try
			{
				wrapper = (StatementWrapper)Class.forName(statementWrapperClassName).newInstance();
				wrapper.initStatementWrapper(connection, st);
			}
			catch(Exception e){}
			return wrapper;
		}
	}
