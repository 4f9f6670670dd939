/*
 * Presents a driver's DatabaseMetaData through a pooled connection's logical connection. Most
 * methods forward straight to the wrapped metadata and return its answer unchanged. Methods that
 * return a ResultSet pass it through wrapResultSet, so callers get a wrapper tied to the logical
 * connection. getConnection returns that logical connection instead of asking the driver.
 * initMetaDataWrapper fills both fields and must run before the forwarding calls, either from the
 * two-argument constructor or after the no-argument one. unwrap and isWrapperFor check this object
 * first and then defer to the wrapped one.
 */
package adobe.sqlserver.jdbcx.base;

import adobe.sqlserver.jdbc.base.DriverSupport;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * The DatabaseMetaData of a pooled connection's logical connection: getConnection gives the
 * logical connection and result sets come back wrapped.
 */
public class DatabaseMetaDataWrapper implements DatabaseMetaData
{
	/**
	 * The driver's metadata object that every forwarded query reaches. It is null until
	 * initMetaDataWrapper runs.
	 */
	protected DatabaseMetaData wrappedMetaData;
	/**
	 * Logical connection that getConnection returns and that each wrapped result set is built
	 * with, so the physical connection is not handed out through getConnection.
	 */
	protected BaseConnectionWrapper connectionWrapper;

	/**
	 * For creation code that calls initMetaDataWrapper afterwards. Until then the forwarding
	 * methods throw NullPointerException and getConnection returns null.
	 */
	public DatabaseMetaDataWrapper()
	{
	}

	public DatabaseMetaDataWrapper(DatabaseMetaData dmd, BaseConnectionWrapper conn)
	{
		initMetaDataWrapper(dmd, conn);
	}

	/**
	 * Two plain assignments with no null check. Nothing else is cached, so the answers always come
	 * from whatever dmd is set last.
	 */
	public void initMetaDataWrapper(DatabaseMetaData dmd, BaseConnectionWrapper conn)
	{
		wrappedMetaData = dmd;
		connectionWrapper = conn;
	}

	/**
	 * A null result from the driver stays null, so callers never get a wrapper around nothing. Any
	 * other result goes to the factory in DriverSupport.classCreator together with
	 * connectionWrapper.
	 */
	private ResultSet wrapResultSet(ResultSet rs) throws SQLException
	{
		return rs == null ? null : DriverSupport.classCreator.createResultSetWrapper(rs, connectionWrapper);
	}

	/**
	 * Capability answers like this one come from the physical connection's driver unchanged, and
	 * the logical layer adds no rule of its own.
	 */
	@Override
	public boolean allProceduresAreCallable() throws SQLException
	{
		return wrappedMetaData.allProceduresAreCallable();
	}

	@Override
	public boolean allTablesAreSelectable() throws SQLException
	{
		return wrappedMetaData.allTablesAreSelectable();
	}

	/**
	 * A logical handle reports the same URL and user name as the physical connection it fronts,
	 * because both calls go to that connection's metadata.
	 */
	@Override
	public String getURL() throws SQLException
	{
		return wrappedMetaData.getURL();
	}

	@Override
	public String getUserName() throws SQLException
	{
		return wrappedMetaData.getUserName();
	}

	@Override
	public boolean isReadOnly() throws SQLException
	{
		return wrappedMetaData.isReadOnly();
	}

	/**
	 * The four null-sort queries each say where NULL lands in ORDER BY output. The driver answers
	 * each one separately.
	 */
	@Override
	public boolean nullsAreSortedHigh() throws SQLException
	{
		return wrappedMetaData.nullsAreSortedHigh();
	}

	@Override
	public boolean nullsAreSortedLow() throws SQLException
	{
		return wrappedMetaData.nullsAreSortedLow();
	}

	@Override
	public boolean nullsAreSortedAtStart() throws SQLException
	{
		return wrappedMetaData.nullsAreSortedAtStart();
	}

