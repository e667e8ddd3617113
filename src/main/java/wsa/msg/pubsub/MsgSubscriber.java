/*
 * A single background thread that loads channel-to-listener-class rows from ws_msg_sub, builds a
 * bounded thread pool and a Redis connection, then blocks in psubscribe on the configured
 * patterns. Messages are dispatched through JedisSubscriberImpl. Calls are expected in this order:
 * getInstance(pattern), initialize, start, halt. If the pattern is empty or no listener loads,
 * initialize leaves subscriber null, and run then returns straight away. halt ends the
 * subscription, waits up to five seconds for run to finish, then shuts the pool and returns the
 * connection.
 */
package wsa.msg.pubsub;

import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jdbc.JdbcUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import redis.clients.jedis.Jedis;

import util.PausableThreadPoolExecutor;
import util.ReflectionUtils;
import util.StringUtils;

import wsa.cache.RedisPoolUtils;
import wsa.connector.ConnectorManager;

/**
 * 发布订阅者。 1. 通过关键字注入订阅者信息(pattern为关键字)。 2.
 * 可以通过pattern修改指定key,实现关键字发布。 3. 使用psubscribe,实现基于pattern key
 * 
 */
public class MsgSubscriber extends Thread {
	/**
	 * The instance is created eagerly, and both getInstance methods lock on it.
	 */
	private static MsgSubscriber mgr = new MsgSubscriber();
	private static final Log log = LogFactory.getLog(MsgSubscriber.class);
	/**
	 * The ORDER BY keeps each channel's rows adjacent, which the grouping in loadMsgSub depends
	 * on.
	 */
	private static final String SUBSCRIBE_MSG_SQL = "select a.channel,a.impl_class from ws_msg_sub a order by a.channel";
	private BlockingQueue<Runnable> queue;
	private PausableThreadPoolExecutor executor;
	private byte[] haltLock = new byte[0];
	/**
	 * This is volatile so the loop in run sees the value halt writes from another thread.
	 */
	private volatile boolean halted;
	private Jedis jedis;
	private JedisSubscriberImpl subscriber;
	private String pattern;

	private static final int CORE_POOL_SIZE = 5;
	private static final int MAX_POOL_SIZE = 10;
	private static final int KEEP_ALIVE_TIME = 60;
	private static final int BLOCK_SIZE = 6;
	
	private MsgSubscriber() {
	}

	public static MsgSubscriber getInstance() {
		synchronized (mgr) {
			return mgr;
		}
	}

	public static MsgSubscriber getInstance(String pattern) {
		synchronized (mgr) {
			if (StringUtils.isEmpty(pattern)) {
				mgr.pattern = null;
			} else {
				mgr.pattern = pattern;
			}
			return mgr;
		}
	}

	public String getPattern() {
		return pattern;
	}

	/**
	 * 初始化<br>
	 * 1.CORE_POOL_SIZE=5。<br>
	 * 2.MAX_POOL_SIZE=10。<br>
	 * 3.KEEP_ALIVE_TIME=60.<br>
	 * 4.BLOCK_SIZE,队列大小=6.<br>
	 */
	public void initialize() {
		initialize(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, BLOCK_SIZE);
	}

	public void initialize(int corePoolSize, int maxPoolSize, int keepAliveTime,
			int blockSize) {
		if (this.pattern == null)
			return;
		// Values below the floors are raised. For example, initialize(2, 3, 10, 4) ends up as core
		// 5, max 10, keepAlive 30 and queue 7: max 3 is below 5, so it becomes 10, and block 4 is
		// below core 5, so it becomes 5+2.
		if (corePoolSize < CORE_POOL_SIZE)
			corePoolSize = CORE_POOL_SIZE;
		if (maxPoolSize < CORE_POOL_SIZE)
			maxPoolSize = CORE_POOL_SIZE * 2;
		if (keepAliveTime < 30)
			keepAliveTime = 30;
		if (blockSize < corePoolSize)
			blockSize = corePoolSize + 2;
		Map<String, List<Class<AbstractMsgListener>>> msgListeners = loadMsgSub();
		// Without listeners, no pool, connection or subscriber is created, so both run and halt do
		// nothing.
		if (msgListeners == null || msgListeners.size() <= 0)
			return;
		this.queue = new LinkedBlockingQueue<Runnable>(blockSize);
		this.executor = new PausableThreadPoolExecutor(corePoolSize,
				maxPoolSize, keepAliveTime, TimeUnit.SECONDS, this.queue);
		// The connection is held for the whole subscription and is returned only in halt.
		this.jedis = RedisPoolUtils.acquireConnection(RedisPoolUtils.getUserDatabase());
		this.subscriber = new JedisSubscriberImpl(this.executor, msgListeners);
	}

