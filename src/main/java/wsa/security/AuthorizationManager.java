/*
 * Decides who may call a web-service operation. validateUser checks a request signature against
 * the stored password and registers the resulting User in SessionRegistry. implies answers whether
 * a user may invoke a namespace/operation pair, and getScopeValues returns a user's role-scoped
 * values. Every query runs on ConnectionHolder.getCurrentConnection, so a connection must be
 * available for the current thread. When CacheManager reports caching on, permission lists and
 * scope sets are kept in the "permissionCache" and "scopesCache" caches; otherwise each call goes
 * to the database.
 */
package wsa.security;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import jdbc.ConnectionHolder;
import jdbc.JdbcUtils;

import util.CipherUtils;
import util.RequestUtil;

import wsa.cache.Cache;
import wsa.cache.CacheManager;

public class AuthorizationManager {
	
	/**
	 * Created eagerly at class load, so getInstance never returns null and all callers share one
	 * instance.
	 */
	private static AuthorizationManager manager = new AuthorizationManager();

	/**
	 * A row comes back only if the operation's service is enabled; no row means the operation is
	 * unknown or its service is disabled.
	 */
	private final static String OPERATION_SQL   = "select a.globable from ws_operation a where exists (select * from ws_service b where a.namespace = b.namespace and b.enable = 1) and a.namespace = ? and a.operation = ?";
	/**
	 * Gathers every user id granted the operation either directly or through a role; the union
	 * removes duplicates between the two sources.
	 */
	private final static String PERMISSION_SQL1 = "select x.user_id from ws_permission x where x.namespace = ? and x.operation = ? union select z.user_id from ws_role_permission y, ws_role_user z where y.role_id = z.role_id and y.namespace = ? and y.operation = ? ";
	/**
	 * The left join yields the operation's globable flag plus a namespace that is non-null only
	 * when the user holds the permission directly or through a role.
	 */
	private final static String PERMISSION_SQL2 = "select a.globable, b.namespace from ws_operation a left join (select x.namespace, x.operation from ws_permission x where x.user_id = ? and x.namespace = ? and x.operation = ? union select y.namespace, y.operation from ws_role_permission y where exists (select * from ws_role_user z where y.role_id = z.role_id and z.user_id = ? and y.namespace = ? and y.operation = ?)) b on a.namespace = b.namespace and a.operation = b.operation where a.namespace = ? and a.operation = ?";
	private final static String SCOPE_VALUES_SQL = "select a.scope_value from ws_role_globalscope a inner join ws_role_user c on a.role_id = c.role_id where a.scope_no = ? and c.user_id = ?";
	private final static String VALIDATE_SQL = "select user_code,user_name,password,user_type from ws_user where enable=1 and user_id = ?";
	
	private static CacheManager cacheMgr = null;
	/**
	 * Read once at class load; it fixes which branch implies and getScopeValues take from then on.
	 */
	private static boolean cachable = false;
	
	static {
		cacheMgr = CacheManager.getInstance();
		cachable = cacheMgr.isCachable();
	}
	
	private AuthorizationManager() {}
	
	public static AuthorizationManager getInstance() {
		return manager;
	}
	
	/**
	 * Returns a User only when an enabled row exists for userId, its password is not null, and
	 * sipsign equals md5(userId + password) ignoring case; otherwise null. For example, user "u1"
	 * with password "p" must send md5("u1p"). On success the user is registered under the current
	 * HTTP session id, which is where JAAFilter looks it up.
	 */
	public User validateUser(String userId, String sipsign, HttpServletRequest req) {
		Connection conn = null;
		User user = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = ConnectionHolder.getCurrentConnection();
			pstmt = conn.prepareStatement(VALIDATE_SQL);
			pstmt.setString(1, userId);
			rs = pstmt.executeQuery();
			String userCode = null;
			String userName = null;
			String pwd = null;
			int userType = 0;
			if (rs.next()) {
				userCode = rs.getString(1);
				userName = rs.getString(2);
				pwd = rs.getString(3);
				userType = rs.getInt(4);
			}
			rs.close();
			pstmt.close();
			// Covers both no enabled user row and a null password column.
			if (pwd == null) {
				return user;
			}
			String s = userId + pwd;
			String sign = CipherUtils.md5(s);
			if (sign.equalsIgnoreCase(sipsign)) {
				user = new User();
				user.setUserId(userId);
				user.setUserCode(userCode);
				user.setUserName(userName);
				user.setRemoteAddr(RequestUtil.getRemoteIpAddr(req));
				user.setUserType(userType);
				user.setLastAccessedTime(new Date());
				SessionRegistry registry = SessionRegistry.getInstance();
				registry.registerSession(req.getSession().getId(), user);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}
		return user;
	}

