/*
 * Integration tests read the CRM modules exposed as tables through the shared TestServer. They
 * check how modules are named and listed, which custom views and related lists the connection
 * options add, how module fields become columns, and that reading rows directly or through COQL
 * gives the same results. Several checks compare one connection's answer with another's.
 */
package cdata.jdbc.zohocrm;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.*;
import java.util.List;
import org.junit.jupiter.api.Test;

class ModuleTablesTest {

	/**
	 * Passing null for the types lists tables and views alike.
	 */
	private static List<String> tables(Connection c, String pattern) throws SQLException {
		return TestServer.column(c.getMetaData().getTables(null, null, pattern, null), "TABLE_NAME");
	}

	@Test
	void modulesAreListedByApiNameOrByDisplayName() throws Exception {
		try (Connection api = TestServer.connect("Schema=v4"); Connection display = TestServer.connect("Schema=v4;UseDisplayNames=true")) {
			// API names keep their underscores, as in Price_Books.
			assertTrue(tables(api, "%").containsAll(List.of("Leads", "Price_Books", "Users")));
			// With UseDisplayNames the same module is listed as PriceBooks.
			assertTrue(tables(display, "%").containsAll(List.of("Leads", "PriceBooks")));
			assertEquals("TABLE", TestServer.column(api.getMetaData().getTables(null, null, "Leads", null), "TABLE_TYPE").get(0));
		}
	}

	@Test
	void viewsAreListedWhenAsked() throws Exception {
		try (Connection plain = TestServer.connect("Schema=v4"); Connection views = TestServer.connect("Schema=v4;IncludeCustomViews=true;IncludeRelatedLists=true");
				Connection v2 = TestServer.connect("Schema=v2")) {
			// Without the view options, only one v4 table ends in Details.
			assertEquals(List.of("PriceBookPricingDetails"), tables(plain, "%Details"));
			// The v2 schema adds three product-detail tables of its own.
			assertTrue(tables(v2, "%Details").containsAll(List.of("InvoiceProductDetails", "QuoteProductDetails", "SalesOrderProductDetails")));
			// In LIKE, _ matches any one character, so Leads_% matches any name that starts with
			// Leads followed by at least one more character; even so, the custom view is absent by
			// default.
			assertFalse(tables(plain, "Leads_%").contains("Leads_HotLeads"));
			// %_% matches every name of at least one character, so this only checks that the
			// custom view and the related list both appear once their options are set.
			assertTrue(tables(views, "%_%").containsAll(List.of("Leads_HotLeads", "Accounts_Contacts")));
			List<String> sizes = TestServer.column(views.getMetaData().getColumns(null, null, "Deals_WonDeals", "Account_Name_Id"), "COLUMN_SIZE");
			// A view's lookup column takes its size from the matching field of the module.
			assertEquals(TestServer.column(views.getMetaData().getColumns(null, null, "Deals", "Account_Name_Id"), "COLUMN_SIZE"), sizes);
			// The view exposes fewer columns than its module; Email_Opt_Out is missing.
			assertFalse(TestServer.column(views.getMetaData().getColumns(null, null, "Leads_AllLeads", null), "COLUMN_NAME").contains("Email_Opt_Out"));
		}
	}

	@Test
	void moduleColumnsComeFromTheFieldsWithLookupsSplit() throws Exception {
		try (Connection c = TestServer.connect("Schema=v4")) {
			List<String> columns = TestServer.column(c.getMetaData().getColumns(null, null, "Leads", null), "COLUMN_NAME");
			// The key column comes first.
			assertEquals("Id", columns.get(0));
			// Owner_Id and Owner_Name are the two columns made from the Owner lookup; Converted
			// and Trigger are plain fields.
			assertTrue(columns.containsAll(List.of("Last_Name", "Owner_Id", "Owner_Name", "Converted", "Trigger")));
			assertEquals(List.of("Id"), TestServer.column(c.getMetaData().getPrimaryKeys(null, null, "Leads"), "COLUMN_NAME"));
		}
	}

	@Test
	void selectFromAModuleGivesTheSameRowsWithAndWithoutCoql() throws Exception {
		// The query uses LIKE, IS NOT NULL and a descending sort, so both paths must filter and
		// order the rows alike.
		String sql = "SELECT Last_Name, Company FROM Leads WHERE Last_Name LIKE '%r%' AND Company IS NOT NULL ORDER BY Company DESC";
		try (Connection rest = TestServer.connect("Schema=v4"); Connection coql = TestServer.connect("Schema=v4;UseCOQL=true")) {
			List<String> rows = TestServer.column(rest, sql, "Company");
			// There is more than one row, so the order is really compared.
			assertTrue(rows.size() > 1);
			assertEquals(rows, TestServer.column(coql, sql, "Company"));
			// Under COQL, every owner's last name is filled.
			assertTrue(TestServer.column(coql, "SELECT Owner_LastName FROM Leads", "Owner_LastName").stream().allMatch(n -> n != null && !n.isEmpty()));
		}
	}

