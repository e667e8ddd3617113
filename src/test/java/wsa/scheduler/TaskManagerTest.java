package wsa.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import message.Messages;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import support.WebApp;
import wsa.connector.ConnectorManager;

/**
 * The scheduler as StartupListener starts it with task.schedule=true (group "default" of
 * wsa.properties, no start-up delay), with test tasks added to ws_task before the start and the
 * 30 s poll shortened to 1 s so that a few polls fit in the test.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TaskManagerTest {
	/** Runs per task name, and the start time of the last run. */
	static final Map<String, AtomicInteger> RUNS = new ConcurrentHashMap<String, AtomicInteger>();
	static final Map<String, Long> STARTED = new ConcurrentHashMap<String, Long>();

	public static class Count extends BaseTask {
		@Override
		public void execute() {
			STARTED.put(getTaskName(), getStartTime());
			RUNS.computeIfAbsent(getTaskName(), k -> new AtomicInteger()).incrementAndGet();
		}
	}

	private static final String COUNT = Count.class.getName();
	private static long dueAt;
	private static final long Y2099 = java.sql.Timestamp.valueOf("2099-01-01 03:00:00").getTime();

	@BeforeClass
	public static void start() throws Exception {
		// TaskProperties reads these when StartupListener first uses it.
		Properties p = Messages.getInstance().getProperties();
		p.setProperty("task.schedule", "true");
		p.setProperty("task.delay", "0");
		Field spin = TaskManager.class.getDeclaredField("spinInterval");
		spin.setAccessible(true);
		spin.setLong(TaskManager.getInstance(), 1000L);
		long now = System.currentTimeMillis();
		try (Connection c = DriverManager.getConnection(Messages.getInstance().getProperty("oracle.properties", "driver-url"), "sa", "")) {
			PreparedStatement ps = c.prepareStatement("insert into ws_task(task_name, class_name, task_type, repeat_interval, cron_expression, group_id)"
					+ " values (?, ?, ?, ?, ?, 'default')");
			Object[][] tasks = { { "T_INTERVAL", "INTERVAL", 2, null }, { "T_ONCE", "ONCE", null, null },
					{ "T_CRON_NEW", "CRON", null, "0 0 3 1 1 ? 2099" }, { "T_CRON_DUE", "CRON", null, "0 0 3 1 1 ? 2099" },
					{ "T_CRON_BAD", "CRON", null, "not a cron" }, { "T_ONCE_RUN", "ONCE", null, null }, { "T_ONCE_LATER", "ONCE", null, null } };
			for (Object[] t : tasks) {
				ps.setString(1, (String) t[0]);
				ps.setString(2, COUNT);
				ps.setString(3, (String) t[1]);
				ps.setObject(4, t[2]);
				ps.setObject(5, t[3]);
				ps.executeUpdate();
			}
			// T_CRON_DUE's stored next time is 5 s away: within the scheduler's 29 s tolerance.
			ps = c.prepareStatement("insert into ws_task_instance(instance_id, task_name, next_time, start_time) values (100, 'T_CRON_DUE', ?, ?)");
			dueAt = now + 5000;
			ps.setLong(1, dueAt);
			ps.setLong(2, now - 1000);
			ps.executeUpdate();
			// A once task that has run (prev_time set), and one that starts in 2099.
			ps = c.prepareStatement("insert into ws_task_instance(instance_id, task_name, prev_time, start_time) values (?, ?, ?, ?)");
			for (Object[] t : new Object[][] { { 101, "T_ONCE_RUN", now - 60000, now - 120000 }, { 102, "T_ONCE_LATER", null, Y2099 } }) {
				for (int i = 0; i < 4; i++)
					ps.setObject(i + 1, t[i]);
				ps.executeUpdate();
			}
			ps = c.prepareStatement("insert into wml_mail_queue(pkid, send_by, topic, msg_text, recv_by, priority) values (1, '1', 'Hi', 'text', '2', 1)");
			ps.executeUpdate();
		}
		WebApp.start();
		Thread.sleep(4000);
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	/** next_time, prev_time, exec_host, total_time of a task's instance row. */
	private static Object[] instance(String task) throws Exception {
		try (Connection c = ConnectorManager.getInstance().getDefaultConnector().getNewConnection()) {
			PreparedStatement ps = c.prepareStatement("select next_time, prev_time, exec_host, total_time from ws_task_instance where task_name = ?");
			ps.setString(1, task);
			ResultSet rs = ps.executeQuery();
			assertTrue(task, rs.next());
			return new Object[] { rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getInt(4) };
		}
	}

	private static int runs(String task) {
		AtomicInteger n = RUNS.get(task);
		return n == null ? 0 : n.get();
	}

	@Test
	public void a_intervalCronAndOnceTasksRunAtTheirTimes() throws Exception {
		// INTERVAL: runs at the first poll, then every 2 minutes from then.
		assertEquals(1, runs("T_INTERVAL"));
		long started = STARTED.get("T_INTERVAL");
		Object[] row = instance("T_INTERVAL");
		assertEquals(started + 2 * 60000L, row[0]);
		assertEquals(started, row[1]);
		assertNotNull(row[2]);
		assertEquals(1, row[3]);
		// ONCE: once, recorded as run; not again once recorded, and not before its start time.
		assertEquals(1, runs("T_ONCE"));
		row = instance("T_ONCE");
		assertEquals(STARTED.get("T_ONCE"), row[1]);
		assertEquals(1, row[3]);
		assertEquals(0, runs("T_ONCE_RUN"));
		assertEquals(0, runs("T_ONCE_LATER"));
		// CRON, new instance: waits for the expression's next time instead of running at once.
		assertEquals(0, runs("T_CRON_NEW"));
		assertEquals(Y2099, instance("T_CRON_NEW")[0]);
		// CRON, due: runs, and its next time comes from the expression.
		assertEquals(1, runs("T_CRON_DUE"));
		row = instance("T_CRON_DUE");
		assertEquals(Y2099, row[0]);
		assertEquals(Math.max(dueAt, STARTED.get("T_CRON_DUE")), row[1]);
		assertEquals(1, row[3]);
		// An expression that does not parse never fires (it used to fire in a busy loop).
		assertEquals(0, runs("T_CRON_BAD"));
	}

	@Test
	public void b_mailJobAndUserCleanTaskRunWithTheirJobEvents() throws Exception {
		Object[] mail = instance("MailJob");
		assertEquals((Long) mail[1] + 60000L, mail[0]);
		assertEquals(1, mail[3]);
		Object[] clean = instance("UserCleanTask");
		assertEquals((Long) clean[1] + 30 * 60000L, clean[0]);
		assertEquals(1, clean[3]);
		try (Connection c = ConnectorManager.getInstance().getDefaultConnector().getNewConnection()) {
			// The queued mail could not be sent (no mail account): it stays, with priority 9.
			ResultSet rs = c.createStatement().executeQuery("select priority from wml_mail_queue where pkid = 1");
			assertTrue(rs.next());
			assertEquals(9, rs.getInt(1));
			rs = c.createStatement().executeQuery("select count(*) from sys_log where logid in ('wsa.mail.MailJob', 'wsa.security.UserCleanTask')");
			rs.next();
			assertEquals(2, rs.getInt(1));
		}
	}

	@Test
	public void c_stopsCleanlyWhileScheduling() throws Exception {
		Thread loop = null;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if ("TaskManager".equals(t.getName()))
				loop = t;
		}
		assertNotNull(loop);
		WebApp.stop();
		assertTrue(TaskManager.getInstance().isHalted());
		loop.join(3000);
		assertFalse(loop.isAlive());
	}
}
