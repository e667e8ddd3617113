package wsa.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import support.Browser;
import support.WebApp;

public class LoginFilterTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	@Test
	public void captchaThenLoginGoesToMain() throws Exception {
		Browser b = new Browser();
		Browser.Response png = b.get("/pub/validatecode");
		assertEquals("image/png", png.contentType);
		assertEquals((byte) 0x89, png.bytes[0]);
		Browser.Response r = b.login("admin", "admin@123");
		assertEquals(302, r.status);
		assertTrue(r.location, r.location.endsWith("/main"));
		assertEquals("ADMIN", SessionRegistry.getInstance().getUser(b.serverSessionId()).getUserCode());
	}

	@Test
	public void failedLoginsGoBackWithTheirCodes() throws Exception {
		Browser b = new Browser();
		assertTrue(b.login("user1", "wrong").location.endsWith("/index.html?validateCode=0"));
		assertTrue(b.login("", "").location.endsWith("/index.html?validateCode=0"));
		b.captchaAnswer();
		Browser.Response r = b.form("/j_security_check", "j_username", "user1", "j_password", "user@123", "j_validatecode", "-");
		assertTrue(r.location, r.location.endsWith("/index.html?validateCode=2"));
		assertNull(SessionRegistry.getInstance().getUser(b.serverSessionId()));
		// re_login=1 (AJAX) answers in the body
		r = b.form("/j_security_check", "j_username", "user1", "j_password", "user@123", "j_validatecode", "-", "re_login", "1");
		assertEquals("2", r.text());
		r = b.form("/j_security_check", "j_username", "user1", "j_password", "user@123", "j_validatecode", b.captchaAnswer(), "re_login", "1");
		assertTrue(r.text(), r.text().startsWith("userId=2&userName=User One&orgId=2&orgName=Branch&year="));
	}

	@Test
	public void weakOrAgedPasswordGoesToEditPwdAndTheChangeHolds() throws Exception {
		assertTrue(new Browser().login("weak", "123456").location.endsWith("/editpwd.html?type=0&interval=90"));
		Browser b = new Browser();
		assertTrue(b.login("aged", "user@123").location.endsWith("/editpwd.html?type=1&interval=90"));
		Browser.Response r = b.form("/pub/j_security_pwd", "j_password", "bad", "j_newpwd", "aged@456");
		assertTrue(r.location, r.location.endsWith("/editpwd.html?state=0"));
		r = b.form("/pub/j_security_pwd", "j_password", "user@123", "j_newpwd", "aged@456");
		assertTrue(r.location, r.location.endsWith("/main"));
		// the new password works and, changed just now, no longer counts as aged
		assertTrue(new Browser().login("aged", "user@123").location.endsWith("validateCode=0"));
		assertTrue(new Browser().login("aged", "aged@456").location.endsWith("/main"));
	}

	@Test
	public void logoffEndsTheSession() throws Exception {
		Browser b = new Browser();
		b.login("user1", "user@123");
		String id = b.serverSessionId();
		Browser.Response r = b.get("/pub/j_security_checkoff");
		assertEquals(200, r.status);
		assertNull(SessionRegistry.getInstance().getUser(id));
		r = b.call("demo", "list", "<list xmlns=\"demo\" type=\"Select\"><Select/></list>");
		assertTrue(r.text(), r.text().contains("<Value>S4031</Value>"));
	}

	/** frmwrk.Proc_UserInfo is an Oracle package procedure with REF CURSOR outputs: H2 can't run it. */
	@Test
	public void mainPageCallsProcUserInfoForTheUser() throws Exception {
		final List<LoggingEvent> events = new ArrayList<LoggingEvent>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				events.add(e);
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Browser b = new Browser();
		assertTrue(b.get("/main").location.endsWith("validateCode=0"));
		b.login("user1", "user@123");
		Logger.getLogger(MainServlet.class).addAppender(appender);
		try {
			assertTrue(b.get("/main").location.endsWith("/index.html?validateCode=4"));
		} finally {
			Logger.getLogger(MainServlet.class).removeAppender(appender);
		}
		assertEquals("userid--->2", events.get(0).getRenderedMessage());
		String error = events.get(0).getThrowableInformation().getThrowable().getMessage();
		assertTrue(error, error.contains("call frmwrk.Proc_UserInfo(?, ?, ?)"));
	}
}
