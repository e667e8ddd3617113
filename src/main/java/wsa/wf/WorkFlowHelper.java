/*
 * Loads workflow metadata through the connection that ConnectionHolder supplies and, when
 * CacheManager reports caching enabled, keeps each result in a named cache keyed by the input
 * code. getWorkFlowDefination reads the definition row first, then gathers forms, handlers, field
 * bindings and paths into id-keyed maps, and finally walks the node rows, wiring each node to
 * those maps. Path loading also fills two node-to-path maps that the node loop reads, so paths
 * must be loaded before nodes. SQL failures become ConnectorException; statements and result sets
 * are closed in finally blocks, while the connection is never closed here.
 */
package wsa.wf;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdbc.ConnectionHolder;
import jdbc.JdbcUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.LabelValue;
import util.StringUtils;

import wsa.cache.Cache;
import wsa.cache.CacheManager;
import wsa.connector.ConnectorException;
import wsa.wf.model.WorkFlowAgent;
import wsa.wf.model.WorkFlowDefination;
import wsa.wf.model.WorkFlowFieldBind;
import wsa.wf.model.WorkFlowForm;
import wsa.wf.model.WorkFlowNode;
import wsa.wf.model.WorkFlowPath;
import wsa.wf.model.WorkFlowPathSkip;

public final class WorkFlowHelper {

	private static final Log log = LogFactory.getLog(WorkFlowHelper.class);
	
	/**
	 * Column positions 1 to 7 must match the getString indices in getWorkFlowDefination; wf_genno
	 * comes from a scalar subquery on wfl_def_ver, so it is null when that table has no row for
	 * this wf_no.
	 */
	private static final String GET_WORKFLOW_DEF_SQL = " select a.wf_name,a.table_name, b.pk_field, b.state_field, b.result_field, b.result_dictid, (select d.wf_genno from wfl_def_ver d where a.wf_no = d.wf_no) wf_genno from wfl_def a inner join wfl_base b on a.table_name = b.table_name where a.wf_no = ?";
	/**
	 * Only rows with is_new = 1 qualify, and the highest ver_no comes first; getIntervalWfNo reads
	 * just that first row.
	 */
	private static final String GET_INTERVAL_WFNO_SQL = "select a.wf_no,b.wf_name from wfl_def_ver a inner join wfl_def b on a.wf_no=b.wf_no where a.wf_genno = ? and a.is_new = 1 order by a.ver_no desc";
	/**
	 * The left join keeps nodes that have no event, and their event_class comes back null; the 13
	 * column positions must match the reads in the node loop.
	 */
	private static final String GET_WORKFLOW_NODE_SQL = "select a.node_id, a.node_seq, a.node_no, a.node_type, a.obj_type, b.event_class, a.send_mail, a.submit_mode, a.state_value, a.form_id, a.is_back, a.is_repeal, a.is_cosign from wfl_node a left join wfl_event b on a.event_id = b.event_id where a.wf_no = ?";

	/**
	 * This query and the next three keep only rows tied to a node whose wf_no is the bound
	 * parameter, so data from other workflows is excluded.
	 */
	private static final String GET_WORKFLOW_FORM_SQL = "select a.form_id,a.data_tbl_name,a.pk_field,a.form_page,a.form_size from wfl_form a where exists (select * from wfl_node b where a.form_id=b.form_id and b.wf_no=?)";
	private static final String GET_WORKFLOW_HANDLER_SQL = "select a.node_id, a.user_id from wfl_handler a where exists (select * from wfl_node b where a.node_id = b.node_id and b.wf_no = ?)";
	private static final String GET_WORKFLOW_FIELDBIND_SQL = "select a.node_id, a.field_name,a.binding_var from wfl_field_binding a where exists (select * from wfl_node b where a.node_id = b.node_id and b.wf_no = ?)";
	private static final String GET_WORKFLOW_PATH_SQL = "select a.path_id,a.path_name, a.source_id, a.dest_id, a.if_skip from wfl_path a where exists (select * from wfl_node b where a.source_id = b.node_id and b.wf_no = ?)";
	/**
	 * Bound by path id rather than workflow number, and run once for each path whose if_skip is 1.
	 */
	private static final String GET_WORKFLOW_PATHSKIP_SQL = "select a.dest_id,a.skip_name,a.sql_expr from wfl_path_skip a where a.path_id = ?";
	/**
	 * Keyed by node id; getAllSubmitMode reads at most the first row.
	 */
	private static final String GET_SUBMIT_MODE_SQL = "select sub_mode,force_back,force_repeal from wfl_submit_mode where node_id= ?";
	private static final String GET_WORKFLOW_USERAGENT_SQL = "select a.user_id,a.recv_type,a.agent from wfl_user_profile a where a.wf_no = ?";
	
