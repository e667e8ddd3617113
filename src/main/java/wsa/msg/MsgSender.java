/*
 * Writes messages into ws_current_msg and optionally sends an e-mail copy, always through a
 * caller-supplied JDBC connection that is neither committed nor closed here. sendMessage binds
 * values in the exact order of the INSERT_CURRENT_MSG placeholders and runs the insert. When the
 * message asks for e-mail, it then calls addMailQueue. addMailQueue either inserts a
 * wml_mail_queue row or resolves sender and recipients from the user table and publishes a
 * MailInfo. hasMsg reports whether an entry already has messages.
 */
package wsa.msg;

import dao.DAO;
import dao.DAOFactory;
import dao.Query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jdbc.JdbcUtils;
import jdbc.SqlTypeValue;
import jdbc.StatementUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wsa.cache.CacheManager;
import wsa.mail.MailInfo;
import wsa.mail.MailManager;

public class MsgSender {

	private static final Log log = LogFactory.getLog(MsgSender.class);

	/**
	 * msg_id comes from a sequence and send_time from sysdate, so thirteen bind values remain; the
	 * list built in sendMessage must follow this column order exactly.
	 */
	public static final String INSERT_CURRENT_MSG = "insert into ws_current_msg (msg_id, entry_id, ver_no, topic, msg_type, priority, msg_text, send_id, "
			+ "send_time, send_url, due_time, receive_id, status, receive_url,callback_class) values"
			+ " (ws_current_msg_seq.nextval, ?, ?, ?, ?, ?, ?, ?, sysdate, ?, ?, ?, ?, ?, ?)";

	/**
	 * The left join keeps users with no org, whose ORG_NAME is then null.
	 */
	public static final String USER_MAIL_INFO = "select a.user_id,a.user_name, a.email, a.mb_phone, b.org_name from ws_user a left join ws_org b on a.org_id = b.org_id";

	public static final String INSERT_MAIL_QUEUE = "insert into wml_mail_queue(pkid,send_by,topic,msg_text,recv_by) values (wml_mail_queue_seq.nextval,?,?,?,?)";

	private static MsgSender sender = new MsgSender();

	private MsgSender() {
	}

	public static MsgSender getInstance() {
		return sender;
	}

	/**
	 * Returns the update count: 0 for a null message or connection, or when the insert throws,
	 * since every exception is logged and swallowed. If only the mail step fails, the row stays
	 * inserted and 1 is still returned.
	 */
	public int sendMessage(Msg msg, Connection conn) {
		if (msg == null) {
			return 0;
		}
		PreparedStatement pstmt = null;
		int sucess = 0;
		try {
			if (conn == null) {
				return 0;
			}
			List<SqlTypeValue> values = new ArrayList<SqlTypeValue>();
			String entryId = msg.getEntryId();
			int verNo = msg.getVerNo();
			String topic = msg.getTopic();
			int msgType = msg.getMsgType();
			int priority = msg.getPriority();
			String msgText = msg.getMsgText();
			String sendId = msg.getSendId();
			String sendUrl = msg.getSendUrl();
			Date dueTime = msg.getDueTime();
			String receiveId = msg.getReceiveId();
			String receiveUrl = msg.getReceiveUrl();
			String status = msg.getStatus();
			String callbackclass = msg.getCallbackClass();
			// A non-null entry id forces the version to 1 whatever the message holds, e.g. verNo 5
			// is stored as 1; without an entry id, a verNo of zero or less is stored as NULL.
			if (entryId != null) {
				verNo = 1;
				values.add(new SqlTypeValue(Types.VARCHAR, entryId));
			} else {
				values.add(new SqlTypeValue(Types.VARCHAR, null));
			}
			if(verNo>0){
				values.add(new SqlTypeValue(Types.INTEGER, verNo));
			}else{
				values.add(new SqlTypeValue(Types.INTEGER, null));
			}
			values.add(new SqlTypeValue(Types.VARCHAR, topic));
			values.add(new SqlTypeValue(Types.INTEGER, msgType));
			values.add(new SqlTypeValue(Types.INTEGER, priority));
			if (msgText != null) {
				values.add(new SqlTypeValue(Types.VARCHAR, msgText));
			} else {
				values.add(new SqlTypeValue(Types.VARCHAR, null));
			}
			values.add(new SqlTypeValue(Types.VARCHAR, sendId));
			if (sendUrl != null) {
				values.add(new SqlTypeValue(Types.VARCHAR, sendUrl));
			} else {
				values.add(new SqlTypeValue(Types.VARCHAR, null));
			}
			if (dueTime != null) {
				values.add(new SqlTypeValue(Types.TIMESTAMP, new Timestamp(
						dueTime.getTime())));
			} else {
				values.add(new SqlTypeValue(Types.TIMESTAMP, null));
			}
			values.add(new SqlTypeValue(Types.VARCHAR, receiveId));
			values.add(new SqlTypeValue(Types.VARCHAR, status));
			if (receiveUrl != null) {
				values.add(new SqlTypeValue(Types.VARCHAR, receiveUrl));
			} else {
				values.add(new SqlTypeValue(Types.VARCHAR, null));
			}
			if (callbackclass != null) {
				values.add(new SqlTypeValue(Types.VARCHAR, callbackclass));
			} else {
				values.add(new SqlTypeValue(Types.VARCHAR, null));
			}
			pstmt = conn.prepareStatement(INSERT_CURRENT_MSG);
			StatementUtils.setParameterValues(pstmt, values);
			sucess = pstmt.executeUpdate();
			pstmt.close();

			if (msg.isSendEmail()) {
				// Only the mail step sees the upper-cased sender id; the inserted row keeps the
				// original case.
				if(sendId != null) sendId = sendId.toUpperCase();
				addMailQueue(conn, sendId, topic, msgText, receiveId, null);
			}
		} catch (Exception e) {
			log.error(e);
		} finally {
			JdbcUtils.closeStatement(pstmt);
		}
		return sucess;
	}

