/*
 * Turns a cache key object into the decimal string of its hashCode, e.g. "a" becomes "97", logging
 * each transform at info level.
 */
package wsa.cache.impl.memcached;

/**
 * Transform cache key with its hashCode.
 *
 */
public class HashCodeKeyStrategy extends AbstractKeyStrategy
{
    @Override
    protected String transformKeyObject(final Object key) {
        int hashCode = key.hashCode();
        if (log.isInfoEnabled()) {
            log.info("Transformed key [{" + key + "}] to hashCode [{" + hashCode + "}]");
        }
        return String.valueOf(hashCode);
    }
  
}
