/*
 * Runs the wfdef definition services as admin through the running web app. The tests create,
 * update, list and delete a definition, save a designed flow and read it back, create a new
 * version and then drop it, and export the seed flow as GPD XML to import it under another number.
 * save and list wrap one row or one query in the Update and Select envelopes the services expect.
 * DESIGN is a four-node template that takes a flow number and the Base64 skip condition. Results
 * are checked in the replies and directly in the wfl tables through Wf.q.
 */
package wsa.wf.def;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static wsa.wf.Wf.call;
import static wsa.wf.Wf.q;
import static wsa.wf.Wf.tag;

import java.sql.Connection;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import support.Browser;
import support.WebApp;
import wsa.connector.ConnectorManager;
import wsa.wf.Wf;

/** The definition jobs (namespace wfdef) as the administrator runs them through the web app. */
public class WfDefHandlerTest {
	static Browser admin;

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		admin = Wf.login("admin", "admin@123");
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	/**
	 * type is insert, update or delete, and row holds column elements; returns the raw reply text.
	 */
	static String save(String type, String row) throws Exception {
		return admin.call("wfdef", "saveWfDef", "<saveWfDef xmlns=\"wfdef\" type=\"Update\"><Update type=\"" + type + "\"><row>" + row
				+ "</row></Update></saveWfDef>").text();
	}

	/**
	 * An empty query lists every definition.
	 */
	static String list(String query) throws Exception {
		return admin.call("wfdef", "listWfDef", "<listWfDef xmlns=\"wfdef\" type=\"Select\"><Select><query>" + query
				+ "</query></Select></listWfDef>").text();
	}

	/**
	 * Node ids a to d and path ids p to r are the designer's own; the server assigns the stored
	 * ids. Node c names node b in assign_ids, and the save resolves that to b's stored id in
	 * wfl_handler.
	 */
	static final String DESIGN = "<saveWfDesign xmlns=\"wfdef\" type=\"design\"><wf-def no=\"%s\"><nodes>"
			+ "<node id=\"a\" name=\"Start\" type=\"1\" x=\"1\" y=\"1\" form_id=\"1\"/>"
			+ "<node id=\"b\" name=\"Approve\" type=\"2\" x=\"1\" y=\"2\" form_id=\"1\" obj_type=\"1\" assign_ids=\"2\" back=\"1\" state_value=\"1\">"
			+ "<perm><TITLE state=\"1\"/></perm><databind><AUDIT_BY binding=\"1\"/></databind></node>"
			+ "<node id=\"c\" name=\"Check\" type=\"2\" x=\"1\" y=\"3\" obj_type=\"4\" assign_ids=\"b\" submit_mode=\"2\" sub_mode=\"2\" force_back=\"0\" force_repeal=\"1\"/>"
			+ "<node id=\"d\" name=\"End\" type=\"9\" x=\"1\" y=\"4\"/></nodes><paths>"
			+ "<path id=\"p\" name=\"go\" from=\"a\" to=\"b\" points=\"0,0\"/>"
			+ "<path id=\"q\" name=\"check\" from=\"b\" to=\"c\" points=\"0,1\" skip=\"1\"><skip skip_name=\"small\" dest_id=\"d\">"
			+ "<vl sql_text=\"%s\" cn_text=\"金额 小于 100\"/></skip></path>"
			+ "<path id=\"r\" name=\"end\" from=\"c\" to=\"d\" points=\"0,2\"/></paths></wf-def></saveWfDesign>";

	/** The designer sends the skip condition Base64-encoded. */
	static final String SKIP_SQL = Base64.getEncoder().encodeToString(" AMOUNT < 100".getBytes());

	@Test
	public void listCreateUpdateDelete() throws Exception {
		// An insert answers with the new WF_NO.
		assertEquals("T1", tag(save("insert", "<WF_NO>T1</WF_NO><WF_NAME>Trial</WF_NAME><TABLE_NAME>WF_DEMO_DOC</TABLE_NAME>"), "svl"));
		save("update", "<WF_NO>T1</WF_NO><WF_NAME>Trial two</WF_NAME>");
		String r = list("<WF_NAME co=\"like\" type=\"string\"><vl>Trial%</vl></WF_NAME>");
		assertTrue(r, r.contains("<WF_NO>T1</WF_NO><WF_NAME>Trial two</WF_NAME><TABLE_NAME>WF_DEMO_DOC</TABLE_NAME>"));
		// A new definition is its own base version: WF_GENNO equals WF_NO, IS_NEW 1, VER_NO 1.
		assertTrue(r, r.contains("<WF_GENNO>T1</WF_GENNO><IS_NEW>1</IS_NEW><VER_NO>1</VER_NO>"));
		admin.call("wfdef", "saveWfDesign", String.format(DESIGN, "T1", SKIP_SQL));
		// Counts skip rows across all flows, so the check after the delete expects exactly the one
		// skip row from DESIGN to be gone.
		int skips = Integer.parseInt(q("select count(*) from wfl_path_skip"));
		// the base version goes with its version row, nodes, paths and what hangs on them
		assertEquals("1", tag(save("delete", "<WF_NO>T1</WF_NO><WF_GENNO>T1</WF_GENNO>"), "svl"));
		assertEquals("<rows></rows>", tag(list("<WF_NAME co=\"like\" type=\"string\"><vl>Trial%</vl></WF_NAME>"), "listWfDefResponse"));
		assertEquals("0,0," + (skips - 1), q("select (select count(*) from wfl_def_ver where wf_no = 'T1'), (select count(*) from wfl_node"
				+ " where wf_no = 'T1'), count(*) from wfl_path_skip"));
	}

