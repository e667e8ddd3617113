/*
 * Keeps values in memory for one namespace, in one of two modes fixed at construction. In plain
 * mode values sit in map and never expire. In local mode each value is wrapped in an Item and
 * counts as gone once it is older than localTtl. Every method works under one read/write lock
 * pair; in local mode get takes the write lock, so reads there run one at a time. Only one of map
 * and localMap is ever created, and each method picks it by the localCache flag.
 */
package wsa.cache.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import wsa.cache.Cache;
import wsa.cache.CacheException;
import wsa.cache.Item;

/**
 * A thread-safe cache backed by a HashMap.
 *
 */
public class HashtableCache implements Cache
{
    /**
     * The read lock guards size, and get when the local cache is off. The write lock guards put,
     * remove and clear, and get when the local cache is on, since get may drop expired entries.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock r = rwl.readLock();
    private final Lock w = rwl.writeLock();
    private final String namespace;
    private final boolean localCache;
    private final long localTtl;

    /**
     * Created only in plain mode; localMap is created only in local mode, so the other one stays
     * null.
     */
    private Map<String, Object> map;
    private Map<String, Item> localMap;

    public HashtableCache(final String namespace) {
        this(namespace, 0, false, 0);
    }

    public HashtableCache(final String namespace, final boolean localCache, final long ttl) {
        this(namespace, 0, localCache, ttl);
    }

    /**
     * The first ttl parameter is not used. A localTtl of 0 turns local mode off even when it is
     * asked for, so local mode always has a nonzero lifetime. localTtl is given in seconds and
     * kept in milliseconds, e.g. 60 becomes 60000.
     */
    public HashtableCache(final String namespace, final int ttl, boolean localCache, long localTtl) {
        if (localTtl == 0) {
            localCache = false;
        }

        this.namespace = namespace;
        this.localCache = localCache;

        if (localCache) {
            localMap = new HashMap<String, Item>();
        } else {
            localTtl = 0;
            map = new HashMap<String, Object>();
        }

        this.localTtl = localTtl * 1000;
    }

	@Override
    public String getNamespace() {
        return namespace;
    }

	@SuppressWarnings("unchecked")
    @Override
    public <T> T get(final String key) {
        (localCache ? w : r).lock();

        try {
            if (localCache) {
                final Item item = localMap.get(key);
                if (item == null) {
                    return null;
                }
                // An entry expires once its creation time plus the lifetime is before now: with
                // 60000 and an item made at 1000, it is served up to 61000 and dropped at 61001.
                if (localTtl + item.getCreationTime() < System.currentTimeMillis()) {
                    localMap.remove(key);
                   
                    // The expired value is unlinked only; a caller still holding it keeps it as
                    // it is.
                    item.clear();
                    return null;
                }
                return (T) item.getItem();
            }
            return (T) map.get(key);
        } finally {
            (localCache ? w : r).unlock();
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
    public <T> Map<String, T> get(final String... keys) {
        // A null key array gives null. Otherwise every key appears in the result, with null for a
        // miss, and duplicate keys collapse to one entry.
        if (keys == null) {
            return null;
        }

        final int len = keys.length;
        final Map<String, T> map = new HashMap(len);

        for (int i = 0; i < len; i++) {
            final String key = keys[i];
            // Each lookup takes the lock on its own, so the result is not one atomic snapshot.
            map.put(key, get(key));
        }

        return map;
    }

    @Override
    public void put(final String key, final Object value) {
        w.lock();

        try {
            if (localCache) {
                localMap.put(key, new Item(value));
            } else {
                map.put(key, value);
            }
        } finally {
            w.unlock();
        }
    }

	@Override
    public void remove(final String key) {
        w.lock();
        try {
            if (localCache) {
                // As with expiry, a removed value is unlinked and left as it is for every holder.
                final Item item = localMap.remove(key);
                if (item != null) {
                    item.clear();
                }
            } else {
                map.remove(key);
            }
        } finally {
            w.unlock();
        }
    }

    @Override
    public void clear() throws CacheException {
        w.lock();
        try {
            if (localCache) {
                // Items are dropped here without their clear call, unlike in remove and on expiry.
                localMap.clear();
            } else {
                map.clear();
            }
        } finally {
            w.unlock();
        }
    }

    @Override
    public void destroy() throws CacheException {
        this.clear();
    }

    @Override
    public int size() {
        r.lock();
        try {
            if (localCache) {
                return localMap.size();
            }
            return map.size();
        } finally {
            r.unlock();
        }
    }

	@Override
	public boolean hasLocalCache() {
		return localCache;
	}

	@Override
	public long getLocalTtl() {
		return this.localTtl / 1000;
	}

	/**
	 * Reports the local lifetime in seconds, the same value as getLocalTtl, which is 0 in plain
	 * mode.
	 */
	@Override
	public long getCacheTimeSeconds() {
		return this.localTtl / 1000;
	}
}
