/*
 * Drives the Zoho CRM JDBC driver's writes against the server that TestServer starts, and checks
 * each result in two ways: through SQL, and by reading the server's record lists directly through
 * SERVER.records. The tests cover INSERT, UPDATE and DELETE by Id, UPSERT, bulk inserts from #TEMP
 * tables, and the API's own error codes as they appear in SQLException messages. Every test opens
 * its own connection with a Schema property. The tests share the one server, so records that one
 * test adds stay visible to the others.
 */
package cdata.jdbc.zohocrm;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.*;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class WriteDataTest {

	/**
	 * Reads one field from every live record of the module in the server's memory, bypassing the
	 * driver. Field names are the keys as the store keeps them, such as lowercase "id" rather than
	 * the driver's "Id".
	 */
	private static List<Object> stored(String module, String field) {
		return TestServer.SERVER.records(module).stream().map(r -> r.get(field)).collect(Collectors.toList());
	}

	/**
	 * Expects exactly one affected row and then one generated key, and returns that key's "Id"
	 * column so later statements can address the new record.
	 */
	private static String insert(Statement st, String sql) throws SQLException {
		assertEquals(1, st.executeUpdate(sql));
		ResultSet keys = st.getGeneratedKeys();
		assertTrue(keys.next());
		return keys.getString("Id");
	}

	@Test
	void insertUpdateAndDeleteARecordById() throws Exception {
		try (Connection c = TestServer.connect("Schema=v4"); Statement st = c.createStatement()) {
			String id = insert(st, "INSERT INTO Leads (Last_Name, Company, Annual_Revenue) VALUES ('Writer', 'Ink Ltd', 1200)");
			// Finds the new record on the server side by the lowercase "id" key the store writes,
			// which proves the insert reached the server.
			Map<String, Object> record = TestServer.SERVER.records("Leads").stream().filter(r -> id.equals(r.get("id"))).findFirst().orElseThrow();
			assertEquals("Ink Ltd", record.get("Company"));
			assertEquals(1, st.executeUpdate("UPDATE Leads SET Company = 'Quill Ltd' WHERE Id = '" + id + "'"));
			assertEquals(List.of("Quill Ltd"), TestServer.column(c, "SELECT Company FROM Leads WHERE Id = '" + id + "'", "Company"));
			// Deleting moves the record out of the live list and into the recycle bin. The next
			// two lines check both halves: it is gone from the records, and GETDELETED lists it.
			assertEquals(1, st.executeUpdate("DELETE FROM Leads WHERE Id IN ('" + id + "')"));
			assertFalse(stored("Leads", "id").contains(id));
			assertTrue(TestServer.column(c, "GETDELETED FROM Leads", "Id").contains(id));
		}
	}

	@Test
	void updateAndDeleteNeedTheIds() throws Exception {
		try (Connection c = TestServer.connect("Schema=v4"); Statement st = c.createStatement()) {
			// The WHERE clause filters on Last_Name rather than Id, so the driver has no id to
			// send and must refuse the statement.
			SQLException ex = assertThrows(SQLException.class, () -> st.executeUpdate("UPDATE Leads SET Company = 'x' WHERE Last_Name = 'Tollner'"));
			assertTrue(ex.getMessage().startsWith("UPDATE and DELETE need the Id"));
			// A DELETE with no WHERE clause at all is refused the same way.
			assertThrows(SQLException.class, () -> st.executeUpdate("DELETE FROM Leads"));
		}
	}

	@Test
	void rowsOfATempTableAreInsertedInBodiesOfAHundred() throws Exception {
		try (Connection c = TestServer.connect("Schema=v4"); Statement st = c.createStatement()) {
			// 101 rows is one more than a hundred, so copying them cannot fit in a single body of
			// a hundred.
			for (int i = 0; i < 101; i++) st.executeUpdate("INSERT INTO Contacts#TEMP (Last_Name, Email) VALUES ('Bulk" + i + "', 'bulk" + i + "@x.example')");
			// The count returned must cover all 101 rows, and the next line checks that both the
			// first and the last row arrived.
			assertEquals(101, st.executeUpdate("INSERT INTO Contacts (Last_Name, Email) SELECT Last_Name, Email FROM Contacts#TEMP"));
			assertTrue(stored("Contacts", "Last_Name").containsAll(List.of("Bulk0", "Bulk100")));
			// After it has served as the source of the insert, the temp table reads back empty.
			assertEquals(List.of(), TestServer.column(c, "SELECT * FROM Contacts#TEMP", "Last_Name"));
		}
	}

	@Test
	void upsertUpdatesTheRecordWithTheSameEmail() throws Exception {
		try (Connection c = TestServer.connect("Schema=v4"); Statement st = c.createStatement()) {
			String id = insert(st, "INSERT INTO Leads (Last_Name, Email) VALUES ('Once', 'once@x.example')");
			// The second row carries the same Email as the first, so the upsert changes that
			// record rather than adding one. The list checked next has exactly one entry, with the
			// original id and the new Last_Name.
			assertEquals(1, st.executeUpdate("UPSERT INTO Leads (Last_Name, Email) VALUES ('Twice', 'once@x.example')"));
			assertEquals(List.of(id + " Twice"), TestServer.SERVER.records("Leads").stream().filter(r -> "once@x.example".equals(r.get("Email")))
					.map(r -> r.get("id") + " " + r.get("Last_Name")).collect(Collectors.toList()));
		}
	}

	@Test
	void aRejectedRecordGivesTheApisCodesAndDetails() throws Exception {
		try (Connection c = TestServer.connect("Schema=v4"); Statement st = c.createStatement()) {
			// Last_Name is mandatory for Leads, so a row with only Company is refused. The message
			// starts with "Validation failed : ", then the API's code, then " => " and details
			// that name the missing field.
			SQLException ex = assertThrows(SQLException.class, () -> st.executeUpdate("INSERT INTO Leads (Company) VALUES ('Nameless')"));
			assertTrue(ex.getMessage().startsWith("Validation failed : MANDATORY_NOT_FOUND => "), ex.getMessage());
			assertTrue(ex.getMessage().contains("Last_Name"));
		}
	}

	@Test
	void contactRolesAreWrittenThroughTheirScript() throws Exception {
		// Contact roles are tested under Schema v2.1, while the other tests use v4.
		try (Connection c = TestServer.connect("Schema=v2.1"); Statement st = c.createStatement()) {
			String id = insert(st, "INSERT INTO ContactRoles (Name, SequenceNumber) VALUES ('Champion', 9)");
			assertEquals(1, st.executeUpdate("UPDATE ContactRoles SET Name = 'Sponsor' WHERE Id = '" + id + "'"));
			assertEquals(List.of("Sponsor"), TestServer.column(c, "SELECT Name FROM ContactRoles WHERE Id = '" + id + "'", "Name"));
			assertEquals(1, st.executeUpdate("DELETE FROM ContactRoles WHERE Id = '" + id + "'"));
			assertFalse(TestServer.column(c, "SELECT Id FROM ContactRoles", "Id").contains(id));
			st.executeUpdate("INSERT INTO ContactRoles#TEMP (Name) VALUES ('Influencer')");
			st.executeUpdate("INSERT INTO ContactRoles#TEMP (Name) VALUES ('Purchasing')");
			// "Purchasing" already names one of the contact roles seeded in the store, so the bulk
			// insert is expected to fail with DUPLICATE_DATA in the message.
			SQLException ex = assertThrows(SQLException.class, () -> st.executeUpdate("INSERT INTO ContactRoles (Name) SELECT Name FROM ContactRoles#TEMP"));
			assertTrue(ex.getMessage().contains("DUPLICATE_DATA"), ex.getMessage());
		}
	}

	@Test
	void currenciesAndPipelinesAreWrittenThroughTheirScripts() throws Exception {
		String layout = "4876876000000299561"; // the stand-in's Standard layout of Deals
		try (Connection c = TestServer.connect("Schema=v4"); Statement st = c.createStatement()) {
			// Without ExchangeRate and ISO_Code the currency is refused as missing mandatory data.
			// The next insert adds both and succeeds.
			SQLException ex = assertThrows(SQLException.class, () -> st.executeUpdate("INSERT INTO Currencies (Name, Symbol) VALUES ('Yen', 'Y')"));
			assertTrue(ex.getMessage().startsWith("Validation failed : MANDATORY_NOT_FOUND"), ex.getMessage());
			String yen = insert(st, "INSERT INTO Currencies (Name, Symbol, ExchangeRate, ISO_Code) VALUES ('Yen', 'Y', 150.5, 'JPY')");
			assertEquals(1, st.executeUpdate("UPDATE Currencies SET ExchangeRate = 151 WHERE Id = '" + yen + "'"));
			// ExchangeRate reads back as the string "151".
			assertEquals(List.of("151"), TestServer.column(c, "SELECT ExchangeRate FROM Currencies WHERE Id = '" + yen + "'", "ExchangeRate"));
			// Maps is passed as JSON array text that lists the pipeline's stages, each with its
			// display_value and sequence_number.
			String id = insert(st, "INSERT INTO Pipeline (DisplayValue, Default, LayoutId, Maps) VALUES ('Partner', false, '" + layout
					+ "', '[{\"display_value\":\"Qualification\",\"sequence_number\":1}]')");
			// The store keeps pipelines per layout id, so update, select and delete all name the
			// LayoutId together with the pipeline's Id.
			assertEquals(1, st.executeUpdate("UPDATE Pipeline SET DisplayValue = 'Partners' WHERE Id = '" + id + "' AND LayoutId = '" + layout + "'"));
			assertEquals(List.of("Partners"), TestServer.column(c, "SELECT DisplayValue FROM Pipeline WHERE LayoutId = '" + layout + "' AND Id = '" + id + "'", "DisplayValue"));
			assertEquals(1, st.executeUpdate("DELETE FROM Pipeline WHERE Id = '" + id + "' AND LayoutId = '" + layout + "'"));
		}
	}
}
