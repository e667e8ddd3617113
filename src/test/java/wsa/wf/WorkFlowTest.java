/*
 * Drives the workflow engine end to end through the running web app: each test starts instances of
 * the seed flow, acts on them as admin, user1 or wfuser through the Wf helpers, and checks both
 * the service replies and the workflow and demo tables directly. start must run first, since it
 * launches the app, logs the three users in once and inserts the documents some tests need. The
 * Browser sessions are then shared by every test. Each test works on its own document ids. Reply
 * texts are compared with messages from RB rather than written out.
 */
package wsa.wf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static wsa.wf.Wf.call;
import static wsa.wf.Wf.exec;
import static wsa.wf.Wf.open;
import static wsa.wf.Wf.q;
import static wsa.wf.Wf.tag;
import static wsa.wf.Wf.toReview;

import java.util.Locale;
import java.util.ResourceBundle;

import message.Messages;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import support.Browser;
import support.WebApp;

/**
 * The runtime jobs of the workflow engine on the seed flow DOC (Draft -> Review by USER1 -> Countersign,
 * majority vote -> Done; Review skips to Done when AMOUNT < 100), through the web app as logged-in users.
 */
public class WorkFlowTest {
	/**
	 * As the queries show, admin acts as actor '1', user1 as '2' and wfuser as 'W1' in
	 * wfl_node_track.
	 */
	static Browser admin, user1, wfuser;
	static final ResourceBundle RB = Messages.getBundle(Locale.getDefault());

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		admin = Wf.login("admin", "admin@123");
		user1 = Wf.login("user1", "user@123");
		wfuser = Wf.login("wfuser", "user@123");
		// Amount 500 is not below the skip limit of 100, so at Review these documents go on to
		// Countersign instead of jumping to Done.
		Wf.update("insert into wf_demo_doc(doc_id, title, amount, status) values ('G1', 'g', 500, 'OPEN'), ('G2', 'g', 500, 'OPEN'),"
				+ " ('G3', 'g', 500, 'OPEN'), ('A1', 'a', 500, 'OPEN'), ('A2', 'a', 500, 'OPEN'), ('A3', 'a', 500, 'OPEN'), ('S1', 's', 500, 'OPEN'), ('P1', 'p', 500, 'OPEN'), ('V1', 'v', 500, 'OPEN'),"
				+ " ('E1', 'e', 500, 'OPEN')");
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	@Test
	public void startAndCurrentNode() throws Exception {
		// The reply names the Submit path 201 and its destination 102 (Review), and the document
		// moves to AUDIT with result 0.
		String r = call(admin, "workflow", "createWorkFlow", "DOC", "D5", "Chair", "1");
		assertEquals("201", tag(r, "path_id"));
		assertEquals("102", tag(r, "dest_node"));
		assertEquals("AUDIT,0", q("select status, result from wf_demo_doc where doc_id = 'D5'"));
		// a second start by the same user gives the open row back
		assertEquals(tag(r, "uu_id"), tag(call(admin, "workflow", "createWorkFlow", "DOC", "D5", "Chair", "0"), "uu_id"));
		String cur = call(admin, "workflow", "getCurNode", "DOC", "D5");
		// The current node must be the open row just created, reached by the path named Submit.
		assertTrue(cur, cur.matches(".*<cur_node uuId=\"" + tag(r, "uu_id") + "\" .*pathName=\"Submit\".*</cur_node></getCurNodeResponse></Body></Envelope>"));
	}

	/** An assignee list that names nobody ("," from the page) goes to the node's own assignees. */
	@Test
	public void submitWithAnEmptyAssigneeList() throws Exception {
		String r = call(admin, "workflow", "createWorkFlow", "DOC", "E1", "Topic E1", "0");
		// "," splits into no names, so next_actor below is 2, the same as with an empty list.
		exec(admin, Long.parseLong(tag(r, "uu_id")), 1, "please", ",");
		assertEquals("AUDIT,1,2", q("select status, result, next_actor from wf_demo_doc where doc_id = 'E1'"));
		// open throws unless exactly one open row for actor 2 exists, because Long.parseLong fails
		// on an empty or ';'-joined result; that throw is this test's check.
		open(Long.parseLong(q("select record_id from wfl_entity where entity_id = 'E1'")), "2");
	}

