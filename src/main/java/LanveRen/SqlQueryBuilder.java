/*
 * Turns a parsed query and its field registry into either a COQL select statement or a REST
 * endpoint URL with query parameters, with buildQuery choosing between them from the operation and
 * the module metadata. The module metadata, the module and settings URL prefixes, the page size,
 * the limit and the offset must all be set before buildQuery runs. Criteria trees are walked in
 * two different ways. appendWhere renders them as COQL text into whereClause, while collectFilters
 * pulls equality tests out as URL parameters and path values. On the COQL path buildQuery returns
 * only the coql endpoint, and finishSql must be called afterwards to complete the statement held
 * in sql.
 */
package LanveRen;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class SqlQueryBuilder
{
	
	private QueryCriteria queryInfo = null;
	private SqlOperation operation;
	private FieldMetaRegistry fields = null;
	private String moduleName;
	private String href;
	private boolean fetchFields = false;
	private String moduleApiName = "";
	/**
	 * Query-string parameters (filter values, the fields projection, ids, layout_id), written by
	 * buildQueryParams in insertion order; putParam replaces an entry by case-insensitive name.
	 */
	private ArrayList<QueryParam> urlParams = new ArrayList<QueryParam>(); 
	/**
	 * Equality values keyed by lowercased registry field name, handed to
	 * ModuleFilter.resolveEndpoint together with the endpoint templates.
	 */
	private List<QueryParam> whereParams = new ArrayList<QueryParam>(); 
	private ModuleMeta moduleMeta;
	/**
	 * COQL condition text from appendWhere; it reaches sql only in finishSql, which is why
	 * buildCoqlQuery writes the where keyword before the conditions exist in sql.
	 */
	private StringBuilder whereClause = new StringBuilder();
	/**
	 * Comma-separated COQL sort terms from appendOrderBy, emitted by finishSql after the
	 * conditions.
	 */
	private StringBuilder orderClause = new StringBuilder();
	private int offset;
	private int limit;
	private int pageIndex = 0;
	private boolean lookupSet = false;
	private boolean sortingEnabled = false;
	private String currentLookupValue = null;
	private int pageSize;
	private String lookupField;           // field whose filter value is captured as the lookup value
	private String cursor = null;
	private String moduleUrl;            // base URI prefix of the endpoints
	private String settingsUrl;          // alternate URI prefix of the endpoints
	private boolean useCoql=false;
	/**
	 * Set by appendFieldsSelect when it added a fields URL parameter, so buildRestQuery does not
	 * add the full-registry field list as well for cvid requests.
	 */
	private boolean fieldsParamAdded;		
	private String cvid;    
	/**
	 * COQL statement under construction: created by buildCoqlQuery and completed by finishSql, so
	 * finishSql requires a prior COQL build.
	 */
	public StringBuilder sql;

	public SqlQueryBuilder(QueryCriteria queryInfo, FieldMetaRegistry fields, SqlOperation operation)
	{
		this.queryInfo = queryInfo;
		this.fields = fields;
		this.operation = operation; 
	}
	
	
	/**
	 * The main method
	 * @return a sql String for the query
	 * @throws CrmException
	 */
	public String buildQuery() throws CrmException{
		// Lowercased so that the comparisons in buildEndpoints match built-in names such as
		// invoiceproductdetails whatever case the query used.
		moduleName = queryInfo.getModuleName().toLowerCase();
		// A non-empty other:iscoqlSupported flag sends selects to COQL. Every other select,
		// delete, update, deleted-record lookup and upsert becomes a REST URL, inserts only
		// produce a URL for the pipeline module, and any other operation raises a 500 error.
		if (operation==SqlOperation.SELECT&& !StringUtils.isEmpty(moduleMeta.get("other:iscoqlSupported")))
			return buildCoqlQuery();
		else if (operation == SqlOperation.SELECT||operation==SqlOperation.DELETE||operation==SqlOperation.UPDATE||operation==SqlOperation.GETDELETED||operation==SqlOperation.UPSERT)
			return buildRestQuery();
		else if(operation==SqlOperation.INSERT)
		{
			return buildPipelineQuery();
		}
		else throw ErrorFactory.create("500", StringUtils.format("The SQL statement '{0}' is not supported.", new String[]{operation.toString()}), new Object[0]);
	}
	/**
	 * Returns candidate endpoint templates in the order they are added. With no module API name,
	 * known built-in module names map to fixed templates under moduleUrl or settingsUrl, and any
	 * other name yields an empty array. With an API name, the operation and href choose the path.
	 * For example, Leads with no href on a plain select gives moduleUrl+Leads and
	 * moduleUrl+Leads/{id}, and with useCoql the first of these becomes moduleUrl+coql.
	 */
	private static  String[] buildEndpoints(String moduleName, String href, SqlOperation operation, boolean hasWhereClause, String moduleApiName, String moduleUrl, String settingsUrl, boolean useCoql) 
	{
		ArrayList<String> endpoints = new ArrayList<String>();
		
		if("".equals(moduleApiName))
		{
		    if (moduleName.equals("invoiceproductdetails"))
            {
				endpoints.add(moduleUrl + "Invoices");
				endpoints.add(moduleUrl+"Invoices/{invoiceid}");
            }
			else if (moduleName.equals("organizations"))
				endpoints.add(moduleUrl+"org");
            else if (moduleName.equals("pricebookpricingdetails"))
            {
            	// The fields=Pricing_Details query is added only when moduleUrl does not contain
            	// v2.
            	if (!StringUtils.contains(moduleUrl, "v2", true))
            		endpoints.add(moduleUrl + "Price_Books?fields=Pricing_Details");
				else 
					endpoints.add(moduleUrl+"Price_Books");
				endpoints.add(moduleUrl+"Price_Books/{pricebookid}");
            }
            else if (moduleName.equals("profiles"))
            {
            	endpoints.add(settingsUrl+"profiles");
            	endpoints.add(settingsUrl+"profiles/{id}");
            }
            else if (moduleName.equals("purchaseorderproductdetails"))
            {
				endpoints.add(moduleUrl + "Purchase_Orders");
				endpoints.add(moduleUrl+"Purchase_Orders/{purchaseorderid}");
            }
            else if (moduleName.equals("quoteproductdetails"))
            {
             	endpoints.add(moduleUrl + "Quotes");
				endpoints.add(moduleUrl+"Quotes/{quoteid}");
            }
            else if (moduleName.equals("roles"))
            {
              	endpoints.add(settingsUrl+"roles");
				endpoints.add(settingsUrl+"roles/{id}");
            }
            else if (moduleName.equals("salesorderproductdetails"))
            {
              	endpoints.add(moduleUrl + "Sales_Orders");
				endpoints.add(moduleUrl+"Sales_Orders/{salesorderid}");
            }
			else if (moduleName.equals("stagehistories"))
			{
				// When moduleUrl equals v2 ignoring case, only the Deals-scoped item template is
				// added here. Otherwise the top-level Stage_History pair comes first, and the
				// Deals-scoped collection template is added last in both cases.
				if(!StringUtils.equalsIgnoreCase(moduleUrl, "v2"))
				{
				endpoints.add(moduleUrl + "Stage_History");
				endpoints.add(moduleUrl + "Stage_History/{id}");
				}
				else
					endpoints.add(moduleUrl + "Deals/{dealid}/Stage_History/{id}");
				endpoints.add(moduleUrl + "Deals/{dealid}/Stage_History");
			}

            else if (moduleName.equals("users"))
            {
              	endpoints.add(moduleUrl+"users");
				endpoints.add(moduleUrl+"users/{id}");
            }
			else if(moduleName.equals("customfieldhistorytracking"))
			{
				// Braced placeholders are passed unresolved to ModuleFilter.resolveEndpoint along
				// with whereParams.
				endpoints.add(moduleUrl+"{modulename}/{entityid}/{historyname}?{fieldname}");
			}
			else if (moduleName.equals("moduleattachedfiles"))
			{
				endpoints.add(moduleUrl+"{modulename}");
			}
			else if (moduleName.equals("territories"))
			{
				endpoints.add(settingsUrl+"territories"); 
			}
			else if (moduleName.equals("currencies"))
			{
				endpoints.add(moduleUrl+"org/currencies");
				endpoints.add(moduleUrl+"org/currencies/{Id}");
			}
			else if(moduleName.equals("recordcount"))
			{
				endpoints.add(moduleUrl+"{modulename}/actions/count");
			}
			else if(moduleName.equals("pipeline"))
			{
				endpoints.add(moduleUrl+"settings/pipeline");
				endpoints.add(moduleUrl+"settings/pipeline/{id}");
			}
			else if(moduleName.equals("fields")||moduleName.equals("listfields"))
			{
				endpoints.add(moduleUrl+"settings/fields");
			}
			else if(moduleName.equals("modules"))
			{
				endpoints.add(moduleUrl+"settings/modules");
			}
			else if(moduleName.equals("layouts"))
			{
				endpoints.add(moduleUrl+"settings/layouts");
			}
			else if(moduleName.equals("contactroles"))
			{
				endpoints.add(moduleUrl+"Contacts/roles");
				endpoints.add(moduleUrl+"Contacts/roles/{id}");
			}
		}
		else if (!"".equals(moduleApiName))
		{
			if (operation==SqlOperation.GETDELETED)
			{
				endpoints.add(moduleUrl+moduleApiName+"/deleted");
			}
			else if(operation==SqlOperation.UPSERT)
			{
				endpoints.add(moduleUrl+moduleApiName+"/upsert");
			
			}
			else
			{
				if (hasWhereClause)
				{
					endpoints.add(moduleUrl+moduleApiName+"/search");
				}
				else if(!StringUtils.isEmpty(href))
					endpoints.add(moduleUrl+href);
				else
				{
					if (useCoql)
						endpoints.add(moduleUrl+"coql");
					else
						endpoints.add(moduleUrl+moduleApiName);
				}
				// Groups as (not attachments and no href) or (delete on attachments). So ordinary
				// modules without href get an item template, while attachments get one only when
				// deleting; a select on attachments yields just moduleUrl+attachments.
				if ((!StringUtils.equalsIgnoreCase(moduleApiName,"attachments"))&& StringUtils.isEmpty(href)||(operation== SqlOperation.DELETE)&& StringUtils.equalsIgnoreCase(moduleApiName,"attachments"))
					endpoints.add(moduleUrl+moduleApiName+"/{id}");	
			}
		}
		return endpoints.toArray(new String[0]);
	}
	/**
	 * Builds a COQL select statement.
	 * @return CoqlSql
	 * @throws CrmException 
	 */
	private String buildCoqlQuery() throws CrmException
	{
		// A fresh buffer on each call; the field list, the from part and the where keyword go in
		// now, and the conditions, order and limit are added by finishSql.
		sql = new StringBuilder();
		sql.append("select ");
		appendFieldsSelect();
		sql.append(" from ").append(moduleMeta.get("other:moduleapiname")).append(" ");
		if (queryInfo.getCriteria()!=null)
			appendWhere(queryInfo.getCriteria(), true);
		// When there are no conditions, the fixed test id is not null is written so the statement
		// still has a where part.
		if (whereClause.length()>0)
			sql.append(" where ");
		else //if no where clause added
			sql.append(" where id is not null");
		// The cast requires the query object to be an ExtendedCriteria on this path.
		if (((ExtendedCriteria)queryInfo).getSortItems()!=null)
			appendOrderBy(((ExtendedCriteria)queryInfo).getSortItems());
		// hasWhereClause is false and useCoql is true, so with a module API name the collection
		// endpoint is moduleUrl+coql.
		String[] pathInfo = buildEndpoints(moduleName, href, operation,false,moduleApiName, moduleUrl, settingsUrl, true);
		return ModuleFilter.resolveEndpoint(whereParams, pathInfo, true);
	
	}
	// appends the sort items to the order by clause
	private void appendOrderBy(NodeList<SortItem> nl) throws CrmException
	{
		for (int c=0; c<nl.size(); c++)
		{
			SortItem si = nl.get(c);
			if (orderClause.length()>0) orderClause.append(",");
			// Sort columns are written by their other:apiname, for example Last_Name Desc, and
			// joined with commas across items.
			String apiname=fields.getColumn(si.getName()).getProperty("other:apiname");
			orderClause.append(apiname).append(" ").append(sortOrderName(si.getOrder())).append(" ");
		}
	}	
	private String sortOrderName(SortOrder so)
	{
		// Any order other than Desc, including null, maps to Asc.
		if (so==SortOrder.Desc)
			return "Desc";
		else 
			return "Asc";
	}	
	private String buildRestQuery() throws CrmException
	{
		// Stays false here, so buildEndpoints does not choose the /search template on this path.
		boolean hasWhereClause = false; 
		if (queryInfo.getCriteria()!=null) {//if the criteria has a where clause
			// Runs first so that urlParams and whereParams are filled before the URL is resolved
			// and its query string is built.
			collectFilters(queryInfo.getCriteria());
		}
		if (operation == SqlOperation.SELECT)
		{ 
			if(fetchFields)
				appendFieldsSelect();
		}
		// Read before buildEndpoints, where a non-empty href replaces the module collection path
		// and suppresses the /{id} template.
		href=moduleMeta.get("other:href");
		String[] pathInfo = buildEndpoints(moduleName, href, operation,hasWhereClause,moduleApiName, this.moduleUrl, settingsUrl, false);
		String sqlstr = ModuleFilter.resolveEndpoint(whereParams, pathInfo, true);
		// other:useselectprojection defaults to true when absent. The separator depends on whether
		// the resolved endpoint already has a query string: Price_Books?fields=Pricing_Details
		// gets &, for example.
		if(StringUtils.toBoolean(moduleMeta.get("other:useselectprojection"),true))
			sqlstr+=buildQueryParams(sqlstr.contains("?") ? false : true, urlParams);
		if (operation == SqlOperation.SELECT&&!StringUtils.equalsIgnoreCase(moduleName, "pipeline") )
		{
			// Paging goes after the other parameters, and the pipeline module is not paged.
			sqlstr += pageSuffix(sqlstr);
			// cvid is joined with & because pageSuffix has already put a ? in the URL. When no
			// fields projection was added, every registry field is then requested.
			if (!StringUtils.isEmpty(cvid)&&StringUtils.isEmpty(href)) 
				{
					//appending the cvid
					sqlstr = sqlstr+"&cvid="+cvid;
					if (!fieldsParamAdded)
					{
						sqlstr = appendFieldsParam(sqlstr,fields);
					}
				}
		}
		else if (operation==SqlOperation.GETDELETED)
			sqlstr += pageSuffix(sqlstr);
		return sqlstr;
	}
	
	// builds the endpoint for inserts; only the pipeline module is handled
	private String buildPipelineQuery() throws CrmException{
		// Stays empty for any module other than pipeline.
		String sqlstr="";
		if(StringUtils.equalsIgnoreCase(moduleName, "pipeline")){
		String[] pathInfo = buildEndpoints(moduleName, href, operation,false,moduleApiName, this.moduleUrl, settingsUrl, false);
		sqlstr = ModuleFilter.resolveEndpoint(whereParams, pathInfo, true);
		// A layoutid item value is sent as the layout_id query parameter.
		if(!StringUtils.isEmpty(ModuleFilter.findNodeValue(queryInfo.getItems(), "layoutid")))
			{
			urlParams.add(new QueryParam("layout_id",ModuleFilter.findNodeValue(queryInfo.getItems(), "layoutid")));
			}
		sqlstr+=buildQueryParams(sqlstr.contains("?") ? false : true, urlParams);
		}
		return sqlstr;
	}
	
	/**
	 * Append a where clause from the criteria
	 */
	public boolean appendWhere(Criteria c, boolean allowProtected) throws CrmException {
		/** context is a composite **/
		if (c instanceof CompositeCriteria)
		{
			CompositeCriteria cc = (CompositeCriteria) c;
			LogicalOperator op = cc.getOperator();

			// start and left are lengths to cut back to. For a and b where b's operator is
			// unsupported, the text becomes (Name='x' ) without the joining and.
			int start = whereClause.length();
			whereClause.append("("); 

			boolean leftAdded = appendWhere(cc.getLeft(), allowProtected);
			int left = whereClause.length();
			if (leftAdded)
			whereClause.append(op==LogicalOperator.And ? " and " : " or ");
			boolean rightAdded = appendWhere(cc.getRight(), allowProtected);
			// A side that is not sent leaves no "and" or "or" behind; an "or" missing a side, or an
			// "and" missing both, is not sent at all.
			if (!rightAdded) whereClause.setLength(left);
			whereClause.append(")");
			
			boolean added = op==LogicalOperator.And ? leftAdded || rightAdded : leftAdded && rightAdded;
			if (!added) whereClause.setLength(start);
			return added;
		}
		
		/** context is a SimpleCriteria or a NegatedCriteria **/
		else if (c instanceof SimpleCriteria || c instanceof NegatedCriteria)
		{
			boolean negated = false;
			SimpleCriteria sc;		
			if (c instanceof SimpleCriteria)
			{
				sc = (SimpleCriteria) c;
			}
			else
			{
				negated = true;
				sc = (SimpleCriteria) ((NegatedCriteria)c).getCriteria();
			}

			ColumnValue cvField = new ColumnValue(); 
			ColumnValue cvValue = new ColumnValue(); 

			Operator oper = sc.getOperator();
			// Conditions whose field or value ModuleFilter.resolveCriteria cannot resolve against
			// the registry are left out.
			if (!ModuleFilter.resolveCriteria(sc, cvField, cvValue, fields, oper,  "other:apiname"))
				return false;
			
			/** check to see if field is valid in the WHERE clause **/
			String opers = cvField.field.getProperty("other:supportedoperators");

			// The operator must appear in the field's other:supportedoperators list, or the
			// condition is left out.
			if (!ModuleFilter.isOperatorSupported(opers, oper))
			return false;

			String fieldName = cvField.getField().getProperty("other:apiname");
			// Only the part of the API name before the first slash is used, so Account_Name/id
			// becomes Account_Name.
			if(fieldName.contains("/"))
			    fieldName=fieldName.substring(0,fieldName.indexOf("/"));
				
			String strValue = cvValue.value;
			
			// Timestamps and dates are normalised to ISO forms before quoting, for example
			// yyyy-MM-dd for a date.
			if ((cvField.field.getType() == Types.TIMESTAMP) && (!StringUtils.isEmpty(strValue)))
				strValue = DateParser.parse(strValue,false,true).format("yyyy-MM-dd'T'HH:mm:sszzz");
			if ((cvField.field.getType() == Types.DATE) && (!StringUtils.isEmpty(strValue))) 	
				strValue = DateParser.parse(strValue,false,true).format("yyyy-MM-dd");
			
			if(oper == Operator.EQUAL ||oper == Operator.NOT_EQUAL ||oper == Operator.SMALLER_EQUAL||oper == Operator.SMALLER||oper == Operator.BIGGER||oper == Operator.BIGGER_EQUAL){
				// Text and date-like values are quoted and escaped, and booleans are written as
				// true or false, with unparseable text giving false. Other types such as numbers
				// are written raw.
				if (cvField.field.getType() == Types.VARCHAR || cvField.field.getType() == Types.TIMESTAMP || cvField.field.getType() == Types.DATE) 
					whereClause.append(fieldName).append(SimpleCriteria.getOperatorText(oper)).append("'").append(escapeLiteral(strValue)).append("'").append(" ");
				else if (cvField.field.getType() == Types.BOOLEAN)
					whereClause.append(fieldName).append(SimpleCriteria.getOperatorText(oper)).append(StringUtils.toBoolean(strValue, false)).append(" ");
				else
					whereClause.append(fieldName).append(SimpleCriteria.getOperatorText(oper)).append(strValue).append(" ");
			}
			else if (oper == Operator.LIKE) 
			{
				// A negated LIKE becomes not like only if the pattern has % at both ends. A plain
				// LIKE needs % at one end or more, two or more characters, no % inside and no
				// underscore, so %abc, abc% and %abc% pass while a%bc and %a_c% are dropped.
				if (negated)
				{
					if (!StringUtils.startsWith(strValue, "%",true) || !StringUtils.endsWith(strValue, "%",true) )
						return false;
					whereClause.append(fieldName).append(" ").append("not like").append(" ").append("'").append(escapeLiteral(strValue)).append("'").append(" ");
				}
				else if (((!StringUtils.startsWith(strValue, "%",true) && !StringUtils.endsWith(strValue, "%",true)))   || strValue.length() < 2 || (StringUtils.contains(strValue.substring(1,strValue.length()-1), "%",true)) ||(StringUtils.contains(strValue, "_",true)))
					return false;
				else 		//here the sc can be contains or begins-with or ends-with ie.. xyz%, %xyz, %xyz%
					whereClause.append(fieldName).append(" ").append(StringUtils.toLowerCase(SimpleCriteria.getOperatorText(oper))).append(" ").append("'").append(escapeLiteral(strValue)).append("'").append(" ");
			}
			else if(oper ==Operator.IN || oper ==Operator.NOT_IN) 
			{
				int c1 = 0;
				// Underscores in the operator text become spaces and the result is lowercased, so
				// an underscore-joined text such as NOT_IN reads not in; the values follow in
				// parentheses.
				whereClause.append(fieldName).append(" "+StringUtils.toLowerCase(StringUtils.replace(SimpleCriteria.getOperatorText(oper)+" ", "_", " "))).append("(");
				for (String sca: cvValue.values)	{
					// A comma goes before every value except the first.
					if (c1!=0) 
						whereClause.append(","); 
					if ( cvField.field.getType() == Types.VARCHAR ) whereClause.append("'").append(escapeLiteral(sca)).append("'");
					else if ((cvField.field.getType() == Types.TIMESTAMP )) 
					{ 
						sca = DateParser.parse(sca,false,true).format("yyyy-MM-dd'T'HH:mm:sszzz");
						whereClause.append("'").append(sca).append("'"); 
					}
					else if (cvField.field.getType() == Types.DATE )
					{ 
						sca = DateParser.parse(sca,false,true).format("yyyy-MM-dd");
						whereClause.append("'").append(sca).append("'"); 
					}
					else if (cvField.field.getType() == Types.BOOLEAN ) 
						whereClause.append(StringUtils.toLowerCase(sca));
					else 	
						whereClause.append(sca);
					c1++;
				}
				whereClause.append(")");
			}
			else if(oper == Operator.IS || oper == Operator.IS_NOT)
			{
				// A missing value is written as the keyword null, giving for example Email is
				// null.
				strValue=(strValue == null ? "null": strValue);
				if(oper==Operator.IS)
					whereClause.append(fieldName).append(" is ").append(strValue).append(" ");
				else
					whereClause.append(fieldName).append(" is not ").append(strValue).append(" ");
			}
		} // if sc
		return true;
	}
	
	// escapes backslashes and single quotes inside a quoted COQL literal
	private static String escapeLiteral(String value)
	{
		// Backslashes are doubled before quotes are escaped; the reverse order would double the
		// backslash just added for each quote. So O'Brien becomes O\'Brien and a\b becomes a\\b.
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	/**
	 * Walks only through AND nodes, so conditions under an OR, negated conditions and not-equal
	 * tests add no URL parameters or path values. A non-empty equality value is always recorded in
	 * whereParams, and it may also become a filter parameter or the lookup value.
	 */
	public void collectFilters(Criteria c) throws CrmException
	{
    
    /** context is a composite **/
		if (c instanceof CompositeCriteria)
		{
			CompositeCriteria cc = (CompositeCriteria) c;
			LogicalOperator op = cc.getOperator();
			// Only the sides of an AND must all hold, so only they become API filters.
			if (op==LogicalOperator.And)
			{
				collectFilters(cc.getLeft());
				collectFilters(cc.getRight());
			}
		}
		
		else // not a composite
		{
			if (!(c instanceof SimpleCriteria))
				return; // return if not a simple
	
			SimpleCriteria sc = (SimpleCriteria) c;
			ColumnValue cvField = new ColumnValue(); 
			ColumnValue cvValue = new ColumnValue(); 
			
			Operator oper = sc.getOperator();
			
			if (oper==Operator.NOT_EQUAL)
				return;
			if (!ModuleFilter.resolveCriteria(sc, cvField, cvValue, fields, oper, "other:apiname"))
				return;
			// The lowercased registry name, not the API name, keys whereParams and the id check
			// below.
			String fieldName = cvField.getField().getName().toLowerCase();
		
			boolean added = false;
		
			// Filter parameters come only from selects and pipeline updates, and only for EQUAL on
			// a field whose other:filtername is set and whose comma-separated other:filteroperator
			// list includes EQUAL.
			if ((operation == SqlOperation.SELECT) || (operation == SqlOperation.UPDATE && StringUtils.equalsIgnoreCase(moduleName, "pipeline"))) { // collect filter params
				String filterName = StringUtils.valueOrDefault(cvField.field.getProperty("other:filtername"),"");
				String filterOper  = StringUtils.valueOrDefault(cvField.field.getProperty("other:filteroperator"),"");
				if (!StringUtils.isEmpty(filterName) && filterChecker(oper, filterOper) && oper==Operator.EQUAL) 
				{
					urlParams.add(new QueryParam(filterName, cvValue.value));
					added = true;
				}
			}
		
			// A delete by id IN (...) is sent as one ids parameter, so values 11 and 12 become
			// ids=11,12.
			if ((operation == SqlOperation.DELETE)&& (oper == Operator.IN))
        	{
				if("id".equals(fieldName))
				{
					StringBuilder sb = new StringBuilder();
					for(String value : cvValue.getValues()){
						sb.append(value).append(",");
					}
					urlParams.add(new QueryParam("ids", sb.substring(0,sb.length()-1)));
				}

			}
		
			/** capture the value filtered on the lookup field **/
			if (lookupField != null && cvField.getField().getName().toLowerCase().equals(lookupField.toLowerCase()))
				currentLookupValue = cvValue.getValue();

			
			// normalize the history name
			if ( moduleName.equalsIgnoreCase("customfieldhistorytracking") && fieldName.equalsIgnoreCase("historyname"))
			{
				// Runs after the filter parameter was taken, so only whereParams sees the changed
				// value. Stage becomes Stage_History, and Deal History with a trailing space
				// becomes Deal_History.
				String historyName = StringUtils.toLowerCase(cvValue.value);
				if(historyName.endsWith(" "))
				{
					cvValue.value = StringUtils.trim(cvValue.value);
					historyName = StringUtils.toLowerCase(cvValue.value);
				}
				 
				if (!historyName.endsWith(" history") && !historyName.endsWith("_history"))
					cvValue.value = cvValue.value + " History";
				cvValue.value = StringUtils.replace(cvValue.value, " ", "_");
			}

			if (oper==Operator.EQUAL&&!StringUtils.isEmpty(cvValue.value)) 
				whereParams.add(new QueryParam(fieldName,cvValue.value));
		}
	}
	
	/**
	 * Collects the distinct API names of the selected items in selection order, cut at the first
	 * slash and skipping empty ones. In REST mode they become a comma-joined fields parameter,
	 * always for API version v4 and otherwise only if Parent_Id is absent. In COQL mode they are
	 * written straight into sql after select. A reserved item makes the method add nothing at all.
	 */
	private void appendFieldsSelect() throws CrmException
	{
		NodeList<NodeItem> nl = queryInfo.getItems();		//get node list
		ArrayList<String> fieldsList = new ArrayList<String>();
		if (nl.size() > 0) {
			for (NodeItem ni : nl)
			{
				/**  Reserved Word Column - if found reserved word column, then return all columns **/
				if (ni instanceof ReservedNode) 
					return;
				
				String apiName;
				
				apiName=fields.getColumn(ni.getName()).getProperty("other:apiname");	//get the apiname from field registry									
				if (!StringUtils.isEmpty(apiName))
				{
					 
					if(apiName.contains("/"))
						apiName=apiName.substring(0,apiName.indexOf("/"));
					if (!fieldsList.contains(apiName)) 
						fieldsList.add(apiName);
				}              
			}
			if(fieldsList.size() > 0&& StringUtils.isEmpty(moduleMeta.get("other:iscoqlSupported")))
			{
				 if(StringUtils.equalsIgnoreCase(moduleMeta.getApiVersion(), "v4"))
				{
					StringBuilder sb = new StringBuilder();
					for(String value : fieldsList)
					{
					sb.append(value).append(",");
					}

					urlParams.add(new QueryParam("fields", sb.substring(0,sb.length()-1)));
					fieldsParamAdded = true;
				}
				else  if(!(fieldsList.contains("Parent_Id")))
				{
					StringBuilder sb = new StringBuilder();
					for(String value : fieldsList)
					{
					sb.append(value).append(",");
					}
					urlParams.add(new QueryParam("fields", sb.substring(0,sb.length()-1)));
					fieldsParamAdded = true;
				}
				
			}
			else if(!StringUtils.isEmpty(moduleMeta.get("other:iscoqlSupported"))){
				
				StringBuilder sb = new StringBuilder();
				for(String value : fieldsList)
				{
				sb.append(value).append(",");
				}
				sql.append(sb.substring(0,sb.length()-1));
			}
		}
	}
	
	/**
	 * Converts the result nodes into column values.
	 * @throws CrmException
	 */
	public ArrayList<ColumnValue> toColumnValues(NodeList<NodeItem> nl)throws CrmException	
	{

		// Each result node is read by ModuleFilter.readValue, tagged with its value type name
		// rendered for Locale.US, and paired with the registry column of the same name; the output
		// keeps the input order.
		ArrayList<ColumnValue> cvs = new ArrayList<ColumnValue>();
		for (NodeItem ni : nl)
		{		
			ColumnValue cv = new ColumnValue();
			ValueType vt = ni.getNode().getValueType();
			
			ColumnValue rcv = ModuleFilter.readValue(ni.getNode(), cv); 
			rcv.setTypeName(vt.getTypeName(null,Locale.US));
			rcv.field = fields.getColumn(ni.getName());
			cvs.add(rcv);
		}
		return cvs; 
	}
	
	/**
	 * Gives an empty string for no parameters. Otherwise it gives a leading ? or &, then
	 * url-encoded name=value pairs joined by &, such as ?a=1&b=2 when isFirst.
	 */
	private String buildQueryParams(boolean isFirst,List<QueryParam> params) {
		if (params.size()==0) 
			return "";
		StringBuilder sb = new StringBuilder();
	    if (isFirst) 
	    	sb.append("?");
	    else 
	    	sb.append("&");
	    for (QueryParam p : params) 
	    {
	      sb.append(StringUtils.urlEncode(p.name)).append("=").append(StringUtils.urlEncode(p.value)).append("&");
	    }
	    // Drops the trailing & left by the loop.
	    return sb.substring(0,sb.length()-1);
	}
	
	/**
	 * Always asks for the first page, with per_page from setPageSize; with a size of 200 on a URL
	 * without ?, the suffix is ?page=1&per_page=200.
	 */
	private String pageSuffix(String sql) {
		String suffix = "";
		suffix += sql.contains("?") ? "&" : "?";
		suffix += "page=1&per_page="+pageSize;
		return suffix;
	}

	/**
	 * True when any comma-separated name in str parses to oper, so EQUAL,IN matches EQUAL.
	 */
	private boolean filterChecker(Operator oper, String str) {
		String[] filterSet = StringUtils.split(str, ",");
		for(String eachFilter : filterSet)
		{
			if(oper==parseOperator(eachFilter))
				return true;
		}
		return false;
	}
	
	/**
	 * Matches operator names case-insensitively, and any unknown name gives CUSTOM.
	 */
	private static Operator parseOperator(String str) {
		if (StringUtils.equalsIgnoreCase(str, "SMALLER"))
		{
			return Operator.SMALLER; 
		}
		else if (StringUtils.equalsIgnoreCase(str, "SMALLER_EQUAL"))
		{
			return Operator.SMALLER_EQUAL ; 
		}
		else if (StringUtils.equalsIgnoreCase(str, "EQUAL"))
		{
			return Operator.EQUAL; 
		}
		else if (StringUtils.equalsIgnoreCase(str, "BIGGER_EQUAL"))
		{
			return  Operator.BIGGER_EQUAL; 
		}
		else if (StringUtils.equalsIgnoreCase(str, "BIGGER"))
		{
			return Operator.BIGGER;
		}
		else if (StringUtils.equalsIgnoreCase(str, "NOT_EQUAL"))
		{
			return  Operator.NOT_EQUAL;
		}
		else if (StringUtils.equalsIgnoreCase(str, "LIKE"))
		{
			return  Operator.LIKE; 
		}
		else if (StringUtils.equalsIgnoreCase(str, "NOT_IN"))
		{
			return Operator.NOT_IN;
		}
		else if (StringUtils.equalsIgnoreCase(str, "CONTAINS"))
		{
			return Operator.CONTAINS; 
		}
		else if (StringUtils.equalsIgnoreCase(str, "IN"))
		{
			return Operator.IN;
		}
		else if (StringUtils.equalsIgnoreCase(str, "IS"))
		{
			return Operator.IS;
		}
		else if (StringUtils.equalsIgnoreCase(str, "IS_NOT"))
		{
			return Operator.IS_NOT;
		}
		else
		{
			return Operator.CUSTOM; 
		}
	}
	
	/**
	 * Overwrites the value of the first parameter whose name matches case-insensitively, otherwise
	 * appends, so parameters set through this method keep one entry per name.
	 */
	public void putParam(QueryParam param) 
	{
		boolean found = false;
		for (int i=0; i<urlParams.size(); i++) 
		{
			QueryParam p = urlParams.get(i);
			if (StringUtils.equalsIgnoreCase(param.name, p.name)) 
			{
				p.value = param.value;
				found = true;
				break;
			}
		}
		if (!found) urlParams.add(param);
	}


	
	public void setFetchFields(boolean fetchFields) {
		this.fetchFields = fetchFields;
	}


/*set the module's API name*/
	public void setModuleApiName(String moduleApiName) {
		this.moduleApiName = moduleApiName;
		lookupSet = true;
	}
	public void setLookupField(String lookupField) {
		this.lookupField = lookupField;
	}
	/**
	 * The value captured by collectFilters for the lookup field; it is null if no equality on that
	 * field was seen or setLookupField was not called before building.
	 */
	public String getLookupValue() {
		return currentLookupValue;
	}
	public String getCursor()
	{
		return cursor;
	}
	public void setSettingsUrl(String settingsUrl)
	{
		this.settingsUrl = settingsUrl;
	}

	public void setModuleUrl(String moduleUrl)
	{
		this.moduleUrl = moduleUrl;
	}
	public void setUseCoql(boolean useCoql)
	{
		this.useCoql = useCoql;
	}
	public void setCvid(String cvid)
	{
		this.cvid = cvid;
	}
	/**
	 * Lists every registry field by its other:nameForAPIRequests property, skipping names already
	 * added, then removes the final comma. This requests all fields, not only the selected ones.
	 */
	private String appendFieldsParam(String url,FieldMetaRegistry fields)throws CrmException
	{
		StringBuilder fieldsUrl = new StringBuilder(url + "&fields=");
		//To ensure unique field getting added to query Param
		int size = fields.getFieldCount();
		Hashtable<String,Boolean> dupfieldsTable = new Hashtable<String,Boolean>();
		for(int i=0;i<size;i++)
		{
			String field = fields.getFieldAt(i).getProperty("other:nameForAPIRequests") ; 
			if(!dupfieldsTable.containsKey(field))
			{
				fieldsUrl .append(field).append(",");
				dupfieldsTable.put(field, true);
			}
		}
	
		
		String fieldParams=fieldsUrl.toString();
		//To remove Last ','
		return fieldParams.substring(0,fieldParams.length()-1);
	}
	
	public void setModuleMeta(ModuleMeta moduleMeta) {
		this.moduleMeta = moduleMeta;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	/**
	 * Completes the COQL text started by buildCoqlQuery with the conditions, an optional order by,
	 * and then limit offset,limit; offset 0 and limit 200 give limit 0,200.
	 */
	public String finishSql() {
		sql.append(whereClause);
		if(orderClause.length()>0)
			sql.append(" order by ").append(orderClause);
		sql.append(" limit ").append(offset).append(",").append(limit);
		return sql.toString();
	}
	public void setLimit(int limit) {
		this.limit = limit;
	}
	public void setOffset(int offset) {
		this.offset = offset;
	}
	public int getOffset() 
	{
		return offset;
	}
}
