package LanveRen;

import java.sql.*;
import java.util.ArrayList;
import java.util.List;

/**
 * What the driver offers: its tables and views (Sys_Tables), their columns (the table scripts'
 * rsb:info, or Sys_TableColumns for modules), their keys (Sys_Indexes) and the procedures with
 * their inputs and outputs.
 */
public class DriverMetaData implements DatabaseMetaData
{
	private final DriverConnection connection;

	public DriverMetaData(DriverConnection connection) {
		this.connection = connection;
	}

	private QueryEngine engine() {
		return connection.getQueryEngine();
	}

	/** A result set of the named columns (NAME or NAME:type) over the rows. */
	private ResultSet result(String columns, List<ConfigBag> rows) throws SQLException {
		String[] names = columns.isEmpty() ? new String[0] : columns.split(",");
		FieldInfo[] fields = new FieldInfo[names.length];
		for (int i = 0; i < names.length; i++) {
			ConfigBag bag = new ConfigBag();
			bag.put("ColumnName", names[i].split(":")[0]);
			bag.put("DataTypeName", names[i].contains(":") ? names[i].split(":")[1] : "string");
			fields[i] = new FieldInfo(bag, i);
		}
		return new DriverResultSet(new StatementCommand(connection, new RecordCursor(fields, rows, -1)), connection);
	}

	private ResultSet empty() throws SQLException {
		return result("", new ArrayList<>());
	}

	/** Whether a name matches a JDBC pattern (% and _), ignoring case; null matches all. */
	private static boolean like(String pattern, String name) {
		return pattern == null || QueryEngine.like(pattern, name);
	}

	private ConfigBag row(Object... pairs) {
		ConfigBag bag = new ConfigBag();
		for (int i = 0; i < pairs.length; i += 2) bag.put((String) pairs[i], pairs[i + 1] == null ? null : String.valueOf(pairs[i + 1]));
		return bag;
	}

