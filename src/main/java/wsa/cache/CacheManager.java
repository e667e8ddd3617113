/*
 * Keeps one process-wide registry from namespace to Cache, backed by a CacheProvider named in
 * cache.properties. The private constructor runs once, when the class loads: it reads the cachable
 * flag, creates the provider class by name, starts it with the provider's own property keys and
 * pre-builds a fixed set of namespaces. Callers then fetch or create caches through getCache and
 * buildCache, which share the caches map under a lock on it. While no provider is loaded, lookups
 * return null or false and the other methods do nothing. shutdown puts the manager into that state
 * for good.
 */
package wsa.cache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import message.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.ReflectionUtils;

/**
 * DES:缓存管理
 */
public final class CacheManager {
	/** log日志工具 */
	private static final Log log = LogFactory.getLog(CacheManager.class);
	/** caches 缓存map */
	private HashMap<String, Cache> caches = new HashMap<String, Cache>();

	/** public META_POSTFIX */
	public static final String META_POSTFIX = ":META";
	/** public ALL_ROWS */
	public static final String TABLE_ALL_ROWS_CACHE_KEY = "TABLES:ALL_ROWS";
	
	/** public USER缓存 */
	public static final String USER_CACHE = "userCache";
	/** public ORG缓存 */
	public static final String ORG_CACHE = "orgCache";
	/** public Dict缓存 */
	public static final String DICT_CACHE = "dictCache";
	/** public Dict集合缓存 */
	public static final String DICT_COLLECTION_CACHE = "dictCollectionCache";
	
	/** WS_TABLES:META */
	public static final String WS_TABLES_NS = "WS_TABLES:META";
	/** WS_COLUMNS:META */
	public static final String WS_COLUMN_NS = "WS_COLUMNS:META";
	/** WS_COLUMNS-S:META */
	public static final String WS_COLUMNS_NS = "WS_COLUMNS-S:META";
	/** WS_CONSTAINTS-P:META */
	public static final String WS_CONSTAINTS_PK_NS = "WS_CONSTAINTS-P:META";
	/** operationCache */
	public static final String OPERATION_CACHE = "operationCache";
	/** serviceCache */
	public static final String SERVICE_CACHE = "serviceCache";
	/** permissionCache */
	public static final String PERMISSION_CACHE = "permissionCache";
	/** scopesCache */
	public static final String SCOPES_CACHE = "scopesCache";

	/** USER_MENU_CACHE_KEY */
	public static final String USER_MENU_CACHE_KEY = "WS_CUSTOM_MENU:userMenu";

	/** WorkFlow 缓存  **/
	/** 流程定义版本 私有版本信息 */
	public static final String WFL_DEF_VER_NS = "WFL_DEF_VER_INTERVAL_WF_NO:META";
	/** 流程实例对应的UserAgent关系集 */
	public static final String WFL_USER_AGENT_NS = "WORKFLOW_USER_AGENT_SET:META";
	/** 流程定义信息 */
	public static final String WFL_DEFINATION_NS = "WORKFLOW_DEFINATION_INFO:META";

	/** 随机获取的验证码 **/
	public static final String RANDOM_VALIDATE_CODE_KEY = "wsa.securities.random_validate_code";
	/** 用户即时消息缓存 */
	public static final String USER_INSTANTMSG_CACHE_KEY = "INSTANTMESSAGE:userSessionCache";

	/** 乐观锁缓存 */
	public static final String OPTIMISTIC_LOCK_ROWS_CACHE_KEY = "OPTIMISTIC_LOCK_TABLE_ROWS";
	
	/** cache.properties*/
	public static final String CACHE_PROPERTIES = "cache.properties";

	/** PROVIDER_CLASS*/
	private static final String PROVIDER_CLASS = "cache.provider_class";

	/** CACHEABLE */
	public static final String APP_CACHABLE = "cache.cachable";

	/* 是否可以缓存 */
	private boolean cachable =false;// 默认不启用
	/** 缓存提供者 */
	private CacheProvider providerClass;
	/** 是否是hashtable版本缓存 */
	private boolean isHashtableProvider;

