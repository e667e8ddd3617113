/*
 * Builds and sends one MIME message per call for a given account. Recipients and subject are
 * checked first. The code caches one javax.mail Session per account login name in the static
 * sessionMap, renders the HTML body from the configurable signature template, and attaches files
 * that exist on disk. It then sends over an SMTP transport that is opened and closed for that
 * message. destroy closes any connected transports of the cached sessions and empties the cache.
 */
package wsa.mail;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import message.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.StringUtils;

public final class MailUtils {

	public static final String CUSTOMER_MAIL_SIGNATURE = "customer.mail.signature";
	private static Log log = LogFactory.getLog(MailUtils.class);
	private static Map<String, Session> sessionMap = new HashMap<String, Session>();

	/**
	 * 公共发送邮件方式
	 * 
	 * @param mAcct
	 *            邮箱账号
	 * @param mailInfo
	 *            邮件内容
	 * @throws Exception
	 */
	public static void sendMail(MailAccount mAcct, MailInfo mailInfo)
			throws Exception {
		// An empty recipient list is not an error: the method returns without sending. A missing
		// subject throws instead.
		final List<String> tos = mailInfo.getRecipientTos();
		if (tos == null || tos.size() == 0) {
			return;
		}
		final String subject = mailInfo.getSubject();
		if (subject == null || subject.length() == 0) {
			throw new Exception("请输入邮件主题。");
		}
		if (mAcct == null) {
			return;
		}
		// The From header always uses the account's own address. mailInfo's fromAddr only feeds
		// the signature text.
		String formAddr = mAcct.getEmail();
		int len = tos.size();
		List<Address> mailTOAddress = new ArrayList<Address>();
		// Null addresses are skipped. A malformed one makes InternetAddress throw and aborts the
		// whole send.
		for (int i = 0; i < len; i++) {
			String addr = tos.get(i);
			// 去掉无效的邮件地址
			if (addr != null)
				mailTOAddress.add(new InternetAddress(addr));
		}
		if (mailTOAddress.size() == 0) {
			log.info("mailTOAddress is null."
					+ StringUtils.arrayToString(mailInfo.getRecipientTos()
							.toArray(new String[0])));
			return;
		}
		final String usrname = mAcct.getAccount();
		final String mpawd = mAcct.getPwd();
		// The cache is keyed by login name alone, so the host, port and SSL settings of the first
		// account seen under a name are reused for later calls.
		Session session = sessionMap.get(usrname);
		if (session == null) {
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
			if (needValid)
				session = Session.getInstance(p, new Authenticator() {
					public PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(usrname, mpawd);
					}
				});
			else
				session = Session.getInstance(p);
			if (session != null)
				sessionMap.put(usrname, session);
		}
		MimeMessage mimemessage = new MimeMessage(session);

		mimemessage.setFrom(new InternetAddress(formAddr));
		Address[] mailTOAddressList = mailTOAddress.toArray(new Address[0]);
		mimemessage.addRecipients(Message.RecipientType.TO, mailTOAddressList);

