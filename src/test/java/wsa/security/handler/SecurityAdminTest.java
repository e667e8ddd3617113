/*
 * Runs the security namespace's admin operations as ADMIN, logged in once for the whole class, and
 * checks each change through what other users can then call or see. call builds the operation
 * element around a given tail of attributes and body. update sends one Update row, params sends
 * positional p0, p1 and so on, and users lists users by user code. The effect of a permission
 * change is read through denied, which looks for the S4032 fault.
 */
package wsa.security.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import support.Browser;
import support.Db;
import support.WebApp;

/** Namespace security: users, permissions (the frmwrk procedures), data scopes, menus, customer filter. */
public class SecurityAdminTest {
	private static final Browser admin = new Browser();

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		admin.login("ADMIN", "admin@123");
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	private static String call(Browser b, String op, String inner) throws Exception {
		// inner starts inside the open tag: it holds the remaining attributes, the closing bracket
		// and the body. For example, type="params"><w>…</w> gives <op xmlns="security"
		// type="params"><w>…</w></op>.
		return b.call("security", op, "<" + op + " xmlns=\"security\" " + inner + "</" + op + ">").text();
	}

	private static String update(String op, String type, String row) throws Exception {
		return call(admin, op, "type=\"Update\"><Update type=\"" + type + "\"><row>" + row + "</row></Update>");
	}