	/**
	 * DES: 创建CacheManager
	 */
	private CacheManager() {
		// Everything below depends on cache.cachable. Any value other than "true" (case ignored),
		// including a missing key, leaves cachable false and no provider, so every cache method
		// returns early.
		Properties prop = Messages.loadProperties(CACHE_PROPERTIES);
		String cache = prop.getProperty(APP_CACHABLE);
		cachable = Boolean.parseBoolean(cache);
		if (cachable) {
			String provider_class = prop.getProperty(PROVIDER_CLASS);
			// 取缓存相关定义
			if (provider_class != null) {
				try {
					// The class is loaded by the name in cache.provider_class and created through
					// its no-arg constructor. A load or instantiation failure is only logged and
					// leaves providerClass null.
					providerClass = (CacheProvider) ReflectionUtils
							.getClasz(provider_class).newInstance();

				} catch (ClassNotFoundException e) {
					log.error(e.getMessage(), e);
				} catch (InstantiationException e) {
					log.error(e.getMessage(), e);
				} catch (IllegalAccessException e) {
					log.error(e.getMessage(), e);
				}
			}
			// 未能取得provider时不再初始化
			if (providerClass == null) {
				return;
			}
			// 取当前provider 对应的启动配置 值
			String providerName = providerClass.getName();
			// Only keys that start with the provider's name are passed to start. For a provider
			// named "redis", "redis.host" is passed and "cache.cachable" is not.
			Map<String, String> properties = new HashMap<String, String>();
			for (Iterator<Object> it = prop.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				if (key.startsWith(providerName))
					properties.put(key, prop.getProperty(key));
			}
			// 启动该provider
			try {
				// A failed start only turns cachable off. providerClass stays set, so the
				// namespaces below are still built through it.
				providerClass.start(properties);
			} catch (Exception e) {
				cachable = false;
			}
			// 是否是Hashtable 版
			if (providerName.startsWith("hashtable"))
				isHashtableProvider = true;

			// 必须缓存的一些namespace
			buildCache(DICT_CACHE);
			buildCache(USER_CACHE);
			buildCache(ORG_CACHE);
			buildCache(DICT_COLLECTION_CACHE);

			buildCache(WS_TABLES_NS);
			buildCache(WS_COLUMN_NS);
			buildCache(WS_COLUMNS_NS);
			buildCache(WS_CONSTAINTS_PK_NS);

			buildCache(SERVICE_CACHE );
			buildCache(OPERATION_CACHE);
			buildCache(PERMISSION_CACHE);
			buildCache(SCOPES_CACHE);

			buildCache(TABLE_ALL_ROWS_CACHE_KEY);
			buildCache(USER_MENU_CACHE_KEY);
			//for workflow
			buildCache(WFL_DEF_VER_NS);
			buildCache(WFL_USER_AGENT_NS);
			// Keeps a local copy for 1800 seconds. Every namespace here except this one and the
			// validation-code one passes ttl 0 and no local copy.
			buildCache(WFL_DEFINATION_NS, true, 1800);// 本地缓存1800秒
			
			//for 乐观锁
			buildCache(OPTIMISTIC_LOCK_ROWS_CACHE_KEY);
			
			buildCache(USER_INSTANTMSG_CACHE_KEY);
			// Arguments are ttl 3600 seconds, local copy on, local ttl 1800 seconds.
			buildCache(RANDOM_VALIDATE_CODE_KEY,3600 /* 缓存时间1小时 */,true,1800);
		}
	}

	// 单例实例，声明在log之后，保证构造时log已初始化
	private static CacheManager instance = new CacheManager();

	/*
	 * 单件模式实现
	 */
	public static CacheManager getInstance() {
		return instance;
	}

	/**
	 * isHashtableProvider
	 * @return boolean
	 */
	public boolean isHashtableProvider() {
		return isHashtableProvider;
	}

	/*
	 * 获取指定 namespace下cache
	 */
	public Cache getCache(String name) {
		// Returns null both when no provider is loaded and when the namespace was never built, so
		// callers must check for null.
		if (providerClass == null) {
			return null;
		}
		synchronized (caches) {
			return caches.get(name);
		}
	}