	@Override
	public boolean nullsAreSortedAtEnd() throws SQLException
	{
		return wrappedMetaData.nullsAreSortedAtEnd();
	}

	/**
	 * The product name and version describe the database server, and the driver name and version
	 * below describe the driver. None of these strings is changed here.
	 */
	@Override
	public String getDatabaseProductName() throws SQLException
	{
		return wrappedMetaData.getDatabaseProductName();
	}

	@Override
	public String getDatabaseProductVersion() throws SQLException
	{
		return wrappedMetaData.getDatabaseProductVersion();
	}

	@Override
	public String getDriverName() throws SQLException
	{
		return wrappedMetaData.getDriverName();
	}

	@Override
	public String getDriverVersion() throws SQLException
	{
		return wrappedMetaData.getDriverVersion();
	}

	/**
	 * The two driver version numbers are the only forwarding calls declared without SQLException,
	 * matching the interface.
	 */
	@Override
	public int getDriverMajorVersion()
	{
		return wrappedMetaData.getDriverMajorVersion();
	}

	@Override
	public int getDriverMinorVersion()
	{
		return wrappedMetaData.getDriverMinorVersion();
	}

	@Override
	public boolean usesLocalFiles() throws SQLException
	{
		return wrappedMetaData.usesLocalFiles();
	}

	@Override
	public boolean usesLocalFilePerTable() throws SQLException
	{
		return wrappedMetaData.usesLocalFilePerTable();
	}

	/**
	 * The identifier-case queries tell callers how to spell names before passing them to the
	 * pattern methods below.
	 */
	@Override
	public boolean supportsMixedCaseIdentifiers() throws SQLException
	{
		return wrappedMetaData.supportsMixedCaseIdentifiers();
	}

	@Override
	public boolean storesUpperCaseIdentifiers() throws SQLException
	{
		return wrappedMetaData.storesUpperCaseIdentifiers();
	}

	@Override
	public boolean storesLowerCaseIdentifiers() throws SQLException
	{
		return wrappedMetaData.storesLowerCaseIdentifiers();
	}

	@Override
	public boolean storesMixedCaseIdentifiers() throws SQLException
	{
		return wrappedMetaData.storesMixedCaseIdentifiers();
	}

	@Override
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException
	{
		return wrappedMetaData.supportsMixedCaseQuotedIdentifiers();
	}

	@Override
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException
	{
		return wrappedMetaData.storesUpperCaseQuotedIdentifiers();
	}

	@Override
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException
	{
		return wrappedMetaData.storesLowerCaseQuotedIdentifiers();
	}

	@Override
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException
	{
		return wrappedMetaData.storesMixedCaseQuotedIdentifiers();
	}

	/**
	 * JDBC has this return a single space when identifier quoting is not supported.
	 */
	@Override
	public String getIdentifierQuoteString() throws SQLException
	{
		return wrappedMetaData.getIdentifierQuoteString();
	}

	/**
	 * Keyword and function lists come back as comma-separated strings, per JDBC.
	 */
	@Override
	public String getSQLKeywords() throws SQLException
	{
		return wrappedMetaData.getSQLKeywords();
	}

	@Override
	public String getNumericFunctions() throws SQLException
	{
		return wrappedMetaData.getNumericFunctions();
	}

	@Override
	public String getStringFunctions() throws SQLException
	{
		return wrappedMetaData.getStringFunctions();
	}

	@Override
	public String getSystemFunctions() throws SQLException
	{
		return wrappedMetaData.getSystemFunctions();
	}

	@Override
	public String getTimeDateFunctions() throws SQLException
	{
		return wrappedMetaData.getTimeDateFunctions();
	}

	/**
	 * The escape string is the one callers put before _ or % to match them literally in pattern
	 * arguments.
	 */
	@Override
	public String getSearchStringEscape() throws SQLException
	{
		return wrappedMetaData.getSearchStringEscape();
	}

