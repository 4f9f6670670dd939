/*
 * Answers the java.sql.DatabaseMetaData calls by passing each one, with its arguments unchanged,
 * to the DatabaseMetaDataBase held in impl and returning that object's result, so any SQLException
 * from impl reaches the caller as it was thrown. The object can be used only after initMetaData
 * has stored the BaseConnection and impl and called impl.initialize with that connection. The
 * two-argument constructor does this at once, while the no-argument one leaves both fields null
 * until initMetaData runs. Only unwrap and isWrapperFor have logic of their own: they test this
 * wrapper first and ask impl only when the wrapper does not match. No answer is cached, and no
 * state beyond the two fields is kept, so each call reaches impl again.
 */
package adobe.sqlserver.jdbc.base;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * The DatabaseMetaData a connection hands out (Connection.getMetaData): each question goes to the
 * driver side (DatabaseMetaDataBase), which knows the database.
 */
public class BaseDatabaseMetaData implements DatabaseMetaData
{
	/**
	 * The connection this metadata belongs to, set by initMetaData and passed to impl.initialize.
	 * It is null until initMetaData runs when the no-argument constructor is used. It is
	 * protected, so subclasses see the same reference.
	 */
	protected BaseConnection connection;
	/**
	 * Receives the forwarded questions. It is null after the no-argument constructor, so any
	 * delegating method called before initMetaData throws NullPointerException. unwrap and
	 * isWrapperFor avoid that only when this wrapper itself matches the requested interface.
	 */
	protected DatabaseMetaDataBase impl;

	/**
	 * For the class creators that make the object first and join it with initMetaData.
	 */
	public BaseDatabaseMetaData()
	{
	}

	/**
	 * Builds a ready wrapper in one step by running the same initMetaData path that two-step
	 * creators call. Both ways therefore end in the same state, with impl.initialize having run
	 * once.
	 */
	public BaseDatabaseMetaData(BaseConnection connection, DatabaseMetaDataBase impl)
	{
		initMetaData(connection, impl);
	}

	/**
	 * Binds this wrapper to a connection and its driver-side metadata. Both fields are assigned
	 * before impl.initialize, so if initialize throws an exception the wrapper still holds both
	 * references. A null impl raises NullPointerException at the initialize call, after the fields
	 * are already set. The method is public and has no guard, so a second call rebinds the wrapper
	 * and initializes the new impl.
	 */
	public void initMetaData(BaseConnection connection, DatabaseMetaDataBase impl)
	{
		this.connection = connection;
		this.impl = impl;
		// Runs last, so impl receives the connection only after this wrapper already points at
		// both objects. The wrapper itself never calls initialize again.
		impl.initialize(connection);
	}

