/*
 * Keeps a whole Zoho CRM organisation in memory and rebuilds it from the same fixed sample data
 * each time a store is constructed, so nothing persists across restarts, unlike the service.
 * Seeding uses its own clock and an id counter, so every new store produces the same ids and
 * timestamps. Writes are validated in this class itself, and every change is attributed to the
 * first seeded user.
 */
package zohostub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Part of the stand-in for the Zoho CRM REST API: the in-memory organisation it serves. It holds the
 * modules (fields, custom views, related lists, layouts, records, recycle bin), users, roles,
 * profiles, territories, org, currencies, contact roles, Deals pipelines, stage history, record
 * links and attachment files, seeded with a little sample data, and validates
 * and stores records as the API does: mandatory fields, data types, lookups and computed totals.
 */
final class CrmStore {

	/** A module: its metadata maps as the settings endpoints answer them, and its live records. */
	static final class Module {
		final String api, singular, plural, flags, id;
		final List<Map<String, Object>> fields = new ArrayList<>(), records = new ArrayList<>(), deleted = new ArrayList<>(),
				views = new ArrayList<>(), related = new ArrayList<>(), layouts = new ArrayList<>();
		String nameField;

		Module(String[] spec, String id) {
			api = spec[0];
			singular = spec[1];
			plural = spec[2];
			flags = spec[3];
			this.id = id;
		}

		Map<String, Object> field(String name) {
			for (Map<String, Object> f : fields)
				if (name.equalsIgnoreCase((String) f.get("api_name"))) return f;
			return null;
		}

		/** c creatable, e editable, d deletable, v viewable, k convertable. */
		boolean can(char flag) {
			return flags.indexOf(flag) >= 0;
		}
	}

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
	private static final String[] COMMON = { "Owner:ownerlookup", "Created_By:ownerlookup!", "Modified_By:ownerlookup!",
			"Created_Time:datetime!", "Modified_Time:datetime!" };
	private static final String SOURCES = "=Web|Cold Call|Advertisement|Partner|Trade Show";
	private static final String INDUSTRIES = "=Software|Manufacturing|Retail|Finance";
	private static final String[] TOTALS = { "Product_Details:subform", "Sub_Total:currency!", "Discount:currency", "Tax:currency",
			"Adjustment:currency", "Grand_Total:currency!" };
	/**
	 * api name, singular, plural, flags, related lists ("Module:lookup field" or "Module" for a
	 * many-to-many link), then fields as "Name:data_type" with * mandatory, ! read-only, >Module the
	 * lookup target and =a|b the pick list. Full_Name, else the first field, names a record.
	 */
	private static final String[][] MODULES = {
		{ "Leads", "Lead", "Leads", "cedvk", "Notes:Parent_Id,Attachments:Parent_Id,Tasks:Who_Id,Calls:Who_Id,Events:Who_Id,Campaigns,Products",
			"First_Name:text", "Last_Name:text*", "Full_Name:text!", "Email:email", "Phone:phone", "Mobile:phone", "Company:text",
			"Designation:text", "Lead_Source:picklist" + SOURCES, "Lead_Status:picklist=Not Contacted|Contacted|Qualified|Lost Lead",
			"Rating:picklist=Hot|Warm|Cold", "Industry:picklist" + INDUSTRIES, "Annual_Revenue:currency", "No_of_Employees:integer",
			"Website:website", "City:text", "Country:text", "Interests:multiselectpicklist=Cloud|Security|Analytics",
			"Email_Opt_Out:boolean", "Description:textarea" },
		{ "Contacts", "Contact", "Contacts", "cedv", "Notes:Parent_Id,Attachments:Parent_Id,Deals:Contact_Name,Tasks:Who_Id,Calls:Who_Id,Events:Who_Id,Campaigns,Products",
			"First_Name:text", "Last_Name:text*", "Full_Name:text!", "Email:email", "Secondary_Email:email", "Phone:phone", "Mobile:phone",
			"Account_Name:lookup>Accounts", "Title:text", "Department:text", "Lead_Source:picklist" + SOURCES, "Date_of_Birth:date",
			"Mailing_City:text", "Mailing_Country:text", "Email_Opt_Out:boolean", "Description:textarea" },
		{ "Accounts", "Account", "Accounts", "cedv", "Notes:Parent_Id,Attachments:Parent_Id,Contacts:Account_Name,Deals:Account_Name,Quotes:Account_Name,Sales_Orders:Account_Name,Invoices:Account_Name,Tasks:What_Id,Products",
			"Account_Name:text*", "Account_Number:bigint", "Phone:phone", "Website:website", "Industry:picklist" + INDUSTRIES,
			"Account_Type:picklist=Customer|Partner|Prospect|Vendor", "Annual_Revenue:currency", "Employees:integer", "Billing_City:text",
			"Billing_Country:text", "Parent_Account:lookup>Accounts", "Description:textarea" },
		{ "Deals", "Deal", "Deals", "cedv", "Notes:Parent_Id,Attachments:Parent_Id,Stage_History:Potential_Name,Quotes:Deal_Name,Sales_Orders:Deal_Name,Tasks:What_Id,Products",
			"Deal_Name:text*", "Account_Name:lookup>Accounts", "Contact_Name:lookup>Contacts", "Amount:currency",
			"Stage:picklist=Qualification|Needs Analysis|Proposal/Price Quote|Negotiation/Review|Closed Won|Closed Lost",
			"Pipeline:picklist=Standard|Enterprise", "Probability:integer", "Expected_Revenue:currency!", "Closing_Date:date",
			"Type:picklist=New Business|Existing Business", "Lead_Source:picklist" + SOURCES, "Campaign_Source:lookup>Campaigns", "Description:textarea" },
		{ "Products", "Product", "Products", "cedv", "Notes:Parent_Id,Attachments:Parent_Id,Price_Books,Leads,Contacts,Accounts,Deals",
			"Product_Name:text*", "Product_Code:text", "Product_Category:picklist=Hardware|Software|Services", "Unit_Price:currency",
			"Qty_in_Stock:decimal", "Product_Active:boolean", "Vendor_Name:lookup>Vendors", "Taxes:multiselectpicklist=Sales Tax|VAT",
			"Description:textarea" },
		{ "Price_Books", "Price Book", "Price Books", "cedv", "Products,Notes:Parent_Id",
			"Price_Book_Name:text*", "Active:boolean", "Pricing_Model:picklist=Flat|Differential", "Pricing_Details:subform", "Description:textarea" },
		{ "Quotes", "Quote", "Quotes", "cedv", "Notes:Parent_Id,Attachments:Parent_Id,Sales_Orders:Quote_Name",
			"Subject:text*", "Deal_Name:lookup>Deals", "Account_Name:lookup>Accounts", "Contact_Name:lookup>Contacts",
			"Quote_Stage:picklist=Draft|Negotiation|Delivered|Confirmed", "Valid_Till:date", "Terms_and_Conditions:textarea" },
		{ "Sales_Orders", "Sales Order", "Sales Orders", "cedv", "Notes:Parent_Id,Attachments:Parent_Id,Invoices:Sales_Order",
			"Subject:text*", "Account_Name:lookup>Accounts", "Contact_Name:lookup>Contacts", "Deal_Name:lookup>Deals", "Quote_Name:lookup>Quotes",
			"Status:picklist=Created|Approved|Delivered|Cancelled", "Due_Date:date" },
		{ "Invoices", "Invoice", "Invoices", "cedv", "Notes:Parent_Id,Attachments:Parent_Id",
			"Subject:text*", "Account_Name:lookup>Accounts", "Contact_Name:lookup>Contacts", "Sales_Order:lookup>Sales_Orders",
			"Status:picklist=Created|Approved|Sent|Paid|Cancelled", "Invoice_Date:date", "Due_Date:date" },
		{ "Purchase_Orders", "Purchase Order", "Purchase Orders", "cedv", "Notes:Parent_Id,Attachments:Parent_Id",
			"Subject:text*", "Vendor_Name:lookup>Vendors", "Contact_Name:lookup>Contacts", "Status:picklist=Created|Approved|Delivered|Cancelled",
			"PO_Date:date" },
		{ "Vendors", "Vendor", "Vendors", "cedv", "Notes:Parent_Id,Products:Vendor_Name,Purchase_Orders:Vendor_Name",
			"Vendor_Name:text*", "Email:email", "Phone:phone", "Website:website", "Category:text", "City:text" },
		{ "Campaigns", "Campaign", "Campaigns", "cedv", "Leads,Contacts,Deals:Campaign_Source",
			"Campaign_Name:text*", "Type:picklist=Email|Webinar|Trade Show|Advertisement", "Status:picklist=Planning|Active|Complete",
			"Start_Date:date", "End_Date:date", "Budgeted_Cost:currency", "Expected_Revenue:currency" },
		{ "Tasks", "Task", "Tasks", "cedv", "", "Subject:text*", "Due_Date:date", "Status:picklist=Not Started|In Progress|Completed",
			"Priority:picklist=High|Normal|Low", "What_Id:lookup", "Who_Id:lookup", "Description:textarea" },
		{ "Calls", "Call", "Calls", "cedv", "", "Subject:text*", "Call_Type:picklist=Outbound|Inbound|Missed", "Call_Start_Time:datetime",
			"Call_Duration:text", "Call_Purpose:picklist=Prospecting|Negotiation|Demo", "What_Id:lookup", "Who_Id:lookup", "Description:textarea" },
		{ "Events", "Event", "Events", "cedv", "", "Event_Title:text*", "Start_DateTime:datetime*", "End_DateTime:datetime*", "Venue:text",
			"All_day:boolean", "What_Id:lookup", "Who_Id:lookup", "Description:textarea" },
		{ "Notes", "Note", "Notes", "cedv", "", "Note_Title:text", "Note_Content:textarea*", "Parent_Id:lookup" },
		{ "Attachments", "Attachment", "Attachments", "dv", "", "File_Name:text!", "Size:text!", "Parent_Id:lookup!" },
	};

