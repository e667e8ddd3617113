/*
 * Handles user maintenance requests. Each method reads the rows of an UpdateInMessage, works on
 * the thread's current connection, and writes an element named after the operation plus
 * "Response", holding an svl result, into the context's response XML. resetPwd loads the requested
 * users, picks a new plain password for each, mails it where possible, and stores the encoded
 * values in one batch. saveUser inserts, updates or deletes ws_user rows depending on the message
 * type.
 */
package wsa.security.handler;

import dao.DAO;
import dao.DAOFactory;
import dao.Query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jdbc.ConnectionHolder;
import jdbc.JdbcUtils;

import util.StringUtils;

import wsa.connector.ConnectorException;
import wsa.connector.JdbcConnector;
import wsa.context.MessageContext;
import wsa.mail.MailInfo;
import wsa.mail.MailManager;
import wsa.model.UpdateInMessage;
import wsa.security.PasswordFactory;
import wsa.security.PwdEncodeProvider;
import wsa.security.User;
import wsa.xml.XmlBufferWriter;

public class UserHandler {

	@SuppressWarnings("unchecked")
	public void resetPwd(MessageContext mtx) throws ConnectorException {
		UpdateInMessage uim = (UpdateInMessage) mtx.getInMsg();
		List<HashMap<String, String>> rows = uim.getRows();
		Connection conn = ConnectionHolder.getCurrentConnection();

		PreparedStatement pstmt = null;
		XmlBufferWriter xbw = mtx.getResponseEnv();

		// For example, operation "resetPwd" yields "resetPwdResponse". The matching end tag is
		// written only after the try block completes without throwing.
		String operationResponse = uim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", uim.getNamespace());
		try {
			PwdEncodeProvider pep = PasswordFactory.getInstance().getProvider();
			DAO dao1 = DAOFactory.createDAO();

			Query query = dao1.createQuery("select a.user_id,a.user_code, a.email from ws_user a");
			ArrayList<String> userids = new ArrayList<String>(rows.size());
			ArrayList<String> emailuserids = new ArrayList<String>(rows.size());
			Iterator<HashMap<String, String>> it = rows.iterator();
			while (it.hasNext()) {
				Map<String, String> map = it.next();
				String userId = map.get("USER_ID");
				userids.add(userId);
			}
			
			// The IN condition limits the base query to the USER_ID values of the request rows.
			// Ids with no ws_user row are neither updated nor reported.
			query.getSelectBuilder().in("user_id", userids.toArray());
			List<User> users = query.list(User.class);
			// Empties the request's row list. userids is reused from here on to collect the codes
			// of users whose password falls back to their user code.
			rows.clear();
			userids.clear();
			
			pstmt = conn.prepareStatement("update ws_user set password = ? where user_id = ?");
			Iterator<User> iter = users.iterator();
			while (iter.hasNext()) {
				User user = iter.next();
				String userId = user.getUserId();
				String userCode = user.getUserCode();
				String email = user.getEmail();
				String passwd = null;
				// There are three cases. With no email, the password is the user code. With an
				// email, it is a generated initial password that is mailed. If mailing fails, it
				// again falls back to the user code. For example, code "u01" with no email stores
				// the encoding of "u01" and is listed in the first group.
				if (StringUtils.isEmpty(email)) {
					userids.add(userCode);
					passwd = userCode;
				}
				else {
					passwd = pep.getInitPwd();
					if (!sendPasswordEmail(email, userCode, passwd)) {
						userids.add(userCode);
						passwd = userCode;
					}
					else {
						emailuserids.add(userCode);
					}
				}
					
				// Encoding comes after the choice, so the mail carries the plain value and only
				// the encoded value is stored.
				passwd = pep.encode(passwd);
				pstmt.setString(1, passwd);
				pstmt.setString(2, userId);
				pstmt.addBatch();
			}
			// All users are updated in a single batch. Emails were already sent before this runs,
			// so a batch failure leaves mailed passwords that were not stored.
			pstmt.executeBatch();
			pstmt.close();
			
			// The text has two parts: a header and comma-joined codes for the fallback accounts,
			// then a header and codes for the mailed accounts. For example, userids [a,b] and
			// emailuserids [c] give "header1\na,b\nheader2\nc". Either part is left out when its
			// list is empty.
			StringBuilder sb = new StringBuilder();
			Iterator<String> itt = userids.iterator();
			int index = 0;
			if (userids.size() > 0) {
				sb.append("以下用户账号没有邮箱，密码为账号：\n");
			}
			while (itt.hasNext()) {
				String userCode = itt.next();
				if (index > 0) {
					sb.append(",");
				}
				sb.append(userCode);
				index++;
			}
			if (index > 0) {
				sb.append("\n");
			}
			index = 0;
			if (emailuserids.size() > 0) {
				sb.append("以下用户密码已经发送到对应的邮箱中：\n");
			}
			itt = emailuserids.iterator();
			while (itt.hasNext()) {
				String userCode = itt.next();
				if (index > 0) {
					sb.append(",");
				}
				sb.append(userCode);
				index++;
			}
			xbw.writeStartElement("svl");
			xbw.writeCharacters(sb.toString());
			xbw.writeEndElement();
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeStatement(pstmt);
		}
		xbw.writeEndElement();
	}
	