	/**
	 * Resolves against the wrapper first. For example, unwrap(DatabaseMetaData.class) or
	 * unwrap(BaseDatabaseMetaData.class) returns this object itself, never impl. A null iface
	 * throws NullPointerException at the isInstance call, before impl is asked.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		// isInstance is true for this class, any subclass, and every interface they implement,
		// including DatabaseMetaData and its superinterface Wrapper, so all of those stop here.
		if (iface.isInstance(this))
			return iface.cast(this);
		// Reached only when the wrapper does not match, so anything impl can unwrap to is also
		// reachable through this wrapper. impl's result or exception is returned unchanged.
		return impl.unwrap(iface);
	}

	/**
	 * Uses the same order as unwrap. It is true exactly where unwrap would take its first branch
	 * or where impl answers yes.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		// The short-circuit or means that a match on this wrapper returns true without calling
		// impl. impl.isWrapperFor is consulted only for types the wrapper does not implement.
		return iface.isInstance(this) || impl.isWrapperFor(iface);
	}

	@Override
	public boolean allProceduresAreCallable() throws SQLException
	{
		// From here on, each method passes its call straight to impl with the same arguments and
		// returns the result. No checks, conversions or caching happen in between.
		return impl.allProceduresAreCallable();
	}

	@Override
	public boolean allTablesAreSelectable() throws SQLException
	{
		return impl.allTablesAreSelectable();
	}

	@Override
	public String getURL() throws SQLException
	{
		// The URL and user name are whatever impl reports. The wrapper does not derive them from
		// its connection field.
		return impl.getURL();
	}

	@Override
	public String getUserName() throws SQLException
	{
		return impl.getUserName();
	}

	@Override
	public boolean isReadOnly() throws SQLException
	{
		return impl.isReadOnly();
	}

	@Override
	public boolean nullsAreSortedHigh() throws SQLException
	{
		// Each of the four null-ordering questions is forwarded on its own, so any consistency
		// among their answers depends on impl.
		return impl.nullsAreSortedHigh();
	}

	@Override
	public boolean nullsAreSortedLow() throws SQLException
	{
		return impl.nullsAreSortedLow();
	}

	@Override
	public boolean nullsAreSortedAtStart() throws SQLException
	{
		return impl.nullsAreSortedAtStart();
	}

	@Override
	public boolean nullsAreSortedAtEnd() throws SQLException
	{
		return impl.nullsAreSortedAtEnd();
	}

	@Override
	public String getDatabaseProductName() throws SQLException
	{
		return impl.getDatabaseProductName();
	}

	@Override
	public String getDatabaseProductVersion() throws SQLException
	{
		return impl.getDatabaseProductVersion();
	}

	@Override
	public String getDriverName() throws SQLException
	{
		return impl.getDriverName();
	}

	@Override
	public String getDriverVersion() throws SQLException
	{
		return impl.getDriverVersion();
	}

	/**
	 * The interface declares this method without throws SQLException, so this forward compiles
	 * only because impl's method declares no checked SQLException. A failure inside it can only
	 * surface as an unchecked exception.
	 */
	@Override
	public int getDriverMajorVersion()
	{
		return impl.getDriverMajorVersion();
	}

	/**
	 * Like the major version, this call has no checked exception to pass through.
	 */
	@Override
	public int getDriverMinorVersion()
	{
		return impl.getDriverMinorVersion();
	}

	@Override
	public boolean usesLocalFiles() throws SQLException
	{
		return impl.usesLocalFiles();
	}

	@Override
	public boolean usesLocalFilePerTable() throws SQLException
	{
		return impl.usesLocalFilePerTable();
	}

	@Override
	public boolean supportsMixedCaseIdentifiers() throws SQLException
	{
		return impl.supportsMixedCaseIdentifiers();
	}

	@Override
	public boolean storesUpperCaseIdentifiers() throws SQLException
	{
		return impl.storesUpperCaseIdentifiers();
	}

	@Override
	public boolean storesLowerCaseIdentifiers() throws SQLException
	{
		return impl.storesLowerCaseIdentifiers();
	}

	@Override
	public boolean storesMixedCaseIdentifiers() throws SQLException
	{
		return impl.storesMixedCaseIdentifiers();
	}

	@Override
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException
	{
		return impl.supportsMixedCaseQuotedIdentifiers();
	}

	@Override
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException
	{
		return impl.storesUpperCaseQuotedIdentifiers();
	}

	@Override
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException
	{
		return impl.storesLowerCaseQuotedIdentifiers();
	}

	@Override
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException
	{
		return impl.storesMixedCaseQuotedIdentifiers();
	}

	@Override
	public String getIdentifierQuoteString() throws SQLException
	{
		// The returned strings, including the quote string and the function lists below, come back
		// as impl gives them, with no trimming or null replacement.
		return impl.getIdentifierQuoteString();
	}

	@Override
	public String getSQLKeywords() throws SQLException
	{
		return impl.getSQLKeywords();
	}

	@Override
	public String getNumericFunctions() throws SQLException
	{
		return impl.getNumericFunctions();
	}

	@Override
	public String getStringFunctions() throws SQLException
	{
		return impl.getStringFunctions();
	}

	@Override
	public String getSystemFunctions() throws SQLException
	{
		return impl.getSystemFunctions();
	}

