/*
 * Integration tests read rows through the driver from the shared TestServer and check how queries
 * are served. They cover filter columns sent to the API and echoed in the rows, local WHERE, ORDER
 * BY, LIMIT and OFFSET, SQL null logic, paging, value types, and the mapping of API and rate-limit
 * errors to SQLException. One test sets a rate limit on the shared server and restores it in a
 * finally block, so later tests are not affected.
 */
package cdata.jdbc.zohocrm;

import static org.junit.jupiter.api.Assertions.*;

import LanveRen.RateLimitException;
import java.math.BigDecimal;
import java.sql.*;
import java.util.List;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

class ReadDataTest {

	/**
	 * Each CSV row splits on commas into schema, FROM text and column, so the FROM text may carry
	 * a WHERE clause but no comma; each query must return a non-null first value.
	 */
	@ParameterizedTest
	@CsvSource({ "v4,Users,Email", "v4,Roles,Name", "v4,Profiles,Name", "v4,Organizations,CompanyName", "v4,Currencies,Symbol",
			"v4,Territories,Name", "v4,Modules,ApiName", "v4,ContactRoles,Name", "v4,StageHistories,Stage", "v2,Users,Email",
			"v2.1,Fields WHERE ModuleName = 'Leads',ActualValue", "v4,ListFields WHERE ModuleName = 'Deals',ApiName",
			"v4,Layouts WHERE ModuleName = 'Leads',Name", "v4,RecordCount WHERE ModuleName = 'Leads',Count",
			"v4,ModuleAttachedFiles WHERE ModuleName = 'Attachments',FileName", "v4,Leads,Last_Name",
			"v4,CustomFieldHistoryTracking WHERE ModuleName = 'Leads' AND EntityId = '4876876000000621695' AND HistoryName = 'Lead Status' AND FieldName = 'Lead_Status',FieldValue" })
	void selectReadsTheTablesRows(String schema, String table, String column) throws Exception {
		try (Connection c = TestServer.connect("Schema=" + schema)) {
			List<String> values = TestServer.column(c, "SELECT * FROM " + table, column);
			assertFalse(values.isEmpty());
			assertNotNull(values.get(0));
		}
	}

	@Test
	void pipelineAndStageHistoryTakeTheirFilterColumns() throws Exception {
		try (Connection c = TestServer.connect("Schema=v4")) {
			String layout = "4876876000000299561"; // the stand-in's Standard layout of Deals
			// Pipeline needs LayoutId, and without it the API rejects the call, as
			// apiErrorsReachTheUserAsSqlExceptions shows; the filter value is copied into each
			// row.
			ResultSet rs = c.createStatement().executeQuery("SELECT DisplayValue, LayoutId FROM Pipeline WHERE LayoutId = '" + layout + "'");
			assertTrue(rs.next());
			assertEquals(layout, rs.getString("LayoutId"));
			String deal = TestServer.column(c, "SELECT DealId FROM StageHistories", "DealId").get(0);
			List<String> deals = TestServer.column(c, "SELECT DealId FROM StageHistories WHERE DealId = '" + deal + "'", "DealId");
			// More than one history row, all for the filtered deal, shows that the filter was
			// applied.
			assertTrue(deals.size() > 1 && deals.stream().allMatch(deal::equals));
		}
	}

	@Test
	void whereOnAFilterColumnGoesToTheApiAndMirrorsIntoTheRows() throws Exception {
		try (Connection c = TestServer.connect("Schema=v4")) {
			// The Type filter narrows Users to one admin.
			assertEquals(1, TestServer.column(c, "SELECT Email FROM Users WHERE Type = 'AdminUsers'", "Email").size());
			// The ModuleName filter value appears in every row.
			assertTrue(TestServer.column(c, "SELECT ModuleName FROM Fields WHERE ModuleName = 'Leads'", "ModuleName").stream().allMatch("Leads"::equals));
			String tollner = TestServer.column(c, "SELECT Id FROM Leads WHERE Last_Name = 'Tollner'", "Id").get(0);
			// An OR that joins Id with another column still returns both matches, sorted.
			assertEquals(List.of("Marrier", "Tollner"),
					TestServer.column(c, "SELECT Last_Name FROM Leads WHERE Id = '" + tollner + "' OR Last_Name = 'Marrier' ORDER BY Last_Name", "Last_Name"));
		}
	}

	@Test
	void whereOrderByLimitAndOffsetApplyToTheRows() throws Exception {
		try (Connection c = TestServer.connect("Schema=v4")) {
			List<String> all = TestServer.column(c, "SELECT Last_Name FROM Leads ORDER BY Last_Name", "Last_Name");
			// OFFSET 1 skips the first sorted name and LIMIT 2 keeps the next two, which are the
			// elements at indexes 1 and 2.
			assertEquals(all.subList(1, 3), TestServer.column(c, "SELECT Last_Name FROM Leads ORDER BY Last_Name LIMIT 2 OFFSET 1", "Last_Name"));
			assertEquals(List.of(all.get(0)), TestServer.column(c, "SELECT Last_Name FROM Leads WHERE Last_Name = '" + all.get(0) + "'", "Last_Name"));
			// Euro's rate is 0.92, as valuesAreTypedByTheirColumns shows, so in descending order
			// British Pound's rate must be lower than that.
			assertEquals(List.of("Euro", "British Pound"),
					TestServer.column(c, "SELECT Name FROM Currencies WHERE ExchangeRate < 1 ORDER BY ExchangeRate DESC", "Name"));
		}
	}