	@Test
	public void submitThroughTheSkipToTheEnd() throws Exception {
		long rec = toReview(admin, "D2");
		assertEquals("AUDIT,1,2", q("select status, result, next_actor from wf_demo_doc where doc_id = 'D2'"));
		// Submitting queues a mail from admin (1) to the Review assignee (2) under the instance
		// topic.
		assertEquals("1,Topic D2,2", q("select send_by, topic, recv_by from wml_mail_queue where topic = 'Topic D2'"));
		String paths = Wf.get(user1, "workflow", "refreshPaths", "uuId=" + open(rec, "2"));
		// D2 is expected to take the skip path straight to Done (104) instead of Countersign.
		assertEquals("104", tag(paths, "dest_node"));
		assertEquals("1", tag(paths, "skip"));
		assertTrue(paths, paths.contains("<name>Small amount</name>"));

		// Called without exec so that all 14 values can be filled: index 8 (assignees) is empty
		// and index 9 is type 1 (submit) as in exec, while indices 10 to 13 supply the form url, a
		// flag, and the topic and text of the message checked at the end.
		String r = call(user1, "workflow", "executeWorkFlow", String.valueOf(open(rec, "2")), "", "fine", "", "", "", "", "", "", "1",
				"/demo/doc.html", "1", "Pens", "done");
		assertEquals(RB.getString("workflow.workflowfinished"), tag(r, "svl"));
		assertEquals("CLOSE,9,2,fine", q("select status, result, audit_by, audit_remark from wf_demo_doc where doc_id = 'D2'"));
		// Finishing moves the entity into history at Done with state 2 and leaves no live track
		// rows; both steps are archived with handle_result 1.
		assertEquals("104,2,2", q("select node_id, state, end_id from wfl_entity_his where record_id = ?", rec));
		assertEquals("", q("select uu_id from wfl_node_track where record_id = ?", rec));
		assertEquals("1,2,1;2,2,1", q("select actor, state, handle_result from wfl_track_his where record_id = ? order by uu_id", rec));
		// The message goes from user1 (2) to admin (1), and the stored url gets is_view_html=1
		// appended.
		assertEquals("Pens,2,1,/demo/doc.html?is_view_html=1", q("select topic, send_id, receive_id, receive_url from ws_current_msg where topic = 'Pens'"));
	}

	/** Three voters (two assignees and a co-signer) on the majority-vote node; the last one decides with its own vote. */
	@Test
	public void countersignMajorityOfNormalVotesMovesOn() throws Exception {
		long rec = toReview(admin, "D1");
		// Review submits to Countersign with admin and user1 as assignees, which opens a row for
		// each of them at node 103.
		exec(user1, open(rec, "2"), 1, "ok", "1,2");
		assertEquals("1", tag(call(admin, "workflow", "saveCoSigner", String.valueOf(open(rec, "1")), "W1"), "svl"));
		// The added co-signer row has source_type 2 and state 1.
		assertEquals("2,1", q("select source_type, state from wfl_node_track where record_id = ? and actor = 'W1'", rec));

		assertEquals(RB.getString("workflow.commitsuccess"), tag(exec(admin, open(rec, "1"), 1, "yes", ""), "svl"));
		// admin's vote closes its own row (state 2) with a submit result, but the instance stays
		// at 103.
		assertEquals("2,1", q("select state, handle_result from wfl_node_track where record_id = ? and actor = '1' and node_id = 103", rec));
		// wfuser's send-back counts as one vote against, not as an immediate return.
		assertEquals(RB.getString("workflow.commitsuccess"), tag(exec(wfuser, open(rec, "W1"), 2, "no", ""), "svl"));
		// Two submits against one send-back is a majority, so the instance reaches Done.
		String r = exec(user1, open(rec, "2"), 1, "yes", "");
		assertEquals(RB.getString("workflow.workflowfinished"), tag(r, "svl"));
		assertEquals("CLOSE", q("select status from wf_demo_doc where doc_id = 'D1'"));
	}

	@Test
	public void countersignMajorityOfSendBacksOverrulesTheLastSubmit() throws Exception {
		long rec = toReview(admin, "D7");
		exec(user1, open(rec, "2"), 1, "ok", "1,2,W1");
		// Two of the three assignees vote to send back before user1 casts the last vote.
		exec(admin, open(rec, "1"), 2, "no", "");
		exec(wfuser, open(rec, "W1"), 2, "no", "");
		// The last submit is outvoted 2 to 1: the instance returns to Review with user1 as actor,
		// and the document goes back to AUDIT with result 1.
		assertEquals(RB.getString("workflow.backsupervote"), tag(exec(user1, open(rec, "2"), 1, "yes", ""), "svl"));
		assertEquals("102,2", q("select node_id, actor from wfl_node_track where record_id = ? and state in (0, 1)", rec));
		assertEquals("AUDIT,1", q("select status, result from wf_demo_doc where doc_id = 'D7'"));
	}