	@Override
	public String getTimeDateFunctions() throws SQLException
	{
		return impl.getTimeDateFunctions();
	}

	@Override
	public String getSearchStringEscape() throws SQLException
	{
		return impl.getSearchStringEscape();
	}

	@Override
	public String getExtraNameCharacters() throws SQLException
	{
		return impl.getExtraNameCharacters();
	}

	@Override
	public boolean supportsAlterTableWithAddColumn() throws SQLException
	{
		return impl.supportsAlterTableWithAddColumn();
	}

	@Override
	public boolean supportsAlterTableWithDropColumn() throws SQLException
	{
		return impl.supportsAlterTableWithDropColumn();
	}

	@Override
	public boolean supportsColumnAliasing() throws SQLException
	{
		return impl.supportsColumnAliasing();
	}

	@Override
	public boolean nullPlusNonNullIsNull() throws SQLException
	{
		return impl.nullPlusNonNullIsNull();
	}

	@Override
	public boolean supportsConvert() throws SQLException
	{
		// The no-argument supportsConvert is a separate impl call and is not derived from the
		// two-argument overload below.
		return impl.supportsConvert();
	}

	@Override
	public boolean supportsConvert(int fromType, int toType) throws SQLException
	{
		// The two type codes reach impl unchanged and unvalidated, so an unknown code is impl's to
		// judge.
		return impl.supportsConvert(fromType, toType);
	}

	@Override
	public boolean supportsTableCorrelationNames() throws SQLException
	{
		return impl.supportsTableCorrelationNames();
	}

	@Override
	public boolean supportsDifferentTableCorrelationNames() throws SQLException
	{
		return impl.supportsDifferentTableCorrelationNames();
	}

	@Override
	public boolean supportsExpressionsInOrderBy() throws SQLException
	{
		return impl.supportsExpressionsInOrderBy();
	}

	@Override
	public boolean supportsOrderByUnrelated() throws SQLException
	{
		return impl.supportsOrderByUnrelated();
	}

	@Override
	public boolean supportsGroupBy() throws SQLException
	{
		return impl.supportsGroupBy();
	}

	@Override
	public boolean supportsGroupByUnrelated() throws SQLException
	{
		return impl.supportsGroupByUnrelated();
	}

	@Override
	public boolean supportsGroupByBeyondSelect() throws SQLException
	{
		return impl.supportsGroupByBeyondSelect();
	}

	@Override
	public boolean supportsLikeEscapeClause() throws SQLException
	{
		return impl.supportsLikeEscapeClause();
	}

	@Override
	public boolean supportsMultipleResultSets() throws SQLException
	{
		return impl.supportsMultipleResultSets();
	}

	@Override
	public boolean supportsMultipleTransactions() throws SQLException
	{
		return impl.supportsMultipleTransactions();
	}

	@Override
	public boolean supportsNonNullableColumns() throws SQLException
	{
		return impl.supportsNonNullableColumns();
	}

	@Override
	public boolean supportsMinimumSQLGrammar() throws SQLException
	{
		return impl.supportsMinimumSQLGrammar();
	}

	@Override
	public boolean supportsCoreSQLGrammar() throws SQLException
	{
		return impl.supportsCoreSQLGrammar();
	}

	@Override
	public boolean supportsExtendedSQLGrammar() throws SQLException
	{
		return impl.supportsExtendedSQLGrammar();
	}

	@Override
	public boolean supportsANSI92EntryLevelSQL() throws SQLException
	{
		return impl.supportsANSI92EntryLevelSQL();
	}

	@Override
	public boolean supportsANSI92IntermediateSQL() throws SQLException
	{
		return impl.supportsANSI92IntermediateSQL();
	}

	@Override
	public boolean supportsANSI92FullSQL() throws SQLException
	{
		return impl.supportsANSI92FullSQL();
	}

	@Override
	public boolean supportsIntegrityEnhancementFacility() throws SQLException
	{
		return impl.supportsIntegrityEnhancementFacility();
	}

