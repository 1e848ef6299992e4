/*
 * Supplies a ResultSet type that adds nothing to DriverResultSet and inherits all of its behavior.
 */
package cdata.jdbc.zohocrm;

import LanveRen.DriverConnection;
import LanveRen.DriverResultSet;
import LanveRen.StatementCommand;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ZohoCRMSPResultSet extends DriverResultSet implements ResultSet {

  /**
   * Package-private, so only code in this package can construct it.
   */
  ZohoCRMSPResultSet(StatementCommand command, DriverConnection connection) throws SQLException {
    super(command, connection);
  }

}