	@Override
	public String getExtraNameCharacters() throws SQLException
	{
		return wrappedMetaData.getExtraNameCharacters();
	}

	@Override
	public boolean supportsAlterTableWithAddColumn() throws SQLException
	{
		return wrappedMetaData.supportsAlterTableWithAddColumn();
	}

	@Override
	public boolean supportsAlterTableWithDropColumn() throws SQLException
	{
		return wrappedMetaData.supportsAlterTableWithDropColumn();
	}

	@Override
	public boolean supportsColumnAliasing() throws SQLException
	{
		return wrappedMetaData.supportsColumnAliasing();
	}

	@Override
	public boolean nullPlusNonNullIsNull() throws SQLException
	{
		return wrappedMetaData.nullPlusNonNullIsNull();
	}

	@Override
	public boolean supportsConvert() throws SQLException
	{
		return wrappedMetaData.supportsConvert();
	}

	/**
	 * fromType and toType are java.sql.Types codes.
	 */
	@Override
	public boolean supportsConvert(int fromType, int toType) throws SQLException
	{
		return wrappedMetaData.supportsConvert(fromType, toType);
	}

	@Override
	public boolean supportsTableCorrelationNames() throws SQLException
	{
		return wrappedMetaData.supportsTableCorrelationNames();
	}

	@Override
	public boolean supportsDifferentTableCorrelationNames() throws SQLException
	{
		return wrappedMetaData.supportsDifferentTableCorrelationNames();
	}

	@Override
	public boolean supportsExpressionsInOrderBy() throws SQLException
	{
		return wrappedMetaData.supportsExpressionsInOrderBy();
	}

	@Override
	public boolean supportsOrderByUnrelated() throws SQLException
	{
		return wrappedMetaData.supportsOrderByUnrelated();
	}

	@Override
	public boolean supportsGroupBy() throws SQLException
	{
		return wrappedMetaData.supportsGroupBy();
	}

	@Override
	public boolean supportsGroupByUnrelated() throws SQLException
	{
		return wrappedMetaData.supportsGroupByUnrelated();
	}

	@Override
	public boolean supportsGroupByBeyondSelect() throws SQLException
	{
		return wrappedMetaData.supportsGroupByBeyondSelect();
	}

	@Override
	public boolean supportsLikeEscapeClause() throws SQLException
	{
		return wrappedMetaData.supportsLikeEscapeClause();
	}

	@Override
	public boolean supportsMultipleResultSets() throws SQLException
	{
		return wrappedMetaData.supportsMultipleResultSets();
	}

	@Override
	public boolean supportsMultipleTransactions() throws SQLException
	{
		return wrappedMetaData.supportsMultipleTransactions();
	}

	@Override
	public boolean supportsNonNullableColumns() throws SQLException
	{
		return wrappedMetaData.supportsNonNullableColumns();
	}

	/**
	 * The grammar and ANSI-92 levels are reported separately. The driver decides each answer on
	 * its own.
	 */
	@Override
	public boolean supportsMinimumSQLGrammar() throws SQLException
	{
		return wrappedMetaData.supportsMinimumSQLGrammar();
	}

	@Override
	public boolean supportsCoreSQLGrammar() throws SQLException
	{
		return wrappedMetaData.supportsCoreSQLGrammar();
	}

	@Override
	public boolean supportsExtendedSQLGrammar() throws SQLException
	{
		return wrappedMetaData.supportsExtendedSQLGrammar();
	}

	@Override
	public boolean supportsANSI92EntryLevelSQL() throws SQLException
	{
		return wrappedMetaData.supportsANSI92EntryLevelSQL();
	}

	@Override
	public boolean supportsANSI92IntermediateSQL() throws SQLException
	{
		return wrappedMetaData.supportsANSI92IntermediateSQL();
	}

	@Override
	public boolean supportsANSI92FullSQL() throws SQLException
	{
		return wrappedMetaData.supportsANSI92FullSQL();
	}

