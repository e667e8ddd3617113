package wsa.cache.impl;

/**
 * Allows applications to plug-in behavior to handle cache exceptions. The default behavior is to log the exceptions.
 * <p>
 * This allows applications to use the cache in a fail-safe manner, in other words, if the cache is down the system will continue to function.
 *
 */
public interface CacheExceptionHandler {
    /**
     * Implementations receive the key as the caller passed it. For multi-key reads, several keys
     * are joined into one string.
     */
    void handleErrorOnGet(final String key, final Exception e);
    void handleErrorOnSet(final String key, final int ttl, final Object value, final Exception e);
    void handleErrorOnDelete(final String key, final Exception e);
    void handleErrorOnIncr(final String key, final int ttl, final int inc, final Exception e);
}
