/*
 * Runs two web app instances that share logged-in users through Redis: this JVM through WebApp,
 * and a second process through WebAppProcess, both configured with the Redis cache provider and
 * shared sessions. A user logged in here is looked up by the second process through the session id
 * passed as JSESSIONID. UserCleanTask then removes from Redis database 1 the users whose session
 * is not in database 0.
 */
package wsa.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import support.Browser;
import support.Config;
import support.WebApp;
import support.WebAppProcess;

/** redis.shareSesssion=true: users in Redis, seen by a second web app process. */
public class SharedSessionTest {
	private static final String[] CONFIG = { "cache.properties", "cache.provider_class", "wsa.cache.impl.redis.RedisCacheProvider",
			"cache.properties", "redis.shareSesssion", "true" };
	private static final String LIST_CODES =
			"<listCodes xmlns=\"frameworks\" type=\"params\"><vls><vl name=\"dict\">ITEM_STATUS</vl></vls></listCodes>";
	private static WebAppProcess second;

	@BeforeClass
	public static void start() throws Exception {
		// The same two properties go into this process's cache.properties. CONFIG keeps file, key
		// and value triples for the second process.
		Config.set("cache.properties", CONFIG[1], CONFIG[2], CONFIG[4], CONFIG[5]);
		WebApp.start();
		second = WebAppProcess.start(CONFIG);
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
		if (second != null)
			assertTrue("the second web app process stops", second.stop());
	}

	@Test
	public void aSecondProcessSeesTheLoggedInUserUntilClearUsersDropsIt() throws Exception {
		Browser admin = new Browser(), user1 = new Browser(), there = new Browser();
		admin.login("admin", "admin@123");
		user1.login("user1", "user@123");
		there.base = second.url;
		Jedis redis = new Jedis("localhost", 6379);
		try {
			redis.select(1);
			assertTrue(redis.exists(admin.serverSessionId()));
			assertTrue(listCodesThere(there, admin).contains("<NAME>Open</NAME>"));
			assertTrue(listCodesThere(there, user1).contains("<NAME>Open</NAME>"));

			// the container's session store (redis.sessionDatabase) still holds ADMIN's session only
			redis.select(0);
			redis.set(admin.serverSessionId(), "session");
			new UserCleanTask().execute();
			redis.select(1);
			assertTrue(redis.exists(admin.serverSessionId()));
			assertFalse(redis.exists(user1.serverSessionId()));
			assertTrue(listCodesThere(there, user1).contains("S4031"));
		} finally {
			// Database 0 is selected again so that the session entry written by the test is
			// removed from it, leaving that store as the test found it.
			redis.select(0);
			redis.del(admin.serverSessionId());
			redis.close();
		}
	}

	private static String listCodesThere(Browser there, Browser user) throws Exception {
		// The session id travels on the operation path as JSESSIONID, so the second process finds
		// the user even though the browser holds no cookie of its own there.
		return there.call("frameworks", "listCodes?JSESSIONID=" + user.serverSessionId(), LIST_CODES).text();
	}
}