	@Override
	public boolean supportsIntegrityEnhancementFacility() throws SQLException
	{
		return wrappedMetaData.supportsIntegrityEnhancementFacility();
	}

	@Override
	public boolean supportsOuterJoins() throws SQLException
	{
		return wrappedMetaData.supportsOuterJoins();
	}

	@Override
	public boolean supportsFullOuterJoins() throws SQLException
	{
		return wrappedMetaData.supportsFullOuterJoins();
	}

	@Override
	public boolean supportsLimitedOuterJoins() throws SQLException
	{
		return wrappedMetaData.supportsLimitedOuterJoins();
	}

	/**
	 * The term strings give the server's vocabulary for schema, procedure and catalog.
	 */
	@Override
	public String getSchemaTerm() throws SQLException
	{
		return wrappedMetaData.getSchemaTerm();
	}

	@Override
	public String getProcedureTerm() throws SQLException
	{
		return wrappedMetaData.getProcedureTerm();
	}

	@Override
	public String getCatalogTerm() throws SQLException
	{
		return wrappedMetaData.getCatalogTerm();
	}

	@Override
	public boolean isCatalogAtStart() throws SQLException
	{
		return wrappedMetaData.isCatalogAtStart();
	}

	@Override
	public String getCatalogSeparator() throws SQLException
	{
		return wrappedMetaData.getCatalogSeparator();
	}

	@Override
	public boolean supportsSchemasInDataManipulation() throws SQLException
	{
		return wrappedMetaData.supportsSchemasInDataManipulation();
	}

	@Override
	public boolean supportsSchemasInProcedureCalls() throws SQLException
	{
		return wrappedMetaData.supportsSchemasInProcedureCalls();
	}

	@Override
	public boolean supportsSchemasInTableDefinitions() throws SQLException
	{
		return wrappedMetaData.supportsSchemasInTableDefinitions();
	}

	@Override
	public boolean supportsSchemasInIndexDefinitions() throws SQLException
	{
		return wrappedMetaData.supportsSchemasInIndexDefinitions();
	}

	@Override
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException
	{
		return wrappedMetaData.supportsSchemasInPrivilegeDefinitions();
	}

	@Override
	public boolean supportsCatalogsInDataManipulation() throws SQLException
	{
		return wrappedMetaData.supportsCatalogsInDataManipulation();
	}

	@Override
	public boolean supportsCatalogsInProcedureCalls() throws SQLException
	{
		return wrappedMetaData.supportsCatalogsInProcedureCalls();
	}

	@Override
	public boolean supportsCatalogsInTableDefinitions() throws SQLException
	{
		return wrappedMetaData.supportsCatalogsInTableDefinitions();
	}

	@Override
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException
	{
		return wrappedMetaData.supportsCatalogsInIndexDefinitions();
	}

	@Override
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException
	{
		return wrappedMetaData.supportsCatalogsInPrivilegeDefinitions();
	}

	@Override
	public boolean supportsPositionedDelete() throws SQLException
	{
		return wrappedMetaData.supportsPositionedDelete();
	}

	@Override
	public boolean supportsPositionedUpdate() throws SQLException
	{
		return wrappedMetaData.supportsPositionedUpdate();
	}

	@Override
	public boolean supportsSelectForUpdate() throws SQLException
	{
		return wrappedMetaData.supportsSelectForUpdate();
	}

	@Override
	public boolean supportsStoredProcedures() throws SQLException
	{
		return wrappedMetaData.supportsStoredProcedures();
	}

	@Override
	public boolean supportsSubqueriesInComparisons() throws SQLException
	{
		return wrappedMetaData.supportsSubqueriesInComparisons();
	}

	@Override
	public boolean supportsSubqueriesInExists() throws SQLException
	{
		return wrappedMetaData.supportsSubqueriesInExists();
	}

