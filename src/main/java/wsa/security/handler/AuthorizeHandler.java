/*
 * Handles permission administration: saving and copying user or role function permissions, setting
 * a role's data scope, listing permissions and scope values, revoking permissions, and listing
 * menu children as JSON. Most write methods follow one pattern. They open an element named after
 * the operation plus "Response" on the context's response writer. They stage rows in a temporary
 * table on the thread's current connection, then call a stored procedure on that same connection.
 * Finally they refresh caches through CacheHandler, using rows that pair an ID with a LEVEL: "1"
 * for a named cache such as permissionCache, "0" for a user id.
 */
package wsa.security.handler;

import dao.DAO;
import dao.Query;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.servlet.http.HttpServletRequest;

import jdbc.ConnectionHolder;
import jdbc.JdbcUtils;
import jdbc.SqlOutParameter;
import jdbc.SqlParameter;
import jdbc.SqlTypeValue;
import jdbc.StoredProcedure;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import util.LabelValue;
import util.StringUtils;
import util.XmlUtils;

import wsa.connector.ConnectorException;
import wsa.context.MessageContext;
import wsa.handler.CacheHandler;
import wsa.model.CustomInMessage;
import wsa.model.InMessage;
import wsa.model.ParamInMessage;
import wsa.model.SelectInMessage;
import wsa.model.UpdateInMessage;
import wsa.model.WhereClause;
import wsa.security.TreeBuilder;
import wsa.security.User;
import wsa.util.SQLHelper;
import wsa.xml.XmlBufferWriter;

/**
 * Holds no instance state, only constants, so each method works only on the MessageContext,
 * request or DAO passed to it.
 */
public class AuthorizeHandler {
	/**
	 * Stages namespace, operation and oper_type rows for Proc_permission and
	 * Proc_ModulePermission. In saveModulePermission the same columns also carry user or role ids,
	 * with "u" or "r" as the operation.
	 */
	private static final String INSERT_PERMISSION_SQL = "insert into TEMP_METHODS_SESSION(namespace,operation,oper_type) values(?,?,?)";
	/**
	 * Stages the destination user ids that copyUserPermission hands to Proc_copy_permission.
	 */
	private static final String INSERT_SCOPE_DATA_SQL = "insert into temp_scopes_session (scope_value) values (?)";
	
	/**
	 * Serves both as the request parameter name and as the column name filtered on in getChilds.
	 */
	private static final String PARENT_ID="parent_id";
	
	/**
	 * 保存用户的的权限信息
	 * @param mtx
	 * @throws ConnectorException
	 */
	public void saveUserPermission(MessageContext mtx) throws ConnectorException {
		// The staged inserts and the procedure call both use this thread-bound connection, so the
		// procedure runs in the same session that filled the temporary table; no commit is issued
		// here.
		Connection conn = ConnectionHolder.getCurrentConnection();

		CustomInMessage cim = (CustomInMessage)mtx.getInMsg();
		XmlBufferWriter xbw = mtx.getResponseEnv();
		// For example, operation "saveUserPermission" gives a response element
		// "saveUserPermissionResponse", carrying the request namespace as xmlns.
		String operationResponse = cim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", cim.getNamespace());

		Document doc = null;
		try {
			// Any parse failure, checked or unchecked, is wrapped as ConnectorException.
			doc = XmlUtils.getDocument(cim.getXml());
		} catch (Exception e1) {
			throw new ConnectorException(e1);
		}
		// The root's first child must be an element (no whitespace text before it), or the cast
		// fails. Its userid attribute names the target user, and its children are the permission
		// rows.
		Element em = (Element)doc.getDocumentElement().getFirstChild();
		//操作人ID
		String operator = mtx.getUser().getUserId();
		//用户ID
		String userId = em.getAttribute("userid");
		
		NodeList nl = em.getChildNodes();
		int len = nl.getLength();
		PreparedStatement pstmt = null;
		try {
			//保存权限数据到临时表
			pstmt = conn.prepareStatement(INSERT_PERMISSION_SQL);
			for(int i=0; i<len; i++){
				// Every child node must be an element with vl and type attributes. A text node
				// between rows would break the cast.
				Element row = (Element)nl.item(i);
				String permission = row.getAttribute("vl");
				// vl is split at its first '$': "ns$op" gives namespace "ns" and operation "op".
				// type must be an integer string, or parseInt throws NumberFormatException.
				int index = permission.indexOf("$");
				String namespace = permission.substring(0,index);
				String operation = permission.substring(index+1);
				String type = row.getAttribute("type");
				
				pstmt.setString(1, namespace);
				pstmt.setString(2, operation);
				pstmt.setInt(3, Integer.parseInt(type));
				pstmt.addBatch();
			}
			// The whole batch is sent once, after every row is added, so the procedure sees the
			// full set.
			pstmt.executeBatch();
			pstmt.close();
			
			//保存权限
			CallableStatement cstmt = conn.prepareCall("{call frmwrk.Proc_permission(?,?,?)}");
			cstmt.setString(1, userId);
			cstmt.setString(2, operator);
			cstmt.setInt(3, 1);
			cstmt.execute();
			cstmt.close();

			// The success marker <svl>1</svl> is written only when every statement above
			// completed. An SQLException skips it and is rethrown as ConnectorException.
			xbw.writeStartElement("svl");
			xbw.writeCharacters(1);
			xbw.writeEndElement();
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} finally {
			// Covers the path where an exception interrupts before the explicit close above.
			JdbcUtils.closeStatement(pstmt);
		}
		xbw.writeEndElement();
		
		//重置用户权限缓存及权限缓存列表
		MessageContext msgContext = new MessageContext();
		UpdateInMessage updateim = new UpdateInMessage(null, null);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ID", "permissionCache");
		map.put("LEVEL", "1");
		updateim.addRow(map);
		
		map = new HashMap<String, String>();
		map.put("ID", userId);
		map.put("LEVEL", "0");
		updateim.addRow(map);
		msgContext.setInMsg(updateim);
		new CacheHandler().refreshCache(msgContext);
	}
	