	@Test
	void coqlFetchesTheColumnsTheWhereReadsThoughTheSelectListLeavesThemOut() throws Exception {
		try (Connection rest = TestServer.connect("Schema=v4"); Connection coql = TestServer.connect("Schema=v4;UseCOQL=true")) {
			// Each query filters on a column that the select list leaves out, including an OR, a
			// LIKE '%' that matches everything, an IS NULL and a boolean compared with 1; COQL
			// must return the same rows as the plain REST path.
			for (String sql : new String[] { "SELECT Id, Last_Name FROM Leads WHERE Company = 'Commercial Press'", "SELECT Last_Name, City FROM Leads WHERE Email IS NULL",
					"SELECT Last_Name FROM Leads WHERE Last_Name = 'Tollner' AND Description LIKE '%x%'", "SELECT Last_Name FROM Leads WHERE Last_Name = 'Tollner' OR Description LIKE '%x%'",
					"SELECT Last_Name FROM Leads WHERE Last_Name LIKE '%'", "SELECT Last_Name FROM Leads WHERE Email_Opt_Out = 1" }) {
				assertEquals(TestServer.column(rest, sql, "Last_Name"), TestServer.column(coql, sql, "Last_Name"), sql);
			}
			// Pinning the single expected row stops both paths from agreeing on an empty answer.
			assertEquals(List.of("Dilliard"), TestServer.column(coql, "SELECT Last_Name FROM Leads WHERE Company = 'Commercial Press'", "Last_Name"));
		}
	}

	@Test
	void coqlRefusesAWhereOrSortColumnTheTableLacks() throws Exception {
		try (Connection coql = TestServer.connect("Schema=v4;UseCOQL=true"); Statement st = coql.createStatement()) {
			// Owner_Name appears among the Leads columns from getColumns, yet here it is refused
			// like an unknown column; the OR case shows the check covers both branches.
			for (String[] q : new String[][] { { "SELECT Id FROM Leads WHERE Nosuch = 'x'", "Nosuch" }, { "SELECT Id FROM Leads ORDER BY Nosuch", "Nosuch" },
					{ "SELECT Last_Name FROM Leads WHERE Owner_Name = 'Patricia Boyle'", "Owner_Name" }, { "SELECT Id FROM Leads WHERE City = 'Boston' OR Nosuch = 'x'", "Nosuch" } }) {
				// Each query must fail, with a message naming the offending column.
				SQLException e = assertThrows(SQLException.class, () -> st.executeQuery(q[0]), q[0]);
				assertEquals("Column " + q[1] + " does not exist.", e.getMessage());
				// The SQL state is the string 300.
				assertEquals("300", e.getSQLState());
			}
		}
	}

	@Test
	void aRelatedListWithoutAModuleOfItsOwnIsDescribedAndRead() throws Exception {
		try (Connection c = TestServer.connect("Schema=v4;IncludeRelatedLists=true")) {
			// Deals_Stage_History is a related list with no module of its own, and its EntityId
			// column holds the parent deal.
			List<String> columns = TestServer.column(c.getMetaData().getColumns(null, null, "Deals_Stage_History", null), "COLUMN_NAME");
			assertTrue(columns.containsAll(List.of("Stage", "Amount", "Probability", "Closing_Date", "Modified_Time", "EntityId")), columns.toString());
			String deal = TestServer.column(c, "SELECT Id FROM Deals WHERE Deal_Name = 'Zylker plant upgrade'", "Id").get(0);
			// Filtering on EntityId returns that deal's three stages in this order.
			assertEquals(List.of("Qualification", "Needs Analysis", "Proposal/Price Quote"),
					TestServer.column(c, "SELECT Stage, EntityId FROM Deals_Stage_History WHERE EntityId = '" + deal + "'", "Stage"));
		}
	}

	@Test
	void viewsGiveTheirOwnRows() throws Exception {
		try (Connection c = TestServer.connect("Schema=v2;IncludeCustomViews=true;IncludeRelatedLists=true")) {
			List<String> all = TestServer.column(c, "SELECT Last_Name FROM Leads", "Last_Name");
			List<String> hot = TestServer.column(c, "SELECT Last_Name FROM Leads_HotLeads", "Last_Name");
			// The custom view returns a non-empty strict subset of the module's rows.
			assertTrue(!hot.isEmpty() && hot.size() < all.size() && all.containsAll(hot));
			String invoice = TestServer.column(c, "SELECT Id FROM Invoices", "Id").get(0);
			ResultSet rs = c.createStatement().executeQuery("SELECT InvoiceId, ProductName, Quantity FROM InvoiceProductDetails");
			assertTrue(rs.next());
			// The first line item belongs to the first invoice that Invoices returns.
			assertEquals(invoice, rs.getString("InvoiceId"));
			assertNotNull(rs.getString("ProductName"));
			String account = TestServer.column(c, "SELECT Id FROM Accounts WHERE Account_Name = 'Zylker Inc'", "Id").get(0);
			List<String> contacts = TestServer.column(c, "SELECT Account_Name_Id FROM Accounts_Contacts WHERE EntityId = '" + account + "'", "Account_Name_Id");
			// Every row of the Accounts_Contacts related list points back at the account given in
			// EntityId.
			assertTrue(!contacts.isEmpty() && contacts.stream().allMatch(account::equals));
		}
	}
}
