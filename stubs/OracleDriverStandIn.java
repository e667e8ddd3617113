package stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for Oracle's JDBC driver in front of the H2 database that stands in for the Oracle
 * server: a URL {@code jdbc:standin:<rest>} opens the H2 connection {@code jdbc:<rest>}. Its
 * prepared calls answer as Oracle's driver does for a PL/SQL call: {@code execute()} returns
 * false (H2's returns true for every CALL, and {@code jdbc.StoredProcedure} would then move past
 * the row that holds the OUT parameters). Everything else is H2's.
 */
public final class OracleDriverStandIn implements Driver {
	private static final String PREFIX = "jdbc:standin:";

	static {
		try {
			DriverManager.registerDriver(new OracleDriverStandIn());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		final Connection h2 = org.h2.Driver.load().connect("jdbc:" + url.substring(PREFIX.length()), info);
		return (Connection) proxy(Connection.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] args) throws Throwable {
				Object result = delegate(h2, m, args);
				if (!"prepareCall".equals(m.getName()))
					return result;
				final CallableStatement call = (CallableStatement) result;
				return proxy(CallableStatement.class, new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] args) throws Throwable {
						Object result = delegate(call, m, args);
						return "execute".equals(m.getName()) && args == null ? Boolean.FALSE : result;
					}
				});
			}
		});
	}

	private static Object proxy(Class<?> type, InvocationHandler handler) {
		return Proxy.newProxyInstance(OracleDriverStandIn.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	private static Object delegate(Object target, Method m, Object[] args) throws Throwable {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
