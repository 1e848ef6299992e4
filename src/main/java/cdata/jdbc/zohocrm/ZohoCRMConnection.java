/*
 * Hands the connection properties to DriverConnection and answers procedure commands with a
 * ZohoCRMSPResultSet.
 */
package cdata.jdbc.zohocrm;

import LanveRen.ConfigBag;
import LanveRen.DriverConnection;
import LanveRen.StatementCommand;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The driver's connection: procedures give their rows as ZohoCRMSPResultSet.
 */
public class ZohoCRMConnection extends DriverConnection {

  public ZohoCRMConnection(ConfigBag properties) throws SQLException {
    super(properties);
  }

  @Override
  protected ResultSet procedureResultSet(StatementCommand command) throws SQLException {
    // Each call builds a new result set bound to this command and this connection.
    return new ZohoCRMSPResultSet(command, this);
  }

}
