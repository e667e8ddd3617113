/*
 * Writes a SOAP-style XML envelope listing the portlets to show for the current session. The
 * constructor loads two SQL statements from this class's message properties into static fields.
 * doEntry picks the per-user query for a logged-in user of type 0, or the public query when there
 * is no user, and turns each result row into a portlet element. Users of any other type get an
 * empty Body. The whole document is built in memory and written as UTF-8 in one call.
 */
package wsa.pub.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jdbc.ConnectionHolder;
import jdbc.JdbcUtils;

import message.Messages;

import util.StringUtils;

import wsa.annotation.PubEntry;
import wsa.pub.IPubEntry;
import wsa.security.SessionRegistry;
import wsa.security.User;
import wsa.xml.XmlBufferWriter;

@PubEntry(name = "portal", chnName = "系统PORTAL")
public class PortalPage implements IPubEntry {

	/**
	 * These are shared by all instances and reassigned each time an instance is constructed. They
	 * hold the SQL text for the user and public portlet queries.
	 */
	private static String PORTAL_USER;
	private static String PORTAL_PUB;
	
	public PortalPage() {
		Messages msgs = Messages.getInstance();
		Properties prop = msgs.getProperties(getClass());
		PORTAL_USER = prop.getProperty("portal.user");
		PORTAL_PUB  = prop.getProperty("portal.pub");
		prop = null;
		msgs = null;
	}
	
	@Override
	public void doEntry(ServletContext scx, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		// The session id is also sent back explicitly as a JSESSIONID cookie.
		String sessionId = req.getSession().getId();
		// Set Cookie Session ID
		res.addCookie(new Cookie("JSESSIONID",sessionId));
		SessionRegistry registry = SessionRegistry.getInstance();
		User user = registry.getUser(sessionId);
		// Anonymous sessions keep type 0, so they also reach the portlet query, using the public
		// SQL.
		int user_type = 0;
		if (user != null) {
			user_type = user.getUserType();
		}
		OutputStream out = res.getOutputStream();
		res.setContentType("application/xml");
		res.setCharacterEncoding("UTF-8");
		XmlBufferWriter envelope = new XmlBufferWriter();
		envelope.writeStartDocument();
		envelope.writeStartElement("Envelope");
		envelope.writeAttribute("xmlns", "http://www.w3.org/2003/05/soap-envelope");
		// ---------------------------Body 节点--------------------------
		envelope.writeStartElement("Body");

		// --------Portal页面内容
		if (user_type == 0) {
			String portalsql = null;
			if (user != null) {
				// 如果是普通用户，取该用户的portlets
				portalsql = PORTAL_USER;
			}
			else {
				// 如果是匿名用户，取公共的portlets
				portalsql = PORTAL_PUB;
			}
			Connection conn = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				// The connection comes from ConnectionHolder and is not closed here. Only the
				// result set and the statement are closed in the finally block.
				conn = ConnectionHolder.getCurrentConnection();
				pstmt = conn.prepareStatement(portalsql);
				pstmt.setFetchSize(30);
				if (user != null) {
					// 普通用户两个参数:用户ID
					String userId = user.getUserId();
					// The per-user SQL has two placeholders, and both are bound to the same user
					// id. The public SQL is run with no parameters.
					pstmt.setString(1, userId);
					pstmt.setString(2, userId);
				}
				// Columns are read by position 1 to 12, so the SELECT lists in portal.user and
				// portal.pub must keep this order. Column 7 is only read when the type is 0, and
				// columns 11 and 12 only for a logged-in user.
				rs = pstmt.executeQuery();

				envelope.writeStartElement("portlets");
				while (rs.next()) {
					// --------单个Portlet的XML信息
					envelope.writeStartElement("portlet");
					// 1. 门户编号
					envelope.writeStartElement("portlet_id");
					envelope.writeCharacters(rs.getString(1));
					envelope.writeEndElement();
					// 2. 列号
					envelope.writeStartElement("col_num");
					envelope.writeCharacters(rs.getString(2));
					envelope.writeEndElement();
					// 3. 行号
					envelope.writeStartElement("row_num");
					envelope.writeCharacters(rs.getString(3));
					envelope.writeEndElement();
					// 4. 门户名称
					envelope.writeStartElement("label_name");
					envelope.writeCharacters(rs.getString(4));
					envelope.writeEndElement();
					// 5. 门户类型
					envelope.writeStartElement("port_type");
					int portType = rs.getInt(5);
					envelope.writeCharacters(portType);
					envelope.writeEndElement();
					// 6. 数据来源URL
					envelope.writeStartElement("url");
					// Only the url column is passed through StringUtils.normalXml before writing.
					// The other string columns are written as returned.
					String url = StringUtils.normalXml(rs.getString(6));
					envelope.writeCharacters(url);
					envelope.writeEndElement();
					// 7. 对应的JS脚本文件
					if (portType == 0) {
						String scripturl = rs.getString(7);
						if (scripturl != null && scripturl.trim().length() > 0) {
							envelope.writeStartElement("script_url");
							envelope.writeCharacters(scripturl);
							envelope.writeEndElement();
						}
					}
					// 8. 详细信息URL
					envelope.writeStartElement("detail_url");
					envelope.writeCharacters(rs.getString(8));
					envelope.writeEndElement();
					// 9. 每页显示的行数
					envelope.writeStartElement("records");
					envelope.writeCharacters(rs.getString(9));
					envelope.writeEndElement();
					// 10. Portlet自身更新数据的时间间隔
					envelope.writeStartElement("interval");
					envelope.writeCharacters(rs.getString(10));
					envelope.writeEndElement();
					// 11. 是否允许关闭
					envelope.writeStartElement("closeable");
					// Anonymous users always get closeable and configable set to 0, whatever the
					// row holds.
					if (user != null) {
						envelope.writeCharacters(rs.getString(11));
					} else {
						envelope.writeCharacters(0);
					}
					envelope.writeEndElement();
					// 12. 是否允许自行配置
					envelope.writeStartElement("configable");
					if (user != null) {
						envelope.writeCharacters(rs.getString(12));
					} else {
						envelope.writeCharacters(0);
					}
					envelope.writeEndElement();

					envelope.writeEndElement();
					// --------单个Portlet的XML信息
				}// end-while
				envelope.writeEndElement();
			} catch (SQLException e) {
				// A database failure surfaces as a ServletException, and no XML is written in that
				// case.
				throw new ServletException(e);
			} finally {
				JdbcUtils.closeResultSet(rs);
				JdbcUtils.closeStatement(pstmt);
			}// end-try
		} // end-if
			// --------Portal页面内容

		envelope.writeEndElement();
		// ---------------------------Body 节点--------------------------

		envelope.writeEndElement();
		byte[] bts = envelope.toXml().getBytes("UTF-8");
		try {
			// An IOException while writing is only printed and is not rethrown to the container.
			out.write(bts, 0, bts.length);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
