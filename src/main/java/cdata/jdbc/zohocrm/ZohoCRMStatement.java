package cdata.jdbc.zohocrm;

import LanveRen.qfc;
import LanveRen.zfc;

import java.sql.SQLException;
import java.sql.Statement;

public class ZohoCRMStatement extends zfc implements Statement {

  public ZohoCRMStatement(qfc connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    // Every statement passes a fixed 2; the three JDBC result-set settings pass through unchanged.
    super(connection, 2, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

}
