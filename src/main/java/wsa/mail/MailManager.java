/*
 * A singleton that resolves the sender's SMTP account, prepares attachments and sends through
 * MailUtils. publishMail queues a MailInfo on the pub-sub channel instead of sending it directly.
 * sendMail looks up the account first, turns attachment store keys into local file paths, sends,
 * and then clears the attachment map, deleting the files if they were downloaded copies.
 * getMailAccountInfo picks the account and decrypts its password. sendSSOEmail sends each
 * recipient a separate mail holding a personal login link built by getSSOUrl.
 */
package wsa.mail;

import dao.DAO;
import dao.DAOFactory;
import jdbc.JdbcUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;

import message.Messages;

import util.CipherUtils;

import wsa.connector.ConnectorException;
import wsa.msg.pubsub.MsgPublisher;
import wsa.upload.FileStore;
import wsa.upload.FileStoreFactory;

/**
 * 发送邮件管理器
 * 
 */
public class MailManager {
	/**
	 * 发送邮件频道
	 */
	public static final String EMAIL_SENDER_CHANNEL = "emailsender";

	private MailManager() {
	}

	private static MailManager instance = new MailManager();

	public static MailManager getInstance() {
		return instance;
	}

	/**
	 * 发布邮件到邮件频道
	 * 
	 * @param mailInfo
	 */
	public static int publishMail(MailInfo mailInfo) {
		return MsgPublisher.publish(EMAIL_SENDER_CHANNEL, mailInfo);
	}

	/**
	 * 邮件发送 1、如果有附件，则把附件从文件服务器下载下来 2、发送邮件 3、删除下载的文件
	 * 
	 * @param mailInfo
	 * @throws ConnectorException
	 */
	public void sendMail(MailInfo mailInfo) throws ConnectorException {
		// The account is resolved before any attachment is fetched, so a missing account fails
		// without touching the file store.
		MailAccount mAcct = getMailAccountInfo(mailInfo.getFromAddr());
		if (mAcct == null)
			throw new ConnectorException("发件人的账号信息没有设置，请联系管理员。");
		Map<String, String> attachs = mailInfo.getFileAttachment();
		boolean downloaded = false; // the disk store hands out its own files: those are kept
		if ((attachs != null) && (attachs.size() > 0)) {
			FileStore fs = null;
			// Map values arrive as file-store keys and are rewritten in place to absolute local
			// paths. Entries that have no file, or that point to a directory, are removed, so
			// MailUtils sees only real files.
			Iterator<Entry<String, String>> it = attachs.entrySet().iterator();
			try {
				fs = FileStoreFactory.createFileStore();
				downloaded = !fs.isFileProtocol();
				while (it.hasNext()) {
					Entry<String, String> entry = it.next();
					String attach = entry.getValue();
					File path = fs.getFile(attach);
					// 如果没有获取它的附件信息，则从附件列表中剔除
					if (path == null) {
						it.remove();
						continue;
					}
					if (path.exists() && !path.isDirectory()) {
						entry.setValue(path.getAbsolutePath());
					} else {
						it.remove();
					}
				}
			} catch (Exception e) {
				// Any store error aborts the send as a ConnectorException. The store is destroyed
				// in every case once lookups end.
				throw new ConnectorException(e);
			} finally {
				if (fs != null)
					fs.destroy();
			}
		}
		try {
			MailUtils.sendMail(mAcct, mailInfo);
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			// This runs whether or not sending succeeded. The caller's attachment map is left
			// empty afterwards, so resending the same MailInfo carries no attachments.
			if (attachs != null) {
				Iterator<Entry<String, String>> it = attachs.entrySet()
						.iterator();
				while (it.hasNext()) {
					Entry<String, String> entry = it.next();
					File f = new File(entry.getValue());
					if (downloaded)
						f.delete();
				}
				attachs.clear();
			}
		}
	}