	@Test
	void aNullColumnIsUnknownUnderNotInNotLikeAndNot() throws Exception {
		try (Connection c = TestServer.connect("Schema=v4")) {
			// Of the seeded leads, Marrier's Interests are Cloud,Security, Tollner's Analytics, the others' NULL.
			for (String where : new String[] { "Interests NOT IN ('Analytics')", "Interests NOT LIKE 'A%'", "NOT Interests LIKE 'A%'",
					"NOT (Interests IN ('Analytics') AND Last_Name <> 'x')" }) {
				// A NULL Interests makes each predicate unknown, and NOT keeps it unknown, so
				// those rows drop out. In the last filter the Analytics row gives NOT(true AND
				// true), which is false; the other non-null row gives NOT(false AND true), which
				// is true; and null rows give NOT(unknown AND true), which stays unknown.
				assertEquals(List.of("Marrier"), TestServer.column(c, "SELECT Last_Name FROM Leads WHERE " + where, "Last_Name"), where);
			}
		}
	}

	@Test
	void pagesAreFollowedByNumberOnV2AndByTokenOnV4() throws Exception {
		for (String schema : new String[] { "v2", "v4" }) {
			try (Connection small = TestServer.connect("Schema=" + schema + ";PageSize=2"); Connection c = TestServer.connect("Schema=" + schema)) {
				// With two rows per page, more than two leads force several page requests.
				List<String> paged = TestServer.column(small, "SELECT Id FROM Leads", "Id");
				assertTrue(paged.size() > 2);
				// On both versions, the paged results must equal the results at the default page
				// size, in the same order.
				assertEquals(TestServer.column(c, "SELECT Id FROM Leads", "Id"), paged);
			}
		}
		SQLException ex = assertThrows(SQLException.class, () -> TestServer.connect("PageSize=201"));
		// Allowed page sizes run from 1 to 200.
		assertEquals("PageSize must be between 1 and 200.", ex.getMessage());
	}

	@Test
	void valuesAreTypedByTheirColumns() throws Exception {
		try (Connection c = TestServer.connect("Schema=v4")) {
			ResultSet rs = c.createStatement().executeQuery("SELECT Name, IsActive, ExchangeRate FROM Currencies WHERE Name = 'Euro'");
			assertTrue(rs.next());
			assertEquals(Boolean.TRUE, rs.getObject("IsActive"));
			// getObject gives a Double, so this compares it with the boxed 0.92.
			assertEquals(0.92, rs.getObject(3));
			// BigDecimal equals also compares scale, so the value must come back as 0.92 with two
			// decimals, not 0.920.
			assertEquals(new BigDecimal("0.92"), rs.getBigDecimal("ExchangeRate"));
			assertEquals(Types.DOUBLE, rs.getMetaData().getColumnType(3));
		}
	}

	@Test
	void apiErrorsReachTheUserAsSqlExceptions() throws Exception {
		SQLException noToken = assertThrows(SQLException.class, () -> DriverManager.getConnection(
				"jdbc:zohocrm:api_domain=http://127.0.0.1:" + TestServer.SERVER.getPort()));
		// A connection with no access token is refused at connect.
		assertTrue(noToken.getMessage().startsWith("You must provide the OAuth access token."));
		try (Connection c = TestServer.connect("Schema=v4")) {
			SQLException module = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT * FROM Layouts WHERE ModuleName = 'Nope'"));
			assertTrue(module.getMessage().contains("INVALID_MODULE"));
			SQLException missing = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT * FROM Pipeline"));
			// Pipeline without its LayoutId filter surfaces the API's validation message.
			assertTrue(missing.getMessage().startsWith("Validation failed : REQUIRED_PARAM_MISSING"));
			// A limit of 0 makes the next request fail with a rate-limit error.
			TestServer.SERVER.setRateLimit(0);
			try {
				SQLException limited = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT * FROM Roles"));
				// The message names the X-RATELIMIT-RESET header.
				assertTrue(limited.getMessage().contains("X-RATELIMIT-RESET"));
				int delay = ((RateLimitException) limited.getCause()).getRetryDelay();
				// The cause carries the retry delay, which is expected to be above 5000 and at
				// most 65000.
				assertTrue(delay > 5000 && delay <= 65000, "delay " + delay);
			} finally {
				// Setting -1 lifts the limit again for the other tests that share the server.
				TestServer.SERVER.setRateLimit(-1);
			}
		}
	}
}
