/*
 * Caches serialized Java objects in Redis under a namespace, optionally fronted by an in-process
 * map of recent values with its own time-to-live. Every stored key is also recorded in a
 * per-namespace sorted set, which clear() pages through to delete items and size() counts. While
 * clear() deletes, it holds a namespace lock key, and get, multi-get and put poll until that key
 * is gone before touching Redis. Each operation borrows a pooled connection and returns it in a
 * finally block, flagged when an exception occurred, and passes errors to the exception handler.
 */
package wsa.cache.impl.redis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import redis.clients.jedis.Jedis;

import util.StringUtils;

import wsa.cache.Cache;
import wsa.cache.CacheException;
import wsa.cache.Item;
import wsa.cache.RedisPoolUtils;
import wsa.cache.impl.CacheExceptionHandler;
import wsa.cache.impl.LoggingCacheExceptionHandler;

/**
 * Redis-backed cache region.
 */
public class RedisCache implements Cache {
    private static final Log log = LogFactory.getLog(RedisCache.class);
    /**
     * Receives the Redis and serialization errors caught by the cache methods; size() reports its
     * errors through handleErrorOnDelete as well.
     */
    private CacheExceptionHandler exceptionHandler = new LoggingCacheExceptionHandler();

    private final String namespace;
    private final byte[] nsdata;
    private final byte[] prefix;
    private final byte[] cacheLockName;

    /**
     * Number of index members fetched and deleted per round trip in clear().
     */
    private static final int PAGE_SIZE = 128;

    /**
     * Milliseconds slept between checks for the clear lock in waitForLock.
     */
    private long WAIT_FOR_LOCK = 300L;

    /**
     * Null unless the local cache is enabled, and every access is guarded by localCache; compound
     * updates also lock on the map itself on top of its synchronized wrapper.
     */
    private Map<String, Item> localMap;

    /**
     * Redis expiry in seconds applied by put; 0 means items are written without an expiry.
     */
    private int cacheTimeSeconds = 0;

    /**
     * Replaced in the constructor by the database from RedisPoolUtils and passed on every
     * connection acquire.
     */
    private int userDatabase = 1;

    private final boolean localCache;
    /**
     * Held in milliseconds; the constructor takes seconds and getLocalTtl converts back.
     */
    private final long localTtl;

    /**
     * Create the cache region
     * 
     * @param namespace
     *            region name
     */
    public RedisCache(String namespace) {
        // No Redis expiry and no local cache.
        this(namespace, 0, false, 0);
    }

    /**
     * Create the cache region
     * 
     * @param namespace
     *            region name
     * @param useLocalCache
     *            local cache enabled?
     * @param localTtl
     *            local cache time-to-live
     */
    public RedisCache(String namespace, boolean useLocalCache, long localTtl) {
        // Local cache settings only; Redis keys get no expiry.
        this(namespace, 0, useLocalCache, localTtl);
    }

    /**
     * Create the cache region
     * 
     * @param namespace
     *            region name
     * @param ttl
     *            cache time-to-live
     * @param useLocalCache
     *            local cache enabled?
     * @param localTtl
     *            local cache time-to-live
     */
    public RedisCache(String namespace, long ttl, boolean useLocalCache, long localTtl) {
        this.namespace = namespace;
        // For namespace "users" the index is "users~keys", item keys are "users#<key>" and the
        // clear lock is "users~lock", all encoded with the platform default charset.
        this.nsdata = (namespace + "~keys").getBytes();
        this.prefix = (namespace + "#").getBytes();
        this.cacheLockName = (namespace + "~lock").getBytes();
        userDatabase = RedisPoolUtils.getUserDatabase();
        if (useLocalCache) {
            // Example: localTtl 30 becomes 30000 ms, so a local entry is served for 30 seconds
            // after it is created.
            this.localTtl = localTtl * 1000;
            this.localMap = Collections.synchronizedMap(new HashMap<>());
        } else {
            this.localTtl = 0;
        }
        this.localCache = useLocalCache;
        // Zero or negative ttl leaves cacheTimeSeconds at 0, so put sets no expiry; larger values
        // are truncated by the int cast.
        if (ttl > 0) {
            this.cacheTimeSeconds = (int) ttl;
        }
    }