	/**
	 * 复制用户的权限
	 * @param mtx
	 * @throws ConnectorException
	 */
	public void copyUserPermission(MessageContext mtx) throws ConnectorException {
		Connection conn = ConnectionHolder.getCurrentConnection();

		ParamInMessage pim = (ParamInMessage)mtx.getInMsg();
		XmlBufferWriter xbw = mtx.getResponseEnv();
		String operationResponse = pim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());

		List<LabelValue> list = pim.getVls();
		//被复制权限的用户ID
		String sourceUser = list.get(0).getValue(); 
		//接收复制权限的用户ID列表：支持多个用户以,分隔
		String destStr = list.get(1).getValue();
		// "u1,u2" gives ["u1","u2"]. Pieces are not trimmed, so "u1, u2" stages " u2" with its
		// leading space.
		String[] destUsers = destStr.split(",");

		//当前操作用户
		User user = mtx.getUser();
		String curUserId = user.getUserId();
		
		PreparedStatement pstmt = null;
		try {
			//保存接收权限的用户到临时表
			pstmt = conn.prepareStatement(INSERT_SCOPE_DATA_SQL);
			for(int i=0; i<destUsers.length; i++){
				String destUser = destUsers[i];
				
				pstmt.setString(1, destUser);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			pstmt.close();
			
			//保存权限
			CallableStatement cstmt = conn.prepareCall("{call frmwrk.Proc_copy_permission(?,?)}");
			cstmt.setString(1, sourceUser);
			cstmt.setString(2, curUserId);
			cstmt.execute();
			cstmt.close();
			
			xbw.writeStartElement("svl");
			xbw.writeCharacters(1);
			xbw.writeEndElement();
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeStatement(pstmt);
		}
		xbw.writeEndElement();
		
		//重置用户权限缓存及权限缓存列表
		MessageContext msgContext = new MessageContext();
		UpdateInMessage updateim = new UpdateInMessage(null, null);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ID", "permissionCache");
		map.put("LEVEL", "1");
		updateim.addRow(map);

		// permissionCache at LEVEL 1, then one LEVEL 0 row per destination user. The source user
		// gets no row.
		for(int i=0; i<destUsers.length; i++){
			String destUser = destUsers[i];
			map = new HashMap<String, String>();
			map.put("ID", destUser);
			map.put("LEVEL", "0");
			updateim.addRow(map);
		}
		msgContext.setInMsg(updateim);
		new CacheHandler().refreshCache(msgContext);
	}
	
