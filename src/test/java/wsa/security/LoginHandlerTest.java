/*
 * Calls the frameworks operations hasPermission, getDataScopes and editPassword as plain form
 * posts from logged-in browsers and checks their text answers. hasPermission answers 1 or 0,
 * getDataScopes answers an XML fragment or an empty body, and editPassword answers 1 or a message.
 * A changed password is checked by logging in fresh browsers with the old password and the new
 * one.
 */
package wsa.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import support.Browser;
import support.WebApp;

/** wsa.handler.LoginHandler through /services/frameworks/..., as form (text) requests. */
public class LoginHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	private static Browser login(String user, String pwd) throws Exception {
		Browser b = new Browser();
		b.login(user, pwd);
		return b;
	}

	private static String hasPermission(Browser b, String... params) throws Exception {
		// Names and values alternate in params. Leaving out operation makes the handler answer 0,
		// even for a namespace the user is permitted.
		return b.form("/services/frameworks/hasPermission", params).text();
	}

	@Test
	public void hasPermissionByUserType() throws Exception {
		Browser user1 = login("user1", "user@123");
		assertEquals("1", hasPermission(user1, "namespace", "demo", "operation", "list")); // by role
		assertEquals("1", hasPermission(user1, "namespace", "demo", "operation", "save")); // own permission
		assertEquals("0", hasPermission(user1, "namespace", "demo"));
		// The same operation for other user types: the shared type 3 account and TYPE2 are
		// refused, while ADMIN passes.
		assertEquals("0", hasPermission(login("type3", "user@123"), "namespace", "demo", "operation", "list"));
		assertEquals("1", hasPermission(login("admin", "admin@123"), "namespace", "demo", "operation", "list"));
		assertEquals("0", hasPermission(login("type2", "user@123"), "namespace", "demo", "operation", "list"));
	}

	@Test
	public void dataScopesOfTheUsersRoles() throws Exception {
		String path = "/services/frameworks/getDataScopes";
		Browser user1 = login("user1", "user@123");
		assertEquals("<scopes><STATUS>1</STATUS></scopes>", user1.form(path, "namespace", "demo", "operation", "byStatus").text());
		// An operation with no scope for the user's roles, and ADMIN on an operation that has one,
		// both give an empty body rather than an empty scopes element.
		assertEquals("", user1.form(path, "namespace", "demo", "operation", "list").text());
		assertEquals("", login("admin", "admin@123").form(path, "namespace", "demo", "operation", "byStatus").text());
	}

	@Test
	public void editPasswordThenTheNewOneLogsIn() throws Exception {
		String path = "/services/frameworks/editPassword";
		Browser weak = login("weak", "123456");
		assertEquals("您的旧密码错误，请重试。", weak.form(path, "j_password", "bad", "j_newpwd", "new@789").text());
		assertEquals("您的新密码太短，请重试。", weak.form(path, "j_password", "123456", "j_newpwd", "abc").text());
		assertEquals("1", weak.form(path, "j_password", "123456", "j_newpwd", "new@789").text());
		// After the change the old password fails with validateCode=0 and the new one reaches
		// /main, so the change has been stored.
		assertTrue(new Browser().login("weak", "123456").location.endsWith("validateCode=0"));
		assertTrue(new Browser().login("weak", "new@789").location.endsWith("/main"));
		// a shared account (type 3) may not change its password
		String r = login("type3", "user@123").form(path, "j_password", "user@123", "j_newpwd", "new@789").text();
		assertTrue(r, r.contains("公共账号不能修改密码"));
	}
}
