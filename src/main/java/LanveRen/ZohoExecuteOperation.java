package LanveRen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The op zohocrmadoExecuteOperation: runs the procedure that the script's operation setting
 * names, with the procedure's inputs as its settings, and writes the procedure's output rows.
 * The OAuth procedures ask the accounts server: the AccountsServer input, else the accounts_url
 * connection property, else https://accounts.zoho.com; the client is OAuthClientId and
 * OAuthClientSecret.
 */
public class ZohoExecuteOperation extends CrmQueryDriver implements ColumnProvider
{
	@Override
	public String getName() {
		return "zohocrmadoExecuteOperation";
	}

	@Override
	public void execute(MetaDataRequest req) throws CrmException {
		configure(req);
		String operation = StringUtils.valueOrDefault(settings.get("operation"), "");
		switch (operation.toLowerCase()) {
			case "getoauthauthorizationurl":
				settings.put("callback_url", settings.get("CallbackUrl"));
				settings.put("client_id", settings.get("OAuthClientId"));
				settings.put("grant_type", StringUtils.valueOrDefault(settings.get("grant_type"), "code"));
				settings.put("authorize_url", StringUtils.valueOrDefault(settings.get("authorize_url"), accountsServer() + "/oauth/v2/auth"));
				new OAuthAuthorizeUrlBuilder().execute(req);
				break;
			case "getoauthaccesstoken":
				if (StringUtils.isEmpty(settings.get("Verifier"))) {
					throw new CrmException("300", "GetOAuthAccessToken needs the Verifier: the code that the URL of GetOAuthAuthorizationURL gives after consent.");
				}
				grantToken("authorization_code", "code", settings.get("Verifier"), "redirect_uri", settings.get("CallbackUrl"));
				break;
			case "refreshoauthaccesstoken":
				grantToken("refresh_token", "refresh_token", settings.get("OAuthRefreshToken"));
				break;
			case "linkrelatedrecords":
				// Without an aggregate, the RelatedRecordId#n and MemberStatus#n inputs are its one row.
				if (StringUtils.isEmpty(settings.get("RelatedRecordsAggregate"))) settings.put("RelatedRecordsAggregate", partsAsJson("RelatedRecordId", "MemberStatus"));
				new RelatedRecordsUpdate().execute(req);
				break;
			case "delinkrelatedrecords":
				callApi("delete", moduleUrl + settings.get("Module") + "/" + settings.get("RecordId") + "/" + settings.get("RelatedModule")
						+ "?ids=" + StringUtils.urlEncode(settings.get("RelatedRecordId")), null, "/json/data", this::writeRow);
				break;
			case "uploadfile":
				uploadFile();
				break;
			case "downloadfile":
				downloadFile();
				break;
			case "deletefile":
				callApi("delete", attachmentUrl(), null, "/json/data", row -> {
					writer.setValue("Message", row.get("message"));
					writer.setValue("Status", row.get("status"));
					writer.nextRow();
				});
				break;
			case "convertlead":
				convertLead();
				break;
			case "transferanddeletepipeline": {
				JsonBuilder json = new JsonBuilder();
				json.put("/json/transfer_pipeline[0]/pipeline/from", settings.get("FromId"), ValueType.STRING);
				json.put("/json/transfer_pipeline[0]/pipeline/to", settings.get("ToId"), ValueType.STRING);
				if (!StringUtils.isEmpty(settings.get("Stages"))) json.put("/json/transfer_pipeline[0]/stages", settings.get("Stages"), ValueType.ARRAY);
				callApi("post", settingsUrl + "pipeline/actions/transfer?layout_id=" + StringUtils.urlEncode(settings.get("LayoutId")), json.toString(),
						"/json/transfer_pipeline", this::writeRow);
				break;
			}
			default:
				throw new CrmException("300", "The operation " + operation + " is not supported.");
		}
	}

	private String accountsServer() {
		return StringUtils.valueOrDefault(settings.get("AccountsServer"), StringUtils.valueOrDefault(settings.get("accounts_url"), "https://accounts.zoho.com"));
	}

	/** Posts a token grant to the accounts server as form fields, with the client's, and writes the tokens; an error answer is raised. */
	private void grantToken(String grantType, String... fields) throws CrmException {
		StringBuilder form = new StringBuilder("grant_type=" + grantType);
		String[] all = { "client_id", settings.get("OAuthClientId"), "client_secret", settings.get("OAuthClientSecret") };
		for (String[] pairs : new String[][] { all, fields }) {
			for (int i = 0; i < pairs.length; i += 2) {
				if (!StringUtils.isEmpty(pairs[i + 1])) form.append('&').append(pairs[i]).append('=').append(StringUtils.urlEncode(pairs[i + 1]));
			}
		}
		HttpRequest http = new HttpRequest(connection, settings);
		http.setAddress(accountsServer() + "/oauth/v2/token");
		http.setAccept("application/json");
		http.getHeaders().put("Content-Type", "application/x-www-form-urlencoded");
		HttpCall call = new HttpCall(http);
		call.setBody(form.toString());
		JsonResultParser parser = new JsonResultParser(null);
		parser.parse(new ByteSink().transfer(call, "token"), "/json");
		ConfigBag token = parser.getResponses().get(0);
		if (!StringUtils.isEmpty(token.get("error"))) throw new CrmException("401", "The accounts server refused the token request: " + token.get("error"));
		writer.setValue("OAuthAccessToken", token.get("access_token"));
		// A refresh grant keeps the refresh token it was given.
		writer.setValue("OAuthRefreshToken", StringUtils.valueOrDefault(token.get("refresh_token"), settings.get("OAuthRefreshToken")));
		writer.setValue("ExpiresIn", token.get("expires_in"));
		writer.nextRow();
	}

