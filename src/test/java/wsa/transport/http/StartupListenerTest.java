/*
 * Starts the web app and checks that the default connector, registered under the name oracle,
 * hands out JDBC connections to a database whose ws_columns metadata already lists DEMO_ITEM. It
 * then stops the app.
 */
package wsa.transport.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

import support.WebApp;
import wsa.connector.ConnectorManager;
import wsa.connector.JdbcConnector;

public class StartupListenerTest {

	@Test
	public void startsTheDefaultConnectorOnH2AndStopsCleanly() throws Exception {
		WebApp.start();
		ConnectorManager cm = ConnectorManager.getInstance();
		assertEquals("oracle", cm.getDefaultConnectorName());
		JdbcConnector jc = cm.getDefaultConnector();
		Connection conn = jc.getNewConnection();
		try {
			ResultSet rs = conn.createStatement().executeQuery(
					"select count(*) from ws_columns where table_name = 'DEMO_ITEM'");
			rs.next();
			assertTrue(rs.getInt(1) > 0);
		} finally {
			conn.close();
		}
		WebApp.stop();
	}
}
