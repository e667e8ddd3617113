package dspool;

/**
 * 数据库连接池配置信息。
 */
public class ConnectionInfo {

	/** pool alias, the connector name */
	private String alias;
	private String driver;
	private String url;
	private String user;
	private String password;
	/** house-keeping test SQL; may be null */
	private String testSql;
	/** maximum pool size; 0 means no pool (plain DriverManager connections) */
	private int maxConn;
	private int minConn;
	/** connections that may be built at the same time; at least 1 */
	private int simultaneousBuildThrottle = 10;
	/** maximum active time of a connection in milliseconds; 0 means not set */
	private long maxActiveTime;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getTestSql() {
		return testSql;
	}

	public void setTestSql(String testSql) {
		this.testSql = testSql;
	}

	public int getMaxConn() {
		return maxConn;
	}

	public void setMaxConn(int maxConn) {
		this.maxConn = maxConn;
	}

	public int getMinConn() {
		return minConn;
	}

	public void setMinConn(int minConn) {
		this.minConn = minConn;
	}

	public int getSimultaneousBuildThrottle() {
		return simultaneousBuildThrottle;
	}

	public void setSimultaneousBuildThrottle(int simultaneousBuildThrottle) {
		this.simultaneousBuildThrottle = simultaneousBuildThrottle;
	}

	public long getMaxActiveTime() {
		return maxActiveTime;
	}

	public void setMaxActiveTime(long maxActiveTime) {
		this.maxActiveTime = maxActiveTime;
	}
}