    /**
     * Get the cache namespace.
     * 
     * @return the namespace of this cache
     */
    @Override
    public String getNamespace() {
        return namespace;
    }

    /**
     * Get an item from the cache.
     * 
     * @param key
     *            cache key
     * @param <T>
     *            return type
     * @return cached item
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        T v = null;

        if (localCache) {
            Item item = localMap.get(key);
            if (item != null) {
                // An entry is fresh while its creation time plus localTtl has not passed the
                // current time in milliseconds; with localTtl 30000 and creation at t, it is
                // served until t+30000.
                if (localTtl + item.getCreationTime() >= System.currentTimeMillis()) {
                    Object obj = item.getItem();
                    // HashMap values are handed out as a shallow clone so a caller adding or
                    // removing entries leaves the cached map unchanged; other types are returned
                    // as the shared instance.
                    if (obj instanceof HashMap) {
                        HashMap<String, Object> cblobj = (HashMap<String, Object>) obj;
                        v = (T) cblobj.clone();
                    } else {
                        v = (T) obj;
                    }
                    return v;
                } else {
                    // A stale entry is dropped and a collection value is cleared in place; v is
                    // still null, so the lookup falls through to Redis.
                    localMap.remove(key);
                    Object obj = item.getItem();
                    item.clear();
                    if (obj != null) {
                        if (obj instanceof Collection) {
                            ((Collection<?>) obj).clear();
                        }
                    }
                }
            }
        }

        if (v == null) {
            Jedis jedis = null;
            Boolean error = false;
            try {
                jedis = RedisPoolUtils.acquireConnection(userDatabase);
                // Blocks while clear() holds the namespace lock, so a read does not see a
                // half-cleared region.
                waitForLock(jedis);
                byte[] data = jedis.get(computeKey(key));
                // A missing key gives null, and deserialize also returns null on a decode failure,
                // which looks the same as a miss.
                v = data == null ? null : (T) deserialize(data);
            } catch (Exception e) {
                error = true;
                exceptionHandler.handleErrorOnGet(namespace + "#" + key, e);
            } finally {
                if (jedis != null) {
                    RedisPoolUtils.returnConnection(jedis, error);
                }
            }

            // Only non-null Redis results are copied into the local map, so misses go to Redis on
            // every call.
            if (localCache && v != null) {
                synchronized (localMap) {
                    localMap.put(key, new Item(v));
                }
            }
        }

        return v;
    }

    /**
     * Get multiple items from the cache.
     * 
     * @param keys
     *            cached item keys to get
     * @param <T>
     *            return type
     * @return Map of cached items
     */
    @Override
    public <T> Map<String, T> get(String... keys) {
        // Reads straight from Redis with one MGET; the local map is neither consulted nor filled.
        int len = keys.length;
        Map<String, T> map = new HashMap<>(len);
        Jedis jedis = null;
        Boolean error = false;
        try {
            byte[][] keydatas = new byte[len][];
            for (int i = 0; i < len; i++) {
                keydatas[i] = computeKey(keys[i]);
            }
            jedis = RedisPoolUtils.acquireConnection(userDatabase);
            waitForLock(jedis);
            // MGET returns values in the order of keydatas, so index i lines up with keys[i];
            // absent keys come back null and become null map values, and a duplicate key just
            // overwrites the same entry.
            List<byte[]> returnData = jedis.mget(keydatas);

            for (int i = 0; i < len; i++) {
                String key = keys[i];
                map.put(key, (T) deserialize(returnData.get(i)));
            }
        } catch (Exception e) {
            error = true;
            exceptionHandler.handleErrorOnGet(namespace + ":" + StringUtils.join(keys, ", "), e);
        } finally {
            if (jedis != null) {
                RedisPoolUtils.returnConnection(jedis, error);
            }
        }
        return map;
    }