	@Test
	public void countersignTieDoesNotMove() throws Exception {
		long rec = toReview(admin, "V1");
		// Only two voters, so one send-back and one submit give a tie.
		exec(user1, open(rec, "2"), 1, "ok", "1,2");
		exec(admin, open(rec, "1"), 2, "no", "");
		String r = exec(user1, open(rec, "2"), 1, "yes", "");
		// On a tie the message is formatted with 1 and user1's row at 103 stays open, received but
		// without a result.
		assertEquals(java.text.MessageFormat.format(RB.getString("workflow.normalequalsupervote"), 1), tag(r, "svl"));
		assertEquals("103,2,1,0", q("select node_id, actor, state, handle_result from wfl_node_track where record_id = ? and state in (0, 1)", rec));
	}

	@Test
	public void sendBackThenRepealToTheStart() throws Exception {
		long rec = toReview(admin, "D3");
		// The Draft row (node 101) is already completed by toReview, so sending it back is refused
		// and the reply carries the fault text instead of an svl.
		String fault = exec(admin, Long.parseLong(q("select uu_id from wfl_node_track where record_id = ? and node_id = 101", rec)), 2, "", "");
		assertTrue(fault, fault.contains(RB.getString("workflow.cannotrollbackagain")));
		// single-assignee node: straight back to the previous node's actor
		assertEquals(RB.getString("workflow.toprenodesuccess"), tag(exec(user1, open(rec, "2"), 2, "fix", ""), "svl"));
		assertEquals("101,1", q("select node_id, actor from wfl_node_track where record_id = ? and state in (0, 1)", rec));
		// A send-back to the start marks the document RETURN with result 0.
		assertEquals("RETURN,0", q("select status, result from wf_demo_doc where doc_id = 'D3'"));
		// admin resubmits, and Review sends the instance on to Countersign with assignees 1 and 2.
		exec(admin, open(rec, "1"), 1, "fixed", "");
		exec(user1, open(rec, "2"), 1, "ok", "1,2");
		// countersign node: the first repeal is a vote, the last one decides (two repeals)
		assertEquals(RB.getString("workflow.commitsuccess"), tag(exec(user1, open(rec, "2"), 4, "redo", ""), "svl"));
		// The second repeal takes the instance back to the Draft node with admin as actor.
		assertEquals(RB.getString("workflow.repeatvote"), tag(exec(admin, open(rec, "1"), 4, "redo", ""), "svl"));
		assertEquals("101,1", q("select node_id, actor from wfl_node_track where record_id = ? and state in (0, 1)", rec));
		assertEquals("RETURN,0", q("select status, result from wf_demo_doc where doc_id = 'D3'"));
	}

	@Test
	public void receiveAndHandOver() throws Exception {
		long rec = toReview(admin, "D4");
		long uu = open(rec, "2");
		// recvTask marks the task as received (state 1).
		call(user1, "workflow", "recvTask", String.valueOf(uu));
		assertEquals("1", q("select state from wfl_node_track where uu_id = ?", uu));
		// toAgent closes user1's row (state 2, handle_result 4, the reason as remark) and opens a
		// row for W1 with source_type 5 and the old row's id as source_id.
		assertEquals("1", tag(call(user1, "workflow", "toAgent", String.valueOf(uu), "W1", "away"), "svl"));
		assertEquals("2,4,away", q("select state, handle_result, remark from wfl_node_track where uu_id = ?", uu));
		assertEquals("5," + uu + ",0", q("select source_type, source_id, state from wfl_node_track where record_id = ? and actor = 'W1'", rec));
		// The agent can finish the task: submitting with assignee 1 moves the entity on to 103.
		exec(wfuser, open(rec, "W1"), 1, "ok", "1");
		assertEquals("103", q("select node_id from wfl_entity where record_id = ?", rec));
	}

