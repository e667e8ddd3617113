/*
 * Returns an RSS channel of application links. An anonymous visitor gets the public applications.
 * A logged-in user gets the applications they have SSO rows for, plus the public applications
 * without such a row. SSO applications are linked through the context's /pub/sso path instead of
 * their own address. The channel is written by RssHelper, using the servlet container's minor
 * version.
 */
package wsa.pub.impl;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jdbc.ConnectionHolder;

import util.StringUtils;

import wsa.annotation.PubEntry;
import wsa.pub.IPubEntry;
import wsa.pub.rss.RssChannel;
import wsa.pub.rss.RssHelper;
import wsa.pub.rss.RssItem;
import wsa.security.SessionRegistry;
import wsa.security.User;

@PubEntry(name="links", chnName="友情链接")
public class LinksEntry implements IPubEntry {
	public static final String PUB_APP_LINK = "select  app_no,app_name,app_link, 0 as sso from ws_app_info where pubable = 1";
	/**
	 * The user id is bound twice: once to select the user's SSO applications, and once to keep
	 * those same applications out of the public half of the union.
	 */
	public static final String USER_APP_LINK = "select b.app_no, b.app_name, b.app_link, 1 as sso from ws_sso a, ws_app_info b where a.app_no = b.app_no and a.user_id = ? union select t.app_no, t.app_name, t.app_link, 0 as sso from ws_app_info t where t.pubable = 1 and not exists (select * from ws_sso c where t.app_no = c.app_no and c.user_id = ?)";
	@Override
	public void doEntry(ServletContext scx, HttpServletRequest req,
			HttpServletResponse res) throws IOException, ServletException {
		// 获取可访问的链接
		String maxRssItems = req.getParameter("maxRssItems");
		// A missing or unparsable maxRssItems gives 0, meaning no row cap.
		int maxItems = StringUtils.parseInt(maxRssItems, 0);
		SessionRegistry registry = SessionRegistry.getInstance();
		User user = registry.getUser(req.getSession().getId());
		RssChannel channel = new RssChannel();
		channel.setTitle("友情连接");
		Connection conn = null;
		String sql = null;
		if(user==null) {
			sql = PUB_APP_LINK;
		} else {
			sql = USER_APP_LINK;
		}
		try {
			// The connection is taken from the thread's holder and is not closed here;
			// PubEntryFilter clears the holder after doEntry returns.
			conn = ConnectionHolder.getCurrentConnection();
			PreparedStatement pstmt = conn.prepareStatement(sql);
			// maxRssItems=10 caps the result at 10 rows; 0 or 50 sets no cap and only uses a fetch
			// size of 30.
			if(maxItems>0 && maxItems<=30) {
				pstmt.setFetchSize(maxItems);
				pstmt.setMaxRows(maxItems);
			} else {
				pstmt.setFetchSize(30);
			}
			if(user!=null) {
				pstmt.setString(1, user.getUserId());
				pstmt.setString(2, user.getUserId());
			}
			ResultSet rs = pstmt.executeQuery();
			String appNo = null;
			String appName = null;
			String appLink = null;
			int sso = 0;
			List<RssItem> items = null;
			StringBuilder buf = new StringBuilder();
			while(rs.next()) {
				// The item list is created on the first row, so an empty result leaves the channel
				// with no items set.
				if(items==null) {
					items = new ArrayList<RssItem>();
					channel.setItems(items);
				}
				appNo = rs.getString(1);
				appName = rs.getString(2);
				appLink = rs.getString(3);
				sso = rs.getInt(4);
				RssItem item = new RssItem();
				item.setTitle(appName);
				if(sso==0) {
					item.setLink(appLink);
				} else {
					// One buffer is reused for every SSO link; for context "/app" and app_no "A01"
					// it yields "/app/pub/sso?appno=A01".
					buf.delete(0, buf.length());
					buf.append(scx.getContextPath());
					buf.append("/pub/sso?appno=").append(appNo);
					item.setLink(buf.toString());
				}
				items.add(item);
			}
			rs.close();
			pstmt.close();
		}catch(SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		}
		RssHelper.doOutPut(scx.getMinorVersion(), res, channel);
	}

}
