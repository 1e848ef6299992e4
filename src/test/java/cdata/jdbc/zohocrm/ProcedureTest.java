/*
 * Integration tests run the driver's stored procedures with EXEC against the shared TestServer.
 * They check the results both in the returned rows and in the server's own records: the OAuth code
 * and token flow, linking related records, file attachments, lead conversion, pipeline transfer,
 * schema generation, clearing the metadata cache, licence refusal and required inputs. Helpers
 * find seed records by field value, run a procedure and position on its first row, and query the
 * server over plain HTTP to see what it now holds.
 */
package cdata.jdbc.zohocrm;

import static org.junit.jupiter.api.Assertions.*;

import LanveRen.DriverConnection;
import LanveRen.QueryEngine;
import LanveRen.ScriptElement;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.*;
import java.util.Base64;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcedureTest {

	/**
	 * This is the root URL of the test server, used both as accounts_url for OAuth and to read
	 * related lists over HTTP.
	 */
	private static final String BASE = "http://127.0.0.1:" + TestServer.SERVER.getPort();

	@TempDir
	Path dir;

	private static Connection connect() throws SQLException {
		// The client id and secret feed the OAuth procedures, and accounts_url sends their token
		// requests to the test server.
		return TestServer.connect("OAuthClientId=cid;OAuthClientSecret=secret;accounts_url=" + BASE);
	}

	/** The first row of a procedure's result set. */
	private static ResultSet exec(Statement st, String sql) throws SQLException {
		ResultSet rs = st.executeQuery(sql);
		// Checks the procedure's result-set type and that at least one row exists, then leaves the
		// cursor on the first row for the getString calls.
		assertInstanceOf(ZohoCRMSPResultSet.class, rs);
		assertTrue(rs.next());
		return rs;
	}

	private static String id(String module, String field, String value) {
		// Reads the server's seed records directly, not through the driver; orElseThrow fails with
		// NoSuchElementException when no record has the value.
		return TestServer.SERVER.records(module).stream().filter(r -> value.equals(r.get(field))).findFirst().orElseThrow().get("id").toString();
	}

	/** A GET of the stand-in, as a browser or a client of the API would send it. */
	private static String get(String url) throws Exception {
		// The Authorization header carries a fixed token that the test server accepts for these
		// reads.
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Authorization", "Zoho-oauthtoken test").build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void authorizationUrlThenTokenGrantAndRefresh() throws Exception {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			String url = exec(st, "EXEC GetOAuthAuthorizationURL CallbackUrl = 'http://localhost/cb', Scope = 'ZohoCRM.modules.ALL', State = 's1'").getString("URL");
			// The parameters come in this fixed order, and the callback is percent-encoded, with :
			// as %3A and / as %2F.
			assertEquals(BASE + "/oauth/v2/auth?client_id=cid&state=s1&scope=ZohoCRM.modules.ALL&response_type=code"
					+ "&redirect_uri=http%3A%2F%2Flocalhost%2Fcb&access_type=offline&prompt=consent", url);
			// The page at that URL carries the grant; the regex keeps the text after code= up to
			// the next whitespace.
			String code = get(url).replaceAll("(?s).*code=(\\S+).*", "$1");
			ResultSet token = exec(st, "EXEC GetOAuthAccessToken Verifier = '" + code + "', CallbackUrl = 'http://localhost/cb'");
			String access = token.getString("OAuthAccessToken"), refresh = token.getString("OAuthRefreshToken");
			assertNotNull(access);
			assertEquals("3600", token.getString("ExpiresIn"));
			// Refreshing gives a new access token but keeps the same refresh token.
			ResultSet renewed = exec(st, "EXEC RefreshOAuthAccessToken OAuthRefreshToken = '" + refresh + "'");
			assertNotEquals(access, renewed.getString("OAuthAccessToken"));
			assertEquals(refresh, renewed.getString("OAuthRefreshToken"));
			SQLException ex = assertThrows(SQLException.class, () -> st.executeQuery("EXEC RefreshOAuthAccessToken OAuthRefreshToken = 'unknown'"));
			// An unknown refresh token surfaces the server's invalid_code error as an
			// SQLException.
			assertTrue(ex.getMessage().contains("invalid_code"), ex.getMessage());
		}
	}

	@Test
	void linkDelinkAndReadBackTheRelatedList() throws Exception {
		String campaign = id("Campaigns", "Campaign_Name", "Trade Show Berlin"), related = BASE + "/crm/v4/Campaigns/" + campaign + "/Leads";
		String simon = id("Leads", "Last_Name", "Morasca"), sage = id("Leads", "Last_Name", "Wieser"), leota = id("Leads", "Last_Name", "Dilliard");
		String mitsue = id("Leads", "Last_Name", "Tollner"), target = "Module = 'Campaigns', RecordId = '" + campaign + "', RelatedModule = 'Leads'";
		try (Connection c = connect(); Statement st = c.createStatement()) {
			// Rows inserted into the #TEMP table collect related records, which the next call
			// receives by naming that table as RelatedRecordsAggregate.
			st.execute("INSERT INTO RelatedRecords#TEMP (RelatedRecordId, MemberStatus) VALUES ('" + simon + "', 'Invited')");
			st.execute("INSERT INTO RelatedRecords#TEMP (RelatedRecordId, MemberStatus) VALUES ('" + sage + "', 'Sent')");
			// One status row comes back for each linked record, two here.
			assertEquals(List.of("success", "success"),
					TestServer.column(st.executeQuery("EXEC LinkRelatedRecords " + target + ", RelatedRecordsAggregate = 'RelatedRecords#TEMP'"), "status"));
			// The aggregate can also be given as a JSON array of rows.
			exec(st, "EXEC LinkRelatedRecords " + target + ", RelatedRecordsAggregate = '[{\"RelatedRecordId\":\"" + mitsue + "\"}]'");
			// It can also be given as numbered inputs, where #1 ties RelatedRecordId to its
			// MemberStatus.
			exec(st, "EXEC LinkRelatedRecords " + target + ", RelatedRecordId#1 = '" + leota + "', MemberStatus#1 = 'Invited'");
			// The related list is read from the server over HTTP, outside the driver.
			assertTrue(get(related).contains(simon));
			assertEquals("success", exec(st, "EXEC DelinkRelatedRecords " + target + ", RelatedRecordId = '" + simon + "'").getString("status"));
			String body = get(related);
			assertFalse(body.contains(simon));
			// The three remaining records stay linked, and the MemberStatus given at insert
			// arrives as the API field Member_Status.
			assertTrue(body.contains(sage) && body.contains(mitsue) && body.contains(leota) && body.contains("\"Member_Status\":\"Sent\""), body);
		}
	}

	@Test
	void uploadDownloadAndDeleteAFile() throws Exception {
		String account = id("Accounts", "Account_Name", "Acme Retail"), record = "ModuleName = 'Accounts', RecordID = '" + account + "'";
		// A non-ASCII letter and a CRLF check that the bytes pass through unchanged in both
		// directions.
		byte[] data = "brochure \u00e9\r\n".getBytes("UTF-8");
		Path file = Files.write(dir.resolve("brochure.txt"), data);
		try (Connection c = connect(); ZohoCRMStatement st = c.createStatement().unwrap(ZohoCRMStatement.class)) {
			// The first upload reads the file at the given path.
			String fromFile = exec(st, "EXEC UploadFile " + record + ", UploadFile = '" + file + "'").getString("ID");
			// The second upload takes its bytes from a stream attached as Content, with FileName
			// supplying the name.
			st.setAttachment("Content", new ByteArrayInputStream(data));
			ResultSet up = exec(st, "EXEC UploadFile " + record + ", FileName = 'notes.txt'");
			assertEquals("success", up.getString("Status"));
			String fromStream = up.getString("ID");
			// With no attachment set, DownloadFile returns the file Base64-encoded in Content.
			assertArrayEquals(data, Base64.getDecoder().decode(exec(st, "EXEC DownloadFile " + record + ", AttachmentID = '" + fromFile + "'").getString("Content")));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// With an OutputStream attached as FileStream, the bytes are written to it and the row
			// only reports Success.
			st.setAttachment("FileStream", out);
			assertEquals("true", exec(st, "EXEC DownloadFile " + record + ", AttachmentID = '" + fromStream + "'").getString("Success"));
			assertArrayEquals(data, out.toByteArray());
			assertEquals("success", exec(st, "EXEC DeleteFile " + record + ", AttachmentID = '" + fromFile + "'").getString("Status"));
			// After DeleteFile the attachment is gone from the server's records.
			assertTrue(TestServer.SERVER.records("Attachments").stream().noneMatch(a -> fromFile.equals(a.get("id"))));
		}
	}

	@Test
	void convertLeadMakesAContact() throws Exception {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			ResultSet rs = exec(st, "EXEC ConvertLead LeadId = '" + id("Leads", "Last_Name", "Paprocki")
					+ "', DealName = 'Defunct renewal', Pipeline = 'Standard', Stage = 'Qualification', Amount = '1000'");
			// The row gives the ids of the new contact, deal and account.
			String contact = rs.getString("Contacts"), deal = rs.getString("Deals");
			assertEquals("Paprocki", TestServer.SERVER.records("Contacts").stream().filter(r -> r.get("id").equals(contact)).findFirst().orElseThrow().get("Last_Name"));
			assertNotNull(rs.getString("Accounts"));
			// The Amount, passed as the text 1000, is stored as a number.
			assertEquals(1000, ((Number) TestServer.SERVER.records("Deals").stream().filter(r -> r.get("id").equals(deal)).findFirst().orElseThrow().get("Amount")).intValue());
		}
	}

	@Test
	void transferAndDeletePipeline() throws Exception {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			String layout = "4876876000000299561", where = " FROM Pipeline WHERE LayoutId = '" + layout + "'"; // the stand-in's layout of Deals
			List<String> ids = TestServer.column(c, "SELECT Id" + where + " ORDER BY DisplayValue", "Id"); // Enterprise, Standard
			// Moves the deals from the first pipeline to the second, then deletes the first.
			exec(st, "EXEC TransferAndDeletePipeline FromId = '" + ids.get(0) + "', ToId = '" + ids.get(1) + "', LayoutId = '" + layout + "'");
			assertEquals(List.of("Standard"), TestServer.column(c, "SELECT DisplayValue" + where, "DisplayValue"));
			// A deal on that layout now carries the surviving pipeline.
			assertEquals("Standard", TestServer.SERVER.records("Deals").stream().filter(d -> "Nordic analytics suite".equals(d.get("Deal_Name"))).findFirst().orElseThrow().get("Pipeline"));
		}
	}

	@Test
	void createSchemaWritesTheTablesScript() throws Exception {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			ResultSet rs = exec(st, "EXEC CreateSchema TableName = 'Users'");
			assertEquals("Success", rs.getString("Result"));
			String script = rs.getString("FileData");
			// The script marks Id as the string key and declares a Type input.
			assertTrue(script.contains("<attr name=\"Id\" xs:type=\"string\" key=\"true\"") && script.contains("<input name=\"Type\""), script);
			// The GET script calls the select operation, and the newline and indentation must
			// match exactly.
			assertTrue(script.contains("<rsb:script method=\"GET\">\n    <rsb:call op=\"zohocrmadoSelect\">"), script);
			// Any exception from parsing fails the test.
			ScriptElement.parse(script);
			Path file = dir.resolve("Leads.rsd");
			// Given a FileName, the script goes to that file and FileData comes back null.
			assertNull(exec(st, "EXEC CreateSchema TableName = 'Leads', FileName = '" + file + "'").getString("FileData"));
			assertTrue(Files.readString(file).contains("name=\"Last_Name\""));
		}
	}

	@Test
	void clearMetadataCacheDropsTheCachedColumns() throws Exception {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			QueryEngine engine = c.unwrap(DriverConnection.class).getQueryEngine();
			List<?> columns = engine.getColumns("Leads");
			// The second call returns the same list instance, so columns are cached per table.
			assertSame(columns, engine.getColumns("Leads"));
			st.execute("EXEC SYS_CLEARMETADATACACHE Name = 'Leads'");
			// Once the cache entry for Leads is cleared, the next call builds a new list.
			assertNotSame(columns, engine.getColumns("Leads"));
		}
	}

	@Test
	void licenceProceduresAreRefused() throws Exception {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			for (String sql : new String[] { "EXEC SYS_ACTIVATELICENSE ProductKey = 'AAAA-BBBB', FileLocation = 'x.lic'",
					"EXEC SYS_INSTALLTRIALLICENSE Name = 'Ann', Email = 'ann@example.com', FileLocation = 'x.lic'" }) {
				SQLException ex = assertThrows(SQLException.class, () -> st.execute(sql));
				// Both licence procedures fail with a message that starts the same way.
				assertTrue(ex.getMessage().startsWith("The licence server refused"), ex.getMessage());
			}
		}
	}

	@Test
	void aMissingRequiredInputFails() throws Exception {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			SQLException ex = assertThrows(SQLException.class, () -> st.execute("EXEC ConvertLead DealName = 'x', Pipeline = 'Standard'"));
			// LeadId is named as the missing input.
			assertEquals("The input LeadId of ConvertLead is required.", ex.getMessage());
		}
	}
}
