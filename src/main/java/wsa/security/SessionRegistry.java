/*
 * Keeps the map from session id to logged-in User, either in a local map or in Redis, chosen once
 * in the singleton's constructor. With Redis, users are Java-serialized into the user database
 * keyed by session id, while keys in the session database mark live sessions; getAllSessions and
 * clearUsers pair keys across the two databases. Registering a session evicts other sessions of
 * the same user when the relevant user type is not 3. Without Redis, a SessionCleaner thread
 * purges entries idle longer than sessionTimeout until destroy() halts it; with shared Redis
 * sessions, a one-shot SessionCleaner removes one older Redis session of the same user.
 */
package wsa.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import redis.clients.jedis.Jedis;

import wsa.cache.CacheManager;
import wsa.cache.RedisPoolUtils;
import wsa.security.session.JavaSerializer;

public class SessionRegistry {

	/**
	 * Eager singleton: the constructor runs at class load, so the cache mode and the sweeper
	 * thread are fixed from then on.
	 */
	private static SessionRegistry registry = new SessionRegistry();

	private final static Log log = LogFactory.getLog(SessionRegistry.class);

	/**
	 * Entries whose stored bytes equal this value are skipped when reading from Redis, as if no
	 * user were stored.
	 */
	private byte[] NULL_SESSION = "null".getBytes();

	/**
	 * Local store used when caching is off, and also when Redis is on but sessions aren't shared;
	 * the readers and writers below lock on it.
	 */
	private Map<String, User> sessionObjs = new HashMap<String, User>();

	/**
	 * True only when CacheManager reports caching and the provider is not a hashtable; every
	 * method branches on it to pick Redis or the local map.
	 */
	private boolean cache = false;

	private int sessionDatabase = 0;

	private int userDatabase = 1;

	private JavaSerializer serializer;

	/** The local-map sweeper, halted by destroy(). */
	private SessionCleaner sweeper;

	/**
	 * Idle limit in milliseconds for local entries, compared against the time since
	 * User.getLastRequest(): 10800000 ms is three hours.
	 */
	private int sessionTimeout = 10800000;

	private SessionRegistry() {

		cache = CacheManager.getInstance().isCachable();
		if (cache && CacheManager.getInstance().isHashtableProvider())
			cache = false;

		if (cache) {
			sessionDatabase = RedisPoolUtils.getSessionDatabase();
			userDatabase = RedisPoolUtils.getUserDatabase();

			serializer = new JavaSerializer();
			serializer.setClassLoader(this.getClass().getClassLoader());
		} else {
			// Only the local mode gets a long-running sweeper, and destroy() relies on it being
			// set whenever cache is false.
			sweeper = new SessionCleaner(null, null, cache);
			sweeper.setName("SessionCleaner");
			sweeper.start();
		}

	}

	public static SessionRegistry getInstance() {
		return registry;
	}

	/**
	 * In Redis mode, keys are listed from the session database and values are fetched with one
	 * MGET from the user database, so a session with no user entry, or one stored as NULL_SESSION,
	 * is left out. On an empty session database, or without caching, the live local map itself is
	 * returned. Redis errors are swallowed and yield whatever was collected so far.
	 */
	public Map<String, User> getAllSessions() {
		if (!cache)
			return sessionObjs;
		
		Map<String, User> sesObjs = new HashMap<String, User>();
		
		Jedis jedis = null;
		Boolean error = false;

		try {
			jedis = RedisPoolUtils.acquireConnection(sessionDatabase);

			Set<String> keySet = jedis.keys("*");
			// The connection switches databases here, so keys come from sessionDatabase and the
			// MGET below reads userDatabase.
			jedis.select(userDatabase);

			int len = keySet.size();
			if (len > 0) {
				List<byte[]> keylist = new ArrayList<byte[]>(len);

				Iterator<String> it = keySet.iterator();
				while (it.hasNext()) {
					String key = (String) it.next();

					keylist.add(key.getBytes());
				}

				byte[][] keys = new byte[len][];
				for (int i = 0 ; i < len ; i++)
					keys[i] = keylist.get(i);

				// MGET returns values in key order, with null for a missing key, which is why
				// index i matches keylist.get(i) below.
				List<byte[]> datalist = jedis.mget(keys);

				User user;
				for (int i = 0, strLen = datalist.size() ; i < strLen ; i++) {
					byte[] data = datalist.get(i);

					if (data == null)
						continue;

					if (Arrays.equals(NULL_SESSION, data))
						continue;

					user = new User();
					user = (User) serializer.deserializeInto(data, user);

					sesObjs.put(new String(keylist.get(i)), user);
				}
			} else
				sesObjs = sessionObjs;
		} catch (Exception e) {
			error = true;
			// ignore exception
		} finally {
			if (jedis != null)
				RedisPoolUtils.returnConnection(jedis, error);
		}
		
		return sesObjs;
	}

