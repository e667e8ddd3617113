package wsa.cache.impl.memcached;

import java.nio.charset.Charset;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.CipherUtils;

/**
 * Base key strategy: the memcached key is the region name, a separator and the transformed key
 * object. Whitespace and control characters are replaced, and a key longer than memcached's
 * 250-byte limit is replaced by its MD5 hex digest.
 */
public abstract class AbstractKeyStrategy implements KeyStrategy {
	/** memcached rejects keys longer than this many bytes. */
	private static final int MAX_KEY_LENGTH = 250;
	private static final String SEPARATOR = ":";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	protected final Log log = LogFactory.getLog(getClass());

	public String toKey(final String regionName, final Object key) {
		String result = concatenateKey(regionName, key);
		if (result.getBytes(UTF8).length > MAX_KEY_LENGTH) {
			result = CipherUtils.md5Hex(result);
		}
		if (log.isDebugEnabled()) {
			log.debug("Final memcached key [" + result + "]");
		}
		return result;
	}

	/**
	 * Transforms the key object into the part of the memcached key that follows the region.
	 */
	protected abstract String transformKeyObject(Object key);

	/**
	 * region + separator + transformed key, with whitespace and control characters replaced by '_'.
	 */
	protected String concatenateKey(final String regionName, final Object key) {
		final String longKey = regionName + SEPARATOR + transformKeyObject(key);
		final StringBuilder sb = new StringBuilder(longKey.length());
		for (int i = 0; i < longKey.length(); i++) {
			final char c = longKey.charAt(i);
			if (c <= ' ' || c == 0x7f || Character.isWhitespace(c) || Character.isISOControl(c)) {
				sb.append('_');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
