/*
 * Opens JDBC connections for one configured alias, either through a proxool pool or directly from
 * DriverManager. init reads the alias's properties into a ConnectionInfo. start registers the pool
 * or loads the driver, and when pooled it opens one connection to detect the database type, read
 * the default isolation level and copy ws_sys_profile key-value rows into the shared Messages
 * properties. getNewConnection relies on the url, user and password that start sets, and stop
 * removes the pool registered under the alias.
 */
package wsa.connector;

import dspool.ConnectionInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import jdbc.JdbcUtils;
import jdbc.dialect.Dialect;
import jdbc.dialect.OracleDialect;

import message.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.logicalcobwebs.proxool.ProxoolFacade;

import util.CipherUtils;
import util.SingletonRegistry;
import util.StringUtils;

/**
 * 
 *  <p>
 *  这个类会从 连接池 或者 DriverManager获取到数据库连接
 * 
 */
public class JdbcConnector implements Connector
{
	//log
	protected Log log = LogFactory.getLog(JdbcConnector.class);
	
	public static final String DRIVER_CLASS_PROPERTY = "driver-class";

	public static final String DRIVER_URL_PROPERTY = "driver-url";

	public static final String USER_PROPERTY = "user";

	public static final String PASSWORD_PROPERTY = "password";

	private static final String MAXIMUM_CONNECTION_COUNT_PROPERTY = "maximum-connection-count";

	private static final String MINIMUM_CONNECTION_COUNT_PROPERTY = "minimum-connection-count";

	private static final String MAXIMUM_ACTIVE_TIME_PROPERTY = "maximum-active-time";

	private static final String SIMULTANEOUS_BUILD_THROTTLE_PROPERTY = "simultaneous-build-throttle";

	private static final String HOUSE_KEEPING_TEST_SQL_PROPERTY = "house-keeping-test-sql";

	public static final String MICROSOFT_SQL_SERVER = "MS-SQL";

	public static final String ORACLE = "Oracle";

	public static final String DB2 = "DB2";

	public static final String MySQL = "MySQL";

	public static final String SYBASE = "Sybase";

	public static final String POSTGRESQL = "PostgreSQL";

	public static final String HSQL = "HSQL";

	public static final String STATEMENT_TIMEOUT = "stmt_timeout";

	public static final String DIALECT_KEY = "dialect_key";

	public static final String DAO_KEY = "dao_key";

	/**
	 * Filled by init, and set to null by stop when a pool exists.
	 */
	private ConnectionInfo connInfo;

	private String url;

	private String user;

	private String password;

	private String connectorName;

	/**
	 * Stays READ_COMMITTED until a pooled start reads the database's own default.
	 */
	private int defaultTransactionIsolation = Connection.TRANSACTION_READ_COMMITTED;

	private String dbType;

	/**
	 * The first call with "Oracle" registers OracleDialect in the SingletonRegistry under
	 * DIALECT_KEY, and from then on that instance is returned whatever type is passed; a call with
	 * any other type before that returns null.
	 */
	public static Dialect getDialectByType(String type)
	{
		Dialect dialect = null;
		SingletonRegistry registry = SingletonRegistry.getInstance();
		Object obj = registry.getSingleton(DIALECT_KEY);

		if (obj == null)
		{
			if (ORACLE.equals(type))
				dialect = OracleDialect.getInstance();

			registry.addSingleton(DIALECT_KEY, dialect);
		}
		else
		{
			dialect = (Dialect) obj;
		}

		return dialect;
	}

	private static final String KEYVALUE_CONFIG_SQL = "select a.config_key,a.config_value from ws_sys_profile a where a.config_value is not null";

	/**
	 * @param connectorName
	 *            The connectorName to set.
	 */
	@Override
	public void setConnectorName(String connectorName)
	{
		this.connectorName = connectorName;
	}

	/**
	 * @return Returns the connectorName.
	 */
	@Override
	public String getConnectorName()
	{
		return connectorName;
	}

