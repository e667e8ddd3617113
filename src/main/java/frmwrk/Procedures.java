package frmwrk;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import jdbc.JdbcUtils;

import org.h2.tools.SimpleResultSet;

/**
 * The database package frmwrk: the stored procedures that MainServlet, GenericBizHandler's Sp
 * messages and AuthorizeHandler call, as H2 Java functions (schema.sql declares them as
 * FRMWRK.PROC_*). Each takes the calling connection first. A procedure with OUT parameters
 * returns one row whose column n is the value of parameter n; a REF CURSOR is a CachedRowSet.
 * The session tables they read are emptied once read.
 */
public final class Procedures {
	private static final String PERMITTED_NAMESPACES = "select namespace from ws_permission where user_id = ? union "
			+ "select a.namespace from ws_role_permission a, ws_role_user b where a.role_id = b.role_id and b.user_id = ?";
	private static final String MENU_CURSOR = "select m.parent_id, m.menu_id, m.namespace, m.menu_name, cast(null as varchar2(8)) modal, "
			+ "s.url, s.author from temp_umenu_session t join ws_menu m on m.menu_id = t.menu_id left join ws_service s on "
			+ "s.namespace = m.namespace where t.user_id = ? order by t.menu_level, m.menu_seq, m.menu_id";

	private Procedures() {
	}

	/**
	 * Proc_UserInfo(userid, OUT userCur, OUT menuCur): the user's row and the menus the user
	 * reaches, parents first. Users of type 0 and 3 reach the menus of the namespaces they hold a
	 * permission in (their own or a role's), with those menus' parents; other types reach every
	 * menu. The menus are written to temp_umenu_session, in place of the user's earlier ones.
	 */
	public static ResultSet userInfo(Connection conn, String userId, String userCur, String menuCur) throws SQLException {
		SimpleResultSet out = outParameters(Types.VARCHAR, Types.JAVA_OBJECT, Types.JAVA_OBJECT);
		if (isColumnList(conn))
			return out;
		List<String> types = column(conn, "select user_type from ws_user where user_id = ?", userId);
		boolean all = !types.isEmpty() && !"0".equals(types.get(0)) && !"3".equals(types.get(0));
		List<String> namespaces = column(conn, PERMITTED_NAMESPACES, userId, userId);

		Map<String, String[]> menus = menus(conn);
		Map<String, Integer> reached = new HashMap<String, Integer>();
		for (Map.Entry<String, String[]> menu : menus.entrySet()) {
			if (all || namespaces.contains(menu.getValue()[1])) {
				List<String> path = path(menus, menu.getKey());
				for (int i = 0; i < path.size(); i++)
					reached.put(path.get(i), path.size() - 1 - i);
			}
		}
		update(conn, "delete from temp_umenu_session where user_id = ?", userId);
		PreparedStatement pstmt = conn.prepareStatement("insert into temp_umenu_session(user_id, menu_id, menu_level) values (?, ?, ?)");
		try {
			for (Map.Entry<String, Integer> menu : reached.entrySet()) {
				pstmt.setString(1, userId);
				pstmt.setString(2, menu.getKey());
				pstmt.setInt(3, menu.getValue());
				pstmt.addBatch();
			}
			pstmt.executeBatch();
		} finally {
			pstmt.close();
		}

		String userSql = "select user_id, user_code, user_name, user_type, customer_code, org_id, email from ws_user where user_id = ?";
		out.addRow(userId, cursor(conn, userSql, userId), cursor(conn, MENU_CURSOR, userId));
		return out;
	}