	/**
	 * Cache name prefix; ":META" is appended when the cache is looked up.
	 */
	private static final String WFL_DEF_VER_INTERVAL_WF_NO = "WFL_DEF_VER_INTERVAL_WF_NO";
	
	private static CacheManager cacheMgr = null;
	/**
	 * Set once at class load from CacheManager, so caching cannot be switched on or off
	 * afterwards.
	 */
	private static boolean cachable = false;
	
	static {
		cacheMgr = CacheManager.getInstance();
		if (cacheMgr.isCachable()) {
			cachable = true;
		}
	}
	
	private WorkFlowHelper() {}
	
	/**
	 * 根据流程接口代码获取当前间隔期的流程定义号
	 * @param wfGenno
	 * @return 间隔期的流程定义LabelValue pair（label - wf_name -> value - wf_no）
	 */
	public static LabelValue getIntervalWfNo(String wfGenno) {
		LabelValue wfInfo = null;
		
		// A null cache entry counts as a miss, so codes with no matching version are queried again
		// on every call.
		if (cachable) {
			Cache cache = cacheMgr.getCache(WFL_DEF_VER_INTERVAL_WF_NO + ":META");
			wfInfo = (LabelValue) cache.get(wfGenno);
			if (wfInfo != null)
				return wfInfo;
		}
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			// The connection belongs to the caller's context and is only borrowed; the finally
			// block closes the statement and result set but not the connection.
			conn = ConnectionHolder.getCurrentConnection();
			
			pstmt = conn.prepareStatement(GET_INTERVAL_WFNO_SQL);
			pstmt.setString(1, wfGenno);
			rs = pstmt.executeQuery();
			// With is_new rows at ver_no 3 and 2, the descending order makes the ver_no 3 row the
			// one returned as value wf_no with label wf_name.
			if (rs.next()) {
				String wfNo = rs.getString(1);
				String wfName = rs.getString(2);
				wfInfo = new LabelValue();
				wfInfo.setLabel(wfName);
				wfInfo.setValue(wfNo);
			} else
				log.error("workflow ver[" + wfGenno + "] 's is not set.");
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			// The SQLException is wrapped, so callers only see ConnectorException.
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}
		
		// Only a found result is cached; a null return leaves the cache untouched.
		if (cachable && wfInfo != null) {
			Cache cache = cacheMgr.getCache(WFL_DEF_VER_INTERVAL_WF_NO + ":META");
			cache.put(wfGenno, wfInfo);
		}
		
