/*
 * Exercises the system namespace as TYPE2: cache sizes and refresh, browsing the web folders,
 * log-file operations and WebDAV locks. The cache and lock tests seed state directly through
 * CacheManager and DAVLockManager and expect the server's answers to reflect it. The log test
 * writes its own file under data/wordserver/logs and removes it again through deleteLogFile.
 */
package wsa.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import support.Browser;
import support.WebApp;
import wsa.cache.CacheManager;
import wsa.transport.wedav.DAVLockManager;
import wsa.transport.wedav.LockInfo;

/** Namespace system (user type 2 only): caches, web folders, log files, WebDAV locks. */
public class SystemAdminTest {
	private static final Browser b = new Browser();

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		b.login("TYPE2", "user@123");
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	private static String params(String op, String... values) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++)
			sb.append("<p name=\"p").append(i).append("\">").append(values[i]).append("</p>");
		return b.call("system", op, "<" + op + " xmlns=\"system\" type=\"params\"><w>" + sb + "</w></" + op + ">").text();
	}

	@Test
	public void cacheInfoAndRefresh() throws Exception {
		// The entry put here must show up as SIZE 1 in the server's answer.
		CacheManager.getInstance().getCache("permissionCache").put("demolist", 1);
		assertTrue(params("getCacheInfo").contains("<row><LEVEL>1</LEVEL><ID>permissionCache</ID><NAME>权限缓存</NAME><SIZE>1</SIZE></row>"));
		// refreshCache takes the cache as an Update row of ID and LEVEL and empties it, so the
		// size drops to 0.
		b.call("system", "refreshCache", "<refreshCache xmlns=\"system\" type=\"Update\"><Update type=\"update\"><row><ID>permissionCache</ID>"
				+ "<LEVEL>1</LEVEL></row></Update></refreshCache>");
		assertTrue(params("getCacheInfo").contains("<ID>permissionCache</ID><NAME>权限缓存</NAME><SIZE>0</SIZE>"));
	}

	@Test
	public void browsesTheWebFolders() throws Exception {
		String select = "<browseFiles xmlns=\"system\" type=\"Select\"><Select>%s</Select></browseFiles>";
		String r = b.call("system", "browseFiles", String.format(select, "")).text();
		// Folders show is_dir 1 and an empty size, and WEB-INF is not listed at the root.
		assertTrue(r, r.contains("<row><name>css</name><is_dir>1</is_dir><path_id>/css</path_id><size></size>") && !r.contains("WEB-INF"));
		r = b.call("system", "browseFiles", String.format(select, "<query><path_id co=\"eq\" type=\"string\"><vl>/css</vl></path_id></query>")).text();
		// File sizes are given in bytes with a " B" suffix.
		assertTrue(r, r.matches(".*<row><name>wsa.css</name><is_dir>0</is_dir><path_id>/css</path_id><size>\\d+ B</size><modified_time>.*"));
	}

	@Test
	public void logFilesAreListedShownDownloadedAndDeleted() throws Exception {
		assertTrue(params("listLogFiles", "1").matches(".*<LOG_PATH>.*/logs/wsa.log</LOG_PATH><LOG_NAME>wsa.log</LOG_NAME>.*"));
		File dir = new File("data/wordserver/logs");
		dir.mkdirs();
		File log = new File(dir, "word.log");
		FileWriter w = new FileWriter(log);
		w.write("word server started");
		w.close();
		String path = log.getAbsolutePath();
		// Level 3 lists the word server's logs; 19 B is the length of "word server started".
		assertTrue(params("listLogFiles", "3").contains("<LOG_PATH>" + path + "</LOG_PATH><LOG_NAME>word.log</LOG_NAME><LOG_SIZE>19 B</LOG_SIZE>"));
		assertTrue(params("viewLogFile", path).contains("<svl><![CDATA[word server started]]></svl>"));
		// only files directly in a log folder
		assertFalse(params("viewLogFile", dir.getAbsolutePath() + "/../../../pom.xml").contains("<svl>"));

		Browser.Response r = b.call("system", "downLogFile", "<downLogFile xmlns=\"system\" type=\"Exporter\"><Exporter fileName=\"x\"><param>"
				+ "<LOG_PATH type=\"string\">" + path + "</LOG_PATH></param></Exporter></downLogFile>");
		// The export comes back as zip bytes whose first entry carries the log file's name and
		// content.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.bytes));
		assertEquals("word.log", zip.getNextEntry().getName());
		assertEquals("word server started", new java.util.Scanner(zip).nextLine());

		assertTrue(params("deleteLogFile", path).contains("<svl>1</svl>"));
		// deleteLogFile removes the file from disk, not just from the list.
		assertFalse(log.exists());
	}

	@Test
	public void webDavLocksAreListedAndKilled() throws Exception {
		LockInfo lock = new LockInfo();
		lock.setPath("/docs/a.doc");
		lock.setOwner("USER1");
		lock.setRemoteAddr("10.0.0.9");
		lock.setCreationDate(java.sql.Timestamp.valueOf("2024-05-06 07:08:09"));
		lock.setExpiresAt(java.sql.Timestamp.valueOf("2024-05-06 08:08:09").getTime());
		// The lock goes straight into the lock manager. listLocks must show it with times cut to
		// minutes, so 07:08:09 becomes 07:08.
		DAVLockManager.getInstance().addLock(lock.getPath(), lock);
		assertTrue(params("listLocks").contains("<rows><row><path>/docs/a.doc</path><owner>USER1</owner><remoteAddr>10.0.0.9</remoteAddr>"
				+ "<createDate>2024-05-06 07:08</createDate><expiresAt>2024-05-06 08:08</expiresAt></row></rows>"));
		// killLock takes the lock's path and answers 1, after which the list is empty.
		assertTrue(params("killLock", "/docs/a.doc").contains("<svl>1</svl>"));
		assertTrue(params("listLocks").contains("<rows></rows>"));
	}
}