	/**
	 * recvIds is a semicolon-separated list of user ids; SQL errors propagate to the caller
	 * instead of being swallowed as in sendMessage.
	 */
	public static void addMailQueue(Connection conn, String sendId,
			String topic, String content, String recvIds,
			Map<String, String> attachments)
			throws SQLException {
		// With a hashtable cache provider the mail is only queued as a row holding the raw ids;
		// otherwise the addresses are looked up and the mail is published at once.
		boolean hasHashtable = CacheManager.getInstance()
				.isHashtableProvider();
		if (hasHashtable) {
			PreparedStatement pstmt = conn.prepareStatement(INSERT_MAIL_QUEUE);
			try {
				pstmt.setString(1, sendId);
				pstmt.setString(2, topic);
				if (content == null) {
					pstmt.setNull(3, Types.VARCHAR);
				} else {
					pstmt.setString(3, content);
				}
				pstmt.setString(4, recvIds);
				pstmt.executeUpdate();
			} finally {
				JdbcUtils.closeStatement(pstmt);
			}
		} else {
			// the sender is looked up together with the recipients
			String[] recvs = recvIds.split("[;]");
			int len = recvs.length;
			// Slot 0 holds the sender so one IN query fetches everyone, e.g. sendId "U1" and
			// recvIds "U2;U3" give {"U1","U2","U3"}.
			String[] recvIDs = new String[len + 1];
			recvIDs[0] = sendId;
			for (int i = 0; i < len; i++) {
				String ss = recvs[i];
				recvIDs[i + 1] = ss;
			}
			DAO dao1 = DAOFactory.createDAO();
			Query query = dao1
					.createQuery(USER_MAIL_INFO);
			query.getSelectBuilder().in("USER_ID", recvIDs);

			// Nothing is published when none of the ids match a user.
			List<HashMap<String, Object>> users = query.list();
			if (users == null || users.size() == 0)
				return;
			Iterator<HashMap<String, Object>> it = users.iterator();
			String sendMail = null;
			String sendName = null;
			String orgName = null;
			String cellPhone = null;
			List<String> recvNames = new ArrayList<String>(len);
			List<String> recvMails = new ArrayList<String>(len);
			while (it.hasNext()) {
				HashMap<String, Object> userObj = it.next();
				String userId = (String) userObj.get("USER_ID");
				// Case-sensitive match, so an id upper-cased by sendMessage matches only an
				// upper-case USER_ID. A sender who is also listed as a recipient counts only as
				// sender. Ids with no user row are dropped, and sendId must be non-null.
				if (sendId.equals(userId)) {
					sendMail = (String) userObj.get("EMAIL");
					sendName = (String) userObj.get("USER_NAME");
					cellPhone = (String) userObj.get("MB_PHONE");
					orgName = (String) userObj.get("ORG_NAME");
				} else {
					recvNames.add((String) userObj.get("USER_NAME"));
					recvMails.add((String) userObj.get("EMAIL"));
				}
			}
			MailInfo mailInfo = new MailInfo();
			mailInfo.setFromAddr(sendMail);
			mailInfo.setFromUserName(sendName);
			mailInfo.setFromOrgName(orgName);
			mailInfo.setFromUserPhone(cellPhone);
			mailInfo.setSubject(topic);
			mailInfo.setContent(content);
			mailInfo.setRecipientToNames(recvNames);
			mailInfo.setRecipientTos(recvMails);
			if (attachments != null)
				mailInfo.putAllFileAttachment(attachments);
			MailManager.publishMail(mailInfo);
		}
	}

	/**
	 * True only when at least one ws_current_msg row carries this entry id; a null id or
	 * connection gives false. SQL errors are rethrown after finally closes the result set and
	 * statement.
	 */
	public boolean hasMsg(String entryId, Connection conn) throws SQLException {
		boolean flag = false;
		if (entryId == null) {
			return flag;
		}
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			if (conn == null){
				return flag;				
			}
			pstmt = conn
					.prepareStatement("select count(1) from ws_current_msg where entry_id = ?");
			pstmt.setString(1, entryId);
			rs = pstmt.executeQuery();
			// Starting at -1 covers an empty result, which, like a zero count, leaves flag false.
			int count = -1;
			if (rs.next()) {
				count = rs.getInt(1);
			}
			if (count > 0) {
				flag = true;
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}
		return flag;
	}
}
