/*
 * Sends mail with the default configuration and checks what the mail server in this JVM receives.
 * The first test sends directly through MailManager, with an attachment read from the file store.
 * The second queues mail through the msg service and runs MailJob by hand. The third saves a
 * second mail account and runs the testMail service on each account. The server's inbox is cleared
 * before each test, so find only sees mail from that test.
 */
package wsa.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import jdbc.ConnectionHolder;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.MailStandIn;
import support.Browser;
import support.Db;
import support.WebApp;
import util.CipherUtils;

/** Mail with the default config (hashtable cache, no publish/subscribe) through the mail stand-in in this JVM. */
public class MailTest {
	/**
	 * Logged in once in start and shared by all tests.
	 */
	private static final Browser admin = new Browser();

	@BeforeClass
	public static void start() throws Exception {
		MailStandIn.start();
		WebApp.start();
		admin.login("ADMIN", "admin@123");
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
		MailStandIn.stop();
	}

	@Before
	public void clear() throws Exception {
		MailStandIn.clear();
	}

	@Test
	public void oneMailToSeveralRecipientsWithTheSignatureAndAnAttachmentFromTheFileStore() throws Exception {
		// Attachment keys such as "mailtest/report.txt" are paths under data/store.
		File stored = new File("data/store/mailtest/report.txt");
		stored.getParentFile().mkdirs();
		Files.write(stored.toPath(), "Q3 figures".getBytes("UTF-8"));
		MailInfo mi = new MailInfo();
		mi.setSubject("Quarterly report");
		mi.setContent("See the report.\nRegards");
		mi.setFromUserName("Administrator");
		mi.setFromOrgName("Head office");
		mi.setRecipientTos(new ArrayList<String>(Arrays.asList("user1@localhost", "other@example.org")));
		mi.putFileAttachment("report.txt", "mailtest/report.txt");
		mi.putFileAttachment("gone.txt", "mailtest/gone.txt"); // not in the store: left out
		// Sent at once, without going through the mail queue.
		MailManager.getInstance().sendMail(mi);

		MimeMessage m = MailStandIn.find("Quarterly report", 5000);
		assertEquals("wsa@localhost", m.getFrom()[0].toString()); // no address given: the system account
		assertEquals("[user1@localhost, other@example.org]", Arrays.toString(m.getAllRecipients()));
		// The greeting lists both recipients joined by a full-width comma, and the content's
		// newline becomes <br/>. The signature holds the sender name, the system address and the
		// org name. The attached text follows the body, and the missing gone.txt adds nothing.
		assertEquals("<html><body><p>user1@localhost，other@example.org:</p><p>See the report.<br/>Regards</p>"
				+ "<p>--<br/>Administrator <br/>wsa@localhost<br/>Head office</p></body></html>Q3 figures", MailStandIn.text(m));
		assertTrue("the stored file stays in the store", stored.exists());
	}

	@Test
	public void queuedMailIsSentByMailJobAndOneThatFailsStaysWithItsPriorityRaised() throws Exception {
		String row = "<sendMsg xmlns=\"msg\"><row><topic>%s</topic><msgType>0</msgType><msgText>Room 2</msgText><priority>1</priority>"
				+ "<sendId>1</sendId><receiveId>2</receiveId><sendEmail>1</sendEmail></row></sendMsg>";
		// a row without sendEmail in the same request is not mailed
		admin.call("msg", "sendMsg", String.format(row, "Meeting").replace("</sendMsg>", "<row><topic>Not mailed</topic><msgType>0</msgType>"
				+ "<msgText>-</msgText><priority>1</priority><sendId>1</sendId><receiveId>1</receiveId></row></sendMsg>"));
		// The empty topic is queued all the same; with Meeting that gives 2 rows from 1 to 2.
		admin.call("msg", "sendMsg", String.format(row, "")); // no subject: can't be sent
		assertEquals("2", Db.value("select count(*) from wml_mail_queue where send_by = '1' and recv_by = '2'"));

		// Runs the job directly on the test thread; the holder is cleared after it, as in a task
		// run.
		new MailJob().execute();
		ConnectionHolder.removeObjectHolder();
		MimeMessage m = MailStandIn.find("Meeting", 5000);
		assertEquals("admin@localhost", m.getFrom()[0].toString()); // the sender's own account (WML_ACCOUNT)
		assertEquals("user1@localhost", m.getAllRecipients()[0].toString());
		assertTrue(MailStandIn.text(m), MailStandIn.text(m).startsWith("<html><body><p>User One:</p><p>Room 2</p>"));
		// Meeting was sent and removed. The subject-less mail stays as the only row, with its
		// priority raised from 1 to 9.
		assertEquals("1:9", Db.value("select count(*) || ':' || max(priority) from wml_mail_queue"));
	}

