/*
 * Supplies a public JDBC Statement type whose behavior is all inherited from DriverStatement.
 */
package cdata.jdbc.zohocrm;

import LanveRen.DriverConnection;
import LanveRen.DriverStatement;

import java.sql.SQLException;
import java.sql.Statement;

public class ZohoCRMStatement extends DriverStatement implements Statement {

  public ZohoCRMStatement(DriverConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    // Passes a fixed 2 ahead of the caller's type, concurrency and holdability values, which go
    // through unchanged.
    super(connection, 2, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

}
