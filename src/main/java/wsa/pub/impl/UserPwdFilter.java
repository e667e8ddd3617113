/*
 * Changes the logged-in user's password, or only stamps the modification time when either password
 * field is blank. Sessions without a registered user are redirected to index.html. Otherwise the
 * old password is encoded by the configured provider and checked against an enabled ws_user row,
 * and on a match the encoded new password is stored. The outcome becomes a state code that selects
 * the redirect target.
 */
package wsa.pub.impl;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jdbc.ConnectionHolder;
import jdbc.JdbcUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.StringUtils;

import wsa.annotation.PubEntry;
import wsa.pub.IPubEntry;
import wsa.security.PasswordFactory;
import wsa.security.PwdEncodeProvider;
import wsa.security.SessionRegistry;
import wsa.security.User;
import wsa.util.Constants;

/**
 * 编辑用户口令
 */
@PubEntry(name="j_security_pwd",chnName="用户修改密码")
public class UserPwdFilter implements IPubEntry {

	private static final Log log = LogFactory.getLog(UserPwdFilter.class);
	
	@Override
	public void doEntry(ServletContext scx, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		String contentPath = req.getContextPath();
		String sessionId = req.getSession().getId();
		User user = SessionRegistry.getInstance().getUser(sessionId);
		if (user == null) {
			//如果未登陆，转到首页，提示登陆
			res.sendRedirect(res.encodeRedirectURL(contentPath+"/"+"index.html"));
			return;
		}
		String j_password = req.getParameter("j_password");
		String j_newpwd   = req.getParameter("j_newpwd");
		
		// 1:成功 0:旧密码错 -1:异常
		int state = 1;
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = ConnectionHolder.getCurrentConnection();
			// Both fields must be non-blank after trimming to attempt a change. If either is
			// blank, only last_mod_date is updated, and state stays 1.
			if (StringUtils.trimToNull(j_password) != null
				&& StringUtils.trimToNull(j_newpwd) != null ) {
				// 使用“密码加密适配器”进行加密运算，并存入数据库
				PwdEncodeProvider pep = PasswordFactory.getInstance().getProvider();
				// The old password is encoded with the same provider as the new one, so the SELECT
				// compares cipher text with the stored value.
				String cipherpwd    = pep.encode(j_password);
				String ciphernewpwd = pep.encode(j_newpwd);
				
				String userid = user.getUserId();
				//**********************验证密码***********************	
				pstmt = conn.prepareStatement("select USER_ID from ws_user where ENABLE=1 AND USER_ID = ? and password = ?");
				pstmt.setString(1, userid);
				pstmt.setString(2, cipherpwd);
				ResultSet rs = pstmt.executeQuery();
				// A row exists only when the user is enabled and the encoded old password matches.
				// No row means state 0 and no update.
				if (rs.next()) {
					rs.close();
					pstmt.close();
						
					//更新密码
					pstmt = conn.prepareStatement("update ws_user set password = ?,last_mod_date=?  where USER_ID = ?");
					pstmt.setString(1, ciphernewpwd);
					// last_mod_date is stored as epoch milliseconds.
					pstmt.setLong(2, System.currentTimeMillis());
					pstmt.setString(3, userid);
					pstmt.executeUpdate();
					pstmt.close();
				}
				else {
					//旧密码错
					state = 0;
				}
			}
			else {
				pstmt = conn.prepareStatement("update ws_user set last_mod_date=?  where USER_ID = ?");
				pstmt.setLong(1, System.currentTimeMillis());
				pstmt.setString(2, user.getUserId());
				pstmt.executeUpdate();
				pstmt.close();
			}
		} catch (SQLException e) {
			// Any failure, database or otherwise, is logged and reported as state -1 rather than
			// thrown.
			state = -1;
			log.error(e);
		} catch (Exception e) {
			state = -1;
			log.error(e);
		} finally {
			JdbcUtils.closeStatement(pstmt);
		}
		// State 1 goes to Constants.MAIN_PAGE. A wrong old password goes to editpwd.html?state=0,
		// and an error goes to editpwd.html?state=-1.
		if (state == 1) {
			res.sendRedirect(res.encodeRedirectURL(contentPath+"/"+Constants.MAIN_PAGE));
		}
		else {
			res.sendRedirect(res.encodeRedirectURL(contentPath+"/"+"editpwd.html"+"?state="+state));
		}
		return;
	}

}