	@Override
	public boolean supportsOuterJoins() throws SQLException
	{
		return impl.supportsOuterJoins();
	}

	@Override
	public boolean supportsFullOuterJoins() throws SQLException
	{
		return impl.supportsFullOuterJoins();
	}

	@Override
	public boolean supportsLimitedOuterJoins() throws SQLException
	{
		return impl.supportsLimitedOuterJoins();
	}

	@Override
	public String getSchemaTerm() throws SQLException
	{
		return impl.getSchemaTerm();
	}

	@Override
	public String getProcedureTerm() throws SQLException
	{
		return impl.getProcedureTerm();
	}

	@Override
	public String getCatalogTerm() throws SQLException
	{
		return impl.getCatalogTerm();
	}

	@Override
	public boolean isCatalogAtStart() throws SQLException
	{
		return impl.isCatalogAtStart();
	}

	@Override
	public String getCatalogSeparator() throws SQLException
	{
		return impl.getCatalogSeparator();
	}

	@Override
	public boolean supportsSchemasInDataManipulation() throws SQLException
	{
		return impl.supportsSchemasInDataManipulation();
	}

	@Override
	public boolean supportsSchemasInProcedureCalls() throws SQLException
	{
		return impl.supportsSchemasInProcedureCalls();
	}

	@Override
	public boolean supportsSchemasInTableDefinitions() throws SQLException
	{
		return impl.supportsSchemasInTableDefinitions();
	}

	@Override
	public boolean supportsSchemasInIndexDefinitions() throws SQLException
	{
		return impl.supportsSchemasInIndexDefinitions();
	}

	@Override
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException
	{
		return impl.supportsSchemasInPrivilegeDefinitions();
	}

	@Override
	public boolean supportsCatalogsInDataManipulation() throws SQLException
	{
		return impl.supportsCatalogsInDataManipulation();
	}

	@Override
	public boolean supportsCatalogsInProcedureCalls() throws SQLException
	{
		return impl.supportsCatalogsInProcedureCalls();
	}

	@Override
	public boolean supportsCatalogsInTableDefinitions() throws SQLException
	{
		return impl.supportsCatalogsInTableDefinitions();
	}

	@Override
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException
	{
		return impl.supportsCatalogsInIndexDefinitions();
	}

	@Override
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException
	{
		return impl.supportsCatalogsInPrivilegeDefinitions();
	}

	@Override
	public boolean supportsPositionedDelete() throws SQLException
	{
		return impl.supportsPositionedDelete();
	}

	@Override
	public boolean supportsPositionedUpdate() throws SQLException
	{
		return impl.supportsPositionedUpdate();
	}

	@Override
	public boolean supportsSelectForUpdate() throws SQLException
	{
		return impl.supportsSelectForUpdate();
	}

	@Override
	public boolean supportsStoredProcedures() throws SQLException
	{
		return impl.supportsStoredProcedures();
	}

	@Override
	public boolean supportsSubqueriesInComparisons() throws SQLException
	{
		return impl.supportsSubqueriesInComparisons();
	}

	@Override
	public boolean supportsSubqueriesInExists() throws SQLException
	{
		return impl.supportsSubqueriesInExists();
	}

	@Override
	public boolean supportsSubqueriesInIns() throws SQLException
	{
		return impl.supportsSubqueriesInIns();
	}

	@Override
	public boolean supportsSubqueriesInQuantifieds() throws SQLException
	{
		return impl.supportsSubqueriesInQuantifieds();
	}

	@Override
	public boolean supportsCorrelatedSubqueries() throws SQLException
	{
		return impl.supportsCorrelatedSubqueries();
	}

	@Override
	public boolean supportsUnion() throws SQLException
	{
		return impl.supportsUnion();
	}

	@Override
	public boolean supportsUnionAll() throws SQLException
	{
		return impl.supportsUnionAll();
	}

	@Override
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException
	{
		return impl.supportsOpenCursorsAcrossCommit();
	}

