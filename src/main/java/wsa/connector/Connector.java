package wsa.connector;

import java.util.Properties;

/**
 * 
 * <p>
 * 整个系统的数据源名字是通过ConnectorManager 管理
 * 它首先会在connectors.list的配置文件中配置
 * 数据源的别名:a1,a2,a3,a4...
 * 
 * 然后会在 别名.properties文件中去具体配置相关的数据库连接
 * 比如:
 * driver-class=oracle.jdbc.driver.OracleDriver
 * driver-url=jdbc:oracle:thin:@203.0.113.9:1521:exampledb
 * user=<user>
 * password=<password>
 * 
 */
public interface Connector
{
	/**
	 * 设置别名
	 */
	void setConnectorName(String connectorName);

	String getConnectorName();

	/**
	 * 初始化
	 */
	void init(Properties prop) throws ConnectorException;

	/**
	 * start is only reached after init succeeded, because ConnectorManager caches a connector only
	 * then; the name is set before init.
	 */
	void start() throws ConnectorException;

	void stop() throws ConnectorException;
}
