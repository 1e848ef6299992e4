/*
 * Builds column-metadata rows for one CRM module table and writes them through the shared writer.
 * execute reads the module's metadata and takes one of three paths. Static tables write a fixed
 * column list straight away. Other modules first load column specs, then request the module's
 * custom view, and each reply comes back through onRecord, which picks the specs that become rows.
 * Linked modules instead request the related module's field list, pass each reply to
 * describeFieldSimple, and then append an EntityId column. The flags, columns, apiversion and
 * moduleApiName set in execute are state that onRecord and its helpers read later, and every row
 * is a run of writer.setValue calls closed by nextRow.
 */
package LanveRen;

/**
 * The object passes itself as the RecordCallback to writer.execute, so replies to its own requests
 * come back in through onRecord while execute is still running.
 */
public class ZohoCrmTable extends CrmQueryDriver implements ColumnProvider, RecordCallback {

    /**
     * Chooses the branch in execute, and also decides whether onRecord does anything at all.
     */
    private boolean           b_staticTable;
    /**
     * True when the module metadata has a non-empty other:href entry; the request then describes
     * the related module's fields instead of a custom view.
     */
    private boolean           b_linked;
    /**
     * Filled only by loadColumns, so it is never set on the static-table path, where onRecord
     * returns before reaching populateField.
     */
    private ColumnSpec        columns[];
    private String            moduleApiName;
    private String            apiversion;
    /**
     * Read from module metadata; only handed on to describeFieldSimple for linked modules.
     */
    private boolean           b_CoqlSupported;

    @Override
    public void execute(MetaDataRequest req) throws CrmException {
        // Runs before the inherited settings, writer and connection fields are read below.
        configure(req);

        tableName = settings.get("tablename");
        ModuleMeta moduleMeta = ModuleFilter.findModule(writer, tableName, true);
        // A missing or unreadable flag counts as no COQL support.
        b_CoqlSupported = StringUtils.toBoolean(moduleMeta.get("other:iscoqlsupported"), false);
        // The default here is true, so a module whose metadata lacks other:isstatictable takes the
        // fixed-column branch and makes no request.
        b_staticTable = StringUtils.toBoolean(moduleMeta.get("other:isstatictable"), true);
        // Only "v2" is checked by name, in onRecord. Any other value, including the "v4" default,
        // reads field names from the repeated "fields_api_name" entries.
        apiversion = StringUtils.valueOrDefault(connection.getProperty("schema"), "v4");

        if ( ! b_staticTable) {
            // Any non-empty href marks the module as linked; an empty or missing one keeps the
            // custom-view path.
            b_linked = (StringUtils.isEmpty(moduleMeta.get("other:href")) == false);

            // populateField walks columns. Columns must be loaded before queryCustomView, which
            // passes this object as the callback that ends up in onRecord.
            loadColumns(req, settings);

            // Set before either request, because addColumn builds its References value from it,
            // for example Accounts gives Accounts.Id.
            moduleApiName = StringUtils.valueOrDefault(moduleMeta.get("other:moduleapiname"), null);

            if ( ! b_linked) {
                queryCustomView(StringUtils.valueOrDefault(moduleMeta.get("other:id"), null), moduleApiName);
            } else {
                queryFields(moduleMeta.get("other:relatedModule"));
            }
        } else {
            // Table names are compared case-insensitively. A static table with any other name
            // writes no rows.
            if (StringUtils.equalsIgnoreCase(tableName, "InvoiceProductDetails")) {
                addInvoiceProductColumns();
            } else if (StringUtils.equalsIgnoreCase(tableName, "PriceBookPricingDetails")) {
                addPriceBookPricingColumns();
            } else if (StringUtils.equalsIgnoreCase(tableName, "PurchaseOrderProductDetails")) {
                addPurchaseOrderProductColumns();
            } else if (StringUtils.equalsIgnoreCase(tableName, "QuoteProductDetails")) {
                addQuoteProductColumns();
            } else if (StringUtils.equalsIgnoreCase(tableName, "SalesOrderProductDetails")) {
                addSalesOrderProductColumns();
            }
        }
    }

	/**
	 * One field row from ModuleFieldsHandler, copied by loadColumns and later matched by
	 * populateField against requested API names.
	 */
	public static class ColumnSpec {
		public String  columnName;
	    public String  dataType;
	    public int     columnSize;
	    public String  apiName;
	    public String  label;
	    public String  aggregate;
	    public String  customField;
	    public String  jsonType;
	    public boolean parentObject;
	    public boolean pickList;
	}
    