	@Override
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException
	{
		return impl.supportsOpenCursorsAcrossRollback();
	}

	@Override
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException
	{
		return impl.supportsOpenStatementsAcrossCommit();
	}

	@Override
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException
	{
		return impl.supportsOpenStatementsAcrossRollback();
	}

	@Override
	public int getMaxBinaryLiteralLength() throws SQLException
	{
		// The limit getters return impl's int unchanged. This class applies no default or
		// clamping, so a zero or negative value reaches the caller exactly as impl gives it.
		return impl.getMaxBinaryLiteralLength();
	}

	@Override
	public int getMaxCharLiteralLength() throws SQLException
	{
		return impl.getMaxCharLiteralLength();
	}

	@Override
	public int getMaxColumnNameLength() throws SQLException
	{
		return impl.getMaxColumnNameLength();
	}

	@Override
	public int getMaxColumnsInGroupBy() throws SQLException
	{
		return impl.getMaxColumnsInGroupBy();
	}

	@Override
	public int getMaxColumnsInIndex() throws SQLException
	{
		return impl.getMaxColumnsInIndex();
	}

	@Override
	public int getMaxColumnsInOrderBy() throws SQLException
	{
		return impl.getMaxColumnsInOrderBy();
	}

	@Override
	public int getMaxColumnsInSelect() throws SQLException
	{
		return impl.getMaxColumnsInSelect();
	}

	@Override
	public int getMaxColumnsInTable() throws SQLException
	{
		return impl.getMaxColumnsInTable();
	}

	@Override
	public int getMaxConnections() throws SQLException
	{
		return impl.getMaxConnections();
	}

	@Override
	public int getMaxCursorNameLength() throws SQLException
	{
		return impl.getMaxCursorNameLength();
	}

	@Override
	public int getMaxIndexLength() throws SQLException
	{
		return impl.getMaxIndexLength();
	}

	@Override
	public int getMaxSchemaNameLength() throws SQLException
	{
		return impl.getMaxSchemaNameLength();
	}

	@Override
	public int getMaxProcedureNameLength() throws SQLException
	{
		return impl.getMaxProcedureNameLength();
	}

	@Override
	public int getMaxCatalogNameLength() throws SQLException
	{
		return impl.getMaxCatalogNameLength();
	}

	@Override
	public int getMaxRowSize() throws SQLException
	{
		return impl.getMaxRowSize();
	}

	@Override
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException
	{
		return impl.doesMaxRowSizeIncludeBlobs();
	}

	@Override
	public int getMaxStatementLength() throws SQLException
	{
		return impl.getMaxStatementLength();
	}

	@Override
	public int getMaxStatements() throws SQLException
	{
		return impl.getMaxStatements();
	}

	@Override
	public int getMaxTableNameLength() throws SQLException
	{
		return impl.getMaxTableNameLength();
	}

	@Override
	public int getMaxTablesInSelect() throws SQLException
	{
		return impl.getMaxTablesInSelect();
	}

	@Override
	public int getMaxUserNameLength() throws SQLException
	{
		return impl.getMaxUserNameLength();
	}

	@Override
	public int getDefaultTransactionIsolation() throws SQLException
	{
		// The isolation code is returned as impl gives it. supportsTransactionIsolationLevel below
		// forwards its level argument the same way, so the two agree only as far as impl makes
		// them agree.
		return impl.getDefaultTransactionIsolation();
	}

	@Override
	public boolean supportsTransactions() throws SQLException
	{
		return impl.supportsTransactions();
	}

	@Override
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException
	{
		return impl.supportsTransactionIsolationLevel(level);
	}

	@Override
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException
	{
		return impl.supportsDataDefinitionAndDataManipulationTransactions();
	}

	@Override
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException
	{
		return impl.supportsDataManipulationTransactionsOnly();
	}

	@Override
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException
	{
		return impl.dataDefinitionCausesTransactionCommit();
	}

	@Override
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException
	{
		return impl.dataDefinitionIgnoredInTransactions();
	}

