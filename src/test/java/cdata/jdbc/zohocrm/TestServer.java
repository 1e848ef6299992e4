package cdata.jdbc.zohocrm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import zohostub.ZohoCrmStubServer;

/** The stand-in Zoho CRM server, started once for the tests on a free port of 127.0.0.1. */
final class TestServer {

	static final ZohoCrmStubServer SERVER;

	static {
		try {
			SERVER = ZohoCrmStubServer.start(0);
		} catch (java.io.IOException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	static String url(String properties) {
		return "jdbc:zohocrm:token=test;api_domain=http://127.0.0.1:" + SERVER.getPort() + ";" + properties;
	}

	static Connection connect(String properties) throws SQLException {
		return DriverManager.getConnection(url(properties));
	}

	/** The values of one column of a query's rows. */
	static List<String> column(Connection c, String sql, String column) throws SQLException {
		return column(c.createStatement().executeQuery(sql), column);
	}

	static List<String> column(ResultSet rs, String column) throws SQLException {
		List<String> values = new ArrayList<>();
		while (rs.next()) values.add(rs.getString(column));
		return values;
	}
}
