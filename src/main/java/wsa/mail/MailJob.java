/*
 * Each run sends the oldest-priority queued mails and then cleans up the queue. It reads at most
 * 50 WML_MAIL_QUEUE rows joined with the sender's user and org rows, and looks up every
 * semicolon-separated recipient ID in WS_USER. It builds a MailInfo for each row and hands it to
 * MailManager.sendMail. The static pkids and errorpkids lists carry row IDs from the send loop to
 * the two batch statements at the end. Rows that were sent are deleted; rows that failed get
 * PRIORITY set to 9, and both lists are cleared at the start and after their update.
 */
package wsa.mail;

import dao.DAO;
import dao.DAOFactory;
import dao.Update;
import jdbc.JdbcUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.ExceptionUtils;

import wsa.scheduler.BaseTask;

public class MailJob extends BaseTask {

	/**
	 * The ordering happens in the inner select so that the outer rownum cut keeps the first 50
	 * rows by ascending priority. nvl2 falls back to the raw send_by value when the sender has no
	 * WS_USER row.
	 */
	private static final String SELECT_MAIL_QUEUE = "select * from"
			+ "(select a.pkid, nvl2(b.user_name, b.user_name, a.send_by) send_name,"
			+ " b.email send_email, b.mb_phone, c.org_name,"
			+ " a.topic, a.msg_text, a.recv_by, a.attachment"
			+ " from wml_mail_queue a left join ws_user b on a.send_by = b.user_id"
			+ " left join ws_org c on b.org_id = c.org_id"
			+ " order by a.priority) where rownum<=50"; // 每次最多取50记录
	private static List<Long> pkids = new ArrayList<Long>(200);
	private static List<Long> errorpkids = new ArrayList<Long>(100);
	private Log log = LogFactory.getLog(MailJob.class);

	@Override
	public void execute() throws Exception {
		// Both lists are static and shared by every MailJob instance, so leftovers from an earlier
		// run are dropped before this run collects IDs.
		pkids.clear();
		errorpkids.clear();
		PreparedStatement pstmt = getConnection().prepareStatement(
				SELECT_MAIL_QUEUE);
		ResultSet rs = pstmt.executeQuery();
		DAO dao = DAOFactory.createDAO(this.getConnectorName());
		MailManager mailManager = MailManager.getInstance();
		try {
			// 依次发送邮件
			while (rs.next()) {
				final long pkid = rs.getLong(1);
				final String sendName = rs.getString(2);
				final String sendMail = rs.getString(3);
				final String cellPhone = rs.getString(4);
				final String orgName = rs.getString(5);
				final String topic = rs.getString(6);
				final String msgText = rs.getString(7);
				final String recvBys = rs.getString(8);
				@SuppressWarnings("unused")
				final String attachment = rs.getString(9);
				// A row with no recipient field is never sent; it is marked failed so its priority
				// is raised to 9 below.
				if (recvBys == null) {
					errorpkids.add(pkid);
					continue;
				}
				// For example, "u1;u2" yields two lookups. IDs with no WS_USER row are skipped
				// silently.
				final String[] recvs = recvBys.split("[;]");
				final int len = recvs.length;
				final List<String> recvNames = new ArrayList<>();
				final List<String> recvMails = new ArrayList<>();
				for (int i = 0; i < len; i++) {
					String recvBy = recvs[i];
					Map<String, Object> user = dao.get("WS_USER",
							recvBy);
					// If no ID matches, both lists stay empty. MailUtils.sendMail then returns
					// without sending or throwing, so the row is counted as sent and deleted.
					if (user != null) {
						recvNames.add((String) user.get("USER_NAME"));
						recvMails.add((String) user.get("EMAIL"));
					}
				}

				MailInfo mailInfo = new MailInfo();
				mailInfo.setFromAddr(sendMail);
				mailInfo.setFromUserName(sendName);
				mailInfo.setFromOrgName(orgName);
				mailInfo.setFromUserPhone(cellPhone);
				mailInfo.setSubject(topic);
				mailInfo.setContent(msgText);
				mailInfo.setRecipientToNames(recvNames);
				mailInfo.setRecipientTos(recvMails);
				try {
					mailManager.sendMail(mailInfo);
					pkids.add(pkid);
				} catch (Exception e) {
					errorpkids.add(pkid);
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			log.error(ExceptionUtils.getStackTrace(e));
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}

		// Sent rows are removed in one IN-list delete keyed by PKID.
		if (pkids.size() > 0) {
			Update updateObj = dao.createUpdate("WML_MAIL_QUEUE");
			updateObj.createDeleteBuilder().in("PKID", pkids.toArray());
			updateObj.executeUpdate();
			pkids.clear();
		}
		// Failed rows stay queued with PRIORITY 9, which puts them behind any row with a smaller
		// priority value in the next select.
		if (errorpkids.size() > 0) {
			Update updateObj = dao.createUpdate("WML_MAIL_QUEUE");
			updateObj.createUpdateBuilder().setColumnValue("PRIORITY", 9)
					.in("PKID", errorpkids.toArray());
			updateObj.executeUpdate();
			errorpkids.clear();
		}
	}
}
