package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import jdbc.ConnectionHolder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import dao.DAOFactory;
import support.Browser;
import support.WebApp;

/** The annotated classes register when the web app starts (StartupListener runs AnnotationDBSync.syncAll). */
public class AnnotationDBSyncTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		ConnectionHolder.removeObjectHolder();
		WebApp.stop();
	}

	private static Map<String, Object> row(String sql, Object... params) {
		return DAOFactory.createDAO().createQuery(sql, params).uniqueResult();
	}

	@Test
	public void annotatedServiceAndPublicEntriesAreRegisteredEnabledAndReachable() throws Exception {
		// @Service/@Operation of WfDefHandler: new rows, enabled through the column default
		Map<String, Object> service = row("select impl_class, enable, connector_name from ws_service where namespace = ?", "wfdef");
		assertEquals("wsa.wf.def.WfDefHandler", service.get("IMPL_CLASS"));
		assertEquals(1, ((Number) service.get("ENABLE")).intValue());
		assertEquals("oracle", service.get("CONNECTOR_NAME"));
		assertEquals("wsa.wf.def.WfDefHandler",
				row("select service_class from ws_operation where namespace = ? and operation = ?", "wfdef", "listWfDef").get("SERVICE_CLASS"));
		// @PubEntry: a new row, and a seeded one updated from its annotation
		assertEquals(1, ((Number) row("select enable from ws_pub_entry where pub_name = ?", "links").get("ENABLE")).intValue());
		assertEquals("wsa.pub.impl.ImageFilter", row("select service_class from ws_pub_entry where pub_name = ?", "validatecode").get("SERVICE_CLASS"));

		Browser b = new Browser();
		assertEquals(200, b.get("/pub/links").status);
		b.login("admin", "admin@123");
		String text = b.call("wfdef", "listWfDef", "<listWfDef xmlns=\"wfdef\" type=\"Select\"><Select/></listWfDef>").text();
		// reaches WfDefHandler.listWfDef: its rows, or (without the workflow tables) its SQL error
		assertTrue(text, text.contains("<listWfDefResponse") || text.contains("ns-->wfdef;op-->listWfDef") && text.contains("V_WF_DEF"));
	}
}