	/**
	 * 缺省使用provider 中的缓存策略
	 * @param namespace String
	 * @return Cache
	 * @throws CacheException
	 */
	public Cache buildCache(String namespace) throws CacheException {
		// Each shorter overload fills in defaults and delegates to the four-argument form: ttl 0,
		// no local cache and local ttl 0, unless given.
		return buildCache(namespace, 0, false, 0);

	}

	/**
	 * 指定缓存时间创建缓存
	 * @param namespace String
	 * @param ttl long
	 * @return Cache
	 */
	public Cache buildCache(String namespace, long ttl) {
		return buildCache(namespace, ttl, false, 0);
	}

	/**
	 * @param namespace String
	 * @param useLocalCache boolean
	 * @param localTtl long
	 * @return Cache
	 */
	public Cache buildCache(String namespace, boolean useLocalCache,
			long localTtl) {
		return buildCache(namespace, 0, useLocalCache, localTtl);
	}

	/** 
	 * @param namespace String
	 * @param ttl long
	 * @param useLocalCache boolean
	 * @param localTtl long
	 * @return Cache
	 */
	public Cache buildCache(String namespace, long ttl, boolean useLocalCache,
			long localTtl) {
		if (providerClass == null) {
			return null;
		}
		synchronized (caches) {
			// Only the first build of a namespace creates a cache. Later calls return that same
			// instance and ignore their own arguments, e.g. buildCache(X, 60) after buildCache(X)
			// returns the cache built with ttl 0.
			if (!caches.containsKey(namespace)) {
				Cache cache = providerClass.buildCache(namespace, ttl,
						useLocalCache, localTtl);
				caches.put(namespace, cache);
				return cache;
			} else {
				return caches.get(namespace);
			}
		}
	}

	/**
	 * @return boolean
	 */
	public boolean isCachable() {
		// Can be false while a provider is loaded, when its start failed.
		return cachable;
	}

	
	/**
	 * @param namespace String
	 * @return boolean
	 */
	public boolean cacheExists(String namespace) {
		if (providerClass == null) {
			return false;
		}
		synchronized (caches) {
			return caches.get(namespace) != null;
		}
	}

	/**
	 * @param namespace String
	 */
	public void removeCache(String namespace) {
		if (providerClass == null) {
			return;
		}
		synchronized (caches) {
			// The cache is destroyed while the lock is still held, so no thread can fetch it
			// between its removal and its destruction.
			Cache cache = caches.remove(namespace);
			if (cache != null)
				cache.destroy();
		}

	}

	/**
	 * getNamespaces 
	 * @return String[]
	 */
	public String[] getNamespaces() {
		if (providerClass == null) {
			return null;
		}
		synchronized (caches) {
			// Returns an array copied under the lock; later builds or removals do not change it.
			String[] list = new String[caches.size()];
			return caches.keySet().toArray(list);
		}
	}

	/**
	 * 停止cache
	 */
	public void shutdown() {
		if (providerClass == null) {
			return;
		}
		// Each cache is destroyed before the provider stops. Afterwards providerClass is null, so
		// later calls return at the provider check and never touch the nulled map.
		for (Iterator<String> it = caches.keySet().iterator(); it.hasNext();) {
			String k = it.next();
			Cache cache = caches.get(k);
			if (cache != null) {
				cache.destroy();
			}
		}
		providerClass.stop();
		providerClass = null;
		caches.clear();
		caches = null;
	}

	/**
	 * 清空所有缓存
	 */
	public void clear() {
		if (providerClass == null) {
			return;
		}

		synchronized (caches) {
			// Clears each cache's contents under the lock, then runs the provider's own clear once
			// the lock is released. The namespaces stay registered.
			for (Iterator<String> it = caches.keySet().iterator(); it.hasNext();) {
				String k = it.next();
				Cache cache = caches.get(k);
				if (cache != null) {
					cache.clear();
				}
			}
		}
		providerClass.clear();
	}
}