	/** Sample records, inserted in this order; "@Module:Name" stands for {"id": that record's id}. */
	private static final String SEED = """
		{"Vendors":[{"Vendor_Name":"Tech Supplies Ltd","Email":"sales@techsupplies.example","Phone":"555-0100","Category":"Hardware","City":"Austin"},
		  {"Vendor_Name":"CloudSoft GmbH","Email":"info@cloudsoft.example","Phone":"555-0101","Category":"Software","City":"Berlin"}],
		 "Accounts":[{"Account_Name":"Zylker Inc","Account_Number":100200300,"Phone":"555-0200","Website":"https://zylker-customer.example","Industry":"Manufacturing","Account_Type":"Customer","Annual_Revenue":1200000,"Employees":250,"Billing_City":"Pleasanton","Billing_Country":"USA"},
		  {"Account_Name":"Acme Retail","Phone":"555-0201","Industry":"Retail","Account_Type":"Prospect","Annual_Revenue":450000,"Employees":40,"Billing_City":"Chicago","Billing_Country":"USA","Owner":"@users:Ryan Carter"},
		  {"Account_Name":"Nordic Finance AB","Industry":"Finance","Account_Type":"Partner","Annual_Revenue":3000000,"Employees":800,"Billing_City":"Stockholm","Billing_Country":"Sweden"}],
		 "Contacts":[{"First_Name":"Ted","Last_Name":"Watson","Email":"ted.watson@zylker-customer.example","Phone":"555-0210","Account_Name":"@Accounts:Zylker Inc","Title":"Purchasing Manager","Lead_Source":"Web","Date_of_Birth":"1980-04-12","Mailing_City":"Pleasanton"},
		  {"First_Name":"Nina","Last_Name":"Patel","Email":"nina.patel@zylker-customer.example","Account_Name":"@Accounts:Zylker Inc","Title":"Operations Director","Department":"Operations"},
		  {"First_Name":"Carl","Last_Name":"Jensen","Email":"carl.jensen@nordicfinance.example","Mobile":"555-0230","Account_Name":"@Accounts:Nordic Finance AB","Title":"CTO","Mailing_Country":"Sweden"},
		  {"First_Name":"Maria","Last_Name":"Lopez","Email":"maria.lopez@acmeretail.example","Account_Name":"@Accounts:Acme Retail","Title":"Store Systems Lead","Owner":"@users:Ryan Carter"}],
		 "Leads":[{"First_Name":"Kris","Last_Name":"Marrier","Company":"King Inc","Email":"kris.marrier@king.example","Phone":"555-0300","Rating":"Hot","Lead_Status":"Contacted","Lead_Source":"Web","Industry":"Manufacturing","Annual_Revenue":850000,"No_of_Employees":110,"City":"Baltimore","Country":"USA","Interests":["Cloud","Security"]},
		  {"First_Name":"Capla","Last_Name":"Paprocki","Company":"Feltz Printing Service","Email":"capla.paprocki@feltz.example","Rating":"Warm","Lead_Status":"Not Contacted","Lead_Source":"Advertisement","Industry":"Retail","Annual_Revenue":120000,"No_of_Employees":12,"City":"Anchorage"},
		  {"First_Name":"Simon","Last_Name":"Morasca","Company":"Chapman Ross & Assoc","Email":"simon@chapmanross.example","Rating":"Hot","Lead_Status":"Qualified","Lead_Source":"Partner","Industry":"Finance","Annual_Revenue":2500000,"No_of_Employees":300,"City":"Boston","Owner":"@users:Ryan Carter"},
		  {"First_Name":"Leota","Last_Name":"Dilliard","Company":"Commercial Press","Email":"leota.dilliard@commercialpress.example","Rating":"Cold","Lead_Status":"Lost Lead","Lead_Source":"Cold Call","Industry":"Retail","City":"San Jose"},
		  {"First_Name":"Sage","Last_Name":"Wieser","Company":"Truhlar And Truhlar","Email":"sage_wieser@truhlar.example","Rating":"Warm","Lead_Status":"Contacted","Lead_Source":"Trade Show","Industry":"Software","Email_Opt_Out":true,"City":"Sioux Falls"},
		  {"First_Name":"Mitsue","Last_Name":"Tollner","Company":"Morlong Associates","Email":"mitsue_tollner@morlong.example","Rating":"Hot","Lead_Status":"Not Contacted","Lead_Source":"Web","Industry":"Software","City":"Chicago","Interests":["Analytics"]},
		  {"First_Name":"Old","Last_Name":"Prospect","Company":"Defunct Ltd","Email":"old.prospect@defunct.example"}],
		 "Campaigns":[{"Campaign_Name":"Spring Webinar","Type":"Webinar","Status":"Active","Start_Date":"2024-03-10","End_Date":"2024-03-31","Budgeted_Cost":5000,"Expected_Revenue":60000},
		  {"Campaign_Name":"Trade Show Berlin","Type":"Trade Show","Status":"Planning","Start_Date":"2024-09-01","End_Date":"2024-09-05","Budgeted_Cost":20000,"Expected_Revenue":150000}],
		 "Products":[{"Product_Name":"Edge Router X1","Product_Code":"ER-X1","Product_Category":"Hardware","Unit_Price":1200,"Qty_in_Stock":40,"Product_Active":true,"Vendor_Name":"@Vendors:Tech Supplies Ltd","Taxes":["Sales Tax"]},
		  {"Product_Name":"Analytics Cloud Licence","Product_Code":"AC-LIC","Product_Category":"Software","Unit_Price":300,"Qty_in_Stock":1000,"Product_Active":true,"Vendor_Name":"@Vendors:CloudSoft GmbH"},
		  {"Product_Name":"Installation Service","Product_Code":"INST-SVC","Product_Category":"Services","Unit_Price":950,"Product_Active":true}],
		 "Price_Books":[{"Price_Book_Name":"Partner 2024","Active":true,"Pricing_Model":"Differential","Pricing_Details":[{"from_range":1,"to_range":10,"discount":5},{"from_range":11,"to_range":100,"discount":10}]}],
		 "Deals":[{"Deal_Name":"Zylker plant upgrade","Account_Name":"@Accounts:Zylker Inc","Contact_Name":"@Contacts:Ted Watson","Amount":120000,"Stage":"Qualification","Pipeline":"Standard","Probability":10,"Closing_Date":"2024-06-30","Type":"New Business","Campaign_Source":"@Campaigns:Spring Webinar"},
		  {"Deal_Name":"Acme POS rollout","Account_Name":"@Accounts:Acme Retail","Contact_Name":"@Contacts:Maria Lopez","Amount":45000,"Stage":"Negotiation/Review","Pipeline":"Standard","Probability":75,"Closing_Date":"2024-04-15","Type":"New Business","Owner":"@users:Ryan Carter"},
		  {"Deal_Name":"Nordic analytics suite","Account_Name":"@Accounts:Nordic Finance AB","Contact_Name":"@Contacts:Carl Jensen","Amount":310000,"Stage":"Proposal/Price Quote","Pipeline":"Enterprise","Probability":60,"Closing_Date":"2024-08-31","Type":"New Business"},
		  {"Deal_Name":"Zylker support renewal","Account_Name":"@Accounts:Zylker Inc","Contact_Name":"@Contacts:Nina Patel","Amount":18000,"Stage":"Closed Won","Pipeline":"Standard","Probability":100,"Closing_Date":"2024-02-28","Type":"Existing Business"}],
		 "Quotes":[{"Subject":"Q-1001 Plant network","Deal_Name":"@Deals:Zylker plant upgrade","Account_Name":"@Accounts:Zylker Inc","Contact_Name":"@Contacts:Ted Watson","Quote_Stage":"Draft","Valid_Till":"2024-05-31","Product_Details":[{"product":"@Products:Edge Router X1","quantity":20,"discount":1200},{"product":"@Products:Installation Service","quantity":2}]}],
		 "Sales_Orders":[{"Subject":"SO-2001 Acme POS","Account_Name":"@Accounts:Acme Retail","Contact_Name":"@Contacts:Maria Lopez","Deal_Name":"@Deals:Acme POS rollout","Status":"Approved","Due_Date":"2024-05-01","Product_Details":[{"product":"@Products:Analytics Cloud Licence","quantity":50}]}],
		 "Invoices":[{"Subject":"INV-3001 Acme POS","Account_Name":"@Accounts:Acme Retail","Contact_Name":"@Contacts:Maria Lopez","Sales_Order":"@Sales_Orders:SO-2001 Acme POS","Status":"Sent","Invoice_Date":"2024-05-02","Due_Date":"2024-06-01","Product_Details":[{"product":"@Products:Analytics Cloud Licence","quantity":50,"tax":1500}]}],
		 "Purchase_Orders":[{"Subject":"PO-4001 Routers","Vendor_Name":"@Vendors:Tech Supplies Ltd","Contact_Name":"@Contacts:Ted Watson","Status":"Created","PO_Date":"2024-03-20","Product_Details":[{"product":"@Products:Edge Router X1","quantity":25,"list_price":800}]}],
		 "Tasks":[{"Subject":"Send proposal","Due_Date":"2024-04-05","Status":"In Progress","Priority":"High","What_Id":"@Deals:Zylker plant upgrade","Who_Id":"@Contacts:Ted Watson"},
		  {"Subject":"Follow up on lead","Due_Date":"2024-04-08","Status":"Not Started","Priority":"Normal","Who_Id":"@Leads:Kris Marrier"}],
		 "Calls":[{"Subject":"Discovery call","Call_Type":"Outbound","Call_Start_Time":"2024-03-12T10:00:00+00:00","Call_Duration":"00:30","Call_Purpose":"Prospecting","Who_Id":"@Contacts:Carl Jensen","What_Id":"@Deals:Nordic analytics suite"}],
		 "Events":[{"Event_Title":"Acme POS demo","Start_DateTime":"2024-04-02T14:00:00+00:00","End_DateTime":"2024-04-02T15:00:00+00:00","Venue":"Acme HQ, Chicago","What_Id":"@Deals:Acme POS rollout"}],
		 "Notes":[{"Note_Title":"Budget confirmed","Note_Content":"Budget for 2024 approved by the board.","Parent_Id":"@Deals:Zylker plant upgrade"},
		  {"Note_Title":"Call back","Note_Content":"Prefers calls after 3 pm.","Parent_Id":"@Leads:Simon Morasca"}]}""";