    /**
     * Put an item in the cache.
     * 
     * @param key
     *            cache key
     * @param value
     *            item to be cached
     */
    @Override
    public void put(String key, Object value) {
        Jedis jedis = null;
        Boolean error = false;
        try {
            jedis = RedisPoolUtils.acquireConnection(userDatabase);
            byte[] k = computeKey(key);
            // Waiting before the write keeps a put from adding a key and index entry while clear()
            // is deleting the region.
            waitForLock(jedis);
            jedis.set(k, serialize(value));
            // Every member has score 0, so the sorted set orders keys by their bytes; adding an
            // existing key again leaves a single member.
            jedis.zadd(nsdata, 0, k);
            if (cacheTimeSeconds > 0) {
                // Expiry is set on the item and on the whole index, and each put pushes the index
                // expiry forward, so the index can still list items that have already expired and
                // size() counts them.
                jedis.expire(k, cacheTimeSeconds);
                jedis.expire(nsdata, cacheTimeSeconds);
            }
        } catch (Exception e) {
            error = true;
            // Serialization failures, including the NullPointerException for a null value, are
            // reported here too.
            exceptionHandler.handleErrorOnSet(key, -1, value, e);
        } finally {
            if (jedis != null) {
                RedisPoolUtils.returnConnection(jedis, error);
            }
        }

        // The local map is updated even if the Redis write failed.
        if (localCache) {
            synchronized (localMap) {
                localMap.put(key, new Item(value));
            }
        }
    }

