/*
 * Runs each upload and file store path once for every store kind, setting upload.protocolType in
 * the shared Messages properties before each pass. start points file.dir and wordserver.home at a
 * temporary folder, gives the FTP and Mongo servers free ports, starts them before the web app and
 * logs ADMIN in. stop shuts them down and deletes the temporary folder and upload-test in the web
 * root. The helpers build the SOAP envelope, the upload form with its sys_upload_file row,
 * filestore operations sent as text requests, and getFile downloads.
 */
package wsa.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import message.Messages;
import stubs.FtpStandIn;
import stubs.MongoStandIn;
import support.Browser;
import support.Config;
import support.WebApp;
import util.FileUtils;
import wsa.connector.ConnectorManager;

/**
 * Uploads (/upload), FileStoreHandler, /export and the office file entries, each against the disk
 * store, FTP (stubs.FtpStandIn) and GridFS (stubs.MongoStandIn), switched by upload.protocolType.
 */
public class FileStoreJobsTest {
	/**
	 * The values of upload.protocolType. Each loop over them leaves the last one, mongo, set for
	 * whatever runs next.
	 */
	private static final String[] STORES = { "file", "ftp", "mongo" };
	private static final Browser b = new Browser();
	private static File dir;

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("wsa-store").toFile();
		// wordserver.home lies under the same temporary folder, so uploadWordJar writes to
		// dir/word/lib, where the test reads the jar back.
		Config.set("wsa.properties", "file.dir", dir.getPath(), "wordserver.home", dir + "/word", "ftp.port", "" + freePort());
		Config.set("mongo.properties", "servers", "127.0.0.1:" + freePort());
		FtpStandIn.start(new File(dir, "ftp"));
		MongoStandIn.start();
		WebApp.start();
		b.login("ADMIN", "admin@123");
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
		FtpStandIn.stop();
		MongoStandIn.stop();
		FileUtils.deleteDir(new File("src/main/webapp/upload-test"));
		FileUtils.deleteDir(dir);
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port. The socket is closed so that a server started
		// later can bind that port, and getLocalPort still reports the port after close.
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	private static void use(String store) {
		// The live property is changed, so the next request uses that store without a restart.
		Messages.getInstance().getProperties().setProperty("upload.protocolType", store);
	}

	private static String soap(String body) {
		return "<Envelope xmlns=\"" + Browser.SOAP + "\"><Body>" + body + "</Body></Envelope>";
	}

	/** Uploads one file to place/name with its sys_upload_file row (the multipart_soap form). */
	private static String upload(String module, String record, String place, String name, String content) throws Exception {
		// multipart_soap carries the saveFile envelope for the row, upload_ctxpath the target
		// folder, and file:f a part written as name|content.
		String row = "<saveFile xmlns=\"filestore\" type=\"Update\"><Update type=\"insert\"><row><MODULEID>" + module
				+ "</MODULEID><RECORD_PKID>" + record + "</RECORD_PKID><PLACE>" + place + "</PLACE><FILENAME>" + name
				+ "</FILENAME></row></Update></saveFile>";
		return b.multipart("/upload", "multipart_soap", soap(row), "upload_ctxpath", place, "file:f", name + "|" + content).text();
	}

	private static String op(String op, String query) throws Exception {
		return b.typed("/services/filestore/" + op + "?" + query, "text", null, null).text();
	}

	private static String getFile(String name) throws Exception {
		// downloadType attachment returns the bare file body; for a missing file the body is
		// empty.
		return b.call("filestore", "getFile", "<getFile xmlns=\"filestore\" type=\"Exporter\"><Exporter fileName=\"" + name
				+ "\" downloadType=\"attachment\"/></getFile>").text();
	}

