/*
 * Runs the shared CacheProviderJob checks against the memcached provider on localhost port 11211,
 * and checks that local caches leave a list handed to put unchanged.
 */
package wsa.cache;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import wsa.cache.impl.HashtableCache;

public class MemcachedCacheTest extends CacheProviderJob {

	@BeforeClass
	public static void start() throws Exception {
		start("wsa.cache.impl.memcached.MemcachedCacheProvider");
	}

	@Test
	public void anExpiredOrRemovedLocalEntryLeavesTheCallersListAsItIs() throws Exception {
		List<String> list = new ArrayList<String>(Arrays.asList("a"));
		// Each cache goes through put, a 1.5 s wait, get, put and remove: first the one built by
		// the manager, then a HashtableCache with the same arguments. The caller's one-element
		// list must keep its size each time.
		for (Cache c : new Cache[] { CacheManager.getInstance().buildCache("localTest", true, 1), new HashtableCache("localTest", true, 1) }) {
			c.put("k", list);
			Thread.sleep(1500);
			c.get("k");
			c.put("k", list);
			c.remove("k");
			assertEquals(1, list.size());
		}
	}

	/** memcached's own answer to "get region:key" (the StringKeyStrategy key of cache.properties). */
	@Override
	boolean inServer(String ns, String key) throws Exception {
		Socket s = new Socket("localhost", 11211);
		try {
			s.getOutputStream().write(("get " + ns + ":" + key + "\r\n").getBytes("UTF-8"));
			InputStream in = s.getInputStream();
			// memcached answers a hit with a line starting "VALUE" and a miss with "END\r\n", so
			// the first five bytes tell the two apart.
			byte[] b = new byte[5];
			for (int n = 0; n < 5; n += in.read(b, n, 5 - n))
				;
			return "VALUE".equals(new String(b, "UTF-8"));
		} finally {
			s.close();
		}
	}
}