	final Map<String, Module> modules = new LinkedHashMap<>();
	final List<Map<String, Object>> users = new ArrayList<>(), roles = new ArrayList<>(), profiles = new ArrayList<>(),
			territories = new ArrayList<>(), currencies = new ArrayList<>(), contactRoles = new ArrayList<>(), stageHistory = new ArrayList<>(),
			stageHistoryFields = new ArrayList<>();
	final Map<String, Object> org;
	/** Deals pipelines by layout id. */
	final Map<String, List<Map<String, Object>>> pipelines = new HashMap<>();
	/** Many-to-many links: a, aid, b, bid and the link's own fields (Member_Status, list_price). */
	final List<Map<String, Object>> links = new ArrayList<>();
	final Map<String, byte[]> files = new HashMap<>();
	final String base;
	private long seq = 4876876000000100000L;
	/** While seeding, the clock that stamps the sample data; null afterwards. */
	private Instant seedClock = Instant.parse("2024-03-01T09:00:00Z");

	CrmStore(String base) {
		this.base = base;
		for (String p : new String[] { "Administrator", "Standard" })
			profiles.add(stamp(map("id", nextId(), "name", p, "display_label", p, "description", p + " profile", "category", p.equals("Standard"), "custom", false), ""));
		Map<String, Object> ceo = role("CEO", null), manager = role("Manager", ceo), rep = role("Sales Representative", manager);
		users.add(user("Patricia", "Boyle", "active", true, ceo, profiles.get(0)));
		users.add(user("Ryan", "Carter", "active", true, manager, profiles.get(1)));
		users.add(user("Kate", "Ward", "disabled", false, rep, profiles.get(1)));
		for (List<Map<String, Object>> l : List.of(profiles, users, roles))
			for (Map<String, Object> o : l) stamp(o, l == roles ? "__s" : "");
		String na = nextId();
		territories.add(stamp(map("id", na, "name", "North America", "parent_id", null, "criteria", null, "manager", userRef(users.get(0)),
				"description", "All accounts in North America"), ""));
		territories.add(stamp(map("id", nextId(), "name", "West Coast", "parent_id", na, "criteria", "(Billing_City:equals:Pleasanton)",
				"manager", userRef(users.get(1)), "description", "Accounts in California"), ""));
		org = map("id", nextId(), "company_name", "Zylker Corp", "primary_email", "admin@zylker.example", "phone", "555-0100", "mobile", null,
				"iso_code", "USD", "description", "Sample organisation of the Zoho CRM stand-in", "country", "United States", "city", "Pleasanton",
				"state", "CA", "street", "4141 Hacienda Drive", "zip", "94588", "country_code", "US", "alias", "zylker", "fax", null,
				"employee_count", "120", "website", "https://zylker.example", "currency_symbol", "$", "currency_locale", "en_US",
				"primary_zuid", users.get(0).get("zuid"), "time_zone", "America/Los_Angeles", "zgid", "70001234", "mc_status", false,
				"gapps_enabled", false, "license_details", map("paid_expiry", "2025-12-31T00:00:00+00:00", "trial_type", null,
						"trial_expiry", null, "paid", true, "paid_type", "enterprise"), "deletable_org_account", false);
		for (String[] c : new String[][] { { "US Dollar", "$", "USD", "1" }, { "Euro", "€", "EUR", "0.92" }, { "British Pound", "£", "GBP", "0.79" } })
			currencies.add(stamp(map("id", nextId(), "name", c[0], "symbol", c[1], "iso_code", c[2], "exchange_rate", new BigDecimal(c[3]).setScale(9),
					"is_active", true, "is_base", c[2].equals("USD"), "prefix_symbol", true, "format",
					map("decimal_separator", "Period", "thousand_separator", "Comma", "decimal_places", "2")), ""));
		for (String r : new String[] { "Purchasing", "Decision Maker", "Evaluator", "Technical Buyer" })
			contactRoles.add(map("id", nextId(), "name", r, "sequence_number", (long) contactRoles.size() + 1));
		for (String[] spec : MODULES) define(spec);
		module("Leads").views.add(view(module("Leads"), "Hot Leads", null, "(Rating:equals:Hot)"));
		module("Deals").views.add(view(module("Deals"), "Won Deals", null, "(Stage:equals:Closed Won)"));
		seed();
		// Stage_History is no module of its own: settings/fields describes the records Deals/{id}/Stage_History serves
		for (String f : new String[] { "Stage:picklist", "Amount:currency", "Probability:integer", "Expected_Revenue:currency", "Closing_Date:date",
				"Stage_Duration_Calendar_Days:integer!", "Potential_Name:lookup>Deals!", "Modified_Time:datetime!", "Modified_By:ownerlookup!" })
			stageHistoryFields.add(field(f));
	}

