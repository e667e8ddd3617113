/*
 * Passes the key built by the parent's concatenateKey through CipherUtils.md5Hex and uses that as
 * the memcached key.
 */
package wsa.cache.impl.memcached;

import util.CipherUtils;

/**
 * Transform cache key with MD5.
 *
 */
public class Md5KeyStrategy extends HashCodeKeyStrategy
{
    @Override
    protected String concatenateKey(String regionName, Object key) {
        String longKey = super.concatenateKey(regionName, key);
        return CipherUtils.md5Hex(longKey);
    }
}
