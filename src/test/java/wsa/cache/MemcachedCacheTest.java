package wsa.cache;

import java.io.InputStream;
import java.net.Socket;

import org.junit.BeforeClass;

public class MemcachedCacheTest extends CacheProviderJob {

	@BeforeClass
	public static void start() throws Exception {
		start("wsa.cache.impl.memcached.MemcachedCacheProvider");
	}

	/** memcached's own answer to "get region:key" (the StringKeyStrategy key of cache.properties). */
	@Override
	boolean inServer(String ns, String key) throws Exception {
		Socket s = new Socket("localhost", 11211);
		try {
			s.getOutputStream().write(("get " + ns + ":" + key + "\r\n").getBytes("UTF-8"));
			InputStream in = s.getInputStream();
			byte[] b = new byte[5];
			for (int n = 0; n < 5; n += in.read(b, n, 5 - n))
				;
			return "VALUE".equals(new String(b, "UTF-8"));
		} finally {
			s.close();
		}
	}
}