	@Test
	public void saveAndLoadTheDesign() throws Exception {
		save("insert", "<WF_NO>T2</WF_NO><WF_NAME>Design</WF_NAME><TABLE_NAME>WF_DEMO_DOC</TABLE_NAME>");
				assertEquals("1", tag(admin.call("wfdef", "saveWfDesign", String.format(DESIGN, "T2", SKIP_SQL)).text(), "svl"));
		// Stored node ids in node_seq order: n[0] Start, n[1] Approve, n[2] Check, n[3] End.
		String ids = q("select node_id from wfl_node where wf_no = 'T2' order by node_seq").replace(';', ',');
		String[] n = ids.split(",");
		// The decoded condition is stored as a complete count query over the definition's table.
		assertEquals("select count(*) from WF_DEMO_DOC where AMOUNT < 100", q("select sql_expr from wfl_path_skip where dest_id = ?", n[3]));
		// Check's handler row holds Approve's stored node id, resolved from assign_ids "b".
		assertEquals(n[2] + "," + n[1], q("select node_id, user_id from wfl_handler where node_id = ?", n[2]));

		String r = Wf.call(admin, "wfdef", "getWfData", "T2");
		assertTrue(r, r.contains("<node id=\"" + n[1] + "\" name=\"Approve\" type=\"2\" form_id=\"1\""));
		// assign_names is filled in from the user table on load.
		assertTrue(r, r.contains("assign_ids=\"2\" assign_names=\"User One\"><perm><TITLE state=\"1\"></TITLE></perm><databind><AUDIT_BY binding=\"1\">"));
		assertTrue(r, r.contains("submit_mode=\"2\" sub_mode=\"2\" force_back=\"0\" force_repeal=\"1\""));
		// Loaded back, cn_text has a leading space and the condition sits in CDATA, no longer
		// Base64.
		assertTrue(r, r.contains("<skip skip_name=\"small\" dest_id=\"" + n[3] + "\"><vl cn_text=\" 金额 小于 100\"><![CDATA[ AMOUNT < 100]]></vl></skip>"));
		assertTrue(r, r.contains("<path id=\"") && r.contains("name=\"go\" points=\"0,0\""));
		r = call(admin, "wfdef", "listWfPreNodes", "T2", n[2]);
		// The nodes before Check are Start and Approve, in that order.
		assertEquals("<row><ID>" + n[0] + "</ID><NAME>Start</NAME></row><row><ID>" + n[1] + "</ID><NAME>Approve</NAME></row>", tag(r, "rows"));
		r = admin.call("wfdef", "listHandlerObjs", "<listHandlerObjs xmlns=\"wfdef\" type=\"Select\"><Select><query>"
				+ "<OBJ_TYPE co=\"eq\" type=\"string\"><vl>5</vl></OBJ_TYPE></query></Select></listHandlerObjs>").text();
		assertTrue(r, r.contains("<row><ID>2</ID><NAME>Branch</NAME><CUSTOMER_CODE>C01</CUSTOMER_CODE></row>"));
	}

