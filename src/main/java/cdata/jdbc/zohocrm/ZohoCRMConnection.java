package cdata.jdbc.zohocrm;

import LanveRen.ConfigBag;
import LanveRen.dib;
import LanveRen.qfc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The driver's connection: procedures give their rows as ZohoCRMSPResultSet.
 */
public class ZohoCRMConnection extends qfc {

  public ZohoCRMConnection(ConfigBag properties) throws SQLException {
    super(properties);
  }

  @Override
  protected ResultSet procedureResultSet(dib command) throws SQLException {
    return new ZohoCRMSPResultSet(command, this);
  }

}
