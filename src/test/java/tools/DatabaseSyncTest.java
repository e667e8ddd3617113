/*
 * Runs DatabaseSync.syncAll between in-memory H2 databases in Oracle mode. Each database is built
 * by schema.sql on first connection and kept alive by DB_CLOSE_DELAY=-1. configure writes a
 * dbsync.properties naming the two databases and installs it through the context class loader. The
 * test first expects a refusal when both names are equal. It then seeds framework rows into source
 * and points the private SCRIPTS_DIR field into the temporary folder. Finally it checks that the
 * rows reach dest and that a Services.sql script mentions them.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DatabaseSync between two H2 databases made by schema.sql, configured by a dbsync.properties of the test's own. */
public class DatabaseSyncTest {
	/**
	 * %s names the database, and within one JVM the same name is the same in-memory database; that
	 * is how configure("same", "same") puts one database on both sides.
	 */
	private static final String URL = "jdbc:h2:mem:%s;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Puts a dbsync.properties from source to dest on the context class path, where DatabaseSync reads it. */
	private void configure(String source, String dest) throws Exception {
		Properties p = new Properties();
		p.setProperty("driver-class", "org.h2.Driver");
		p.setProperty("source.driver-url", String.format(URL, source));
		p.setProperty("dest.driver-url", String.format(URL, dest));
		for (String side : new String[] { "source", "dest" }) {
			p.setProperty(side + ".user", "sa");
			p.setProperty(side + ".password", "sa");
		}
		File dir = tmp.newFolder();
		FileOutputStream out = new FileOutputStream(new File(dir, "dbsync.properties"));
		p.store(out, null);
		out.close();
		// ahead of the example in src/main/resources
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { dir.toURI().toURL() }, getClass().getClassLoader()) {
			public URL getResource(String name) {
				return name.equals("dbsync.properties") ? findResource(name) : super.getResource(name);
			}
		});
	}

	@Test
	public void copiesTheFrameworkTables() throws Exception {
		configure("same", "same");
		try {
			DatabaseSync.syncAll();
			fail("source and destination are the same database");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("源数据库与目标数据库相同"));
		}

		Connection source = DriverManager.getConnection(String.format(URL, "source"), "sa", "sa");
		// One row each goes into ws_service, ws_operation, ws_menu and sys_dict, and the single
		// query below reads all four back from dest.
		source.createStatement().executeUpdate("insert into ws_service(namespace, service_name, enable) values ('synced', 'Synced', 1)");
		source.createStatement().executeUpdate("insert into ws_operation(namespace, operation, table_name) values ('synced', 'list', 'DEMO_ITEM')");
		source.createStatement().executeUpdate("insert into ws_menu(menu_id, parent_id, menu_name, namespace) values (7, 1, 'Synced', 'synced')");
		source.createStatement().executeUpdate("insert into sys_dict(dictid, id, name) values ('ITEM_STATUS', '2', 'Held')");
		configure("source", "dest");
		Field scripts = DatabaseSync.class.getDeclaredField("SCRIPTS_DIR");
		scripts.setAccessible(true);
		// Setting the private static field sends the generated scripts under the temporary root,
		// where the test can find them.
		scripts.set(null, tmp.getRoot().getPath() + "/scripts");

		DatabaseSync.syncAll();

		// Four scalar subqueries from dual give one row; a row missing on dest shows up as null in
		// the joined string.
		ResultSet rs = DatabaseSync.getDestConn().createStatement().executeQuery("select (select service_name from ws_service where namespace = 'synced'),"
				+ " (select table_name from ws_operation where namespace = 'synced'), (select menu_name from ws_menu where menu_id = 7),"
				+ " (select name from sys_dict where dictid = 'ITEM_STATUS' and id = '2') from dual");
		rs.next();
		assertEquals("Synced DEMO_ITEM Synced Held", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4));
		// The test takes the first subfolder of scripts and expects its Services.sql to contain
		// the seeded namespace.
		File day = tmp.getRoot().toPath().resolve("scripts").toFile().listFiles()[0];
		assertTrue(new String(Files.readAllBytes(new File(day, "Services.sql").toPath()), "UTF-8").contains("'synced'"));
		source.close();
	}
}