	@Test
	public void uploadsThroughTheServletInBothForms() throws Exception {
		for (String s : STORES) {
			use(s);
			String r = upload("up", s, "up/" + s, "a.txt", "A " + s);
			// The answer page lists each stored file as a hidden input whose value is place/name.
			assertTrue(r, r.contains("<INPUT TYPE='hidden' id='f' value='up/" + s + "/a.txt'>"));
			assertEquals("A " + s, getFile("up/" + s + "/a.txt"));
			assertEquals("1", op("hasFile", "relaPath=up/" + s + "&fileName=a.txt"));
			// soapnamespace + soapoperation: storeFile lists the files, the last one goes to the store
			r = b.multipart("/upload", "soapnamespace", "filestore", "soapoperation", "storeFile", "upload_ctxpath", "up/" + s,
					"file:f1", "one.txt|1", "file:f2", "two.txt|2").text();
			assertTrue(r, r.contains("id='f1' value='one.txt'><INPUT TYPE='hidden' id='f2' value='two.txt'>"));
			assertTrue(r, r.contains("id='f2' value='up/" + s + "/two.txt'>"));
			assertEquals("2", getFile("up/" + s + "/two.txt"));
		}
		// the stores' folders are upload.repository: on disk under file.dir, on FTP under the user's home
		assertTrue(new File(dir, "store/up/file/a.txt").isFile());
		assertTrue(new File(dir, "ftp/store/up/ftp/a.txt").isFile());
	}

	@Test
	public void fileStoreHandlerOperations() throws Exception {
		for (String s : STORES) {
			use(s);
			String m = "m" + s;
			upload(m, "r1", m + "/r1", "a.txt", "a");
			upload(m, "r1", m + "/r1", "b.txt", "b");
			upload(m, "r2", m + "/r2", "c.txt", "c");
			assertEquals("a", getFile(m + "/r1/a.txt"));
			// single=1 asks whether the folder holds any file; leading and trailing slashes are
			// accepted.
			assertEquals("1", op("hasFile", "relaPath=/" + m + "/r1/&single=1"));
			long pkid;
			// deleteFile needs the pkid, which is read directly from sys_upload_file over a
			// connection from the default connector, closed by try-with-resources.
			try (Connection c = ConnectorManager.getInstance().getDefaultConnector().getNewConnection()) {
				ResultSet rs = c.createStatement().executeQuery("select pkid from sys_upload_file where moduleid = '" + m + "' and filename = 'a.txt'");
				rs.next();
				pkid = rs.getLong(1);
			}
			// deleteData=1 with the pkid removes the row as well as the file. b.txt in the same
			// folder stays.
			assertEquals("1", op("deleteFile", "relaPath=" + m + "/r1&fileName=a.txt&deleteData=1&pkid=" + pkid));
			assertEquals("0", op("hasFile", "relaPath=" + m + "/r1&fileName=a.txt"));
			assertEquals("", getFile(m + "/r1/a.txt"));
			assertEquals("1", op("hasFile", "relaPath=" + m + "/r1&fileName=b.txt"));

			// deleteFiles works by module and record id and removes what is left under r1, here
			// b.txt.
			assertEquals("1", op("deleteFiles", "moduleid=" + m + "&recordpkid=r1"));
			assertEquals("0", op("hasFile", "relaPath=" + m + "/r1&single=1"));
			assertEquals("", getFile(m + "/r1/b.txt"));

			assertEquals("1", op("deleteDir", "relaPath=" + m + "/r2"));
			assertEquals("0", op("hasFile", "relaPath=" + m + "/r2&single=1"));
			assertEquals(s, "", getFile(m + "/r2/c.txt"));
		}
	}

	@Test
	public void exportServesStoredFilesUnderDocs() throws Exception {
		for (String s : STORES) {
			use(s);
			// Stored under /docs/<store>, which /export serves even to a browser that has not
			// logged in.
			upload("docs", s, "/docs/" + s, "e.txt", "E " + s);
			Browser anonymous = new Browser();
			assertEquals("E " + s, anonymous.get("/export/" + s + "/e.txt").text());
			Browser.Response r = anonymous.get("/export/" + s + "/missing.txt");
			assertEquals("text/html", r.contentType);
			assertTrue(r.text(), r.text().contains("您所打开的文件不存在，或者被删除。"));
		}
	}

