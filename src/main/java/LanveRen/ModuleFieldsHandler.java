/*
 * Describes one module's columns by writing one row per column to the request writer. The Id key
 * column comes first, then one row for each field the field-listing request returns, less the
 * module's excluded names. Filter pseudo-columns follow only when at least one field came back,
 * and the listed submodules end with a ModuleName column. execute sets the shared flags and lookup
 * data, then hands itself to the request as the record callback, so onRecord sees those values;
 * they must be set before the request runs.
 */
package LanveRen;

import java.util.ArrayList;
import java.util.Hashtable;

public class ModuleFieldsHandler extends CrmQueryDriver implements ColumnProvider, RecordCallback {

    /**
     * Lower-cased module names that get an extra ModuleName column after everything else.
     */
    private static final ArrayList<String> KNOWN_SUBMODULES = new ArrayList<String>();

    static {
        KNOWN_SUBMODULES.add("attachments");
        KNOWN_SUBMODULES.add("calls");
        KNOWN_SUBMODULES.add("events");
        KNOWN_SUBMODULES.add("tasks");
        KNOWN_SUBMODULES.add("notes");
    }

    /**
     * Set by the first onRecord call. It stays false when the request returned no fields, and then
     * no pseudo-columns are written.
     */
    private boolean fieldsRead = false;
    /**
     * Maps a lower-cased module name to the comma-separated api names of fields that are left out.
     * It is filled only when useCoql is on.
     */
    private Hashtable excludedFields = new Hashtable();
    private boolean isActivity;
    private boolean nameMismatch = false;
    private String[] excludedNames;
    private boolean hasExcludedFields;
    private boolean coqlSupported;
    /**
     * Maps a lower-cased module name to comma-separated field names. When the current module has
     * an entry, they are split into the inherited exemptFields.
     */
    protected Hashtable exemptFieldsByModule = new Hashtable();

    /**
     * configure must run before settings is read. Both lookup maps must be filled before the name
     * checks below. Excluded fields are loaded only with useCoql; without it, every field is
     * described.
     */
    @Override
    public void execute(MetaDataRequest writer) throws CrmException {
        this.writer = writer;

        super.configure(this.writer);

        // The module's api name is appended later to complete the request url.
        String url = settingsUrl + "fields?module=";

        if (useCoql) {
            initExcludedFields();
        }

        initExemptFields();

        // Read module meta info
        ModuleMeta moduleMeta = ModuleFilter.findModule(writer, settings.get("tablename"),
                true);

        coqlSupported = StringUtils.toBoolean(moduleMeta.get("other:iscoqlsupported"), false);
        tableName = moduleMeta.getName();

        // Lower-casing lets the table name match the lowercase keys of both lookup tables and of
        // KNOWN_SUBMODULES. For example, a table named Calls finds the entries stored under calls.
        String name = tableName.toLowerCase();

        if (StringUtils.equalsIgnoreCase(name, "activities")
                || StringUtils.equalsIgnoreCase(name, "attachments")) {
            isActivity = true;
        }

        // Spaces are removed from the module name before it is compared. The mismatch flag is passed
        // to describeField.
        String moduleName = StringUtils.replace(moduleMeta.get("other:modulename"), " ", "");
        if (!StringUtils.equalsIgnoreCase(name, moduleName)) {
            nameMismatch = true;
        }

        // For calls with useCoql on, excludedNames becomes [CTI_Entry]. With useCoql off the table
        // is empty, so hasExcludedFields stays false.
        if (excludedFields.containsKey(name)) {
            hasExcludedFields = true;
            excludedNames = StringUtils.split(
                    (String) excludedFields.get(name), ",");
        }

        if (exemptFieldsByModule.containsKey(name)) {
            exemptFields = StringUtils.split(
                    (String) exemptFieldsByModule.get(name), ",");
        }

        // A GET request is made, whose repeated records are read from /json/fields. The url ends
        // with the module's api name.
        settings.put("repeatelementxpath", "/json/fields");
        settings.put("requesttype", "get");
        settings.put("listingmetadata", "true");
        settings.put("url", url + moduleMeta.get("other:moduleapiname"));

        // the ID field
        addField("Id", true, "id", "string");

        // request the module's fields; each one is passed back to onRecord
        writer.execute(new ZohoApiClient(), settings, this);

        if (fieldsRead) {
            addPseudoColumns();
        }

        // Handle submodules
        if (KNOWN_SUBMODULES.contains(name)) {
            // Written after the pseudo-columns, so for tasks the rows are Id, the fields, the
            // pseudo-columns, then ModuleName.
            addField("ModuleName", false, "$se_module", "STRING");
        }

    }

