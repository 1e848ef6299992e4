/*
 * Callbacks for one request's metadata and for its list of column bags.
 */
package LanveRen;

import java.util.ArrayList;

public interface ResultVisitor {
	
	void visitRequest(MetaDataRequest request) throws CrmException;
	
	void visitColumns(ArrayList<ConfigBag> columns) throws CrmException;
}