    /**
     * Copies the table settings into fresh request params and fetches one settings row per module
     * field. It keeps them as ColumnSpecs in the order returned, replacing any earlier array.
     */
    private void loadColumns( MetaDataRequest req, ConfigBag table ) throws CrmException {
        ConfigBag params = req.createSettings();
        StringUtils.copyEntries(table, params, false);
        ConfigBag fieldsTuples[] = req.fetchRows(new ModuleFieldsHandler(), params);
        columns = new ColumnSpec[ fieldsTuples.length ];

        for (int cnt = 0; cnt < fieldsTuples.length; cnt++) {
            ConfigBag fieldsTuple = fieldsTuples[ cnt ];

            ColumnSpec spec = new ColumnSpec();
            spec.columnName = fieldsTuple.get("ColumnName");
            spec.dataType = fieldsTuple.get("DataTypeName");
            // toInt falls back to 500, so a field row with no usable ColumnSize is reported with
            // size 500.
            spec.columnSize = StringUtils.toInt(fieldsTuple.get("ColumnSize"), 500);
            spec.apiName = fieldsTuple.get("other:apiname");
            spec.label = fieldsTuple.get("label");
            spec.aggregate = fieldsTuple.get("other:aggregate");
            spec.customField = fieldsTuple.get("other:customfield");
            spec.jsonType = fieldsTuple.get("other:jsontype");
            // Both flags default to false when absent. parentObject later sends the field to
            // addParentColumn instead of the full column definition.
            spec.pickList = StringUtils.toBoolean(fieldsTuple.get("other:ispicklist"), false);
            spec.parentObject = StringUtils.toBoolean(fieldsTuple.get("other:parentisobject"), false);
            columns[ cnt ] = spec;
        }
    }

    // Requests the module's custom view; the fields it lists are passed to onRecord.
    private void queryCustomView( String viewId, String module ) throws CrmException {
        // settings is shared and changed in place: these keys overwrite whatever url and xpath an
        // earlier request left in it.
        settings.put("repeatelementxpath", "/json/custom_views");
        settings.put("requesttype", "get");
        // With a view id of 123 and module Accounts, the URL is settingsUrl followed by
        // custom_views/123?module=Accounts.
        String requestURL =  settingsUrl + "custom_views/" + viewId + "?module=" + module;
        settings.put("url", requestURL);

        // Blocks while replies arrive in onRecord, so all field rows are written before this
        // returns.
        writer.execute(new ZohoApiClient(), settings, this);
    }

    // Describes the fields of the related module and adds the parent record id column.
 	private void queryFields( String module ) throws CrmException {
        String requestURL = settingsUrl + "fields?module=" + module;
        settings.put("repeatelementxpath", "/json/fields");
        settings.put("requesttype", "get");
        settings.put("url", requestURL);

        // Each reply reaches onRecord, which, with b_linked true, passes it to
        // describeFieldSimple.
        writer.execute(new ZohoApiClient(), settings, this);

        // Written after execute returns, so EntityId is always the last row of a linked table.
        addColumn("EntityId", "STRING", "255", "true", "true", "Record id of the parent module");
    }

    /**
     * Writes one complete row from string arguments, taking catalog and schema from the writer's
     * connection attribute. References always points at the Id of the current moduleApiName.
     */
    public void addColumn( String name, String dataType, String size, String mirrorToOutput, String IsReadOnly, String description )
            throws CrmException {
        ConnectionInfo connInfo = ( ConnectionInfo )writer.getAttribute( "connection" );
        writer.setValue("BaseCatalogName", connInfo.getCatalog());
        writer.setValue("BaseSchemaName", connInfo.getSchemaName());
        writer.setValue("ColumnName", name);
        writer.setValue("DataTypeName", dataType);
        writer.setValue("References", moduleApiName + "." + "Id");
        writer.setValue("ColumnSize", size);
        // A column marked other:mirrortooutput shows the value that its WHERE criteria gave.
        writer.setValue("other:mirrortooutput", mirrorToOutput);
        writer.setValue("IsReadOnly", IsReadOnly);
        writer.setValue("Description", description);
        writer.nextRow();
    }