	@Override
	public boolean supportsSubqueriesInIns() throws SQLException
	{
		return wrappedMetaData.supportsSubqueriesInIns();
	}

	@Override
	public boolean supportsSubqueriesInQuantifieds() throws SQLException
	{
		return wrappedMetaData.supportsSubqueriesInQuantifieds();
	}

	@Override
	public boolean supportsCorrelatedSubqueries() throws SQLException
	{
		return wrappedMetaData.supportsCorrelatedSubqueries();
	}

	@Override
	public boolean supportsUnion() throws SQLException
	{
		return wrappedMetaData.supportsUnion();
	}

	@Override
	public boolean supportsUnionAll() throws SQLException
	{
		return wrappedMetaData.supportsUnionAll();
	}

	/**
	 * The cursor and statement persistence answers tell whether open results survive commit or
	 * rollback on the physical connection, which the logical handle shares.
	 */
	@Override
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException
	{
		return wrappedMetaData.supportsOpenCursorsAcrossCommit();
	}

	@Override
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException
	{
		return wrappedMetaData.supportsOpenCursorsAcrossRollback();
	}

	@Override
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException
	{
		return wrappedMetaData.supportsOpenStatementsAcrossCommit();
	}

	@Override
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException
	{
		return wrappedMetaData.supportsOpenStatementsAcrossRollback();
	}

	/**
	 * In the max-limit queries, JDBC uses 0 for no limit or an unknown limit.
	 */
	@Override
	public int getMaxBinaryLiteralLength() throws SQLException
	{
		return wrappedMetaData.getMaxBinaryLiteralLength();
	}

	@Override
	public int getMaxCharLiteralLength() throws SQLException
	{
		return wrappedMetaData.getMaxCharLiteralLength();
	}

	@Override
	public int getMaxColumnNameLength() throws SQLException
	{
		return wrappedMetaData.getMaxColumnNameLength();
	}

	@Override
	public int getMaxColumnsInGroupBy() throws SQLException
	{
		return wrappedMetaData.getMaxColumnsInGroupBy();
	}

	@Override
	public int getMaxColumnsInIndex() throws SQLException
	{
		return wrappedMetaData.getMaxColumnsInIndex();
	}

	@Override
	public int getMaxColumnsInOrderBy() throws SQLException
	{
		return wrappedMetaData.getMaxColumnsInOrderBy();
	}

	@Override
	public int getMaxColumnsInSelect() throws SQLException
	{
		return wrappedMetaData.getMaxColumnsInSelect();
	}

	@Override
	public int getMaxColumnsInTable() throws SQLException
	{
		return wrappedMetaData.getMaxColumnsInTable();
	}

	@Override
	public int getMaxConnections() throws SQLException
	{
		return wrappedMetaData.getMaxConnections();
	}

	@Override
	public int getMaxCursorNameLength() throws SQLException
	{
		return wrappedMetaData.getMaxCursorNameLength();
	}

	@Override
	public int getMaxIndexLength() throws SQLException
	{
		return wrappedMetaData.getMaxIndexLength();
	}

	@Override
	public int getMaxSchemaNameLength() throws SQLException
	{
		return wrappedMetaData.getMaxSchemaNameLength();
	}

	@Override
	public int getMaxProcedureNameLength() throws SQLException
	{
		return wrappedMetaData.getMaxProcedureNameLength();
	}

	@Override
	public int getMaxCatalogNameLength() throws SQLException
	{
		return wrappedMetaData.getMaxCatalogNameLength();
	}

	@Override
	public int getMaxRowSize() throws SQLException
	{
		return wrappedMetaData.getMaxRowSize();
	}

	@Override
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException
	{
		return wrappedMetaData.doesMaxRowSizeIncludeBlobs();
	}

	@Override
	public int getMaxStatementLength() throws SQLException
	{
		return wrappedMetaData.getMaxStatementLength();
	}