	/**
	 * 按用户或角色查看权限
	 * @param mtx
	 * @throws ConnectorException
	 */
	public void listUserRolePerm(MessageContext mtx) throws ConnectorException  {
		Connection conn = ConnectionHolder.getCurrentConnection();
		SelectInMessage sim = (SelectInMessage)mtx.getInMsg();
		
		// pageSize has no default, so a missing or non-numeric value makes parseInt below throw
		// NumberFormatException. A blank pageNo becomes "1".
		String pageSize = sim.getAttribute("pageSize");
		String pageNo = sim.getAttribute("pageNo");
		if(pageNo == null || pageNo.trim().length() == 0)
			pageNo = "1";
		
		XmlBufferWriter xbw = mtx.getResponseEnv();
		String operationResponse = sim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", sim.getNamespace());
		xbw.writeStartElement("rows");
		
		//当前登录用户
		User user = mtx.getUser();
		String userId = user.getUserId();
		
		// Field names are matched ignoring case, unknown fields are skipped, and a later clause
		// for the same field overwrites an earlier one. A type clause must carry at least one
		// value, since it is read without a size check.
		List<WhereClause> list = sim.getQuerys();
		Iterator<WhereClause> it = list.iterator();
		String menu_id = null;
		String user_id = "";
		String role_id = "";
		String type = null;
		while(it.hasNext()){
			WhereClause wc = it.next();
			String fieldName = wc.getFieldName();
			List<SqlTypeValue> ls = wc.getValues();
			
			if("menu_id".equalsIgnoreCase(fieldName)){
				if(ls != null && ls.size()>0){
					SqlTypeValue stv = ls.get(0);
					menu_id = (String)stv.getValue();
				}
			}else if("user_id".equalsIgnoreCase(fieldName)){
				if(ls != null && ls.size()>0){
					SqlTypeValue stv = ls.get(0);
					user_id = (String)stv.getValue();
				}
			}else if("type".equalsIgnoreCase(fieldName)){
				SqlTypeValue stv = ls.get(0);
				type = (String)stv.getValue();
			}
		}
		// When type is exactly "role_id" (case-sensitive here), the id sent as user_id is passed
		// as the role id and user_id becomes empty.
		if("role_id".equals(type)){
			role_id = user_id;
			user_id = "";
		}
		
		//开始位置
		int start_line = Integer.parseInt(pageSize)*(Integer.parseInt(pageNo)-1) + 1;
		//结束位置
		int end_line = start_line-1+Integer.parseInt(pageSize);
		
		StoredProcedure sp = null;
		ResultSet rs = null;
		try {
			//调用存储过程
			String spname = "frmwrk.Proc_listUserRolePerm";
			String MENU_ID = "menuid";
			String USER_ID = "userid";
			String ROLE_ID = "roleid";
			String CURRENT_UID = "current_uid";
			String TYPE = "stype";
			String START_LINE="start_line";
			String END_LINE="end_line";
			String TOTALSIZE = "totalSize";
			String RESULTOUT = "resultOut";
			// Seven inputs, then the total count and the row cursor as outputs. The declared names
			// are the same strings used as keys in inParams and read back from the result map.
			sp = new StoredProcedure(spname, conn); 
			sp.declareParameter(new SqlParameter(MENU_ID, Types.VARCHAR));
			sp.declareParameter(new SqlParameter(USER_ID, Types.VARCHAR));
			sp.declareParameter(new SqlParameter(ROLE_ID, Types.VARCHAR));
			sp.declareParameter(new SqlParameter(CURRENT_UID, Types.VARCHAR));
			sp.declareParameter(new SqlParameter(TYPE, Types.VARCHAR));
			sp.declareParameter(new SqlParameter(START_LINE, Types.VARCHAR));
			sp.declareParameter(new SqlParameter(END_LINE, Types.VARCHAR));
			sp.declareParameter(new SqlOutParameter(TOTALSIZE, Types.VARCHAR));
			
			//游标类型输出参数
			sp.declareParameter(new SqlOutParameter(RESULTOUT, -10));
			
			// The keys are string literals, which stay strongly reachable, so no entry is dropped
			// before execute reads it. menu_id and type may be null here.
			Map<String, String> inParams = new WeakHashMap<String, String>();
			inParams.put(MENU_ID, menu_id);
			inParams.put(USER_ID, user_id);
			inParams.put(ROLE_ID, role_id);
			inParams.put(CURRENT_UID, userId);
			inParams.put(TYPE, type);
			inParams.put(START_LINE, String.valueOf(start_line));
			inParams.put(END_LINE, String.valueOf(end_line));
			
			Map<String, Object> map = sp.execute(inParams);
			// The total arrives as a string and is parsed below, so a null or non-numeric total
			// throws NumberFormatException.
			String totalSize = (String) map.get(TOTALSIZE);			
			rs = (ResultSet)map.get(RESULTOUT);
			ResultSetMetaData rsmd = rs.getMetaData();
			int col_count = rsmd.getColumnCount();
			
			// Paging attributes go on <rows> only when the total is positive. They are written
			// here, before any row element, while <rows> is still the open start element.
			if(Integer.parseInt(totalSize) > 0){
				xbw.writeAttribute("pageSize",pageSize);
	            xbw.writeAttribute("pageNo",pageNo);
	            xbw.writeAttribute("totalSizes",totalSize);
			}
			
			// Each row becomes <row> with one child per column, named by the column name. For
			// example, column MENU_ID with value "m1" becomes <MENU_ID>m1</MENU_ID>; values are
			// written without normalXml.
			while(rs.next() ){
				xbw.writeStartElement("row");
				for(int i=1; i<=col_count; i++){
					xbw.writeStartElement(rsmd.getColumnName(i));
					xbw.writeCharacters(rs.getString(i));
					xbw.writeEndElement();
				}
				xbw.writeEndElement();
			}
			
			sp.close();
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} finally {
			// The cursor is closed before the procedure, on both the success and failure paths.
			JdbcUtils.closeResultSet(rs);
			if(sp != null) sp.close();
		}
		// Closes <rows>, then the response element.
		xbw.writeEndElement();
		xbw.writeEndElement();
		
	}
	
