/*
 * Runs before a menu update and rejects it when the menu has child menus and its row carries a
 * non-blank NAMESPACE. Inserts, deletes and rows with a blank NAMESPACE pass unchecked. Otherwise
 * it counts the ws_menu rows whose parent_id equals the row's MENU_ID, using the thread's current
 * connection.
 */
package wsa.security.handler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import jdbc.ConnectionHolder;
import jdbc.JdbcUtils;

import wsa.connector.ConnectorException;
import wsa.context.MessageContext;
import wsa.interceptor.BeforeInterceptor;
import wsa.model.UpdateInMessage;

public class MenuHandler implements BeforeInterceptor {

	@Override
	public void before(MessageContext mtx) throws ConnectorException {
		Connection conn = ConnectionHolder.getCurrentConnection();
		UpdateInMessage uim = (UpdateInMessage) mtx.getInMsg();
		String type = uim.getType();
		if ("delete".equals(type) || "insert".equals(type)) {
			return;
		}
		List<HashMap<String, String>> list = uim.getRows();
		// Only the first row is checked. An empty row list throws IndexOutOfBoundsException.
		HashMap<String, String> row = list.get(0);
		String namespace = row.get("NAMESPACE");
		if (namespace == null || namespace.trim().length() == 0) {
			return;
		}
		
		String menuId = row.get("MENU_ID");
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement("select count(*) from ws_menu where parent_id = ?");
			// MENU_ID must be numeric text. Otherwise parseInt throws NumberFormatException, which
			// this method does not wrap.
			pstmt.setInt(1, Integer.parseInt(menuId));
			rs = pstmt.executeQuery();
			int count = 0;
			if (rs.next()) {
				count = rs.getInt(1);
			}
			rs.close();
			pstmt.close();
			if (count > 0) {
				// A count above zero, for example 2 children, rejects the update with code "1" and
				// the message that a menu with submenus cannot be assigned a module.
				throw new ConnectorException("1", "有子菜单的菜单不能设置对应模块。");
			}
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} finally {
			// These closes cover paths where an exception skipped the explicit closes above.
			// Closing an already closed JDBC object has no effect.
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}
	}

}
