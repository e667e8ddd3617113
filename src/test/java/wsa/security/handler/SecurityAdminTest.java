package wsa.security.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import message.Messages;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import support.Browser;
import support.WebApp;

/** Namespace security: users, permissions (frmwrk.* procedures), data scopes, menus, customer filter. */
public class SecurityAdminTest {
	private static final Browser admin = new Browser();
	private static final List<String> calls = new ArrayList<String>();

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
		String id = r.replaceAll("(?s).*<svl>(\\d+)</svl>.*", "$1");
		assertTrue(r, id.matches("\\d+"));
		assertTrue(update("saveUser", "update", "<USER_ID>" + id + "</USER_ID><USER_NAME>Renamed</USER_NAME>").contains("<svl>1</svl>"));
		assertTrue(users("NEWUSER").contains("<USER_NAME>Renamed</USER_NAME>"));
		// no e-mail address: the new password is the user code, and it logs in (LAST_MOD_DATE empty: change it)
		r = update("resetPwd", "update", "<USER_ID>" + id + "</USER_ID>");
		assertTrue(r, r.contains("<svl>以下用户账号没有邮箱，密码为账号：\nNEWUSER\n</svl>"));
		assertTrue(new Browser().login("newuser", "NEWUSER").location.endsWith("/editpwd.html?type=1&interval=90"));
		assertTrue(update("saveUser", "delete", "<USER_ID>" + id + "</USER_ID>").contains("<svl>1</svl>"));
		assertFalse(users("NEWUSER").contains("<row>"));
	}

	/** Stand-ins for the Oracle package frmwrk, made in this test's database: each records its call. */
	public static void permission(Connection c, String id, String operator, int kind) throws Exception {
		record(c, "Proc_permission(" + id + "," + operator + "," + kind + ")", "TEMP_METHODS_SESSION");
	}

	public static void copyPermission(Connection c, String source, String operator) throws Exception {
		record(c, "Proc_copy_permission(" + source + "," + operator + ")", "TEMP_SCOPES_SESSION");
	}

	public static void modulePermission(Connection c, String addOrDel, String operator) throws Exception {
		record(c, "Proc_ModulePermission(" + addOrDel + "," + operator + ")", "TEMP_METHODS_SESSION");
	}

	public static void deletePermission(Connection c, String type) throws Exception {
		record(c, "proc_deletepermuserrole(" + type + ")", "TEMP_PERMDEL_SESSION");
	}

	private static void record(Connection c, String call, String table) throws Exception {
		StringBuilder sb = new StringBuilder(call);
		ResultSet rs = c.createStatement().executeQuery("select * from " + table);
		while (rs.next()) {
			sb.append(' ');
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				sb.append(i > 1 ? "," : "").append(rs.getString(i));
		}
		c.createStatement().execute("delete from " + table);
		calls.add(sb.toString());
	}

	@Test
	public void grantsFillTheTemporaryTablesAndCallTheOracleProcedures() throws Exception {
		try (Connection c = DriverManager.getConnection(Messages.getInstance().getProperty("oracle.properties", "driver-url"), "sa", "")) {
			String cls = "'" + SecurityAdminTest.class.getName() + ".";
			c.createStatement().execute("CREATE SCHEMA IF NOT EXISTS FRMWRK");
			c.createStatement().execute("CREATE ALIAS FRMWRK.PROC_PERMISSION FOR " + cls + "permission'");
			c.createStatement().execute("CREATE ALIAS FRMWRK.PROC_COPY_PERMISSION FOR " + cls + "copyPermission'");
			c.createStatement().execute("CREATE ALIAS FRMWRK.PROC_MODULEPERMISSION FOR " + cls + "modulePermission'");
			c.createStatement().execute("CREATE ALIAS FRMWRK.PROC_DELETEPERMUSERROLE FOR " + cls + "deletePermission'");
		}
		String rows = "<row vl=\"demo$list\" type=\"1\"/><row vl=\"demo$save\" type=\"0\"/>";
		assertTrue(call(admin, "saveUserPermission", "type=\"perm\"><x userid=\"2\">" + rows + "</x>").contains("<svl>1</svl>"));
		assertTrue(call(admin, "saveRolePermission", "type=\"perm\"><x roleid=\"1\">" + rows + "</x>").contains("<svl>1</svl>"));
		assertTrue(params("copyUserPermission", "2", "SEC3,SECW").contains("<svl>1</svl>"));
		String r = call(admin, "saveModulePermission", "type=\"params\"><w><p name=\"module\">demo$list,demo$save</p>"
				+ "<p name=\"userid\">2</p><p name=\"roleid\">1</p><p name=\"flag\">add</p></w>");
		assertTrue(r, r.contains("<vl>保存成功!</vl>"));
		r = call(admin, "deletePermUserRole", "type=\"perm\"><rows><row><namespace>demo</namespace><operation>save</operation>"
				+ "<user_id>2</user_id></row></rows>");
		assertTrue(r, r.contains("<vl>删除成功</vl>"));
		assertEquals("[Proc_permission(2,1,1) demo,list,1 demo,save,0, Proc_permission(1,1,0) demo,list,1 demo,save,0, "
				+ "Proc_copy_permission(2,1) SEC3 SECW, Proc_ModulePermission(add,1) demo,list,1 demo,save,1 2,u,2 1,r,3, "
				+ "proc_deletepermuserrole(user) demo,save,2]", calls.toString());
		// the paged list: 7 in, a VARCHAR out and a REF CURSOR out (-10), which H2 has no type for
		r = call(admin, "listUserRolePerm", "type=\"Select\"><Select pageSize=\"10\" pageNo=\"1\"><query><user_id co=\"eq\" "
				+ "type=\"string\"><vl>2</vl></user_id><type co=\"eq\" type=\"string\"><vl>user_id</vl></type></query></Select>");
		assertTrue(r, r.contains("call frmwrk.Proc_listUserRolePerm(?, ?, ?, ?, ?, ?, ?, ?, ?)"));
	}

	@Test
	public void dataScopeOfARoleIsSavedAndListed() throws Exception {
		assertTrue(params("saveDataScope", "2", "ORG", "1,3").contains("<svl>1</svl>"));
		// type 1 sees every customer's organisations (the filter names CUSTOMER_CODE); the saved ones are checked
		String r = call(admin, "listUserData", "type=\"Select\"><Select><query><ROLE_ID co=\"eq\" type=\"string\"><vl>2</vl>"
				+ "</ROLE_ID><SCOPE_NO co=\"eq\" type=\"string\"><vl>ORG</vl></SCOPE_NO></query></Select>");
		assertTrue(r, r.matches(".*<rows><row><ID>2</ID><NAME>Branch</NAME><CHECKED>0</CHECKED></row>"
				+ "<row><ID>1</ID><NAME>Head office</NAME><CHECKED>1</CHECKED><OPERATE_ID>Administrator</OPERATE_ID>"
				+ "<OPERATE_DATE>\\d{4}-\\d\\d-\\d\\d</OPERATE_DATE></row><row><ID>3</ID><NAME>Other customer</NAME>"
				+ "<CHECKED>1</CHECKED>.*"));
	}

	@Test
	public void menuTreeAndAMenuWithChildrenTakesNoNamespace() throws Exception {
		String tree = "/services/security/getChilds";
		assertEquals("[{\"id\":\"1\",\"name\":\"Demo\",\"rows\":[]}]", admin.typed(tree, "text", null, null).text());
		assertEquals("[{\"id\":\"2\",\"name\":\"Demo items\"}]", admin.typed(tree + "?parent_id=1", "text", null, null).text());
		Browser type2 = new Browser();
		type2.login("TYPE2", "user@123");
		assertEquals("[]", type2.typed(tree, "text", null, null).text());

		String r = update("saveMenu", "update", "<MENU_ID>1</MENU_ID><NAMESPACE>demo</NAMESPACE>");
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
		assertTrue(r, r.contains("<rows><row><ROLE_ID>2</ROLE_ID><ROLE_NO>R02</ROLE_NO>") && !r.contains("R01") && !r.contains("R03"));
	}
}
