/*
 * Sends Select, Update, Sp and transaction messages to the demo namespace and checks the XML the
 * default handler returns. list, save and update build the request envelopes. all() pulls element
 * texts out of replies for exact comparisons. Tests use the seeded items 1001 to 1003 and rows
 * they insert themselves, and the connection holder is released after every test.
 */
package wsa.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jdbc.ConnectionHolder;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import dao.DAOFactory;
import support.Browser;
import support.Db;
import support.WebApp;

/** Select, Update and Sp messages run by the default GenericBizHandler, as USER1 (type 0) sends them. */
public class GenericBizHandlerTest {
	private static final Browser b = new Browser();

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		b.login("USER1", "user@123");
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	@After
	public void release() {
		ConnectionHolder.removeObjectHolder();
	}

	private static String list(String attrs, String inner) throws Exception {
		// Attributes such as pageSize or summary go straight onto the Select element, so attrs
		// must begin with a space.
		return b.call("demo", "list", "<list xmlns=\"demo\" type=\"Select\"><Select" + attrs + ">" + inner + "</Select></list>")
				.text();
	}

	private static String save(String inner) throws Exception {
		return b.call("demo", "save", inner).text();
	}

	private static String update(String op, String type, String rows) {
		// type goes into the attribute unescaped; insertUpdateAndDelete uses this to add
		// delnbypk="1" after delete.
		return "<" + op + " xmlns=\"demo\" type=\"Update\"><Update type=\"" + type + "\">" + rows + "</Update></" + op + ">";
	}

	private static List<String> all(String xml, String tag) {
		List<String> found = new ArrayList<String>();
		// Only elements without child markup match, and an empty element yields "":
		// all("<a>1</a><a></a>", "a") gives [1, ""].
		Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
		while (m.find())
			found.add(m.group(1));
		return found;
	}

	@Test
	public void selectFiltersOrderAndPaging() throws Exception {
		// The like filter on "100%" keeps each query to the seeded items 1001, 1002 and 1003.
		String seeded = "<ITEM_ID co=\"like\" type=\"string\"><vl>100%</vl></ITEM_ID>";
		// asc="true" sorts descending
		String r = list("", "<query>" + seeded + "<STATUS co=\"in\" type=\"int\"><vls><vl>0</vl><vl>1</vl></vls></STATUS></query>"
				+ "<order><ITEM_ID asc=\"true\"/></order>");
		assertEquals(Arrays.asList("1003", "1002", "1001"), all(r, "ITEM_ID"));
		// a date column keeps its time of day
		Db.update("update demo_item set create_time = timestamp '2024-05-06 07:08:09' where item_id = '1001'");
		r = list("", "<query><ITEM_ID co=\"eq\" type=\"string\"><vl>1001</vl></ITEM_ID></query>");
		assertEquals(Arrays.asList("2024-05-06 07:08:09"), all(r, "CREATE_TIME"));

		r = list("", "<query>" + seeded + "<CREATE_BY co=\"isnull\"/><QTY co=\"ge\" type=\"int\" bkt=\"-1\"><vl>20</vl></QTY>"
				+ "<STATUS co=\"eq\" type=\"int\" lo=\"or\" bkt=\"1\"><vl>0</vl></STATUS></query>");
		assertEquals(Arrays.asList("1002", "1003"), all(r, "ITEM_ID"));

		r = list(" pageSize=\"2\" pageNo=\"2\"", "<query><ITEM_ID co=\"between\" type=\"string\"><vl>1001</vl><vl>1003</vl></ITEM_ID>"
				+ "</query><order><ITEM_ID asc=\"false\"/></order>");
		// asc="false" gives ascending order here. Page 1 holds 1001 and 1002, and page 2 holds
		// 1003, the third of totalSizes 3.
		assertTrue(r, r.contains("<rows pageSize=\"2\" pageNo=\"2\" totalSizes=\"3\">"));
		assertEquals(Arrays.asList("1003"), all(r, "ITEM_ID"));
	}

	@Test
	public void groupKpisAndDictionaryDecoding() throws Exception {
		String r = list(" summary=\"1\"", "<query><ITEM_ID co=\"like\" type=\"string\"><vl>100%</vl></ITEM_ID></query>"
				+ "<group><dimensions><STATUS/></dimensions><kpis><QTY f=\"sum\"/></kpis></group><order><STATUS/></order>");
		// summary="1" adds the grand total as an attribute of rows: QTY 35 is the 5 of status 0
		// plus the 30 of status 1.
		assertTrue(r, r.contains("<rows QTY=\"35\"><row><STATUS>0</STATUS><QTY>5</QTY></row><row><STATUS>1</STATUS><QTY>30</QTY></row></rows>"));

		// a filter on the decoded name becomes an exists() on sys_dict of that dictionary
		r = list("", "<query><STATUS_NAME co=\"eq\" type=\"string\"><vl>Closed</vl></STATUS_NAME></query>"
				+ "<decode><STATUS dict=\"ITEM_STATUS\" name=\"STATUS_NAME\"/></decode>");
		assertEquals(Arrays.asList("1003"), all(r, "ITEM_ID"));
		// The raw STATUS stays in the row next to its decoded name, here 0 beside Closed.
		assertTrue(r, r.contains("<STATUS>0</STATUS><STATUS_NAME>Closed</STATUS_NAME>"));
	}

	@Test
	public void selectFaults() throws Exception {
		String r = b.call("demo", "list", "<nothing xmlns=\"demo\" type=\"Select\"><Select/></nothing>").text();
		assertTrue(r, r.contains("<Reason><Text>The Operation [demo,nothing] is not exist.</Text>"));
		// ROWID paging is Oracle-only: H2 reports the missing ROWID column of the paging SQL
		r = list(" pageSize=\"2\" useROWID=\"1\"", "");
		assertTrue(r, r.contains("<Value>42122</Value>") && r.contains("select rowid rid from (select * from DEMO_ITEM)"));
	}

