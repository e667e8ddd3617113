/*
 * Drives the codegen operations over HTTP as admin and checks both the files they write and the
 * operations they register. The app runs from a copy in a class-scoped temporary folder, so
 * generated pages land in the copy and read() opens them by relative path. request() builds the
 * generation message both tests send. count() queries the database directly to see which
 * ws_operation or ws_service rows exist.
 */
package wsa.codegen.freemarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.stream.Stream;

import jdbc.ConnectionHolder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dao.DAOFactory;
import support.Browser;
import support.WebApp;

/** The codegen operations through the web app, served from a copy of src/main/webapp in a temporary folder. */
public class TableCodeGeneratorTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File webapp;
	private static Browser admin = new Browser();

	@BeforeClass
	public static void start() throws Exception {
		webapp = tmp.newFolder("webapp");
		Path from = Paths.get("src/main/webapp");
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk also yields directories, so only files are copied. Each file's target
			// parent folders are created first, which keeps the relative layout of
			// src/main/webapp.
			for (Path p : (Iterable<Path>) files::iterator)
				if (!Files.isDirectory(p))
					Files.copy(p, Files.createDirectories(webapp.toPath().resolve(from.relativize(p)).getParent()).resolve(p.getFileName()),
							StandardCopyOption.REPLACE_EXISTING);
		}
		WebApp.start(webapp.getPath());
		admin.login("admin", "admin@123");
	}

	@AfterClass
	public static void stop() throws Exception {
		ConnectionHolder.removeObjectHolder();
		WebApp.stop();
	}

	/** A generation request: fields are name, comment, length, align, seq. */
	private static String request(String op, String editable, String ns, String path, String more) {
		StringBuilder fields = new StringBuilder();
		String[] cols = { "ITEM_ID", "ITEM_NAME", "QTY", "PRICE", "STATUS", "CREATE_BY", "CREATE_TIME", "MODIFY_BY", "MODIFY_TIME" };
		// The nine columns get comment ColN, an empty length, align i % 3 and seq 9 - i, so their
		// order is reversed: ITEM_ID has align 0 and seq 9, MODIFY_TIME has align 2 and seq 1.
		for (int i = 0; i < cols.length; i++)
			fields.append("<f><n>" + cols[i] + "</n><c>Col" + i + "</c><l></l><a>" + (i % 3) + "</a><s>" + (9 - i) + "</s></f>");
		// path and more go in unescaped, which lets callers pass a details block or a relative
		// path containing "..".
		return "<" + op + " xmlns=\"codegen\"><gen editable=\"" + editable + "\"><SERVICE_NAME>Items</SERVICE_NAME><NAMESPACE>" + ns
				+ "</NAMESPACE><TABLE_NAME>demo_item</TABLE_NAME><OBJECT_TYPE>TABLE</OBJECT_TYPE><PATH>" + path
				+ "</PATH><AUTHOR>me</AUTHOR><fields>" + fields + "</fields><querys><q><n>ITEM_NAME</n></q></querys>" + more + "</gen></" + op + ">";
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(webapp, path).toPath()), "UTF-8");
	}

	@Test
	public void listsColumnsAndGeneratesPagesWithWorkingOperations() throws Exception {
		String cols = admin.call("codegen", "listColumns",
				"<listColumns xmlns=\"codegen\" type=\"Select\"><Select><query><TABLE_NAME><vls><vl>DEMO_ITEM</vl></vls></TABLE_NAME></query></Select></listColumns>").text();
		// Given no length or align, listColumns reports ITEM_ID as primary key with length 80 and
		// align 0, and PRICE with length 90 and align 2.
		assertTrue(cols, cols.contains("<row><COLUMN_NAME>ITEM_ID</COLUMN_NAME><COMMENTS>ITEM_ID</COMMENTS><COLUMN_LEN>80</COLUMN_LEN>"
				+ "<COLUMN_ALIGN>0</COLUMN_ALIGN><SEQ>1</SEQ><IS_PK>1</IS_PK></row>"));
		assertTrue(cols, cols.contains("<COLUMN_NAME>PRICE</COLUMN_NAME><COMMENTS>PRICE</COMMENTS><COLUMN_LEN>90</COLUMN_LEN><COLUMN_ALIGN>2</COLUMN_ALIGN>"));

		assertTrue(admin.call("codegen", "singleCodeGen", request("singleCodeGen", "0", "items", "/gen/items/", "")).text().contains("<svl>1</svl>"));
		String[] files = new File(webapp, "gen/items").list();
		Arrays.sort(files);
		// Sorting makes the expected string independent of the order File.list returns names in.
		assertEquals("[Add.html, DEMO_ITEM_validate.js, Edit.html, Main.html]", Arrays.toString(files));
		String main = admin.get("/gen/items/Main.html").text();
		assertTrue(main, main.contains("\"../../services/items/\" + name") && main.contains("var op = \"Items\";"));
		// columns in seq order, the generated key left out of the input form
		assertTrue(main.indexOf(">Col8<") < main.indexOf(">Col0<"));
		assertFalse(read("gen/items/Add.html").contains("name=\"ITEM_ID\""));
		// the generated operations answer as the page calls them
		String list = admin.call("items", "listItems", "<listItems xmlns=\"items\" type=\"Select\"><Select><query><ITEM_NAME co=\"eq\"><vls><vl>beta</vl></vls>"
				+ "</ITEM_NAME></query></Select></listItems>").text();
		// listItems and saveItems answer only because singleCodeGen registered them for namespace
		// items.
		assertTrue(list, list.contains("<ITEM_ID>1002</ITEM_ID><ITEM_NAME>beta</ITEM_NAME>"));
		String saved = admin.call("items", "saveItems", "<saveItems xmlns=\"items\" type=\"Update\"><Update type=\"insert\"><row><ITEM_NAME>made</ITEM_NAME>"
				+ "</row></Update></saveItems>").text();
		assertTrue(saved, saved.contains("<saveItemsResponse xmlns=\"items\"><svl>"));

		// master/detail form: the master's editable grid
		assertTrue(admin.call("codegen", "mutilCodeGen", request("mutilCodeGen", "1", "itemgrid", "gen/grid", "<details><d TITLE=\"Codes\" "
				+ "TABLE_NAME=\"SYS_DICT\" REF_ID=\"DICTID\" MASTER_ID=\"ITEM_ID\" editable=\"1\"><fields><f><n>NAME</n><c>Name</c><l>80</l><a>0</a><s>1</s>"
				+ "</f></fields></d></details>")).text().contains("<svl>1</svl>"));
		// This path has no leading slash, unlike "/gen/items/", and is accepted too.
		assertTrue(read("gen/grid/Main.html").contains("var pkfield = \"ITEM_ID\";"));
		assertTrue(read("gen/grid/DEMO_ITEM_validate.js").contains("{name: \"ITEM_NAME\", label: \"Col1\", required: true,"));
		assertEquals(2, count("select count(*) n from ws_operation where namespace = ? and operation in ('listItemgrid', 'saveItemgrid')", "itemgrid"));
	}

	private static int count(String sql, String param) {
		// The SQL aliases the count as n, and the row map is read with the key N.
		return ((Number) DAOFactory.createDAO().createQuery(sql, new Object[] { param }).uniqueResult().get("N")).intValue();
	}

	@Test
	public void pathOutsideTheWebAppIsRefusedBeforeAnyRowIsWritten() throws Exception {
		String text = admin.call("codegen", "singleCodeGen", request("singleCodeGen", "0", "outside", "gen/../../outside", "")).text();
		assertTrue(text, text.contains("Path outside of application root"));
		// "gen/../../outside" resolves to a folder next to the webapp copy, so a stray folder
		// would appear there. No ws_service row for the namespace may exist either.
		assertFalse(new File(webapp.getParentFile(), "outside").exists());
		assertEquals(0, count("select count(*) n from ws_service where namespace = ?", "outside"));
	}
}
