/*
 * Builds in-memory HashtableCache instances under the name "hashtable". The provider holds no
 * client or other state, so start, stop and clear do nothing, and caches built earlier are
 * untouched by them.
 */
package wsa.cache.impl;

import java.util.Map;

import wsa.cache.Cache;
import wsa.cache.CacheException;
import wsa.cache.CacheProvider;

/**
 * A cache provider that features a {@link HashtableCache}.
 *
 */
public class HashtableCacheProvider implements CacheProvider {

    private static final String CACHEPROVIDER = "hashtable";

    public HashtableCacheProvider() {
    }

	@Override
    public String getName() {
        return CACHEPROVIDER;
    }

    @Override
    public Cache buildCache(final String namespace) throws CacheException {
        return new HashtableCache(namespace);
    }

    @Override
    public Cache buildCache(final String namespace, final long ttl) throws CacheException {
        // The server ttl is not passed on, so this builds the same cache as the one-argument form.
        return new HashtableCache(namespace);
    }

    @Override
    public Cache buildCache(final String namespace, final boolean useLocalCache, final long localTtl) throws CacheException {
        return new HashtableCache(namespace, useLocalCache, localTtl);
    }

    @Override
    public Cache buildCache(final String namespace, final long ttl, final boolean useLocalCache, final long localTtl) throws CacheException {
        // Only useLocalCache and localTtl reach the cache; ttl is dropped.
        return new HashtableCache(namespace, useLocalCache, localTtl);
    }

    @Override
    public void start(final Map<String, String> properties) throws CacheException {
    }

    @Override
    public void stop() {
    }

	@Override
	public void clear() {
	}
}
