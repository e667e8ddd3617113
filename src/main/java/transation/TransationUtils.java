/*
 * Static helpers that prepare, commit and roll back the JDBC connection that ConnectionHolder
 * returns for a connector name. The no-name overloads pass null as that name.
 * beginTransaction(String, TransactionDefinition) applies a definition's isolation and switches
 * auto-commit off. commitTransaction(String) or rollbackTransaction(String) later ends that work,
 * switches auto-commit back on and restores the holder's default isolation unless that default is
 * -1. The Connection overloads act on a connection the caller passes in and leave its isolation
 * untouched.
 */
package transation;

import java.sql.Connection;
import java.sql.SQLException;

import jdbc.ConnectionHolder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.ExceptionUtils;

/**
 * 一些帮助事务管理的 Java 代码
 * 
 */
public abstract class TransationUtils {
	private static Log log = LogFactory.getLog(TransationUtils.class);

	/**
	 * 得到当前连接，并开始事务
	 * 
	 * @param connectorName
	 * @param definition
	 * @return true if begin Transation successful
	 * @throws SQLException
	 */
	public static boolean beginTransaction(String connectorName,
			TransactionDefinition definition) throws SQLException {
		// 得到当前连接
		Connection conn = ConnectionHolder.getCurrentConnection(connectorName);
		// The result turns false only when configuring the connection raised a SQLException.
		boolean flag = true;
		if (definition != null) {
			try {
				int isolevel = definition.getIsolationLevel();
				// -1 is the definition's unset value, so the connection keeps whatever isolation
				// it already had.
				if (isolevel != -1) {
					conn.setTransactionIsolation(isolevel);
				}
				// Auto-commit is turned off only when a propagation behavior is set. A definition
				// with propagation -1, such as one from the no-argument constructor, instead
				// forces auto-commit back on, so each statement commits by itself.
				if (conn.getAutoCommit()) {
					int behavior = definition.getPropagationBehavior();
					if (behavior != -1) {
						conn.setAutoCommit(false);
					}
				} else {
					int behavior = definition.getPropagationBehavior();
					if (behavior == -1) {
						conn.setAutoCommit(true);
					}
				}
			} catch (SQLException e) {
				// oracle
				if (e.getErrorCode() == 1453) {
					log.error(ExceptionUtils.getStackTrace(new Throwable())
							+ "\n" + e.getMessage() + "\n");
					conn.commit();
				} else {
					log.error(e);
				}
				flag = false;
			}
		} else {
			// With no definition, the holder's default isolation becomes -1, which makes the named
			// commit and rollback skip restoring isolation afterwards.
			ConnectionHolder
					.setDefaultTransactionIsolation(TransactionDefinition.ISOLATION_DEFAULT);
		}
		return flag;
	}

	/**
	 * 得到当前连接，并开始默认数据库连接池的事务
	 * 
	 * @param definition
	 * @return
	 */
	public static boolean beginTransaction(TransactionDefinition definition)
			throws SQLException {
		return beginTransaction(null, definition);
	}

	/**
	 * 得到当前连接，并开始默认数据库连接池的事务 默认PROPAGATION_REQUIRED，
	 * ISOLATION_READ_COMMITTED
	 * 
	 * @return
	 * @throws SQLException
	 */
	public static boolean beginTransaction() throws SQLException {
		TransactionDefinition definition = new TransactionDefinition();
		definition
				.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
		definition
				.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
		return beginTransaction(null, definition);
	}

	/**
	 * 特指一个数据库连接池进行事务管理 默认PROPAGATION_REQUIRED，
	 * ISOLATION_READ_COMMITTED
	 * 
	 * @param connectorName
	 * @return true if begin Transation successful
	 * @throws SQLException
	 */
	public static boolean beginTransaction(String connectorName)
			throws SQLException {
		TransactionDefinition definition = new TransactionDefinition();
		definition
				.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
		definition
				.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
		return beginTransaction(connectorName, definition);
	}

	/**
	 * 提交当前连接事务
	 */
	public static void commitTransaction() {
		commitTransaction((String) null);
	}

	/**
	 * 提交一个特殊连接池里面的事务
	 * 
	 * @param connectorName
	 */
	public static void commitTransaction(String connectorName) {
		Connection conn = ConnectionHolder.getCurrentConnection(connectorName);
		if (conn != null) {
			try {
				// A closed connection is skipped without error.
				if (!conn.isClosed()) {
					conn.commit();
					// Auto-commit goes back on after the commit so the connection leaves
					// transactional mode. The isolation is then reset to the holder's default so a
					// level set by beginTransaction does not carry over to later use of the
					// connection.
					conn.setAutoCommit(true);
					conn.clearWarnings();
					int defaultIsolation = ConnectionHolder
							.getDefaultTransactionIsolation();
					if (defaultIsolation != -1
							&& conn.getTransactionIsolation() != defaultIsolation) {
						conn.setTransactionIsolation(defaultIsolation);
					}
				}
			} catch (SQLException e) {
				// Failures are logged and rethrown unchecked, so the caller learns that the commit
				// did not happen.
				log.error(e);
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * 提交指定Connection的事务
	 * 
	 * @param conn
	 */
	public static void commitTransaction(Connection conn) {
		// Unlike the named variant, isolation is not restored and a failure is only logged, so the
		// caller is not told that the commit failed.
		if (conn != null) {
			try {
				if (!conn.isClosed()) {
					conn.commit();
					conn.setAutoCommit(true);
					conn.clearWarnings();
				}
			} catch (SQLException e) {
				log.error(e);
			}
		}
	}

	/**
	 * 回滚当前连接事务
	 */
	public static void rollbackTransaction() {
		rollbackTransaction((String) null);
	}

	/**
	 * 回滚一个特殊连接池的连接事务
	 * 
	 * @param connectorName
	 */
	public static void rollbackTransaction(String connectorName) {
		Connection conn = ConnectionHolder.getCurrentConnection(connectorName);
		if (conn != null) {
			try {
				if (!conn.isClosed()) {
					// Rollback failures are logged and swallowed, unlike
					// commitTransaction(String), which rethrows.
					conn.rollback();
					conn.setAutoCommit(true);
					conn.clearWarnings();
					int defaultIsolation = ConnectionHolder
							.getDefaultTransactionIsolation();
					if (defaultIsolation != -1
							&& conn.getTransactionIsolation() != defaultIsolation) {
						conn.setTransactionIsolation(defaultIsolation);
					}
				}
			} catch (SQLException e) {
				log.error(e);
			}
		}
	}

	/**
	 * 回滚指定Connection的事务
	 * 
	 * @param conn
	 */
	public static void rollbackTransaction(Connection conn) {
		// Same steps as the named rollback, minus the isolation reset.
		if (conn != null) {
			try {
				if (!conn.isClosed()) {
					conn.rollback();
					conn.setAutoCommit(true);
					conn.clearWarnings();
				}
			} catch (SQLException e) {
				log.error(e);
			}
		}
	}

}