		return wfInfo;
	}
	
	/**
	 * 用户的跳转信息到缓存中
	 * @param wfNo 工作流定义号
	 * @return 工作流委托关系<Key:代办方的UserID, Value:跳转信息>
	 */
	public static Map<String, WorkFlowAgent> getWorkflowUserAgent(String wfNo) {
		Map<String, WorkFlowAgent> agentMap = null;
		
		if (cachable) {
			Cache cache = cacheMgr.getCache("WORKFLOW_USER_AGENT_SET:META");
			agentMap = (Map<String, WorkFlowAgent>) cache.get(wfNo);
			if (agentMap != null)
				return agentMap;
		}
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			conn = ConnectionHolder.getCurrentConnection();
			pstmt = conn.prepareStatement(GET_WORKFLOW_USERAGENT_SQL);
			pstmt.setString(1, wfNo);
			rs = pstmt.executeQuery();

			// The map is created on the first row only, so a workflow with no profile rows yields
			// null instead of an empty map, and that null is never cached.
			int index = 0;
			while (rs.next()) {
				if (index == 0)
					agentMap = new HashMap<String, WorkFlowAgent>();

				WorkFlowAgent agentInfo = new WorkFlowAgent();
				String userId = rs.getString(1);
				int recvType = rs.getInt(2);
				String agent = rs.getString(3);
				agentInfo.setRecvType(recvType);
				agentInfo.setAgent(agent);
				// Keyed by user_id, so a duplicate user_id row replaces the earlier agent entry.
				agentMap.put(userId, agentInfo);
				index++;
			}
			rs.close();
			pstmt.close();

		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}
		
		if (cachable && agentMap != null) {
			Cache cache = cacheMgr.getCache("WORKFLOW_USER_AGENT_SET:META");
			cache.put(wfNo, agentMap);
		}
		
		return agentMap;
	}

	/**
	 * 获得工作流定义信息
	 * @param workflowNo
	 * @return 工作流定义信息 WorkFlowDefination
	 */
	public static WorkFlowDefination getWorkFlowDefination(String workflowNo) {
		WorkFlowDefination wfdef = null;
		
		if (cachable) {
			Cache cache = cacheMgr.getCache("WORKFLOW_DEFINATION_INFO:META");
			wfdef = (WorkFlowDefination) cache.get(workflowNo);
			if (wfdef != null)
				return wfdef;
		}
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			conn = ConnectionHolder.getCurrentConnection();

			//获取工作流基本信息
			pstmt = conn.prepareStatement(GET_WORKFLOW_DEF_SQL);
			pstmt.setString(1, workflowNo);
			rs = pstmt.executeQuery();
			// Reads columns 1 to 7 of GET_WORKFLOW_DEF_SQL in order; a missing definition row ends
			// the method early.
			if (rs.next()) {
				wfdef = new WorkFlowDefination();
				wfdef.setWorkflowNo(workflowNo);
				wfdef.setWorkflowName(rs.getString(1));
				wfdef.setTableName(rs.getString(2));
				wfdef.setPkColumnName(rs.getString(3));
				wfdef.setStateColumnName(rs.getString(4));
				wfdef.setResultColumnName(rs.getString(5));
				wfdef.setResultDictId(rs.getString(6));
				wfdef.setWorkflowGenNo(rs.getString(7));
			} else {
				log.error("workflow defination [" + workflowNo + "] 's is not set.");
				// Returning inside the try still runs the finally block, and nothing is cached for
				// the missing definition.
				return null;
			}
			// Closed explicitly because pstmt and rs are reused for the node query, and the
			// finally block only closes whatever they hold last.
			rs.close();
			pstmt.close();

			// 获取工作流定义表单
			HashMap<Integer, WorkFlowForm> formMap = getWorkFlowForms(conn, workflowNo);
			
			// 获取工作流定义处理者
			HashMap<Integer, List<String>> handlerMap = getWorkFlowHandlers(conn, workflowNo);

			// 获取工作流定义字段绑定
			HashMap<Integer, List<WorkFlowFieldBind>> bindMap = getWorkFlowFieldBinds(conn, workflowNo);

			// 获取工作流定义路径
			HashMap<Integer, Integer> sourcePathMap = new HashMap<Integer, Integer>();
			HashMap<Integer, Integer> destPathMap = new HashMap<Integer, Integer>();
			// Besides returning paths by id, this call fills sourcePathMap and destPathMap, which
			// the node loop needs for steps 16 and 17.
			HashMap<Integer, WorkFlowPath> pathMap = getWorkFlowPaths(conn, workflowNo, sourcePathMap, destPathMap);

			// 获取工作流定义ノード信息
			pstmt = conn.prepareStatement(GET_WORKFLOW_NODE_SQL);
			pstmt.setString(1, workflowNo);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				WorkFlowNode node = new WorkFlowNode();

				// 1. 节点编号
				int nodeId = rs.getInt(1);
				node.setNodeId(nodeId);
				
				// 2. 节点顺序号
				node.setNodeSeq(rs.getInt(2));
				
				// 3. 节点代号
				node.setNodeNo(rs.getString(3));
				
				// 4. 节点类型（1: 开始, 9: 结束）
				int nodeType = rs.getInt(4);
				// Type 1 marks the start node and 9 the end node; if several nodes share a type,
				// the last row read sets the id.
				if (1 == nodeType) wfdef.setStartNodeId(nodeId);
				else
					if (9 == nodeType) wfdef.setEndNodeId(nodeId);
				node.setNodeType(nodeType);
				
				// 5. 处理者类型
				int handlerType = rs.getInt(5);
				node.setHandlerType(handlerType);
				
				// 6. 处理者
				node.setHandlers(handlerMap.get(nodeId));
				
				// 7. 事件类名
				String eventClass = rs.getString(6);
				// Any loading failure aborts the whole definition load; the cast is unchecked, so
				// a class that does not implement IEvent is not rejected at this point.
				if (!StringUtils.isEmpty(eventClass)) {
					try {
						@SuppressWarnings("unchecked")
						Class<? extends IEvent> clasz = (Class<? extends IEvent>) Class
								.forName(eventClass);
						node.setEventClass(clasz);
					} catch (Exception e) {
						String msg = "event class [" + eventClass + "] of node [" + nodeId + "] cannot be loaded.";
						log.error(msg, e);
						throw new ConnectorException(msg, e);
					}
				}
				
				// 8. 是否自动发送邮件
				node.setSendMail(rs.getInt(7) == 1 ? true : false);
				
				// 9. 提交类型
				int submitMode = rs.getInt(8);
				node.setSubmitMode(submitMode);
				
				// Mode 2 costs one extra query for this node; the returned array holds the submit
				// mode, then the force-back flag, then the force-repeal flag.
				if (2 == submitMode) {
					int []returnValue = getAllSubmitMode(conn, nodeId);
					node.setAllSubmitMode(returnValue[0]);
					node.setForceBack(returnValue[1] == 1?true:false);
					node.setForceRepeal(returnValue[2] == 1?true:false);
				}
				// 10. 状态值
				node.setStateValue(rs.getString(9));
				// 11. 工作流表单
				int formId = rs.getInt(10);
				// getInt gives 0 for a SQL NULL form_id, so such a node looks up form 0 and
				// normally gets null.
				node.setForm(formMap.get(formId));
				// 12. 是否可以退回
				node.setBack(rs.getInt(11) == 1 ? true : false);
				// 13. 是否可以撤销
				node.setRepeal(rs.getInt(12) == 1 ? true : false);
				// 14. 是否可以加签
				node.setCosign(rs.getInt(13) == 1 ? true : false);
				// 15. 字段绑定
				node.setFieldBinds(bindMap.get(nodeId));

				// 16. 前路径
				if (1 != nodeType) {
					// Unboxing the map value requires every non-start node to be some path's
					// destination; if none is, get returns null and this line throws
					// NullPointerException. If several paths end here, the one loaded last wins.
					int prePathId = destPathMap.get(nodeId);
					node.setPrePath(pathMap.get(prePathId));
				}
				// 17. 后路径
				if (9 != nodeType) {
					// Likewise, every non-end node must be some path's source, and only the last
					// loaded outgoing path id is kept.
					int nextPathId = sourcePathMap.get(nodeId);
					node.setNextPath(pathMap.get(nextPathId));
				}

				wfdef.putNode(nodeId, node);
			}
			// Clearing only empties the temporary maps; nodes keep their own references to the
			// forms, handler lists, bind lists and paths.
			formMap.clear();
			handlerMap.clear();
			bindMap.clear();
			sourcePathMap.clear();
			destPathMap.clear();
			pathMap.clear();
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}
		
		// Only a fully built definition is cached; exceptions thrown above skip this step.
		if (cachable && wfdef != null) {
			Cache cache = cacheMgr.getCache("WORKFLOW_DEFINATION_INFO:META");
			cache.put(workflowNo, wfdef);
		}
		
		return wfdef;
	}
	
	
	/**
	 * Returns forms keyed by form_id, for every form used by any node of the workflow; a repeated
	 * form_id overwrites the earlier entry.
	 */
	private static HashMap<Integer, WorkFlowForm> getWorkFlowForms(Connection conn,
			String workflowNo) {
		HashMap<Integer, WorkFlowForm> map = new HashMap<Integer, WorkFlowForm>();
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(GET_WORKFLOW_FORM_SQL);
			pstmt.setString(1, workflowNo);
			rs = pstmt.executeQuery();
			
			while (rs.next()) {
				// 获取工作流定义表单
				int formId = rs.getInt(1);
				WorkFlowForm form = new WorkFlowForm();
				form.setFormId(formId);
				form.setDataTblName(rs.getString(2));
				form.setPkColumnName(rs.getString(3));
				form.setFormPage(rs.getString(4));
				form.setFormSize(rs.getString(5));

				map.put(formId, form);
			}
			
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}
		
		return map;
	}
	
	/**
	 * Groups user ids by node id, creating each list on the node's first row, so a node with no
	 * rows has no key at all.
	 */
	private static HashMap<Integer, List<String>> getWorkFlowHandlers(
			Connection conn, String workflowNo) {
		
		HashMap<Integer, List<String>> map = new HashMap<Integer, List<String>>();

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(GET_WORKFLOW_HANDLER_SQL);
			pstmt.setString(1, workflowNo);
			rs = pstmt.executeQuery();

			while (rs.next()) {
				// 获取工作流定义处理者
				int nodeId = rs.getInt(1);
				String handler = rs.getString(2);
				
				// For rows (5,"u1"), (5,"u2"), (7,"u3") the result is {5:[u1,u2], 7:[u3]}.
				List<String> handlers = map.get(nodeId);
				if (handlers == null) {
					handlers = new ArrayList<String>();
					map.put(nodeId, handlers);
				}
				
				handlers.add(handler);
			}
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}
		
		return map;
	}
	
	/**
	 * Groups field bindings by node id in the same way; binding_var is read as an int.
	 */
	private static HashMap<Integer, List<WorkFlowFieldBind>> getWorkFlowFieldBinds(Connection conn, String workflowNo) {
		HashMap<Integer, List<WorkFlowFieldBind>> map = new HashMap<Integer, List<WorkFlowFieldBind>>();

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(GET_WORKFLOW_FIELDBIND_SQL);
			pstmt.setString(1, workflowNo);
			rs = pstmt.executeQuery();

			while (rs.next()) {
				// 获取工作流定义字段绑定
				int nodeId = rs.getInt(1);
				String fieldName = rs.getString(2);
				int bindvar = rs.getInt(3);

				WorkFlowFieldBind bind = new WorkFlowFieldBind();
				bind.setFieldName(fieldName);
				bind.setBindingVar(bindvar);
				
				List<WorkFlowFieldBind> binds = map.get(nodeId);
				if (binds == null) {
					binds = new ArrayList<WorkFlowFieldBind>();
					map.put(nodeId, binds);
				}

				binds.add(bind);
			}
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}
		
		return map;
	}
	
	/**
	 * Builds paths keyed by path_id and, as a side effect, records each path id under its source
	 * node and its destination node in the two caller-supplied maps.
	 */
	private static HashMap<Integer, WorkFlowPath> getWorkFlowPaths(
			Connection conn, String workflowNo,
			HashMap<Integer, Integer> sourcePathMap,
			HashMap<Integer, Integer> destPathMap) {
		HashMap<Integer, WorkFlowPath> map = new HashMap<Integer, WorkFlowPath>();
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			pstmt = conn.prepareStatement(GET_WORKFLOW_PATH_SQL);
			pstmt.setString(1, workflowNo);
			rs = pstmt.executeQuery();

			while (rs.next()) {
				// 获取工作流定义路径
				int pathId = rs.getInt(1);
				String pathName = rs.getString(2);
				int sourceNodeId = rs.getInt(3);
				int destNodeId = rs.getInt(4);

				// Because put overwrites, a node that is the source of paths 10 and 11 keeps only
				// whichever row arrives later.
				sourcePathMap.put(sourceNodeId, pathId);
				destPathMap.put(destNodeId, pathId);

				int skip = rs.getInt(5);
				WorkFlowPath path = new WorkFlowPath();
				path.setPathId(pathId);
				path.setDestNodeId(destNodeId);
				path.setPathName(pathName);
				path.setSkip(skip == 1 ? true : false);
				// The skip list is loaded with a second statement on the same connection while
				// this result set is still open; non-skipping paths never get setPathSkips called.
				if (skip == 1)
					path.setPathSkips(getWorkFlowPathSkips(conn, pathId));

				map.put(pathId, path);
			}
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}
		
		return map;
	}
	
	/**
	 * Returns the skip rules for one path, each with its target node, name and SQL expression;
	 * with no rows the list is empty, not null.
	 */
	private static List<WorkFlowPathSkip> getWorkFlowPathSkips(Connection conn,
			int pathId) {
		List<WorkFlowPathSkip> list = new ArrayList<WorkFlowPathSkip>();
			
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			pstmt = conn.prepareStatement(GET_WORKFLOW_PATHSKIP_SQL);
			pstmt.setInt(1, pathId);
			rs = pstmt.executeQuery();

			while (rs.next()) {
				// ルートスップ
				int destNodeId = rs.getInt(1);
				String skipName = rs.getString(2);
				String sqlExpr = rs.getString(3);

				WorkFlowPathSkip pathSkip = new WorkFlowPathSkip();
				pathSkip.setDestNodId(destNodeId);
				pathSkip.setSkipName(skipName);
				pathSkip.setSqlExpr(sqlExpr);
				
				list.add(pathSkip);
			}
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}
		
		return list;
	}
	
	/**
	 * With no wfl_submit_mode row for the node, the defaults apply and the result is {1, 0, 0}.
	 */
	private static int[] getAllSubmitMode(Connection conn, int nodeId) {
		int submitMode = 1;

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int forceBack = 0;
		int forceRepeal = 0;
		int []returnValue = new int[3];
		
		try {
			pstmt = conn.prepareStatement(GET_SUBMIT_MODE_SQL);
			pstmt.setInt(1, nodeId);

			rs = pstmt.executeQuery();
			if (rs.next()) {
				submitMode = rs.getInt(1);
				forceBack = rs.getInt(2);
				forceRepeal = rs.getInt(3);
			}
		} catch (SQLException e) {
			// Unlike the other loaders, this path rethrows without logging.
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}
		
		// The caller reads index 0 as the submit mode and treats indexes 1 and 2 as flags that are
		// true only when equal to 1.
		returnValue[0] = submitMode;
		returnValue[1] = forceBack;
		returnValue[2] = forceRepeal;
		return returnValue ;
		
	}
	
}
