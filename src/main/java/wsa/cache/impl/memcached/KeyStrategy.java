package wsa.cache.impl.memcached;

/**
 * A strategy/template for defining the key algorithm.
 *
 */
public interface KeyStrategy {

    /**
     * The method used to convert a key to a memcached key.
     */
    String toKey(String regionName, Object key);
        
}
