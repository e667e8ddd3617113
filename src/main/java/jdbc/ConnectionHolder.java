/*
 * Keeps one JDBC Connection per connector name per thread, so code on the same thread shares a
 * connection without passing it around. getCurrentConnection fills the thread's map lazily from
 * ConnectorManager, and setCurrentConnection binds a given connection and closes the one it
 * replaces. removeObjectHolder closes everything bound and resets the thread's isolation level to
 * -1. A null connector name always means the default connector.
 */
package jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

import wsa.connector.ConnectorManager;
import wsa.connector.JdbcConnector;

/**
 * 该类通过线程本地共享变量缓存线程需要的Connection。
 * <p>该类用于缓存线程使用的Connection实例。
 */
public abstract class ConnectionHolder {

	/**
	 * Per-thread map from connector name to its bound connection; it is created on first use by
	 * either the get or the set method.
	 */
	private static final ThreadLocal<HashMap<String, Connection>> connHolder = new ThreadLocal<HashMap<String, Connection>>();
	private static final ThreadLocal<Integer> isolationHolder = new ThreadLocal<Integer>();

	/**
	 * Shared by all threads; it is looked up from ConnectorManager only on first need and then
	 * reused.
	 */
	private static String internalConnectorName = null;

	/**
	 * 返回当前线程内部使用连接的默认事务隔离级别。
	 * 
	 * @return 当前事务隔离级别，未设置时返回-1
	 */
	public static int getDefaultTransactionIsolation() {
		Integer isolation = isolationHolder.get();

		if (isolation == null) {
			return -1;
		}

		return isolation.intValue();
	}

	/**
	 * 返回使用默认连接器的Connection连接。如果该线程中当前索引没有绑定Connection时，则从连接器中获取新连接。
	 * 
	 * @return 当前连接
	 * @see java.sql.Connection
	 */
	public static Connection getCurrentConnection() {
		return getCurrentConnection(null);
	}

	/**
	 * 返回连接器名称（connectorName）对应的Connection连接。如果该线程中当前索引没有绑定Connection时，则从连接器中获取新连接。
	 * 
	 * @param connectorName
	 *            数据库连接器名称
	 * @return 当前Connection连接
	 * @see java.sql.Connection
	 */
	public static Connection getCurrentConnection(String connectorName) {
		if (connectorName == null) {
			connectorName = getInternalConnectorName();
		}

		HashMap<String, Connection> localmap = (HashMap<String, Connection>) connHolder
				.get();
		if (localmap == null) {
			localmap = new HashMap<String, Connection>(2);
			connHolder.set(localmap);
		}
		Connection conn = localmap.get(connectorName);

		// A missing entry, or one holding null, leads to a fresh connection from the named
		// connector. If getNewConnection throws, the error is only printed and null is stored and
		// returned, so the next call tries again.
		if (conn == null) {
			ConnectorManager connMgr = ConnectorManager.getInstance();
			JdbcConnector jc = (JdbcConnector) connMgr
					.getConnector(connectorName);

			try {
				conn = jc.getNewConnection();
			} catch (SQLException e) {
				e.printStackTrace();
			}

			localmap.put(connectorName, conn);
		}
		return conn;
	}

	/**
	 * 返回默认连接器名称.当ConnectionHolder内部生成Connection时使用默认连接器生成Connection实例。
	 * 
	 * @return 默认连接器名称
	 */
	public static String getInternalConnectorName() {
		if (internalConnectorName == null) {
			internalConnectorName = ConnectorManager.getInstance()
					.getDefaultConnectorName();
		}

		return internalConnectorName;
	}

	/**
	 * 为当前线程设置默认事务隔离级别。
	 * 
	 * @param defaultTransactionIsolation
	 */
	public static void setDefaultTransactionIsolation(
			int defaultTransactionIsolation) {
		isolationHolder.set(defaultTransactionIsolation);

	}

	/**
	 * 为当前线程指定的连接器设置Connection，已绑定的旧连接会被关闭
	 * 
	 * @param connectorName
	 *            连接器名称
	 * @param currentConnection
	 *            当前Connection
	 */
	public static void setCurrentConnection(String connectorName,
			Connection currentConnection) {
		if (connectorName == null) {
			connectorName = getInternalConnectorName();
		}

		HashMap<String, Connection> localmap = (HashMap<String, Connection>) connHolder
				.get();
		if (localmap == null) {
			localmap = new HashMap<String, Connection>(2);
			connHolder.set(localmap);
		}

		// A previously bound connection is closed before it is replaced. Rebinding the same
		// instance leaves it open.
		Connection conn = localmap.get(connectorName);
		if (conn != null && conn != currentConnection) {
			localmap.remove(connectorName);
			JdbcUtils.closeConnection(conn);
		}

		// Binding null leaves no usable connection, so the next getCurrentConnection opens a new
		// one.
		localmap.put(connectorName, currentConnection);
	}

	/**
	 * 为当前线程的默认连接器设置Connection
	 * 
	 * @param currentConnection
	 */
	public static void setCurrentConnection(Connection currentConnection) {
		setCurrentConnection(null, currentConnection);
	}

	/**
	 * 移除本地线程保存的Connection并关闭这些连接。
	 */
	public static void removeObjectHolder() {
		HashMap<String, Connection> connMap = (HashMap<String, Connection>) connHolder
				.get();

		// Sets -1 rather than clearing the value; getDefaultTransactionIsolation reports this the
		// same as unset.
		isolationHolder.set(-1);

		if (connMap == null) {
			return;
		}

		// Removing through the iterator empties the map while keeping it bound to the thread for
		// reuse.
		Iterator<Connection> it = connMap.values().iterator();
		while (it.hasNext()) {
			Connection conn = it.next();
			if (conn != null) {
				JdbcUtils.closeConnection(conn);
			}
			it.remove();
		}

	}
}