    /**
     * Fixed columns for invoice line items. Most read paths under Product_Details, while InvoiceId
     * reads the parent record's top-level id.
     */
    private void addInvoiceProductColumns( ) throws CrmException {
        // Id is the only key besides the parent reference.
        addKeyColumn("Id", "string", true, "Product_Details/id", "A unique numeric identifier for the product detail.");
        // Key column and foreign key together: the parent's own id ties each line item to its
        // invoice.
        addReferenceColumn("InvoiceId", "string", true, "id", "A unique numeric identifier for the invoice this product detail belongs to.", "Invoices.Id");
        // Not a key, but it still references Products.Id, so it is added as a reference column
        // rather than a plain key column.
        addReferenceColumn("ProductId", "string", false, "Product_Details/product/id", "A unique numeric identifier for the id of the product.", "Products.Id");
        addKeyColumn("ProductCode", "string", false, "Product_Details/product/Product_Code", "The code of the product.");
        addKeyColumn("ProductName", "string", false, "Product_Details/product/name", "The name of the product.");
        addKeyColumn("ProductDescription", "string", false, "Product_Details/product_description", "The description of the product.");
        addKeyColumn("Quantity", "double", false, "Product_Details/quantity", "The quantity of products in this product detail.");
        addKeyColumn("Discount", "decimal", false, "Product_Details/discount", "The discount applied to this product detail.");
        addKeyColumn("TotalAfterDiscount", "decimal", false, "Product_Details/total_after_discount", "The total after discount for this product detail.");
        addKeyColumn("NetTotal", "decimal", false, "Product_Details/net_total", "The net total for this product detail.");
        addKeyColumn("Book", "string", false, "Product_Details/book", "The book linked with this product detail.");
        addKeyColumn("Tax", "decimal", false, "Product_Details/tax", "The total tax of this product detail.");
        addKeyColumn("ListPrice", "decimal", false, "Product_Details/list_price", "The listing price of this product detail.");
        addKeyColumn("UnitPrice", "decimal", false, "Product_Details/unit_price", "The unit price of the product.");
        addKeyColumn("QuantityInStock", "double", false, "Product_Details/quantity_in_stock", "The quantity in stock for this product.");
        addKeyColumn("Total", "decimal", false, "Product_Details/total", "The total price for this product detail.");
        // Passes aggregate as true, so the path goes to other:aggregate instead of other:apiname.
        // Unlike the other paths, it starts with a slash.
        addAggregateColumn("LineTax", "string", false, "/Product_Details/line_tax", "A line tax aggregate regarding this product detail.", true);
    }

    /**
     * Price book tiers: each row is a discount that applies between FromRange and ToRange, keyed
     * by Id plus the parent PriceBookId.
     */
    private void addPriceBookPricingColumns( ) throws CrmException {
        addKeyColumn("Id", "string", true, "Pricing_Details/id", "A unique numeric identifier for the pricing detail.");
        addReferenceColumn("PriceBookId", "string", true, "id", "A unique numeric identifier for the price book this pricing detail belongs to.", "PriceBooks.Id");
        addKeyColumn("Discount", "decimal", false, "Pricing_Details/discount", "How much discount should be applied for this pricing detail.");
        addKeyColumn("FromRange", "decimal", false, "Pricing_Details/from_range", "Starting from what amount should this discount be applied.");
        addKeyColumn("ToRange", "decimal", false, "Pricing_Details/to_range", "Until what amount should this discount be applied.");
    }

    /**
     * Same line-item layout as invoices; only the parent column and its Products-style reference
     * target differ.
     */
    private void addPurchaseOrderProductColumns( ) throws CrmException {
        addKeyColumn("Id", "string", true, "Product_Details/id", "A unique numeric identifier for the product detail.");
        addReferenceColumn("PurchaseOrderId", "string", true, "id", "A unique numeric identifier for the purchase order this product detail belongs to.", "PurchaseOrders.Id");
        addReferenceColumn("ProductId", "string", false, "Product_Details/product/id", "A unique numeric identifier for the id of the product.", "Products.Id");
        addKeyColumn("ProductCode", "string", false, "Product_Details/product/Product_Code", "The code of the product.");
        addKeyColumn("ProductName", "string", false, "Product_Details/product/name", "The name of the product.");
        addKeyColumn("ProductDescription", "string", false, "Product_Details/product_description", "The description of the product.");
        addKeyColumn("Quantity", "double", false, "Product_Details/quantity", "The quantity of products in this product detail.");
        addKeyColumn("Discount", "decimal", false, "Product_Details/discount", "The discount applied to this product detail.");
        addKeyColumn("TotalAfterDiscount", "decimal", false, "Product_Details/total_after_discount", "The total after discount for this product detail.");
        addKeyColumn("NetTotal", "decimal", false, "Product_Details/net_total", "The net total for this product detail.");
        addKeyColumn("Book", "string", false, "Product_Details/book", "The book linked with this product detail.");
        addKeyColumn("Tax", "decimal", false, "Product_Details/tax", "The total tax of this product detail.");
        addKeyColumn("ListPrice", "decimal", false, "Product_Details/list_price", "The listing price of this product detail.");
        addKeyColumn("UnitPrice", "decimal", false, "Product_Details/unit_price", "The unit price of the product.");
        addKeyColumn("QuantityInStock", "double", false, "Product_Details/quantity_in_stock", "The quantity in stock for this product.");
        addKeyColumn("Total", "decimal", false, "Product_Details/total", "The total price for this product detail.");
        addAggregateColumn("LineTax", "string", false, "/Product_Details/line_tax", "A line tax aggregate regarding this product detail.", true);
    }