	@Override
	public int getMaxStatements() throws SQLException
	{
		return wrappedMetaData.getMaxStatements();
	}

	@Override
	public int getMaxTableNameLength() throws SQLException
	{
		return wrappedMetaData.getMaxTableNameLength();
	}

	@Override
	public int getMaxTablesInSelect() throws SQLException
	{
		return wrappedMetaData.getMaxTablesInSelect();
	}

	@Override
	public int getMaxUserNameLength() throws SQLException
	{
		return wrappedMetaData.getMaxUserNameLength();
	}

	/**
	 * The result is one of the Connection TRANSACTION_ constants.
	 */
	@Override
	public int getDefaultTransactionIsolation() throws SQLException
	{
		return wrappedMetaData.getDefaultTransactionIsolation();
	}

	@Override
	public boolean supportsTransactions() throws SQLException
	{
		return wrappedMetaData.supportsTransactions();
	}

	/**
	 * level is a Connection TRANSACTION_ constant.
	 */
	@Override
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException
	{
		return wrappedMetaData.supportsTransactionIsolationLevel(level);
	}

	@Override
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException
	{
		return wrappedMetaData.supportsDataDefinitionAndDataManipulationTransactions();
	}

	@Override
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException
	{
		return wrappedMetaData.supportsDataManipulationTransactionsOnly();
	}

	@Override
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException
	{
		return wrappedMetaData.dataDefinitionCausesTransactionCommit();
	}

	@Override
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException
	{
		return wrappedMetaData.dataDefinitionIgnoredInTransactions();
	}

	/**
	 * Each result-set query from here on goes through wrapResultSet. Catalog, schema and pattern
	 * arguments reach the driver unchanged, so null to skip a criterion and the % and _ wildcards
	 * keep their JDBC meaning.
	 */
	@Override
	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException
	{
		return wrapResultSet(wrappedMetaData.getProcedures(catalog, schemaPattern, procedureNamePattern));
	}