	/**
	 * 保存角色的的权限信息
	 * @param mtx
	 * @throws ConnectorException
	 */
	public void saveRolePermission(MessageContext mtx) throws ConnectorException {
		Connection conn = ConnectionHolder.getCurrentConnection();
		CustomInMessage cim = (CustomInMessage)mtx.getInMsg();
		XmlBufferWriter xbw = mtx.getResponseEnv();
		String operationResponse = cim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", cim.getNamespace());

		Document doc = null;
		try {
			doc = XmlUtils.getDocument(cim.getXml());
		} catch (Exception e1) {
			throw new ConnectorException(e1);
		}
		Element em = (Element)doc.getDocumentElement().getFirstChild();
		//操作人ID及角色ID
		String operator = mtx.getUser().getUserId();
		// The request uses the same shape as saveUserPermission, but the first child carries
		// roleid instead of userid.
		String roleid = em.getAttribute("roleid");
		NodeList nl = em.getChildNodes();
		int len = nl.getLength();
		PreparedStatement pstmt = null;
		try {
			//保存权限数据到临时表
			pstmt = conn.prepareStatement(INSERT_PERMISSION_SQL);
			for(int i=0; i<len; i++){
				Element row = (Element)nl.item(i);
				String permission = row.getAttribute("vl");
				int index = permission.indexOf("$");
				String namespace = permission.substring(0,index);
				String operation = permission.substring(index+1);
				String type = row.getAttribute("type");
				
				pstmt.setString(1, namespace);
				pstmt.setString(2, operation);
				pstmt.setInt(3, Integer.parseInt(type));
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			pstmt.close();
			
			//保存权限
			CallableStatement cstmt = conn.prepareCall("{call frmwrk.Proc_permission(?,?,?)}");
			cstmt.setString(1, roleid);
			cstmt.setString(2, operator);
			// Flag 0 marks the first argument as a role id.
			cstmt.setInt(3, 0);
			cstmt.execute();
			cstmt.close();
			
			xbw.writeStartElement("svl");
			xbw.writeCharacters(1);
			xbw.writeEndElement();
			// The response is completed here, inside the try, because the cache refresh below
			// depends on a query that can throw SQLException.
			xbw.writeEndElement();
			
			//重置用户权限缓存及权限缓存列表
			MessageContext msgContext = new MessageContext();
			UpdateInMessage updateim = new UpdateInMessage(null, null);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("ID", "permissionCache");
			map.put("LEVEL", "1");
			updateim.addRow(map);
			
			// Looks up every user holding the role, so each gets a LEVEL 0 refresh row beside
			// permissionCache. Reassigning pstmt lets the finally block close this query
			// statement.
			pstmt = conn.prepareStatement("select user_id from ws_role_user where role_id = ?");
			pstmt.setString(1, roleid);
			ResultSet rs = pstmt.executeQuery();
			while(rs.next()){
				map = new HashMap<String, String>();
				map.put("ID", rs.getString(1));
				map.put("LEVEL", "0");
				updateim.addRow(map);
			}
			rs.close();
			pstmt.close();
			
			msgContext.setInMsg(updateim);
			new CacheHandler().refreshCache(msgContext);
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeStatement(pstmt);
		}
	}
	
	/**
	 * 为角色分配数据权限
	 * @param mtx
	 * @throws ConnectorException
	 */
	public void saveDataScope(MessageContext mtx) throws ConnectorException {
		Connection conn = ConnectionHolder.getCurrentConnection();

		ParamInMessage pim = (ParamInMessage)mtx.getInMsg();
		XmlBufferWriter xbw = mtx.getResponseEnv();
		String operationResponse = pim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());

		// Values are positional: 0 is the role id, 1 the scope number, 2 the scope values (a
		// comma-separated list or null).
		List<LabelValue> lvs = pim.getVls();
		//角色ID
		String roleId = lvs.get(0).getValue(); 
		
		//权限
		String scopeNo = lvs.get(1).getValue();
		//权限值
		String scopeValues = lvs.get(2).getValue();
		
		//当前用户
		User user = mtx.getUser();
		
		PreparedStatement pstmt = null;
		// The operator recorded in operate_id is the user name, from getUserName.
		String ownerId = user.getUserName();
		
		try {
			//检验该角色是否已具有此权限数据的配置信息
			pstmt = conn.prepareStatement("select count(*) from ws_role_globalscope a where a.scope_no = ? and a.role_id = ?");
			pstmt.setString(1, scopeNo);
			pstmt.setString(2, roleId);
			ResultSet rs = pstmt.executeQuery();
			int count = 0;
			if(rs.next())
				count = rs.getInt(1); 
			rs.close();
			pstmt.close();
			
			//1-单值控制, 2-逗号分隔的多值控制
			int cmpop = 0;
			// null gives 1, "A" gives 1 and "A,B" gives 2. An empty string has no comma, so it
			// also gives 1.
			if(scopeValues == null){
				cmpop = 1; //无权值
			}else{
				int idx = scopeValues.indexOf(",");
				if(idx != -1)
					cmpop = 2;
				else 
					cmpop = 1;
			}

			if(count == 0){
				//新增数据权限配置
				pstmt = conn.prepareStatement("insert into ws_role_globalscope (scope_no, role_id, cmp_op, scope_value, operate_id) values (?, ?, ?, ?, ?)");
				pstmt.setString(1, scopeNo);
				pstmt.setString(2, roleId);
				pstmt.setInt(3, cmpop);
				pstmt.setString(4, scopeValues);
				pstmt.setString(5, ownerId);
				pstmt.executeUpdate();
				pstmt.close();
			}else{
				// The update path also stamps operate_date with sysdate.
				pstmt = conn.prepareStatement("update ws_role_globalscope set cmp_op = ?, scope_value = ?, operate_id = ?, operate_date = sysdate where scope_no = ? and role_id = ?");
				pstmt.setInt(1, cmpop);
				pstmt.setString(2, scopeValues);
				pstmt.setString(3, ownerId);
				pstmt.setString(4, scopeNo);
				pstmt.setString(5, roleId);
				pstmt.executeUpdate();
				pstmt.close();
			}

			xbw.writeStartElement("svl");
			xbw.writeCharacters(1);
			xbw.writeEndElement();
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeStatement(pstmt);
		}
		xbw.writeEndElement();
		
		//重置数据权限缓存
		MessageContext msgContext = new MessageContext();
		UpdateInMessage updateim = new UpdateInMessage(null, null);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ID", "scopesCache");
		map.put("LEVEL", "1");
		updateim.addRow(map);
		msgContext.setInMsg(updateim);
		new CacheHandler().refreshCache(msgContext);
	}
	