    /**
     * Same line-item layout as invoices, with the parent column pointing at Quotes.Id.
     */
    private void addQuoteProductColumns( ) throws CrmException {
        addKeyColumn("Id", "string", true, "Product_Details/id", "A unique numeric identifier for the product detail.");
        addReferenceColumn("QuoteId", "string", true, "id", "A unique numeric identifier for the quote this product detail belongs to.", "Quotes.Id");
        addReferenceColumn("ProductId", "string", false, "Product_Details/product/id", "A unique numeric identifier for the id of the product.", "Products.Id");
        addKeyColumn("ProductCode", "string", false, "Product_Details/product/Product_Code", "The code of the product.");
        addKeyColumn("ProductName", "string", false, "Product_Details/product/name", "The name of the product.");
        addKeyColumn("ProductDescription", "string", false, "Product_Details/product_description", "The description of the product.");
        addKeyColumn("Quantity", "double", false, "Product_Details/quantity", "The quantity of products in this product detail.");
        addKeyColumn("Discount", "decimal", false, "Product_Details/discount", "The discount applied to this product detail.");
        addKeyColumn("TotalAfterDiscount", "decimal", false, "Product_Details/total_after_discount", "The total after discount for this product detail.");
        addKeyColumn("NetTotal", "decimal", false, "Product_Details/net_total", "The net total for this product detail.");
        addKeyColumn("Book", "string", false, "Product_Details/book", "The book linked with this product detail.");
        addKeyColumn("Tax", "decimal", false, "Product_Details/tax", "The total tax of this product detail.");
        addKeyColumn("ListPrice", "decimal", false, "Product_Details/list_price", "The listing price of this product detail.");
        addKeyColumn("UnitPrice", "decimal", false, "Product_Details/unit_price", "The unit price of the product.");
        addKeyColumn("QuantityInStock", "double", false, "Product_Details/quantity_in_stock", "The quantity in stock for this product.");
        addKeyColumn("Total", "decimal", false, "Product_Details/total", "The total price for this product detail.");
        addAggregateColumn("LineTax", "string", false, "/Product_Details/line_tax", "A line tax aggregate regarding this product detail.", true);
    }

    /**
     * Same line-item layout as invoices, with the parent column pointing at SalesOrders.Id.
     */
    private void addSalesOrderProductColumns( ) throws CrmException {
        addKeyColumn("Id", "string", true, "Product_Details/id", "A unique numeric identifier for the product detail.");
        addReferenceColumn("SalesOrderId", "string", true, "id", "A unique numeric identifier for the sales order this product detail belongs to.", "SalesOrders.Id");
        addReferenceColumn("ProductId", "string", false, "Product_Details/product/id", "A unique numeric identifier for the id of the product.", "Products.Id");
        addKeyColumn("ProductCode", "string", false, "Product_Details/product/Product_Code", "The code of the product.");
        addKeyColumn("ProductName", "string", false, "Product_Details/product/name", "The name of the product.");
        addKeyColumn("ProductDescription", "string", false, "Product_Details/product_description", "The description of the product.");
        addKeyColumn("Quantity", "double", false, "Product_Details/quantity", "The quantity of products in this product detail.");
        addKeyColumn("Discount", "decimal", false, "Product_Details/discount", "The discount applied to this product detail.");
        addKeyColumn("TotalAfterDiscount", "decimal", false, "Product_Details/total_after_discount", "The total after discount for this product detail.");
        addKeyColumn("NetTotal", "decimal", false, "Product_Details/net_total", "The net total for this product detail.");
        addKeyColumn("Book", "string", false, "Product_Details/book", "The book linked with this product detail.");
        addKeyColumn("Tax", "decimal", false, "Product_Details/tax", "The total tax of this product detail.");
        addKeyColumn("ListPrice", "decimal", false, "Product_Details/list_price", "The listing price of this product detail.");
        addKeyColumn("UnitPrice", "decimal", false, "Product_Details/unit_price", "The unit price of the product.");
        addKeyColumn("QuantityInStock", "double", false, "Product_Details/quantity_in_stock", "The quantity in stock for this product.");
        addKeyColumn("Total", "decimal", false, "Product_Details/total", "The total price for this product detail.");
        addAggregateColumn("LineTax", "string", false, "/Product_Details/line_tax", "A line tax aggregate regarding this product detail.", true);
    }

