package support;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import message.Messages;

/** Test helper: SQL on the web app's H2 database (in memory, shared by the connections of this JVM). */
public final class Db {
	private Db() {
	}

	private static Connection open() throws Exception {
		return DriverManager.getConnection(Messages.loadProperties("oracle.properties").getProperty("driver-url"), "sa", "");
	}

	private static PreparedStatement prepare(Connection c, String sql, Object... params) throws Exception {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			ps.setObject(i + 1, params[i]);
		return ps;
	}

	/** The first column of the first row as text, null without a row. */
	public static String value(String sql, Object... params) throws Exception {
		try (Connection c = open(); ResultSet rs = prepare(c, sql, params).executeQuery()) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	public static int update(String sql, Object... params) throws Exception {
		try (Connection c = open()) {
			return prepare(c, sql, params).executeUpdate();
		}
	}
}
