/*
 * Checks that a request which caches a value still succeeds when the Redis cache server cannot be
 * reached, and that LoggingCacheExceptionHandler logs the failed cache write.
 */
package wsa.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.Test;

import support.Browser;
import support.Config;
import support.WebApp;
import wsa.cache.impl.LoggingCacheExceptionHandler;

public class CacheServerDownTest {

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	@Test
	public void withRedisDownTheHandlerLogsAndTheRequestStillAnswers() throws Exception {
		// Binding port 0 lets the OS pick a free port. Closing it again leaves a port with no
		// listener, so the Redis provider fails against it.
		ServerSocket free = new ServerSocket(0);
		int deadPort = free.getLocalPort();
		free.close();
		Config.set("cache.properties", "cache.provider_class", "wsa.cache.impl.redis.RedisCacheProvider",
				"redis.port", String.valueOf(deadPort));
		final List<String> logged = new ArrayList<String>();
		// The appender collects the rendered messages of this handler's logger, so the final
		// assertion can look for the failed 'set'.
		Logger.getLogger(LoggingCacheExceptionHandler.class).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				logged.add(e.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		WebApp.start();

		Browser.Response png = new Browser().get("/pub/validatecode");
		assertEquals(200, png.status);
		assertEquals("image/png", png.contentType);
		assertTrue(logged.toString(), logged.toString().contains("Cache 'set' failed with key ["));
	}
}
