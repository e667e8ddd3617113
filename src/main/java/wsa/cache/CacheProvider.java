package wsa.cache;

import java.util.Map;

/**
 * DES:CacheProvider基类
 */
public interface CacheProvider {
	/**
	 * @return String
	 */
	public String getName();

	/** 
	 * @param namespace String
	 * @return Cache
	 * @throws CacheException
	 */
	public Cache buildCache(String namespace) throws CacheException;

	/** 
	 * @param namespace String
	 * @param ttl long
	 * @return Cache
	 * @throws CacheException
	 */
	public Cache buildCache(String namespace, long ttl) throws CacheException;

	/** 
	 * @param namespace String
	 * @param useLocalCache boolean
	 * @param localTtl long
	 * @return Cache
	 * @throws CacheException
	 */
	public Cache buildCache(String namespace, boolean useLocalCache,
			long localTtl) throws CacheException;

	/** 
	 * @param namespace String
	 * @param ttl long
	 * @param useLocalCache boolean
	 * @param localTtl long
	 * @return Cache
	 * @throws CacheException
	 */
	public Cache buildCache(String namespace, long ttl, boolean useLocalCache,
			long localTtl) throws CacheException;
	
	/**
	 * start
	 * @param props Map<String, String>
	 * @throws CacheException
	 */
	public void start(Map<String, String> props) throws CacheException;

	/** 
	 * stop
	 */
	public void stop();
	/** 
	 * clear
	 */
	public void clear();

}