	@Override
	public void start() throws ConnectorException
	{
		// Sets url, user and password first, because getNewConnection below reads them.
		initProxoolDriver();

		// Without a pool nothing is detected, so dbType stays null and the isolation level keeps
		// its initial value.
		if (connInfo.getMaxConn() > 0)
		{
			Connection conn = null;
			try
			{
				// get connection
				conn = getNewConnection();
				String productName = conn.getMetaData().getDatabaseProductName();

				// detect the database type
				if ("Microsoft SQL Server".equals(productName))
					dbType = "mssql";
				else if ("Oracle".equals(productName))
				{
					dbType = "oracle";
				}
				else if (productName.startsWith("DB2"))
					dbType = "db2";
				else if (productName.startsWith("MySQL"))
					dbType = "mysql";
				else if (productName.equals("Adaptive Server Enterprise"))
					dbType = "sybase";
				else if (productName.equalsIgnoreCase("PostgreSQL"))
					dbType = "postgresql";
				else if (productName.equalsIgnoreCase("HSQL Database Engine"))
					dbType = "hsql";

				// Read before the profile query, so a failure in that query still keeps the
				// detected type and isolation level.
				defaultTransactionIsolation = conn.getMetaData().getDefaultTransactionIsolation();

				// read the key-value pair from ws_sys_profile table
				PreparedStatement pstmt = conn.prepareStatement(KEYVALUE_CONFIG_SQL);
				ResultSet rs = pstmt.executeQuery();
				Properties prop = Messages.getInstance().getProperties();
				while (rs.next())
				{
					// Keys are lowercased, so a row keyed MAX_ROWS is stored as max_rows; the
					// query's where clause drops null values, and a later row with the same key
					// overwrites an earlier one.
					prop.put(rs.getString(1).toLowerCase(), rs.getString(2));
				}
				rs.close();
				pstmt.close();
			}
			catch (Exception e)
			{
				// Any failure here is logged and ends start, leaving dbType and the isolation
				// level as they were. The finally block still closes the connection.
				log.error("JdbcConnector:" + connectorName + " can't read the database type or ws_sys_profile.", e);
				return;
			}
			finally
			{
				JdbcUtils.closeConnection(conn);
			}
		}
	}

	public final String getDataBaseType()
	{
		return this.dbType;
	}

	@Override
	public void stop() throws ConnectorException
	{
		log.info("JdbcConnector:" + connectorName + " is stopping......");
		
		int maxConn = connInfo.getMaxConn();
		// Only a pooled connector has anything to remove, and the pool is found by the alias it
		// was registered under.
		if (maxConn > 0)
		{
			connInfo = null;
			try
			{
				// disable Shutdown Hook
				ProxoolFacade.disableShutdownHook();

				// remove connection Pool
				ProxoolFacade.removeConnectionPool(connectorName);
			}
			catch (Exception e)
			{
				throw new ConnectorException(e);
			}
		}
	}

	/**
	 * @param prop
	 * @throws ConnectorException
	 */
	@Override
	public void init(Properties prop) throws ConnectorException
	{
		connInfo = new ConnectionInfo();

		connInfo.setAlias(connectorName);
		// driver-class, driver-url, user and password must all be present, since each is trimmed
		// directly; user and password pass through CipherUtils.decrypt, and any failure there
		// becomes a ConnectorException.
		connInfo.setDriver(prop.getProperty(DRIVER_CLASS_PROPERTY).trim());
		connInfo.setUrl(prop.getProperty(DRIVER_URL_PROPERTY).trim());
		try
		{
			connInfo.setUser(CipherUtils.decrypt(prop.getProperty(USER_PROPERTY).trim()));
			connInfo.setPassword(CipherUtils.decrypt(prop.getProperty(PASSWORD_PROPERTY).trim()));
		}
		catch (Exception e)
		{
			throw new ConnectorException(e);
		}

		String maxConn = prop.getProperty(MAXIMUM_CONNECTION_COUNT_PROPERTY);
		String minConn = prop.getProperty(MINIMUM_CONNECTION_COUNT_PROPERTY);

		if (maxConn != null)
		{
			// A non-numeric count makes parseInt throw a NumberFormatException out of init.
			connInfo.setMaxConn(Integer.parseInt(maxConn.trim()));
		}

		if (minConn != null)
		{
			connInfo.setMinConn(Integer.parseInt(prop.getProperty(MINIMUM_CONNECTION_COUNT_PROPERTY).trim()));
		}
		String maxActiveTime = prop.getProperty(MAXIMUM_ACTIVE_TIME_PROPERTY);
		if (!StringUtils.isEmpty(maxActiveTime))
		{
			// maximum-active-time is given in minutes and stored in milliseconds: 5 becomes 5 * 60
			// * 1000 = 300000.
			connInfo.setMaxActiveTime(Long.parseLong(maxActiveTime.trim()) * 60 * 1000);
		}

		connInfo.setTestSql(prop.getProperty(HOUSE_KEEPING_TEST_SQL_PROPERTY));

		String simultaneousBuildThrottle = prop.getProperty(SIMULTANEOUS_BUILD_THROTTLE_PROPERTY);
		if (simultaneousBuildThrottle != null)
		{
			connInfo.setSimultaneousBuildThrottle(Integer.parseInt(simultaneousBuildThrottle.trim()));
		}

		// set the alias name
		this.connectorName = connInfo.getAlias();
	}