	/**
	 * Proc_permission(id, operator, flag): grants the operations of TEMP_METHODS_SESSION whose
	 * oper_type is 1 (a module permission) to a user (flag 1, ws_permission) or a role (flag 0,
	 * ws_role_permission), recording the operator and the date.
	 */
	public static void permission(Connection conn, String id, String operator, int flag) throws SQLException {
		String table = flag == 1 ? "ws_permission" : "ws_role_permission";
		String key = flag == 1 ? "user_id" : "role_id";
		update(conn, "insert into " + table + "(" + key + ", namespace, operation, operate_id, operate_date) select distinct ?, "
				+ "t.namespace, t.operation, ?, sysdate from temp_methods_session t where t.oper_type = 1 and not exists (select 1 from "
				+ table + " p where p." + key + " = ? and p.namespace = t.namespace and p.operation = t.operation)", id, operator, id);
		update(conn, "delete from temp_methods_session");
	}

	/**
	 * Proc_copy_permission(source, operator): gives each user of temp_scopes_session the
	 * permissions the source user holds in ws_permission.
	 */
	public static void copyPermission(Connection conn, String source, String operator) throws SQLException {
		update(conn, "insert into ws_permission(user_id, namespace, operation, operate_id, operate_date) select distinct t.scope_value, "
				+ "p.namespace, p.operation, ?, sysdate from temp_scopes_session t, ws_permission p where p.user_id = ? and not exists "
				+ "(select 1 from ws_permission x where x.user_id = t.scope_value and x.namespace = p.namespace and x.operation = p.operation)",
				operator, source);
		update(conn, "delete from temp_scopes_session");
	}

	/**
	 * Proc_ModulePermission(addordel, operator): in TEMP_METHODS_SESSION the rows of oper_type 1
	 * are operations (namespace, operation), 2 users and 3 roles (their id in namespace). "add"
	 * grants every operation to every user and role, "del" takes them away.
	 */
	public static void modulePermission(Connection conn, String addOrDel, String operator) throws SQLException {
		String[][] holders = { { "2", "ws_permission", "user_id" }, { "3", "ws_role_permission", "role_id" } };
		for (String[] h : holders) {
			String pairs = " from temp_methods_session o, temp_methods_session h where o.oper_type = 1 and h.oper_type = " + h[0];
			if ("add".equals(addOrDel)) {
				update(conn, "insert into " + h[1] + "(" + h[2] + ", namespace, operation, operate_id, operate_date) select distinct "
						+ "h.namespace, o.namespace, o.operation, ?, sysdate" + pairs + " and not exists (select 1 from " + h[1]
						+ " p where p." + h[2] + " = h.namespace and p.namespace = o.namespace and p.operation = o.operation)", operator);
			} else if ("del".equals(addOrDel)) {
				update(conn, "delete from " + h[1] + " p where exists (select 1" + pairs + " and p." + h[2]
						+ " = h.namespace and p.namespace = o.namespace and p.operation = o.operation)");
			} else {
				throw new SQLException("addordel is neither add nor del: " + addOrDel);
			}
		}
		update(conn, "delete from temp_methods_session");
	}

	/**
	 * proc_deletepermuserrole(type_): removes the TEMP_PERMDEL_SESSION rows (namespace,
	 * operation, id) from the permissions of a user ("user") or a role ("role").
	 */
	public static void deletePermUserRole(Connection conn, String type) throws SQLException {
		String table = "user".equals(type) ? "ws_permission" : "role".equals(type) ? "ws_role_permission" : null;
		if (table != null) {
			String key = "user".equals(type) ? "user_id" : "role_id";
			update(conn, "delete from " + table + " p where exists (select 1 from temp_permdel_session t where t.id = p." + key
					+ " and t.namespace = p.namespace and t.operation = p.operation)");
		}
		update(conn, "delete from temp_permdel_session");
	}

