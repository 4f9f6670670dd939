/*
 * Creates the default statement, result-set and metadata wrappers by calling constructors
 * directly, without reflection. The constructors receive the same arguments that the reflective
 * factory passes to its init methods.
 */
package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.jdbcx.base.BaseConnectionWrapper;
import adobe.sqlserver.jdbcx.base.DatabaseMetaDataWrapper;
import adobe.sqlserver.jdbcx.base.DefaultDatabaseMetaDataWrapper;
import adobe.sqlserver.jdbcx.base.DefaultResultSetWrapper;
import adobe.sqlserver.jdbcx.base.DefaultStatementWrapper;
import adobe.sqlserver.jdbcx.base.ResultSetWrapper;
import adobe.sqlserver.jdbcx.base.StatementWrapper;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

	public class PlainWrapperFactory extends DirectClassCreator
	{
		private static String footprint = "$Revision$";
		
		public PlainWrapperFactory(){}
		
		@Override
		public DatabaseMetaDataWrapper createDatabaseMetaDataWrapper(DatabaseMetaData metaObject, BaseConnectionWrapper conn)
		{
			return new DefaultDatabaseMetaDataWrapper(metaObject, conn);
		}
		

		/**
		 * Keeps the originating statement with the result-set wrapper, unlike
		 * createResultSetWrapper.
		 */
		@Override
		public ResultSetWrapper createResultSetWrapperFromStatement(StatementWrapper statement, ResultSet resultSet, BaseConnectionWrapper conn)
		throws SQLException
		{
			return new DefaultResultSetWrapper(statement, resultSet, conn);
		}
		
		@Override
		public ResultSetWrapper createResultSetWrapper(ResultSet resultSet, BaseConnectionWrapper conn)
		throws SQLException
		{
			return new DefaultResultSetWrapper(resultSet, conn);	
		}
		
	
		@Override
		public StatementWrapper createStatementWrapper(BaseConnectionWrapper connection, Statement st)
		{
			return new DefaultStatementWrapper(connection, st);	
		}
	}