	/** grantTasks hands the open tasks over and sets the agent for new ones; revokeTasks takes both back. */
	@Test
	public void grantAndRevokeTasks() throws Exception {
		call(wfuser, "workflow", "grantTasks", "1"); // an agent setting of another user, cached by the next step
		long g1 = toReview(admin, "G1");
		// user1 grants to W1, so its open G1 Review row gets W1 as actor and keeps 2 in assign_to.
		call(user1, "workflow", "grantTasks", "W1");
		assertEquals("2,W1", q("select assign_to, actor from wfl_node_track where record_id = ? and state in (0, 1)", g1));
		// G2 is created after the grant, so its new Review task goes to W1 from the start.
		long g2 = toReview(admin, "G2");
		assertEquals("2,W1", q("select assign_to, actor from wfl_node_track where record_id = ? and state in (0, 1)", g2));
		// Revoking puts both tasks back on user1 and leaves W1 no open rows anywhere.
		Wf.get(user1, "workflow", "revokeTasks", "");
		assertEquals("2;2", q("select actor from wfl_node_track where record_id in (?, ?) and state in (0, 1)", g1, g2));
		assertEquals("", q("select uu_id from wfl_node_track where actor = 'W1' and state in (0, 1)"));
		// Once revoked, new tasks go to user1 again.
		long g3 = toReview(admin, "G3");
		assertEquals("2", q("select actor from wfl_node_track where record_id = ? and state in (0, 1)", g3));
		// Removes wfuser's own grant from the first step.
		Wf.get(wfuser, "workflow", "revokeTasks", "");
	}

	@Test
	public void undoASubmit() throws Exception {
		long rec = toReview(admin, "D6");
		long uu = Long.parseLong(q("select uu_id from wfl_node_track where record_id = ? and node_id = 101", rec));
		// getUndoType answers 1 for the completed Draft row.
		assertEquals("1", tag(call(admin, "workflow", "getUndoType", String.valueOf(uu)), "svl"));
		call(admin, "workflow", "execUndoWorkTrack", String.valueOf(uu));
		// After the undo only the Draft row is left, reopened (state 1, no result), and the
		// document goes back to OPEN.
		assertEquals(uu + ",1,0", q("select uu_id, state, handle_result from wfl_node_track where record_id = ?", rec));
		assertEquals("OPEN", q("select status from wf_demo_doc where doc_id = 'D6'"));

		// the last step of a finished instance: it comes back from the archive, and can be archived again
		rec = toReview(admin, "D8");
		uu = open(rec, "2");
		// D8 is expected to finish on this submit, which moves its entity and tracks into history.
		exec(user1, uu, 1, "ok", "");
		call(user1, "workflow", "execUndoWorkTrack", String.valueOf(uu));
		// The undo brings the entity back live at Review (102, state 1) and removes its history
		// rows.
		assertEquals("102,1", q("select node_id, state from wfl_entity where record_id = ?", rec));
		assertEquals("", q("select uu_id from wfl_track_his where record_id = ?", rec));
		// The undone row keeps its id, so the same uu can be submitted again and finishes the flow
		// again.
		assertEquals(RB.getString("workflow.workflowfinished"), tag(exec(user1, uu, 1, "ok again", ""), "svl"));
		// Two history rows, not four: the earlier archive is not left behind.
		assertEquals("2", q("select count(*) from wfl_track_his where record_id = ?", rec));
	}

	@Test
	public void archiveTerminateDelete() throws Exception {
		long a1 = toReview(admin, "A1");
		assertEquals("1", tag(call(admin, "workflow", "archiveWorkFlow", "DOC", "A1"), "svl"));
		// Archiving a flow still at Review records it in history at Done (104, state 2).
		assertEquals("104,2", q("select node_id, state from wfl_entity_his where record_id = ?", a1));
		assertEquals("2", q("select count(*) from wfl_track_his where record_id = ?", a1));
		assertEquals("0", q("select count(*) from wfl_node_track where record_id = ?", a1));

		long a2 = toReview(admin, "A2");
		assertEquals("1", tag(call(admin, "workflow", "terminateWorkFlow", "DOC", "A2", "stop"), "svl"));
		// Terminating archives both track rows with state 5, handle_result 6 and the given remark.
		assertEquals("5,6,stop;5,6,stop", q("select state, handle_result, remark from wfl_track_his where record_id = ?", a2));

		long a3 = toReview(admin, "A3");
		assertEquals("1", tag(call(admin, "workflow", "deleteWorkFlow", "DOC", "A3"), "svl"));
		// One scalar subquery plus count(*) returns a single row, so "0,0" means no entity and no
		// track rows are left.
		assertEquals("0,0", q("select (select count(*) from wfl_entity where record_id = ?), count(*) from wfl_node_track where record_id = ?", a3, a3));
		// Deleting the instance resets the document to OPEN with result 0.
		assertEquals("OPEN,0", q("select status, result from wf_demo_doc where doc_id = 'A3'"));
	}