	/**
	 * Proc_listUserRolePerm(menuid, userid, roleid, current_uid, stype, start_line, end_line, OUT
	 * totalSize, OUT resultOut): the permissions of a role (stype "role_id") or a user (any other
	 * stype) in the namespaces of the menu and the menus under it (every namespace without a
	 * menu): their number, and rows start_line to end_line (namespace, operation, user_id or
	 * role_id).
	 */
	public static ResultSet listUserRolePerm(Connection conn, String menuId, String userId, String roleId, String currentUid,
			String stype, String startLine, String endLine, String totalSize, String resultOut) throws SQLException {
		SimpleResultSet out = outParameters(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
				Types.VARCHAR, Types.VARCHAR, Types.JAVA_OBJECT);
		if (isColumnList(conn))
			return out;
		boolean role = "role_id".equals(stype);
		String key = role ? "role_id" : "user_id";
		List<Object> params = new ArrayList<Object>();
		params.add(role ? roleId : userId);
		StringBuilder from = new StringBuilder(" from " + (role ? "ws_role_permission" : "ws_permission") + " where " + key + " = ?");
		if (menuId != null && menuId.length() > 0) {
			Map<String, String[]> menus = menus(conn);
			from.append(" and namespace in (null");
			for (Map.Entry<String, String[]> menu : menus.entrySet()) {
				if (path(menus, menu.getKey()).contains(menuId) && menu.getValue()[1] != null) {
					from.append(", ?");
					params.add(menu.getValue()[1]);
				}
			}
			from.append(")");
		}
		String total = column(conn, "select count(*)" + from, params.toArray()).get(0);
		int start = Integer.parseInt(startLine);
		params.add(start - 1);
		params.add(Integer.parseInt(endLine) - start + 1);
		CachedRowSet rows = cursor(conn, "select namespace \"namespace\", operation \"operation\", " + key + " \"" + key + "\"" + from
				+ " order by namespace, operation offset ? rows fetch next ? rows only", params.toArray());
		out.addRow(menuId, userId, roleId, currentUid, stype, startLine, endLine, total, rows);
		return out;
	}

	/** H2 calls a function once with this connection to learn the columns of its result. */
	private static boolean isColumnList(Connection conn) throws SQLException {
		return "jdbc:columnlist:connection".equals(conn.getMetaData().getURL());
	}

	private static SimpleResultSet outParameters(int... types) {
		SimpleResultSet rs = new SimpleResultSet();
		for (int i = 0; i < types.length; i++)
			rs.addColumn("P" + (i + 1), types[i], 0, 0);
		return rs;
	}

	/** Every menu by id: its parent id and namespace. */
	private static Map<String, String[]> menus(Connection conn) throws SQLException {
		Map<String, String[]> menus = new LinkedHashMap<String, String[]>();
		Statement stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery("select menu_id, parent_id, namespace from ws_menu");
			while (rs.next())
				menus.put(rs.getString(1), new String[] { rs.getString(2), rs.getString(3) });
			JdbcUtils.closeResultSet(rs);
		} finally {
			JdbcUtils.closeStatement(stmt);
		}
		return menus;
	}

	/** The menu and its parents, up to its top menu. */
	private static List<String> path(Map<String, String[]> menus, String id) {
		List<String> path = new ArrayList<String>();
		for (; id != null && menus.containsKey(id) && !path.contains(id); id = menus.get(id)[0])
			path.add(id);
		return path;
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			pstmt.setObject(i + 1, params[i]);
		return pstmt;
	}

	private static void update(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement pstmt = prepare(conn, sql, params);
		try {
			pstmt.executeUpdate();
		} finally {
			pstmt.close();
		}
	}

	/** The first column of every row, as text. */
	private static List<String> column(Connection conn, String sql, Object... params) throws SQLException {
		List<String> values = new ArrayList<String>();
		PreparedStatement pstmt = prepare(conn, sql, params);
		try {
			ResultSet rs = pstmt.executeQuery();
			while (rs.next())
				values.add(rs.getString(1));
			JdbcUtils.closeResultSet(rs);
		} finally {
			pstmt.close();
		}
		return values;
	}

	private static CachedRowSet cursor(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement pstmt = prepare(conn, sql, params);
		try {
			ResultSet rs = pstmt.executeQuery();
			CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
			crs.populate(rs);
			JdbcUtils.closeResultSet(rs);
			return crs;
		} finally {
			pstmt.close();
		}
	}
}