	@Override
	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException
	{
		// From here, the result-set methods return the ResultSet object that impl returns, without
		// wrapping it. Reading and closing that ResultSet is between the caller and impl. Null
		// catalog or pattern arguments are passed through for impl to interpret.
		return impl.getProcedures(catalog, schemaPattern, procedureNamePattern);
	}

	@Override
	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException
	{
		return impl.getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern);
	}

	@Override
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException
	{
		// The types array is passed as the same reference the caller gave, so impl sees the
		// caller's array. A null array is forwarded as is.
		return impl.getTables(catalog, schemaPattern, tableNamePattern, types);
	}

	@Override
	public ResultSet getSchemas() throws SQLException
	{
		// This no-argument form and the catalog-and-pattern overload further down go to two
		// different impl methods.
		return impl.getSchemas();
	}

	@Override
	public ResultSet getCatalogs() throws SQLException
	{
		return impl.getCatalogs();
	}

	@Override
	public ResultSet getTableTypes() throws SQLException
	{
		return impl.getTableTypes();
	}

	@Override
	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
	{
		return impl.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
	}

	@Override
	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException
	{
		return impl.getColumnPrivileges(catalog, schema, table, columnNamePattern);
	}

	@Override
	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
	{
		return impl.getTablePrivileges(catalog, schemaPattern, tableNamePattern);
	}

	@Override
	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException
	{
		// The scope code and nullable flag reach impl without any range check.
		return impl.getBestRowIdentifier(catalog, schema, table, scope, nullable);
	}

	@Override
	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException
	{
		return impl.getVersionColumns(catalog, schema, table);
	}

	@Override
	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
	{
		return impl.getPrimaryKeys(catalog, schema, table);
	}

	@Override
	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
	{
		return impl.getImportedKeys(catalog, schema, table);
	}

	@Override
	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
	{
		return impl.getExportedKeys(catalog, schema, table);
	}

	@Override
	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException
	{
		// The six names go to impl in the order they arrive: the parent catalog, schema and table
		// first, then the foreign ones. Reordering them in this call would mix up the two tables
		// without any error.
		return impl.getCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable);
	}

	@Override
	public ResultSet getTypeInfo() throws SQLException
	{
		return impl.getTypeInfo();
	}

	@Override
	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException
	{
		return impl.getIndexInfo(catalog, schema, table, unique, approximate);
	}

	@Override
	public boolean supportsResultSetType(int type) throws SQLException
	{
		// The result-set type and concurrency codes here and in the visibility and detection
		// methods below pass through without range checks.
		return impl.supportsResultSetType(type);
	}

	@Override
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException
	{
		return impl.supportsResultSetConcurrency(type, concurrency);
	}

	@Override
	public boolean ownUpdatesAreVisible(int type) throws SQLException
	{
		return impl.ownUpdatesAreVisible(type);
	}

	@Override
	public boolean ownDeletesAreVisible(int type) throws SQLException
	{
		return impl.ownDeletesAreVisible(type);
	}

	@Override
	public boolean ownInsertsAreVisible(int type) throws SQLException
	{
		return impl.ownInsertsAreVisible(type);
	}

	@Override
	public boolean othersUpdatesAreVisible(int type) throws SQLException
	{
		return impl.othersUpdatesAreVisible(type);
	}

	@Override
	public boolean othersDeletesAreVisible(int type) throws SQLException
	{
		return impl.othersDeletesAreVisible(type);
	}

	@Override
	public boolean othersInsertsAreVisible(int type) throws SQLException
	{
		return impl.othersInsertsAreVisible(type);
	}

	@Override
	public boolean updatesAreDetected(int type) throws SQLException
	{
		return impl.updatesAreDetected(type);
	}

	@Override
	public boolean deletesAreDetected(int type) throws SQLException
	{
		return impl.deletesAreDetected(type);
	}

	@Override
	public boolean insertsAreDetected(int type) throws SQLException
	{
		return impl.insertsAreDetected(type);
	}

	@Override
	public boolean supportsBatchUpdates() throws SQLException
	{
		return impl.supportsBatchUpdates();
	}

	@Override
	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException
	{
		// The int[] of type codes is forwarded as the same reference, like the types array of
		// getTables.
		return impl.getUDTs(catalog, schemaPattern, typeNamePattern, types);
	}

	@Override
	public Connection getConnection() throws SQLException
	{
		// Returns the Connection that impl reports, not the connection field set in initMetaData.
		// Whether those are the same object depends on impl.
		return impl.getConnection();
	}

	@Override
	public boolean supportsSavepoints() throws SQLException
	{
		return impl.supportsSavepoints();
	}

	@Override
	public boolean supportsNamedParameters() throws SQLException
	{
		return impl.supportsNamedParameters();
	}

	@Override
	public boolean supportsMultipleOpenResults() throws SQLException
	{
		return impl.supportsMultipleOpenResults();
	}

	@Override
	public boolean supportsGetGeneratedKeys() throws SQLException
	{
		return impl.supportsGetGeneratedKeys();
	}

	@Override
	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException
	{
		return impl.getSuperTypes(catalog, schemaPattern, typeNamePattern);
	}

	@Override
	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
	{
		return impl.getSuperTables(catalog, schemaPattern, tableNamePattern);
	}

	@Override
	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException
	{
		return impl.getAttributes(catalog, schemaPattern, typeNamePattern, attributeNamePattern);
	}

	@Override
	public boolean supportsResultSetHoldability(int holdability) throws SQLException
	{
		return impl.supportsResultSetHoldability(holdability);
	}

	@Override
	public int getResultSetHoldability() throws SQLException
	{
		return impl.getResultSetHoldability();
	}

	@Override
	public int getDatabaseMajorVersion() throws SQLException
	{
		return impl.getDatabaseMajorVersion();
	}

	@Override
	public int getDatabaseMinorVersion() throws SQLException
	{
		return impl.getDatabaseMinorVersion();
	}

	@Override
	public int getJDBCMajorVersion() throws SQLException
	{
		// The JDBC version pair comes from impl, separately from the driver version pair above.
		return impl.getJDBCMajorVersion();
	}

	@Override
	public int getJDBCMinorVersion() throws SQLException
	{
		return impl.getJDBCMinorVersion();
	}

	@Override
	public int getSQLStateType() throws SQLException
	{
		return impl.getSQLStateType();
	}

	@Override
	public boolean locatorsUpdateCopy() throws SQLException
	{
		return impl.locatorsUpdateCopy();
	}

	@Override
	public boolean supportsStatementPooling() throws SQLException
	{
		return impl.supportsStatementPooling();
	}

	@Override
	public RowIdLifetime getRowIdLifetime() throws SQLException
	{
		return impl.getRowIdLifetime();
	}

	@Override
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
	{
		// This is the two-argument partner of the no-argument getSchemas. It forwards catalog and
		// schemaPattern, either of which may be null, unchanged.
		return impl.getSchemas(catalog, schemaPattern);
	}

	@Override
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
	{
		return impl.supportsStoredFunctionsUsingCallSyntax();
	}

	@Override
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException
	{
		return impl.autoCommitFailureClosesAllResultSets();
	}

	@Override
	public ResultSet getClientInfoProperties() throws SQLException
	{
		return impl.getClientInfoProperties();
	}

	@Override
	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException
	{
		return impl.getFunctions(catalog, schemaPattern, functionNamePattern);
	}

	@Override
	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException
	{
		return impl.getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern);
	}

	@Override
	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
	{
		return impl.getPseudoColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
	}

	@Override
	public boolean generatedKeyAlwaysReturned() throws SQLException
	{
		// As with the other forwards, the wrapper adds nothing to impl's answer, so changing what
		// this method reports means changing impl's class.
		return impl.generatedKeyAlwaysReturned();
	}
}
