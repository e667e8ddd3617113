/*
 * Holds one static Jedis connection pool for the process, set up once in the static initializer
 * from the "redis."-prefixed keys of cache.properties. A field keeps its default when its key is
 * missing or blank. Callers take a connection with acquireConnection, which switches it to the
 * requested database number, and hand it back with returnConnection, flagging whether it failed.
 * destroyRedisPool closes the pool, after which returnConnection does nothing.
 */
package wsa.cache;

import java.util.Properties;

import message.Messages;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

import util.StringUtils;

/**
 * Redis连接池工具
 */
public class RedisPoolUtils {
	/** redis.prefix */
	private static final String REDIS_PREFIX = "redis.";
	/** host */
	private static final String HOST_KEY = "host";
	/** port */
	private static final String PORT_KEY = "port";
	/** password */
	private static final String PASSWORD_KEY = "password";
	/** sessionDatabase */
	private static final String SESSION_DATABASE_KEY = "sessionDatabase";
	/** userDatabase */
	private static final String USER_DATABASE_KEY = "userDatabase";
	/** maxActive */
	private static final String MAX_ACTIVE_KEY = "maxActive";
	/** maxIdle */
	private static final String MAX_IDLE_KEY = "maxIdle";
	/** sharesession */
	private static final String SHARE_SESSION_KEY = "shareSesssion";
	/** cachable=false */
	private static boolean cachable = false;
	/** localhost */
	private static String host = "localhost";
	/** port=6379 */
	private static int port = 6379;
	/** sessionDatabase=0 */
	private static int sessionDatabase = 0;
	/** userDatabase=1 */
	private static int userDatabase = 1;
	/** password */
	private static String password = null;
	/** maxActive=40 */
	private static int maxActive = 40;
	/** maxIdle=20 */
	private static int maxIdle = 20;
	/** shareSesssion=false */
	private static boolean sharesession = false;
	/** timeout=2000 */
	private static int timeout = 2000;
	/** connectionPool */
	private static JedisPool connectionPool;
	
	// 初始化数据源
	static {
		Properties prop = Messages.loadProperties(CacheManager.CACHE_PROPERTIES);
		String cache = prop.getProperty(CacheManager.APP_CACHABLE);
		cachable = Boolean.parseBoolean(cache);
		// Each value is passed through StringUtils.trimToNull, and only a non-null result replaces
		// the default.
		String phost = StringUtils.trimToNull(prop.getProperty(REDIS_PREFIX
				+ HOST_KEY));
		// 取host
		if (phost != null) {
			host = phost;
		}
		// 取port
		String pport = StringUtils.trimToNull(prop.getProperty(REDIS_PREFIX
				+ PORT_KEY));
		if (pport != null) {
			// A non-numeric port, pool size or database value throws NumberFormatException here.
			// That aborts the class's static initialization, and the class cannot be used
			// afterwards.
			port = Integer.parseInt(pport);
		}
		// 取password
		String ppassword = StringUtils.trimToNull(prop.getProperty(REDIS_PREFIX
				+ PASSWORD_KEY));
		if (ppassword != null) {
			password = ppassword;
		}
		// 取MAX_ACTIVE
		String mactive = StringUtils.trimToNull(prop.getProperty(REDIS_PREFIX
				+ MAX_ACTIVE_KEY));
		if (mactive != null) {
			maxActive = Integer.parseInt(mactive);
		}
		// 取MAX_IDLE
		String midle = StringUtils.trimToNull(prop.getProperty(REDIS_PREFIX
				+ MAX_IDLE_KEY));
		if (midle != null) {
			maxIdle = Integer.parseInt(midle);
		}
		// 取sessionDatabase
		String psessionDatabase = StringUtils.trimToNull(prop
				.getProperty(REDIS_PREFIX + SESSION_DATABASE_KEY));
		if (psessionDatabase != null) {
			sessionDatabase = Integer.parseInt(psessionDatabase);
		}
		// 取userDatabase
		String puserDatabase = StringUtils.trimToNull(prop
				.getProperty(REDIS_PREFIX + USER_DATABASE_KEY));
		if (puserDatabase != null) {
			userDatabase = Integer.parseInt(puserDatabase);
		}
		String psharesession = StringUtils.trimToNull(prop
				.getProperty(REDIS_PREFIX + SHARE_SESSION_KEY));
		// 取shareSesssion
		psharesession = StringUtils.trimToNull(psharesession);
		// Read from the key "redis.shareSesssion". Boolean.parseBoolean makes only "true", case
		// ignored, turn it on.
		if (psharesession != null) {
			sharesession = Boolean.parseBoolean(psharesession);
		}
		try {
			JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
			jedisPoolConfig.setMaxTotal(maxActive);
			jedisPoolConfig.setMaxIdle(maxIdle);
			// maxActive caps the total number of connections and maxIdle the idle ones. timeout
			// has no property key and stays at 2000 milliseconds. A failure here is only printed
			// and leaves connectionPool null.
			connectionPool = new JedisPool(jedisPoolConfig, host, port, timeout, password);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 
	 * @return boolean
	 */
	public static boolean isShareSession() {
		return sharesession;
	}

	/** 
	 * getSessionDatabase 
	 * @return int
	 */
	public static int getSessionDatabase() {
		return sessionDatabase;
	}
	/** 
	 * getUserDatabase 
	 * @return int
	 */
	public static int getUserDatabase() {
		return userDatabase;
	}

	/** 
	 * acquireConnection 
	 * @param database int
	 * @return Jedis
	 */
	public static Jedis acquireConnection(int database) {
		Jedis jedis = connectionPool.getResource();
		try {
			// select switches this pooled connection to the given database, e.g. 0 for
			// getSessionDatabase() unless configured. If select throws, the connection goes back
			// as broken and the exception is rethrown, so the caller never holds it.
			jedis.select(database);
		} catch (RuntimeException e) {
			connectionPool.returnBrokenResource(jedis);
			throw e;
		}
		return jedis;
	}

	/** 
	 * DES:returnConnection
	 * @param jedis
	 * @param error
	 */
	public static void returnConnection(Jedis jedis, Boolean error) {
		if (connectionPool == null) {
			return;
		}
		// A connection flagged as failed goes back as broken, so the pool discards it instead of
		// handing it out again.
		if (error) {
			connectionPool.returnBrokenResource(jedis);
		} else {
			connectionPool.returnResource(jedis);
		}
	}

	/** 
	 * DES:destroyRedisPool
	 */
	public static void destroyRedisPool() {
		if (connectionPool != null) {
			connectionPool.destroy();
			connectionPool = null;
		}
	}

}
