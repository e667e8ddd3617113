package wsa.wf;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import support.Browser;
import wsa.connector.ConnectorManager;

/** Test helper for the workflow tests: web-service calls as the pages make them, and a look at the tables. */
public final class Wf {
	private Wf() {
	}

	public static Browser login(String user, String pwd) throws Exception {
		Browser b = new Browser();
		b.login(user, pwd);
		return b;
	}

	/** A "params" operation: the values in order (pim.getVls()). */
	public static String call(Browser b, String ns, String op, String... values) throws Exception {
		StringBuilder sb = new StringBuilder("<" + op + " xmlns=\"" + ns + "\" type=\"params\"><p>");
		for (int i = 0; i < values.length; i++)
			sb.append("<v n=\"").append(i).append("\">").append(values[i]).append("</v>");
		return b.call(ns, op, sb.append("</p></").append(op).append(">").toString()).text();
	}

	/** executeWorkFlow in one transaction: type 1 submit, 2 send back, 4 repeal; assigners as csv. */
	public static String exec(Browser b, long uuId, int type, String remark, String assigners) throws Exception {
		String[] v = { String.valueOf(uuId), "", remark, "", "", "", "", "", assigners, String.valueOf(type), "", "", "", "" };
		StringBuilder sb = new StringBuilder("<Transation attr=\"PROPAGATION_REQUIRED\"><executeWorkFlow xmlns=\"workflow\" type=\"params\"><p>");
		for (int i = 0; i < v.length; i++)
			sb.append("<v n=\"").append(i).append("\">").append(v[i]).append("</v>");
		return b.call("workflow", "executeWorkFlow", sb.append("</p></executeWorkFlow></Transation>").toString()).text();
	}

	/** A request with the values as request parameters (the operations that read msgContext attributes). */
	public static String get(Browser b, String ns, String op, String query) throws Exception {
		return b.get("/services/" + ns + "/" + op + "?res-stream-type=xml&" + query).text();
	}

	/** The text of the first element named tag, or null. */
	public static String tag(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + "(?: [^>]*)?>(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	/** Starts an instance of the seed flow DOC for doc as ADMIN and submits it to Review (USER1); the record id. */
	public static long toReview(Browser admin, String doc) throws Exception {
		String r = call(admin, "workflow", "createWorkFlow", "DOC", doc, "Topic " + doc, "0");
		exec(admin, Long.parseLong(tag(r, "uu_id")), 1, "please", "");
		return Long.parseLong(q("select record_id from wfl_entity where entity_id = ?", doc));
	}

	/** The open row (state 0/1) of actor in the record. */
	public static long open(long recordId, String actor) throws Exception {
		return Long.parseLong(q("select uu_id from wfl_node_track where record_id = ? and actor = ? and state in (0, 1)", recordId, actor));
	}

	/** Rows of a query: columns joined by ",", rows by ";". */
	public static String q(String sql, Object... args) throws Exception {
		Connection c = ConnectorManager.getInstance().getDefaultConnector().getNewConnection();
		try {
			PreparedStatement ps = c.prepareStatement(sql);
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ResultSet rs = ps.executeQuery();
			StringBuilder sb = new StringBuilder();
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				if (sb.length() > 0)
					sb.append(';');
				for (int i = 1; i <= n; i++)
					sb.append(i > 1 ? "," : "").append(rs.getString(i));
			}
			return sb.toString();
		} finally {
			c.close();
		}
	}

	public static void update(String sql) throws Exception {
		Connection c = ConnectorManager.getInstance().getDefaultConnector().getNewConnection();
		try {
			c.createStatement().executeUpdate(sql);
		} finally {
			c.close();
		}
	}
}
