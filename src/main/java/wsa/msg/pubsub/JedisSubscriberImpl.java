/*
 * Receives pattern-subscription messages from Redis and turns each payload back into a Java
 * object. It then queues one new listener task per registered class on the shared thread pool. The
 * channel name selects the listener classes from the map that MsgSubscriber loads. Unknown
 * channels, empty payloads and payloads that fail to deserialize are logged and dropped. Only
 * onPMessage does any work; the other callbacks are empty, so anything delivered through them is
 * ignored.
 */
package wsa.msg.pubsub;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import redis.clients.jedis.BinaryJedisPubSub;

/**
 * Pub/Sub订阅实现类，负责初始化接受到的消息，并放入到线程池执行
 * 
 */
public class JedisSubscriberImpl extends BinaryJedisPubSub {
	private ThreadPoolExecutor executor;
	private Map<String, List<Class<AbstractMsgListener>>> msgListeners;
	private static final Log log = LogFactory
			.getLog(JedisSubscriberImpl.class);

	public JedisSubscriberImpl(ThreadPoolExecutor executor,
			Map<String, List<Class<AbstractMsgListener>>> msgListeners) {
		this.executor = executor;
		this.msgListeners = msgListeners;
	}

	public void onMessage(byte[] channel, byte[] message) {

	}

	public void onPMessage(byte[] pattern, byte[] channel, byte[] message) {
		// The default charset is used here, which matches the channel.getBytes() call in
		// MsgPublisher.
		String channelStr = new String(channel);
		List<Class<AbstractMsgListener>> listeners = this.msgListeners
				.get(channelStr);
		if (listeners == null) {
			log.error("there has not channel[" + channelStr
					+ "]'s subscribers.");
			return;
		}

		// 需要把byte[] 反序列化为订阅的消息对象
		if (message == null || message.length == 0) {
			log.error("there has not messages of subscriber.");
			return;
		}
		Serializable obj = null;

		BufferedInputStream bis = new BufferedInputStream(
				new ByteArrayInputStream(message));
		try {
			ObjectInputStream ois = new ObjectInputStream(bis) {
				// 只接受消息类型: JDK的值与集合类及本应用wsa包的类，其它类不反序列化
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Strips leading array brackets, an optional 'L' and a trailing ';', so
					// "[Ljava.lang.String;" is checked as "java.lang.String".
					String name = desc.getName().replaceAll("^\\[+L?|;$", "");
					// A one-character result is a primitive array code, such as "I" from "[[I",
					// and passes. Other names must be directly in java.lang or java.math, anywhere
					// under java.util, one of the three java.sql date and time types, or under
					// wsa. For example, java.lang.reflect.Proxy is rejected.
					if (name.length() > 1 && !name.matches("java\\.(lang|math)\\.[^.]+|java\\.util\\..+|java\\.sql\\.(Date|Time|Timestamp)|wsa\\..+"))
						throw new InvalidClassException(name, "not a message class");
					return super.resolveClass(desc);
				}
			};
			obj = (Serializable) ois.readObject();
		} catch (Exception e) {
			log.error("there has messages of subscriber deserialized failed.", e); 
			return;
		}

		Iterator<Class<AbstractMsgListener>> it = listeners.iterator();
		Constructor<AbstractMsgListener> constructor = null;
		while (it.hasNext()) {
			Class<AbstractMsgListener> listenerClass = it.next();

			AbstractMsgListener listenerObj = null;
			try {
				// If a class has no public (String, Serializable) constructor, or is not an
				// AbstractMsgListener, the error is caught below, logged and skipped, and the
				// remaining listeners still run.
				constructor = listenerClass.getConstructor(String.class,Serializable.class);
				// Every listener created for this message receives the same deserialized object.
				listenerObj = (AbstractMsgListener) constructor.newInstance(channelStr,obj);
			} catch (Exception e) {
				log.error("instance " + listenerClass.getName() + " failed.", e);
			}
			if (listenerObj == null)continue;
			executor.execute(listenerObj);
		}
	}

	public void onSubscribe(byte[] channel, int subscribedChannels) {

	}

	public void onUnsubscribe(byte[] channel, int subscribedChannels) {

	}

	public void onPUnsubscribe(byte[] pattern, int subscribedChannels) {

	}

	public void onPSubscribe(byte[] pattern, int subscribedChannels) {

	}
}