	/** A new version takes the definition over for new instances; running ones stay on theirs; deleting it goes back. */
	@Test
	public void newVersion() throws Exception {
		Browser user1 = Wf.login("user1", "user@123");
		// D1 is started on DOC before the new version exists.
		long rec = Wf.toReview(admin, "D1");
		// correctWfDef copies DOC into DOC2, and DOC2 becomes the new version while DOC's row
		// turns IS_NEW 0.
		assertEquals("1", tag(call(admin, "wfdef", "correctWfDef", "DOC"), "svl"));
		assertTrue(list("").contains("<WF_NO>DOC2</WF_NO>"));
		String old = list("<WF_GENNO co=\"eq\" type=\"string\"><vl>DOC</vl></WF_GENNO>");
		assertTrue(old, old.contains("<WF_NO>DOC</WF_NO>") && old.contains("<IS_NEW>0</IS_NEW>"));
		// The copy has 4 nodes, 3 paths, 1 submit-mode row and 1 skip row.
		assertEquals("4,3,1,1", q("select count(*), (select count(*) from wfl_path a where exists (select 1 from wfl_node b where a.source_id = b.node_id"
				+ " and b.wf_no = 'DOC2')), (select count(*) from wfl_submit_mode a, wfl_node b where a.node_id = b.node_id and b.wf_no = 'DOC2'),"
				+ " (select count(*) from wfl_path_skip a, wfl_path p, wfl_node b where a.path_id = p.path_id and p.source_id = b.node_id"
				+ " and b.wf_no = 'DOC2') from wfl_node where wf_no = 'DOC2'"));
		// New instances of DOC now run on DOC2.
		assertEquals("DOC2", tag(call(admin, "workflow", "createWorkFlow", "DOC", "D2", "Pens", "1"), "wf_no"));
		// the running instance keeps its version
		String paths = Wf.get(user1, "workflow", "refreshPaths", "uuId=" + Wf.open(rec, "2"));
		assertEquals(paths, "103", tag(paths, "dest_node"));

		// Deleting DOC2 makes DOC the new version again and removes DOC2's nodes.
		assertEquals("1", tag(save("delete", "<WF_NO>DOC2</WF_NO><WF_GENNO>DOC</WF_GENNO>"), "svl"));
		assertEquals("DOC,1", q("select wf_no, is_new from wfl_def_ver where wf_genno = 'DOC'"));
		assertEquals("0", q("select count(*) from wfl_node where wf_no = 'DOC2'"));
	}

	@Test
	public void gpdExportAndImport() throws Exception {
		Browser.Response r = admin.call("wfdef", "getWfGPD", "<getWfGPD xmlns=\"wfdef\" type=\"Exporter\"><Exporter exportType=\"xml\""
				+ " downloadType=\"attachment\"><param><wf_no type=\"string\">DOC</wf_no></param></Exporter></getWfGPD>");
		String gpd = r.text();
		// The export is an XML document whose node and path ids are the stored ones.
		assertTrue(gpd, gpd.startsWith("<?xml") && gpd.contains("<wf-def no=\"DOC\"><nodes><node id=\"101\" name=\"Draft\" type=\"1\""));
		assertTrue(gpd, gpd.contains("<path id=\"202\" name=\"To countersign\" from=\"102\" to=\"103\" skip=\"1\" points=\"40,160;40,240\">"
				+ "<skip skip_name=\"Small amount\" dest_id=\"104\"><vl cn_text=\"金额 小于 100\"><![CDATA[ AMOUNT < 100]]></vl></skip></path>"));

		// import (as tools.DatabaseSync does) into another definition
		Wf.update("insert into wfl_def(wf_no, wf_name, table_name, enable) values ('IMP', 'Imported', 'WF_DEMO_DOC', 1)");
		Wf.update("insert into wfl_def_ver(wf_genno, wf_no, is_new, ver_no) values ('IMP', 'IMP', 1, 1)");
		// Renumbers nodes 10x to 90x and paths 20x to 80x along with their references, and renames
		// Review to Check, so the import does not collide with DOC.
		String xml = gpd.replace("no=\"DOC\"", "no=\"IMP\"").replaceAll("id=\"10(\\d)\"", "id=\"90$1\"").replaceAll("id=\"20(\\d)\"", "id=\"80$1\"")
				.replaceAll("(from|to|dest_id)=\"10(\\d)\"", "$1=\"90$2\"").replace("\"Review\"", "\"Check\"");
		Connection conn = ConnectorManager.getInstance().getDefaultConnector().getNewConnection();
		try {
			WfDefHandler.saveWorkflowGPDXml(conn, xml, false);
		} finally {
			conn.close();
		}
		// The import keeps the ids given in the XML, not newly assigned ones.
		assertEquals("901,Draft;902,Check;903,Countersign;904,Done", q("select node_id, node_name from wfl_node where wf_no = 'IMP' order by node_id"));
		assertEquals("902,2", q("select node_id, user_id from wfl_handler where node_id = 902"));
		// The skip condition is rebuilt into the full count query on import.
		assertEquals("802,903,select count(*) from WF_DEMO_DOC where AMOUNT < 100", q("select p.path_id, p.dest_id, s.sql_expr from wfl_path p,"
				+ " wfl_path_skip s where p.path_id = s.path_id and p.source_id = 902"));
		String data = Wf.call(admin, "wfdef", "getWfData", "IMP");
		// Position x=40, y=140 comes from the GPD, and the emptied Check node reloads without
		// children.
		assertTrue(data, data.contains("<node id=\"902\" name=\"Check\" type=\"2\" x=\"40\" y=\"140\"></node>"));
	}
}