	@Test
	public void insertUpdateAndDelete() throws Exception {
		String ids = all(save(update("save", "insert", "<row><ITEM_NAME>ins-a</ITEM_NAME><PRICE>3.25</PRICE></row>"
				+ "<row><ITEM_NAME>ins-b</ITEM_NAME><QTY>4</QTY></row>")), "svl").get(0);
		// One save of two rows answers a single svl that holds both new keys, joined by a comma in
		// row order.
		assertTrue(ids, ids.matches("\\d+,\\d+"));
		String id = ids.split(",")[0];
		String query = "<query><ITEM_NAME co=\"like\" type=\"string\"><vl>ins-%</vl></ITEM_NAME></query><order><ITEM_NAME/></order>";
		String r = list("", query);
		assertEquals(Arrays.asList("3.25", ""), all(r, "PRICE"));
		// CREATE_BY is filled in from the logged-in user although neither row sets it, and the
		// second row's PRICE stays empty.
		assertEquals(Arrays.asList("User One", "User One"), all(r, "CREATE_BY"));

		r = save(update("save", "update", "<row><ITEM_ID>" + id + "</ITEM_ID><QTY>9</QTY><PRICE>nvl</PRICE></row>"));
		assertEquals(Arrays.asList("1"), all(r, "svl"));
		// Ordered by ITEM_NAME, ins-a now has QTY 9 and ins-b keeps its 4.
		assertEquals(Arrays.asList("9", "4"), all(list("", query), "QTY"));
		// a blank key is refused instead of updating every row
		r = save(update("save", "update", "<row><ITEM_ID></ITEM_ID><QTY>0</QTY></row>"));
		assertTrue(r, r.contains("<Text>PrimaryKey[ITEM_ID] value is null.</Text>"));

		assertEquals(Arrays.asList("1"), all(save(update("save", "delete", "<row><ITEM_ID>" + id + "</ITEM_ID></row>")), "svl"));
		// With delnbypk the delete matches on ITEM_NAME, a non-key column, instead of ITEM_ID.
		r = save(update("save", "delete\" delnbypk=\"1", "<row><ITEM_NAME>ins-b</ITEM_NAME></row>"));
		assertEquals(Arrays.asList("1"), all(r, "svl"));
		assertEquals(new ArrayList<String>(), all(list("", query), "ITEM_ID"));
	}

	@Test
	public void transactionPassesOutParamAndRollsBack() throws Exception {
		// String.format fills in the item name and the order row. The ITEM_ID returned by save
		// reaches saveOrder through the ref of its inParam.
		String chain = "<Transation attrs=\"PROPAGATION_REQUIRED\">"
				+ "<save xmlns=\"demo\" type=\"Update\"><Update type=\"insert\"><row><ITEM_NAME>%s</ITEM_NAME></row></Update>"
				+ "<outParam><ITEM_ID/></outParam></save>"
				+ "<saveOrder xmlns=\"demo\" type=\"Update\"><inParam><ITEM_ID ref=\"ITEM_ID\"/></inParam>"
				+ "<Update type=\"insert\"><row>%s</row></Update></saveOrder></Transation>";
		String r = save(String.format(chain, "chained", "<AMOUNT>2</AMOUNT>"));
		List<String> keys = all(r, "svl");
		// The first svl is the item key, and the second is a 36-character order key of hex digits
		// and hyphens.
		assertTrue(r, keys.size() == 2 && keys.get(1).matches("[0-9a-f-]{36}"));
		assertEquals(keys.get(0), DAOFactory.createDAO().get("DEMO_ORDER", keys.get(1)).get("ITEM_ID"));

		r = save(String.format(chain, "rolled-back", "<ORDER_ID/>"));
		// The order row has no AMOUNT, so saveOrder fails. The item inserted earlier in the same
		// transaction must then be missing from the unfiltered list.
		assertTrue(r, r.contains("<Text>Row[0][AMOUNT] value is null.</Text>"));
		assertFalse(list("", "").contains("rolled-back"));
	}

	@Test
	public void storedProcedureAnswersTheUsersRowAndMenus() throws Exception {
		// P_USER_ID 2 is USER1's id, and each rs out parameter comes back as its own rows block.
		String r = b.call("demo", "userinfo", "<userinfo xmlns=\"demo\" type=\"Sp\"><Sp><inParam><P_USER_ID type=\"string\">2</P_USER_ID>"
				+ "</inParam><outParam><P_USER type=\"rs\"/><P_MENUS type=\"rs\"/></outParam></Sp></userinfo>").text();
		assertTrue(r, r.contains("<P_USER><rows><row><USER_ID>2</USER_ID><USER_CODE>USER1</USER_CODE>"));
		assertTrue(r, r.contains("<P_MENUS><rows><row><PARENT_ID></PARENT_ID><MENU_ID>1</MENU_ID><NAMESPACE></NAMESPACE><MENU_NAME>Demo</MENU_NAME>"
				+ "<MODAL></MODAL><URL></URL><AUTHOR></AUTHOR></row><row><PARENT_ID>1</PARENT_ID><MENU_ID>2</MENU_ID><NAMESPACE>demo</NAMESPACE>"
				+ "<MENU_NAME>Demo items</MENU_NAME><MODAL></MODAL><URL>demo/index.html</URL><AUTHOR></AUTHOR></row></rows></P_MENUS>"));
	}
}
