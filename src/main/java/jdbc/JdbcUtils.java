/*
 * Closes JDBC connections, statements and result sets quietly. Callers such as Procedures can
 * release resources in finally blocks without a close failure replacing the exception already in
 * flight.
 */
package jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JDBC资源关闭工具类。所有方法接受null，关闭时的异常只记日志，不抛出。
 */
public abstract class JdbcUtils {

	private static Log log = LogFactory.getLog(JdbcUtils.class);

	public static void closeConnection(Connection conn) {
		if (conn == null) {
			return;
		}
		try {
			conn.close();
		} catch (SQLException e) {
			log.debug("Could not close JDBC Connection", e);
		} catch (RuntimeException e) {
			log.debug("Unexpected exception on closing JDBC Connection", e);
		}
	}

	public static void closeStatement(Statement stmt) {
		if (stmt == null) {
			return;
		}
		try {
			stmt.close();
		} catch (SQLException e) {
			log.debug("Could not close JDBC Statement", e);
		} catch (RuntimeException e) {
			log.debug("Unexpected exception on closing JDBC Statement", e);
		}
	}

	public static void closeResultSet(ResultSet rs) {
		if (rs == null) {
			return;
		}
		try {
			rs.close();
		} catch (SQLException e) {
			log.debug("Could not close JDBC ResultSet", e);
		} catch (RuntimeException e) {
			log.debug("Unexpected exception on closing JDBC ResultSet", e);
		}
	}
}
