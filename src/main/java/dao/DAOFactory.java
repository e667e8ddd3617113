/*
 * Builds a DAO bound to a named connector. The connector is looked up in ConnectorManager and its
 * database type is read, but each type, Oracle or not, yields an OracleDAO. The DAO is handed back
 * only after it has received the connector name.
 */
package dao;

import dao.oracle.OracleDAO;

import jdbc.ConnectionHolder;

import wsa.connector.ConnectorManager;
import wsa.connector.JdbcConnector;

/**
 * 提供数据访问对象DAO的工厂类
 */
public final class DAOFactory
{
	public static final String MICROSOFT_SQL_SERVER = "mssql";
	public static final String ORACLE = "oracle";
	public static final String DB2 = "db2";
	public static final String MySQL = "mysql";
	public static final String SYBASE = "sybase";
	public static final String POSTGRESQL = "postgresql";
	public static final String HSQL="hsql";
	
	public static DAO createDAO() {
		// The no-argument form takes the connector name that ConnectionHolder reports as internal.
		String connectorName = ConnectionHolder.getInternalConnectorName();
		return createDAO(connectorName);
	}

	public static DAO createDAO(String connectorName) {
		ConnectorManager connMgr = ConnectorManager.getInstance();
		// The cast requires the connector registered under this name to be a JdbcConnector; any
		// other type throws ClassCastException.
		JdbcConnector jc = (JdbcConnector) connMgr.getConnector(connectorName);
		AbstractDAO dao = null;
		String dbType = jc.getDataBaseType();
		if (ORACLE.equals(dbType)) {
			dao = new OracleDAO();
		}
		else{
			dao = new  OracleDAO();
		}
		dao.setConnectorName(connectorName);
		return dao;
	}
}
