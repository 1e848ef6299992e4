package cdata.jdbc.zohocrm;

import LanveRen.dib;
import LanveRen.qfc;
import LanveRen.yfc;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ZohoCRMSPResultSet extends yfc implements ResultSet {

  /**
   * Package-private, so only code in this package can construct one.
   */
  ZohoCRMSPResultSet(dib command, qfc connection) throws SQLException {
    super(command, connection);
  }

}
