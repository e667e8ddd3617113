/*
 * Calls framework operations as ADMIN in three forms: XML messages through Browser.call, and JSON
 * or plain-text requests through Browser.typed, whose reply format follows its second argument.
 * The tests cover custom SQL operations, dictionary codes, business-number generation, form
 * models, optimistic locks, and error replies in each format.
 */
package wsa.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import support.Browser;
import support.WebApp;

/** The framework handlers named by ws_operation rows, in XML, JSON and plain-text requests. */
public class HandlersTest {
	private static final Browser b = new Browser();

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		b.login("ADMIN", "admin@123");
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	private static String params(String op, String p) throws Exception {
		// Parameters go inside a w element of a params-type message in the frameworks namespace.
		return b.call("frameworks", op, "<" + op + " xmlns=\"frameworks\" type=\"params\"><w>" + p + "</w></" + op + ">").text();
	}

	@Test
	public void customSqlRunsTheOperationSql() throws Exception {
		// The int parameter selects a status: 1 counts two of the items and 0 counts one.
		String count = "<count xmlns=\"demo\" type=\"Sql\"><Sql>%s<params><p type=\"int\" value=\"%d\"/></params></Sql></count>";
		String r = b.call("demo", "count", String.format(count, "", 1)).text();
		assertTrue(r, r.contains("<countResponse xmlns=\"demo\"><svl>2</svl></countResponse>"));
		// the client's SQL is not run (wsa.comand_sql_supported is off): still the count of status 0
		r = b.call("demo", "count", String.format(count, "<vl>delete from demo_item</vl>", 0)).text();
		assertTrue(r, r.contains("<svl>1</svl>"));
	}

	@Test
	public void codesAndBusinessNumbers() throws Exception {
		String r = params("listCodes", "<p name=\"dictId\">ITEM_STATUS</p>");
		assertTrue(r, r.contains("<rows code=\"ITEM_STATUS\"><row><ID>1</ID><NAME>Open</NAME><ENABLE>1</ENABLE></row>"
				+ "<row><ID>0</ID><NAME>Closed</NAME><ENABLE>1</ENABLE></row></rows>"));
		r = params("generateCode", "<p name=\"1\">N&lt;$Dyyyy&gt;&lt;$STDEMO_ITEM*FITEM_ID*L3&gt;</p>");
		// The expected number is N, then the current four-digit year, then a three-digit sequence
		// starting at 001.
		assertTrue(r, r.contains("<svl>N" + new SimpleDateFormat("yyyy").format(new Date()) + "001</svl>"));
	}

	@Test
	public void jsonAndTextRequestsAndTheirFaults() throws Exception {
		Browser.Response r = b.typed("/services/frameworks/getFormModel?_dicts=ITEM_STATUS&ITEM_ID=1002", "json",
				"application/json", "{}");
		JSONObject model = JSON.parseObject(r.text());
		assertEquals("beta", model.getJSONObject("data").getString("ITEM_NAME"));
		// CURRENT_USER_ID is added to the row data; it is 1, ADMIN's user id.
		assertEquals("1", model.getJSONObject("data").getString("CURRENT_USER_ID"));
		assertEquals("Open", model.getJSONObject("dicts").getJSONArray("ITEM_STATUS").getJSONObject(0).getString("NAME"));

		String lock = "/services/frameworks/getOptimisticLock?table_name=DEMO_ORDER&pkid=O1";
		assertEquals("4", b.typed(lock, "text", null, null).text());
		// The same lock value comes back bare as text and as a quoted string as JSON.
		assertEquals("\"4\"", b.typed(lock, "json", null, null).text());

		lock = "/services/frameworks/getOptimisticLock?pkid=O1";
		// Without table_name, the JSON form is an object with success false. The text form starts
		// with ";", the message, then the namespace and operation.
		assertEquals("{\"success\":false,\"code\":\"\",\"message\":\"表名不能为空。\"}", b.typed(lock, "json", null, null).text());
		String text = b.typed(lock, "text", null, null).text();
		assertTrue(text, text.startsWith(";表名不能为空。;ns-->frameworks;op-->getOptimisticLock. "));

		// a parameter named after a fixed attribute leaves the attribute as it is
		text = b.typed("/services/filestore/getFile?HTTP_REQUEST=x", "text", null, null).text();
		assertTrue(text, text.startsWith(";getFile:refer--->null;"));
	}

	@Test
	public void optimisticLockFollowsAnUpdate() throws Exception {
		String save = "<saveOrder xmlns=\"demo\" type=\"Update\"><Update type=\"%s\"><row>%s<OPTIMISTIC_LOCK>%d</OPTIMISTIC_LOCK></row></Update></saveOrder>";
		String r = b.call("demo", "saveOrder", String.format(save, "insert", "<ITEM_ID>1001</ITEM_ID><AMOUNT>1</AMOUNT>", 1)).text();
		// (?s) lets .* run across line breaks, so the whole reply reduces to the svl text, which
		// is the new order key.
		String id = r.replaceAll("(?s).*<svl>(.*)</svl>.*", "$1");
		String lock = "/services/frameworks/getOptimisticLock?table_name=DEMO_ORDER&pkid=" + id;
		assertEquals("1", b.typed(lock, "text", null, null).text());
		r = b.call("demo", "saveOrder", String.format(save, "update", "<ORDER_ID>" + id + "</ORDER_ID>", 2)).text();
		assertTrue(r, r.contains("<svl>1</svl>"));
		// The update carried OPTIMISTIC_LOCK 2, and the lock read back follows it from 1 to 2.
		assertEquals("2", b.typed(lock, "text", null, null).text());
	}
}
