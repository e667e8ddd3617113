/*
 * Tests CodeGenerator.genCode on the web app's current connection. Each code is a literal prefix
 * plus the current year, followed by the next number for that prefix taken from DEMO_ITEM.ITEM_ID.
 * As the assertions show (001, 025, 042), the number is zero-padded to three digits.
 */
package sequence;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import jdbc.ConnectionHolder;
import dao.DAO;
import dao.DAOFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import support.WebApp;

public class CodeGeneratorTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Removed after all tests, before the web app stops, because gen() works on the thread's
		// current connection.
		ConnectionHolder.removeObjectHolder();
		WebApp.stop();
	}

	private static String gen() {
		return CodeGenerator.getInstance(ConnectionHolder.getCurrentConnection())
				.genCode("IT<$Dyyyy><$STDEMO_ITEM*FITEM_ID*L3>");
	}

	@Test
	public void constantDateAndNextSequenceNumberPerPrefix() throws Exception {
		String prefix = "IT" + new SimpleDateFormat("yyyy").format(new Date());
		assertEquals(prefix + "001", gen());
		// the first number of a prefix with no rows is the pattern's initial value
		assertEquals("IN025", CodeGenerator.getInstance(ConnectionHolder.getCurrentConnection())
				.genCode("IN<$STDEMO_ITEM*FITEM_ID*L3*I25>"));
		DAO dao = DAOFactory.createDAO();
		dao.createUpdate("insert into demo_item(item_id, item_name) values(?, 'coded')",
				new Object[] { prefix + "041" }).executeUpdate();
		try {
			assertEquals(prefix + "042", gen());
		} finally {
			// Deleted in finally so that a rerun starts again at 001.
			dao.createUpdate("delete from demo_item where item_id = ?", new Object[] { prefix + "041" }).executeUpdate();
		}
	}
}
