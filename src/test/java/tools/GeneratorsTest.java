/*
 * Generates a bean for DEMO_ITEM and a constants class for the demo tables from an H2 database
 * built by schema.sql, using the web app's FreeMarker templates. It compiles both with the system
 * Java compiler and loads them in a fresh class loader. The assertions check the column type
 * mapping (BigDecimal, Date, and byte[] for the added BLOB) and the values of the constants.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * JavaGenerator and TableConstantsGenerator on a database made by schema.sql, with the web app's
 * templates; what they write compiles.
 */
public class GeneratorsTest {
	private static final String TEMPLATES = "src/main/webapp/WEB-INF/freemarker/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void beanAndConstantsClassesCompile() throws Exception {
		// Without DB_CLOSE_DELAY the in-memory database lasts only while conn is open, so conn
		// stays open until both generators have run.
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:gen;MODE=Oracle;INIT=RUNSCRIPT FROM 'classpath:schema.sql'", "sa", "");
		// a BLOB column beside DEMO_ITEM's own (only the ws_columns rows count)
		conn.createStatement().executeUpdate("insert into ws_columns(table_name, column_name, column_sname, data_type, data_length, data_scale)"
				+ " values ('DEMO_ITEM', 'PHOTO', 'Photo', 2004, 0, 0)");
		File src = tmp.newFolder("src");
		JavaGenerator.generateJavaBean(conn, "demo_item", new File(TEMPLATES + "sql2java.ftl"), src.getPath(), "gen.beans");
		TableConstantsGenerator.generateTblConstants(conn, "demo", new File(TEMPLATES + "tableconstants.ftl"), src.getPath(), "gen.beans");
		conn.close();

		File classes = tmp.newFolder("classes");
		// run returns 0 on success; the null streams send the compiler's diagnostics to the
		// standard streams.
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
				new File(src, "gen/beans/DemoItem.java").getPath(), new File(src, "gen/beans/DemoConstants.java").getPath());
		assertEquals(0, rc);

		URLClassLoader cl = new URLClassLoader(new URL[] { classes.toURI().toURL() });
		Class<?> bean = cl.loadClass("gen.beans.DemoItem");
		// Getter names come from column names in camel case, so PRICE becomes getPrice and
		// CREATE_TIME becomes getCreateTime.
		assertEquals(java.math.BigDecimal.class, bean.getMethod("getPrice").getReturnType());
		assertEquals(java.util.Date.class, bean.getMethod("getCreateTime").getReturnType());
		// Data type 2004 is java.sql.Types.BLOB, so PHOTO's setter takes byte[].
		assertTrue(bean.getMethod("setPhoto", byte[].class) != null);
		assertEquals("ITEM_NAME", cl.loadClass("gen.beans.DemoConstants$DEMO_ITEM").getField("ITEM_NAME").get(null));
		assertEquals("DEMO_ITEM", cl.loadClass("gen.beans.DemoConstants").getField("DEMO_ITEM_NAME").get(null));
		cl.close();
	}
}
