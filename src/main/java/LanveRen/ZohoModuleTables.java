/*
 * Writes metadata rows that describe Zoho CRM modules and derived views as tables. execute first
 * fetches the module list, passing this driver as the callback. While collectingModules is true,
 * onRecord turns each module record into a row and collects its API name. If views are accepted,
 * requestViews clears that flag. It then writes the fixed product-detail views and optionally
 * fetches each module's custom views and related lists, and onRecord turns each of those records
 * into a view row. Every request overwrites the same settings entries before it is sent.
 */
package LanveRen;

import java.util.HashMap;
import java.util.Vector;

/**
 * Metadata driver that discovers Zoho CRM modules and views for query consumption.
 */
public class ZohoModuleTables extends CrmQueryDriver implements ColumnProvider,
		RecordCallback {

	boolean includeRelatedLists;
	boolean includeCustomViews;
	private boolean useSimpleNames;
	/**
	 * When this is false, tables are named by API name. When it is true, they use the module name
	 * without spaces, simplified further if useSimpleNames is set.
	 */
	private boolean useDisplayNames;

	/**
	 * Keyed by module API name. Each entry uses the four-argument constructor, so isStaticTable
	 * and isChildView are "true" and the other fields are null.
	 */
	private static final HashMap<String, ViewDefinition> VIEW_DEFINITIONS = new HashMap<String, ViewDefinition>();
	/**
	 * Set before each custom-view or related-list request, so onRecord can prefix that module's
	 * name to the table names it builds.
	 */
	private String currentModuleName;
	/**
	 * Receives the api_name of every API-supported module, including modules that the type filter
	 * keeps from being written, and possibly a null name.
	 */
	private Vector<String> moduleNames = new Vector<String>();
	private boolean viewsAccepted;
	/**
	 * The one callback serves two phases: while true, records are modules; requestViews sets
	 * it false, and later records are custom views or related lists.
	 */
	private boolean collectingModules = true;

	static {
		// Define view-based tables exposed by the driver.
		VIEW_DEFINITIONS.put("Invoices",
				new ViewDefinition("InvoiceProductDetails",
						"Query information regarding different product details.", "/json/data", "/json/data/Product_Details"));
		VIEW_DEFINITIONS.put("Price_Books",
				new ViewDefinition("PriceBookPricingDetails",
						"Query information regarding different pricing details.", "/json/data", "/json/data/Pricing_Details"));
		VIEW_DEFINITIONS.put("Purchase_Orders",
				new ViewDefinition("PurchaseOrderProductDetails",
						"Query information regarding different product details found in a purchase order.", "/json/data", "/json/data/Product_Details"));
		VIEW_DEFINITIONS.put("Quotes",
				new ViewDefinition("QuoteProductDetails",
						"Query information regarding different product details found in a quote.", "/json/data", "/json/data/Product_Details"));
		VIEW_DEFINITIONS.put("Sales_Orders",
				new ViewDefinition("SalesOrderProductDetails",
						"Query information regarding different product details found in a sales order.", "/json/data", "/json/data/Product_Details"));
	}

	
	/**
	 * Container for the metadata of a view table.
	 */
	public static class ViewDefinition {
		public String tableName;
		public String description;
		public String repeatElementXpath;
		public String subRepeatElement;
		public String isStaticTable;
		public String viewId;
		public String moduleApiName;
		public String isChildView;
		public String action;
		public String href;
		public String relatedModule;
		/**
		 * The flags are stored as the strings "true" and "false", not as booleans, and are written
		 * to the output as is.
		 */
		public ViewDefinition(String tableName, String description, String repeatElementXpath, String subRepeatElement) {
			this.tableName=tableName;
			this.description=description;
			this.repeatElementXpath=repeatElementXpath;
			this.subRepeatElement=subRepeatElement;
			this.isStaticTable="true";
			this.isChildView="true";
		}

		/**
		 * This leaves action, href and relatedModule null.
		 */
		public ViewDefinition(String tableName, String description, String repeatElementXpath, String subRepeatElement,String isStaticTable,String viewId,String moduleApiName,String isChildView) {
			this.tableName=tableName;
			this.description=description;
			this.repeatElementXpath=repeatElementXpath;
			this.subRepeatElement=subRepeatElement;
			this.isStaticTable = isStaticTable;
			this.viewId = viewId;
			this.moduleApiName = moduleApiName;
			this.isChildView = isChildView;
		}
		
		public ViewDefinition(String tableName, String description, String repeatElementXpath, String subRepeatElement,String isStaticTable,String viewId,String moduleApiName,String isChildView,String action,String href,String relatedModule) {
			this.tableName=tableName;
			this.description=description;
			this.repeatElementXpath=repeatElementXpath;
			this.subRepeatElement=subRepeatElement;
			this.isStaticTable = isStaticTable;
			this.viewId = viewId;
			this.moduleApiName = moduleApiName;
			this.isChildView = isChildView;
			this.action = action;
			this.href = href;
			this.relatedModule = relatedModule;
		}
	}
	/**
	 * No query text is supplied by this driver.
	 */
	@Override
	public String getName() {

		return null;
	}

	/**
	 * Configures the driver based on the incoming request and schedules follow-up work such as
	 * module listing or view enumeration.
	 */
	@Override
	public void execute(MetaDataRequest inWriter) throws CrmException {

		// Nothing is done unless the request accepts tables or views.
		if(!ModuleFilter.acceptsTables(inWriter)&&!ModuleFilter.acceptsViews(inWriter)){
			return;
		}
		
		// Views mode still lists modules first, because requestViews walks the moduleNames
		// filled by that first call.
		viewsAccepted = ModuleFilter.acceptsViews(inWriter);
		writer = inWriter;
		configure(writer);

		String url = settingsUrl + "modules";

		// The naming options come from connection properties, while the custom-view and
		// related-list switches come from settings.
		useSimpleNames = StringUtils.toBoolean(connection.getProperty("UseSimpleNames"), false);
		useDisplayNames = StringUtils.toBoolean(connection.getProperty("usedisplaynames"), false);
		includeCustomViews = StringUtils.toBoolean(settings.get("IncludeCustomViews"), false);
		includeRelatedLists = StringUtils.toBoolean(settings.get("IncludeRelatedLists"), false);

		// These settings entries are shared with requestViews, which overwrites them for each
		// later call.
		settings.put("repeatelementxpath", "/json/modules");
		settings.put("requesttype", "get");
		settings.put("url", url);
		writer.execute(new ZohoApiClient(), settings, this);

		if(viewsAccepted) {
			requestViews();
		}
	}
	
 
	/**
	 * RecordCallback callback invoked for each record encountered in the module metadata response.
	 */
	@Override
	public void onRecord(ConfigBag map) throws CrmException {

		if(collectingModules)
		{
			// A missing api_supported value counts as true, so only modules that explicitly set
			// false are skipped.
			if(!StringUtils.toBoolean(map.get("api_supported"), true)) {
				return;
			}
			
			writeModuleTable(map);
		} else {
			// A record with a display_value is treated as a custom view, and one with only a
			// display_label as a related list. A record with neither writes nothing. In both cases
			// the table name is the current module name joined by "_" to the record's name, then
			// simplified.
			if(!StringUtils.isEmpty(map.get("display_value"))) {
				String tableName = StringUtils.toSimpleName(currentModuleName + "_" + map.get("name"));
				String description;
				boolean isSystemDefined = StringUtils.toBoolean(map.get("system_defined"), false);

				if(isSystemDefined) {
					description = "Custom view, generated by ZohoCRM.";
				} else {
					description = "User-generated custom view.";
				}

				String isStaticTable = "false";
				String viewId = StringUtils.valueOrDefault(map.get("id"), null);
				String moduleApiName = map.get("system_name");
				// The record's system_name is passed as the label, while the definition carries
				// currentModuleName as its module API name.
				writeViewTable(new ViewDefinition(tableName, description,"/JSON/data", null, isStaticTable, viewId, currentModuleName, "false"),moduleApiName);
			} else if (!StringUtils.isEmpty(map.get("display_label"))) {
				String tableName = StringUtils.toSimpleName(currentModuleName + "_" + map.get("name"));
				String description = "Related View";
				String isStaticTable = "false";
				String relatedModule = StringUtils.valueOrDefault(map.get("module"), null);
				String viewId = StringUtils.valueOrDefault(map.get("id"), null);
				String action = StringUtils.valueOrDefault(map.get("action"), null);
				String href = StringUtils.valueOrDefault(map.get("href"), null);
				String moduleApiName = map.get("api_name");
				// The related list's action, href and target module are kept in the view
				// definition and written as "other:" values.
				writeViewTable(new ViewDefinition(tableName, description, "/JSON/data", null, isStaticTable, viewId, currentModuleName, "false", action, href, relatedModule), moduleApiName);
			}
		}
	}

	/**
	 * Emits table descriptors for each listed Zoho module.
	 */
	private void writeModuleTable(ConfigBag map) throws CrmException {

		// Spaces are stripped from module_name, so "Price Books" becomes "PriceBooks". This name
		// is used only for the empty check and when display names are on.
		String tableName = StringUtils.replace(map.get("module_name"), " ", "");
		String moduleApiName = map.get("api_name");
		// The name is recorded before the type filter below runs, so requestViews also visits
		// modules that get no row.
		moduleNames.add(map.get("api_name"));

		// A module is written only when the request accepts its type, TABLE or VIEW (see below).
		boolean editable = StringUtils.toBoolean(map.get("editable"), false);
		// Editable modules are written as TABLE only when tables are accepted, and non-editable
		// ones as VIEW only when views are accepted.
		if(!StringUtils.isEmpty(tableName) && (editable ? ModuleFilter.acceptsTables(writer) : ModuleFilter.acceptsViews(writer))) {
			if(!useDisplayNames) {
				tableName = moduleApiName;
			} else if(useSimpleNames) {
				tableName = StringUtils.toSimpleName(tableName);
			}

			writer.setValue("TableName", tableName);
			writer.setValue("other:moduleapiname", moduleApiName);
			writer.setValue("other:modulename", map.get("module_name"));
			writer.setValue("other:convertable",map.get("convertable"));
			writer.setValue("label", map.get("api_name"));

			// Activities and attachments are forced to be non-creatable. DealHistory keeps the
			// API's creatable value but never gets the COQL marker, which the remaining modules
			// receive when useCoql is set.
			if(StringUtils.equalsIgnoreCase(tableName, "activities") || StringUtils.equalsIgnoreCase(tableName, "attachments")) {
				writer.setValue("other:creatable", "false");
			}
			else if(StringUtils.equalsIgnoreCase(tableName, "DealHistory")) {
				writer.setValue("other:creatable", map.get("creatable"));
			}
			else {
				if(useCoql) {
					writer.setValue("other:iscoqlsupported", "true");
				}
				writer.setValue("other:creatable", map.get("creatable"));
			}
			writer.setValue("other:deletable",map.get("deletable"));
			if(StringUtils.equalsIgnoreCase(tableName, "activities")) {
				writer.setValue("other:editable","false");
			} else {
				writer.setValue("other:editable", map.get("editable"));
			}
			writer.setValue("other:viewable", map.get("viewable"));
			if(!editable) {
				writer.setValue("TableType", "VIEW");
			} else {
				writer.setValue("TableType", "TABLE");
			}
			writer.nextRow();
		}
	}

	/**
	* Descends into API endpoints that expose related lists or views and schedules additional calls.
	*/
	private void requestViews() throws CrmException {

		// The flag is cleared before any request is sent, so every record fetched below goes to
		// the view branch of onRecord.
		collectingModules = false;
		boolean isV2 = StringUtils.equalsIgnoreCase(connection.getProperty("Schema"), "v2");
		for(String moduleName : moduleNames) {
			if(moduleName != null && VIEW_DEFINITIONS.containsKey(moduleName)) {
				// Under the v2 schema every module with a fixed definition gets its view row.
				// Otherwise only Price_Books does.
				if(isV2 || StringUtils.equalsIgnoreCase(moduleName, "Price_Books")) {
					writeViewTable(VIEW_DEFINITIONS.get(moduleName), moduleName);
				}
			}
			if (includeCustomViews && !StringUtils.isEmpty(moduleName))
			{
				settings.put("repeatelementxpath", "/json/custom_views");
				settings.put("requesttype", "get");

				currentModuleName = moduleName;
				String url = settingsUrl + "custom_views?module=" + moduleName;
				settings.put("url", url);
				// This reuses the same callback, and for each record onRecord writes a view row
				// tagged with currentModuleName.
				writer.execute(new ZohoApiClient(), settings, this);
			}

			if(includeRelatedLists && !StringUtils.isEmpty(moduleName)) {
				settings.put("repeatelementxpath", "/json/related_lists");
				settings.put("requesttype", "get");

				currentModuleName = moduleName;
				String url = settingsUrl + "related_lists?module=" + moduleName;
				settings.put("url", url);
				writer.execute(new ZohoApiClient(), settings, this);
			}
		}
	}
	
	/**
	 * Writes a virtual table entry for any derived module-based views.
	 */
	private void writeViewTable(ViewDefinition definition, String label) throws CrmException {

		// TableType is set to VIEW twice. For fetched views, subRepeatElement is null, and action,
		// href and relatedModule are null unless the record was a related list.
		writer.setValue("TableName", definition.tableName);
		writer.setValue("Description", definition.description);
		writer.setValue("TableType", "VIEW");
		writer.setValue("other:isview", "true");
		writer.setValue("other:repeatelementxpath", definition.repeatElementXpath);
		writer.setValue("other:subrepeatelement", definition.subRepeatElement);
		writer.setValue("other:id", definition.viewId);
		writer.setValue("other:moduleapiname", definition.moduleApiName);
		writer.setValue("other:isstatictable", definition.isStaticTable);
		writer.setValue("other:ischildview", definition.isChildView);
		writer.setValue("TableType", "VIEW");
		writer.setValue("label", label);
		writer.setValue("other:action", definition.action);
		writer.setValue("other:href", definition.href);
		writer.setValue("other:relatedmodule", definition.relatedModule);
		writer.nextRow();
	}

}
