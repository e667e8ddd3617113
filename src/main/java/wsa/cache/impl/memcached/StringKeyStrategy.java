package wsa.cache.impl.memcached;

/**
 * Transform cache key with String.valueOf(key).
 *
 */
public class StringKeyStrategy extends AbstractKeyStrategy
{
  /**
   * Transform cache key with String.valueOf(key).
   */
    @Override
    protected String transformKeyObject(final Object key) {
        // String.valueOf turns a null key into "null", so a null key and the string "null" map to
        // the same key.
        final String stringKey = String.valueOf(key);
        if (log.isInfoEnabled()) {
            log.info("Transformed key [{" + key + "}] to string [{" + stringKey + "}]");
        }

        return stringKey;
    }
}