	/**
	 * Lists every candidate value of a data scope for a role and marks those the role already
	 * holds. The scope definition comes from ws_scope_set and the stored values from
	 * ws_role_globalscope. A query built from that definition then supplies the candidate rows.
	 */
	public void listUserData(MessageContext mtx) throws ConnectorException {
		SelectInMessage sim = (SelectInMessage)mtx.getInMsg();
		//当前用户
		User user = mtx.getUser();
		
		// Values are positional: 0 is the role id and 1 the scope number.
		List<SqlTypeValue> list = sim.getValues();
		//角色ID
		String roleid = (String)list.get(0).getValue();
		//权限
		String scopeNo = (String)list.get(1).getValue();

		XmlBufferWriter xbw = mtx.getResponseEnv();
		String operationResponse = sim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", sim.getNamespace());

		Connection conn = ConnectionHolder.getCurrentConnection();
		xbw.writeStartElement("rows");

		try {
			PreparedStatement pstmt = conn.prepareStatement("select a.col_name, a.col_cname, a.table_name, a.filter_expr from ws_scope_set a where a.scope_no = ?");
			pstmt.setString(1, scopeNo);
			ResultSet rs = pstmt.executeQuery();
			String colName = null;
			String colCname = null;
			String tableName = null;
			String filterExpr = null;
			// Only the first definition row is read. Its column names, table name and filter are
			// pasted into the query text below.
			if(rs.next()){
				colName = rs.getString(1);
				colCname = rs.getString(2);
				tableName = rs.getString(3);
				filterExpr = rs.getString(4);
			}
			rs.close(); pstmt.close();
			
			pstmt = conn.prepareStatement("select a.scope_value, a.operate_id, a.operate_date from ws_role_globalscope a where a.scope_no = ? and a.role_id = ?");
			pstmt.setString(1, scopeNo);
			pstmt.setString(2, roleid);
			rs = pstmt.executeQuery();
			String scopeValue = null;
			String operatorId = null;
			String operateDate = null;
			// Only the first stored row is used. When a row exists, operate_date must be non-null,
			// since toString is called on the date.
			if(rs.next()){
				scopeValue = rs.getString(1);
				operatorId = rs.getString(2);
				operateDate = rs.getDate(3).toString();
			}
			rs.close(); pstmt.close();
			
			// "A,B" gives ["A","B"]. Ids are matched below by exact string equality, with no
			// trimming.
			ArrayList<String> scopeValues = new ArrayList<String>();
			if(scopeValue != null){
				String strs[] = scopeValue.split(",");
				int len = strs.length;
				for(int i=0; i<len; i++){
					scopeValues.add(strs[i]);
				}
			}
			// colName CODE, colCname NAME and tableName T, with no filter, give "select CODE,NAME
			// from T order by NAME".
			StringBuilder sb = new StringBuilder();
			sb.append("select ");
			sb.append(colName);
			sb.append(",");
			sb.append(colCname);
			sb.append(" from ");
			sb.append(tableName);
			// A non-blank filter is applied for users of any type other than 1. For type 1 it is
			// applied only when it does not mention CUSTOMER_CODE. The filter text passes through
			// SQLHelper.replaceFilterSQL with the current user.
			if(filterExpr != null && filterExpr.trim().length()>0 && ((1 == user.getUserType() && filterExpr.indexOf("CUSTOMER_CODE") == -1) || 1 != user.getUserType())){
				sb.append(" where ");
				//姑且写为字符串替换
				sb.append(SQLHelper.replaceFilterSQL(filterExpr, user));
			}
			sb.append(" order by ");
			sb.append(colCname);
			
			pstmt = conn.prepareStatement(sb.toString());
			rs = pstmt.executeQuery();
			// ID is written raw and NAME goes through normalXml. Ids found in the stored values
			// get CHECKED 1 plus OPERATE_ID and OPERATE_DATE; all others get CHECKED 0.
			while(rs.next()){
				String id = rs.getString(1);
				xbw.writeStartElement("row");
				xbw.writeStartElement("ID");
				xbw.writeCharacters(id);
				xbw.writeEndElement();
				xbw.writeStartElement("NAME");
				xbw.writeCharacters(StringUtils.normalXml(rs.getString(2)));
				xbw.writeEndElement();
				
				if(scopeValues.contains(id)){
					xbw.writeStartElement("CHECKED");
					xbw.writeCharacters(1);
					xbw.writeEndElement();
					xbw.writeStartElement("OPERATE_ID");
					xbw.writeCharacters(operatorId);
					xbw.writeEndElement();
					xbw.writeStartElement("OPERATE_DATE");
					xbw.writeCharacters(operateDate);
					xbw.writeEndElement();
				}else{
					xbw.writeStartElement("CHECKED");
					xbw.writeCharacters(0);
					xbw.writeEndElement();
				}
				
				xbw.writeEndElement();
			}
			rs.close(); pstmt.close();
		} catch (SQLException e) {
			throw new ConnectorException(e);
		}
		xbw.writeEndElement();
		xbw.writeEndElement();
	}
	