	public Connection getNewConnection() throws SQLException
	{
		// Only valid after start, because url, user and password stay null until initProxoolDriver
		// assigns them.
		Connection conn = DriverManager.getConnection(url, user, password);
		return conn;
	}

	/**
	 * Registers a proxool pool when a maximum connection count is set,
	 * otherwise prepares a plain DriverManager connection.
	 */
	private void initProxoolDriver()
	{
		int maxConn = connInfo.getMaxConn();
		if (maxConn > 0)
		{
			// Pool settings are copied into proxool.-prefixed properties; the maximum active time
			// and the test SQL are added only when set.
			StringBuffer buf = new StringBuffer();

			Properties properties = new Properties();

			properties.put(DRIVER_CLASS_PROPERTY, connInfo.getDriver());
			properties.put(DRIVER_URL_PROPERTY, connInfo.getUrl());
			properties.put(USER_PROPERTY, connInfo.getUser());
			properties.put(PASSWORD_PROPERTY, connInfo.getPassword());

			properties.put("proxool.maximum-connection-count", String.valueOf(connInfo.getMaxConn()));
			properties.put("proxool.minimum-connection-count", String.valueOf(connInfo.getMinConn()));

			long maxActiveTime = connInfo.getMaxActiveTime();
			if (maxActiveTime > 0)
				properties.put("proxool.maximum-active-time", String.valueOf(maxActiveTime));

			properties.put("proxool.simultaneous-build-throttle", String.valueOf(connInfo.getSimultaneousBuildThrottle()));

			String testSql = connInfo.getTestSql();
			if (testSql != null)
				properties.put("proxool.house-keeping-test-sql", testSql);

			// The url takes the form proxool.<alias>:<driver>:<url>, so alias a1 with driver D and
			// url U gives proxool.a1:D:U, which routes getNewConnection through the pool named by
			// the alias.
			buf.append("proxool");
			buf.append(".");
			buf.append(connectorName);
			buf.append(":");
			buf.append(properties.getProperty(DRIVER_CLASS_PROPERTY));
			buf.append(":");
			buf.append(properties.getProperty(DRIVER_URL_PROPERTY));
			this.url = buf.toString();
			this.user = connInfo.getUser();
			this.password = connInfo.getPassword();

			try
			{
				// registerConnectionPool to proxool jdbc driver; stop() removes the pool, so
				// proxool's own shutdown hook must not remove it first
				ProxoolFacade.disableShutdownHook();
				ProxoolFacade.registerConnectionPool(this.url, properties);
			}
			catch (Exception e)
			{
				// A registration failure is only printed and does not stop start.
				e.printStackTrace();
			}
		}
		else
		{
			// no pool, use the plain jdbc url
			this.url = connInfo.getUrl();
			this.user = connInfo.getUser();
			this.password = connInfo.getPassword();
			try
			{
				// load the jdbc driver class
				Class.forName(connInfo.getDriver());
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * @return Returns the dbType.
	 */
	public String getDbType()
	{
		return dbType;
	}

	/**
	 * @return Returns the defaultTransactionIsolation.
	 */
	public int getDefaultTransactionIsolation()
	{
		return defaultTransactionIsolation;
	}
}