	private List<ConfigBag> tables(String pattern, String[] types) throws SQLException {
		List<ConfigBag> result = new ArrayList<>();
		try {
			for (ConfigBag t : engine().getTables()) {
				if (!like(pattern, t.get("TableName"))) continue;
				if (types != null && !StringUtils.arrayContains(types, t.get("TableType"), true)) continue;
				result.add(t);
			}
		} catch (CrmException ex) {
			throw DriverConnection.toSQLException(ex);
		}
		return result;
	}

	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
		List<ConfigBag> rows = new ArrayList<>();
		for (ConfigBag t : tables(tableNamePattern, types)) {
			rows.add(row("TABLE_CAT", getCatalog(), "TABLE_SCHEM", getSchema(), "TABLE_NAME", t.get("TableName"), "TABLE_TYPE", t.get("TableType"),
					"REMARKS", t.get("Description")));
		}
		rows.sort(java.util.Comparator.comparing((ConfigBag r) -> r.get("TABLE_TYPE")).thenComparing(r -> r.get("TABLE_NAME").toLowerCase()));
		return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS,TYPE_CAT,TYPE_SCHEM,TYPE_NAME,SELF_REFERENCING_COL_NAME,REF_GENERATION", rows);
	}

	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		List<ConfigBag> rows = new ArrayList<>();
		try {
			for (ConfigBag t : tables(tableNamePattern, null)) {
				int position = 0;
				for (ConfigBag c : engine().getColumns(t.get("TableName"))) {
					position++;
					if (!like(columnNamePattern, c.get("ColumnName"))) continue;
					int type = FieldInfo.typeOf(c.get("DataTypeName"));
					boolean key = StringUtils.toBoolean(c.get("IsKey"), false);
					rows.add(row("TABLE_CAT", getCatalog(), "TABLE_SCHEM", getSchema(), "TABLE_NAME", t.get("TableName"), "COLUMN_NAME", c.get("ColumnName"),
							"DATA_TYPE", type, "TYPE_NAME", ColumnMetaData.typeName(type), "COLUMN_SIZE", StringUtils.valueOrDefault(c.get("ColumnSize"), c.get("NumericPrecision")),
							"DECIMAL_DIGITS", c.get("NumericScale"), "NUM_PREC_RADIX", 10, "NULLABLE", key ? columnNoNulls : columnNullable,
							"REMARKS", c.get("Description"), "COLUMN_DEF", c.get("default"), "ORDINAL_POSITION", position, "IS_NULLABLE", key ? "NO" : "YES",
							"IS_AUTOINCREMENT", "NO", "IS_GENERATEDCOLUMN", "NO", "IS_KEY", key, "IS_READONLY", StringUtils.toBoolean(c.get("IsReadOnly"), false)));
				}
			}
		} catch (CrmException ex) {
			throw DriverConnection.toSQLException(ex);
		}
		return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE:int,TYPE_NAME,COLUMN_SIZE:int,BUFFER_LENGTH:int,DECIMAL_DIGITS:int,"
				+ "NUM_PREC_RADIX:int,NULLABLE:int,REMARKS,COLUMN_DEF,SQL_DATA_TYPE:int,SQL_DATETIME_SUB:int,CHAR_OCTET_LENGTH:int,ORDINAL_POSITION:int,"
				+ "IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE:int,IS_AUTOINCREMENT,IS_GENERATEDCOLUMN,IS_KEY:boolean,IS_READONLY:boolean", rows);
	}

	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
		List<ConfigBag> rows = new ArrayList<>();
		try {
			int seq = 0;
			for (ConfigBag index : engine().list("sys_indexes.rsd", row("TableName", table))) {
				rows.add(row("TABLE_CAT", getCatalog(), "TABLE_SCHEM", getSchema(), "TABLE_NAME", index.get("TableName"),
						"COLUMN_NAME", index.get("ColumnName"), "KEY_SEQ", ++seq, "PK_NAME", index.get("IndexName")));
			}
		} catch (CrmException ex) {
			throw DriverConnection.toSQLException(ex);
		}
		return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,KEY_SEQ:int,PK_NAME", rows);
	}

	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
		List<ConfigBag> rows = new ArrayList<>();
		try {
			java.util.Map<String, Integer> positions = new java.util.HashMap<>();
			for (ConfigBag index : engine().list("sys_indexes.rsd", row("TableName", table))) {
				boolean isUnique = StringUtils.toBoolean(index.get("IsUnique"), false);
				if (unique && !isUnique) continue;
				rows.add(row("TABLE_CAT", getCatalog(), "TABLE_SCHEM", getSchema(), "TABLE_NAME", index.get("TableName"), "NON_UNIQUE", !isUnique,
						"INDEX_NAME", index.get("IndexName"), "TYPE", tableIndexOther, "ORDINAL_POSITION", positions.merge(index.get("IndexName"), 1, Integer::sum),
						"COLUMN_NAME", index.get("ColumnName"), "ASC_OR_DESC", index.get("SortOrder")));
			}
		} catch (CrmException ex) {
			throw DriverConnection.toSQLException(ex);
		}
		return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,NON_UNIQUE:boolean,INDEX_QUALIFIER,INDEX_NAME,TYPE:int,ORDINAL_POSITION:int,COLUMN_NAME,ASC_OR_DESC,CARDINALITY:long,PAGES:long,FILTER_CONDITION", rows);
	}

	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
		List<ConfigBag> rows = new ArrayList<>();
		try {
			for (ScriptRunner p : engine().getProcedures()) {
				if (!like(procedureNamePattern, p.getTitle())) continue;
				rows.add(row("PROCEDURE_CAT", getCatalog(), "PROCEDURE_SCHEM", getSchema(), "PROCEDURE_NAME", p.getTitle(),
						"REMARKS", p.getInfo().get("Description"), "PROCEDURE_TYPE", procedureReturnsResult, "SPECIFIC_NAME", p.getTitle()));
			}
		} catch (CrmException ex) {
			throw DriverConnection.toSQLException(ex);
		}
		rows.sort(java.util.Comparator.comparing(r -> r.get("PROCEDURE_NAME").toLowerCase()));
		return result("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,RESERVED1,RESERVED2,RESERVED3,REMARKS,PROCEDURE_TYPE:int,SPECIFIC_NAME", rows);
	}

	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
		List<ConfigBag> rows = new ArrayList<>();
		try {
			for (ScriptRunner p : engine().getProcedures()) {
				if (!like(procedureNamePattern, p.getTitle())) continue;
				int position = 0;
				List<ConfigBag> outputs = p.getOutputs();
				for (List<ConfigBag> group : List.of(p.getInputs(), outputs)) {
					for (ConfigBag c : group) {
						position++;
						if (!like(columnNamePattern, c.get("ColumnName"))) continue;
						int type = FieldInfo.typeOf(c.get("DataTypeName"));
						boolean required = StringUtils.toBoolean(c.get("Required"), false);
						rows.add(row("PROCEDURE_CAT", getCatalog(), "PROCEDURE_SCHEM", getSchema(), "PROCEDURE_NAME", p.getTitle(), "COLUMN_NAME", c.get("ColumnName"),
								"COLUMN_TYPE", group == outputs ? procedureColumnResult : procedureColumnIn, "DATA_TYPE", type,
								"TYPE_NAME", ColumnMetaData.typeName(type), "NULLABLE", required ? procedureNoNulls : procedureNullable,
								"REMARKS", c.get("Description"), "COLUMN_DEF", c.get("default"), "ORDINAL_POSITION", position,
								"IS_NULLABLE", required ? "NO" : "YES", "SPECIFIC_NAME", p.getTitle()));
					}
				}
			}
		} catch (CrmException ex) {
			throw DriverConnection.toSQLException(ex);
		}
		return result("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,COLUMN_NAME,COLUMN_TYPE:int,DATA_TYPE:int,TYPE_NAME,PRECISION:int,LENGTH:int,"
				+ "SCALE:int,RADIX:int,NULLABLE:int,REMARKS,COLUMN_DEF,SQL_DATA_TYPE:int,SQL_DATETIME_SUB:int,CHAR_OCTET_LENGTH:int,ORDINAL_POSITION:int,"
				+ "IS_NULLABLE,SPECIFIC_NAME", rows);
	}

	private String getCatalog() {
		return connection.getCatalog();
	}

	private String getSchema() {
		return connection.getSchemaName();
	}

	public ResultSet getCatalogs() throws SQLException {
		return result("TABLE_CAT", List.of(row("TABLE_CAT", getCatalog())));
	}

	public ResultSet getSchemas() throws SQLException {
		return result("TABLE_SCHEM,TABLE_CATALOG", List.of(row("TABLE_SCHEM", getSchema(), "TABLE_CATALOG", getCatalog())));
	}

	public ResultSet getTableTypes() throws SQLException {
		return result("TABLE_TYPE", List.of(row("TABLE_TYPE", "TABLE"), row("TABLE_TYPE", "VIEW")));
	}

	public Connection getConnection() throws SQLException {
		return connection;
	}

	public String getDatabaseProductName() throws SQLException {
		return "Zoho CRM";
	}

	public String getDatabaseProductVersion() throws SQLException {
		return engine().getVersion();
	}

	public String getDriverName() throws SQLException {
		return "Zoho CRM JDBC Driver";
	}

	public String getDriverVersion() throws SQLException {
		return "1.0";
	}

	public int getDriverMajorVersion() {
		return 1;
	}

	public int getJDBCMajorVersion() throws SQLException {
		return 4;
	}

	public int getJDBCMinorVersion() throws SQLException {
		return 2;
	}

	public String getIdentifierQuoteString() throws SQLException {
		return "\"";
	}

	public String getCatalogSeparator() throws SQLException {
		return ".";
	}

	public String getCatalogTerm() throws SQLException {
		return "catalog";
	}

	public String getSchemaTerm() throws SQLException {
		return "schema";
	}

	public String getProcedureTerm() throws SQLException {
		return "procedure";
	}

	public String getSearchStringEscape() throws SQLException {
		return "\\";
	}

	public boolean allTablesAreSelectable() throws SQLException {
		return true;
	}

	public boolean supportsStoredProcedures() throws SQLException {
		return true;
	}

	public boolean supportsColumnAliasing() throws SQLException {
		return true;
	}

	public boolean storesMixedCaseIdentifiers() throws SQLException {
		return true;
	}

	public boolean nullsAreSortedLow() throws SQLException {
		return true;
	}

	public boolean supportsResultSetType(int type) throws SQLException {
		return type == ResultSet.TYPE_FORWARD_ONLY;
	}

	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
		return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
	}

	public int getDefaultTransactionIsolation() throws SQLException {
		return Connection.TRANSACTION_NONE;
	}

	public int getResultSetHoldability() throws SQLException {
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	public int getSQLStateType() throws SQLException {
		return sqlStateSQL;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) return iface.cast(this);
		throw new SQLException("Not a wrapper of " + iface.getName());
	}

	// What the driver does not have: no feature, no limit, no further listing
	public boolean allProceduresAreCallable() throws SQLException { return false; }
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
	public boolean deletesAreDetected(int type) throws SQLException { return false; }
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
	public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { return empty(); }
	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException { return empty(); }
	public ResultSet getClientInfoProperties() throws SQLException { return empty(); }
	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { return empty(); }
	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { return empty(); }
	public int getDatabaseMajorVersion() throws SQLException { return 0; }
	public int getDatabaseMinorVersion() throws SQLException { return 0; }
	public int getDriverMinorVersion() { return 0; }
	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException { return empty(); }
	public String getExtraNameCharacters() throws SQLException { return ""; }
	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { return empty(); }
	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { return empty(); }
	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException { return empty(); }
	public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
	public int getMaxCatalogNameLength() throws SQLException { return 0; }
	public int getMaxCharLiteralLength() throws SQLException { return 0; }
	public int getMaxColumnNameLength() throws SQLException { return 0; }
	public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
	public int getMaxColumnsInIndex() throws SQLException { return 0; }
	public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
	public int getMaxColumnsInSelect() throws SQLException { return 0; }
	public int getMaxColumnsInTable() throws SQLException { return 0; }
	public int getMaxConnections() throws SQLException { return 0; }
	public int getMaxCursorNameLength() throws SQLException { return 0; }
	public int getMaxIndexLength() throws SQLException { return 0; }
	public int getMaxProcedureNameLength() throws SQLException { return 0; }
	public int getMaxRowSize() throws SQLException { return 0; }
	public int getMaxSchemaNameLength() throws SQLException { return 0; }
	public int getMaxStatementLength() throws SQLException { return 0; }
	public int getMaxStatements() throws SQLException { return 0; }
	public int getMaxTableNameLength() throws SQLException { return 0; }
	public int getMaxTablesInSelect() throws SQLException { return 0; }
	public int getMaxUserNameLength() throws SQLException { return 0; }
	public String getNumericFunctions() throws SQLException { return ""; }
	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { return empty(); }
	public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }
	public String getSQLKeywords() throws SQLException { return ""; }
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException { return empty(); }
	public String getStringFunctions() throws SQLException { return ""; }
	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { return empty(); }
	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { return empty(); }
	public String getSystemFunctions() throws SQLException { return ""; }
	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { return empty(); }
	public String getTimeDateFunctions() throws SQLException { return ""; }
	public ResultSet getTypeInfo() throws SQLException { return empty(); }
	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { return empty(); }
	public String getURL() throws SQLException { return ""; }
	public String getUserName() throws SQLException { return ""; }
	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException { return empty(); }
	public boolean insertsAreDetected(int type) throws SQLException { return false; }
	public boolean isCatalogAtStart() throws SQLException { return false; }
	public boolean isReadOnly() throws SQLException { return false; }
	public boolean isWrapperFor(Class<?> iface) throws SQLException { return false; }
	public boolean locatorsUpdateCopy() throws SQLException { return false; }
	public boolean nullPlusNonNullIsNull() throws SQLException { return false; }
	public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
	public boolean nullsAreSortedAtStart() throws SQLException { return false; }
	public boolean nullsAreSortedHigh() throws SQLException { return false; }
	public boolean othersDeletesAreVisible(int type) throws SQLException { return false; }
	public boolean othersInsertsAreVisible(int type) throws SQLException { return false; }
	public boolean othersUpdatesAreVisible(int type) throws SQLException { return false; }
	public boolean ownDeletesAreVisible(int type) throws SQLException { return false; }
	public boolean ownInsertsAreVisible(int type) throws SQLException { return false; }
	public boolean ownUpdatesAreVisible(int type) throws SQLException { return false; }
	public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return false; }
	public boolean storesUpperCaseIdentifiers() throws SQLException { return false; }
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
	public boolean supportsANSI92EntryLevelSQL() throws SQLException { return false; }
	public boolean supportsANSI92FullSQL() throws SQLException { return false; }
	public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
	public boolean supportsAlterTableWithAddColumn() throws SQLException { return false; }
	public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
	public boolean supportsBatchUpdates() throws SQLException { return false; }
	public boolean supportsCatalogsInDataManipulation() throws SQLException { return false; }
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
	public boolean supportsCatalogsInProcedureCalls() throws SQLException { return false; }
	public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
	public boolean supportsConvert() throws SQLException { return false; }
	public boolean supportsConvert(int fromType, int toType) throws SQLException { return false; }
	public boolean supportsCoreSQLGrammar() throws SQLException { return false; }
	public boolean supportsCorrelatedSubqueries() throws SQLException { return false; }
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
	public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
	public boolean supportsExpressionsInOrderBy() throws SQLException { return false; }
	public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
	public boolean supportsFullOuterJoins() throws SQLException { return false; }
	public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
	public boolean supportsGroupBy() throws SQLException { return false; }
	public boolean supportsGroupByBeyondSelect() throws SQLException { return false; }
	public boolean supportsGroupByUnrelated() throws SQLException { return false; }
	public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
	public boolean supportsLikeEscapeClause() throws SQLException { return false; }
	public boolean supportsLimitedOuterJoins() throws SQLException { return false; }
	public boolean supportsMinimumSQLGrammar() throws SQLException { return false; }
	public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return false; }
	public boolean supportsMultipleOpenResults() throws SQLException { return false; }
	public boolean supportsMultipleResultSets() throws SQLException { return false; }
	public boolean supportsMultipleTransactions() throws SQLException { return false; }
	public boolean supportsNamedParameters() throws SQLException { return false; }
	public boolean supportsNonNullableColumns() throws SQLException { return false; }
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return false; }
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return false; }
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return false; }
	public boolean supportsOrderByUnrelated() throws SQLException { return false; }
	public boolean supportsOuterJoins() throws SQLException { return false; }
	public boolean supportsPositionedDelete() throws SQLException { return false; }
	public boolean supportsPositionedUpdate() throws SQLException { return false; }
	public boolean supportsResultSetHoldability(int holdability) throws SQLException { return false; }
	public boolean supportsSavepoints() throws SQLException { return false; }
	public boolean supportsSchemasInDataManipulation() throws SQLException { return false; }
	public boolean supportsSchemasInIndexDefinitions() throws SQLException { return false; }
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return false; }
	public boolean supportsSchemasInProcedureCalls() throws SQLException { return false; }
	public boolean supportsSchemasInTableDefinitions() throws SQLException { return false; }
	public boolean supportsSelectForUpdate() throws SQLException { return false; }
	public boolean supportsStatementPooling() throws SQLException { return false; }
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
	public boolean supportsSubqueriesInComparisons() throws SQLException { return false; }
	public boolean supportsSubqueriesInExists() throws SQLException { return false; }
	public boolean supportsSubqueriesInIns() throws SQLException { return false; }
	public boolean supportsSubqueriesInQuantifieds() throws SQLException { return false; }
	public boolean supportsTableCorrelationNames() throws SQLException { return false; }
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException { return false; }
	public boolean supportsTransactions() throws SQLException { return false; }
	public boolean supportsUnion() throws SQLException { return false; }
	public boolean supportsUnionAll() throws SQLException { return false; }
	public boolean updatesAreDetected(int type) throws SQLException { return false; }
	public boolean usesLocalFilePerTable() throws SQLException { return false; }
	public boolean usesLocalFiles() throws SQLException { return false; }
}