	/** Adds created and modified by/time keys (with a suffix such as "__s"). */
	private Map<String, Object> stamp(Map<String, Object> o, String suffix) {
		for (String k : new String[] { "created_by", "modified_by" })
			o.put(k + suffix, users.isEmpty() ? null : me());
		o.putIfAbsent("created_time" + suffix, now());
		o.putIfAbsent("modified_time" + suffix, now());
		return o;
	}

	private Map<String, Object> role(String name, Map<String, Object> reportsTo) {
		roles.add(map("id", nextId(), "name", name, "display_label", name, "reporting_to", reportsTo == null ? null
				: map("id", reportsTo.get("id"), "name", reportsTo.get("name")), "admin_user", reportsTo == null, "share_with_peers", true,
				"description", name + " role"));
		return roles.get(roles.size() - 1);
	}

	private Map<String, Object> user(String first, String last, String status, boolean confirm, Map<String, Object> role, Map<String, Object> profile) {
		return map("id", nextId(), "first_name", first, "last_name", last, "full_name", first + " " + last, "email",
				(first + "." + last + "@zylker.example").toLowerCase(), "role", map("id", role.get("id"), "name", role.get("name")),
				"profile", map("id", profile.get("id"), "name", profile.get("name")), "status", status, "confirm", confirm,
				"zuid", String.valueOf(seq % 100000000), "country", "US", "city", "Pleasanton", "street", null, "state", "CA", "zip", "94588",
				"alias", null, "signature", null, "name_format", "Salutation,First Name,Last Name", "name_format__s", "Salutation,First Name,Last Name",
				"personal_account", false, "default_tab_group", "0", "country_locale", "en_US", "fax", null, "website", null, "mobile", null,
				"phone", "555-0150", "dob", null, "language", "en_US", "locale", "en_US", "time_format", "hh:mm a", "date_format", "MM/dd/yyyy",
				"decimal_separator", "Period", "number_separator", "Comma", "time_zone", "America/Los_Angeles", "territories", new ArrayList<>());
	}

