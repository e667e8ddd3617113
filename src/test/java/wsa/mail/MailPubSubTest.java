/*
 * Sends mail with the Redis cache and publish/subscribe turned on through Config before the app
 * starts, and checks what the mail server in this JVM receives. A message sent with sendEmail set
 * is expected to arrive without leaving a row in the mail queue. A password reset, called straight
 * on UserHandler, is expected to mail the new password from the system account.
 */
package wsa.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import javax.mail.internet.MimeMessage;

import jdbc.ConnectionHolder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.MailStandIn;
import support.Browser;
import support.Config;
import support.Db;
import support.WebApp;
import wsa.context.MessageContext;
import wsa.model.UpdateInMessage;
import wsa.security.handler.UserHandler;

/**
 * Mail with the Redis cache and publish/subscribe on: mail to users is published on channel
 * emailsender and MailListener (ws_msg_sub) sends it through the mail stand-in in this JVM.
 */
public class MailPubSubTest {
	/**
	 * One admin session, logged in once in start and shared by both tests.
	 */
	private static final Browser admin = new Browser();

	@BeforeClass
	public static void start() throws Exception {
		Config.set("cache.properties", "cache.provider_class", "wsa.cache.impl.redis.RedisCacheProvider");
		Config.set("wsa.properties", "pubsub.enable", "true");
		MailStandIn.start();
		WebApp.start();
		admin.login("ADMIN", "admin@123");
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
		MailStandIn.stop();
	}

	@Test
	public void mailToUsersIsPublishedAndMailListenerSendsIt() throws Exception {
		// Sender 1 and receiver 2, with sendEmail=1 so that the message is also mailed.
		admin.call("msg", "sendMsg", "<sendMsg xmlns=\"msg\"><row><topic>Published notice</topic><msgType>0</msgType><priority>1</priority>"
				+ "<msgText>Hello</msgText><sendId>1</sendId><receiveId>2</receiveId><sendEmail>1</sendEmail></row></sendMsg>");
		// Waits up to 10 s, since the mail passes through the channel and its listener first.
		MimeMessage m = MailStandIn.find("Published notice", 10000);
		assertEquals("admin@localhost -> user1@localhost", m.getFrom()[0] + " -> " + m.getAllRecipients()[0]);
		assertTrue(MailStandIn.text(m), MailStandIn.text(m).startsWith("<html><body><p>User One:</p><p>Hello</p>"));
		// An empty queue shows the mail went out by publishing, not through wml_mail_queue.
		assertEquals("0", Db.value("select count(*) from wml_mail_queue"));
	}

	@Test
	public void resetPasswordMailArrives() throws Exception {
		// UserHandler.resetPwd has no registry row here (user admin is another area's): called through its class
		UpdateInMessage uim = new UpdateInMessage("system", "resetPwd");
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("USER_ID", "2");
		uim.addRow(row);
		MessageContext mcx = new MessageContext();
		mcx.setInMsg(uim);
		new UserHandler().resetPwd(mcx);
		// The handler ran on the test thread outside a request, so the thread's holder is removed
		// here.
		ConnectionHolder.removeObjectHolder();
		assertTrue(mcx.getResponseEnv().getXmlBuffer().toString().contains("<svl>以下用户密码已经发送到对应的邮箱中：\nUSER1</svl>"));
		MimeMessage m = MailStandIn.find("系统登录密码", 10000);
		// A reset mail comes from wsa@localhost, not from the admin's own account as a message
		// mail does.
		assertEquals("wsa@localhost -> user1@localhost", m.getFrom()[0] + " -> " + m.getAllRecipients()[0]);
		assertTrue(MailStandIn.text(m), MailStandIn.text(m).contains("<p>USER1:</p><p>您的系统登录密码为："));
	}
}
