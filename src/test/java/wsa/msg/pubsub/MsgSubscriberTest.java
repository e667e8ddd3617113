/*
 * Registers RecordingListener for test.channel in ws_msg_sub before the app starts, then publishes
 * to it. A String is expected to reach the listener, while a File reaches no listener. After the
 * app stops, every non-daemon thread other than the test's own must finish within 5 s.
 */
package wsa.msg.pubsub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.concurrent.TimeUnit;

import message.Messages;

import org.junit.Test;

import support.Config;
import support.WebApp;

public class MsgSubscriberTest {

	@Test
	public void publishedMessageReachesTheRegisteredListenerAndTheSubscriberStopsWithTheApp() throws Exception {
		Config.set("wsa.properties", "pubsub.enable", "true");
		// The row is written over plain JDBC before the app starts, so it is there when the
		// subscriber reads its listeners.
		Connection conn = DriverManager.getConnection(Messages.loadProperties("oracle.properties").getProperty("driver-url"), "sa", "");
		PreparedStatement ps = conn.prepareStatement("insert into ws_msg_sub(channel, impl_class) values (?, ?)");
		ps.setString(1, "test.channel");
		ps.setString(2, RecordingListener.class.getName());
		ps.executeUpdate();
		conn.close();
		WebApp.start();

		int subscribers = 0;
		// publish returns the subscriber count. It is retried every 100 ms, up to 50 times, until
		// the subscription is in place.
		for (int i = 0; i < 50 && subscribers == 0; i++, Thread.sleep(100))
			subscribers = MsgPublisher.publish("test.channel", "hello");
		assertEquals(1, subscribers);
		assertEquals("test.channel:hello", RecordingListener.received.poll(5, TimeUnit.SECONDS));
		// an object of a class outside the message types reaches no listener
		MsgPublisher.publish("test.channel", new File("notes.txt"));
		MsgPublisher.publish("test.channel", "hello again");
		// Getting "hello again" next shows that the File queued nothing ahead of it.
		assertEquals("test.channel:hello again", RecordingListener.received.poll(5, TimeUnit.SECONDS));

		WebApp.stop();
		// nothing the app started keeps the JVM alive
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t != Thread.currentThread() && !t.isDaemon()) {
				// Each remaining thread gets up to 5 s to end before it is reported by name.
				t.join(5000);
				assertFalse(t.getName(), t.isAlive());
			}
	}
}