	private void define(String[] spec) {
		Module m = new Module(spec, nextId());
		modules.put(m.api, m);
		List<String> fs = new ArrayList<>(Arrays.asList(spec).subList(5, spec.length));
		if (spec[0].matches("Quotes|Sales_Orders|Invoices|Purchase_Orders")) fs.addAll(Arrays.asList(TOTALS));
		fs.addAll(Arrays.asList(COMMON));
		for (String f : fs) m.fields.add(field(f));
		m.nameField = m.field("Full_Name") != null ? "Full_Name" : (String) m.fields.get(0).get("api_name");
		for (String r : spec[4].split(",")) {
			String[] rf = r.split(":");
			if (!r.isEmpty())
				m.related.add(map("id", nextId(), "sequence_number", String.valueOf(m.related.size() + 1), "display_label", rf[0].replace('_', ' '),
						"api_name", rf[0], "module", rf[0], "name", rf[0], "action", null, "href", m.api + "/{entityid}/" + rf[0],
						"type", "default", "$field", rf.length > 1 ? rf[1] : null));
		}
		m.views.add(view(m, "All " + m.plural, "ALLVIEWS", null));
		List<Object> layoutProfiles = new ArrayList<>();
		for (Map<String, Object> p : profiles)
			layoutProfiles.add(map("id", p.get("id"), "name", p.get("name"), "default", true, "_default_view", map("id", nextId(), "name", "Standard", "type", "custom")));
		m.layouts.add(map("id", nextId(), "name", "Standard", "status", "active", "visible", true, "created_time", now(), "modified_time", now(), "profiles", layoutProfiles));
		if (m.api.equals("Deals")) {
			List<Map<String, Object>> stages = (List<Map<String, Object>>) m.field("Stage").get("pick_list_values"), some = new ArrayList<>(stages);
			some.remove(1);
			pipelines.put((String) m.layouts.get(0).get("id"), new ArrayList<>(List.of(
					map("id", nextId(), "display_value", "Standard", "actual_value", "Standard", "default", true, "child_available", false, "maps", new ArrayList<>(stages)),
					map("id", nextId(), "display_value", "Enterprise", "actual_value", "Enterprise", "default", false, "child_available", false, "maps", some))));
		}
	}