	/**
	 * Returns true only when MailManager.publishMail reports a count above zero. Any exception is
	 * printed and gives false, which makes resetPwd fall back to the user code.
	 */
	private boolean sendPasswordEmail(String email, String userCode, String password) {
		boolean flag = false;
		try {
			MailInfo mailInfo = new MailInfo();
			mailInfo.setFromOrgName("信息部");
			mailInfo.setSubject("系统登录密码");

			ArrayList<String> tos = new ArrayList<String>(1);
			tos.add(email);
			mailInfo.setRecipientTos(tos);

			ArrayList<String> tonames = new ArrayList<String>(1);
			tonames.add(userCode);
			mailInfo.setRecipientToNames(tonames);

			mailInfo.setContent("您的系统登录密码为：" + password + " 请妥善保管。");
			int count = MailManager.publishMail(mailInfo);
			if (count > 0) {
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Dispatches on the message type. A type other than insert, update or delete writes only the
	 * empty response element.
	 */
	public void saveUser(MessageContext msgContext) throws ConnectorException {
		UpdateInMessage uim = (UpdateInMessage) msgContext.getInMsg();

		XmlBufferWriter xbw = msgContext.getResponseEnv();

		String operationResponse = uim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", uim.getNamespace());

		Connection conn = ConnectionHolder.getCurrentConnection();

		User user = msgContext.getUser();
		String type = uim.getType();
		if ("insert".equals(type)) {
			List<HashMap<String, String>> rows = uim.getRows();
			HashMap<String, String> map = rows.get(0);
			String userId = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				// The new id comes from the database function f_gen_userid. A missing row or a
				// null value throws ConnectorException, which propagates because the catch handles
				// only SQLException.
				pstmt = conn.prepareStatement("select f_gen_userid() from dual");
				rs = pstmt.executeQuery();
				if (rs.next()) {
					userId = rs.getString(1);
				}
				rs.close();
				pstmt.close();
				if (userId == null) {
					throw new ConnectorException("用户标识生成出错。");
				}
			} catch (SQLException e) {
				throw new ConnectorException(e);
			} finally {
				JdbcUtils.closeResultSet(rs);
				JdbcUtils.closeStatement(pstmt);
			}
			// Only the first row is inserted. It gets the generated USER_ID, and MODIFY_BY is set
			// to the caller's user name.
			map.put("USER_ID", userId);
			map.put("MODIFY_BY", user.getUserName());
			// For callers of type 0 or 3, CUSTOMER_CODE is forced to their own customer code,
			// overriding any value in the row.
			if (0 == user.getUserType() || 3 == user.getUserType()) {
				map.put("CUSTOMER_CODE", user.getCustomerCode());
			}

			JdbcConnector jc = msgContext.getConnector();
			DAO dao1 = DAOFactory.createDAO(jc.getConnectorName());
			// The key returned by insert is sent back as the svl value.
			String pkid = dao1.insert("WS_USER", map);

			xbw.writeStartElement("svl");
			xbw.writeCharacters(pkid);
			xbw.writeEndElement();

		} else if ("update".equals(type)) {
			JdbcConnector jc = msgContext.getConnector();
			DAO dao1 = DAOFactory.createDAO(jc.getConnectorName());
			@SuppressWarnings("unchecked")
			HashMap<String, String> map = (HashMap) uim.getRows().get(0);
			// Both the upper and lower case keys are removed, so an update never changes the
			// stored password.
			map.remove("PASSWORD");
			map.remove("PASSWORD".toLowerCase());
			
			map.put("MODIFY_BY", user.getOrgId());
			if (0 == user.getUserType() || 3 == user.getUserType()) {
				map.put("CUSTOMER_CODE", user.getCustomerCode());
			}
			dao1.update("WS_USER", map);

			xbw.writeStartElement("svl");
			// A constant 1 reports success for update, and again for delete.
			xbw.writeCharacters(1);
			xbw.writeEndElement();

		} else if ("delete".equals(type)) {
			List<HashMap<String, String>> rows = uim.getRows();
			Iterator<HashMap<String, String>> it = rows.iterator();
			PreparedStatement pstmt = null;
			try {
				// Deletes every request row by its USER_ID in one batch.
				pstmt = conn.prepareStatement("delete ws_user where user_id = ?");
				while (it.hasNext()) {
					Map<String, String> row = it.next();
					pstmt.setString(1, row.get("USER_ID"));
					pstmt.addBatch();
				}
				pstmt.executeBatch();
				pstmt.close();
				xbw.writeStartElement("svl");
				xbw.writeCharacters(1);
				xbw.writeEndElement();
			} catch (SQLException e) {
				// Any SQLException here is reported as the user still being referenced and unable
				// to be deleted, with the original exception attached.
				throw new ConnectorException("用户存在引用，不能删除。", e);
			} finally {
				JdbcUtils.closeStatement(pstmt);
			}
		}

		// Closes the response element for every type, but only when no exception was thrown
		// earlier.
		xbw.writeEndElement();
	}
}