	/**
	 * A null id returns null without a lookup. Redis is consulted only when caching is on and
	 * sessions are shared; otherwise the local map answers.
	 */
	public User getUser(String sessionId) {

		if (sessionId == null) {
			return null;
		}

		User user = null;

		if (!cache)
			synchronized (sessionObjs) {
				user = sessionObjs.get(sessionId);
			}
		else {
			if (RedisPoolUtils.isShareSession()) {
				byte[] binaryId = sessionId.getBytes();

				Jedis jedis = null;
				// This starts as null, so an unknown id or a failed Redis lookup returns null.
				user = null;
				Boolean error = false;

				try {
					jedis = RedisPoolUtils.acquireConnection(userDatabase);

					byte[] data = jedis.get(binaryId);
					if (data != null)
						user = (User) serializer.deserializeInto(data, new User());

				} catch (Exception e) {
					error = true;
				} finally {
					if (jedis != null)
						RedisPoolUtils.returnConnection(jedis, error);
				}
			} else
				synchronized (sessionObjs) {
					user = sessionObjs.get(sessionId);
				}
		}
		return user;
	}

	/**
	 * A null id or user is ignored. In shared Redis mode, the user is written under the session
	 * id, and then a background SessionCleaner deletes at most one other session with the same
	 * user code. In the local modes, matching older entries are dropped and the new session is
	 * added, all under the map lock.
	 */
	public void registerSession(String sessionId, User user) {
		if (sessionId == null || user == null) {
			return;
		}

		if (cache) {
			if (RedisPoolUtils.isShareSession()) {
				byte[] binaryId = sessionId.getBytes();

				Jedis jedis = null;
				Boolean error = false;
				try {
					jedis = RedisPoolUtils.acquireConnection(userDatabase);
					jedis.set(binaryId, serializer.serializeFrom(user));
				} catch (Exception e) {
					error = true;
				} finally {
					if (jedis != null)
						RedisPoolUtils.returnConnection(jedis, error);
				}

				// removes older sessions of the same user in the background
				SessionCleaner cleaner = new SessionCleaner(sessionId, user,
						cache);
				// Because cache is true here, the thread takes the single-pass Redis branch of
				// run() and then exits.
				cleaner.setName("SessionCleaner");
				cleaner.start();
			} else {
				synchronized (sessionObjs) {
				Set<String> set = sessionObjs.keySet();
				Iterator<String> iter = set.iterator();

				// Keys are gathered first and removed afterwards, because removing from a HashMap
				// while iterating its key set would throw ConcurrentModificationException.
				ArrayList<String> removeKeys = new ArrayList<String>();
				while (iter.hasNext()) {
					String key = (String) iter.next();

					User u = sessionObjs.get(key);
					if (u.equals(user)) {
						// Entries with user type 3 survive, so such users may hold several
						// sessions.
						if (u.getUserType()!=3)
							removeKeys.add(key);
					}
				}

				iter = removeKeys.iterator();

				synchronized (sessionObjs) {
					while (iter.hasNext()) {
						String key = (String) iter.next();

						sessionObjs.remove(key);
					}

					sessionObjs.put(sessionId, user);
				}
				removeKeys.clear();
				}
			}
		} else {
			synchronized (sessionObjs) {
			Set<String> set = sessionObjs.keySet();
			Iterator<String> iter = set.iterator();
			ArrayList<String> removeKeys = new ArrayList<String>();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				User u = sessionObjs.get(key);
				//the user just allow login one time
				if (u.equals(user)) {//in this case,system user can login at same time
					if (u.getUserType()!=3)
						removeKeys.add(key);
				}
			}

			iter = removeKeys.iterator();

			synchronized (sessionObjs) {
				while (iter.hasNext()) {
					String key = (String) iter.next();

					sessionObjs.remove(key);
				}

				sessionObjs.put(sessionId, user);
			}
			removeKeys.clear();
			}
		}
	}

	/**
	 * Removes Redis user entries whose session id no longer exists as a key in the session
	 * database, and does nothing without caching. Example: user keys A and B with only A in the
	 * session database keeps A and deletes B. An error stops the scan and is swallowed.
	 */
	public void clearUsers() {
		if (!cache)
			return;

		Jedis jedis = null;
		Boolean error = false;

		try {
			jedis = RedisPoolUtils.acquireConnection(userDatabase);

			Set<String> keySet = jedis.keys("*");
			// The connection stays on sessionDatabase for the EXISTS checks and moves to
			// userDatabase only to delete, then moves back, so the next check reads the right
			// database.
			jedis.select(sessionDatabase);

			String key;
			byte[] data;
			for (Iterator<String> it = keySet.iterator(); it.hasNext();) {
				key = (String) it.next();
				data = key.getBytes();

				// drop the user entry whose session no longer exists
				if (!jedis.exists(data)) {
					jedis.select(userDatabase);
					jedis.del(data);
					jedis.select(sessionDatabase);
				}
			}
		} catch (Exception e) {
			error = true;
			// ignore exception
		} finally {
			if (jedis != null)
				RedisPoolUtils.returnConnection(jedis, error);
		}
	}

	/**
	 * In shared Redis mode, only the user database entry is deleted; the session database is not
	 * touched here.
	 */
	public void removeSession(String sessionId) {
		if (sessionId == null) {
			return;
		}

		if (cache) {
			if (RedisPoolUtils.isShareSession()) {
				Jedis jedis = null;
				Boolean error = false;
				try {
					jedis = RedisPoolUtils.acquireConnection(userDatabase);
					jedis.del(sessionId);
				} catch (Exception e) {
					error = true;
				} finally {
					if (jedis != null)
						RedisPoolUtils.returnConnection(jedis, error);
				}
			} else
				synchronized (sessionObjs) {
					sessionObjs.remove(sessionId);
				}
		} else
			synchronized (sessionObjs) {
				sessionObjs.remove(sessionId);
			}
	}

	/**
	 * Redis data is untouched; only the local map is cleared and its sweeper halted.
	 */
	public void destroy() {
		// Only local mode has a sweeper. Setting halted under pauseLock and then interrupting
		// wakes the sleeping loop, which exits at its next check.
		if (!cache) {
			if (sessionObjs != null)
				sessionObjs.clear();
			synchronized (sweeper.pauseLock) {
				sweeper.halted = true;
			}
			sweeper.interrupt();
		}
	}

	/**
	 * Does one of two jobs, chosen by cacheable: with false, it loops as the local idle sweeper;
	 * with true, it makes a single pass over the Redis user database for the user just registered.
	 */
	private class SessionCleaner extends Thread {
		private String sessionId;
		private User user;

		/**
		 * Set by destroy() while holding pauseLock; run() reads it under the same lock.
		 */
		private boolean halted = false;
		private byte[] pauseLock = new byte[0];

		/**
		 * Pause between local sweeps, so an idle entry can outlive sessionTimeout by up to a
		 * minute.
		 */
		private long spinInterval = 60000;
		private boolean cacheable;

		public SessionCleaner(String sessionId, User user, boolean cacheable) {
			this.sessionId = sessionId;
			this.user = user;
			this.cacheable = cacheable;
		}

		public void run() {
			if (!cacheable)
				while (!halted) {
					synchronized (pauseLock) {
						if (halted)
							break;
					}

					if (sessionObjs == null)
						break;

					// Holding the map lock for the whole pass keeps registerSession and getUser
					// out while entries are removed through the iterator, the one removal a
					// HashMap allows mid-iteration.
					synchronized (sessionObjs) {
						Set<String> set = sessionObjs.keySet();
						Iterator<String> iter = set.iterator();

						while (iter.hasNext()) {
							String key = (String) iter.next();

							User u = (User) sessionObjs.get(key);

							// check timeout
							long lastReqTime = u.getLastRequest().getTime();
							long interval = System.currentTimeMillis()
									- lastReqTime;
							// Example: a last request four hours ago gives about 14400000 ms,
							// which is above 10800000, so the entry goes.
							if (interval > sessionTimeout)
								iter.remove(); // purge the entry

						}
					}

					try {
						Thread.sleep(spinInterval);
					} catch (InterruptedException e) {
						// destroy() interrupts the sleep; the loop then ends on halted
					}
				}
			else {
				Jedis jedis = null;
				Boolean error = false;

				try {
					jedis = RedisPoolUtils.acquireConnection(userDatabase);

					Set<String> keySet = jedis.keys("*");

					String key;

					for (Iterator<String> it = keySet.iterator(); it.hasNext();) {
						key = (String) it.next();
						// The session just registered is skipped, so only other sessions can
						// match.
						if (key.equals(sessionId))
							continue;

						byte[] data = jedis.get(key.getBytes());
						if (data == null)
							continue;

						if (Arrays.equals(NULL_SESSION, data))
							continue;

						User userObj = new User();
						userObj = (User) serializer.deserializeInto(data,
								userObj);
						if (userObj == null)
							continue;

						// A match needs the same user code and a new user whose type is not 3. Its
						// entry is deleted from the user database, and then the same key is
						// deleted from the session database.
						if (user.getUserCode().equals(userObj.getUserCode()) && user.getUserType()!=3) {
							jedis.del(key);

							jedis.select(sessionDatabase);
							jedis.del(key);
							log.info("delete " + key);

							// Only the first match is removed per run.
							break;
						}
					}
				} catch (Exception e) {
					error = true;
					// ignore exception
				} finally {
					if (jedis != null)
						RedisPoolUtils.returnConnection(jedis, error);
				}
			}
		}
	}
}
