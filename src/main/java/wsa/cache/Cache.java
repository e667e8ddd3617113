package wsa.cache;

import java.util.Map;

/**
 * DES:Cache基类
 */
public interface Cache {
	/** 
	 * @return boolean
	 */
	boolean hasLocalCache();
	
	/** 
	 * @return long
	 */
	long getCacheTimeSeconds();
	
	/** 
	 * @return long
	 */
	long getLocalTtl();

	/** 
	 * DES:getNamespace
	 * @return String
	 */
	String getNamespace();

	/**
	 * DES: get 
	 * @param key String
	 * @return <T> T
	 */
	<T> T get(String key);

	/**
	 * DES: get 
	 * @param <T>
	 * @param keys
	 * @return Map<String, T>
	 */
	<T> Map<String, T> get(String... keys);

	/**
	 * DES: put 
	 * @param key
	 * @param value
	 */
	void put(String key, Object value);

	/** 
	 * DES:remove
	 * @param key
	 */
	void remove(String key);

	/**
	 * DES: clear 
	 * @throws CacheException
	 */
	void clear() throws CacheException;

	/**
	 * DES: destroy
	 * @throws CacheException
	 */
	void destroy() throws CacheException;

	/**
	 * DES:size 
	 * @return int
	 */
	int size();

}
