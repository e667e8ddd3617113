/*
 * Exposes the Redis-backed cache under the provider name "redis". The three shorter buildCache
 * overloads fill in a ttl of 0, no local cache and a local TTL of 0, then delegate to the
 * four-argument form. That form creates a new RedisCache on each call and does not keep it. start,
 * stop and clear do nothing; the cache itself gets its connections from RedisPoolUtils.
 */
package wsa.cache.impl.redis;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wsa.cache.Cache;
import wsa.cache.CacheException;
import wsa.cache.CacheProvider;

/**
 * Implementation of the Redis cache plugin.
 */
public class RedisCacheProvider implements CacheProvider {
    private final Log log = LogFactory.getLog(RedisCacheProvider.class);

    private static final String CACHEPROVIDER = "redis";

    @Override
    public String getName() {
        return CACHEPROVIDER;
    }

    @Override
    public Cache buildCache(String namespace) throws CacheException {
        return this.buildCache(namespace, 0, false, 0);
    }

    @Override
    public Cache buildCache(String namespace, long ttl) throws CacheException {
        return this.buildCache(namespace, ttl, false, 0);
    }

    @Override
    public Cache buildCache(String namespace, boolean useLocalCache, long localTtl) throws CacheException {
        return this.buildCache(namespace, 0, useLocalCache, localTtl);
    }

    @Override
    public Cache buildCache(String namespace, long ttl, boolean useLocalCache, long localTtl) throws CacheException {
        RedisCache cache = new RedisCache(namespace, ttl, useLocalCache, localTtl);
        return cache;
    }

    @Override
    public void start(Map<String, String> properties) throws CacheException {
    }

    @Override
    public void stop() {
    }

    @Override
    public void clear() {
    }

}