    /**
     * Remove an item from the cache.
     * 
     * @param key
     *            the cache key
     * @throws CacheException
     *             on error
     */
    @Override
    public void remove(String key) throws CacheException {
        Jedis jedis = null;
        Boolean error = false;
        try {
            jedis = RedisPoolUtils.acquireConnection(userDatabase);
            byte[] k = computeKey(key);
            // No lock wait here; the item key and its index entry are removed directly.
            jedis.del(k);
            jedis.zrem(nsdata, k);
        } catch (Exception e) {
            error = true;
            exceptionHandler.handleErrorOnDelete(key, e);
        } finally {
            if (jedis != null) {
                RedisPoolUtils.returnConnection(jedis, error);
            }
        }

        if (localCache) {
            synchronized (localMap) {
                // A removed collection value is cleared in place, so a caller still holding the
                // instance returned by get sees it empty.
                Item item = localMap.remove(key);
                if (item != null) {
                    Object obj = item.getItem();
                    item.clear();
                    if (obj != null) {
                        if (obj instanceof Collection) {
                            ((Collection<?>) obj).clear();
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the number of seconds before cached items expire (0 = never expire).
     * 
     * @return the max number of seconds
     */
    @Override
    public long getCacheTimeSeconds() {
        return cacheTimeSeconds;
    }

    /**
     * Clear the cache.
     * 
     * @throws CacheException
     *             on error
     */
    @Override
    public void clear() throws CacheException {
        // The local map is emptied even when another process holds the clear lock and the Redis
        // part is skipped.
        if (localCache) {
            localMap.clear();
        }

        Jedis jedis = null;
        Boolean error = false;
        boolean locked = false;
        try {
            jedis = RedisPoolUtils.acquireConnection(userDatabase);
            // SET with NX and EX 60 takes the lock only if nobody holds it and lets it expire
            // after 60 seconds if it is never released; a null reply means it was already held.
            locked = jedis.set(cacheLockName, cacheLockName, "NX".getBytes(), "EX".getBytes(), 60) != null;
            if (locked) {
                int offset = 0;
                boolean finished = false;
                do {
                    // Deleting item keys leaves the index members in place, so page offsets stay
                    // stable: with 300 members the ranges 0–127, 128–255 and 256–383 return 128,
                    // 128 and 44 keys, and the short page ends the loop. With exactly 256 members
                    // a third, empty page is fetched before stopping.
                    Set<byte[]> keys = jedis.zrange(nsdata, offset * PAGE_SIZE, (offset + 1) * PAGE_SIZE - 1);
                    finished = keys.size() < PAGE_SIZE;
                    offset++;
                    if (!keys.isEmpty()) {
                        jedis.del(keys.toArray(new byte[keys.size()][]));
                    }
                } while (!finished);
                // The index itself is deleted only after every listed item key has been deleted.
                jedis.del(nsdata);
            }
        } catch (Exception e) {
            error = true;
            exceptionHandler.handleErrorOnDelete(namespace, e);
        } finally {
            if (jedis != null) {
                // Only the holder releases the lock, so a failed acquire never deletes another
                // process's lock.
                if (locked) {
                    jedis.del(cacheLockName);
                }
                RedisPoolUtils.returnConnection(jedis, error);
            }
        }
    }

    /**
     * Destroy the cache; delete all known items.
     * 
     * @throws CacheException
     *             on error
     */
    @Override
    public void destroy() throws CacheException {
        clear();
    }

    /**
     * Get the number of items in the cache region.
     * 
     * @return the number of items
     */
    @Override
    public int size() {
        long size = 0;
        Jedis jedis = null;
        Boolean error = false;
        try {
            jedis = RedisPoolUtils.acquireConnection(userDatabase);
            // Counts index members, not live item keys.
            size = jedis.zcard(nsdata);
        } catch (Exception e) {
            error = true;
            exceptionHandler.handleErrorOnDelete(namespace, e);
        } finally {
            if (jedis != null) {
                RedisPoolUtils.returnConnection(jedis, error);
            }
        }
        return (int) size;
    }

    /**
     * Is the local cache enabled?
     * 
     * @return true if enabled
     */
    @Override
    public boolean hasLocalCache() {
        return this.localCache;
    }

    /**
     * Get the local cache expiry period.
     * 
     * @return the number of seconds until items expire
     */
    @Override
    public long getLocalTtl() {
        // Converts the stored milliseconds back to seconds.
        return this.localTtl / 1000;
    }

    /**
     * Deserialize the object in the input stream.
     * 
     * @param in
     *            the binary data in the stream
     * @return the deserialized object
     */
    public static Object deserialize(byte[] in) {
        // Null or empty input is treated as a miss and yields null.
        if (in == null || in.length == 0) {
            return null;
        }

        Object rv = null;
        ByteArrayInputStream bis = null;
        ObjectInputStream is = null;
        try {
            if (in != null) {
                bis = new ByteArrayInputStream(in);
                is = new ObjectInputStream(bis) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        try {
                            return super.resolveClass(desc);
                        } catch (ClassNotFoundException e) {
                            return Thread.currentThread().getContextClassLoader().loadClass(desc.getName());
                        }
                    }
                };
                rv = is.readObject();
            }
        } catch (IOException e) {
            // Decode failures are logged and null is returned, the same result as a missing key.
            log.error("Caught IOException decoding " + in.length + " bytes of data", e);
        } catch (ClassNotFoundException e) {
            log.error("Caught CNFE decoding " + in.length + " bytes of data", e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
            }
        }
        return rv;
    }

    /**
     * Serialize object supplied into a byte stream.
     * 
     * @param o
     *            the object to serialize
     * @return the serialized data, in byte array format
     */
    public static byte[] serialize(Object o) {
        if (o == null) {
            throw new NullPointerException("Can't serialize null");
        }
        byte[] rv = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(bos);
            os.writeObject(o);
            // Closing the object stream first flushes its buffered data into bos; reading the
            // bytes before that could give a truncated array.
            os.close();
            bos.close();
            rv = bos.toByteArray();
        } catch (IOException e) {
            // Any IOException, including NotSerializableException, surfaces as
            // IllegalArgumentException, which put catches and reports to the handler.
            throw new IllegalArgumentException("Non-serializable object", e);
        }
        return rv;
    }

    // internal helper methods
    private byte[] computeKey(String key) {
        // Example: prefix "users#" and key "42" give the bytes of "users#42".
        byte[] k = key.getBytes();
        byte[] result = Arrays.copyOf(prefix, prefix.length + k.length);
        System.arraycopy(k, 0, result, prefix.length, k.length);
        return result;
    }

    /**
     * Checks the lock key every WAIT_FOR_LOCK ms while it exists, so a wait lasts until clear()
     * deletes the lock or its expiry removes it. It returns whether the lock was ever seen, and on
     * interruption it sets the interrupt flag again and keeps polling.
     */
    private boolean waitForLock(Jedis connection) {
        boolean foundLock = false;
        boolean retry;
        do {
            retry = false;
            if (connection.exists(cacheLockName)) {
                foundLock = true;
                try {
                    Thread.sleep(WAIT_FOR_LOCK);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                retry = true;
            }
        } while (retry);

        return foundLock;
    }
}
