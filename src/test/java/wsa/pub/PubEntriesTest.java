/*
 * Checks the public /pub entries from ws_pub_entry as both anonymous and logged-in callers: portal
 * portlets, the links RSS channel, CSS files, office templates (single or zipped) and office file
 * upload. A new Browser means an anonymous caller, and user1 is logged in once for the class.
 * Template and upload files live under data/store.
 */
package wsa.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import support.Browser;
import support.WebApp;

/** Public entries /pub/&lt;name&gt; of ws_pub_entry, for anonymous and logged-in users. */
public class PubEntriesTest {
	/**
	 * Logged in once in start and shared by the tests.
	 */
	private static final Browser user1 = new Browser();

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		user1.login("USER1", "user@123");
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	@Test
	public void portalShowsPublicPortletsAndTheUsersOwn() throws Exception {
		String p1 = "<portlet><portlet_id>P1</portlet_id><col_num>1</col_num><row_num>1</row_num><label_name>News</label_name>"
				+ "<port_type>1</port_type><url>news.html?a=1&amp;b=2</url><detail_url>news/all.html</detail_url><records>5</records>"
				+ "<interval>600</interval><closeable>0</closeable><configable>0</configable></portlet>";
		// Anonymous callers get only the public portlet P1; the & in its url is escaped as &amp;.
		assertTrue(new Browser().get("/pub/portal").text().contains("<Body><portlets>" + p1 + "</portlets></Body>"));
		String r = user1.get("/pub/portal").text();
		// USER1 gets P1 followed by their own portlet P2.
		assertTrue(r, r.contains("<portlets>" + p1 + "<portlet><portlet_id>P2</portlet_id><col_num>1</col_num><row_num>2</row_num>"
				+ "<label_name>My tasks</label_name><port_type>0</port_type><url>services/demo/list</url><script_url>js/tasks.js</script_url>"));
		// portlets are for user type 0 (and anonymous callers) only
		Browser admin = new Browser();
		admin.login("ADMIN", "admin@123");
		// ADMIN is not of user type 0, so the body is empty.
		assertTrue(admin.get("/pub/portal").text().contains("<Body></Body>"));
	}

	@Test
	public void linksAreAnRssChannel() throws Exception {
		String mail = "<item><title><![CDATA[Mail]]></title><link>http://mail.example.com/?u=1&amp;l=en</link>"
				+ "<description><![CDATA[]]></description></item>";
		String rss = "<rss version=\"2.0\"><channel><title><![CDATA[友情连接]]></title><link></link>";
		// Anonymous callers get only the Mail item.
		assertTrue(new Browser().get("/pub/links").text().endsWith(rss + mail + "</channel></rss>"));
		String r = user1.get("/pub/links").text();
		// USER1 gets an ERP single-sign-on item before the Mail item.
		assertTrue(r, r.endsWith(rss + "<item><title><![CDATA[ERP]]></title><link>/pub/sso?appno=ERP</link>"
				+ "<description><![CDATA[]]></description></item>" + mail + "</channel></rss>"));
	}

	@Test
	public void eachCssFileWithItsUrlsOnTheContextPath() throws Exception {
		String css = new Browser().get("/pub/css?css=css/wsa.css").text();
		// The css parameter works with or without a leading slash, and url() paths come out rooted
		// at /images.
		assertTrue(css, css.contains("h1 { background: url(/images/logo.png) no-repeat;"));
		css = new Browser().get("/pub/css?css=/css/print.css").text();
		assertTrue(css, css.contains("url(/images/logo-print.png)"));
	}

	@Test
	public void officeTemplatesFromTheStoreATableColumnAndTheWebAppZipped() throws Exception {
		File tpl = new File("data/store/tpl/letter.txt");
		tpl.getParentFile().mkdirs();
		FileWriter w = new FileWriter(tpl);
		w.write("store letter");
		w.close();
		String get = "/pub/getofficetemplatefile?office_file_key=";
		// A file: key reads a path under data/store.
		assertEquals("store letter", new Browser().get(get + "file:tpl/letter.txt").text());
		// The db: key names the table, key column, content column and key value in turn. The .doc
		// row is expected to be served as a Word file.
		Browser.Response r = new Browser().get(get + "db:/WS_OFFICE_TPL/TPL_ID/TPL_FILE/T1.doc");
		assertEquals("application/vnd.ms-word", r.contentType);
		assertEquals("Dear customer,", r.text());
		assertEquals(404, new Browser().get(get + "file:tpl/none.txt").status);
		// only a binary column is sent
		assertEquals(404, new Browser().get(get + "db:/WS_OFFICE_TPL/TPL_ID/TPL_NAME/T1.doc").status);

		// office_file_key repeats, and zip_mine=1 packs all three files into one zip.
		r = new Browser().get(get + "file:tpl/letter.txt&office_file_key=db:/WS_OFFICE_TPL/TPL_ID/TPL_FILE/T1.doc"
				+ "&office_file_key=css/print.css&zip_mine=1");
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.bytes));
		StringBuilder names = new StringBuilder();
		for (ZipEntry e; (e = zip.getNextEntry()) != null;)
			names.append(e.getName()).append(':').append(new Scanner(zip).nextLine().length()).append(' ');
		// Three entries, one for each key, including print.css.
		assertEquals(3, names.toString().split(" ").length);
		assertTrue(names.toString(), names.toString().contains("letter.txt:12 ") && names.toString().contains("T1.doc:14 "));
	}

	@Test
	public void officeFilesAreUploadedToTheStoreByLoggedInUsers() throws Exception {
		String up = "/pub/uploadofficefile?upload_ctxpath=tpl/up/new.doc";
		// The same upload is refused as not found when anonymous, and accepted for USER1.
		assertEquals(404, new Browser().send("POST", up, "application/octet-stream", "anonymous", null).status);
		assertEquals(200, user1.send("POST", up, "application/octet-stream", "uploaded", null).status);
		// The upload_ctxpath value is the target path under data/store.
		assertEquals("uploaded", new String(Files.readAllBytes(new File("data/store/tpl/up/new.doc").toPath()), "UTF-8"));
	}

	@Test
	public void anUnknownEntryIsNotFound() throws Exception {
		// A name with no ws_pub_entry row gives 404.
		assertEquals(404, new Browser().get("/pub/nosuch").status);
	}
}