	/** A field's metadata from "Name:data_type" with * mandatory, ! read-only, >Module the lookup target and =a|b the pick list. */
	private Map<String, Object> field(String spec) {
		String[] kv = spec.split("=", 2), head = kv[0].split(">"), nt = head[0].replaceAll("[*!]", "").split(":");
		String type = nt[1], json = type.endsWith("lookup") ? "jsonobject" : type.matches("multiselectpicklist|subform") ? "jsonarray"
				: type.matches("integer|bigint") ? "integer" : type.matches("currency|decimal") ? "double" : type.equals("boolean") ? "boolean" : "string";
		List<Object> picks = new ArrayList<>();
		for (String v : kv.length > 1 ? kv[1].split("\\|") : new String[0])
			picks.add(map("display_value", v, "actual_value", v, "id", nextId(), "sequence_number", (long) picks.size() + 1));
		Map<String, Object> f = map("id", nextId(), "api_name", nt[0], "field_label", nt[0].replace('_', ' '), "display_label", nt[0].replace('_', ' '),
				"data_type", type, "json_type", json, "length", type.equals("textarea") ? 32000 : type.equals("integer") ? 9 : type.equals("bigint") ? 18
						: json.equals("double") ? 16 : type.matches("email|phone") ? 100 : 255,
				"read_only", spec.contains("!"), "system_mandatory", spec.contains("*"), "custom_field", nt[0].equals("Interests"), "visible", true,
				"decimal_place", json.equals("double") ? 2 : null, "pick_list_values", picks);
		if (type.equals("lookup")) f.put("lookup", map("module", head.length > 1 ? map("api_name", head[1]) : null));
		return f;
	}

	private Map<String, Object> view(Module m, String name, String systemName, String criteria) {
		List<String> fs = new ArrayList<>();
		for (Map<String, Object> f : m.fields.subList(0, Math.min(6, m.fields.size()))) fs.add((String) f.get("api_name"));
		return map("id", nextId(), "name", name, "display_value", name, "system_name", systemName, "system_defined", systemName != null,
				"default", systemName != null, "category", systemName != null ? "public_views" : "created_by_me", "favorite", null,
				"sort_by", null, "sort_order", null, "offline", false, "fields", fs, "$criteria", criteria);
	}

	private void seed() {
		for (Map.Entry<String, Object> e : ((Map<String, Object>) Json.parse(SEED)).entrySet())
			for (Object rec : (List<Object>) e.getValue()) {
				Map<String, Object> st = save(module(e.getKey()), (Map<String, Object>) refs(rec), null);
				if (!"success".equals(st.get("status"))) throw new IllegalStateException("seed record refused: " + st);
			}
		Module deals = module("Deals"), leads = module("Leads");
		seedClock = seedClock.plus(9, ChronoUnit.DAYS);
		save(deals, map("Stage", "Needs Analysis", "Probability", 20), byName(deals, "Zylker plant upgrade"));
		seedClock = seedClock.plus(12, ChronoUnit.DAYS);
		save(deals, map("Stage", "Proposal/Price Quote", "Probability", 40), byName(deals, "Zylker plant upgrade"));
		delete(leads, byName(leads, "Old Prospect"));
		link("Campaigns", "Spring Webinar", "Leads", "Kris Marrier", map("Member_Status", "Invited"));
		link("Campaigns", "Spring Webinar", "Contacts", "Ted Watson", map("Member_Status", "Attended"));
		link("Price_Books", "Partner 2024", "Products", "Edge Router X1", map("list_price", new BigDecimal("1100")));
		link("Price_Books", "Partner 2024", "Products", "Analytics Cloud Licence", map("list_price", new BigDecimal("270")));
		link("Products", "Edge Router X1", "Accounts", "Zylker Inc", map());
		attach(leads, byName(leads, "Kris Marrier"), "requirements.txt", "Needs 40 routers by June.\n".getBytes(), null);
		seedClock = null;
	}

	private void link(String a, String aName, String b, String bName, Map<String, Object> extra) {
		links.add(map("a", a, "aid", byName(module(a), aName).get("id"), "b", b, "bid", byName(module(b), bName).get("id"), "extra", extra));
	}

	/** Replaces "@Module:Name" (or "@users:Full Name") by {"id": that record's id}. */
	private Object refs(Object o) {
		if (o instanceof Map) ((Map<String, Object>) o).replaceAll((k, v) -> refs(v));
		else if (o instanceof List) ((List<Object>) o).replaceAll(this::refs);
		else if (o instanceof String && ((String) o).startsWith("@")) {
			String[] mn = ((String) o).substring(1).split(":", 2);
			for (Map<String, Object> u : mn[0].equals("users") ? users : List.<Map<String, Object>>of())
				if (mn[1].equals(u.get("full_name"))) return map("id", u.get("id"));
			return map("id", byName(module(mn[0]), mn[1]).get("id"));
		}
		return o;
	}

	private Map<String, Object> byName(Module m, String name) {
		for (Map<String, Object> r : m.records)
			if (name.equalsIgnoreCase(String.valueOf(r.get(m.nameField)))) return r;
		throw new IllegalStateException("no " + m.api + " named " + name);
	}

	// ---------------------------------------------------------------- lookups and helpers

	Module module(String name) {
		for (Module m : modules.values())
			if (m.api.equalsIgnoreCase(name)) return m;
		return null;
	}

	static Map<String, Object> find(List<Map<String, Object>> rows, String id) {
		for (Map<String, Object> r : rows)
			if (String.valueOf(r.get("id")).equals(id)) return r;
		return null;
	}

	/** The module holding a record id, or null. */
	Module owner(String id) {
		for (Module m : modules.values())
			if (find(m.records, id) != null) return m;
		return null;
	}

	/** The full record or user behind a lookup id, or null. */
	Map<String, Object> full(String id) {
		Map<String, Object> u = find(users, id);
		Module m = u != null ? null : owner(id);
		return u != null ? u : m == null ? null : find(m.records, id);
	}

	/**
	 * Always returns the first seeded user, whatever token the request carries. Owner, Created_By,
	 * Modified_By and deleted_by are therefore always that user, whereas Zoho CRM stamps the user
	 * the OAuth token belongs to.
	 */
	Map<String, Object> me() {
		return userRef(users.get(0));
	}

