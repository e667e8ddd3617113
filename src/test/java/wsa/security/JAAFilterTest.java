/*
 * Drives logged-in and anonymous browsers against the running web app to see which /services calls
 * the filter lets through, judged by the fault code a refused call carries. Each test logs in a
 * fresh browser through login, sends an envelope through call, and then matches either a data row
 * or a fault code with assertFault. The web app is started once for the class and stopped after
 * the last test.
 */
package wsa.security;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import support.Browser;
import support.WebApp;

/** JAAFilter in front of /services: login, then the checks by user type (seed users TYPE2, TYPE3, TYPE9). */
public class JAAFilterTest {
	private static final String LIST = "<list xmlns=\"demo\" type=\"Select\"><Select/></list>";
	private static final String SYS = "<x xmlns=\"system\" type=\"params\"><w/></x>";

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	private static Browser login(String user) throws Exception {
		Browser b = new Browser();
		// Only the exact code ADMIN is sent with admin@123; any other user code, in any case, gets
		// user@123.
		b.login(user, "ADMIN".equals(user) ? "admin@123" : "user@123");
		return b;
	}

	private static String call(Browser b, String ns, String op, String inner) throws Exception {
		return b.call(ns, op, inner).text();
	}

	private static void assertFault(String code, String response) {
		// The code must sit directly inside Fault/Code/Value, so the same code elsewhere in the
		// body does not count; on failure the whole response is the assertion message.
		assertTrue(response, response.contains("<Fault><Code><Value>" + code + "</Value>"));
	}

	@Test
	public void callWithoutLoginIsRefused() throws Exception {
		assertFault("S4031", call(new Browser(), "demo", "list", LIST));
	}

	@Test
	public void type0And3NeedPermissionAndNeverReachSystem() throws Exception {
		Browser user1 = login("USER1");
		assertTrue(call(user1, "demo", "list", LIST).contains("<ITEM_NAME>alpha</ITEM_NAME>"));
		assertFault("S4032", call(user1, "system", "x", SYS));
		assertFault("S4030", call(user1, "demo", "nosuch", "<nosuch xmlns=\"demo\" type=\"params\"><w/></nosuch>"));
		assertFault("S4032", call(login("TYPE3"), "demo", "list", LIST));
	}

	@Test
	public void type1SkipsPermissionsType2PassesOtherTypesAreRefused() throws Exception {
		Browser admin = login("ADMIN");
		assertTrue(call(admin, "demo", "list", LIST).contains("<ITEM_NAME>alpha</ITEM_NAME>"));
		assertFault("S4032", call(admin, "system", "x", SYS));
		// type 2 passes the filter: the fault is the dispatcher's, which knows no system/x
		String r = call(login("TYPE2"), "system", "x", SYS);
		assertTrue(r, r.contains("The Operation [system,x] is not exist."));
		assertFault("S4033", call(login("TYPE9"), "demo", "list", LIST));
	}
}