    /**
     * Despite its name, it is used for key and non-key columns alike. It only means a column with
     * no References value.
     */
    private void addKeyColumn( String Name, String DataTypeName, boolean IsKey, String NameForAPIRequests, String Description )
            throws CrmException {
        addReferenceColumn(Name, DataTypeName, IsKey, NameForAPIRequests, Description, null);
    }

    /**
     * Adds a column with no reference; when aggregate is true its path is written as
     * other:aggregate.
     */
    private void addAggregateColumn( String Name, String DataTypeName, boolean IsKey, String NameForAPIRequests, String Description,
            boolean aggregate ) throws CrmException {
        addColumnWithOptions(Name, DataTypeName, IsKey, NameForAPIRequests, Description, null, aggregate);
    }

    /**
     * Adds a non-aggregate column; a null References leaves that value unset.
     */
    private void addReferenceColumn( String Name, String DataTypeName, boolean IsKey, String NameForAPIRequests, String Description,
            String References ) throws CrmException {
        addColumnWithOptions(Name, DataTypeName, IsKey, NameForAPIRequests, Description, References, false);
    }

    /**
     * Every fixed column goes through here and ends as one read-only row.
     */
    private void addColumnWithOptions( String Name, String DataTypeName, boolean IsKey, String NameForAPIRequests, String Description,
            String References, boolean aggregate ) throws CrmException {
        ConnectionInfo connInfo = ( ConnectionInfo )writer.getAttribute( "connection" );
        writer.setValue("BaseCatalogName", connInfo.getCatalog());
        writer.setValue("BaseSchemaName", connInfo.getSchemaName());
        writer.setValue("ColumnName", Name);
        writer.setValue("DataTypeName", DataTypeName);
        // The boolean key flag is written as text, since the writer takes string values.
        writer.setValue("IsKey", StringUtils.toText(IsKey));

        // The path goes under exactly one key, so an aggregate column has no other:apiname.
        if ( aggregate ) {
        	writer.setValue("other:aggregate", NameForAPIRequests);
        } else {
        	writer.setValue("other:apiname", NameForAPIRequests);
        }

        writer.setValue("Description", Description);
        // label repeats the API path rather than a display name.
        writer.setValue("label", NameForAPIRequests);

        // Only reference columns set References; the others leave it out.
        if (References != null) {
            writer.setValue("References", References);
        }

        writer.setValue("IsReadOnly", "true");
        writer.nextRow();
    }

    @Override
    public void onRecord( ConfigBag fields ) throws CrmException {
        // Static tables already wrote all their rows in execute, so field callbacks add nothing
        // for them.
        if ( ! b_staticTable) {
            if ( ! b_linked ) {
                // Compared case-insensitively; v2 replies list the fields as one comma-separated
                // string.
                if ( StringUtils.equalsIgnoreCase(apiversion, "v2")) {
                    // An empty or missing fields entry gives an empty array, so that reply writes
                    // no rows. For example, "Last_Name,Email" leads to two populateField calls.
                    String requestedFields[] = StringUtils.isEmpty(fields.get("fields")) == false ? StringUtils.split(fields.get("fields"), ",") : new String[ ] { };

                    for (String aField : requestedFields) {
                        populateField(aField, fields);
                    }
                } else {
                    // Any other version repeats fields_api_name once per field, and these are read
                    // by index.
                    int requestedFieldCount = fields.count("fields_api_name");

                    for (int cnt = 0; cnt < requestedFieldCount; cnt++) {
                        String requestedField = fields.getAt("fields_api_name", cnt);
                        populateField(requestedField, fields);
                    }
                }
            } else {
                // For linked modules, each field reply is described directly, without any matching
                // against the loaded columns.
                describeFieldSimple(fields, b_CoqlSupported);
            }
        }
    }

