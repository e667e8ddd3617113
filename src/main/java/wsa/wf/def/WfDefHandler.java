/*
 * Serves the workflow-definition operations: listing definitions, copying the current version into
 * a new one, saving and deleting definitions, exporting or loading a definition as XML, and
 * storing designer or imported XML back into the tables. Each operation takes its connection from
 * ConnectionHolder and, except the export, writes into the response XmlBufferWriter inside an
 * element named after the operation plus "Response". The wf_diagram CLOB holds only layout (node
 * x/y, path points), while node, handler, submit-mode, field-permission, field-binding, path and
 * skip details live in their own tables. getWorkFlowGPDXml and getWfData merge the two, and
 * saveWorkflowGPDXml splits them again, choosing insertWorkflowDef when no wfl_entity row uses the
 * workflow and updateWorkflowDef otherwise. The before hook rewrites a select whose OBJ_TYPE
 * condition names a handler type.
 */
package wsa.wf.def;

import dao.DAO;
import dao.DAOFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jdbc.ConnectionHolder;
import jdbc.JdbcUtils;
import jdbc.SqlTypeValue;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import util.Base64;
import util.LabelValue;
import util.TripleValues;
import util.XmlUtils;

import wsa.annotation.Operation;
import wsa.annotation.Service;
import wsa.cache.Cache;
import wsa.cache.CacheManager;
import wsa.connector.ConnectorException;
import wsa.connector.JdbcConnector;
import wsa.context.MessageContext;
import wsa.interceptor.BeforeInterceptor;
import wsa.model.CustomInMessage;
import wsa.model.DownloadInMessage;
import wsa.model.ParamInMessage;
import wsa.model.SelectInMessage;
import wsa.model.UpdateInMessage;
import wsa.model.WhereClause;
import wsa.security.User;
import wsa.util.ContentTypeUtil;
import wsa.xml.XmlBufferWriter;
import wsa.xml.XmlParser;

/**
 * Registered as the "wfdef" service; through BeforeInterceptor the class also supplies before,
 * which only acts on SelectInMessage input and changes the table that select reads.
 */
@Service(namespace = "wfdef", serviceName = "流程定义", url = "/frmwrk/wfdef/Main.html")
public class WfDefHandler implements BeforeInterceptor {