	@Test
	public void trackQueriesAndAssigneePickers() throws Exception {
		long rec = toReview(admin, "S1");
		String r = call(user1, "workflow", "getPreNodeActor", String.valueOf(open(rec, "2")));
		// For the Review task, the previous node's actor is admin.
		assertEquals("<row><id>1</id><name>Administrator</name></row>", tag(r, "rows"));
		// Review submits with user1 as the only Countersign assignee.
		exec(user1, open(rec, "2"), 1, "ok", "2");
		r = call(admin, "workflow", "getTrackActorByNode", "DOC", "N2", "S1");
		assertEquals("2", tag(r, "actor"));
		assertEquals("User One", tag(r, "actorname"));
		// finishtime must be formatted as yyyy-MM-dd HH:mm:ss.
		assertTrue(tag(r, "finishtime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		// Node 103 assigns by organisation (obj_type 5), listed as its groups.
		r = Wf.get(user1, "workflow", "listNodeAssignGroup", "obj_type=5&dest_id=103");
		assertEquals("Organisation", tag(r, "type_name"));
		assertEquals("<row><ID>1</ID><NAME>Head office</NAME></row><row><ID>2</ID><NAME>Branch</NAME></row>", tag(r, "rows"));
		r = Wf.get(user1, "workflow", "listUserByGroup", "obj_type=5&group_id=2&user_ids=2");
		assertTrue(tag(r, "rows").contains("<row><ID>W1</ID><NAME>Workflow User</NAME></row>"));
		// W1 must appear in group 2, while user 2, named in user_ids, must not.
		assertFalse(tag(r, "rows").contains("<ID>2</ID>"));
	}

	@Test
	public void handlingAndTrackPagesAndToDoCount() throws Exception {
		long rec = toReview(admin, "P1");
		long uu = open(rec, "2");
		String page = user1.get("/pub/workhandle?uuId=" + uu).text();
		// The handling page lists the task's record, node, next node, assignee type, skip flag,
		// form url, field permissions and the paths it can take.
		for (String s : new String[] { "<dd id=\"recordId\">" + rec + "</dd>", "<dd id=\"nodeId\">102</dd>", "<dd id=\"dest_node\">103</dd>",
				"<dd id=\"objType\">5</dd>", "<dd id=\"skip\">1</dd>", "<dd id=\"form_url\">/demo/doc.html?wf_no=DOC&entity_id=P1</dd>",
				"<dd id=\"readonly_perm\">TITLE</dd>", "<dd id=\"required_perm\">AMOUNT</dd>", "<li data-id=\"202\">To countersign</li>",
				"<li data-id=\"backsuper\">" })
			assertTrue(s + " in " + page, page.contains(s));
		// The same task is found from flow number, entity id and node sequence instead of its uu.
		assertTrue(user1.get("/pub/workhandle?genwfno=DOC&entityid=P1&nodeseq=2").text().contains("<dd id=\"uuId\">" + uu + "</dd>"));
		// A fresh Browser has no session, so it is redirected to /index.html.
		assertEquals("/index.html", new java.net.URL(new Browser().get("/pub/workhandle?uuId=" + uu).location).getPath());

		page = admin.get("/pub/workflowTrack?wf_no=DOC&entity_id=P1&record_id=" + rec).text();
		// The track page lists the steps in order: Draft by admin, then Review for user1, sent by
		// admin.
		assertTrue(page, page.matches("(?s).*<h1>Topic P1</h1>.*<td>101</td><td>Draft</td>.*<td>Administrator</td><td>Administrator</td>.*please"
				+ ".*<td>102</td><td>Review</td>.*<td>User One</td><td>Administrator</td>.*"));

		String json = user1.get("/services/frameworks/checkUserMsg?res-stream-type=json").text();
		String count = q("select count(*) from wfl_node_track where actor = '2' and state in (0, 1)");
		// The to-do count in checkUserMsg must equal user1's open rows, and it cannot be zero
		// because P1's Review task is open.
		assertTrue(json + " " + count, json.contains("\"workflow_msg\":\"" + count + "\"") && !count.equals("0"));
	}
}