	@Test
	public void accountSaveEncryptsThePasswordAndTestMailReportsEachStep() throws Exception {
		// A new default account for user 1 with a wrong password, POP3 on port 3110 and SMTP on
		// port 3025.
		admin.call("mail", "saveAccount", "<saveAccount xmlns=\"mail\" type=\"Update\"><Update type=\"insert\"><row><USER_ID>1</USER_ID>"
				+ "<EMAIL>admin2@localhost</EMAIL><ACCOUNT>admin</ACCOUNT><PWD>wrong</PWD><RECV_TYPE>POP3</RECV_TYPE><RECV_HOST>127.0.0.1</RECV_HOST>"
				+ "<RECV_PORT>3110</RECV_PORT><SMTP_HOST>127.0.0.1</SMTP_HOST><SMTP_PORT>3025</SMTP_PORT><NEED_VALID>1</NEED_VALID>"
				+ "<IF_DEFAULT>1</IF_DEFAULT></row></Update></saveAccount>");
		String pkid = Db.value("select pkid from wml_account where email = 'admin2@localhost'");
		// The stored password must equal CipherUtils.encrypt of the plain text.
		assertEquals(CipherUtils.encrypt("wrong"), Db.value("select pwd from wml_account where pkid = ?", pkid));
		// Saving a new default account clears IF_DEFAULT on the user's existing account, pkid 1.
		assertEquals("0", Db.value("select if_default from wml_account where pkid = 1")); // ADMIN's other account

		// Account 1 is expected to pass all four steps over IMAP and to send a real test mail.
		assertEquals("查找发送邮件服务器（SMTP）：成功。\n登录并发送邮件到邮件服务器（SMTP）：成功。\n查找接受邮件服务器（IMAP）：成功。\n"
				+ "登录到接受邮件服务器并检查邮件信息（IMAP）：成功。\n", testMail("1"));
		assertNotNull(MailStandIn.find("这是一封测试邮件。", 5000));
		String r = testMail(pkid);
		// With the wrong password, SMTP login fails with a 535 reply and POP3 login fails with
		// "Authentication failed", while both servers are still found.
		assertTrue(r, r.startsWith("查找发送邮件服务器（SMTP）：成功。\n登录并发送邮件到邮件服务器（SMTP）:失败，535 "));
		assertTrue(r, r.contains("查找接受邮件服务器（POP3）：成功。\n登录到接受邮件服务器并检查邮件信息（POP3）:失败，Authentication failed"));
		Db.update("update wml_account set smtp_port = 1, recv_port = 1 where pkid = ?", pkid); // nothing listens there
		r = testMail(pkid);
		assertTrue(r, r.startsWith("查找发送邮件服务器（SMTP）:失败，") && r.contains("查找接受邮件服务器（POP3）:失败，"));
	}

	private static String testMail(String pkid) throws Exception {
		// The account pkid goes in as parameter "1". The report is the text between <svl> and
		// </svl>, and +5 skips the five characters of "<svl>".
		String r = admin.call("mail", "testMail", "<testMail xmlns=\"mail\" type=\"params\"><w><p name=\"1\">" + pkid + "</p></w></testMail>").text();
		return r.substring(r.indexOf("<svl>") + 5, r.indexOf("</svl>"));
	}
}
