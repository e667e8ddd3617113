/*
 * Exercises the login path end to end: the captcha image, form login at /j_security_check,
 * redirects carrying validateCode or editpwd codes, the forced password change at
 * /pub/j_security_pwd, logoff, and the menu tree on /main. Each case builds its own Browser, so
 * cookies and captcha state stay with that case. The server side is checked through
 * SessionRegistry, keyed by the browser's server session id.
 */
package wsa.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
		// 0x89 opens every PNG signature, so this checks that the body is really a PNG and not
		// only labelled as one.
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
		// A captcha is issued before the answer "-" is sent, so the code 2 in the redirect marks a
		// wrong captcha, unlike code 0 above for bad or empty credentials.
		b.captchaAnswer();
		Browser.Response r = b.form("/j_security_check", "j_username", "user1", "j_password", "user@123", "j_validatecode", "-");
		assertTrue(r.location, r.location.endsWith("/index.html?validateCode=2"));
		assertNull(SessionRegistry.getInstance().getUser(b.serverSessionId()));
		// re_login=1 (AJAX) answers in the body
		r = b.form("/j_security_check", "j_username", "user1", "j_password", "user@123", "j_validatecode", "-", "re_login", "1");
		assertEquals("2", r.text());
		// With the right answer, the AJAX form returns the user's fields as a query string: user 2
		// in organisation 2. The year value varies and is not matched.
		r = b.form("/j_security_check", "j_username", "user1", "j_password", "user@123", "j_validatecode", b.captchaAnswer(), "re_login", "1");
		assertTrue(r.text(), r.text().startsWith("userId=2&userName=User One&orgId=2&orgName=Branch&year="));
	}

	@Test
	public void weakOrAgedPasswordGoesToEditPwdAndTheChangeHolds() throws Exception {
		// The query names the reason for the redirect: type=0 for a weak password and type=1 for
		// an aged account. Both carry interval=90.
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
		// Logoff answers 200, not a redirect. The id is read first so that the registry can be
		// checked for the old session afterwards.
		Browser.Response r = b.get("/pub/j_security_checkoff");
		assertEquals(200, r.status);
		assertNull(SessionRegistry.getInstance().getUser(id));
		r = b.call("demo", "list", "<list xmlns=\"demo\" type=\"Select\"><Select/></list>");
		assertTrue(r.text(), r.text().contains("<Value>S4031</Value>"));
	}

	/** frmwrk.Proc_UserInfo gives each user the menus it reaches: all for ADMIN, by permission for type 0. */
	@Test
	public void mainPageShowsTheUsersMenuTree() throws Exception {
		Browser b = new Browser();
		assertTrue(b.get("/main").location.endsWith("validateCode=0"));
		// The menu JSON expected for a user who reaches demo/list: one top menu, Demo, with one
		// child that points at the demo index page.
		String demo = "[{\"id\":\"1\",\"name\":\"Demo\",\"rows\":[{\"id\":\"2\",\"code\":\"demo\",\"name\":\"Demo items\","
				+ "\"url\":\"/services/demo/demo/index.html\"}]}]";
		for (String code : new String[] { "admin", "user1", "wfuser" }) {
			b = new Browser();
			b.login(code, code.equals("admin") ? "admin@123" : "user@123");
			Browser.Response r = b.get("/main");
			assertEquals(code, 200, r.status);
			assertTrue(r.text(), r.text().contains("<title>Example Co. Web Services</title>"));
			// WFUSER (type 0) holds no permission
			assertTrue(r.text(), r.text().contains("<pre id=\"menus\">" + (code.equals("wfuser") ? "[]" : demo) + "</pre>"));
		}
	}
}
