/*
 * Integration tests open connections through DriverManager against the shared TestServer and check
 * the JDBC metadata the driver reports. They cover how connection URLs are parsed, which tables
 * and procedures are listed, and the columns, keys, indexes and procedure parameters that come
 * from the table scripts. Most checks compare lists of one named column gathered by
 * TestServer.column.
 */
package cdata.jdbc.zohocrm;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.*;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class DriverMetadataTest {

	@Test
	void urlPairsAndPropertiesBecomeConnectionProperties() throws Exception {
		Properties info = new Properties();
		info.setProperty("token", "t");
		// The name=value pairs after the prefix are split on semicolons and merged with the
		// Properties, which supply the token; api_domain sends requests to the test server.
		try (Connection c = DriverManager.getConnection("jdbc:zohocrm:Schema=v2.1;api_domain=http://127.0.0.1:" + TestServer.SERVER.getPort(), info)) {
			assertTrue(c instanceof ZohoCRMConnection);
			// The reported product version is the Schema value.
			assertEquals("v2.1", c.getMetaData().getDatabaseProductVersion());
		}
		// connect returns null for a URL with another prefix, as JDBC requires, so that
		// DriverManager can try its other drivers.
		assertNull(new ZohoCRMDriver().connect("jdbc:other:x", info));
		// A pair without = is rejected.
		assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:zohocrm:Schema"));
		// Both an unknown version and a bare name fail with the same message, which lists v2, v2.1
		// and v4.
		for (String schema : new String[] { "v9", "ZohoCRM" }) {
			SQLException ex = assertThrows(SQLException.class, () -> TestServer.connect("Schema=" + schema));
			assertEquals("The Schema " + schema + " is not supported: use v2, v2.1 or v4.", ex.getMessage());
		}
	}

	@Test
	void getTablesListsTheVersionsBuiltInTablesButNoHiddenOrSystemOnes() throws Exception {
		try (Connection c = TestServer.connect("Schema=v2")) {
			List<String> views = TestServer.column(c.getMetaData().getTables(null, null, "%", new String[] { "VIEW" }), "TABLE_NAME");
			List<String> tables = TestServer.column(c.getMetaData().getTables(null, null, "Co%", new String[] { "TABLE" }), "TABLE_NAME");
			assertTrue(views.contains("Users") && views.contains("Fields"));
			// The TABLE type with the pattern Co% gives exactly these two names, in name order, so
			// views such as Users stay out.
			assertEquals(List.of("ContactRoles", "Contacts"), tables);
			List<String> all = TestServer.column(c.getMetaData().getTables(null, null, null, null), "TABLE_NAME");
			// A null pattern and null types list everything, yet Pipeline and the sys tables are
			// absent; Pipeline can still be queried by name in ReadDataTest.
			assertFalse(all.contains("Pipeline") || all.contains("sys_extensionColumns") || all.contains("Sys_Data"));
		}
	}

	@Test
	void getColumnsAndPrimaryKeysComeFromTheScripts() throws Exception {
		try (Connection c = TestServer.connect("Schema=v4")) {
			ResultSet rs = c.getMetaData().getColumns(null, null, "Currencies", "ExchangeRate");
			assertTrue(rs.next());
			// The type, remark, size and the key and read-only flags all come from the v4
			// Currencies script.
			assertEquals(Types.DOUBLE, rs.getInt("DATA_TYPE"));
			assertEquals("Represents the exchange rate of the currency.", rs.getString("REMARKS"));
			rs = c.getMetaData().getColumns(null, null, "Currencies", "Id");
			assertTrue(rs.next());
			assertEquals(255, rs.getInt("COLUMN_SIZE"));
			// IS_KEY and IS_READONLY are extra result columns beyond the standard getColumns set.
			assertTrue(rs.getBoolean("IS_KEY") && rs.getBoolean("IS_READONLY"));
			// Pipeline has a two-column key, listed as Id then LayoutId.
			assertEquals(List.of("Id", "LayoutId"), TestServer.column(c.getMetaData().getPrimaryKeys(null, null, "Pipeline"), "COLUMN_NAME"));
			List<String> listFields = TestServer.column(c.getMetaData().getColumns(null, null, "ListFields", null), "COLUMN_NAME");
			// Sortable must appear exactly once, so its first and last index must match.
			assertTrue(listFields.contains("Subform") && listFields.indexOf("Sortable") == listFields.lastIndexOf("Sortable"), listFields.toString());
			// Whether or not only unique indexes are requested, the one row is the primary key on
			// Id, so the unique flag changes nothing here.
			for (boolean unique : new boolean[] { false, true }) {
				rs = c.getMetaData().getIndexInfo(null, null, "Leads", unique, true);
				assertTrue(rs.next());
				assertEquals("PrimaryKey Id 1 A false", rs.getString("INDEX_NAME") + " " + rs.getString("COLUMN_NAME") + " " + rs.getInt("ORDINAL_POSITION")
						+ " " + rs.getString("ASC_OR_DESC") + " " + rs.getBoolean("NON_UNIQUE"));
				assertFalse(rs.next());
			}
		}
	}

	@Test
	void proceduresListTheirInputsAndOutputsButNotTheHiddenOnes() throws Exception {
		try (Connection c = TestServer.connect("Schema=v4")) {
			List<String> names = TestServer.column(c.getMetaData().getProcedures(null, null, null), "PROCEDURE_NAME");
			assertTrue(names.contains("ConvertLead") && names.contains("CreateSchema"));
			// SYS_ACTIVATELICENSE is hidden from the list, though ProcedureTest can still EXEC it.
			assertFalse(names.contains("SYS_ACTIVATELICENSE"));
			ResultSet rs = c.getMetaData().getProcedureColumns(null, null, "GetOAuthAuthorizationURL", null);
			List<String> cols = new ArrayList<>();
			while (rs.next()) cols.add(rs.getString("COLUMN_NAME") + "/" + rs.getInt("COLUMN_TYPE"));
			// In DatabaseMetaData, COLUMN_TYPE 1 marks an input parameter and 3 a result column,
			// so the three inputs come first and URL is the output.
			assertEquals(List.of("CallbackUrl/1", "Scope/1", "State/1", "URL/3"), cols);
		}
	}

	@Test
	void aProcedureWithoutARequiredInputSaysWhich() throws Exception {
		try (Connection c = TestServer.connect("Schema=v4"); Statement st = c.createStatement()) {
			SQLException ex = assertThrows(SQLException.class,
					() -> st.executeQuery("EXEC LinkRelatedRecords Module = 'Leads', RecordId = '1', RelatedModule = 'Campaigns'"));
			// The message names both the missing input and its procedure.
			assertEquals("The input RelatedRecordsAggregate of LinkRelatedRecords is required.", ex.getMessage());
			// Prepared statements are refused outright, even for a constant query.
			assertThrows(SQLFeatureNotSupportedException.class, () -> c.prepareStatement("SELECT 1"));
		}
	}
}