	//保存权限模块的权限
	public void saveModulePermission(MessageContext msgContext) throws ConnectorException {
		Connection conn = ConnectionHolder.getCurrentConnection();
		ParamInMessage pim = (ParamInMessage)msgContext.getInMsg();
		// Labels module, userid and roleid fill their own variables. Any other label is taken as
		// the add/delete flag. When a label repeats, the last value wins.
		List<LabelValue> list = pim.getVls();
		String no= null;
		String userid= null;
		String roleid= null;
		String addordel= null;
		for(int i=0;i<list.size();i++){
			LabelValue lv=list.get(i);
			if("module".equals(lv.getLabel())){
				no=lv.getValue();
			}else if("userid".equals(lv.getLabel())){
				userid=lv.getValue();
			}else if("roleid".equals(lv.getLabel())){
				roleid=lv.getValue();
			}else{
				addordel=lv.getValue();
			}
		}
		//提示
		String success="";
		//操作人ID
		String operator = msgContext.getUser().getUserId();
		
		PreparedStatement pstmt = null;
		CallableStatement cstmt = null;
		try {
			//保存权限数据到临时表
			pstmt = conn.prepareStatement(INSERT_PERMISSION_SQL);
			// "ns1$op1,ns2$op2" stages (ns1,op1,1) and (ns2,op2,1). The '$' is bracketed because a
			// bare $ is a regex anchor. Every piece needs a '$', or index 1 throws
			// ArrayIndexOutOfBoundsException.
			String[] namespace_operation = no.split(",");
			for(int i=0;i<namespace_operation.length;i++){
				String[] namespace_operation_temp = namespace_operation[i].split("[$]");
				pstmt.setString(1, namespace_operation_temp[0]);
				pstmt.setString(2, namespace_operation_temp[1]);
				/*
				 * 0,表示保存数据权限功能,未使用；
				1,表示保存模块权限功能
				2,表示保存用户流程权限功能
				3,表示保存角色流程权限功能
				 */
				pstmt.setInt(3, 1);
				pstmt.addBatch();
			}
			// An empty userid skips this block. Otherwise each user id goes in the namespace
			// column with operation "u" and type 2.
			if(!"".equals(userid)){
				String[] useridArr = userid.split(",");
				for(int i=0;i<useridArr.length;i++){
					pstmt.setString(1, useridArr[i]);
					pstmt.setString(2, "u");
					/*
					 * 0,表示保存数据权限功能,未使用；
					1,表示保存模块权限功能
					2,表示保存 用户 流程权限功能
					3,表示保存角色流程权限功能
					 */
					pstmt.setInt(3, 2);
					pstmt.addBatch();
				}
			}
			// Role ids are staged the same way, with operation "r" and type 3.
			if(!"".equals(roleid)){
				String[] roleidArr = roleid.split(",");
				for(int i=0;i<roleidArr.length;i++){
					pstmt.setString(1, roleidArr[i]);
					pstmt.setString(2, "r");
					/*
					 * 0,表示保存数据权限功能,未使用；
					1,表示保存模块权限功能
					2,表示保存用户流程权限功能
					3,表示保存 角色 流程权限功能
					 */
					pstmt.setInt(3, 3);
					pstmt.addBatch();
				}
			}
			// All three kinds of row go in one batch, told apart only by oper_type.
			pstmt.executeBatch();
			pstmt.close();
			//--存储过程进行更新
			cstmt = conn.prepareCall("{call frmwrk.Proc_ModulePermission(?,?)}");
			cstmt.setString(1, addordel);
			cstmt.setString(2, operator);
			cstmt.execute();
			cstmt.close();
			success="保存成功!";
		} catch (SQLException e) {
			success="保存失败!";
			e.printStackTrace();
		} finally {
			JdbcUtils.closeStatement(pstmt);
			JdbcUtils.closeStatement(cstmt);
		}
		//重置权限缓存列表
		MessageContext cmsgContext = new MessageContext();
		UpdateInMessage updateim = new UpdateInMessage(null, null);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ID", "permissionCache");
		map.put("LEVEL", "1");
		updateim.addRow(map);
		cmsgContext.setInMsg(updateim);
		new CacheHandler().refreshCache(cmsgContext);
		
		// The response is written last, after the refresh, as a <vl> element holding the result
		// text.
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());
		xbw.writeStartElement("vl");
		xbw.writeCharacters(success);
		xbw.writeEndElement();
		xbw.writeEndElement();
	}
	//按用户角色撤销权限
	public void deletePermUserRole(MessageContext msgContext) throws ConnectorException {
		Connection conn = ConnectionHolder.getCurrentConnection();
		CustomInMessage cim = (CustomInMessage)msgContext.getInMsg();
		PreparedStatement pstmt = null;
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = cim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", cim.getNamespace());
		
		Document doc = null;
		try {
			doc = XmlUtils.getDocument(cim.getXml());
		} catch (Exception e1) {
			throw new ConnectorException(e1);
		}
		Element em = doc.getDocumentElement();
		// Each child of the root's first child is one record, with namespace, operation, user_id
		// and role_id child elements.
		NodeList nl = em.getFirstChild().getChildNodes();
		String strsql = null;
		String namespace = null;
		String operation = null;
		String user_id = null;
		String role_id = null;
		String id= null;//取出用户或角色ID
		String type = null;//"role"角色，"user"用户
		String success = null;
		try {
			// Turning auto-commit off lets the staged inserts and the delete procedure commit or
			// roll back together. Both outcomes restore auto-commit.
			conn.setAutoCommit(false);
			strsql = "insert into TEMP_PERMDEL_SESSION values (?,?,?)"; 
			pstmt = conn.prepareStatement(strsql);
			for(int i=0;i<nl.getLength();i++){
				Node node = nl.item(i);
				NodeList detailNL = node.getChildNodes();
				// The fields are declared outside the loop, so a record lacking one of these
				// elements keeps the value from the previous record.
				for(int j=0;j<detailNL.getLength();j++){
					Node detailNode = detailNL.item(j);
					if("namespace".equals(detailNode.getNodeName())){
						namespace = detailNode.getTextContent();
					}else if("operation".equals(detailNode.getNodeName())){
						operation = detailNode.getTextContent();
					}else if("user_id".equals(detailNode.getNodeName())){
						user_id = detailNode.getTextContent();
					}else if("role_id".equals(detailNode.getNodeName())){
						role_id = detailNode.getTextContent();
					}
				}
				
				// role_id is checked after user_id, so a record with both counts as a role. The
				// text "null" is treated as absent.
				if(user_id != null && !"".equals(user_id) && !"null".equals(user_id)){
					type = "user";
					id = user_id;
				}
				if(role_id != null && !"".equals(role_id) && !"null".equals(role_id)){
					type = "role";
					id = role_id;
				}
				pstmt.setString(1, namespace);
				pstmt.setString(2, operation);
				pstmt.setString(3, id);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			pstmt.close();
			//删除权限
			String spname = "frmwrk.proc_deletepermuserrole";
			String TYPE = "type_";
			StoredProcedure sp = new StoredProcedure(spname, conn); 
			sp.declareParameter(new SqlParameter(TYPE, Types.VARCHAR));
			Map<String, String> inParams = new WeakHashMap<String, String>();
			inParams.put(TYPE, type);
			sp.execute(inParams);
			sp.close();
			conn.commit();
			conn.setAutoCommit(true);
			success="删除成功";
		} catch (SQLException e) {
			try {
				success="删除失败";
				conn.rollback();
				conn.setAutoCommit(true);
				
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeStatement(pstmt);
		}
		//重置权限缓存列表
		MessageContext cmsgContext = new MessageContext();
		UpdateInMessage updateim = new UpdateInMessage(null, null);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ID", "permissionCache");
		map.put("LEVEL", "1");
		updateim.addRow(map);
		cmsgContext.setInMsg(updateim);
		new CacheHandler().refreshCache(cmsgContext);
		
		xbw.writeStartElement("vl");
		xbw.writeCharacters(success);
		xbw.writeEndElement();
		xbw.writeEndElement();
	}
	//获取子项
	public String getChilds(HttpServletRequest request, InMessage im, User user,DAO dao1) throws ConnectorException {
		List<HashMap<String, Object>> list = null;
		String menuId = request.getParameter(PARENT_ID);
		String tableName = im.getTableName();
		if(user.getUserType() == 1){
			Query query = dao1.createQuery(tableName);
			// A missing or empty parent_id selects top-level rows, those whose parent_id is null.
			if (StringUtils.isEmpty(menuId))
				query.getSelectBuilder().isNull(PARENT_ID);
			else
				query.getSelectBuilder().eq(PARENT_ID, menuId);
			list = query.list();
		}
		if(list == null){
			list = new ArrayList<HashMap<String,Object>>(0);
		}
		//将list渲染为json
		StringBuilder sb = new StringBuilder(50);
		int len = list.size();
		sb.append("[");
		for(int i=0; i<len; i++){
			HashMap<String, Object> map = list.get(i);
			// Every row must hold MENU_ID, MENU_NAME and HAS_CHILD, or toString on a missing value
			// throws NullPointerException.
			String id = map.get("MENU_ID").toString();
			String name = map.get("MENU_NAME").toString();
			String hasChild = map.get("HAS_CHILD").toString();

			if(i>0) sb.append(",");
			sb.append("{");
			sb.append("\"id\":\"");
			sb.append(TreeBuilder.escapeJSON(id));
			sb.append("\"");
			sb.append(",\"name\":\"");
			sb.append(TreeBuilder.escapeJSON(name));
			sb.append("\"");
			
			// Any HAS_CHILD other than "0" adds an empty rows array. For example:
			// [{"id":"m1","name":"Root","rows":[]},{"id":"m2","name":"Leaf"}].
			if(!"0".equals(hasChild)){
				//有子项
				sb.append(",\"rows\":[]");
			}
			sb.append("}");
		}
		sb.append("]");
		
		return sb.toString();
	}
}