	@Test
	public void directoryUploadsAndOfficeFiles() throws Exception {
		for (String s : STORES) {
			use(s);
			// p name="1" names a folder in the web root, so the uploaded page is served straight
			// from /upload-test; stop deletes that folder.
			String params = "<uploadFile xmlns=\"filestore\" type=\"params\"><w><p name=\"1\">upload-test</p></w></uploadFile>";
			b.multipart("/upload", "multipart_soap", soap(params), "file:f", s + ".html|page " + s);
			assertEquals("page " + s, b.get("/upload-test/" + s + ".html").text());
			b.multipart("/upload", "soapnamespace", "filestore", "soapoperation", "uploadWordJar", "file:jar", s + ".jar|jar " + s);
			assertEquals("jar " + s, new String(Files.readAllBytes(new File(dir, "word/lib/" + s + ".jar").toPath()), "UTF-8"));

			String tpl = "tpl/" + s + "/letter.doc";
			// The raw request body is the document and upload_ctxpath in the query is its path.
			// The same path, prefixed with file:, is the key that fetches it back.
			assertEquals(200, b.send("POST", "/pub/uploadofficefile?upload_ctxpath=" + tpl, "application/octet-stream", "Dear " + s, null).status);
			Browser.Response r = b.get("/pub/getofficetemplatefile?office_file_key=file:" + tpl);
			assertEquals("application/vnd.ms-word", r.contentType);
			assertEquals("Dear " + s, r.text());
			assertEquals(404, b.get("/pub/getofficetemplatefile?office_file_key=file:tpl/" + s + "/none.doc").status);
		}
	}

	@Test
	public void anEmptyOrAnonymousUploadStoresNothing() throws Exception {
		for (String s : STORES) {
			use(s);
			// A store made directly by the factory for the current protocolType checks the outcome
			// next to the servlet. destroy releases it on every pass.
			FileStore fs = FileStoreFactory.createFileStore();
			try {
				// no file chosen: the form fields alone, nothing stored, no error
				String r = b.multipart("/upload", "upload_ctxpath", "empty/" + s, "file:f", "|").text();
				assertFalse(r, r.contains("upload_error_msg"));
				List<VirtualFile> files = fs.listFiles("empty/" + s, null);
				assertTrue(s, files == null || files.isEmpty());
				// an empty file is stored empty
				assertTrue(upload("empty", s, "empty/" + s, "zero.txt", "").contains("value='empty/" + s + "/zero.txt'"));
				assertTrue(s, fs.hasFile("empty/" + s, "zero.txt"));
				assertFalse(s, fs.hasFile("empty/" + s, "o.txt"));
			} finally {
				fs.destroy();
			}
		}
		Browser anonymous = new Browser();
		// Without a login the upload answers 500 and nothing reaches the disk store.
		assertEquals(500, anonymous.multipart("/upload", "upload_ctxpath", "anon/file", "file:f", "x.txt|x").status);
		assertFalse(new File(dir, "store/anon/file/x.txt").exists());
	}

	@Test
	public void aMissingFileGivesNothingBack() throws Exception {
		for (String s : STORES) {
			use(s);
			assertEquals("", getFile("none/" + s + "/missing.txt"));
			assertEquals("0", op("hasFile", "relaPath=none/" + s + "&fileName=missing.txt"));
			assertEquals("0", op("deleteFile", "relaPath=none/" + s + "&fileName=missing.txt"));
		}
		// a parent segment is refused before any store is asked
		assertTrue(op("deleteFile", "relaPath=../x&fileName=a.txt").contains("Invalid path: ../x"));
	}
}
