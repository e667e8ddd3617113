/*
 * Integration tests of the DAO against the database of a web app started in Jetty once per class.
 * The tests cover insert, get, update, list and delete on DEMO_ITEM under sequence, max-plus-one
 * and UUID key policies, the not-null check, paged and grouped queries, and how SQL errors are
 * translated. Each test obtains its DAO from DAOFactory. ConnectionHolder.removeObjectHolder runs
 * after every test. A key-policy change only reaches the DAO after the metadata row is updated and
 * the cache is cleared.
 */
package dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdbc.ConnectionHolder;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import support.WebApp;
import wsa.cache.CacheManager;

/** The DAO as handlers use it: DAOFactory.createDAO() on the default connector of the started web app. */
public class DAOTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	@After
	public void release() {
		ConnectionHolder.removeObjectHolder();
	}

	/** Changes DEMO_ITEM's key policy the way an administrator does: metadata row, then cache refresh. */
	private static void setKeyPolicy(int policy, String expr) throws Exception {
		DAO dao = DAOFactory.createDAO();
		dao.createUpdate("update ws_column_metadata set pk_policy = ?, policy_exp = ? where table_name = 'DEMO_ITEM'",
				new Object[] { policy, expr }).executeUpdate();
		// The clear makes the next insert read the changed pk_policy instead of the policy it
		// cached earlier.
		CacheManager.getInstance().clear();
	}

	private static Map<String, Object> item(String name, int qty) {
		HashMap<String, Object> row = new HashMap<String, Object>();
		row.put("ITEM_NAME", name);
		// QTY is given as a string, as a form would send it, yet crudWithSequenceKey reads it back
		// as a Number.
		row.put("QTY", String.valueOf(qty));
		return row;
	}

	@Test
	public void crudWithSequenceKey() {
		DAO dao = DAOFactory.createDAO();
		String id = dao.insert("DEMO_ITEM", (HashMap<String, Object>) item("delta", 7));
		// Under the sequence policy (DEMO_ITEM_SEQ, restored at the end of
		// insertWithMaxPlusOneAndUuidKeys) the returned key is all digits.
		assertTrue(id.matches("\\d+"));

		Map<String, Object> row = dao.get("DEMO_ITEM", id);
		assertEquals("delta", row.get("ITEM_NAME"));
		assertEquals(7, ((Number) row.get("QTY")).intValue());
		assertEquals(1, ((Number) row.get("STATUS")).intValue()); // column default
		assertNotNull(row.get("CREATE_TIME"));

		HashMap<String, Object> change = new HashMap<String, Object>();
		change.put("ITEM_ID", id);
		change.put("QTY", "8");
		// update and delete return the affected row count as text, here "1".
		assertEquals("1", dao.update("DEMO_ITEM", change));
		assertEquals(8, ((Number) dao.get("DEMO_ITEM", id).get("QTY")).intValue());

		boolean listed = false;
		// The |= keeps listed true once any row has the new id, so the loop need not stop early.
		for (HashMap<String, Object> r : dao.list("DEMO_ITEM"))
			listed |= id.equals(r.get("ITEM_ID"));
		assertTrue(listed);

		assertEquals("1", dao.delete("DEMO_ITEM", id));
		// Once the row is deleted, get returns null rather than throwing.
		assertNull(dao.get("DEMO_ITEM", id));
	}

	@Test
	public void insertWithMaxPlusOneAndUuidKeys() throws Exception {
		try {
			// Policy 3 issues the current maximum ITEM_ID plus one. The max is read first so the
			// expected key is known: for example, a max of 1003 gives 1004.
			setKeyPolicy(3, null);
			DAO dao = DAOFactory.createDAO();
			Number max = (Number) dao.createQuery("select max(to_number(item_id)) m from demo_item").uniqueResult().get("M");
			String id = dao.insert("DEMO_ITEM", (HashMap<String, Object>) item("max", 1));
			assertEquals(String.valueOf(max.intValue() + 1), id);
			dao.delete("DEMO_ITEM", id);
			// several rows at once take one key each
			String[] ids = dao.insert("DEMO_ITEM", new HashMap[] { (HashMap<String, Object>) item("max", 1), (HashMap<String, Object>) item("max", 2) });
			// Keys are handed out in array order, so with a max of 1003 the pair gets 1004 and
			// 1005.
			assertEquals((max.intValue() + 1) + "," + (max.intValue() + 2), ids[0] + "," + ids[1]);
			dao.delete("DEMO_ITEM", ids[0]);
			dao.delete("DEMO_ITEM", ids[1]);

			// Policy 5 yields a 36-character key of hex digits and dashes.
			setKeyPolicy(5, null);
			id = DAOFactory.createDAO().insert("DEMO_ITEM", (HashMap<String, Object>) item("uuid", 1));
			assertTrue(id.matches("[0-9a-f-]{36}"));
			assertEquals("uuid", DAOFactory.createDAO().get("DEMO_ITEM", id).get("ITEM_NAME"));
			DAOFactory.createDAO().delete("DEMO_ITEM", id);
		} finally {
			// Runs in finally so a failed assertion cannot leave later tests inserting with
			// max-plus-one or UUID keys.
			setKeyPolicy(2, "DEMO_ITEM_SEQ");
		}
	}

	@Test
	public void missingNotNullValueIsRefused() {
		HashMap<String, Object> row = new HashMap<String, Object>();
		row.put("QTY", "1");
		try {
			// The row lacks ITEM_NAME, so the DAO refuses it with a DataAccessException whose
			// message names the column.
			DAOFactory.createDAO().insert("DEMO_ITEM", row);
			fail("ITEM_NAME is not null");
		} catch (DataAccessException e) {
			assertTrue(e.getMessage().contains("ITEM_NAME"));
		}
	}

	@Test
	public void pagedQueryWithRownum() {
		Query q = DAOFactory.createDAO().createQuery("select item_id, item_name from demo_item order by item_id");
		q.setLimit(2);
		q.setOffset(1);
		List<HashMap<String, Object>> rows = q.list();
		// getCount gives the total of the unpaged query (3), while list returns only the page:
		// offset 1 skips the first row and limit 2 takes the next two.
		assertEquals(3, q.getCount());
		assertEquals(2, rows.size());
		assertEquals("1002", rows.get(0).get("ITEM_ID"));
		assertEquals("1003", rows.get(1).get("ITEM_ID"));
	}

	@Test
	public void pagedGroupedQueryCountsTheGroups() {
		Query q = DAOFactory.createDAO().createQuery("DEMO_ITEM");
		q.getSelectBuilder().addColumnName("ITEM_ID").addGroupBy("ITEM_ID");
		q.setLimit(1);
		assertEquals(1, q.list().size());
		// Grouping by the key makes one group per row, so the count equals the full list size, not
		// the single row of the page.
		assertEquals(DAOFactory.createDAO().list("DEMO_ITEM").size(), q.getCount());
	}

	@Test
	public void sqlErrorBecomesDataAccessExceptionWithItsCode() {
		try {
			DAOFactory.createDAO().createQuery("select * from no_such_table").list();
			fail();
		} catch (DataAccessException e) {
			// The database's error code for the missing table surfaces through getErrorCode. The
			// driver's text is the part of the message before the first ';'.
			assertEquals("42102", e.getErrorCode());
			assertEquals("Table or view not found", e.getMessage().split(";")[0]);
		}
	}
}
