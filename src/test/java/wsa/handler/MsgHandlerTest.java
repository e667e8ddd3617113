/*
 * Follows internal messages from sending to history: ADMIN calls the msg operations, and USER1
 * sees the effect through checkUserMsg and the main page. Messages are found again by topic in
 * ws_current_msg. Later steps depend on earlier ones, since the same messages are handled, viewed,
 * closed and finished in turn. Callback records the status changes of the one message that names
 * it, for comparison at the end.
 */
package wsa.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import support.Browser;
import support.Db;
import support.WebApp;
import wsa.msg.MsgCallback;

/** Internal messages through the msg operations of MsgHandler: ADMIN sends, USER1 receives. */
public class MsgHandlerTest {
	private static final Browser admin = new Browser(), user1 = new Browser();

	/** Named in a message's callback_class: records "msg_id:status" for each change. */
	public static class Callback implements MsgCallback {
		/**
		 * The list is static, so every instance adds to the one list the test reads.
		 */
		static final List<String> calls = new CopyOnWriteArrayList<String>();

		@Override
		public void callback(Map<String, Object> params) {
			calls.add(params.get(MSG_ID) + ":" + params.get(MSG_STATUS));
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		admin.login("ADMIN", "admin@123");
		user1.login("USER1", "user@123");
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	private static String row(String topic, int type, String more) {
		// Every message goes from user 1 to user 2; more adds optional elements such as entryId or
		// callbackClass.
		return "<row><topic>" + topic + "</topic><msgType>" + type + "</msgType><priority>1</priority><msgText>text of " + topic
				+ "</msgText><sendId>1</sendId><receiveId>2</receiveId>" + more + "</row>";
	}

	private static String params(String op, String... values) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String v : values)
			sb.append("<p name=\"p\">").append(v).append("</p>");
		return admin.call("msg", op, "<" + op + " xmlns=\"msg\" type=\"params\"><w>" + sb + "</w></" + op + ">").text();
	}

	private static String id(String topic) throws Exception {
		return Db.value("select msg_id from ws_current_msg where topic = ?", topic);
	}

	private static JSONObject check() throws Exception {
		return JSON.parseObject(user1.typed("/services/msg/checkUserMsg", "json", null, null).text());
	}

	@Test
	public void messagesFromSendingToHistory() throws Exception {
		String r = admin.call("msg", "sendMsg", "<sendMsg xmlns=\"msg\">" + row("Notice", 0, "") + row("Task A", 1, "<entryId>E1</entryId>"
				+ "<callbackClass>" + Callback.class.getName() + "</callbackClass>") + row("Task B", 1, "<entryId>E1</entryId>")
				+ row("Warning", 2, "") + "</sendMsg>").text();
		assertTrue(r, r.contains("<sendMsgResponse xmlns=\"msg\"><svl>1</svl>"));
		JSONObject counts = check();
		// Types 0, 1 and 2 count as normal, task and warning: one Notice, Task A plus Task B, one
		// Warning, and no workflow messages.
		assertEquals("1 2 1 0", counts.get("normal_msg") + " " + counts.get("task_msg") + " " + counts.get("warn_msg") + " " + counts.get("workflow_msg"));
		String main = user1.get("/main").text();
		assertTrue(main, main.contains("<pre id=\"messages\">General: 1, tasks: 2, warnings: 1, workflow: 0</pre>"));

		assertEquals("1", admin.typed("/services/msg/sendInstantMsg", "text", "application/x-www-form-urlencoded",
				"userCodes=USER1;TYPE2&msgContent=Lunch").text());
		admin.typed("/services/msg/sendInstantMsg", "text", "application/x-www-form-urlencoded", "userCodes=USER1&msgContent=Meeting");
		String instant = check().getString("inst_msg"); // both, the second after the first
		assertTrue(instant, instant.startsWith("Lunch\n发信人：Administrator     发信日期：") && instant.contains("Meeting\n发信人："));
		assertEquals("", check().getString("inst_msg")); // shown once

		// Task A and Task B both carry entry E1.
		assertTrue(params("hasMsg", "E1").contains("<svl>2</svl>"));
		String taskA = id("Task A");
		assertTrue(params("handleTask", taskA).contains("<svl>1</svl>"));
		// handleTask sets the task to underway and stamps its receive time.
		assertEquals("underway", Db.value("select status from ws_current_msg where msg_id = ? and receive_time is not null", taskA));

		String notice = id("Notice"), warning = id("Warning");
		assertTrue(params("viewMsg", notice).contains("<svl>1</svl>"));
		// closeTask stores its reason as the message text, which is why Warning reaches the
		// history as Noted.
		assertTrue(params("closeTask", warning, "Noted").contains("<svl>1</svl>"));
		// finishing by entry id archives its first message and deletes every message of the entry
		assertTrue(params("finishTask", "E1", "0", "").contains("<svl>2</svl>"));
		assertEquals("Notice:finished:text of Notice,Task A:finished:text of Task A,Warning:closed:Noted",
				Db.value("select listagg(topic || ':' || status || ':' || msg_text, ',') within group (order by msg_id) from ws_history_msg"));
		assertEquals("0", Db.value("select count(*) from ws_current_msg"));
		// Only Task A names Callback, so it is called twice: once on underway and once on
		// finished.
		assertEquals("[" + taskA + ":underway, " + taskA + ":finished]", Callback.calls.toString());

		admin.call("msg", "sendMsg", "<sendMsg xmlns=\"msg\">" + row("Passed on", 1, "") + "</sendMsg>");
		// the recipients are split by the Oracle table function table(split(?)), which H2 can't parse
		r = params("transmitMsg", id("Passed on"), "1,2", "");
		assertTrue(r, r.contains("<Fault>") && r.contains("from ws_current_msg a, table(split(?)) b where a.msg_id = ?"));
	}
}