	private void populateField(String requestedField, ConfigBag fields) throws CrmException {
		// Every column whose API name is the requested name, or a path under it (a lookup's /id and
		// /name), adds a row. A requested name with no match adds nothing, and the same name
		// requested twice adds its rows twice.
		for ( int cnt = 0; cnt < columns.length; cnt++ ) {
		    ColumnSpec spec = columns[ cnt ];

		    // A separator is needed after the requested name. For example, Owner matches Owner,
		    // Owner/id and Owner.email, but not OwnerName.
		    if (StringUtils.equalsIgnoreCase(spec.apiName, requestedField) || StringUtils.startsWith(spec.apiName, requestedField + "/", true)
		            || StringUtils.startsWith(spec.apiName, requestedField + ".", true)) {
		        // Parent-object specs get the short row; every other match gets the full
		        // definition.
		        if (spec.parentObject) {
		            addParentColumn(spec, requestedField);
		        } else {
		            addColumnDefinition(spec, fields, requestedField);
		        }
		    }
		}
	}

	/**
	 * Writes the full read-only row for a matched spec. Size or numeric info depends on dataType,
	 * and the other values are copied from the spec.
	 */
	private void addColumnDefinition(ColumnSpec spec, ConfigBag fields, String requestedField) throws CrmException {
		writer.setValue("ColumnName", spec.columnName);
		writer.setValue("DataTypeName", spec.dataType + "");

		// INT, DECIMAL, LONG and DOUBLE take precision and scale from the reply. DATETIME gets no
		// size, and every other type gets the loaded columnSize.
		if (StringUtils.equalsIgnoreCase( spec.dataType, "INT" ) || StringUtils.equalsIgnoreCase( spec.dataType, "DECIMAL" ) || StringUtils.equalsIgnoreCase( spec.dataType, "LONG" )
		        || StringUtils.equalsIgnoreCase( spec.dataType, "DOUBLE" )) {
		    // These values come from the reply, not the spec, so all numeric columns matched in
		    // one reply share the same length and decimal_place.
		    addNumericInfo(fields);
		} else {
		    if ( ! StringUtils.equalsIgnoreCase( spec.dataType, "DATETIME" )) {
		        writer.setValue("ColumnSize", spec.columnSize + "");
		    }
		}

		writer.setValue("other:apiname", spec.apiName);
		writer.setValue("other:customfield", spec.customField);
		writer.setValue("other:jsontype", spec.jsonType);
		writer.setValue("other:aggregate", spec.aggregate);
		writer.setValue("label", spec.label);
		// The boolean is written as text, "true" or "false".
		writer.setValue("other:ispicklist", spec.pickList + "");
		// Records the name as requested, so rows from Owner/id and Owner/name both carry Owner.
		writer.setValue("other:nameForAPIRequests", requestedField);
		writer.setValue("IsReadOnly", "true");
		writer.nextRow();
	}

	/**
	 * Writes a reduced row with no size, label or IsReadOnly value, marked with
	 * other:parentisobject true.
	 */
	private void addParentColumn(ColumnSpec spec, String requestedField) throws CrmException {
		writer.setValue("ColumnName", spec.columnName);
		writer.setValue("DataTypeName", spec.dataType);
		writer.setValue("other:apiname", spec.apiName);
		writer.setValue("other:parentisobject", "true");
		writer.setValue("other:nameForAPIRequests", requestedField);
		writer.nextRow();
	}

	/**
	 * Copies length as NumericPrecision and decimal_place as NumericScale, leaving out each one
	 * that is empty or missing.
	 */
	private void addNumericInfo(ConfigBag fields) throws CrmException {
		String length = fields.get("length");
		if ( ! StringUtils.isEmpty( length )) {
		    writer.setValue("NumericPrecision", length);
		}
		String decimal_place = fields.get("decimal_place");
		if ( ! StringUtils.isEmpty( decimal_place )) {
		    writer.setValue("NumericScale", decimal_place);
		}
	}

    @Override
    public String getName() {
        return null;
    }
}
