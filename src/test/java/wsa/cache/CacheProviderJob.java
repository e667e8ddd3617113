/*
 * Shared cache tests run against one provider at a time. A subclass passes its provider class to
 * start, which writes it into cache.properties before the web app starts, and implements inServer
 * to look into that provider's server. The first test shows that dictionary and operation entries
 * are served from the cache after a database change, until CacheHandler.refreshCache evicts them.
 * The second test checks a one-second TTL.
 */
package wsa.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.Test;

import support.Browser;
import support.Config;
import support.WebApp;
import wsa.connector.ConnectorManager;
import wsa.context.MessageContext;
import wsa.handler.CacheHandler;
import wsa.model.UpdateInMessage;

/** The cache job through one provider; each subclass starts the web app with its provider. */
public abstract class CacheProviderJob {

	static void start(String provider) throws Exception {
		// Must come before WebApp.start because the web app reads cache.properties when it starts;
		// WebApp.start does nothing if a server is already running.
		Config.set("cache.properties", "cache.provider_class", provider);
		WebApp.start();
		CacheManager.getInstance().clear(); // entries an earlier run left in the server
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	/** Whether the provider's server holds the entry of key in namespace ns. */
	abstract boolean inServer(String ns, String key) throws Exception;

	static String listCodes(Browser b) throws Exception {
		return b.call("frameworks", "listCodes",
				"<listCodes xmlns=\"frameworks\" type=\"params\"><vls><vl name=\"dict\">ITEM_STATUS</vl></vls></listCodes>").text();
	}

	@Test
	public void dictionaryAndMetadataServedFromTheServerUntilRefreshCache() throws Exception {
		Browser b = new Browser();
		b.login("admin", "admin@123");
		assertTrue(listCodes(b).contains("<NAME>Open</NAME>"));
		assertTrue(inServer("dictCollectionCache", "ITEM_STATUS"));
		assertTrue(inServer("operationCache", "10:frameworkslistCodes"));

		// The dictionary is changed through a new connection directly in the database, so the
		// cached entry still says Open.
		Connection conn = ConnectorManager.getInstance().getDefaultConnector().getNewConnection();
		conn.createStatement().executeUpdate("update sys_dict set name = 'Opened' where dictid = 'ITEM_STATUS' and id = '1'");
		conn.close();
		assertTrue(listCodes(b).contains("<NAME>Open</NAME>"));

		// A level-1 refresh of dictCollectionCache; the asserts after it show that it also drops
		// the operationCache entry.
		UpdateInMessage im = new UpdateInMessage("frameworks", "refreshCache");
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("LEVEL", "1");
		row.put("ID", "dictCollectionCache");
		im.getRows().add(row);
		MessageContext mc = new MessageContext();
		mc.setInMsg(im);
		new CacheHandler().refreshCache(mc);
		assertFalse(inServer("dictCollectionCache", "ITEM_STATUS"));
		assertFalse(inServer("operationCache", "10:frameworkslistCodes"));
		assertTrue(listCodes(b).contains("<NAME>Opened</NAME>"));
	}

	@Test
	public void entriesExpireAfterTheirTtl() throws Exception {
		Cache c = CacheManager.getInstance().buildCache("ttlTest", 1);
		c.put("k", "v");
		assertEquals("v", c.get("k"));
		// 2.5 seconds leaves a margin past the one-second TTL given to buildCache.
		Thread.sleep(2500);
		assertNull(c.get("k"));
	}
}