    /**
     * Called once per field row. Rows whose api_name is in excludedNames are skipped.
     */
    @Override
    public void onRecord(ConfigBag bag) throws CrmException {
        fieldsRead = true;

        // When useCoql is off or the module has no entry, hasExcludedFields is false and every
        // field row is described.
        if (hasExcludedFields) {
            String apiName = bag.get("api_name");
            if (!StringUtils.arrayContains(excludedNames,
                    apiName, true)) {
                describeField(bag, isActivity, nameMismatch, coqlSupported);
            }

        } else {
            describeField(bag, isActivity, nameMismatch, coqlSupported);
        }
    }

    /**
     * The column argument serves as both label and api name. The key flag is written as the text
     * true or false.
     */
    private void addField(String fieldName, boolean isKey, String column, String dataType) throws CrmException {
        writer.setValue("ColumnName", fieldName);
        writer.setValue("IsKey", isKey + "");
        writer.setValue("DataTypeName", dataType);
        writer.setValue("label", column);
        writer.setValue("other:apiname", column);
        writer.nextRow();
    }

   
    private void addPseudoColumns() throws CrmException {
        // pseudo columns used as filters
        addPseudoField("Word", "STRING", "word", "EQUAL");
        addPseudoField("DuplicateCheckFields", "STRING",
                "duplicate_check_fields", "EQUAL");
        addPseudoField("Converted", "BOOLEAN", "converted", "EQUAL");
        addPseudoField("Approved", "BOOLEAN", "approved", "EQUAL");
        addPseudoField("CustomViewId", "STRING", "cvid", "EQUAL");
        addPseudoField("Trigger", "STRING", "trigger", "EQUAL");
    }

    /**
     * Every pseudo-column gets an empty api name. The parameter name becomes the filter name, and
     * the last argument becomes the filter operator.
     */
    private void addPseudoField(String pseudoField, String dataType, String paramName, String value) throws CrmException {
        addPseudoColumn(pseudoField, "", dataType, paramName, value);
    }

    private void addPseudoColumn(String name, String alias, String type, String paramName, String  value) throws CrmException {
        writer.setValue("ColumnName", name);
        writer.setValue("DataTypeName", type);
        writer.setValue("IsPseudoColumn", "true");
        writer.setValue("other:apiname", alias);
        writer.setValue("other:filtername", paramName);
        writer.setValue("other:filteroperator", value);
        // Only the Trigger column, matched ignoring case, gets an aggregate path.
        if (StringUtils.equalsIgnoreCase(name, "trigger"))
            writer.setValue("other:aggregate", "/trigger");

        writer.nextRow();
    }

    private void initExcludedFields() {
        excludedFields.put("cases",
                "Comments");
        excludedFields.put("calls", "CTI_Entry");
        excludedFields.put("pricebooks", "Pricing_Details");
        excludedFields.put("salesorders",
                "Product_Details");
        excludedFields.put("solutions", "Comments");
        // For activities
        excludedFields.put("meetings", "Participants");
        excludedFields.put("tasks", "BEST_TIME");
        excludedFields.put("events", "Participants");
        // submodules
        excludedFields.put("attachments", "$se_module");
        excludedFields.put("quotes", "Product_Details");
        excludedFields.put("purchaseorders", "Product_Details");
        excludedFields.put("accounts", "Attachment");

        excludedFields.put("invoices", "Product_Details");
    }

    private void initExemptFields() {
        exemptFieldsByModule.put("calls", "Reminder");
        exemptFieldsByModule.put("tasks", "Description");
    }

    @Override
    public String getName() {
        return null;
    }

}
