/*
 * Process-wide registry of named objects, held by one eagerly created instance and backed by a
 * ConcurrentHashMap.
 */
package util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SingletonRegistry {
	private static SingletonRegistry registry = new SingletonRegistry();

	private SingletonRegistry() {

	}

	/** 缓存Bean的实例 */
	private Map<String, Object> singletonCache = new ConcurrentHashMap<String, Object>(
			50);

	public static SingletonRegistry getInstance() {
		return registry;
	}

	/**
	 * ConcurrentHashMap rejects null keys, so getSingleton(null) throws inside the try and yields
	 * null. addSingleton with a null name or object throws NullPointerException.
	 */
	public Object getSingleton(String beanName) {
		// 从缓存中取
		try {
			return singletonCache.get(beanName);
		} catch (Exception e) {
			
		}
		return null;
	}

	public void addSingleton(String beanName, Object sharedBean) {
		// Writes lock the map, but reads do not.
		synchronized (this.singletonCache) {
			singletonCache.put(beanName, sharedBean);
		}
	}

	public void removeSingleton(String beanName) {
		synchronized (this.singletonCache) {
			singletonCache.remove(beanName);
		}
	}

	public void destroySingletons() {
		synchronized (this.singletonCache) {
			singletonCache.clear();
		}
	}
}
