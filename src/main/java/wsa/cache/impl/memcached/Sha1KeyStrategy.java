/*
 * Works like the MD5 strategy but hashes the parent's concatenated key with CipherUtils.sha1Hex to
 * form the memcached key.
 */
package wsa.cache.impl.memcached;

import util.CipherUtils;

/**
 * Transform cache key with SHA1.
 *
 */
public class Sha1KeyStrategy extends HashCodeKeyStrategy {

    @Override
    protected String concatenateKey(String regionName, Object key) {
        String longKey = super.concatenateKey(regionName, key);
        return CipherUtils.sha1Hex(longKey);
    }
}