	static Map<String, Object> userRef(Map<String, Object> u) {
		return map("id", u.get("id"), "name", u.get("full_name"), "email", u.get("email"));
	}

	Map<String, Object> ref(Module m, Map<String, Object> rec) {
		return map("id", rec.get("id"), "name", rec.get(m.nameField));
	}

	/**
	 * Ids come from a counter that starts at a fixed value and steps by 1013. Each new store
	 * therefore hands out the same sequence of ids, and any id can be predicted from how many ids
	 * came before it.
	 */
	String nextId() {
		return String.valueOf(seq += 1013);
	}

	/**
	 * While seeding, every call advances a fixed clock by 97 minutes, so the sample data's times
	 * are the same on every run. Once seed() clears the clock, the current UTC time is used, cut
	 * to whole seconds.
	 */
	String now() {
		if (seedClock != null) seedClock = seedClock.plus(97, ChronoUnit.MINUTES);
		return (seedClock != null ? seedClock.atOffset(ZoneOffset.UTC) : OffsetDateTime.now(ZoneOffset.UTC)).truncatedTo(ChronoUnit.SECONDS).format(TIME);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> status(String code, String message, Map<String, Object> details) {
		return map("code", code, "details", details, "message", message, "status", code.equals("SUCCESS") ? "success" : "error");
	}

	// ---------------------------------------------------------------- writes

	/**
	 * Validates one incoming record and stores it, as an insert when old is null or else as an update
	 * of old in place, and answers its status entry. Unknown and read-only fields are ignored, as the
	 * API does.
	 */
	Map<String, Object> save(Module m, Map<String, Object> in, Map<String, Object> old) {
		Map<String, Object> rec = map("id", old == null ? nextId() : old.get("id"));
		if (old != null) rec.putAll(old);
		for (Map.Entry<String, Object> e : in.entrySet()) {
			Map<String, Object> f = m.field(e.getKey());
			if (f == null || Boolean.TRUE.equals(f.get("read_only"))) continue;
			try {
				Object v = coerce(f, e.getValue());
				if (v != null || !f.get("api_name").equals("Owner")) rec.put((String) f.get("api_name"), v);
			} catch (RuntimeException x) {
				return status("INVALID_DATA", "invalid data", map("api_name", f.get("api_name"), "expected_data_type", f.get("data_type")));
			}
		}
		for (Map<String, Object> f : m.fields)
			if (Boolean.TRUE.equals(f.get("system_mandatory")) && RecordQuery.empty(rec.get(f.get("api_name"))))
				return status("MANDATORY_NOT_FOUND", "required field not found", map("api_name", f.get("api_name"), "expected_data_type", f.get("data_type")));
		derive(m, rec);
		String now = now();
		if (old == null) rec.putAll(map("Owner", rec.getOrDefault("Owner", me()), "Created_By", me(), "Created_Time", now));
		rec.putAll(map("Modified_By", me(), "Modified_Time", now));
		track(m, rec, old);
		if (old == null) m.records.add(rec);
		else {
			old.clear();
			old.putAll(rec);
		}
		return status("SUCCESS", old == null ? "record added" : "record updated", map("Modified_Time", now, "Modified_By", me(),
				"Created_Time", rec.get("Created_Time"), "id", rec.get("id"), "Created_By", rec.get("Created_By")));
	}

	/** Converts a value to its field's type; throws when it does not fit. */
	private Object coerce(Map<String, Object> f, Object v) {
		String type = (String) f.get("data_type");
		if (v == null || "".equals(v)) return null;
		if (type.endsWith("lookup")) return lookup(f, v instanceof Map ? ((Map<?, ?>) v).get("id") : v);
		if (type.equals("subform")) return lines((String) f.get("api_name"), (List<Object>) v);
		if (type.equals("multiselectpicklist"))
			return v instanceof List ? new ArrayList<>((List<?>) v) : new ArrayList<>(Arrays.asList(String.valueOf(v).split("\\s*[;,]\\s*")));
		if (v instanceof Map || v instanceof List) throw new IllegalArgumentException(type);
		String s = RecordQuery.text(v);
		switch (type) {
		case "integer": case "bigint": return new BigDecimal(s).longValueExact();
		case "currency": case "decimal": return new BigDecimal(s);
		case "date": return LocalDate.parse(s).toString();
		case "datetime":
			try {
				return OffsetDateTime.parse(s).format(TIME);
			} catch (RuntimeException x) {
				return LocalDateTime.parse(s.substring(0, Math.min(19, s.length()))).atOffset(ZoneOffset.UTC).format(TIME);
			}
		case "boolean":
			if (s.matches("(?i)true|false")) return Boolean.valueOf(s);
			throw new IllegalArgumentException(s);
		case "email":
			if (s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return s;
			throw new IllegalArgumentException(s);
		default: return s;
		}
	}

	/** Resolves a lookup id to {id, name}: users for owner lookups, else the target module or any module. */
	private Map<String, Object> lookup(Map<String, Object> f, Object id) {
		if (RecordQuery.empty(id)) return null;
		String key = RecordQuery.text(id);
		Map<String, Object> target = f.get("lookup") == null ? null : (Map<String, Object>) ((Map<?, ?>) f.get("lookup")).get("module");
		Module m = target != null ? module((String) target.get("api_name")) : owner(key);
		Map<String, Object> rec = !f.get("data_type").equals("lookup") ? find(users, key) : m == null ? null : find(m.records, key);
		if (rec == null) throw new IllegalArgumentException("no record " + key);
		return f.get("data_type").equals("lookup") ? ref(m, rec) : userRef(rec);
	}

	/** Product_Details and Pricing_Details line items, with ids and computed totals. */
	private List<Object> lines(String name, List<Object> items) {
		List<Object> out = new ArrayList<>();
		for (Object o : items) {
			Map<String, Object> in = (Map<String, Object>) o, l = map("id", in.get("id") == null ? nextId() : RecordQuery.text(in.get("id")));
			out.add(l);
			if (name.equals("Pricing_Details")) {
				for (String k : new String[] { "from_range", "to_range", "discount" }) l.put(k, num(in.get(k)));
				continue;
			}
			Object pid = in.get("product") instanceof Map ? ((Map<?, ?>) in.get("product")).get("id") : in.get("product");
			Map<String, Object> p = find(module("Products").records, RecordQuery.text(pid));
			if (p == null) throw new IllegalArgumentException("no product " + pid);
			BigDecimal qty = in.get("quantity") == null ? BigDecimal.ONE : num(in.get("quantity")), tax = num(in.get("tax")),
					price = num(in.get("list_price") != null ? in.get("list_price") : p.get("Unit_Price")), total = price.multiply(qty),
					after = total.subtract(num(in.get("discount")));
			l.putAll(map("product", map("id", p.get("id"), "name", p.get("Product_Name"), "Product_Code", p.get("Product_Code")),
					"product_description", in.get("product_description"), "quantity", qty, "list_price", price, "unit_price", p.get("Unit_Price"),
					"discount", num(in.get("discount")), "total", total, "total_after_discount", after, "tax", tax, "net_total", after.add(tax),
					"book", in.get("book"), "quantity_in_stock", p.get("Qty_in_Stock"), "line_tax", in.get("line_tax") != null ? in.get("line_tax") : List.of()));
		}
		return out;
	}

	private static BigDecimal num(Object v) {
		return RecordQuery.empty(v) ? BigDecimal.ZERO : new BigDecimal(RecordQuery.text(v));
	}

	/** Fields the API computes: full names, totals, expected revenue and the $se_module of parent lookups. */
	private void derive(Module m, Map<String, Object> rec) {
		if (m.field("Full_Name") != null)
			rec.put("Full_Name", ((rec.get("First_Name") == null ? "" : rec.get("First_Name") + " ") + rec.get("Last_Name")).trim());
		if (rec.get("Product_Details") instanceof List) {
			BigDecimal sub = BigDecimal.ZERO;
			for (Object l : (List<Object>) rec.get("Product_Details")) sub = sub.add(num(((Map<?, ?>) l).get("net_total")));
			rec.put("Sub_Total", sub);
			rec.put("Grand_Total", sub.subtract(num(rec.get("Discount"))).add(num(rec.get("Tax"))).add(num(rec.get("Adjustment"))));
		}
		if (m.api.equals("Deals") && rec.get("Amount") != null && rec.get("Probability") != null)
			rec.put("Expected_Revenue", num(rec.get("Amount")).multiply(num(rec.get("Probability"))).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
		for (String k : new String[] { "What_Id", "Parent_Id" })
			if (rec.get(k) instanceof Map) rec.put("$se_module", owner((String) ((Map<?, ?>) rec.get(k)).get("id")).api);
	}

	/** Records the stage changes of Deals. */
	private void track(Module m, Map<String, Object> rec, Map<String, Object> old) {
		String id = (String) rec.get("id"), t = (String) rec.get("Modified_Time");
		Map<String, Object> by = me();
		if (!m.api.equals("Deals") || rec.get("Stage") == null || old != null && Objects.equals(old.get("Stage"), rec.get("Stage"))) return;
		for (Map<String, Object> h : stageHistory)
			if (id.equals(h.get("potential_name_id")) && h.get("$duration_days") == null) {
				long days = ChronoUnit.DAYS.between(OffsetDateTime.parse((String) h.get("Modified_Time")), OffsetDateTime.parse(t));
				h.putAll(map("Stage_Duration_Calendar_Days", days, "$duration_days", days));
			}
		// v2 scripts read the flat names, v2.1 and v4 the nested ones; the driver reads keys ignoring case
		stageHistory.add(map("id", nextId(), "Stage", rec.get("Stage"), "Amount", rec.get("Amount"), "Probability", rec.get("Probability"),
				"Expected_Revenue", rec.get("Expected_Revenue"), "Closing_Date", rec.get("Closing_Date"), "Stage_Duration_Calendar_Days", null,
				"Modified_Time", t, "Modified_By", by, "Potential_Name", ref(m, rec), "potential_name_id", id, "$duration_days", null,
				"close_date", rec.get("Closing_Date"), "last_modified_time", t, "modified_by_id", by.get("id"), "modified_by_name", by.get("name")));
	}

	/** Moves a record to the recycle bin. */
	void delete(Module m, Map<String, Object> rec) {
		m.records.remove(rec);
		m.deleted.add(map("id", rec.get("id"), "display_name", rec.get(m.nameField), "type", "recycle", "deleted_by", me(),
				"deleted_time", now(), "created_by", rec.get("Created_By")));
	}

	/** Stores an uploaded file (or a link when url is set) as an attachment of rec. */
	Map<String, Object> attach(Module m, Map<String, Object> rec, String name, byte[] data, String url) {
		// The file's bytes are kept only in the files map of this store. The download and preview
		// paths always use /crm/v4/, whichever schema the client is using.
		String id = nextId(), fileId = Long.toHexString(seq) + "a1", now = now(), path = base + "/crm/v4/" + m.api + "/" + rec.get("id") + "/Attachments/" + id;
		Map<String, Object> a = map("id", id, "File_Name", name, "Size", String.valueOf(data.length), "Parent_Id", ref(m, rec), "$se_module", m.api,
				"$file_id", fileId, "$type", url == null ? "Attachment" : "Link URL", "$link_url", url, "Owner", me(), "Created_By", me(),
				"Created_Time", now, "Modified_By", me(), "Modified_Time", now, "file_id", fileId, "attachment_id", id, "creator_id", me().get("id"),
				"entity_id", rec.get("id"), "download_url", path, "preview_url", path, "file_size", String.valueOf(data.length),
				"extn", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "", "modulename", m.api);
		module("Attachments").records.add(a);
		files.put(id, data);
		return a;
	}
}