	public void halt() {
		if (this.executor != null) {
			this.executor.pause();
			synchronized (haltLock) {
				// halted is set before unsubscribing, so when psubscribe returns, the loop in run
				// exits instead of subscribing again.
				halted = true;
			}
			// end the psubscribe that run() waits in, and let run() return before the connection goes
			if (subscriber.isSubscribed())
				subscriber.punsubscribe();
			try {
				// If run has not started or has already ended, join returns at once.
				join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			this.executor.shutdownNow();
			RedisPoolUtils.returnConnection(jedis, true);
			subscriber = null;
		}
	}

	public void run() {
		if (this.pattern == null)
			return;
		// Patterns are split on commas with no trimming. For example, "a.*, b.*" gives "a.*" and "
		// b.*", and the second keeps its leading space.
		String[] patterns = pattern.split("[,]");
		int len = patterns.length;
		byte[][] bpatterns = new byte[len][];
		for (int i = 0; i < len; i++) {
			bpatterns[i] = patterns[i].getBytes();
		}
		if (subscriber == null) {
			log.info("there has not subscriber.");
		}
		if (subscriber != null) {
			while (!halted) {
				try {
					// psubscribe blocks this thread until it is unsubscribed or fails. The loop
					// then subscribes again unless halted.
					jedis.psubscribe(subscriber, bpatterns);
				} catch (Exception e) {
					e.printStackTrace();
					log.error(bpatterns, e);
					try {
						// Only a socket failure replaces the connection. Every failure then waits
						// three seconds before retrying.
						if(e.getCause() instanceof SocketException) {
							RedisPoolUtils.returnConnection(jedis, true);
							jedis =  RedisPoolUtils.acquireConnection(RedisPoolUtils.getUserDatabase());
						}
						Thread.sleep(3000);
					} catch (Exception ie) {

					}
				}
			}
		}
	}

	/**
	 * 需要把SQL结果加载为map。 <br>
	 * 
	 * @return
	 */
	public Map<String, List<Class<AbstractMsgListener>>> loadMsgSub() {
		// Walks the rows in channel order and starts a new list each time the channel value
		// changes. Rows whose class cannot be loaded are skipped, and channels left with no
		// classes are removed. Any exception is printed and whatever was loaded so far is
		// returned, so the result is never null.
		Map<String, List<Class<AbstractMsgListener>>> channelMap = new HashMap<String, List<Class<AbstractMsgListener>>>();
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = ConnectorManager.getInstance().getDefaultConnector()
					.getNewConnection();
			pstmt = conn.prepareStatement(SUBSCRIBE_MSG_SQL);
			ResultSet rs = pstmt.executeQuery();
			Class<AbstractMsgListener> clasz;
			String varChanel = null;
			List<Class<AbstractMsgListener>> msgListeners = null;
			String chanel;
			String implClass;
			while (rs.next()) {
				chanel = rs.getString(1);
				if (varChanel == null || !varChanel.equals(chanel)) {
					msgListeners = new ArrayList<Class<AbstractMsgListener>>();
					channelMap.put(chanel, msgListeners);
				}
				varChanel = chanel;
				implClass = rs.getString(2);
				clasz = getClassByString(implClass);
				if (clasz != null) {
					msgListeners.add(clasz);
				}
			}
			rs.close();
			// Removal goes through the iterator, which avoids a ConcurrentModificationException
			// while walking keySet.
			Iterator<String> it = channelMap.keySet().iterator();
			String channel;
			while (it.hasNext()) {
				channel = it.next();
				List<Class<AbstractMsgListener>> list = channelMap.get(channel);
				if (list == null || list.size() == 0) {
					it.remove();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcUtils.closeStatement(pstmt);
			JdbcUtils.closeConnection(conn);
		}
		return channelMap;
	}

	@SuppressWarnings("unchecked")
	private static Class<AbstractMsgListener> getClassByString(String implClass) {
		if (implClass == null)
			return null;
		Class<AbstractMsgListener> clasz = null;
		try {
			clasz = (Class<AbstractMsgListener>) ReflectionUtils.getClasz(implClass);
		} catch (ClassNotFoundException e) {
			log.error(e);
		}
		return clasz;
	}
}