		/**
		 * add cc
		 */
		List<String> ccs = mailInfo.getRecipientCcs();
		// Unlike the To list, CC entries are not null-filtered.
		if (ccs != null) {
			len = ccs.size();
			Address[] mailCCAddress = new Address[len];
			for (int i = 0; i < len; i++) {
				String addr = ccs.get(i);
				mailCCAddress[i] = new InternetAddress(addr);
			}
			mimemessage.addRecipients(Message.RecipientType.CC, mailCCAddress);
		}
		mimemessage.setSubject(mailInfo.getSubject(), "UTF-8");
		MimeMultipart mailBody = new MimeMultipart();
		MimeBodyPart mimebodypart = new MimeBodyPart();
		String sourceAddr = mailInfo.getFromAddr();
		// A blank sender address in the signature falls back to the account address.
		if (sourceAddr == null || sourceAddr.trim().length() == 0) {
			sourceAddr = formAddr;
		}
		/**
		 * 签名信息，设置到邮件内容中
		 */
		mimebodypart.setDataHandler(new DataHandler(buildHtmlMimeBody(
				sourceAddr, mailInfo), "text/html;charset=UTF-8"));
		mailBody.addBodyPart(mimebodypart);
		// Keys are the display file names and values are local paths. Missing files are skipped
		// silently. Names are MIME-encoded so non-ASCII names survive the header.
		Map<String, String> attachs = mailInfo.getFileAttachment();
		if (attachs != null) {
			Iterator<Entry<String, String>> it = attachs.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, String> entry = it.next();
				File path = new File(entry.getValue());
				if (path.exists() && !path.isDirectory()) {
					String strFileName = entry.getKey();
					MimeBodyPart attachmimebodypart = new MimeBodyPart();
					attachmimebodypart.setDataHandler(new DataHandler(
							new FileDataSource(path)));
					attachmimebodypart.setFileName(MimeUtility
							.encodeText(strFileName));
					mailBody.addBodyPart(attachmimebodypart);
				}
			}
		}

		// Sets the Multipart object to the message.
		mimemessage.setContent(mailBody);

		// Set the current date as the sent date
		mimemessage.setSentDate(new Date());

		// The transport is closed once the mail has been sent
		Transport transport = session.getTransport("smtp");
		// Each send opens its own connection and closes it in the finally block, so no connection
		// stays open between calls.
		try {
			if (!transport.isConnected()) {
				transport.connect();
			}
			transport.sendMessage(mimemessage, mimemessage.getAllRecipients());
		} finally {
			transport.close();
		}
	}

	/**
	 * 设置eMail的Html签名以及邮件内容
	 * 
	 * @param fromAddr
	 * @param mailInfo
	 * 
	 */
	private static String buildHtmlMimeBody(String fromAddr, MailInfo mailInfo) {
		// The greeting lists recipient names, or the raw addresses when no names are set, joined
		// by a full-width comma. For example, ["A","B"] gives "A，B".
		StringBuilder sb = new StringBuilder();
		List<String> recvs = mailInfo.getRecipientToNames();
		if (recvs == null || recvs.size() == 0) {
			recvs = mailInfo.getRecipientTos();
		}
		int index = 0;
		for (String recv : recvs) {
			if (index > 0) {
				sb.append("，");
			}
			sb.append(recv);
			index++;
		}
		String signatureTemplate = Messages.getInstance().getProperty(
				CUSTOMER_MAIL_SIGNATURE);
		String content = mailInfo.getContent();
		// 处理回车换行类字符串问题
		content = crlf2Html(content);
		String fromUserName = mailInfo.getFromUserName();
		String fromUserPhone = mailInfo.getFromUserPhone();
		String fromOrgName = mailInfo.getFromOrgName();
		// Template arguments are: {0} recipients, {1} content, {2} sender name, {3} phone, {4}
		// sender address, {5} org name. Null values become "" so that "null" is never printed.
		signatureTemplate = MessageFormat.format(signatureTemplate, sb
				.toString(), content == null ? "" : content,
				fromUserName == null ? "" : fromUserName,
				fromUserPhone == null ? "" : fromUserPhone,
				fromAddr == null ? "" : fromAddr,
				fromOrgName == null ? "" : fromOrgName);
		return signatureTemplate;
	}

	/**
	 * 遍历字符串，把\n\r\t转换成HTML标记
	 * 
	 * @param content
	 */
	private static String crlf2Html(String content) {
		// For example, "a\r\nb\tc" becomes "a<br/>b&nbsp;&nbsp;&nbsp;&nbsp;c". Other characters,
		// including "<" and "&", pass through unescaped.
		if (content == null)
			return "";
		char[] chars = content.toCharArray();
		int len = chars.length;
		StringBuilder sb = new StringBuilder(len);
		char ch;
		for (int i = 0; i < len; i++) {
			ch = chars[i];
			// The \r of a CRLF pair is skipped, so the pair yields a single <br/> from its \n. A
			// lone \r or \n each yields one <br/>.
			if (ch == '\r' && i + 1 < len && chars[i + 1] == '\n') {
				continue;
			}
			if (ch == '\n' || ch == '\r') {
				sb.append("<br/>");
			} else if (ch == '\t') {
				sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Any exception ends the loop silently, and then sessionMap is not cleared.
	 */
	public static void destroy() {
		Iterator<Session> it = sessionMap.values().iterator();
		try {
			Session session;
			Transport transport;
			while (it.hasNext()) {
				session = it.next();
				transport = session.getTransport("smtp");
				if (transport.isConnected())
					transport.close();
			}
			sessionMap.clear();
		} catch (Exception ex) {
		}
	}
}
