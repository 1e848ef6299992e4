/*
 * A JDBC driver that registers itself with DriverManager when the class loads and opens a
 * ZohoCRMConnection for any URL that starts with jdbc:zohocrm:, case ignored. connect() puts the
 * Properties argument and then the URL's semicolon-separated name=value pairs into one ConfigBag.
 */
package cdata.jdbc.zohocrm;

import LanveRen.ConfigBag;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver: takes jdbc:zohocrm: URLs whose name=value; pairs, with the Properties passed
 * in, become the connection's properties.
 */
public class ZohoCRMDriver implements Driver {

  static final String PREFIX = "jdbc:zohocrm:";

  static {
    try {
      // Because registration happens in the static initializer, loading the class is enough for
      // DriverManager to offer it, and a registration failure aborts class loading.
      DriverManager.registerDriver(new ZohoCRMDriver());
    } catch (SQLException ex) {
      throw new ExceptionInInitializerError(ex);
    }
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      // JDBC expects null, not an exception, for a URL that belongs to another driver.
      return null;
    }
    ConfigBag properties = new ConfigBag();
    for (String name : info.stringPropertyNames()) {
      properties.put(name, info.getProperty(name));
    }
    // For example, "jdbc:zohocrm:a=1; b = 2;" gives a=1 and b=2, and the empty segment after the
    // trailing semicolon is skipped.
    for (String pair : url.substring(PREFIX.length()).split(";")) {
      int eq = pair.indexOf('=');
      // Only the first '=' splits a pair, so a value may itself contain '='. A segment like "=x"
      // or "flag", with no name before '=', raises an SQLException.
      if (eq > 0) {
        properties.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
      } else if (!pair.trim().isEmpty()) {
        throw new SQLException("The connection property '" + pair.trim() + "' has no value.");
      }
    }
    return new ZohoCRMConnection(properties);
  }

  @Override
  public boolean acceptsURL(String url) {
    return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("The driver does not log through java.util.logging.");
  }

}
