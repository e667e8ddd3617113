/*
 * Runs the CacheProviderJob checks against the Redis provider, looking keys up as "ns#key" in
 * database 1 on port 6379.
 */
package wsa.cache;

import org.junit.BeforeClass;

import redis.clients.jedis.Jedis;

public class RedisCacheTest extends CacheProviderJob {

	@BeforeClass
	public static void start() throws Exception {
		start("wsa.cache.impl.redis.RedisCacheProvider");
	}

	@Override
	boolean inServer(String ns, String key) {
		Jedis jedis = new Jedis("localhost", 6379);
		try {
			jedis.select(1);
			return jedis.exists(ns + "#" + key);
		} finally {
			jedis.close();
		}
	}
}