	@Override
	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException
	{
		return wrapResultSet(wrappedMetaData.getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern));
	}

	/**
	 * A null types array asks for every table type, per JDBC.
	 */
	@Override
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException
	{
		return wrapResultSet(wrappedMetaData.getTables(catalog, schemaPattern, tableNamePattern, types));
	}

	@Override
	public ResultSet getSchemas() throws SQLException
	{
		return wrapResultSet(wrappedMetaData.getSchemas());
	}

	@Override
	public ResultSet getCatalogs() throws SQLException
	{
		return wrapResultSet(wrappedMetaData.getCatalogs());
	}

	@Override
	public ResultSet getTableTypes() throws SQLException
	{
		return wrapResultSet(wrappedMetaData.getTableTypes());
	}

	@Override
	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
	{
		return wrapResultSet(wrappedMetaData.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern));
	}

	@Override
	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException
	{
		return wrapResultSet(wrappedMetaData.getColumnPrivileges(catalog, schema, table, columnNamePattern));
	}

	@Override
	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
	{
		return wrapResultSet(wrappedMetaData.getTablePrivileges(catalog, schemaPattern, tableNamePattern));
	}

	/**
	 * scope is one of the DatabaseMetaData bestRow constants. nullable says whether nullable
	 * columns may be included.
	 */
	@Override
	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException
	{
		return wrapResultSet(wrappedMetaData.getBestRowIdentifier(catalog, schema, table, scope, nullable));
	}

	@Override
	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException
	{
		return wrapResultSet(wrappedMetaData.getVersionColumns(catalog, schema, table));
	}

	@Override
	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
	{
		return wrapResultSet(wrappedMetaData.getPrimaryKeys(catalog, schema, table));
	}

	@Override
	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
	{
		return wrapResultSet(wrappedMetaData.getImportedKeys(catalog, schema, table));
	}

	@Override
	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
	{
		return wrapResultSet(wrappedMetaData.getExportedKeys(catalog, schema, table));
	}

	/**
	 * Both the parent and the foreign table triples go to the driver as given.
	 */
	@Override
	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException
	{
		return wrapResultSet(wrappedMetaData.getCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable));
	}

	@Override
	public ResultSet getTypeInfo() throws SQLException
	{
		return wrapResultSet(wrappedMetaData.getTypeInfo());
	}

	/**
	 * unique true limits the rows to unique indexes. approximate true lets the driver return
	 * values that may be out of date.
	 */
	@Override
	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException
	{
		return wrapResultSet(wrappedMetaData.getIndexInfo(catalog, schema, table, unique, approximate));
	}

	/**
	 * type is a ResultSet TYPE_ constant, and concurrency is a ResultSet CONCUR_ constant.
	 */
	@Override
	public boolean supportsResultSetType(int type) throws SQLException
	{
		return wrappedMetaData.supportsResultSetType(type);
	}

	@Override
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException
	{
		return wrappedMetaData.supportsResultSetConcurrency(type, concurrency);
	}

	/**
	 * The visibility and detection queries take the same ResultSet TYPE_ constant and are answered
	 * per type.
	 */
	@Override
	public boolean ownUpdatesAreVisible(int type) throws SQLException
	{
		return wrappedMetaData.ownUpdatesAreVisible(type);
	}

	@Override
	public boolean ownDeletesAreVisible(int type) throws SQLException
	{
		return wrappedMetaData.ownDeletesAreVisible(type);
	}

	@Override
	public boolean ownInsertsAreVisible(int type) throws SQLException
	{
		return wrappedMetaData.ownInsertsAreVisible(type);
	}

	@Override
	public boolean othersUpdatesAreVisible(int type) throws SQLException
	{
		return wrappedMetaData.othersUpdatesAreVisible(type);
	}

	@Override
	public boolean othersDeletesAreVisible(int type) throws SQLException
	{
		return wrappedMetaData.othersDeletesAreVisible(type);
	}

	@Override
	public boolean othersInsertsAreVisible(int type) throws SQLException
	{
		return wrappedMetaData.othersInsertsAreVisible(type);
	}

	@Override
	public boolean updatesAreDetected(int type) throws SQLException
	{
		return wrappedMetaData.updatesAreDetected(type);
	}

	@Override
	public boolean deletesAreDetected(int type) throws SQLException
	{
		return wrappedMetaData.deletesAreDetected(type);
	}

	@Override
	public boolean insertsAreDetected(int type) throws SQLException
	{
		return wrappedMetaData.insertsAreDetected(type);
	}

	@Override
	public boolean supportsBatchUpdates() throws SQLException
	{
		return wrappedMetaData.supportsBatchUpdates();
	}

	/**
	 * types holds java.sql.Types codes for user-defined kinds, and null means all kinds, per JDBC.
	 */
	@Override
	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException
	{
		return wrapResultSet(wrappedMetaData.getUDTs(catalog, schemaPattern, typeNamePattern, types));
	}

	/**
	 * Answers from the stored logical handle without calling the driver, so callers get back the
	 * handle they came from.
	 */
	@Override
	public Connection getConnection() throws SQLException
	{
		return connectionWrapper;
	}

	@Override
	public boolean supportsSavepoints() throws SQLException
	{
		return wrappedMetaData.supportsSavepoints();
	}

	@Override
	public boolean supportsNamedParameters() throws SQLException
	{
		return wrappedMetaData.supportsNamedParameters();
	}

	@Override
	public boolean supportsMultipleOpenResults() throws SQLException
	{
		return wrappedMetaData.supportsMultipleOpenResults();
	}

	@Override
	public boolean supportsGetGeneratedKeys() throws SQLException
	{
		return wrappedMetaData.supportsGetGeneratedKeys();
	}

	@Override
	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException
	{
		return wrapResultSet(wrappedMetaData.getSuperTypes(catalog, schemaPattern, typeNamePattern));
	}

	@Override
	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
	{
		return wrapResultSet(wrappedMetaData.getSuperTables(catalog, schemaPattern, tableNamePattern));
	}

	@Override
	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException
	{
		return wrapResultSet(wrappedMetaData.getAttributes(catalog, schemaPattern, typeNamePattern, attributeNamePattern));
	}

	/**
	 * holdability is a ResultSet holdability constant, and getResultSetHoldability returns one.
	 */
	@Override
	public boolean supportsResultSetHoldability(int holdability) throws SQLException
	{
		return wrappedMetaData.supportsResultSetHoldability(holdability);
	}

	@Override
	public int getResultSetHoldability() throws SQLException
	{
		return wrappedMetaData.getResultSetHoldability();
	}

	@Override
	public int getDatabaseMajorVersion() throws SQLException
	{
		return wrappedMetaData.getDatabaseMajorVersion();
	}

	@Override
	public int getDatabaseMinorVersion() throws SQLException
	{
		return wrappedMetaData.getDatabaseMinorVersion();
	}

	@Override
	public int getJDBCMajorVersion() throws SQLException
	{
		return wrappedMetaData.getJDBCMajorVersion();
	}

	@Override
	public int getJDBCMinorVersion() throws SQLException
	{
		return wrappedMetaData.getJDBCMinorVersion();
	}

	/**
	 * The result says which SQLState convention the driver's exceptions follow.
	 */
	@Override
	public int getSQLStateType() throws SQLException
	{
		return wrappedMetaData.getSQLStateType();
	}

	@Override
	public boolean locatorsUpdateCopy() throws SQLException
	{
		return wrappedMetaData.locatorsUpdateCopy();
	}

	@Override
	public boolean supportsStatementPooling() throws SQLException
	{
		return wrappedMetaData.supportsStatementPooling();
	}

	/**
	 * The lifetime object is the driver's own and is not wrapped.
	 */
	@Override
	public RowIdLifetime getRowIdLifetime() throws SQLException
	{
		return wrappedMetaData.getRowIdLifetime();
	}

	/**
	 * This two-argument form narrows the schema list by catalog and pattern and is wrapped like
	 * the no-argument form.
	 */
	@Override
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
	{
		return wrapResultSet(wrappedMetaData.getSchemas(catalog, schemaPattern));
	}

	@Override
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
	{
		return wrappedMetaData.supportsStoredFunctionsUsingCallSyntax();
	}

	@Override
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException
	{
		return wrappedMetaData.autoCommitFailureClosesAllResultSets();
	}

	/**
	 * Lists the client info properties the driver supports, as a wrapped result set.
	 */
	@Override
	public ResultSet getClientInfoProperties() throws SQLException
	{
		return wrapResultSet(wrappedMetaData.getClientInfoProperties());
	}

	@Override
	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException
	{
		return wrapResultSet(wrappedMetaData.getFunctions(catalog, schemaPattern, functionNamePattern));
	}

	@Override
	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException
	{
		return wrapResultSet(wrappedMetaData.getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern));
	}

	@Override
	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
	{
		return wrapResultSet(wrappedMetaData.getPseudoColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern));
	}

	@Override
	public boolean generatedKeyAlwaysReturned() throws SQLException
	{
		return wrappedMetaData.generatedKeyAlwaysReturned();
	}

	/**
	 * This object is checked first, so unwrap(DatabaseMetaData.class) returns the wrapper itself.
	 * Any other interface is asked of the driver's object, which returns it or throws.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		if (iface.isInstance(this))
			return iface.cast(this);
		return wrappedMetaData.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		// Uses the same order as unwrap: true for any type this wrapper is an instance of,
		// otherwise the driver's answer.
		return iface.isInstance(this) || wrappedMetaData.isWrapperFor(iface);
	}
}
