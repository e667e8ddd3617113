/*
 * Reads and writes values on memcached servers through an XMemcached client, turning each caller
 * key into a server key with the current KeyStrategy, which is given the namespace and the key. An
 * optional local map in front holds recent values as Items for localTtl milliseconds. Reads check
 * that map first and refill it from the server; writes and removes go to the server first and then
 * to the map. Client failures are passed to the exception handler, and the operation then returns
 * null or does nothing. The local map is guarded by synchronizing on itself.
 */
package wsa.cache.impl.memcached;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.rubyeye.xmemcached.MemcachedClient;

import util.StringUtils;

import wsa.cache.Cache;
import wsa.cache.CacheException;
import wsa.cache.Item;
import wsa.cache.impl.CacheExceptionHandler;
import wsa.cache.impl.LoggingCacheExceptionHandler;

/**
 * A cache implementation which uses XMemcached
 * <p>
 * MemcachedCache uses the {@link LoggingCacheExceptionHandler} as its CacheExceptionHandler.
 */
public class MemcachedCache implements Cache {

    private CacheExceptionHandler exceptionHandler = new LoggingCacheExceptionHandler();
    private KeyStrategy keyStrategy = new HashCodeKeyStrategy();
    private String namespace;
    private final MemcachedClient client;
    private Map<String, Item> localMap;
    /**
     * Server expiry in seconds, sent with every set. When ttl is not positive it stays 0, which a
     * memcached server treats as no expiry.
     */
    private int cacheTimeSeconds = 0;
    private final boolean localCache;
    private final long localTtl;

    public MemcachedCache(final String namespace, final MemcachedClient client, final long ttl,
                          final boolean useLocalCache, final long localTtl) {
        this.namespace = namespace;
        this.client = client;

        if (useLocalCache) {
            this.localTtl = localTtl * 1000;
            this.localMap = new HashMap<String, Item>();
        } else {
            this.localTtl = 0;
        }
        this.localCache = useLocalCache;

        if (ttl > 0) {
            cacheTimeSeconds = (int) ttl;
        }
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    private String toKey(Object key) {
        return keyStrategy.toKey(namespace, key);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(final String key) {
        T v = null;

        if (localCache) {
            final Item item;
            synchronized (localMap) {
                item = localMap.get(key);
            }
            if (item != null) {
                // An entry is fresh while its creation time plus localTtl is at or after now: with
                // 30000, an item made at 0 is served through 30000.
                if (localTtl + item.getCreationTime() >= System.currentTimeMillis()) {
                    final Object obj = item.getItem();

                    // A HashMap value is handed out as a shallow clone, so a caller adding or
                    // removing entries leaves the cached map unchanged; values of other types are
                    // returned as stored.
                    if (obj instanceof HashMap) {
                        HashMap<String, Object> cblobj = (HashMap<String, Object>) obj;
                        v = (T) cblobj.clone();
                    } else {
                        v = (T) obj;
                    }
                    return v;
                } else {
                    // An expired entry is dropped, then the read falls through to the server. Its
                    // value may still be in a caller's use, so it is left as it is.
                    synchronized (localMap) {
                        // The entry is removed only if it is still this item, so a newer item that
                        // another thread put in meanwhile survives.
                        if (localMap.get(key) == item) {
                            localMap.remove(key);
                        }
                    }

                    item.clear();
                }
            }
        }

        if (v == null) {
            try {
                v = (T) client.get(toKey(key));

                // Server misses are not stored locally, so every later read of a missing key goes
                // to the server again.
                if (localCache && v != null) {
                    synchronized (localMap) {
                        localMap.put(key, new Item(v));
                    }
                }
            } catch (Exception e) {
                // On failure v stays null, so the caller sees a miss.
                this.exceptionHandler.handleErrorOnGet(key, e);
            }
        }

        return v;
    }

    private String[] toKeys(String... keys) {
        if (keys == null) {
            return null;
        }

        final int len = keys.length;
        final String[] objectKeys = new String[len];
        for (int i = 0; i < len; i++) {
            objectKeys[i] = toKey(keys[i]);
        }

        return objectKeys;
    }


    @Override
    public <T> Map<String, T> get(final String... keys) {

        // With a local cache each key goes through get, so the local map is used and refilled;
        // misses show up as null values.
        if (localCache) {
            final int len = keys.length;
            final Map<String, T> map = new HashMap<String, T>(len);

            for (int i = 0; i < len; i++) {
                final String key = keys[i];
                map.put(key, get(key));
            }

            return map;

        } else {
            try {
                final String[] objectKeys = toKeys(keys);
                // One bulk fetch, keyed by server keys. The results are mapped back to caller keys
                // by position, and keys the server lacks are left out of the map.
                final Map<String, T> result = client.get(Arrays.asList(objectKeys));
                if (result == null) {
                    return null;
                }
                final Map<String, T> map = new HashMap<String, T>(keys.length);
                for (int i = 0; i < keys.length; i++) {
                    if (result.containsKey(objectKeys[i])) {
                        map.put(keys[i], result.get(objectKeys[i]));
                    }
                }
                return map;
            } catch (Exception e) {
                exceptionHandler.handleErrorOnGet(StringUtils.join(keys, ", "), e);
                // A failed bulk fetch returns null, not an empty map.
                return null;
            }
        }
    }

    @Override
    public void put(final String key, final Object value) {
        try {
            // The server write comes first. If it throws, the local map is not updated and the
            // handler gets the key, the ttl and the value.
            client.set(toKey(key), cacheTimeSeconds, value);
            if (localCache) {
                synchronized (localMap) {
                    localMap.put(key, new Item(value));
                }
            }
        } catch (Exception e) {
            this.exceptionHandler.handleErrorOnSet(key, cacheTimeSeconds, value, e);
        }
    }

    @Override
    public void remove(final String key) throws CacheException {
        try {
            // The local entry is removed only after the server delete returns without an
            // exception.
            client.delete(toKey(key));
            if (localCache) {
                synchronized (localMap) {
                    final Item item = localMap.remove(key);
                    if (item != null) {
                        item.clear();
                    }
                }
            }

        } catch (Exception e) {
            this.exceptionHandler.handleErrorOnDelete(key, e);
        }
    }

    @Override
    public long getCacheTimeSeconds() {
        return this.cacheTimeSeconds;
    }

    @Override
    public void clear() throws CacheException {
        // Only the local copies are dropped; values on the servers stay.
        if (localCache) {
            synchronized (localMap) {
                localMap.clear();
            }
        }
    }

    /**
     * @return The current {@link KeyStrategy}.
     */
    public KeyStrategy getKeyStrategy() {
        return keyStrategy;
    }

    /**
     * Override default {@link KeyStrategy}.
     */
    public void setKeyStrategy(KeyStrategy keyStrategy) {
        this.keyStrategy = keyStrategy;
    }


    @Override
    public void destroy() throws CacheException {
        if (localCache) {
            synchronized (localMap) {
                localMap.clear();
            }
        }
    }

    @Override
    public int size() {
        // Reports 0 in every mode.
        return 0;
    }

    @Override
    public boolean hasLocalCache() {
        return localCache;
    }

    @Override
    public long getLocalTtl() {
        return this.localTtl / 1000;
    }
}
