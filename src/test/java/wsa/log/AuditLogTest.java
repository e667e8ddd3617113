/*
 * Checks that audit events reach sys_log through the default JDBC writer: a login, a service call,
 * a logoff and a directly appended job event each become a row, read back by polling. Rows are
 * compared as "logid memo" strings. The buffer test reaches the manager's private buffer by
 * reflection and holds its lock, so events pile up without being written. It then shrinks the
 * buffer to show what is kept when it is full, and restores the default size afterwards.
 */
package wsa.log;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jdbc.JdbcUtils;
import support.Browser;
import support.WebApp;
import wsa.connector.ConnectorManager;

/** The audit log with the default JDBC writer: events become sys_log rows. */
public class AuditLogTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	/** The logid and memo of the sys_log rows whose logid starts with prefix (null: logid null), waiting for n of them. */
	static List<String> rows(String prefix, int n) throws Exception {
		List<String> rows = new ArrayList<String>();
		// Up to 100 passes with a 50 ms sleep after each, about 5 s in all. It stops as soon as at
		// least n rows are seen, so a slow dispatcher only delays the test.
		for (int i = 0; i < 100 && rows.size() < n; i++, Thread.sleep(50)) {
			// Each pass keeps only its own query result, so rows from earlier passes are not
			// counted twice.
			rows.clear();
			Connection c = ConnectorManager.getInstance().getDefaultConnector().getNewConnection();
			try {
				// LIKE cannot match a null logid, so a null prefix needs its own "is null" query.
				// Ordering by id keeps rows in insertion order, which makes the expected lists
				// order-sensitive.
				PreparedStatement ps = c.prepareStatement(prefix == null ? "select logid, memo from sys_log where logid is null order by id"
						: "select logid, memo from sys_log where logid like ? order by id");
				if (prefix != null)
					ps.setString(1, prefix + "%");
				for (ResultSet rs = ps.executeQuery(); rs.next();)
					rows.add(rs.getString(1) + " " + rs.getString(2));
			} finally {
				// The connection is closed on every pass, even when the query throws.
				JdbcUtils.closeConnection(c);
			}
		}
		return rows;
	}

	/**
	 * Builds an event whose log info carries only an IP, so its memo shows 10.0.0.1.
	 */
	static LogEvent event(String user, EventType type) {
		LogEvent e = new LogEvent();
		e.setUserName(user);
		e.setEventType(type);
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("IP", "10.0.0.1");
		e.setLogInfo(info);
		return e;
	}

	@Test
	public void loginServiceCallLogoffAndJobGoToSysLog() throws Exception {
		Browser b = new Browser();
		b.login("user1", "user@123");
		b.call("demo", "list", "<list xmlns=\"demo\" type=\"Select\"><Select/></list>");
		b.get("/pub/j_security_checkoff");
		// a job event as BaseTask builds it: the class name as user, no IP
		LogEvent job = new LogEvent();
		job.setUserName("wsa.mail.MailJob");
		job.setEventType(EventType.JOB);
		// The info has no IP key, so the memo is expected to end in null.
		job.setLogInfo(new HashMap<String, Object>(Collections.singletonMap("SUCCESS", (Object) 1)));
		AuditLogManager.getInstance().appendLog(job);
		// The login is expected under the upper-cased name, and another row under the display name
		// "User One", both from the local address.
		assertEquals(Arrays.asList("USER1 IP地址：127.0.0.1"), rows("USER1", 1));
		assertEquals(Arrays.asList("User One IP地址：127.0.0.1"), rows("User One", 1));
		assertEquals(Arrays.asList("null IP地址：null"), rows(null, 1));
		assertEquals(Arrays.asList("wsa.mail.MailJob IP地址：null"), rows("wsa.mail.MailJob", 1));
	}

	@Test
	public void fullBufferDropsNewEventsButAnErrorReplacesTheOldest() throws Exception {
		AuditLogManager mgr = AuditLogManager.getInstance();
		// bf is private. Holding its monitor below keeps the dispatcher from taking events while
		// the buffer is filled.
		Field f = AuditLogManager.class.getDeclaredField("bf");
		f.setAccessible(true);
		Object bf = f.get(mgr);
		synchronized (bf) { // the dispatcher can't take events meanwhile
			mgr.setBufferSize(2);
			// With size 2, full-1 and full-2 fill the buffer and full-3 is dropped. full-4 is an
			// ERROR, so it pushes out the oldest, full-1, which leaves full-2 and full-4 and a
			// count of 2.
			mgr.appendLog(event("full-1", EventType.VISIT));
			mgr.appendLog(event("full-2", EventType.VISIT));
			mgr.appendLog(event("full-3", EventType.VISIT));
			mgr.appendLog(event("full-4", EventType.ERROR));
			assertEquals(2, mgr.getFIFOCount());
		}
		// The lock is released by now, so the two kept events are written in buffer order.
		assertEquals(Arrays.asList("full-2 IP地址：10.0.0.1", "full-4 IP地址：10.0.0.1"), rows("full-", 2));
		mgr.setBufferSize(AuditLogManager.DEFAULT_BUFFER_SIZE);
	}

	@Test
	public void aFailedWriteLosesOnlyItsEvent() throws Exception {
		char[] longName = new char[200]; // longer than sys_log.logid
		Arrays.fill(longName, 'X');
		// The 200-character name does not fit the logid column, so writing this login's row fails.
		new Browser().login(new String(longName), "nothing");
		// This login comes after the failed write and is still expected as a row.
		new Browser().login("admin", "admin@123");
		assertEquals(Arrays.asList("ADMIN IP地址：127.0.0.1"), rows("ADMIN", 1));
		assertEquals(Collections.emptyList(), rows("XXX", 0));
	}
}
