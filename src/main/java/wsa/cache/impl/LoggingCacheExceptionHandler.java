/*
 * Implements CacheExceptionHandler by logging one warning per failed get, set, delete or incr and
 * returning normally. Each message names the operation, the key and, where given, the ttl and
 * increment, with the exception attached so its stack trace is logged.
 */
package wsa.cache.impl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs cache exceptions and never rethrows them, so a failing cache does not stop the caller.
 */
public class LoggingCacheExceptionHandler implements CacheExceptionHandler {
	private static final Log log = LogFactory.getLog(LoggingCacheExceptionHandler.class);

	public void handleErrorOnGet(final String key, final Exception e) {
		log.warn("Cache 'get' failed with key [" + key + "]", e);
	}

	/**
	 * The value being stored is left out of the message; only the key and ttl appear.
	 */
	public void handleErrorOnSet(final String key, final int ttl, final Object value, final Exception e) {
		log.warn("Cache 'set' failed with key [" + key + "], ttl [" + ttl + "]", e);
	}

	public void handleErrorOnDelete(final String key, final Exception e) {
		log.warn("Cache 'delete' failed with key [" + key + "]", e);
	}

	public void handleErrorOnIncr(final String key, final int ttl, final int inc, final Exception e) {
		log.warn("Cache 'incr' failed with key [" + key + "], ttl [" + ttl + "], inc [" + inc + "]", e);
	}
}
