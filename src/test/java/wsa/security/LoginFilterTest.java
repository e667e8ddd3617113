package wsa.security;

import static org.junit.Assert.assertEquals;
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
		assertEquals((byte) 0x89, png.bytes[0]);
		Browser.Response r = b.login("admin", "admin@123");
		assertEquals(302, r.status);
		assertTrue(r.location, r.location.endsWith("/main"));
		assertEquals("ADMIN", SessionRegistry.getInstance().getUser(b.serverSessionId()).getUserCode());
	}
}