	private static String params(String op, String... values) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++)
			sb.append("<p name=\"p").append(i).append("\">").append(values[i]).append("</p>");
		return call(admin, op, "type=\"params\"><w>" + sb + "</w>");
	}

	private static String users(String code) throws Exception {
		return call(admin, "listUsers", "type=\"Select\"><Select><query><USER_CODE co=\"eq\" type=\"string\"><vl>" + code
				+ "</vl></USER_CODE></query></Select>");
	}

	@Test
	public void userIsInsertedUpdatedResetAndDeleted() throws Exception {
		String r = update("saveUser", "insert", "<USER_CODE>NEWUSER</USER_CODE><USER_NAME>New</USER_NAME><ORG_ID>2</ORG_ID>");
		// The greedy leading .* captures the last svl that holds digits. If there is none,
		// replaceAll leaves the whole response, and the next assertion rejects it.
		String id = r.replaceAll("(?s).*<svl>(\\d+)</svl>.*", "$1");
		assertTrue(r, id.matches("\\d+"));
		// modify_by holds the acting user's name, not the code: ADMIN is recorded as
		// Administrator.
		assertEquals("Administrator", Db.value("select modify_by from ws_user where user_id = ?", id));
		assertTrue(update("saveUser", "update", "<USER_ID>" + id + "</USER_ID><USER_NAME>Renamed</USER_NAME>").contains("<svl>1</svl>"));
		assertTrue(users("NEWUSER").contains("<USER_NAME>Renamed</USER_NAME>"));
		// no e-mail address: the new password is the user code, and it logs in (LAST_MOD_DATE empty: change it)
		r = update("resetPwd", "update", "<USER_ID>" + id + "</USER_ID>");
		assertTrue(r, r.contains("<svl>以下用户账号没有邮箱，密码为账号：\nNEWUSER\n</svl>"));
		assertTrue(new Browser().login("newuser", "NEWUSER").location.endsWith("/editpwd.html?type=1&interval=90"));
		assertTrue(update("saveUser", "delete", "<USER_ID>" + id + "</USER_ID>").contains("<svl>1</svl>"));
		assertFalse(users("NEWUSER").contains("<row>"));
	}

	private static Browser user(String code) throws Exception {
		Browser b = new Browser();
		b.login(code, "user@123");
		return b;
	}

	/** JAAFilter refuses the call for want of a permission. */
	private static boolean denied(Browser b, String ns, String op) throws Exception {
		// Only S4032 is looked for, so any other fault, or any result, counts as allowed.
		return b.call(ns, op, "<" + op + " xmlns=\"" + ns + "\" type=\"Select\"><Select/></" + op + ">").text().contains("<Value>S4032</Value>");
	}

	@Test
	public void grantedOperationMayBeCalledAndItsMenuShows() throws Exception {
		Browser wfuser = user("WFUSER");
		assertTrue(denied(wfuser, "demo", "list"));
		assertTrue(wfuser.get("/main").text().contains("<pre id=\"menus\">[]</pre>"));
		// Grants the single operation demo$list, namespace and operation joined by $, to user W1.
		// WFUSER's browser is not logged in again, so the check after the grant runs on the same
		// session.
		String r = call(admin, "saveUserPermission", "type=\"perm\"><x userid=\"W1\"><row vl=\"demo$list\" type=\"1\"/></x>");
		assertTrue(r, r.contains("<svl>1</svl>"));
		assertFalse(denied(wfuser, "demo", "list"));
		assertTrue(wfuser.get("/main").text().contains("\"code\":\"demo\""));
		// through role 1, which USER1 holds
		Browser user1 = user("USER1");
		assertTrue(denied(user1, "security", "listOrgs"));
		r = call(admin, "saveRolePermission", "type=\"perm\"><x roleid=\"1\"><row vl=\"security$listOrgs\" type=\"1\"/></x>");
		assertTrue(r, r.contains("<svl>1</svl>"));
		assertFalse(denied(user1, "security", "listOrgs"));
	}

	@Test
	public void copyModuleGrantAndRevokeChangeWhatAUserMayCall() throws Exception {
		Browser type3 = user("TYPE3");
		assertTrue(denied(type3, "demo", "save"));
		// p0 is the source user id and p1 the target. After the copy, TYPE3 can call demo/save.
		assertTrue(params("copyUserPermission", "2", "SEC3").contains("<svl>1</svl>"));
		assertFalse(denied(type3, "demo", "save"));

		// flag is filled in by String.format: add grants the operation in module to user SEC3 and
		// role 2, and del takes it away again.
		String module = "type=\"params\"><w><p name=\"module\">demo$saveOrder</p><p name=\"userid\">SEC3</p>"
				+ "<p name=\"roleid\">2</p><p name=\"flag\">%s</p></w>";
		assertTrue(call(admin, "saveModulePermission", String.format(module, "add")).contains("<vl>保存成功!</vl>"));
		assertFalse(denied(type3, "demo", "saveOrder"));
		assertTrue(call(admin, "saveModulePermission", String.format(module, "del")).contains("<vl>保存成功!</vl>"));
		assertTrue(denied(type3, "demo", "saveOrder"));

		String r = call(admin, "deletePermUserRole", "type=\"perm\"><rows><row><namespace>demo</namespace><operation>save</operation>"
				+ "<user_id>SEC3</user_id></row></rows>");
		assertTrue(r, r.contains("<vl>删除成功</vl>"));
		assertTrue(denied(type3, "demo", "save"));
	}

	@Test
	public void permissionsOfAUserAndOfARoleArePaged() throws Exception {
		// The placeholders are the page number, extra query conditions, an id, and the column that
		// id belongs to (user_id or role_id). With pageSize 1, each page holds one row.
		String list = "type=\"Select\"><Select pageSize=\"1\" pageNo=\"%s\"><query>%s<user_id co=\"eq\" type=\"string\"><vl>%s</vl>"
				+ "</user_id><type co=\"eq\" type=\"string\"><vl>%s</vl></type></query></Select>";
		// USER1's own: demo/save and security/listRoles
		String r = call(admin, "listUserRolePerm", String.format(list, "2", "", "2", "user_id"));
		assertTrue(r, r.contains("<rows pageSize=\"1\" pageNo=\"2\" totalSizes=\"2\"><row><namespace>security</namespace>"
				+ "<operation>listRoles</operation><user_id>2</user_id></row></rows>"));
		// role 1 under the menu Demo: demo/list and demo/stock
		String menu = "<menu_id co=\"eq\" type=\"string\"><vl>1</vl></menu_id>";
		r = call(admin, "listUserRolePerm", String.format(list, "1", menu, "1", "role_id"));
		assertTrue(r, r.contains("totalSizes=\"2\"><row><namespace>demo</namespace><operation>list</operation><role_id>1</role_id></row></rows>"));
	}

	@Test
	public void dataScopeOfARoleIsSavedAndListed() throws Exception {
		// Parameters: p0 is role 2, p1 is scope ORG, and p2 is the comma-separated list of
		// organisation ids to check, 1 and 3.
		assertTrue(params("saveDataScope", "2", "ORG", "1,3").contains("<svl>1</svl>"));
		// type 1 sees every customer's organisations (the filter names CUSTOMER_CODE); the saved ones are checked
		String r = call(admin, "listUserData", "type=\"Select\"><Select><query><ROLE_ID co=\"eq\" type=\"string\"><vl>2</vl>"
				+ "</ROLE_ID><SCOPE_NO co=\"eq\" type=\"string\"><vl>ORG</vl></SCOPE_NO></query></Select>");
		// Branch, id 2, is unchecked. Ids 1 and 3 are checked and carry the operator and a
		// yyyy-MM-dd date, so the row is matched with a regular expression instead of contains.
		assertTrue(r, r.matches(".*<rows><row><ID>2</ID><NAME>Branch</NAME><CHECKED>0</CHECKED></row>"
				+ "<row><ID>1</ID><NAME>Head office</NAME><CHECKED>1</CHECKED><OPERATE_ID>Administrator</OPERATE_ID>"
				+ "<OPERATE_DATE>\\d{4}-\\d\\d-\\d\\d</OPERATE_DATE></row><row><ID>3</ID><NAME>Other customer</NAME>"
				+ "<CHECKED>1</CHECKED>.*"));
	}

	@Test
	public void menuTreeAndAMenuWithChildrenTakesNoNamespace() throws Exception {
		String tree = "/services/security/getChilds";
		// Without parent_id, the top menus come back with empty rows; with parent_id=1, the
		// children come back without a rows field.
		assertEquals("[{\"id\":\"1\",\"name\":\"Demo\",\"rows\":[]}]", admin.typed(tree, "text", null, null).text());
		assertEquals("[{\"id\":\"2\",\"name\":\"Demo items\"}]", admin.typed(tree + "?parent_id=1", "text", null, null).text());
		Browser type2 = new Browser();
		type2.login("TYPE2", "user@123");
		assertEquals("[]", type2.typed(tree, "text", null, null).text());

		String r = update("saveMenu", "update", "<MENU_ID>1</MENU_ID><NAMESPACE>demo</NAMESPACE>");
		// Menu 1 has a child, so setting its namespace is refused with fault code 1. Its child,
		// menu 2, accepts the same update.
		assertTrue(r, r.contains("<Value>1</Value></Code><Reason><Text>有子菜单的菜单不能设置对应模块。</Text>"));
		assertTrue(update("saveMenu", "update", "<MENU_ID>2</MENU_ID><NAMESPACE>demo</NAMESPACE>").contains("<svl>1</svl>"));
	}

	@Test
	public void customerFilterLimitsUsersOtherThanType1ToTheirCustomer() throws Exception {
		String list = "type=\"Select\"><Select/>";
		String r = call(admin, "listRoles", list);
		assertTrue(r, r.contains("R01") && r.contains("R02") && r.contains("R03"));
		Browser user1 = new Browser();
		user1.login("USER1", "user@123");
		r = call(user1, "listRoles", list);
		// USER1's list is cut to its customer's roles, leaving only R02 with ROLE_ID 2, while
		// ADMIN above sees all three.
		assertTrue(r, r.contains("<rows><row><ROLE_ID>2</ROLE_ID><ROLE_NO>R02</ROLE_NO>") && !r.contains("R01") && !r.contains("R03"));
	}
}