	/**
	 * 浏览流程定义.
	 * 
	 * @param msgContext
	 */
	@Operation(description = "浏览流程定义", globable = false, mainable = true)
	public void listWfDef(MessageContext msgContext) throws ConnectorException {
		// The connection is shared through ConnectionHolder and is never closed here; only the
		// statements and result sets opened by this method are released.
		Connection conn = ConnectionHolder.getCurrentConnection();
		SelectInMessage sim = (SelectInMessage) msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		// The response element is named from the operation, e.g. "listWfDef" gives
		// "listWfDefResponse"; it stays open while rows are written and is closed at the very end.
		String operationResponse = sim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", sim.getNamespace());
		List<WhereClause> list = sim.getQuerys();
		String wf_no = null;// 流程编号
		String wf_name = null;// 流程名称
		// Default mode lists only current versions; a WF_GENNO condition switches to listing
		// non-current versions instead.
		boolean isNew = true;// 是否是最新版本
		if (list != null) {
			Iterator<WhereClause> it = list.iterator();
			while (it.hasNext()) {
				WhereClause wc = it.next();
				String fieldName = wc.getFieldName();
				List<SqlTypeValue> values = wc.getValues();
				// Only the first value of each condition is read, and it is cast to String, so an
				// empty value list or a non-string value ends in a runtime exception.
				SqlTypeValue stv = values.get(0);
				String vl = (String) stv.getValue();
				// WF_GENNO wins over WF_NAME: once it is seen the query uses is_new=0 and the name
				// is ignored; conditions on any other field are dropped.
				if ("WF_GENNO".equals(fieldName)) {
					wf_no = vl;
					isNew = false;
				} else if ("WF_NAME".equals(fieldName)) {
					wf_name = vl;
				}
			}
		}
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sb = new StringBuilder(30);
			sb.append("select * from v_wf_def ");// 流程定义视图查询
			// Two query shapes result; with only WF_NAME "leave" the SQL becomes "select * from
			// v_wf_def where is_new=1  and wf_name like ?" bound to "leave", so any % wildcards
			// must already be in the client value.
			if (isNew) {
				sb.append("where is_new=1 ");
				if (wf_name != null) {
					sb.append(" and wf_name like ?");
				}
			} else {
				sb.append("where is_new=0 ");
				if (wf_no != null) {
					sb.append(" and wf_genno = ?");
				}
			}
			pstmt = conn.prepareStatement(sb.toString());
			// The value bound matches the branch chosen above; when it is null no placeholder was
			// appended, so nothing is bound.
			String param = isNew ? wf_name : wf_no;
			if (param != null) {
				pstmt.setString(1, param);
			}
			rs = pstmt.executeQuery();
			// Writes each row of the view into the still-open response element.
			XmlParser.rsToXml(rs, xbw, null);
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}
		xbw.writeEndElement();
	}

	/**
	 * 校正工作流程定义.
	 * 
	 * @param msgContext
	 */
	public void correctWfDef(MessageContext msgContext)
			throws ConnectorException {
		Connection conn = ConnectionHolder.getCurrentConnection();
		ParamInMessage pim = (ParamInMessage) msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());
		List<LabelValue> list = pim.getVls();
		// The first parameter value is the wf_genno shared by every version of one workflow.
		String wfgenNo = list.get(0).getValue();
		User user = msgContext.getUser();
		try {
			// Reads the current version (is_new = 1) of that generation together with the
			// definition fields that will be copied.
			PreparedStatement pstmt = conn
					.prepareStatement("select a.wf_no, a.ver_no, b.wf_name,b.table_name,b.wf_desc,b.wf_type from wfl_def_ver a, wfl_def b where a.wf_no = b.wf_no and a.wf_genno = ? and a.is_new = 1");
			pstmt.setString(1, wfgenNo);
			ResultSet rs = pstmt.executeQuery();
			String wfNo = null;
			int verNo = 0;
			String wfName = null;
			String tableName = null;
			String wfDesc = null;
			int wfType = 0;
			if (rs.next()) {
				wfNo = rs.getString(1);
				verNo = rs.getInt(2);
				wfName = rs.getString(3);
				tableName = rs.getString(4);
				wfDesc = rs.getString(5);
				wfType = rs.getInt(6);
			}
			rs.close();
			pstmt.close();
			// 生成新的wfNo
			verNo++;
			// The new wf_no is the old wf_no with the incremented version number appended as text,
			// e.g. "WF01" at version 2 becomes "WF013"; numbers are concatenated, not added.
			String newWfNo = wfNo + verNo;
			// The copied definition row records the current user and the database sysdate as
			// operator and date; wf_diagram is filled only at the end, after node and path ids
			// have been remapped.
			pstmt = conn
					.prepareStatement("insert into wfl_def (wf_no, wf_name, table_name, wf_desc, operate_id, operate_date, wf_type, enable) values (?, ?, ?, ?, ?, sysdate, ?, 1)");
			pstmt.setString(1, newWfNo);
			pstmt.setString(2, wfName);
			// SQL NULL text columns are bound with setNull so the copy keeps them NULL.
			if (tableName == null) {
				pstmt.setNull(3, Types.VARCHAR);
			} else {
				pstmt.setString(3, tableName);
			}
			if (wfDesc == null) {
				pstmt.setNull(4, Types.VARCHAR);
			} else {
				pstmt.setString(4, wfDesc);
			}
			pstmt.setString(5, user.getUserId());
			pstmt.setInt(6, wfType);
			pstmt.executeUpdate();
			pstmt.close();
			// 更新原来的wf_no的is_new值为0
			pstmt = conn
					.prepareStatement("update wfl_def_ver set is_new = 0 where wf_no = ?");
			pstmt.setString(1, wfNo);
			pstmt.executeUpdate();
			pstmt.close();
			// 插入新的wfl_def_ver记录
			pstmt = conn
					.prepareStatement("insert into wfl_def_ver (wf_genno, wf_no, is_new, ver_no) values (?, ?, 1, ?)");
			pstmt.setString(1, wfgenNo);
			pstmt.setString(2, newWfNo);
			pstmt.setInt(3, verNo);
			pstmt.executeUpdate();
			pstmt.close();
			// 添加wfl_user_profile;
			pstmt = conn
					.prepareStatement("insert into wfl_user_profile select ?,user_id,recv_type,agent from wfl_user_profile where wf_no = ?");
			pstmt.setString(1, newWfNo);
			pstmt.setString(2, wfNo);
			pstmt.executeUpdate();
			pstmt.close();
			// Maps each old node_id (as text) to its new node_id; every later copy step and the
			// diagram rewrite depend on it.
			Map<String, String> nodemap = new HashMap<String, String>();
			// 获取最大的节点id
			pstmt = conn
					.prepareStatement("select max(node_id) max_id from wfl_node");
			rs = pstmt.executeQuery();
			int maxId = 0;
			if (rs.next()) {
				maxId = rs.getInt(1);
			}
			rs.close();
			pstmt.close();
			// 添加wfl_node记录
			pstmt = conn
					.prepareStatement("select node_id, node_seq, node_no, node_name, node_type, form_id, event_id, obj_type, is_back, is_repeal, is_cosign, submit_mode, time_limit, send_mail,state_value from wfl_node where wf_no = ?");

			// pstmt reads the old nodes while ps accumulates one insert per node in a batch.
			PreparedStatement ps = conn
					.prepareStatement("insert into wfl_node (node_id, wf_no, node_seq, node_no, node_name, node_type, form_id, event_id, obj_type, is_back, is_repeal, is_cosign, submit_mode, time_limit, send_mail,state_value) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			pstmt.setString(1, wfNo);
			rs = pstmt.executeQuery();
			ArrayList<String> nodeObjTypes = new ArrayList<String>();
			while (rs.next()) {
				int nodeId = rs.getInt(1);
				maxId++;
				nodemap.put(String.valueOf(nodeId), String.valueOf(maxId));
				ps.setInt(1, maxId);
				ps.setString(2, newWfNo);
				ps.setInt(3, rs.getInt(2));
				String nodeNo = rs.getString(3);
				if (nodeNo == null) {
					ps.setNull(4, Types.VARCHAR);
				} else {
					ps.setString(4, nodeNo);
				}
				ps.setString(5, rs.getString(4));
				ps.setInt(6, rs.getInt(5));
				int formId = rs.getInt(6);
				// getInt returns 0 for SQL NULL, so 0 is written back as NULL for form_id and
				// event_id; a genuine id of 0 would also become NULL.
				if (formId == 0) {
					ps.setNull(7, Types.INTEGER);
				} else {
					ps.setInt(7, formId);
				}
				int eventId = rs.getInt(7);
				if (eventId == 0) {
					ps.setNull(8, Types.INTEGER);
				} else {
					ps.setInt(8, eventId);
				}
				int objType = rs.getInt(8);
				// For obj_type 4 the wfl_handler user_id column holds a node id (see
				// getAllNodeAssigners), so these nodes are remembered to remap their handler
				// values later.
				if (4 == objType) {
					nodeObjTypes.add(String.valueOf(nodeId));
				}
				ps.setInt(9, objType);
				// Remaining flag and number columns go through getInt, so a NULL source value is
				// copied as 0.
				ps.setInt(10, rs.getInt(9));
				ps.setInt(11, rs.getInt(10));
				ps.setInt(12, rs.getInt(11));
				ps.setInt(13, rs.getInt(12));
				ps.setInt(14, rs.getInt(13));
				ps.setInt(15, rs.getInt(14));
				ps.setString(16, rs.getString(15));
				ps.addBatch();
			}
			// The node batch runs before any child table is copied, so the new node ids exist when
			// handlers, paths and permissions refer to them.
			ps.executeBatch();
			rs.close();
			pstmt.close();
			ps.close();
			// 添加处理者wfl_handler
			pstmt = conn
					.prepareStatement("select user_id,node_id from wfl_handler a where exists(select * from wfl_node b where a.node_id=b.node_id and b.wf_no=?)");
			ps = conn
					.prepareStatement("insert into wfl_handler (user_id, node_id) values (?, ?)");
			pstmt.setString(1, wfNo);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				String userId = rs.getString(1);
				String nodeId = rs.getString(2);
				// Only for obj_type 4 nodes is the handler value itself remapped, from old node id
				// to new; for other types the user id is copied unchanged, while the node id
				// column is always remapped.
				if (nodeObjTypes.contains(nodeId)) {
					userId = nodemap.get(userId);
				}
				ps.setString(1, userId);
				// The handler query is limited to nodes of the old workflow, so each node_id it
				// returns is present in nodemap.
				ps.setInt(2, Integer.parseInt(nodemap.get(nodeId)));
				ps.addBatch();
			}
			ps.executeBatch();
			rs.close();
			pstmt.close();
			ps.close();
			// 提交方式
			pstmt = conn
					.prepareStatement("select node_id, sub_mode, force_back, force_repeal from wfl_submit_mode a where exists(select * from wfl_node b where a.node_id=b.node_id and b.wf_no=?)");
			ps = conn
					.prepareStatement("insert into wfl_submit_mode (node_id, sub_mode, force_back, force_repeal) values (?, ?, ?, ?)");
			pstmt.setString(1, wfNo);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				// Submit-mode rows are copied field for field with only the node id remapped.
				ps.setInt(1, Integer.parseInt(nodemap.get(rs.getString(1))));
				ps.setInt(2, rs.getInt(2));
				ps.setInt(3, rs.getInt(3));
				ps.setInt(4, rs.getInt(4));
				ps.addBatch();
			}
			ps.executeBatch();
			rs.close();
			pstmt.close();
			ps.close();
			// wfl_path
			pstmt = conn
					.prepareStatement("select max(path_id) max_id from wfl_path");
			rs = pstmt.executeQuery();
			maxId = 0;
			if (rs.next()) {
				maxId = rs.getInt(1);
			}
			rs.close();
			pstmt.close();
			// Maps old path_id to new path_id for the skip copy and the diagram rewrite.
			Map<String, String> pathmap = new HashMap<String, String>();
			pstmt = conn
					.prepareStatement("select path_id, path_name, source_id, dest_id, if_skip from wfl_path a where exists (select * from wfl_node b where a.source_id = b.node_id and b.wf_no =?)");
			ps = conn
					.prepareStatement("insert into wfl_path (path_id, path_name, source_id, dest_id, if_skip) values (?, ?, ?, ?, ?)");

			pstmt.setString(1, wfNo);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				int pathId = rs.getInt(1);
				maxId++;
				pathmap.put(String.valueOf(pathId), String.valueOf(maxId));
				ps.setInt(1, maxId);
				ps.setString(2, rs.getString(2));
				ps.setInt(3, Integer.parseInt(nodemap.get(rs.getString(3))));
				ps.setInt(4, Integer.parseInt(nodemap.get(rs.getString(4))));
				ps.setInt(5, rs.getInt(5));
				ps.addBatch();
			}
			ps.executeBatch();
			rs.close();
			pstmt.close();
			ps.close();
			// 添加跳转 wfl_path_skip;
			pstmt = conn
					.prepareStatement("select a.path_id, a.dest_id, a.skip_name, a.sql_expr, a.con_expr from wfl_path_skip a where exists (select * from wfl_path b where a.path_id = b.path_id and exists (select * from wfl_node c where b.source_id = c.node_id and c.wf_no = ?))");
			ps = conn
					.prepareStatement("insert into wfl_path_skip (path_id, dest_id, skip_name, sql_expr, con_expr) values (?, ?, ?, ?, ?)");

			pstmt.setString(1, wfNo);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				String ptid = rs.getString(1);
				String dstid = rs.getString(2);
				String skipName = rs.getString(3);
				String sqlexpr = rs.getString(4);
				String conExpr = rs.getString(5);
				ps.setInt(1, Integer.parseInt(pathmap.get(ptid)));
				ps.setInt(2, Integer.parseInt(nodemap.get(dstid)));
				ps.setString(3, skipName);
				ps.setString(4, sqlexpr);
				ps.setString(5, conExpr);
				ps.addBatch();
			}
			ps.executeBatch();
			rs.close();
			pstmt.close();
			ps.close();
			// 添加wfl_field_perm
			pstmt = conn
					.prepareStatement("select a.field_name, a.node_id, a.state from wfl_field_perm a where exists (select * from wfl_node b where a.node_id = b.node_id and b.wf_no = ?)");
			ps = conn
					.prepareStatement("insert into wfl_field_perm (field_name,node_id, state) values (?, ?, ?)");
			pstmt.setString(1, wfNo);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				ps.setString(1, rs.getString(1));
				String pnodeid = rs.getString(2);
				ps.setInt(2, Integer.parseInt(nodemap.get(pnodeid)));
				ps.setInt(3, rs.getInt(3));
				ps.addBatch();
			}
			ps.executeBatch();
			rs.close();
			pstmt.close();
			ps.close();
			// 添加wfl_field_binding
			pstmt = conn
					.prepareStatement("select a.field_name, a.node_id, a.binding_var from wfl_field_binding a where exists (select * from wfl_node b where a.node_id = b.node_id and b.wf_no = ?)");
			ps = conn
					.prepareStatement("insert into wfl_field_binding (field_name,node_id, binding_var) values (?, ?, ?)");
			pstmt.setString(1, wfNo);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				ps.setString(1, rs.getString(1));
				String pnodeid = rs.getString(2);
				ps.setInt(2, Integer.parseInt(nodemap.get(pnodeid)));
				ps.setInt(3, rs.getInt(3));
				ps.addBatch();
			}
			ps.executeBatch();
			rs.close();
			pstmt.close();
			ps.close();
			// 更新wfl_def的wf_diagram需要生成新的流程图gpd
			pstmt = conn
					.prepareStatement("select wf_diagram from wfl_def where wf_no = ?");
			pstmt.setString(1, wfNo);
			rs = pstmt.executeQuery();
			String defxml = null;
			if (rs.next()) {
				Clob clob = rs.getClob(1);
				long len = clob.length();
				defxml = clob.getSubString(1, (int) len);
			}
			rs.close();
			pstmt.close();
			// Every node and path element of the layout gets its id replaced by the mapped new id,
			// so the stored diagram points at the copied rows rather than the old ones.
			Document doc = XmlUtils.getDocument(defxml);
			NodeList nl = doc.getElementsByTagName("node");
			int len = nl.getLength();
			for (int i = 0; i < len; i++) {
				Element el = (Element) nl.item(i);
				String nodeId = el.getAttribute("id");
				el.setAttribute("id", nodemap.get(nodeId));
			}
			nl = doc.getElementsByTagName("path");
			len = nl.getLength();
			for (int i = 0; i < len; i++) {
				Element el = (Element) nl.item(i);
				String pathId = el.getAttribute("id");
				el.setAttribute("id", pathmap.get(pathId));
			}
			// The maps are no longer needed once the diagram has been rewritten.
			nodemap.clear();
			pathmap.clear();
			// The rewritten layout is stored on the new wf_no, not the old one.
			pstmt = conn
					.prepareStatement("update wfl_def set enable=1,wf_diagram = ? where wf_no = ?");
			pstmt.setString(1, XmlUtils.toString(doc));
			pstmt.setString(2, newWfNo);
			pstmt.executeUpdate();
			pstmt.close();
			// The cached version (WorkFlowHelper.getIntervalWfNo) still names the old one.
			Cache verCache = CacheManager.getInstance().getCache(CacheManager.WFL_DEF_VER_NS);
			if (verCache != null) verCache.clear();
			// A literal 1 in svl tells the client the copy finished.
			xbw.writeStartElement("svl");
			xbw.writeCharacters(1);
			xbw.writeEndElement();
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
		xbw.writeEndElement();
	}

	/**
	 * 保存(增改删)流程定义.
	 * 
	 * @param msgContext
	 */
	public void saveWfDef(MessageContext msgContext) throws ConnectorException {
		Connection conn = ConnectionHolder.getCurrentConnection();
		DAO dao = null;
		UpdateInMessage uim = (UpdateInMessage) msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = uim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", uim.getNamespace());
		// The message type picks the action; any value other than insert, update or delete writes
		// only the empty response element.
		String type = uim.getType();
		if ("insert".equals(type)) {
			List<HashMap<String, String>> rows = uim.getRows();
			// Only the first submitted row is used.
			HashMap<String, String> map = rows.get(0);
			String wfNo = map.get("WF_NO");
			// 插入工作流
			JdbcConnector jc = msgContext.getConnector();
			// The DAO is chosen by the connector's name; insert returns the new key, which is sent
			// back in svl.
			dao = DAOFactory.createDAO(jc.getConnectorName());
			String pkid = dao.insert("WFL_DEF", map);
			// 插入版本信息,新增流程定义时，WF_GENNO=WF_NO,IS_NEW=1,VER_NO=1;
			try {
				PreparedStatement pstmt = conn
						.prepareStatement("insert into wfl_def_ver (wf_genno, wf_no, is_new, ver_no) values (?, ?, 1, 1)");
				pstmt.setString(1, wfNo);
				pstmt.setString(2, wfNo);
				pstmt.executeUpdate();
				pstmt.close();
			} catch (Exception e) {
				throw new ConnectorException(e);
			}
			xbw.writeStartElement("svl");
			xbw.writeCharacters(pkid);
			xbw.writeEndElement();
		} else if ("update".equals(type)) {// 修改工作流程定义;
			JdbcConnector jc = msgContext.getConnector();
			dao = DAOFactory.createDAO(jc.getConnectorName());
			// The first row map is passed to the DAO as the update; HashMap is Serializable, so
			// the cast holds.
			dao.update("WFL_DEF", (Serializable) uim.getRows().get(0));
			xbw.writeStartElement("svl");
			xbw.writeCharacters(1);
			xbw.writeEndElement();
		} else if ("delete".equals(type)) {// 删除
			List<HashMap<String, String>> rows = uim.getRows();
			HashMap<String, String> map = rows.get(0);
			String wfNo = map.get("WF_NO");
			String wfGenNo = map.get("WF_GENNO");
			JdbcConnector jc = msgContext.getConnector();
			// 级联删除
			if (!wfNo.equals(wfGenNo)) {
				try {
					// Each child delete finds its rows through wfl_node of this wf_no, so the
					// node-scoped tables, then skips and paths, go before wfl_node itself;
					// deleting nodes first would leave those rows unmatched.
					PreparedStatement pstmt = conn
							.prepareStatement("delete wfl_handler a where exists(select * from wfl_node b where a.node_id=b.node_id and b.wf_no = ?)");
					pstmt.setString(1, wfNo);
					pstmt.executeUpdate();
					pstmt.close();
					pstmt = conn
							.prepareStatement("delete wfl_field_perm a where exists(select * from wfl_node b where a.node_id=b.node_id and b.wf_no = ?)");
					pstmt.setString(1, wfNo);
					pstmt.executeUpdate();
					pstmt.close();
					pstmt = conn
							.prepareStatement("delete wfl_field_binding a where exists(select * from wfl_node b where a.node_id=b.node_id and b.wf_no = ?)");
					pstmt.setString(1, wfNo);
					pstmt.executeUpdate();
					pstmt.close();
					pstmt = conn
							.prepareStatement("delete wfl_submit_mode a where exists(select * from wfl_node b where a.node_id=b.node_id and b.wf_no = ?)");
					pstmt.setString(1, wfNo);
					pstmt.executeUpdate();
					pstmt.close();
					// Skips and paths are matched by either endpoint here, wider than the copy in
					// correctWfDef, which selects by source node only.
					pstmt = conn
							.prepareStatement("delete wfl_path_skip a where exists (select * from wfl_path b where a.path_id = b.path_id and exists (select * from wfl_node c where (b.source_id = c.node_id or b.dest_id = c.node_id) and c.wf_no = ?))");
					pstmt.setString(1, wfNo);
					pstmt.executeUpdate();
					pstmt.close();
					pstmt = conn
							.prepareStatement("delete wfl_path a where exists (select * from wfl_node b where (a.source_id = b.node_id or a.dest_id = b.node_id) and b.wf_no = ?)");
					pstmt.setString(1, wfNo);
					pstmt.executeUpdate();
					pstmt.close();
					pstmt = conn
							.prepareStatement("delete from wfl_node a where a.wf_no = ?");
					pstmt.setString(1, wfNo);
					pstmt.executeUpdate();
					pstmt.close();
					pstmt = conn
							.prepareStatement("delete from wfl_def a where a.wf_no = ?");
					pstmt.setString(1, wfNo);
					pstmt.executeUpdate();
					pstmt.close();
					pstmt = conn
							.prepareStatement("delete from wfl_def_ver a where a.wf_no = ?");
					pstmt.setString(1, wfNo);
					pstmt.executeUpdate();
					pstmt.close();
					// 将剩余的最高版本设为最新版本
					pstmt = conn
							.prepareStatement("select wf_no from wfl_def_ver where wf_genno = ? order by ver_no desc");
					pstmt.setString(1, wfGenNo);
					ResultSet rs = pstmt.executeQuery();
					String verwfno = null;
					if (rs.next()) {
						verwfno = rs.getString(1);
					}
					rs.close();
					pstmt.close();
					pstmt = conn
							.prepareStatement("update wfl_def_ver set is_new = 1 where wf_no = ?");
					// When no version remains verwfno is null and the update matches no row.
					pstmt.setString(1, verwfno);
					pstmt.executeUpdate();
					pstmt.close();
				} catch (Exception e) {
					e.printStackTrace();
					throw new ConnectorException(e);
				}
			} else {// 直接删除
				dao = DAOFactory.createDAO(jc.getConnectorName());
				dao.delete("WFL_DEF", map);
			}
			// 清除流程版本缓存;
			CacheManager cacheMgr = CacheManager.getInstance();
			// The cache is cleared only when caching is enabled, and only when that named cache
			// exists.
			if (cacheMgr.isCachable()) {
				Cache cache = cacheMgr
						.getCache("WFL_DEF_VER_INTERVAL_WF_NO:META");
				if (cache != null) {
					cache.clear();
				}
			}
			xbw.writeStartElement("svl");
			xbw.writeCharacters(1);
			xbw.writeEndElement();
		}
		xbw.writeEndElement();
	}

	/**
	 * Builds a standalone XML document for one wf_no by joining layout from wf_diagram (x, y,
	 * points) with node and path rows, per-node perm and databind lists, and skip conditions;
	 * getWfGPD sends the result as a file.
	 */
	public static String getWorkFlowGPDXml(String wfNo, Connection conn)
			throws ConnectorException {
		XmlBufferWriter xbw = new XmlBufferWriter();
		xbw.writeStartDocument();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn
					.prepareStatement("select wf_diagram from wfl_def where wf_no = ?");
			pstmt.setString(1, wfNo);
			rs = pstmt.executeQuery();
			String xml = null;
			// The whole diagram CLOB is read into a string; with no row xml stays null and goes to
			// the parser as is.
			if (rs.next()) {
				Clob clob = rs.getClob(1);
				long len = clob.length();
				xml = clob.getSubString(1, (int) len);
			}
			rs.close();
			pstmt.close();
			Document doc = XmlUtils.getDocument(xml);
			// Keeps each node's layout keyed by id, with x as the label and y as the value.
			HashMap<String, LabelValue> nodemap = new HashMap<String, LabelValue>();
			NodeList nl = doc.getElementsByTagName("node");
			int len = nl.getLength();
			Element el = null;
			for (int i = 0; i < len; i++) {
				el = (Element) nl.item(i);
				nodemap.put(el.getAttribute("id"), new LabelValue(el
						.getAttribute("x"), el.getAttribute("y")));
			}
			// Keeps each path's points string keyed by path id.
			HashMap<String, String> pathmap = new HashMap<String, String>();
			nl = doc.getElementsByTagName("path");
			len = nl.getLength();
			for (int i = 0; i < len; i++) {
				el = (Element) nl.item(i);
				pathmap.put(el.getAttribute("id"), el.getAttribute("points"));
			}
			doc = null;
			// The assigner map is null when the workflow has no node outside types 1 and 9, hence
			// the null check inside the loop.
			HashMap<String, LabelValue> map = getAllNodeAssigners(conn, wfNo);
			pstmt = conn
					.prepareStatement("select a.node_id, a.node_name, a.node_type, a.is_back, a.is_repeal, a.is_cosign, a.time_limit, c.form_id, a.submit_mode, a.event_id, b.sub_mode, b.force_back, b.force_repeal, a.node_seq, a.obj_type, a.send_mail,a.state_value from wfl_node a left join wfl_form c on a.form_id = c.form_id left join wfl_submit_mode b on a.node_id = b.node_id where a.wf_no = ?");
			pstmt.setString(1, wfNo);
			rs = pstmt.executeQuery();
			xbw.writeStartElement("wf-def");
			xbw.writeAttribute("no", wfNo);
			xbw.writeStartElement("nodes");
			while (rs.next()) {
				xbw.writeStartElement("node");
				String nodeId = rs.getString(1);
				xbw.writeAttribute("id", nodeId);
				xbw.writeAttribute("name", rs.getString(2));
				xbw.writeAttribute("type", rs.getInt(3));
				xbw.writeAttribute("back", rs.getInt(4));
				xbw.writeAttribute("repeal", rs.getInt(5));
				xbw.writeAttribute("cosign", rs.getInt(6));
				// The limit is rounded to two places with HALF_UP and then written as a double:
				// 2.345 becomes "2.35" and 3 becomes "3.0".
				BigDecimal timelimit = rs.getBigDecimal(7);
				if (timelimit != null) {
					timelimit = timelimit.setScale(2, BigDecimal.ROUND_HALF_UP);
					xbw.writeAttribute("time_limit", String.valueOf(timelimit
							.doubleValue()));
				}
				String formId = rs.getString(8);
				if (formId != null) {
					xbw.writeAttribute("form_id", formId);
				}
				int submitMode = rs.getInt(9);
				xbw.writeAttribute("submit_mode", submitMode);
				String event_id = rs.getString(10);
				if (event_id != null) {
					xbw.writeAttribute("event_id", event_id);
				}
				// The submit-mode details are written only for submit_mode 2, the only mode for
				// which saving stores a wfl_submit_mode row.
				if (submitMode == 2) {
					xbw.writeAttribute("sub_mode", rs.getInt(11));
					xbw.writeAttribute("force_back", rs.getInt(12));
					xbw.writeAttribute("force_repeal", rs.getInt(13));
				}
				xbw.writeAttribute("node_seq", rs.getInt(14));

				xbw.writeAttribute("obj_type", rs.getInt(15));
				xbw.writeAttribute("send_mail", rs.getInt(16));
				String stateValue = rs.getString(17);
				if (stateValue != null) {
					xbw.writeAttribute("state_value", stateValue);
				}
				if (map != null) {
					// Only handler ids are exported here; getWfData also writes the names.
					LabelValue lv = (LabelValue) map.get(nodeId);
					if (lv != null) {
						xbw.writeAttribute("assign_ids", lv.getValue());
					}
				}
				// Every node row needs a node element with the same id in the diagram, otherwise
				// points is null here.
				LabelValue points = (LabelValue) nodemap.get(nodeId);
				xbw.writeAttribute("x", points.getLabel());
				xbw.writeAttribute("y", points.getValue());

				// Field permissions become child elements named after the field, one query per
				// node.
				xbw.writeStartElement("perm");
				PreparedStatement ps = conn
						.prepareStatement("select a.field_name, a.state from wfl_field_perm a where a.node_id = ?");
				ps.setInt(1, Integer.parseInt(nodeId));
				ResultSet rset = ps.executeQuery();
				while (rset.next()) {
					xbw.writeStartElement(rset.getString(1));
					xbw.writeAttribute("state", rset.getString(2));
					xbw.writeEndElement();
				}
				rset.close();
				ps.close();
				xbw.writeEndElement();

				xbw.writeStartElement("databind");
				ps = conn
						.prepareStatement("select a.field_name, a.binding_var from wfl_field_binding a where a.node_id = ?");
				ps.setInt(1, Integer.parseInt(nodeId));
				rset = ps.executeQuery();
				while (rset.next()) {
					xbw.writeStartElement(rset.getString(1));
					xbw.writeAttribute("binding", rset.getString(2));
					xbw.writeEndElement();
				}
				rset.close();
				ps.close();
				xbw.writeEndElement();
				xbw.writeEndElement();
			}
			xbw.writeEndElement();
			nodemap.clear();
			rs.close();
			pstmt.close();
			// Paths touching any node of the workflow at either end are exported.
			pstmt = conn
					.prepareStatement("select a.path_id, a.path_name, a.source_id, a.dest_id, a.if_skip from wfl_path a where exists (select * from wfl_node b where (a.source_id = b.node_id or a.dest_id = b.node_id) and b.wf_no = ?)");
			pstmt.setString(1, wfNo);
			rs = pstmt.executeQuery();
			xbw.writeStartElement("paths");
			while (rs.next()) {
				xbw.writeStartElement("path");
				String pathId = rs.getString(1);
				xbw.writeAttribute("id", pathId);
				xbw.writeAttribute("name", rs.getString(2));
				xbw.writeAttribute("from", rs.getInt(3));
				xbw.writeAttribute("to", rs.getInt(4));
				String ifskip = rs.getString(5);
				xbw.writeAttribute("skip", ifskip);
				// points comes from the diagram; a path missing there gives a null value.
				xbw.writeAttribute("points", pathmap.get(pathId));
				PreparedStatement ps = conn
						.prepareStatement("select dest_id, skip_name, sql_expr, con_expr from wfl_path_skip where path_id = ?");
				ps.setInt(1, Integer.parseInt(pathId));
				ResultSet rset = ps.executeQuery();
				while (rset.next()) {
					String destid = rset.getString(1);
					String skipName = rset.getString(2);
					String sqlExpr = rset.getString(3);
					String conCExpr = rset.getString(4);
					xbw.writeStartElement("skip");
					xbw.writeAttribute("skip_name", skipName);
					xbw.writeAttribute("dest_id", destid);
					// The stored SQL and display expressions are split into clause lists and
					// paired by index, so the display list must have at least as many entries as
					// the SQL list.
					List<String> sqls = WhereClauseParser
							.getWhereClause(sqlExpr);
					List<String> cons = WhereClauseParser
							.getCNWhereClause(conCExpr);
					int conlen = sqls.size();
					for (int i = 0; i < conlen; i++) {
						String sqlclause = (String) sqls.get(i);
						String conclause = (String) cons.get(i);
						xbw.writeStartElement("vl");
						xbw.writeAttribute("cn_text", conclause);
						// Each clause pair becomes a vl element with the display text as an
						// attribute and the SQL clause as CDATA.
						xbw.writeCData(sqlclause);
						xbw.writeEndElement();
					}
					xbw.writeEndElement();
				}
				rset.close();
				ps.close();
				xbw.writeEndElement();
			}
			xbw.writeEndElement();
			xbw.writeEndElement();
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}
		return xbw.toXml();
	}

	/**
	 * 下载或浏览流程定义的GPD内容.
	 * 
	 * @param msgContext
	 */
	public void getWfGPD(MessageContext msgContext) throws ConnectorException {
		Connection conn = ConnectionHolder.getCurrentConnection();
		DownloadInMessage dim = (DownloadInMessage) msgContext.getInMsg();
		// exportType serves both as the file extension and as the key for the inline content type.
		String exportType = dim.getExportType();
		String downloadType = dim.getDownloadType();
		List<TripleValues> pms = dim.getParams();
		// The wf_no is the third value of the first parameter triple.
		String wfNo = pms.get(0).getThree();
		HttpServletResponse res = (HttpServletResponse) msgContext
				.getAttribute("HTTP_RESPONSE");
		// 判定是否需要显示内容，下载或是跳出浏览
		if ("attachment".equals(downloadType)) {
			res.setContentType("");
			StringBuilder buf = new StringBuilder(40);
			buf.append("attachment; filename=gpd-");
			buf.append(wfNo);
			buf.append(".");
			buf.append(exportType);
			res.setHeader("Content-Disposition", buf.toString());
		} else {
			res.setContentType(ContentTypeUtil.getContentType(exportType));
		}
		// The servlet response is taken out of the message context before this method writes to it
		// directly.
		msgContext.removeAttribute("HTTP_RESPONSE");
		String xml = getWorkFlowGPDXml(wfNo, conn);
		try {
			OutputStream out = res.getOutputStream();
			// The document goes straight to the HTTP output stream as UTF-8 and the stream is
			// closed; nothing is written to the response envelope.
			out.write(xml.getBytes("UTF-8"));
			out.flush();
			out.close();
		} catch (IOException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * 取流程定义内容.
	 * 
	 * @param msgContext
	 */
	public void getWfData(MessageContext msgContext) throws ConnectorException {
		Connection conn = ConnectionHolder.getCurrentConnection();
		ParamInMessage pim = (ParamInMessage) msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());
		List<LabelValue> list = pim.getVls();
		String wfNo = list.get(0).getValue();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn
					.prepareStatement("select a.table_name,(select b.result_dictid from wfl_base b where a.table_name=b.table_name) result_dictid,a.wf_diagram from wfl_def a where a.wf_no = ?");
			pstmt.setString(1, wfNo);
			String resultDictNo = null;
			String baseTableName = null;
			rs = pstmt.executeQuery();
			boolean flag = false;
			// The diagram CLOB is copied char by char straight into the response buffer as raw
			// markup, so the stored layout XML appears inside the response element before the
			// wf-def element.
			while (rs.next()) {
				baseTableName = rs.getString(1);
				resultDictNo = rs.getString(2);
				Clob clob = rs.getClob(3);
				// A null diagram sets flag and stops the loop, which later produces empty nodes
				// and paths elements.
				if (clob == null) {
					flag = true;
					break;
				}
				Reader reader = clob.getCharacterStream();
				int charValue = 0;
				xbw.writeCharacters("");
				StringBuilder sb = xbw.getXmlBuffer();
				while ((charValue = reader.read()) != -1) {
					sb.append((char) charValue);
				}
				reader.close();
			}
			// wf-def follows the copied diagram and carries the details held in the tables.
			xbw.writeStartElement("wf-def");
			xbw.writeAttribute("no", wfNo);
			xbw.writeAttribute("baseTbl", baseTableName);
			if (resultDictNo != null) {
				xbw.writeAttribute("result_dictid", resultDictNo);
			}
			if (!flag) {
				rs.close();
				pstmt.close();
				pstmt = conn
						.prepareStatement("select count(*) from wfl_entity where wf_no = ?");
				pstmt.setString(1, wfNo);
				rs = pstmt.executeQuery();
				int count = 0;
				if (rs.next()) {
					count = rs.getInt(1);
				}
				rs.close();
				pstmt.close();
				// User type 2 gets a user_type attribute instead of entity_count; entity_count is
				// written only when at least one wfl_entity row uses this wf_no.
				if (msgContext.getUser().getUserType() == 2) {
					xbw.writeAttribute("user_type", 2);
				} else if (count > 0) {
					xbw.writeAttribute("entity_count", count);
				}
				// Assigners for every node are loaded once, as a map keyed by node id.
				HashMap<String, LabelValue> map = getAllNodeAssigners(conn,
						wfNo);

				// Field permissions for all nodes are loaded with one query and grouped by node
				// id, instead of one query per node as in getWorkFlowGPDXml.
				HashMap<String, ArrayList<LabelValue>> nodepermmap = new HashMap<String, ArrayList<LabelValue>>();
				pstmt = conn
						.prepareStatement("select a.field_name, a.node_id, a.state from wfl_field_perm a where exists (select * from wfl_node b where a.node_id = b.node_id and b.wf_no = ?) order by a.node_id");
				pstmt.setString(1, wfNo);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					String fidname = rs.getString(1);
					String nodeid = rs.getString(2);
					String state = rs.getString(3);
					ArrayList<LabelValue> lvs = nodepermmap.get(nodeid);
					if (lvs == null) {
						lvs = new ArrayList<LabelValue>();
						nodepermmap.put(nodeid, lvs);
					}
					lvs.add(new LabelValue(fidname, state));
				}
				rs.close();
				pstmt.close();

				// Field bindings are grouped by node id the same way.
				HashMap<String, ArrayList<LabelValue>> nodebindmap = new HashMap<String, ArrayList<LabelValue>>();
				pstmt = conn
						.prepareStatement("select a.field_name, a.node_id, a.binding_var from wfl_field_binding a where exists (select * from wfl_node b where a.node_id = b.node_id and b.wf_no = ?) order by a.node_id");
				pstmt.setString(1, wfNo);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					String fidname = rs.getString(1);
					String nodeid = rs.getString(2);
					String binding_var = rs.getString(3);
					ArrayList<LabelValue> lvs = nodebindmap.get(nodeid);
					if (lvs == null) {
						lvs = new ArrayList<LabelValue>();
						nodebindmap.put(nodeid, lvs);
					}
					lvs.add(new LabelValue(fidname, binding_var));
				}
				rs.close();
				pstmt.close();

				pstmt = conn
						.prepareStatement("select a.node_id, a.node_name, a.node_type,a.form_id, a.event_id, a.is_back, a.is_repeal, a.is_cosign, a.time_limit, a.submit_mode, b.sub_mode, b.force_back, b.force_repeal, a.node_seq, a.obj_type, a.send_mail,a.state_value from wfl_node a left join wfl_submit_mode b on a.node_id = b.node_id where a.wf_no =? order by a.node_seq");
				pstmt.setString(1, wfNo);
				rs = pstmt.executeQuery();
				xbw.writeStartElement("nodes");
				while (rs.next()) {
					xbw.writeStartElement("node");
					String nodeId = rs.getString(1);
					xbw.writeAttribute("id", nodeId);
					xbw.writeAttribute("name", rs.getString(2));
					xbw.writeAttribute("type", rs.getInt(3));
					// getInt turns a NULL form_id or event_id into 0, so both attributes are
					// always present here, unlike in the exported document.
					xbw.writeAttribute("form_id", rs.getInt(4));
					xbw.writeAttribute("event_id", rs.getInt(5));
					xbw.writeAttribute("back", rs.getInt(6));
					xbw.writeAttribute("repeal", rs.getInt(7));
					xbw.writeAttribute("cosign", rs.getInt(8));
					BigDecimal timelimit = rs.getBigDecimal(9);
					if (timelimit != null) {
						timelimit = timelimit.setScale(2,
								BigDecimal.ROUND_HALF_UP);
						xbw.writeAttribute("time_limit", String
								.valueOf(timelimit.doubleValue()));
					}
					int submitMode = rs.getInt(10);
					xbw.writeAttribute("submit_mode", submitMode);
					if (submitMode == 2) {
						xbw.writeAttribute("sub_mode", rs.getInt(11));
						xbw.writeAttribute("force_back", rs.getInt(12));
						xbw.writeAttribute("force_repeal", rs.getInt(13));
					}
					xbw.writeAttribute("node_seq", rs.getInt(14));

					xbw.writeAttribute("obj_type", rs.getInt(15));
					xbw.writeAttribute("send_mail", rs.getInt(16));
					String stateValue = rs.getString(17);
					if (stateValue != null) {
						xbw.writeAttribute("state_value", stateValue);
					}
					if (map != null) {
						LabelValue lv = (LabelValue) map.get(nodeId);
						if (lv != null) {
							// Both the comma-joined ids and the comma-joined names are sent.
							xbw.writeAttribute("assign_ids", lv.getValue());
							xbw.writeAttribute("assign_names", lv.getLabel());
						}
					}
					ArrayList<LabelValue> lvs = nodepermmap.get(nodeId);
					xbw.writeStartElement("perm");
					if (lvs != null) {
						Iterator<LabelValue> it = lvs.iterator();
						while (it.hasNext()) {
							LabelValue lv = it.next();
							xbw.writeStartElement(lv.getLabel());
							xbw.writeAttribute("state", lv.getValue());
							xbw.writeEndElement();
						}
						// Each list is emptied once written, as it is not read again.
						lvs.clear();
					}
					xbw.writeEndElement();

					lvs = nodebindmap.get(nodeId);
					xbw.writeStartElement("databind");
					if (lvs != null) {
						Iterator<LabelValue> it = lvs.iterator();
						while (it.hasNext()) {
							LabelValue lv = it.next();
							xbw.writeStartElement(lv.getLabel());
							xbw.writeAttribute("binding", lv.getValue());
							xbw.writeEndElement();
						}
						lvs.clear();
					}
					xbw.writeEndElement();
					xbw.writeEndElement();
				}
				xbw.writeEndElement();
				nodepermmap.clear();
				nodebindmap.clear();
				rs.close();
				pstmt.close();
				pstmt = conn
						.prepareStatement("select a.path_id, a.path_name, a.source_id, a.dest_id, a.if_skip from wfl_path a where exists (select * from wfl_node b where (a.source_id = b.node_id or a.dest_id = b.node_id) and b.wf_no = ?)");
				pstmt.setString(1, wfNo);
				rs = pstmt.executeQuery();
				xbw.writeStartElement("paths");
				while (rs.next()) {
					xbw.writeStartElement("path");
					int pathid = rs.getInt(1);
					xbw.writeAttribute("id", pathid);
					xbw.writeAttribute("name", rs.getString(2));
					xbw.writeAttribute("from", rs.getInt(3));
					xbw.writeAttribute("to", rs.getInt(4));
					String ifskip = rs.getString(5);
					xbw.writeAttribute("skip", ifskip);
					PreparedStatement ps = conn
							.prepareStatement("select dest_id, skip_name, sql_expr, con_expr from wfl_path_skip where path_id = ?");
					ps.setInt(1, pathid);
					ResultSet rset = ps.executeQuery();
					while (rset.next()) {
						String destid = rset.getString(1);
						String skipName = rset.getString(2);
						String sqlExpr = rset.getString(3);
						String conCExpr = rset.getString(4);
						xbw.writeStartElement("skip");
						xbw.writeAttribute("skip_name", skipName);
						xbw.writeAttribute("dest_id", destid);
						List<String> sqls = WhereClauseParser
								.getWhereClause(sqlExpr);
						List<String> cons = WhereClauseParser
								.getCNWhereClause(conCExpr);
						int conlen = sqls.size();
						for (int i = 0; i < conlen; i++) {
							String sqlclause = (String) sqls.get(i);
							String conclause = (String) cons.get(i);
							xbw.writeStartElement("vl");
							xbw.writeAttribute("cn_text", conclause);
							xbw.writeCData(sqlclause);
							xbw.writeEndElement();
						}
						xbw.writeEndElement();
					}
					rset.close();
					ps.close();
					xbw.writeEndElement();
				}
				xbw.writeEndElement();
			} else {
				xbw.writeStartElement("nodes");
				xbw.writeEndElement();
				xbw.writeStartElement("paths");
				xbw.writeEndElement();
			}
			xbw.writeEndElement();
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} catch (IOException e) {
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}
		xbw.writeEndElement();
	}

	/**
	 * Returns a map from node id to LabelValue(names, ids) for every node whose type is neither 1
	 * nor 9; it is null, not empty, when the workflow has no such node.
	 */
	public static HashMap<String, LabelValue> getAllNodeAssigners(
			Connection conn, String wfNo) throws SQLException {
		HashMap<String, LabelValue> map = null;
		PreparedStatement pstmt = conn
				.prepareStatement("select node_id,obj_type from wfl_node where node_type<>? and node_type<>? and wf_no=?");
		pstmt.setInt(1, 1);
		pstmt.setInt(2, 9);
		pstmt.setString(3, wfNo);
		ResultSet rs = pstmt.executeQuery();

		while (rs.next()) {
			if (map == null) {
				map = new HashMap<String, LabelValue>();
			}
			int node_id = rs.getInt(1);
			int obj_type = rs.getInt(2);
			// obj_type 0 yields empty names and ids, obj_type 3 a fixed label with no ids; neither
			// reads wfl_handler.
			if (obj_type == 0) {
				map.put(String.valueOf(node_id), new LabelValue("", ""));
				continue;
			}
			if (obj_type == 3) {
				map.put(String.valueOf(node_id),
						new LabelValue("全体人员", ""));
				continue;
			}
			String sql = null;
			// The name column depends on obj_type: 1 or 2 take user names from ws_user, 4 treats
			// user_id as a node id and takes that node's name, and above 4 the name comes from the
			// table registered for that type in wfl_handler_type.
			if (obj_type == 1 || obj_type == 2) {
				sql = "select a.user_id,(select b.user_name from ws_user b where a.user_id=b.user_id) user_name from wfl_handler a where a.node_id=?";
			} else if (obj_type == 4) {
				sql = "select a.user_id,(select b.node_name from wfl_node b where a.user_id = b.node_id) user_name from wfl_handler a where a.node_id=?";
			} else if (obj_type > 4) {
				PreparedStatement ps = conn
						.prepareStatement("select tbl_name from wfl_handler_type where type_id = ?");
				ps.setInt(1, obj_type);
				ResultSet rset = ps.executeQuery();
				String tblName = null;
				if (rset.next()) {
					tblName = rset.getString(1);
				}
				rset.close();
				ps.close();
				// The type's table name is placed into the SQL text; it is looked up from
				// wfl_handler_type by the node's obj_type.
				sql = "select a.user_id, (select b.name from " + tblName
						+ " b where a.user_id = b.id) org_name from "
						+ "wfl_handler a where a.node_id = ?";
			}
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setInt(1, node_id);
			ResultSet rset = ps.executeQuery();
			StringBuilder idsb = new StringBuilder();
			StringBuilder namesb = new StringBuilder();
			int index = 0;
			// Ids and names are joined by commas in the same order, e.g. handlers u1 and u2 give
			// ids "u1,u2" and names "N1,N2"; a handler without a name adds the text "null".
			while (rset.next()) {
				if (index > 0) {
					idsb.append(",");
					namesb.append(",");
				}
				idsb.append(rset.getString(1));
				namesb.append(rset.getString(2));
				index++;
			}
			rset.close();
			ps.close();
			map.put(String.valueOf(node_id), new LabelValue(namesb.toString(),
					idsb.toString()));
		}

		rs.close();
		pstmt.close();
		return map;
	}

	public void saveWfDesign(MessageContext msgContext)
			throws ConnectorException {
		Connection conn = ConnectionHolder.getCurrentConnection();
		CustomInMessage cim = (CustomInMessage) msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = cim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", cim.getNamespace());
		// The designer sends its XML in the custom message; it is saved with isDesign true.
		String xml = cim.getXml();
		try {
			saveWorkflowGPDXml(conn, xml, true);
			xbw.writeStartElement("svl");
			xbw.writeCharacters(1);
			xbw.writeEndElement();
		} catch (Exception e) {
			e.printStackTrace();
			throw new ConnectorException(e);
		}
		xbw.writeEndElement();
	}

	/**
	 * Shared by the designer save and by imports; design XML has the wf-def element one level
	 * deeper than imported XML, hence the different root lookup.
	 */
	public static void saveWorkflowGPDXml(Connection conn, String xml,
			boolean isDesign) throws Exception {
		Document doc = XmlUtils.getDocument(xml);
		Element root = null;
		if (isDesign) {
			root = (Element) doc.getFirstChild().getFirstChild();
		} else {
			root = (Element) doc.getFirstChild();
		}
		// The workflow number comes from the root element's "no" attribute.
		String wfNo = root.getAttribute("no");
		// Handlers, submit modes, field permissions and field bindings of this workflow are
		// deleted first because both insert and update paths re-create them from the XML; paths
		// and skips are not deleted here.
		PreparedStatement pstmt = conn
				.prepareStatement("delete from wfl_handler a where exists(select * from wfl_node b where a.node_id=b.node_id and b.wf_no=?)");
		pstmt.setString(1, wfNo);
		pstmt.executeUpdate();
		pstmt.close();
		pstmt = conn
				.prepareStatement("delete from wfl_submit_mode a where exists(select * from wfl_node b where a.node_id=b.node_id and b.wf_no=?)");
		pstmt.setString(1, wfNo);
		pstmt.executeUpdate();
		pstmt.close();
		pstmt = conn
				.prepareStatement("delete from wfl_field_perm a where exists(select * from wfl_node b where a.node_id=b.node_id and b.wf_no=?)");
		pstmt.setString(1, wfNo);
		pstmt.executeUpdate();
		pstmt.close();
		pstmt = conn
				.prepareStatement("delete from wfl_field_binding a where exists(select * from wfl_node b where a.node_id=b.node_id and b.wf_no=?)");
		pstmt.setString(1, wfNo);
		pstmt.executeUpdate();
		pstmt.close();

		pstmt = conn
				.prepareStatement("select count(*) from wfl_entity where wf_no = ?");
		pstmt.setString(1, wfNo);
		ResultSet rs = pstmt.executeQuery();
		int entity_count = 0;
		if (rs.next()) {
			entity_count = rs.getInt(1);
		}
		rs.close();
		pstmt.close();
		// With no wfl_entity row, nodes and paths are rebuilt with new ids; otherwise existing
		// rows are updated in place and their ids kept.
		if (entity_count == 0) {
			insertWorkflowDef(conn, wfNo, root, isDesign);
		} else {
			updateWorkflowDef(conn, wfNo, root, isDesign);
		}
		// 清除缓存
		CacheManager cacheMgr = CacheManager.getInstance();
		if (cacheMgr.isCachable()) {
			// The definition cache is emptied after any save when caching is enabled.
			Cache cache = cacheMgr.getCache("WORKFLOW_DEFINATION_INFO:META");
			if (cache != null) {
				cache.clear();
			}
		}
	}

	/**
	 * Updates existing node and path rows by their XML ids, re-inserts the child rows deleted by
	 * saveWorkflowGPDXml, and rebuilds the layout stored in wf_diagram; nodes or paths absent from
	 * the tables are not inserted.
	 */
	private static void updateWorkflowDef(Connection conn, String wfNo,
			Element root, boolean isDesign) throws ConnectorException {
		// The first child of the root is taken as nodes and its next sibling as paths, so the XML
		// must have no text nodes between them.
		Element nodes = (Element) root.getFirstChild();// <nodes>
		NodeList nl = nodes.getChildNodes();
		int len = nl.getLength();
		PreparedStatement nstmt = null;
		PreparedStatement pstmt = null;
		PreparedStatement astmt = null;// 处理者表
		PreparedStatement smstmt = null;
		PreparedStatement permstmt = null;
		PreparedStatement bindstmt = null;
		try {
			// This writer builds the new wf_diagram, holding only layout: node id, name, type, x,
			// y and path id, name, points.
			XmlBufferWriter xbw = new XmlBufferWriter();
			xbw.writeStartElement("wf-diagram");
			xbw.writeStartElement("nodes");
			for (int i = 0; i < len; i++) {
				Element node = (Element) nl.item(i);
				String id = node.getAttribute("id");
				int node_id = Integer.parseInt(id);
				String name = node.getAttribute("name");
				String type = node.getAttribute("type");
				String x = node.getAttribute("x");
				String y = node.getAttribute("y");
				String objType = node.getAttribute("obj_type");
				// DOM getAttribute returns "" for a missing attribute, so these checks supply
				// defaults: obj_type 0, back, repeal and cosign 0, time_limit 0, submit_mode 1,
				// send_mail 0.
				if (objType == null || objType.isEmpty()) {
					objType = String.valueOf(0);
				}
				String back = node.getAttribute("back");
				if (back == null || back.isEmpty()) {
					back = "0";
				}
				String repeal = node.getAttribute("repeal");
				if (repeal == null || repeal.isEmpty()) {
					repeal = "0";
				}
				String cosign = node.getAttribute("cosign");
				if (cosign == null || cosign.isEmpty()) {
					cosign = "0";
				}
				String time_limit = node.getAttribute("time_limit");
				if (time_limit == null || time_limit.isEmpty()) {
					time_limit = "0";
				}
				String form_id = node.getAttribute("form_id");
				String event_id = node.getAttribute("event_id");
				String submit_mode = node.getAttribute("submit_mode");
				if (submit_mode == null || submit_mode.isEmpty()) {
					submit_mode = String.valueOf(1);
				}
				String node_seq = node.getAttribute("node_seq");
				String assign_ids = node.getAttribute("assign_ids");
				// An empty assign_ids means no handler rows; types 3 and 0 also drop any ids
				// given.
				if (assign_ids != null && assign_ids.isEmpty()) {
					assign_ids = null;
				}
				// 全体人员或未指定处理对象时，处理人置空;
				if (objType.equals(String.valueOf(3))
						|| objType.equals(String.valueOf(0))) {
					assign_ids = null;
				}

				String sub_mode = node.getAttribute("sub_mode");
				String force_back = node.getAttribute("force_back");
				String force_repeal = node.getAttribute("force_repeal");
				String send_mail = node.getAttribute("send_mail");
				if (send_mail == null || send_mail.isEmpty()) {
					send_mail = "0";
				}
				String state_value = node.getAttribute("state_value");
				if (state_value != null && state_value.length() == 0) {
					state_value = null;
				}
				xbw.writeStartElement("node");
				xbw.writeAttribute("id", id);
				xbw.writeAttribute("name", name);
				xbw.writeAttribute("type", type);
				xbw.writeAttribute("x", x);
				xbw.writeAttribute("y", y);
				xbw.writeEndElement();
				if (nstmt == null) {
					// The update leaves node_type and wf_no as stored; rows are matched by node_id
					// only.
					nstmt = conn
							.prepareStatement("update wfl_node set node_name = ?, obj_type = ?, is_back = ?, is_repeal = ?, is_cosign = ?, time_limit = ?, form_id = ?, event_id = ?, submit_mode = ?, node_seq = ?, send_mail = ?,state_value = ? where node_id = ?");
				}
				nstmt.setString(1, name);
				nstmt.setInt(2, Integer.parseInt(objType));
				nstmt.setInt(3, Integer.parseInt(back));
				nstmt.setInt(4, Integer.parseInt(repeal));
				nstmt.setInt(5, Integer.parseInt(cosign));
				nstmt.setBigDecimal(6, new BigDecimal(time_limit));
				// An empty or "0" form_id or event_id is stored as NULL.
				if (form_id == null || form_id.isEmpty() || form_id.equals("0")) {
					nstmt.setNull(7, Types.INTEGER);
				} else {
					nstmt.setInt(7, Integer.parseInt(form_id));
				}
				if (event_id == null || event_id.isEmpty()
						|| event_id.equals("0")) {
					nstmt.setNull(8, Types.INTEGER);
				} else {
					nstmt.setInt(8, Integer.parseInt(event_id));
				}
				nstmt.setInt(9, Integer.parseInt(submit_mode));
				// Without node_seq the node's position in the XML is used, counting from 1.
				if (node_seq == null || node_seq.isEmpty()) {
					nstmt.setInt(10, i + 1);
				} else {
					nstmt.setInt(10, Integer.parseInt(node_seq));
				}
				nstmt.setInt(11, Integer.parseInt(send_mail));
				if (state_value == null) {
					nstmt.setNull(12, Types.VARCHAR);
				} else {
					nstmt.setString(12, state_value);
				}
				nstmt.setInt(13, node_id);
				nstmt.addBatch();
				if (assign_ids != null) {
					// Handler ids are split on commas and inserted as given, e.g. "u1,u2" gives
					// two rows for this node; unlike insertWorkflowDef, obj_type 4 values are not
					// remapped, since node ids stay the same in this path.
					String[] uids = assign_ids.split(",");
					int leng = uids.length;
					if (leng > 0 && astmt == null) {
						astmt = conn
								.prepareStatement("insert into wfl_handler (user_id, node_id) values (?, ?)");
					}
					for (int j = 0; j < leng; j++) {
						String user_id = uids[j];
						astmt.setString(1, user_id);
						astmt.setInt(2, node_id);
						astmt.addBatch();
					}
				}
				// Submit-mode details are stored only for mode "2", and then sub_mode, force_back
				// and force_repeal must all parse as integers.
				if ("2".equals(submit_mode)) {
					if (smstmt == null) {
						smstmt = conn
								.prepareStatement("insert into wfl_submit_mode (node_id, sub_mode, force_back, force_repeal) values (?, ?, ?, ?)");
					}
					smstmt.setInt(1, node_id);
					smstmt.setInt(2, Integer.parseInt(sub_mode));
					smstmt.setInt(3, Integer.parseInt(force_back));
					smstmt.setInt(4, Integer.parseInt(force_repeal));
					smstmt.addBatch();
				}
				// 字段权限
				Node firstChild = node.getFirstChild();
				Node perm = null;
				Node databinding = null;
				if (firstChild != null) {
					String nodeName = firstChild.getNodeName();
					if ("perm".equalsIgnoreCase(nodeName)) {
						perm = firstChild;
					} else {
						databinding = firstChild;
					}
					Node secondChild = firstChild.getNextSibling();
					if (secondChild != null) {
						nodeName = secondChild.getNodeName();
						if ("perm".equalsIgnoreCase(nodeName)) {
							perm = secondChild;
						} else {
							databinding = secondChild;
						}
					}
				}
				if (perm != null) {
					NodeList permlist = perm.getChildNodes();
					int plen = permlist.getLength();
					// Each insert statement is prepared on first use and batched across all nodes.
					if (plen > 0 && permstmt == null) {
						permstmt = conn
								.prepareStatement("insert into wfl_field_perm (field_name, node_id, state) values (?, ?, ?)");
					}
					for (int k = 0; k < plen; k++) {
						Element fieldNode = (Element) permlist.item(k);
						String fieldName = fieldNode.getNodeName();
						String state = fieldNode.getAttribute("state");
						permstmt.setString(1, fieldName);
						permstmt.setInt(2, node_id);
						permstmt.setInt(3, Integer.parseInt(state));
						permstmt.addBatch();
					}
				}
				// 字段数据绑定
				if (databinding != null) {
					NodeList bindlist = databinding.getChildNodes();
					int plen = bindlist.getLength();
					if (plen > 0 && bindstmt == null) {
						bindstmt = conn
								.prepareStatement("insert into wfl_field_binding (field_name, node_id, binding_var) values (?, ?, ?)");
					}
					for (int k = 0; k < plen; k++) {
						Element fieldNode = (Element) bindlist.item(k);
						String fieldName = fieldNode.getNodeName();
						String binding = fieldNode.getAttribute("binding");
						bindstmt.setString(1, fieldName);
						bindstmt.setInt(2, node_id);
						// binding must be an integer string.
						bindstmt.setInt(3, Integer.parseInt(binding));
						bindstmt.addBatch();
					}
				}
			}
			// Batches run after all nodes are read: node updates, then handlers, submit modes,
			// permissions and bindings.
			nstmt.executeBatch();
			if (astmt != null) {
				astmt.executeBatch();
			}
			if (smstmt != null) {
				smstmt.executeBatch();
			}
			if (permstmt != null) {
				permstmt.executeBatch();
			}
			if (bindstmt != null) {
				bindstmt.executeBatch();
			}
			xbw.writeEndElement();
			// 更新路径信息
			pstmt = null;
			Element paths = (Element) nodes.getNextSibling();
			nl = paths.getChildNodes();
			len = nl.getLength();
			xbw.writeStartElement("paths");
			Map<String, String> nodeTblMap = null;
			for (int i = 0; i < len; i++) {
				Element path = (Element) nl.item(i);
				String id = path.getAttribute("id");
				int path_id = Integer.parseInt(id);
				String fromNodeId = path.getAttribute("from");
				String name = path.getAttribute("name");
				String points = path.getAttribute("points");
				String isSkip = path.getAttribute("skip");
				if (isSkip == null || isSkip.trim().length() == 0) {
					isSkip = "0";
				}
				xbw.writeStartElement("path");
				xbw.writeAttribute("id", id);
				xbw.writeAttribute("name", name);
				xbw.writeAttribute("points", points);
				xbw.writeEndElement();
				if (pstmt == null) {
					// Only name and skip flag of a path change; its source and destination stay as
					// stored.
					pstmt = conn
							.prepareStatement("update wfl_path set path_name = ?, if_skip = ? where path_id = ?");
				}
				pstmt.setString(1, name);
				pstmt.setInt(2, Integer.parseInt(isSkip));
				pstmt.setInt(3, path_id);
				pstmt.addBatch();
				// Skip rows of the path are deleted immediately whatever the flag, so a path set
				// to no skip loses its old conditions.
				PreparedStatement skipps = conn
						.prepareStatement("delete wfl_path_skip where path_id = ?");
				skipps.setInt(1, path_id);
				skipps.executeUpdate();
				skipps.close();
				if (isSkip.equals("1")) {
					// The node-to-table map is loaded once, on the first skipping path;
					// getFormDataTables never returns null, so the failure comes from a source
					// node without a form table.
					if (nodeTblMap == null) {
						nodeTblMap = getFormDataTables(wfNo, conn);
					}
					if (nodeTblMap == null) {
						throw new ConnectorException("流程表单没有维护业务驱动表信息！");
					}
					String tblName = nodeTblMap.get(fromNodeId);
					if (tblName == null) {
						throw new ConnectorException("流程表单没有维护业务驱动表信息！");
					}
					NodeList skips = path.getChildNodes();
					if (skips != null) {
						int skiplen = skips.getLength();
						skipps = conn
								.prepareStatement("insert into wfl_path_skip (path_id, dest_id, skip_name, sql_expr, con_expr) values (?, ?, ?, ?, ?)");
						for (int k = 0; k < skiplen; k++) {
							Element skipNode = (Element) skips.item(k);
							String skipname = skipNode
									.getAttribute("skip_name");
							String destid = skipNode.getAttribute("dest_id");
							NodeList items = skipNode.getChildNodes();
							int lgth = items.getLength();
							// The stored SQL is a count over the source node's table with the
							// clauses appended, e.g. table T with clauses "a=1" and "and b=2"
							// gives "select count(*) from T where a=1 and b=2".
							StringBuilder sqlExpr = new StringBuilder();
							sqlExpr.append("select count(*) from ");
							sqlExpr.append(tblName);
							sqlExpr.append(" where");
							for (int j = 0; j < lgth; j++) {
								Element el = (Element) items.item(j);
								String sqlText = null;
								if (isDesign) {
									// Design XML carries each clause Base64-encoded in sql_text,
									// decoded with the platform default charset; imported XML
									// carries it as element text.
									sqlText = new String(Base64.decodeBase64(el
											.getAttribute("sql_text")));
								} else {
									sqlText = el.getTextContent();
								}
								sqlExpr.append(" ");
								sqlExpr.append(sqlText.trim());
							}
							String sqlstr = sqlExpr.toString();
							sqlExpr.setLength(0);
							// The display expression joins the cn_text attributes with spaces, so
							// it starts with a space, e.g. " x y".
							for (int j = 0; j < lgth; j++) {
								Element el = (Element) items.item(j);
								sqlExpr.append(" ");
								sqlExpr.append(el.getAttribute("cn_text")
										.trim());
							}
							String concstr = sqlExpr.toString();
							skipps.setInt(1, path_id);
							skipps.setInt(2, Integer.parseInt(destid));
							skipps.setString(3, skipname);
							skipps.setString(4, sqlstr);
							skipps.setString(5, concstr);
							skipps.addBatch();
						}
						skipps.executeBatch();
						skipps.close();
					}
				}
			}
			pstmt.executeBatch();
			xbw.writeEndElement();
			xbw.writeEndElement();
			pstmt.close();
			// 更新流程图
			pstmt = conn
					.prepareStatement("update wfl_def set wf_diagram = ? where wf_no = ?");
			// Stores the rebuilt layout; unlike insertWorkflowDef, the enable flag is left
			// unchanged.
			String diagramxml = xbw.getXmlBuffer().toString();
			pstmt.setString(1, diagramxml);
			pstmt.setString(2, wfNo);
			pstmt.executeUpdate();
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeStatement(nstmt);
			JdbcUtils.closeStatement(astmt);
			JdbcUtils.closeStatement(smstmt);
			JdbcUtils.closeStatement(permstmt);
			JdbcUtils.closeStatement(bindstmt);
			JdbcUtils.closeStatement(pstmt);
		}
	}

	/**
	 * Maps node_id to the data table of its form, using the form's table_name when data_tbl_name
	 * is NULL; nodes without a form are absent, and the map is empty rather than null when none
	 * match.
	 */
	private static Map<String, String> getFormDataTables(String wfNo,
			Connection conn) throws SQLException {
		// 取各节点表单的业务数据表名（未维护数据表时取表单表名）
		Map<String, String> map = new HashMap<String, String>();
		PreparedStatement pstmt = conn
				.prepareStatement("select b.node_id, nvl2(a.data_tbl_name, a.data_tbl_name, a.table_name) data_tbl_name from wfl_form a inner join wfl_node b on a.form_id = b.form_id where b.wf_no = ?");
		pstmt.setString(1, wfNo);
		ResultSet rs = pstmt.executeQuery();
		while (rs.next()) {
			map.put(rs.getString(1), rs.getString(2));
		}
		rs.close();
		pstmt.close();
		return map;
	}

	/**
	 * Rebuilds all nodes of the workflow with database ids and inserts their child rows, paths and
	 * skips, translating XML ids through a map; design XML gets fresh ids, imported XML keeps its
	 * own.
	 */
	private static void insertWorkflowDef(Connection conn, String wfNo,
			Element root, boolean isDesign) throws ConnectorException {
		Element nodes = (Element) root.getFirstChild();// <nodes>
		NodeList nl = nodes.getChildNodes();
		int len = nl.getLength();
		PreparedStatement nstmt = null;
		PreparedStatement pstmt = null;
		PreparedStatement astmt = null;// 处理者表
		PreparedStatement smstmt = null;
		PreparedStatement permstmt = null;
		PreparedStatement bindstmt = null;
		try {
			XmlBufferWriter xbw = new XmlBufferWriter();
			xbw.writeStartElement("wf-diagram");
			// 先删除所有节点，再重新创建
			pstmt = conn
					.prepareStatement("delete from wfl_node where wf_no=?");
			pstmt.setString(1, wfNo);
			pstmt.executeUpdate();
			pstmt.close();
			// 创建新节点，获取最大的节点id
			pstmt = conn
					.prepareStatement("select max(node_id) max_id from wfl_node");
			ResultSet rs = pstmt.executeQuery();
			int maxId = 0;
			if (rs.next()) {
				maxId = rs.getInt(1);
			}
			rs.close();
			pstmt.close();
			// 新建节点
			pstmt = null;
			HashMap<String, String> map = new HashMap<String, String>();// key=manually node id,value=node pk id
			xbw.writeStartElement("nodes");
			for (int i = 0; i < len; i++) {
				// maxId advances for every node even on import, but only design saves use it: with
				// max 50 and XML nodes "n1", "n2", "n3" the ids are 51, 52, 53.
				maxId++;
				Element node = (Element) nl.item(i);
				String id = node.getAttribute("id");
				int node_id = maxId;
				if (!isDesign) {
					node_id = Integer.parseInt(id);// GPD导入数据库
				}
				// Records XML id to database id, used by later handler values of obj_type 4 and by
				// path endpoints and skip targets.
				map.put(id, String.valueOf(node_id));
				String name = node.getAttribute("name");
				String type = node.getAttribute("type");
				String x = node.getAttribute("x");
				String y = node.getAttribute("y");
				String objType = node.getAttribute("obj_type");
				if (objType == null || objType.isEmpty()) {
					objType = String.valueOf(0);
				}
				String back = node.getAttribute("back");
				if (back == null || back.isEmpty()) {
					back = "0";
				}
				String repeal = node.getAttribute("repeal");
				if (repeal == null || repeal.isEmpty()) {
					repeal = "0";
				}
				String cosign = node.getAttribute("cosign");
				if (cosign == null || cosign.isEmpty()) {
					cosign = "0";
				}
				String time_limit = node.getAttribute("time_limit");
				if (time_limit == null || time_limit.isEmpty()) {
					time_limit = "0";
				}
				String form_id = node.getAttribute("form_id");
				String event_id = node.getAttribute("event_id");
				String submit_mode = node.getAttribute("submit_mode");
				if (submit_mode == null || submit_mode.isEmpty()) {
					submit_mode = String.valueOf(1);
				}
				String assign_ids = node.getAttribute("assign_ids");
				if (assign_ids != null && assign_ids.isEmpty()) {
					assign_ids = null;
				}
				// 全体人员或未指定处理对象时，处理人置空;
				if (objType.equals(String.valueOf(3))
						|| objType.equals(String.valueOf(0))) {
					assign_ids = null;
				}

				String sub_mode = node.getAttribute("sub_mode");
				String force_back = node.getAttribute("force_back");
				String force_repeal = node.getAttribute("force_repeal");
				String send_mail = node.getAttribute("send_mail");
				if (send_mail == null || send_mail.isEmpty()) {
					send_mail = "0";
				}
				String state_value = node.getAttribute("state_value");
				if (state_value != null && state_value.length() == 0) {
					state_value = null;
				}
				xbw.writeStartElement("node");
				xbw.writeAttribute("id", node_id);
				xbw.writeAttribute("name", name);
				xbw.writeAttribute("type", type);
				xbw.writeAttribute("x", x);
				xbw.writeAttribute("y", y);
				xbw.writeEndElement();
				if (nstmt == null) {
					nstmt = conn
							.prepareStatement("insert into wfl_node (node_id, wf_no, node_name, node_type, obj_type, is_back, is_repeal, is_cosign, time_limit, form_id, event_id, submit_mode, node_seq,send_mail,state_value) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,?, ?, ?)");
				}

				nstmt.setInt(1, node_id);
				nstmt.setString(2, wfNo);
				nstmt.setString(3, name);
				nstmt.setInt(4, Integer.parseInt(type));
				nstmt.setInt(5, Integer.parseInt(objType));
				nstmt.setInt(6, Integer.parseInt(back));
				nstmt.setInt(7, Integer.parseInt(repeal));
				nstmt.setInt(8, Integer.parseInt(cosign));
				nstmt.setBigDecimal(9, new BigDecimal(time_limit));
				if (form_id == null || form_id.isEmpty() || form_id.equals("0")) {
					nstmt.setNull(10, Types.INTEGER);
				} else {
					nstmt.setInt(10, Integer.parseInt(form_id));
				}
				if (event_id == null || event_id.isEmpty()
						|| event_id.equals("0")) {
					nstmt.setNull(11, Types.INTEGER);
				} else {
					nstmt.setInt(11, Integer.parseInt(event_id));
				}
				nstmt.setInt(12, Integer.parseInt(submit_mode));
				// node_seq is always the position in the XML, counting from 1; a node_seq
				// attribute is ignored here.
				nstmt.setInt(13, i + 1);
				nstmt.setInt(14, Integer.parseInt(send_mail));

				if (state_value == null) {
					nstmt.setNull(15, Types.VARCHAR);
				} else {
					nstmt.setString(15, state_value);
				}

				nstmt.addBatch();
				if (assign_ids != null) {
					String[] uids = assign_ids.split(",");
					boolean ifwfnodeby = false;
					// For obj_type 4 the ids name other nodes by XML id and are translated through
					// the map, which holds only nodes already read, so a reference to a later node
					// becomes null.
					if (objType.equals(String.valueOf(4))) {
						ifwfnodeby = true;
					}
					int leng = uids.length;
					if (leng > 0 && astmt == null) {
						astmt = conn
								.prepareStatement("insert into wfl_handler (user_id, node_id) values (?, ?)");
					}
					for (int j = 0; j < leng; j++) {
						String user_id = uids[j];
						if (ifwfnodeby) {
							user_id = (String) map.get(user_id);
						}
						astmt.setString(1, user_id);
						astmt.setInt(2, node_id);
						astmt.addBatch();
					}
				}
				if ("2".equals(submit_mode)) {
					if (smstmt == null) {
						smstmt = conn
								.prepareStatement("insert into wfl_submit_mode (node_id, sub_mode, force_back, force_repeal) values (?, ?, ?, ?)");
					}
					smstmt.setInt(1, node_id);
					smstmt.setInt(2, Integer.parseInt(sub_mode));
					smstmt.setInt(3, Integer.parseInt(force_back));
					smstmt.setInt(4, Integer.parseInt(force_repeal));
					smstmt.addBatch();
				}
				// 字段权限
				Node firstChild = node.getFirstChild();
				Node perm = null;
				Node databinding = null;
				if (firstChild != null) {
					String nodeName = firstChild.getNodeName();
					if ("perm".equalsIgnoreCase(nodeName)) {
						perm = firstChild;
					} else {
						databinding = firstChild;
					}
					Node secondChild = firstChild.getNextSibling();
					if (secondChild != null) {
						nodeName = secondChild.getNodeName();
						if ("perm".equalsIgnoreCase(nodeName)) {
							perm = secondChild;
						} else {
							databinding = secondChild;
						}
					}
				}
				if (perm != null) {
					NodeList permlist = perm.getChildNodes();
					int plen = permlist.getLength();
					if (plen > 0 && permstmt == null) {
						permstmt = conn
								.prepareStatement("insert into wfl_field_perm (field_name, node_id, state) values (?, ?, ?)");
					}
					for (int k = 0; k < plen; k++) {
						Element fieldNode = (Element) permlist.item(k);
						String fieldName = fieldNode.getNodeName();
						String state = fieldNode.getAttribute("state");
						permstmt.setString(1, fieldName);
						permstmt.setInt(2, node_id);
						permstmt.setInt(3, Integer.parseInt(state));
						permstmt.addBatch();
					}
				}
				// 字段数据绑定
				if (databinding != null) {
					NodeList bindlist = databinding.getChildNodes();
					int plen = bindlist.getLength();
					if (plen > 0 && bindstmt == null) {
						bindstmt = conn
								.prepareStatement("insert into wfl_field_binding (field_name, node_id, binding_var) values (?, ?, ?)");
					}
					for (int k = 0; k < plen; k++) {
						Element fieldNode = (Element) bindlist.item(k);
						String fieldName = fieldNode.getNodeName();
						String binding = fieldNode.getAttribute("binding");
						bindstmt.setString(1, fieldName);
						bindstmt.setInt(2, node_id);
						bindstmt.setInt(3, Integer.parseInt(binding));
						bindstmt.addBatch();
					}
				}
			}
			nstmt.executeBatch();
			if (astmt != null) {
				astmt.executeBatch();
			}
			if (smstmt != null) {
				smstmt.executeBatch();
			}
			if (permstmt != null) {
				permstmt.executeBatch();
			}
			if (bindstmt != null) {
				bindstmt.executeBatch();
			}
			xbw.writeEndElement();
			// 创建新路径
			Element paths = (Element) nodes.getNextSibling();
			nl = paths.getChildNodes();
			len = nl.getLength();
			// Path ids for design saves continue from the largest path_id in the table.
			pstmt = conn
					.prepareStatement("select max(path_id) max_id from wfl_path");
			rs = pstmt.executeQuery();
			maxId = 0;
			if (rs.next()) {
				maxId = rs.getInt(1);
			}
			rs.close();
			pstmt.close();
			pstmt = null;
			xbw.writeStartElement("paths");
			Map<String, String> nodeTblMap = null;
			for (int i = 0; i < len; i++) {
				maxId++;
				Element path = (Element) nl.item(i);
				int path_id = maxId;
				if (!isDesign) {
					path_id = Integer.parseInt(path.getAttribute("id"));// GPD导入数据库
				}
				String name = path.getAttribute("name");
				String from = path.getAttribute("from");
				// Both endpoints are translated from XML ids to database ids and must name nodes
				// present in this XML.
				from = (String) map.get(from);
				int from_id = Integer.parseInt(from);
				String to = path.getAttribute("to");
				to = (String) map.get(to);
				int to_id = Integer.parseInt(to);
				String points = path.getAttribute("points");
				String isSkip = path.getAttribute("skip");
				if (isSkip == null || isSkip.trim().length() == 0) {
					isSkip = "0";
				}
				xbw.writeStartElement("path");
				xbw.writeAttribute("id", path_id);
				xbw.writeAttribute("name", name);
				xbw.writeAttribute("points", points);
				xbw.writeEndElement();
				// Each path is inserted on its own at once, rather than batched like the nodes.
				pstmt = conn
						.prepareStatement("insert into wfl_path (path_id, path_name, source_id, dest_id, if_skip) values (?, ?, ?, ?,?)");
				pstmt.setInt(1, path_id);
				pstmt.setString(2, name);
				pstmt.setInt(3, from_id);
				pstmt.setInt(4, to_id);
				pstmt.setInt(5, Integer.parseInt(isSkip));
				pstmt.executeUpdate();
				pstmt.close();
				if (isSkip.equals("1")) {
					if (nodeTblMap == null) {
						nodeTblMap = getFormDataTables(wfNo, conn);
					}
					if (nodeTblMap == null) {
						throw new ConnectorException("流程表单没有维护业务驱动表信息！");
					}
					// The source node's table is looked up by its database id.
					String tblName = nodeTblMap.get(from);
					if (tblName == null) {
						throw new ConnectorException("流程表单没有维护业务驱动表信息！");
					}
					NodeList skips = path.getChildNodes();
					if (skips != null) {
						int skiplen = skips.getLength();
						pstmt = conn
								.prepareStatement("insert into wfl_path_skip (path_id, dest_id, skip_name, sql_expr, con_expr) values (?, ?, ?, ?, ?)");
						for (int k = 0; k < skiplen; k++) {
							Element skipNode = (Element) skips.item(k);
							String skipname = skipNode
									.getAttribute("skip_name");
							String destid = skipNode.getAttribute("dest_id");
							// The skip target is translated from XML id to database id like the
							// path ends.
							destid = (String) map.get(destid);
							NodeList items = skipNode.getChildNodes();
							int lgth = items.getLength();
							StringBuilder sqlExpr = new StringBuilder();
							sqlExpr.append("select count(*) from ");
							sqlExpr.append(tblName);
							sqlExpr.append(" where");
							for (int j = 0; j < lgth; j++) {
								Element el = (Element) items.item(j);
								String sqlText = null;
								if (isDesign) {
									sqlText = new String(Base64.decodeBase64(el
											.getAttribute("sql_text")));
								} else {
									sqlText = el.getTextContent();
								}
								sqlExpr.append(" ");
								sqlExpr.append(sqlText.trim());
							}
							String sqlstr = sqlExpr.toString();
							sqlExpr.setLength(0);
							for (int j = 0; j < lgth; j++) {
								Element el = (Element) items.item(j);
								sqlExpr.append(" ");
								sqlExpr.append(el.getAttribute("cn_text")
										.trim());
							}
							String concstr = sqlExpr.toString();
							pstmt.setInt(1, path_id);
							pstmt.setInt(2, Integer.parseInt(destid));
							pstmt.setString(3, skipname);
							pstmt.setString(4, sqlstr);
							pstmt.setString(5, concstr);
							pstmt.addBatch();
						}
						pstmt.executeBatch();
						pstmt.close();
					}
				}
			}
			xbw.writeEndElement();
			xbw.writeEndElement();
			// Closing an already closed statement has no effect under JDBC.
			pstmt.close();
			// 更新流程图
			pstmt = conn
					.prepareStatement("update wfl_def set enable=1,wf_diagram = ? where wf_no = ?");
			String diagramxml = xbw.getXmlBuffer().toString();
			pstmt.setString(1, diagramxml);
			pstmt.setString(2, wfNo);
			pstmt.executeUpdate();
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeStatement(nstmt);
			JdbcUtils.closeStatement(astmt);
			JdbcUtils.closeStatement(smstmt);
			JdbcUtils.closeStatement(permstmt);
			JdbcUtils.closeStatement(bindstmt);
			JdbcUtils.closeStatement(pstmt);
		}
	}

	/**
	 * 根据node流程编号 列出该节点的前置节点列表.
	 */
	public void listWfPreNodes(MessageContext msgContext)
			throws ConnectorException {
		Connection conn = ConnectionHolder.getCurrentConnection();
		ParamInMessage pim = (ParamInMessage) msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());
		List<LabelValue> list = pim.getVls();
		// The first value is bound to wf_no and the second identifies the current node.
		String wfgenNo = list.get(0).getValue();
		String currentNodeId = list.get(1).getValue();
		try {
			// Returns nodes of the same workflow with a smaller node_seq, in order; if the current
			// node is not found the subquery is NULL and no rows come back.
			PreparedStatement pstmt = conn
					.prepareStatement("select a.node_id, a.node_name from wfl_node a where a.wf_no = ? and a.node_seq < (select b.node_seq from wfl_node b where b.wf_no =? and b.node_id = ?) order by a.node_seq");
			pstmt.setString(1, wfgenNo);
			pstmt.setString(2, wfgenNo);
			pstmt.setString(3, currentNodeId);
			ResultSet rs = pstmt.executeQuery();
			xbw.writeStartElement("rows");
			while (rs.next()) {
				xbw.writeStartElement("row");
				// Columns are written as upper-case ID and NAME elements.
				xbw.writeStartElement("id".toUpperCase());
				xbw.writeCharacters(rs.getString(1));
				xbw.writeEndElement();
				xbw.writeStartElement("name".toUpperCase());
				xbw.writeCharacters(rs.getString(2));
				xbw.writeEndElement();
				xbw.writeEndElement();
			}
			rs.close();
			pstmt.close();
			xbw.writeEndElement();
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
		xbw.writeEndElement();
	}

	/**
	 * Looks for the first condition on OBJ_TYPE (case-insensitive), removes it from the query, and
	 * points the select at the table registered for that handler type; when no type row exists the
	 * condition is still removed and the table is left unchanged.
	 */
	@Override
	public void before(MessageContext msgContext) throws ConnectorException {
		SelectInMessage sim = (SelectInMessage) msgContext.getInMsg();
		List<WhereClause> wcs = sim.getQuerys();
		for (Iterator<WhereClause> it = wcs.iterator(); it.hasNext();) {
			WhereClause wc = it.next();
			String filedName = wc.getFieldName();
			if (!"OBJ_TYPE".equalsIgnoreCase(filedName)) {
				continue;
			}
			it.remove();
			String objType = (String) wc.getValues().get(0).getValue();
			Connection conn = ConnectionHolder.getCurrentConnection();
			try {
				PreparedStatement pstmt = conn
						.prepareStatement("select tbl_name from wfl_handler_type where type_id = ?");
				// The condition value must be an integer string.
				pstmt.setInt(1, Integer.parseInt(objType));
				ResultSet rs = pstmt.executeQuery();
				if (rs.next()) {
					String tblName = rs.getString(1);
					sim.setTableName(tblName);
				}
				rs.close();
				pstmt.close();
			} catch (SQLException e) {
				throw new ConnectorException(e);
			}
			// Only the first OBJ_TYPE condition is handled; the loop stops after it.
			break;
		}
	}
}