	/**
	 * On the cached path the entry keyed by namespace+operation is either Integer 1 (open to
	 * everyone) or the list of all permitted user ids, so one load serves every user of that
	 * operation. The uncached path runs one per-user query. Both paths return false on
	 * SQLException.
	 */
	public boolean implies(String username, String namespace, String operation) {
		if (cachable) {
			String permission = namespace + operation;
			Cache cache = cacheMgr.getCache("permissionCache");
			if (cache != null) {
				Object e = cache.get(permission);
				if (e != null) {
					if (e instanceof Integer) {
						return true;
					} else {
						List<String> perms = (List<String>)e;
						for (String p : perms) {
							// User ids are compared ignoring case, so "Admin" matches "admin".
							if (p.equalsIgnoreCase(username)) {
								return true;
							}
						}
						return false;
					}
				}
			}
			boolean flag = false;
			Connection conn = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				conn = ConnectionHolder.getCurrentConnection();
				pstmt = conn.prepareStatement(OPERATION_SQL);
				pstmt.setString(1, namespace);
				pstmt.setString(2, operation);
				rs = pstmt.executeQuery();
				int global = 1;
				// With no row, flag stays false and nothing is cached, so the next call queries
				// again.
				if (rs.next()) {
					global = rs.getInt(1);
					if (global == 1) {
						if (cache != null) {
							cache.put(permission, 1);
						}
						flag = true;
					} else {
						rs.close();
						pstmt.close();
						pstmt = conn.prepareStatement(PERMISSION_SQL1);
						pstmt.setFetchSize(30);
						pstmt.setString(1, namespace);
						pstmt.setString(2, operation);
						pstmt.setString(3, namespace);
						pstmt.setString(4, operation);
						rs = pstmt.executeQuery();
						// The full list is built and cached even after a match, because later
						// calls for other users read it; an empty list is cached too and denies
						// everyone.
						ArrayList<String> list = new ArrayList<String>();
						while(rs.next()) {
					    	String uname = rs.getString(1);
					    	if (uname.equalsIgnoreCase(username)) {
					    		flag = true;
					    	}
							list.add(uname);
						}
						if (cache != null) {
							cache.put(permission, list);
						}
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				JdbcUtils.closeResultSet(rs);
				JdbcUtils.closeStatement(pstmt);
			}
			return flag;
		} else {
			boolean flag = false;
			Connection conn = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				conn = ConnectionHolder.getCurrentConnection();
				pstmt = conn.prepareStatement(PERMISSION_SQL2);
				pstmt.setString(1, username);
				pstmt.setString(2, namespace);
				pstmt.setString(3, operation);
				pstmt.setString(4, username);
				pstmt.setString(5, namespace);
				pstmt.setString(6, operation);
				pstmt.setString(7, namespace);
				pstmt.setString(8, operation);
				rs = pstmt.executeQuery();
				int global = 1;
				if (rs.next()) {
					global = rs.getInt(1);
					if (global == 1) {
						flag = true;
					} else {
						String ns = rs.getString(2);
						if (ns != null) {
							flag = true;
						}
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				JdbcUtils.closeResultSet(rs);
				JdbcUtils.closeStatement(pstmt);
			}
			return flag;
		}
	}
	
	/**
	 * Returns the distinct values split from each comma-separated scope_value of every role the
	 * user holds for scopeNo, or an empty set if there are none. Unlike implies, an SQLException
	 * is rethrown as IllegalStateException.
	 */
	public Set<String> getScopeValues(String scopeNo, String userId) {
		HashSet<String> values = null;
		if (cachable) {
			// The length prefix keeps keys apart: scopeNo "12" with user "3" gives "2:123", while
			// scopeNo "1" with user "23" gives "1:123". A null scopeNo gives "-1:null" followed by
			// the user id.
			String unionKeys = (scopeNo == null ? -1 : scopeNo.length()) + ":" + scopeNo + userId;
			Cache cache = cacheMgr.getCache("scopesCache");
			if (cache != null) {
				Set<String> e = (Set<String>) cache.get(unionKeys);
				if (e != null) {
					return e;
				}
			}
			Connection conn = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				conn = ConnectionHolder.getCurrentConnection();
				pstmt = conn.prepareStatement(SCOPE_VALUES_SQL);
				pstmt.setString(1, scopeNo);
				pstmt.setString(2, userId);
				rs = pstmt.executeQuery();
				values = new HashSet<String>();
				while(rs.next()) {
					String scopeValue = rs.getString(1);
					if (scopeValue != null) {
						// "a,b" adds "a" and "b"; nothing is trimmed, so "a, b" adds " b".
						String[] svs = scopeValue.split(",");
						for (int i = 0; i < svs.length; i++) {
							values.add(svs[i]);
						}
					}
				}
				rs.close();
				pstmt.close();
				// Empty sets are cached as well, and because they are non-null they are returned
				// from the cache on later calls.
				if (cache != null) {
					cache.put(unionKeys, values);
				}
			} catch (SQLException e) {
				e.printStackTrace();
				throw new IllegalStateException("Failed to load scope values", e);
			} finally {
				JdbcUtils.closeResultSet(rs);
				JdbcUtils.closeStatement(pstmt);
			}
		} else {
			Connection conn = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				conn = ConnectionHolder.getCurrentConnection();
				pstmt = conn.prepareStatement(SCOPE_VALUES_SQL);
				pstmt.setString(1, scopeNo);
				pstmt.setString(2, userId);
				rs = pstmt.executeQuery();
				values = new HashSet<String>();
				while(rs.next()) {
					String scopeValue = rs.getString(1);
					if (scopeValue != null) {
						String[] svs = scopeValue.split(",");
						for (int i = 0; i < svs.length; i++) {
							values.add(svs[i]);
						}
					}
				}
				rs.close();
				pstmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
				throw new IllegalStateException("Failed to load scope values", e);
			} finally {
				JdbcUtils.closeResultSet(rs);
				JdbcUtils.closeStatement(pstmt);
			}
		}
		return values;
	}
}