	/**
	 * Builds a session from the account settings. With SSL, the SSL socket factory is used on the
	 * same port as plain SMTP, and fallback is disabled. The password authenticator is attached
	 * only when the account requires authentication.
	 */
	public Session getMailSession(MailAccount mAcct) throws ConnectorException {
		if (mAcct == null)
			throw new ConnectorException("请设置当前发件人邮箱信息。");
		Session session = null;
		boolean needValid = mAcct.isNeedValid();
		boolean smtpSsl = mAcct.isSmtpSsl();
		int smtpPort = mAcct.getSmtpPort();
		Properties p = new java.util.Properties();
		if (needValid)
			p.put("mail.smtp.auth", "true");
		p.put("mail.smtp.host", mAcct.getSmtpHost());
		p.put("mail.smtp.port", String.valueOf(smtpPort));
		if (smtpSsl) {
			p.setProperty("mail.smtp.socketFactory.class",
					"javax.net.ssl.SSLSocketFactory");
			p.setProperty("mail.smtp.socketFactory.fallback", "false");
			p.setProperty("mail.smtp.socketFactory.port",
					String.valueOf(smtpPort));
		}
		final String usrname = mAcct.getAccount();
		final String mpawd = mAcct.getPwd();
		if (needValid)
			session = Session.getInstance(p, new Authenticator() {
				public PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(usrname, mpawd);
				}
			});
		else
			session = Session.getInstance(p);
		return session;
	}

	/**
	 * 获取发件人的邮箱信息
	 * 
	 * @param emailAddr
	 *            邮箱地址
	 * @return 读取邮箱信息对象
	 * @throws ConnectorException
	 */
	public MailAccount getMailAccountInfo(String emailAddr)
			throws ConnectorException{
		MailAccount mAcct = null;
		DAO dao = null;
		try {
			dao = DAOFactory.createDAO();
			// If the address is null or matches nothing, the first WML_SYS_ACCOUNT row acts as the
			// system-wide sender.
			if (emailAddr != null) { // WML_ACCOUNT is keyed by PKID: the account is found by its address
				List<MailAccount> own = dao.createQuery("select * from wml_account where email = ?",
						new Object[] { emailAddr }).list(MailAccount.class);
				// When several accounts share an address, only the first row returned is used.
				mAcct = own.isEmpty() ? null : own.get(0);
			}
			if (mAcct == null) {
				List<MailAccount> accounts = dao.list("WML_SYS_ACCOUNT",
						MailAccount.class);
				if (accounts == null || accounts.size() == 0)
					throw new ConnectorException("请设置邮箱账号信息，再执行邮件发送。");
				mAcct = accounts.get(0);
			}
			// The stored password is decrypted in place on the returned object, so callers get the
			// plain value.
			if (mAcct != null) {
				String password = mAcct.getPwd();
				mAcct.setPwd(CipherUtils.decrypt(password));
			}
			return mAcct;
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * The link signs the user without sending the password. sip_sign is the MD5 of userId followed
	 * by that user's stored password. For example, userId "u1" gives server.url +
	 * "/proxy?user_id=u1&sip_sign=<md5>&redirect_url=portal.html".
	 */
	public static String getSSOUrl(String userId, Connection conn)
			throws Exception {
		String sip_sign = null;
		PreparedStatement pstmt = conn
				.prepareStatement("select PASSWORD from ws_user where user_id = ?");
		pstmt.setString(1, userId);
		ResultSet rs = pstmt.executeQuery();
		if (rs.next()) {
			String pwd = rs.getString(1);
			sip_sign = CipherUtils.md5(userId + pwd);
		}
		rs.close();
		pstmt.close();
		StringBuilder sb = new StringBuilder();
		Messages msgs = Messages.getInstance();
		String serveUrl = msgs.getProperty("server.url");
		sb.append(serveUrl).append("/proxy?user_id=");
		sb.append(userId).append("&sip_sign=").append(sip_sign);
		sb.append("&redirect_url=");
		sb.append("portal.html");
		return sb.toString();

	}

	public void sendSSOEmail(Connection conn, String senderId,
			List<String> recvIds, String topic) throws ConnectorException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// Only the sender's account flagged if_default=1 supplies the From address.
			pstmt = conn
					.prepareStatement("select a.email from wml_account a where a.if_default=1 and a.user_id = ?");
			pstmt.setString(1, senderId);
			rs = pstmt.executeQuery();
			String sendEmail = null;
			if (rs.next()) {
				sendEmail = rs.getString(1);
			}
			rs.close();
			pstmt.close();
			if (sendEmail == null) {
				throw new ConnectorException("请设置当前发送人的邮箱。");
			}
			StringBuilder sb = new StringBuilder();
			sb.append("select a.email,a.user_id from ws_user a");
			sb.append(" where  a.user_id in(");
			// The code emits one placeholder per ID, so three IDs give "in(?,?,?)". len is then
			// reused as the 1-based parameter index.
			int len = recvIds.size();
			for (int i = 0; i < len; i++) {
				if (i > 0)
					sb.append(",");
				sb.append("?");
			}
			sb.append(")");
			pstmt = conn.prepareStatement(sb.toString());
			len = 1;
			for (String id : recvIds) {
				pstmt.setString(len, id);
				len++;
			}
			// The map is keyed by user_id, so duplicate IDs collapse to one mail. Users with a
			// null email are dropped.
			Map<String, String> map = new HashMap<String, String>();
			rs = pstmt.executeQuery();
			while (rs.next()) {
				String email = rs.getString(1);
				if (email != null)
					map.put(rs.getString(2), email);
			}
			rs.close();
			pstmt.close();
			if (map.size() == 0) {
				throw new ConnectorException("请设置当前接受人的邮箱。");
			}
			MailManager mm = getInstance();
			Iterator<Entry<String, String>> iter = map.entrySet().iterator();
			// Each recipient gets a separate mail because the link embeds that recipient's own
			// signature. A send failure stops the loop, and mails already sent remain sent.
			while (iter.hasNext()) {
				Entry<String, String> entry = iter.next();
				String recvId = entry.getKey();
				String recvEmail = entry.getValue();
				MailInfo mi = new MailInfo();
				List<String> list = new ArrayList<String>();
				list.add(recvEmail);
				mi.setFromAddr(sendEmail);
				mi.setRecipientTos(list);
				mi.setSubject(topic);
				String ssoUrl = getSSOUrl(recvId, conn);

				// The query builder is reused for the body text, so it must be reset before each
				// message.
				sb.setLength(0);
				sb.append(
						"您有相关事宜需要处理，请点击下面链接进入处理界面：<br>  <a target='_blank' href=\"")
						.append(ssoUrl).append("\">").append(topic)
						.append("</a>");
				mi.setContent(sb.toString());
				mm.sendMail(mi);
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}

	}
}