	/** The inputs whose names start with the prefixes (RelatedRecordId, RelatedRecordId#2, ...) as one JSON object. */
	private String partsAsJson(String... prefixes) {
		StringBuilder json = new StringBuilder("{");
		for (String prefix : prefixes) {
			for (String key : settings.findKeys(prefix + "*")) {
				if (json.length() > 1) json.append(',');
				JsonBuilder.quote(json, key);
				json.append(':');
				JsonBuilder.quote(json, StringUtils.valueOrDefault(settings.get(key), ""));
			}
		}
		return json.append('}').toString();
	}

	/** Writes an API row as it is: code, message, status and the details. */
	private void writeRow(ConfigBag row) throws CrmException {
		for (String key : row.keys()) writer.setValue(key, row.get(key));
		writer.nextRow();
	}

	private String attachmentUrl() {
		return moduleUrl + settings.get("ModuleName") + "/" + settings.get("RecordID") + "/Attachments/" + settings.get("AttachmentID");
	}

	/** Attaches the AttachmentURL, or uploads the Content stream (named FileName) or the file at UploadFile. */
	private void uploadFile() throws CrmException {
		String url = moduleUrl + settings.get("ModuleName") + "/" + settings.get("RecordID") + ("photo".equalsIgnoreCase(settings.get("UploadType")) ? "/photo" : "/Attachments");
		List<ConfigBag> rows = new ArrayList<>();
		if (!StringUtils.isEmpty(settings.get("AttachmentURL"))) {
			callApi("post", url + "?attachmentUrl=" + StringUtils.urlEncode(settings.get("AttachmentURL")), null, "/json/data", rows::add);
		} else {
			String name = writer.getAttachment("stream:Content") != null ? StringUtils.valueOrDefault(settings.get("FileName"), "attachment") : settings.get("UploadFile");
			if (StringUtils.isEmpty(name)) throw new CrmException("300", "UploadFile needs an UploadFile path, a Content stream or an AttachmentURL.");
			JsonResultParser parser = new JsonResultParser(null);
			parser.parse(new ZohoApiClient().uploadFile(writer, url, name), "/json/data");
			rows = parser.getResponses();
		}
		for (ConfigBag row : rows) {
			writer.setValue("ID", row.get("details_id"));
			writer.setValue("Created_Time", row.get("details_Created_Time"));
			writer.setValue("Modified_Time", row.get("details_Modified_Time"));
			writer.setValue("Created_By", StringUtils.valueOrDefault(row.get("details_Created_By_name"), row.get("details_Created_By")));
			writer.setValue("Modified_By", StringUtils.valueOrDefault(row.get("details_Modified_By_name"), row.get("details_Modified_By")));
			writer.setValue("Status", row.get("status"));
			writer.nextRow();
		}
	}

	/** Writes the attachment to the FileStream attachment when given (ZohoApiClient sends it there), else to DownloadPath, else returns it base64 as Content. */
	private void downloadFile() throws CrmException {
		byte[] data = new ZohoApiClient().fetchBytes(writer, attachmentUrl());
		String path = settings.get("DownloadPath");
		boolean streamed = writer.getAttachment("stream:FileStream") != null;
		try {
			if (!streamed && !StringUtils.isEmpty(path)) Files.write(Path.of(path), data);
		} catch (IOException ex) {
			throw new WrappedException(ex);
		}
		writer.setValue("Success", "true");
		if (!streamed && StringUtils.isEmpty(path)) writer.setValue("Content", Base64.getEncoder().encodeToString(data));
		writer.nextRow();
	}

	/** Converts the lead into a contact and an account (the given ones, or new ones) and a deal. */
	private void convertLead() throws CrmException {
		// v4 takes a lookup as {"id": ...}, the older versions as the id alone.
		String ref = "v4".equalsIgnoreCase(settings.get("Schema")) ? "/id" : "";
		String[][] values = {
			{ "overwrite", "Overwrite" }, { "notify_lead_owner", "NotifyLeaderOwner" }, { "notify_new_entity_owner", "NotifyNewEntityOwner" },
			{ "Accounts" + ref, "AccountId" }, { "Contacts" + ref, "ContactId" }, { "assign_to" + ref, "UserId" },
			{ "Deals/Deal_Name", "DealName" }, { "Deals/Closing_Date", "ClosingDate" }, { "Deals/Stage", "Stage" }, { "Deals/Amount", "Amount" },
			{ "Deals/Pipeline", "Pipeline" }, { "Deals/Campaign_Source" + ref, "CampaignSource" } };
		JsonBuilder json = new JsonBuilder();
		for (String[] v : values) {
			String value = settings.get(v[1]);
			int type = v[0].startsWith("notify") || v[0].equals("overwrite") ? ValueType.BOOLEAN : v[1].equals("Amount") ? ValueType.NUMBER : ValueType.STRING;
			if (!StringUtils.isEmpty(value)) json.put("/json/data[0]/" + v[0], value, type);
		}
		callApi("post", moduleUrl + "Leads/" + settings.get("LeadId") + "/actions/convert", json.toString(), "/json/data", row -> {
			for (String name : new String[] { "Contacts", "Deals", "Accounts" }) writer.setValue(name, row.get(name));
			writer.nextRow();
		});
	}
}
