/*
 * Moves workflow instances through their steps, keeping one wfl_entity row per instance and one
 * wfl_node_track row per task. Task rows are keyed by uu_id and grouped into rounds by track_id.
 * createWorkFlow opens an instance and its first task. forward, backward and repeal each check
 * that the caller holds the open task, then either record a countersign vote or call toNextNode,
 * backSuper or toRepeal. Those close the task, write the business table's status columns through
 * updateEntityStatus, run the node's IEvent hook and insert the next round with addNodeTracks. A
 * node of type 9 ends the instance and archiveWorkflow copies it to history tables; undoWorkTrack
 * reverses a step, and grantTasks/revokeTasks move open work to and from an agent on the caller's
 * connection, which no method here commits.
 */
package wsa.wf;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import jdbc.JdbcUtils;
import jdbc.StatementUtils;

import message.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.LabelValue;
import util.StringUtils;
import util.TripleValues;

import wsa.cache.Cache;
import wsa.cache.CacheManager;
import wsa.connector.ConnectorException;
import wsa.msg.MsgSender;
import wsa.security.User;
import wsa.security.UserContextHolder;
import wsa.wf.model.NextNodeInfo;
import wsa.wf.model.WorkFlowAgent;
import wsa.wf.model.WorkFlowDefination;
import wsa.wf.model.WorkFlowFieldBind;
import wsa.wf.model.WorkFlowNode;
import wsa.wf.model.WorkFlowPath;
import wsa.wf.model.WorkFlowPathSkip;
import wsa.wf.model.WorkFlowSummary;

public class WorkFlow {
	
	
	/**
	 * Reads one task together with its instance, but only while the task is open (state 0 or 1)
	 * and its actor is the given user. forward, backward and repeal use it as their guard, so a
	 * task that was already closed, or that belongs to someone else, yields no row and the caller
	 * gets a localized error message.
	 */
	private static final String VALID_EXISTS_NODETRACK_SQL = "select b.wf_no, b.record_id, b.entity_id, b.topic, b.create_id, a.node_id, a.track_id "+
								     "from wfl_node_track a "+
								     "inner join wfl_entity b on a.record_id = b.record_id "+ 
								     "where a.uu_id = ? and a.actor = ? and a.state in (0, 1)";

	/**
	 * Next value of the task-id sequence. It is fetched on its own, before the insert, so the
	 * caller knows the new uu_id; addNodeTracks needs it to use as the source_id of the agent row
	 * it writes next.
	 */
	private static final String GET_NDTRK_SEQ_SQL = "select wfl_nd_trk_seq.nextval from dual";

	/**
	 * Sixteen placeholders for seventeen columns, because create_time is filled by sysdate.
	 * Parameter 8 is create_id and parameter 9 is assign_to, so from assign_to onward each
	 * parameter index is one below the column's position in the list.
	 */
	private static final String INSERT_NODE_TRACK_SQL = "insert into wfl_node_track (uu_id, record_id, track_id, pre_node_id, node_id, source_type, source_id, create_id, create_time, assign_to, actor, receive_time, finish_time, state, handle_result,wf_no,wf_name) "+ 
									"values (?, ?, ?, ?, ?, ?, ?, ?, sysdate, ?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * Same insert, but uu_id is taken from the sequence inside the statement, so every parameter
	 * index is one lower than in INSERT_NODE_TRACK_SQL: record_id is 1 and wf_name is 15. It is
	 * used where the new id is not needed afterwards.
	 */
	private static final String INSERT_NODE_TRACK_SEQ_SQL = "insert into wfl_node_track (uu_id, record_id, track_id,"+
				"pre_node_id, node_id, source_type, source_id, create_id, create_time, assign_to, actor,"+ 
				" receive_time, finish_time, state, handle_result,wf_no,wf_name)"+ 
				" values (wfl_nd_trk_seq.nextval, ?,"+
				"?, ?, ?, ?, ?, ?, sysdate, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	/**
	 * Moves an instance to a node and sets its state. toNextNode runs it with state 1 for every
	 * step that does not end the instance.
	 */
	private static final String UPDATE_WFL_ENTITY_NODE_NOEND_SQL = "update wfl_entity set node_id = ?,"+
	 											"state = ? where record_id = ?";
	
	/**
	 * Besides node and state, also writes end_id and end_time; undoWorkTrack passes nulls for both
	 * to reopen an instance.
	 */
	private static final String UPDATE_ENTITY_NODE_TIME_SQL = "update wfl_entity set node_id =?,state = ?, end_id = ?, end_time = ? where record_id = ?";
	
	/**
	 * Counts the open tasks of an instance other than the given one, across every round. forward's
	 * countersign check uses it to decide whether the caller still has to wait.
	 */
	private static final String GET_COUNT_NT_SQL = "select count(*) from wfl_node_track a where a.record_id = ? and a.uu_id<>? and  a.state in(0,1)";
	
	/**
	 * Same count, but limited to one round. backward and repeal use it to tell whether the caller
	 * is the last open task of that round, in which case the round is decided.
	 */
	private static final String GET_COUNT_NT_TRACK_NOSELF_SQL = "select count(*) from wfl_node_track where record_id = ? and track_id = ? and uu_id <> ? and state in(0,1)";
	
	/**
	 * Counts the closed tasks (state 2) of one round, grouped by handle result, for results 1, 3
	 * and 7 only. These are the results that forward, repeal and backward write, and they feed
	 * desionRate as normal, repeal and send-back votes. A result that has no closed task produces
	 * no row, so callers start each count at 0.
	 */
	private static final String GET_MAX_ACTOR_SQL = "select a.handle_result, count(a.actor) maxactor from wfl_node_track a where a.handle_result in (1, 3, 7)"+ 
						" and a.record_id = ? and a.track_id = ? and a.state = 2 group by a.handle_result";
	
	private static final String GET_MAX_TRACK_SQL = "select max(track_id)+1 as max_track_id from wfl_node_track where record_id = ?";
	
	/**
	 * Highest round number of an instance. undoType compares it with the task's own round to see
	 * whether later rounds exist.
	 */
	private static final String GET_CURRENT_MAX_TRACK_SQL = "select max(track_id) from wfl_node_track where record_id = ?";
	
	/**
	 * Copies the instance row into wfl_entity_his, taking node, state and end_id from the
	 * parameters and setting end_time to now; the creator, creation time and topic are kept.
	 */
	private static final String ERCHIVE_WFL_ENTITY_SQL = "insert into wfl_entity_his (record_id, entity_id, wf_no, topic, node_id, state, create_id, create_time, end_id, end_time) "+
																		"select record_id, entity_id, wf_no, topic, ?, ?, create_id, create_time, ?, sysdate from wfl_entity where record_id = ?";
	
	/**
	 * Copies every task row of the instance, in any state, into wfl_track_his under the same
	 * uu_id. undoWorkTrack later finds an archived task there by that id.
	 */
	private static final String ERCHIVE_WFL_NODE_TRACK_SQL = "insert into wfl_track_his (uu_id, record_id, track_id, pre_node_id, node_id, source_type, source_id, create_id, create_time, assign_to, actor, receive_time, finish_time,"+
							" remark, state, handle_result, wf_no, wf_name)"+
				" select uu_id, record_id, track_id,pre_node_id, node_id, source_type, source_id, create_id, create_time, assign_to, actor, receive_time, finish_time, remark, state, handle_result, wf_no, wf_name "+
				"from wfl_node_track where record_id = ?";
	
	private static final String DELETE_WFL_ENTITY_SQL = "delete wfl_entity where record_id = ?";
	
	/**
	 * Reverse of the instance copy. The restored row keeps the node and state written at archive
	 * time, so undoWorkTrack updates them afterwards.
	 */
	private static final String UN_ERCHIVE_WFL_ENTITY_SQL = 
					"insert into wfl_entity (record_id, entity_id, wf_no, topic, node_id, state, create_id, create_time, end_id, end_time) "+
			   "select record_id, entity_id, wf_no, topic, node_id, state, create_id, create_time, end_id, end_time from wfl_entity_his where record_id = ?";
	
	/**
	 * Reverse of the task copy, restoring all of the instance's task rows with their stored states
	 * and results.
	 */
	private static final String UN_ERCHIVE_WFL_NODE_TRACK_SQL = 
								"insert into wfl_node_track (uu_id, record_id, track_id, pre_node_id, node_id, source_type, source_id, create_id, create_time, assign_to, actor, receive_time, finish_time, remark, state, handle_result, wf_no, wf_name) "+
								"select uu_id, record_id, track_id,pre_node_id, node_id, source_type, source_id, create_id, create_time, assign_to, actor, receive_time, finish_time, remark, state, handle_result, wf_no, wf_name "+
								"from wfl_track_his where record_id = ?";
	
	private static final String DELETE_WFL_ENTITY_HIS_SQL = "delete wfl_entity_his where record_id = ?";
	
	/**
	 * Finds the caller's open task for one business record. The instance must belong to the
	 * current version (is_new = 1) of the generic workflow number, which lets callers address a
	 * task by business id instead of by uu_id.
	 */
	private static final String FIND_TRACK_UUID_SQL = "select a.uu_id from wfl_node_track a where exists (select * from wfl_entity b where a.record_id = b.record_id and b.entity_id = ? and exists (select * from wfl_def_ver c where b.wf_no = c.wf_no and c.is_new = 1 and c.wf_genno = ?)) and a.actor = ? and a.state in (0, 1)";
	
	/**
	 * Same as FIND_TRACK_UUID_SQL, but the task's node must also have the given node_seq. This
	 * picks one step when the user holds open tasks on several.
	 */
	private static final String FIND_TRACK_UUID_BYNOODESEQ_SQL = "select a.uu_id from wfl_node_track a where exists (select * from wfl_entity b where a.record_id = b.record_id and b.entity_id = ? and exists (select * from wfl_def_ver c where b.wf_no = c.wf_no and c.is_new = 1 and c.wf_genno = ?)) and exists (select * from wfl_node n where a.node_id = n.node_id and a.wf_no = n.wf_no and n.node_seq = ?) and a.actor = ? and a.state in (0, 1)";

	private static final Log log = LogFactory.getLog(WorkFlow.class);
	
	/**
	 * 创建并指派工作流程
	 * @param conn
	 * @param wfGenNo
	 * @param bizId
	 * @param user
	 * @param topic
	 * @param assigner
	 * @return
	 * @throws ConnectorException
	 */
	public static String createAndForwardWorkFlow(Connection conn, String wfGenNo, String bizId, User user, String topic, List<String> assigner) throws ConnectorException
	{
			String returnValue = null;
			
			// Rejected before anything is written, so this failure leaves no instance behind. The
			// message comes from the user's locale bundle.
			if(assigner==null || assigner.size()==0){
				ResourceBundle resBundle = Messages.getBundle(user.getLocale());
				throw new ConnectorException(resBundle.getString("workflow.setworflowactor"));
			}
			
			// Resolves the generic number to a concrete definition. The value is the wf_no used
			// for every lookup, and the label is stored as wf_name on the task rows.
			LabelValue wfInfo = WorkFlowHelper.getIntervalWfNo(wfGenNo);
			// The first task is the creator's own and is already open, so forwarding it at once
			// moves the record straight to the next node with the given assignees. If the creator
			// already had an open task on the current node, createWorkFlow returns that one and it
			// is the one forwarded.
			long uuid = createWorkFlow(conn, wfInfo.getValue(), wfInfo.getLabel(), bizId, user, topic);
			returnValue = forward(conn, uuid, null,assigner, user);			
			
			return returnValue;
	}
	
	/**
	 * 初始化工作流程
	 * @param conn
	 * @param wfNo     流程代码
	 * @param wfName   流程名称
	 * @param bizId 业务主键
	 * @param user 创建者
	 * @param topic 任务名
	 * @return
	 * @throws ConnectorException
	 */
	public static long createWorkFlow(Connection conn,String wfNo,String wfName,String bizId,User user,String topic) throws ConnectorException{
		long return_uu_id = 0;
		// These argument checks throw NullPointerException rather than ConnectorException, and
		// they run before any statement is prepared.
		if(wfNo == null || wfNo.isEmpty()) 
			throw new NullPointerException("wfNo is null.");		
		if(bizId == null || bizId.isEmpty()) 
			throw new NullPointerException("bizId is null.");
		if(user == null) 
			throw new NullPointerException("userId is null.");
		if(topic == null) 
			throw new NullPointerException("topic is null.");
		String userId = user.getUserId();	
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			// Reuse check. If this user already holds an open task on the current node of an
			// instance with the same workflow number and business id, its uu_id is returned and
			// nothing is inserted. Repeated calls by the same creator therefore give the same id.
			pstmt = conn.prepareStatement("select a.uu_id from wfl_node_track a where a.actor = ? and a.state in (0, 1) and exists (select * from wfl_entity b where a.record_id = b.record_id and a.node_id = b.node_id and b.wf_no = ? and b.entity_id = ?)");
			pstmt.setString(1, userId);
			pstmt.setString(2, wfNo);
			pstmt.setString(3, bizId);
			rs = pstmt.executeQuery();
			if(rs.next()) {
				return_uu_id = rs.getLong(1);
			}
			rs.close();
			pstmt.close();
			
			if(return_uu_id > 0) return return_uu_id;
			
			WorkFlowDefination wfDef = WorkFlowHelper.getWorkFlowDefination(wfNo); 
			//获取第一个节点
			int curNode = wfDef.getStartNodeId();
			// The business table is set to the start node's state value with status AUDIT before
			// the instance row exists. updateEntityStatus decides which columns are written, and
			// it may write none.
			updateEntityStatus(conn, wfDef, bizId, curNode, "AUDIT");
			
			// The instance id comes from its own sequence and is read first, because the task row
			// below needs it as record_id.
			pstmt = conn.prepareStatement("select wfl_entity_seq.nextval from dual");
			rs = pstmt.executeQuery();
			long recordId =0;
			if(rs.next()){ recordId = rs.getLong(1);}
			rs.close();
			pstmt.close();
			//插入entity
			pstmt = conn.prepareStatement("insert into wfl_entity (record_id, entity_id, topic, wf_no ,node_id, state, create_id, create_time) values (?, ?, ?, ?, ?, ?, ?, sysdate)");
			pstmt.setLong(1, recordId);
			pstmt.setString(2, bizId);
			pstmt.setString(3, topic);
			pstmt.setString(4, wfNo);
			pstmt.setInt(5, curNode);
			// Instance state 0 is the starting state. toNextNode later writes 1, and archiving
			// writes 2 to the history copy.
			pstmt.setInt(6, 0);
			pstmt.setString(7, userId);
			
			pstmt.executeUpdate();	
			pstmt.close();
			
			//获取nodeTrack的序列号sequence
			pstmt = conn.prepareStatement(GET_NDTRK_SEQ_SQL);
			// The task id is read before the insert so that it can be returned to the caller.
			rs = pstmt.executeQuery();
			if(rs.next()){return_uu_id = rs.getLong(1);};
			rs.close();
			pstmt.close();
			//插入nodetrack deatil
			pstmt = conn.prepareStatement(INSERT_NODE_TRACK_SQL);
			// First task: round 1, with no previous node and no source, source_type 0. The creator
			// is its creator, assignee and actor, and it is written as state 1 with result 0 while
			// receive_time and finish_time stay null, so it is open at once.
			pstmt.setLong(1, return_uu_id);
			pstmt.setLong(2, recordId);
			pstmt.setInt(3, 1);
			pstmt.setNull(4, Types.INTEGER);
			pstmt.setInt(5, curNode);
			pstmt.setInt(6, 0);
			pstmt.setNull(7, Types.INTEGER);
			pstmt.setString(8, userId);
			pstmt.setString(9, userId);
			pstmt.setString(10, userId);
			pstmt.setNull(11, Types.TIMESTAMP);
			pstmt.setNull(12, Types.TIMESTAMP);
			pstmt.setInt(13, 1);
			pstmt.setInt(14, 0);
			pstmt.setString(15, wfNo);
			pstmt.setString(16, wfName);			
			
			pstmt.executeUpdate();
			pstmt.close();
			
		}catch(SQLException e){
				throw new ConnectorException(e);			
		}
		// Either the new task's uu_id or the one reused by the check at the top.
		return return_uu_id;	
	}
	
	
	/**
	 * 取得当前任务节点及下一节点信息
	 * @param conn
	 * @param wfNo
	 * @param bizId
	 * @param user
	 * @return
	 * @throws ConnectorException
	 */
	public static CurrentNode getCurNode(Connection conn,String wfNo,String bizId,User user) throws ConnectorException
	{
		CurrentNode cnode = null;		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String userId = user.getUserId();
		try{
				// Finds the caller's open task that sits on the instance's current node. Matching
				// node_id with wfl_entity leaves out open tasks the same user may hold on other
				// nodes of the instance.
				pstmt = conn.prepareStatement("select a.record_id, a.node_id, a.uu_id from wfl_node_track a where exists (select * from wfl_entity x where a.record_id = x.record_id and a.node_id = x.node_id and x.wf_no = ? and x.entity_id = ?) and a.actor = ? and a.state in (0, 1)");
				pstmt.setString(1, wfNo);
				pstmt.setString(2, bizId);
				pstmt.setString(3, userId);
				rs = pstmt.executeQuery();
				long recordId=0;
				int nodeId = 0;
				long uu_id = 0;
				if(rs.next())
				{
					cnode = new CurrentNode();
					recordId = rs.getLong(1);
					nodeId = rs.getInt(2);
					uu_id = rs.getLong(3);
				}else{
					rs.close();
					pstmt.close();
					// No open task for this user on the current node raises the localized "no
					// instance" message; the statement is closed before throwing.
					ResourceBundle resBundle = Messages.getBundle(user.getLocale());
					throw new ConnectorException(resBundle.getString("workflow.notexistswfinstance"));
				}
				rs.close();
				pstmt.close();
				
				WorkFlowDefination wfDef = WorkFlowHelper.getWorkFlowDefination(wfNo);
				//将数据绑定到currentnode对象里
				cnode.setWfNo(wfNo);
				cnode.setNodeTrackId(uu_id);
				cnode.setRecordId(recordId);
				cnode.setNodeId(nodeId);

				// Node metadata comes from the cached definition, not from the database row read
				// above.
				WorkFlowNode workFlowNode = wfDef.getNode(nodeId);
				if(workFlowNode!=null)
				{
					cnode.setNodeSeq(workFlowNode.getNodeSeq());
				}				
				cnode.setEntityId(bizId);
				//找到当前路径 	
				WorkFlowPath workFlowPath = workFlowNode.getNextPath();								
				// pathId always reports the node's configured next path. pathName and destNode
				// come from findNextNode, so when a skip rule matches they describe the skip
				// target while pathId still names the configured path.
				int pathId = workFlowPath.getPathId();							
				NextNodeInfo nextNodeInfo = findNextNode(wfDef,workFlowNode,bizId,conn);				
				String pathName = nextNodeInfo.getSourcePathName();
				WorkFlowNode nextNode = nextNodeInfo.getNextNode();
				// The skip flag only says that the path has skip rules, not that one of them
				// matched for this record.
				boolean ifSkip = workFlowPath.isSkip();
				if(ifSkip){
					cnode.setSkip(true);
				}
				cnode.setPathId(pathId);
				cnode.setPathName(pathName);
				cnode.setDestNode(nextNode.getNodeId());
				cnode.setObjType(nextNode.getHandlerType());
			}
			catch(SQLException e){			
				throw new ConnectorException(e);			
			}catch(Exception e)
			{
				// Reflection wrappers are unwrapped, so the ConnectorException carries the
				// exception actually thrown rather than InvocationTargetException.
				Throwable throwable = null;
				if(e instanceof InvocationTargetException){
					InvocationTargetException ie = (InvocationTargetException)e;
					throwable = ie.getTargetException();
				}else
					throwable = e;
				throw new ConnectorException(throwable);
			} 
		
		return cnode;
	}
	
	/**
	 * 取下一节点
	 * @param wfDef
	 * @param curNode
	 * @param bizId
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	private static NextNodeInfo findNextNode(WorkFlowDefination wfDef,WorkFlowNode curNode,String bizId,Connection conn) throws SQLException
	{
		NextNodeInfo info = new NextNodeInfo();
		WorkFlowNode nexNode = null;
		//获取当前节点的下一路径
		WorkFlowPath workFlowPath = curNode.getNextPath();
		// The default answer is the path's own destination and name; skip rules can only replace
		// it.
		String pathName = workFlowPath.getPathName();
		boolean ifSkip = workFlowPath.isSkip();
		nexNode = wfDef.getNode(workFlowPath.getDestNodeId());
		if(ifSkip)
		{
			//取流程的主键字段名
			String pkField = curNode.getForm().getPkColumnName();
			// Each skip rule is a SQL fragment from the definition, and the form's primary-key
			// condition is appended so that it is tested for this record alone. For example,
			// "select count(*) from T where amount < 100" becomes "... where amount < 100 and ID =
			// ?", run with bizId. Rules are tried in list order and the first that matches wins.
			List<WorkFlowPathSkip> pathskips = workFlowPath.getPathSkips();
			Iterator<WorkFlowPathSkip> it = pathskips.iterator();
			while(it.hasNext())
			{
				WorkFlowPathSkip pathSkip = it.next();
				String skipName = pathSkip.getSkipName();
				String sqlExpr = pathSkip.getSqlExpr();
				sqlExpr += " and "+pkField+" = ? ";
				boolean flag = canSkipPath(conn, sqlExpr, bizId);
				if(flag)
				{
					pathName = skipName;
					nexNode = wfDef.getNode(pathSkip.getDestNodId());
					break;
				}
			}
		}
		// When no rule matches, or the path has no skip rules, the default destination and name
		// are returned unchanged.
		info.setNextNode(nexNode);
		info.setSourcePathName(pathName);
		return info;
	}
	
	/**
	 * 跳跃路径检查
	 * @param conn
	 * @param sqlText 路径中的sql
	 * @param pkid pk_id 用以判断用
	 * @return
	 * @throws SQLException
	 */
	private static boolean canSkipPath(Connection conn,String sqlText,String pkid) throws SQLException
	{
		// Reads the first column of the first row as a count. No row, a null value or 0 gives
		// false; any value of 1 or more gives true. The statement needs exactly one placeholder,
		// the one findNextNode appends.
		boolean flag = false;
		PreparedStatement pstmt = conn.prepareStatement(sqlText);
		pstmt.setString(1, pkid);
		ResultSet rs = pstmt.executeQuery();
		int count = 0;
		if(rs.next()){ count = rs.getInt(1);}
		rs.close();
		pstmt.close();
		if(count>=1){ flag = true;}
		return flag;
	}
	
	/**
	 * 存档流程
	 * @param conn
	 * @param recordId
	 * @param nextNodeId
	 * @param userId
	 * @return
	 * @throws ConnectorException
	 */
	public static boolean archiveWorkflow(Connection conn,long recordId,int nextNodeId,String userId) throws ConnectorException 
	{
		boolean flag = false;
		
		PreparedStatement pstmt=null;
		try
		{
		 //插入预存档表
			pstmt = conn.prepareStatement(ERCHIVE_WFL_ENTITY_SQL);
			// Order matters here: both copies read from the live tables, so they must run before
			// the delete. The history instance row gets the end node passed in and state 2.
			pstmt.setInt(1, nextNodeId);
			pstmt.setInt(2, 2);//state 流程结束
			pstmt.setString(3, userId);
			pstmt.setLong(4, recordId);
			pstmt.executeUpdate();
			pstmt.close();
			
			//插入预存档表
			
			pstmt = conn.prepareStatement(ERCHIVE_WFL_NODE_TRACK_SQL);
			pstmt.setLong(1, recordId);
			pstmt.executeUpdate();
			pstmt.close();
			
			//删除原数据
			pstmt = conn.prepareStatement(DELETE_WFL_ENTITY_SQL);
			// Deleting the live instance row takes the instance out of every query that joins
			// wfl_entity, such as VALID_EXISTS_NODETRACK_SQL and getWorkflowInstanceId.
			pstmt.setLong(1, recordId);
			pstmt.executeUpdate();
			pstmt.close();
			// True only after all three statements have run. A SQL error surfaces as
			// ConnectorException, never as false.
			flag = true;
		}catch(SQLException e)
		{
			throw new ConnectorException(e);
		}finally
		{
				JdbcUtils.closeStatement(pstmt);
		}
		return flag;
	}
	
	/**
	 * 取消存档流程
	 * @param conn
	 * @param recordId
	 * @return
	 * @throws ConnectorException
	 */
	public static boolean unArchiveWorkflow(Connection conn, long recordId) throws ConnectorException
	{
		boolean flag = false;
		
		PreparedStatement pstmt = null;		
		
		try 
		{
			// Mirror of archiveWorkflow: the instance and its task rows are restored first, then
			// the history instance row is removed. The restored rows keep the state and results
			// written at archive time.
			pstmt = conn.prepareStatement(UN_ERCHIVE_WFL_ENTITY_SQL);
			pstmt.setLong(1, recordId);
			pstmt.executeUpdate();
			pstmt.close();
			
			pstmt = conn.prepareStatement(UN_ERCHIVE_WFL_NODE_TRACK_SQL);
			pstmt.setLong(1, recordId);
			pstmt.executeUpdate();
			pstmt.close();

			// Runs last, after both copies have read from the history tables.
			pstmt = conn.prepareStatement(DELETE_WFL_ENTITY_HIS_SQL);
			pstmt.setLong(1, recordId);
			pstmt.executeUpdate();
			pstmt.close();
			flag = true;
		}catch(SQLException e)
		{
			throw new ConnectorException(e);
		}finally
		{
			JdbcUtils.closeStatement(pstmt);
		}
		return flag;
	}
	
	/**
	 * 删除流程实例
	 * @param conn
	 * @param entityId
	 * @param wfNoGen
	 * @return
	 * @throws ConnectorException
	 */
	public static boolean deleteWorkflow(Connection conn,String entityId,String wfNoGen) throws ConnectorException
	{
		
		boolean flag = false;
		try
		{
			// The generic number is resolved to the concrete wf_no, as in
			// createAndForwardWorkFlow.
			LabelValue wfInfo  = WorkFlowHelper.getIntervalWfNo(wfNoGen);
			String wfNo = wfInfo.getValue();
			WorkFlowDefination wfDef = WorkFlowHelper.getWorkFlowDefination(wfNo);
			//获取第一个节点ID
			int nodeId = wfDef.getStartNodeId();
			int count = 0;
			//取出是否有未有制作过的流程
			PreparedStatement pstmt = conn.prepareStatement("select count(*) from wfl_entity  a where a.entity_id = ? and a.wf_no = ?");
			// Counts live instances for this business id and workflow. With none, nothing is
			// changed and the method still returns true.
			pstmt.setString(1,entityId);
			pstmt.setString(2, wfNo);
			ResultSet rs = pstmt.executeQuery();
			if(rs.next()){count = rs.getInt(1);}
			rs.close();
			pstmt.close();
			if(count > 0)
			{
				// Deletes every live instance row for the pair, then sets the business table back
				// to the start node's state value with status OPEN.
				pstmt = conn.prepareStatement("delete wfl_entity  a where a.entity_id = ? and a.wf_no = ?");
				pstmt.setString(1, entityId);
				pstmt.setString(2,wfNo);
				pstmt.executeUpdate();
				pstmt.close();
				
				// A start node id of 0 or less skips the business-table reset.
				if(nodeId >0)
				updateEntityStatus(conn, wfDef,entityId, nodeId, "OPEN");
			}
		}catch(SQLException e)
		{
			throw new ConnectorException(e);
		}
		// Any normal exit returns true, whether or not an instance existed.
		flag =true;
		return flag;
	}
	
	/**
	 * 提交下一步处理
	 * @param conn
	 * @param uuId
	 * @param remark
	 * @param assigners
	 * @param user
	 * @return 提示信息
	 * @throws ConnectorException
	 */
	public static String forward(Connection conn,long uuId,String remark,List<String> assigners, User user) throws ConnectorException {

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String returnValue = null;
		// The context carries connection, user, task, remark and the caller's assignees into
		// toNextNode, backSuper and toRepeal. Those methods also write into it (next node,
		// assignee list, event results), and it is cleared in finally.
		WorkFlowContext wfc = new WorkFlowContext();
		wfc.setConn(conn);
		wfc.setCurUser(user);
		wfc.setNodeTrackId(uuId);
		wfc.setRemark(remark);
		wfc.setAssigner(assigners);
		
		String userId = user.getUserId();
		ResourceBundle resBundle = Messages.getBundle(user.getLocale());

		try {

			boolean exists = false;
			String wfNo = null;
			long recordId = 0;
			String bizId = null;
			String topic = null;
			String createId = null;
			int curNodeId = 0;
			int track_id = 0;

			// Guard: the task must be open and belong to the caller. A task already forwarded, or
			// someone else's, produces the "cannot commit again" message.
			pstmt = conn.prepareStatement(VALID_EXISTS_NODETRACK_SQL);
			pstmt.setLong(1, uuId);
			pstmt.setString(2, userId);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				exists = true;
				wfNo = rs.getString(1);
				recordId = rs.getLong(2);
				bizId = rs.getString(3);
				topic = rs.getString(4);
				createId = rs.getString(5);
				curNodeId = rs.getInt(6);
				track_id = rs.getInt(7);
			}
			rs.close();
			pstmt.close();

			if (!exists) {
				throw new ConnectorException(resBundle.getString("workflow.cannotcommitagain"));
			}
			
			wfc.setWfNo(wfNo);
			wfc.setRecordId(recordId);
			wfc.setEntityId(bizId);
			wfc.setTopic(topic);
			wfc.setCreateId(createId);
			wfc.setTrackId(track_id);

			WorkFlowDefination wfDef = WorkFlowHelper.getWorkFlowDefination(wfNo);
			WorkFlowNode workFlowNode = wfDef.getNode(curNodeId);
			wfc.setCurNode(workFlowNode);
			int submitMode = workFlowNode.getSubmitMode();//提交方式			
			wfc.setWorkFlowDefination(wfDef);
			//会签判断
			if (submitMode == 2)
			{
				// In countersign mode the step waits for the other open rows. While any other row
				// of this instance is open, the caller's row is closed as a normal vote (state 2,
				// handle result 1) and the success message is returned.
				pstmt = conn.prepareStatement(GET_COUNT_NT_SQL);
				pstmt.setLong(1, recordId);
				pstmt.setLong(2, uuId);
				rs = pstmt.executeQuery();
				int count = 0;
				if (rs.next())
					count = rs.getInt(1);
				rs.close();
				pstmt.close();
				if (count > 0) {
					updateCurrentRec(conn, uuId, 2, 1, remark);
					returnValue = resBundle.getString("workflow.commitsuccess");
					return returnValue;
				}

				// The all-submit mode picks how the node is decided once no other task of the
				// instance is open. Values below 1 count as 1, and only 2 runs the vote count; any
				// other value falls through to toNextNode like a single-submit node.
				count = workFlowNode.getAllSubmitMode();
				if (count < 1)
					count = 1;
				if (count == 2)
				{
					// Counts the earlier closed votes of this round by result: 1 normal, 3 repeal,
					// 7 send-back.
					pstmt = conn.prepareStatement(GET_MAX_ACTOR_SQL);
					pstmt.setLong(1, recordId);
					pstmt.setInt(2, track_id);
					rs = pstmt.executeQuery();
					int normalRate = 0;
					int backsuperRate = 0;
					int repealRate = 0;
					while (rs.next())
					{
						int hresult = rs.getInt(1);
						if (hresult == 1)
							normalRate = rs.getInt(2);
						else if (hresult == 3)
							repealRate = rs.getInt(2);
						else if (hresult == 7)
							backsuperRate = rs.getInt(2);
					}
					rs.close();
					pstmt.close();
					
					// The caller's own normal vote is added here because its row is still open and
					// so is not in the counts. For example, one normal vote and one send-back
					// closed earlier give 2, 1, 0, which is result 2, and the node moves on
					// through toNextNode below.
					normalRate += 1;
					// Outcome 2 (normal strictly ahead) breaks out to toNextNode. Outcome 3 sends
					// the record back and 4 sends it to the start. The tie outcomes 1, 5, 6 and 7
					// leave the node where it is. For example, one earlier send-back vote and no
					// normal vote give 1, 1, 0 after the caller's vote is added, which is outcome
					// 5.
					int commitResut  = desionRate(normalRate, backsuperRate, repealRate);
					
					switch (commitResut) {
						case 1://正常操作，打回，撤销一样，正常
							returnValue = resBundle.getString("workflow.hasthreeequalvote");
							returnValue = MessageFormat.format(returnValue, normalRate);
							// On a tie the caller's task is written as state 1 with result 0 and
							// an empty remark. It therefore still passes the open-task guard and
							// can be submitted again, even though finish_time is set.
							updateCurrentRec(conn, uuId, 1, 0, "");
							return returnValue;
						case 2:
							break;
						case 3://打回
							backSuper(wfc);
							returnValue = resBundle.getString("workflow.backsupervote");
							return returnValue;
						case 4://撤销
							toRepeal(wfc);
							returnValue = resBundle.getString("workflow.repeatvote");
							return returnValue;
						case 5://正常与打回权重相当，认可
							returnValue = resBundle.getString("workflow.normalequalsupervote");
							returnValue = MessageFormat.format(returnValue, normalRate);
							updateCurrentRec(conn, uuId, 1, 0, "");
							return returnValue;
						case 6://正常与撤销权重相当，认可
							returnValue = resBundle.getString("workflow.normalequalrepeatvote");
							returnValue = MessageFormat.format(returnValue, normalRate);
							updateCurrentRec(conn, uuId, 1, 0, "");
							return returnValue;
						case 7://打回与撤销权重相当，认可
							returnValue = resBundle.getString("workflow.superequalrepeatvote");
							returnValue = MessageFormat.format(returnValue, normalRate);
							updateCurrentRec(conn, uuId, 1, 0, "");
							return returnValue;
					}
				}
			}

			// Reached for any mode other than 2, for mode 2 when the all-submit mode is not 2, and
			// for vote outcome 2. toNextNode returns true when the next node ends the instance,
			// which selects the "finished" message.
			boolean flag = toNextNode(wfc);
			
			if (flag) 
	     		returnValue = resBundle.getString("workflow.workflowfinished");
			else
	     		returnValue = resBundle.getString("workflow.commitsuccess");

		}catch (SQLException e) {
			throw new ConnectorException(e);
		}catch (Exception e) {
			Throwable throwable = null;
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ie = (InvocationTargetException) e;
				throwable = ie.getTargetException();
			} else
				throwable = e;
			throw new ConnectorException(throwable);
		}finally{
			// Runs on every exit, including the early returns inside the vote switch and the
			// exceptions.
			wfc.clear();
		}

		return returnValue;

	}
	
	public static String forward(Connection conn,String genWfNo,String entityId,int nodeSeq,String remark,List<String> assigners,User user) throws ConnectorException
	{
		// A positive nodeSeq narrows the lookup to that step. 0 or less takes any open task of the
		// caller on the record, whichever row the database returns first.
		long uuid = 0;
			
		if(nodeSeq > 0)			
			uuid =getCurrentUserWorkflowTrack(conn,genWfNo,entityId,nodeSeq,user);
		else
			uuid = getCurrentUserWorkflowTrack(conn, genWfNo, entityId, user);
		
		// 0 means no open task for the caller was found, and it is reported with the same message
		// as a repeated submit.
		if(uuid==0){
			ResourceBundle resBundle = Messages.getBundle(user.getLocale());
			throw new ConnectorException(resBundle.getString("workflow.cannotcommitagain"));
		}						
		return forward(conn,uuid,remark,assigners,user);
	}
	
	/**
	 * 取得用户当前工作流流水ID
	 * @param conn
	 * @param genWfNo
	 * @param entityId
	 * @param user
	 * @return
	 * @throws ConnectorException
	 */
	private static long getCurrentUserWorkflowTrack(Connection conn,String genWfNo,String entityId,User user) throws ConnectorException
	{		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		long uuid = 0;
		
		try{
				// Returns the first matching uu_id, or 0 when none matches. The result set and
				// statement are closed in finally, on success and on error.
				pstmt = conn.prepareStatement(FIND_TRACK_UUID_SQL);
				pstmt.setString(1, entityId);
				pstmt.setString(2, genWfNo);
				pstmt.setString(3, user.getUserId());
				rs = pstmt.executeQuery();
				if (rs.next()) { uuid = rs.getLong(1); }
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}
		return uuid;
	}
		
	/**
	 * 根据节点步骤取得用户当前工作流流水ID
	 * @param conn
	 * @param genWfNo
	 * @param entityId
	 * @param nodeSeq
	 * @param user
	 * @return
	 * @throws ConnectorException
	 */
	public static long getCurrentUserWorkflowTrack(Connection conn,
			String genWfNo, String entityId, int nodeSeq, User user)
			throws ConnectorException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		long uuid = 0;
		try {
			// Same lookup as the private overload, with node_seq as the third parameter. It is
			// public, so other code can fetch the task id for one step directly.
			pstmt = conn.prepareStatement(FIND_TRACK_UUID_BYNOODESEQ_SQL);
			pstmt.setString(1, entityId);
			pstmt.setString(2, genWfNo);
			pstmt.setInt(3, nodeSeq);
			pstmt.setString(4, user.getUserId());
			rs = pstmt.executeQuery();
			if (rs.next()){
				uuid = rs.getLong(1);
			}
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}
		return uuid;
	}
	
	/**
	 * 打回上一步
	 * @param conn
	 * @param uuId
	 * @param remark
	 * @throws ConnectorException
	 */
	public static String backward(Connection conn, long uuId,String remark, User user) throws ConnectorException
	{
				String returnValue = null;			
				String userId = user.getUserId();			
				//设置context对象信息
				WorkFlowContext wfc = new WorkFlowContext();
				// Same context as in forward, but without assignees; backSuper chooses the
				// recipients itself from the previous node's actors.
				wfc.setConn(conn);
				wfc.setCurUser(user);
				wfc.setNodeTrackId(uuId);
				wfc.setRemark(remark);	
				
				ResourceBundle resBundle = Messages.getBundle(user.getLocale());
				try
				{
					boolean exists = false;
					String wfNo = null;
					long recordId = 0;
					String bizId = null;
					String topic = null;
					String createId = null;
					int curNodeId = 0;
					int track_id = 0;
			
					// Same open-task guard as forward, answered with the rollback message.
					PreparedStatement pstmt = conn.prepareStatement(VALID_EXISTS_NODETRACK_SQL);
					pstmt.setLong(1, uuId);
					pstmt.setString(2, userId);
					
					ResultSet rs = pstmt.executeQuery();
				
					if(rs.next()){
						exists = true;
						wfNo = rs.getString(1);
						recordId = rs.getLong(2);
						bizId = rs.getString(3);
						topic = rs.getString(4);
						createId = rs.getString(5);
						curNodeId = rs.getInt(6);
						track_id = rs.getInt(7);
					}
					rs.close();
					pstmt.close();
					
					if(!exists){
						throw new ConnectorException(resBundle.getString("workflow.cannotrollbackagain"));					
					}
					
					wfc.setWfNo(wfNo);
					wfc.setRecordId(recordId);
					wfc.setEntityId(bizId);
					wfc.setTopic(topic);
					wfc.setCreateId(createId);
					wfc.setTrackId(track_id);
					
					int submit_mode = 0;
					WorkFlowDefination wfDef = WorkFlowHelper.getWorkFlowDefination(wfc.getWfNo());
					WorkFlowNode workFlowNode = wfDef.getNode(curNodeId);
					//门户节点不允许打回
					if (workFlowNode.getNodeType()==1)
						throw new ConnectorException(resBundle.getString("workflow.cannotrollbackagain"));
					wfc.setCurNode(workFlowNode);
					wfc.setWorkFlowDefination(wfDef);
					submit_mode = workFlowNode.getSubmitMode();
					// Submit mode 1 sends the record back at once. backSuper also deletes the
					// round's other open tasks.
					if (submit_mode == 1){
						backSuper(wfc);
						returnValue = resBundle.getString("workflow.toprenodesuccess");
					} else {
						int sub_mode = 0;
						int force_back = 0;
						//获取会签信息
						pstmt = conn.prepareStatement("select sub_mode,force_back from wfl_submit_mode where node_id = ?");
						// The countersign settings of any other mode come from wfl_submit_mode.
						// With no row, both values stay 0, so there is no forced send-back and no
						// single decision, and the vote path runs once the caller is last.
						pstmt.setInt(1, curNodeId);
						rs = pstmt.executeQuery();
						if(rs.next())
						{ sub_mode = rs.getInt(1);
						force_back = rs.getInt(2);
						}
						rs.close();
						pstmt.close();
						//强制打回上一节点
						if (force_back == 1) {
							// A forced send-back skips both the last-actor test and the vote.
							backSuper(wfc);
							returnValue = resBundle.getString("workflow.toprenodesuccess");
						} else {
							//是否由自己打回，如果是,是否本人使会签结束,
							int isLastActor = 0;
							// Counts the other open tasks of the same round. Despite its name,
							// isLastActor holds a count, and 0 means the caller is the last one
							// open.
							pstmt = conn.prepareStatement("select count(*) from wfl_node_track where record_id = ? and track_id = ? and uu_id <> ? and state in(0,1)");
							pstmt.setLong(1, recordId);
							pstmt.setInt(2, track_id);	
							pstmt.setLong(3, uuId);
							rs = pstmt.executeQuery();
							if(rs.next()){ isLastActor = rs.getInt(1);}
							rs.close();
							pstmt.close();					
							if(isLastActor == 0)
							{
								// sub_mode 1 lets the last actor's send-back decide alone. Any
								// other value counts the round's votes with this send-back added.
								if(sub_mode == 1)
								{
									backSuper(wfc);
									returnValue = resBundle.getString("workflow.toprenodesuccess");
								}else
								{
									pstmt = conn.prepareStatement(GET_MAX_ACTOR_SQL);
									pstmt.setLong(1, recordId);
									pstmt.setInt(2, track_id);
									rs = pstmt.executeQuery();
									int normalRate = 0;
									int backsuperRate = 0;
									int repealRate = 0;
									while(rs.next()){
										int hresult = rs.getInt(1);
										if(hresult == 1) normalRate = rs.getInt(2);
										else if(hresult == 3) repealRate = rs.getInt(2);
										else if(hresult == 7) backsuperRate = rs.getInt(2);
									}
									rs.close();
									pstmt.close();
									// The caller's own send-back is added because its task is
									// still open and so is not in the counts. For example, one
									// earlier normal vote gives 1, 1, 0, which is outcome 5: the
									// record stays on this node, the caller's task is left as it
									// was, and the tie message is returned.
									backsuperRate += 1;
									int commitResut  = desionRate(normalRate, backsuperRate, repealRate);
									switch (commitResut) {
									case 1://正常、打回与撤销权重相当
										returnValue = resBundle.getString("workflow.hasthreeequalvote");
										returnValue = MessageFormat.format(returnValue, normalRate);	
										break;
									case 2://正常
										// Outcome 2 forwards the record even though the caller
										// chose send-back, because the earlier normal votes
										// outweigh it. toNextNode closes the caller's task with
										// result 1.
										toNextNode(wfc);
										returnValue = resBundle.getString("workflow.normalvote");
										break;
									case 3://打回
										backSuper(wfc);
										returnValue = resBundle.getString("workflow.backsupervote");
										break;
									case 4://撤销
										toRepeal(wfc);
										returnValue = resBundle.getString("workflow.repeatvote");
										break;
									case 5://正常与打回权重相当
										returnValue = resBundle.getString("workflow.normalequalsupervote");
										returnValue = MessageFormat.format(returnValue, normalRate);
										break;
									case 6://正常与撤销权重相当
										returnValue = resBundle.getString("workflow.normalequalrepeatvote");
										returnValue = MessageFormat.format(returnValue, normalRate);
										break;
									case 7://打回与撤销权重相当
										returnValue = resBundle.getString("workflow.superequalrepeatvote");
										returnValue = MessageFormat.format(returnValue, normalRate);
										break;
									}
								}
							}else {
								// Not the last open task: the caller's task is closed as a
								// send-back vote (state 2, result 7), to be counted by whoever
								// closes the round.
								updateCurrentRec(conn,uuId,2,7,remark);
								returnValue = resBundle.getString("workflow.commitsuccess");
							}
						}
					}
				}
				catch(SQLException e){			
					throw new ConnectorException(e);			
				}catch(Exception e){
						Throwable throwable = null;
						if(e instanceof InvocationTargetException){
							InvocationTargetException ie = (InvocationTargetException)e;
							throwable = ie.getTargetException();
						}else
							throwable = e;
						throw new ConnectorException(throwable);
				}finally{
						wfc.clear();
				}
				return returnValue;
		}	
	
	/**
	 * 打回上一步
	 * @param conn
	 * @param genWfNo
	 * @param remark
	 * @param entityId
	 * @param nodeSeq
	 * @param user
	 * @return
	 * @throws ConnectorException
	 */
	public static String backward(Connection conn,String genWfNo,String entityId,int nodeSeq,String remark,User user) throws ConnectorException
	{
			long uuid = 0;
			
			// Same task lookup and error as the forward overload, then delegates to backward by
			// uu_id.
			if(nodeSeq > 0)
				uuid = getCurrentUserWorkflowTrack(conn,genWfNo,entityId,nodeSeq,user);
			else
				uuid = getCurrentUserWorkflowTrack(conn, genWfNo, entityId, user);
			
			if(uuid==0){
				ResourceBundle resBundle = Messages.getBundle(user.getLocale());
				throw new ConnectorException(resBundle.getString("workflow.cannotcommitagain"));
			}	
			return backward(conn,uuid,remark,user);
	}	
	
	
	/**
	 * 撤销流程
	 * @param conn
	 * @param genWfNo
	 * @param remark
	 * @param entityId
	 * @param nodeSeq
	 * @param user
	 * @return
	 * @throws ConnectorException
	 */
	public static String repeal(Connection conn,String genWfNo,String entityId,int nodeSeq,String remark,User user) throws ConnectorException
	{
			long uuid = 0;
			
			// Same task lookup and error as the forward overload, then delegates to repeal by
			// uu_id.
			if(nodeSeq > 0)
				uuid = getCurrentUserWorkflowTrack(conn,genWfNo,entityId,nodeSeq,user);
			else
				uuid = getCurrentUserWorkflowTrack(conn, genWfNo, entityId, user);
			
			if(uuid==0){
				ResourceBundle resBundle = Messages.getBundle(user.getLocale());
				throw new ConnectorException(resBundle.getString("workflow.cannotcommitagain"));
			}	
			return repeal(conn,uuid,remark,user);
	}

	/**
	 * 撤销流程
	 * @param conn
	 * @param uuId
	 * @param remark
	 * @throws ConnectorException
	 */
	public static String repeal(Connection conn, long uuId,String remark,User user) throws ConnectorException
	{
				String returnValue = null;
			
				String userId = user.getUserId();					
				//设置context对象信息
				WorkFlowContext wfc = new WorkFlowContext();
				wfc.setConn(conn);
				wfc.setCurUser(user);
				wfc.setNodeTrackId(uuId);
				wfc.setRemark(remark);
				
				ResourceBundle resBundle = Messages.getBundle(user.getLocale());
				
				try
				{	
					boolean exists = false;
					String wfNo = null;
					long recordId = 0;
					String bizId = null;
					String topic = null;
					String createId = null;
					int curNodeId = 0;
					int track_id = 0;
			
					// Same open-task guard as forward and backward.
					PreparedStatement pstmt = conn.prepareStatement(VALID_EXISTS_NODETRACK_SQL);
					pstmt.setLong(1, uuId);
					pstmt.setString(2, userId);
					
					ResultSet rs = pstmt.executeQuery();
				
					if(rs.next()){
						exists = true;
						wfNo = rs.getString(1);
						recordId = rs.getLong(2);
						bizId = rs.getString(3);
						topic = rs.getString(4);
						createId = rs.getString(5);
						curNodeId = rs.getInt(6);
						track_id = rs.getInt(7);
					}
					rs.close();
					pstmt.close();
					
					if(!exists){					
						throw new ConnectorException(resBundle.getString("workflow.cannotcommitagain"));
					}
				
					wfc.setWfNo(wfNo);
					wfc.setRecordId(recordId);
					wfc.setEntityId(bizId);
					wfc.setTopic(topic);
					wfc.setCreateId(createId);
					wfc.setTrackId(track_id);
					
					int submit_mode = 0;
					WorkFlowDefination wfDef = WorkFlowHelper.getWorkFlowDefination(wfc.getWfNo());
					WorkFlowNode workFlowNode = wfDef.getNode(curNodeId);
					wfc.setCurNode(workFlowNode);
					submit_mode = workFlowNode.getSubmitMode();
					wfc.setWorkFlowDefination(wfDef);
					
					
					
					// Submit mode 1 sends the record back to its start at once. toRepeal deletes
					// the round's other open tasks.
					if(submit_mode == 1){
						toRepeal(wfc);
						returnValue = resBundle.getString("workflow.torepeatsuccess");
					}else
					{
						// Unlike backward, the decision settings here come from the node
						// definition, not from wfl_submit_mode.
						int sub_mode = workFlowNode.getAllSubmitMode();
						boolean force_repeal = workFlowNode.isForceRepeal();
						//强制撤销到开始
						if(force_repeal)
						{
								toRepeal(wfc);
								returnValue = resBundle.getString("workflow.torepeatsuccess");
						}else{
							int isLastActor = 0;
							// Round-limited count of the other open tasks; 0 means the caller is
							// the last one open.
							pstmt = conn.prepareStatement(GET_COUNT_NT_TRACK_NOSELF_SQL);
							pstmt.setLong(1, recordId);
							pstmt.setInt(2, track_id);	
							pstmt.setLong(3, uuId);
							
							rs = pstmt.executeQuery();
							
							rs.next();
							isLastActor = rs.getInt(1);
	
							rs.close();
							pstmt.close();	
							// The last open task decides the round; otherwise the caller's repeal
							// is only recorded as a vote.
							if(isLastActor == 0)
							{
							if(sub_mode == 1)
							{
								toRepeal(wfc);
								returnValue = resBundle.getString("workflow.torepeatsuccess");
							}else
							{
								pstmt = conn.prepareStatement(GET_MAX_ACTOR_SQL);
								pstmt.setLong(1, recordId);
								pstmt.setInt(2, track_id);
								rs = pstmt.executeQuery();
								int normalRate = 0;
								int backsuperRate = 0;
								int repealRate = 0;
								while(rs.next()){
									int hresult = rs.getInt(1);
									if(hresult == 1) normalRate = rs.getInt(2);
									else if(hresult == 3) repealRate = rs.getInt(2);
									else if(hresult == 7) backsuperRate = rs.getInt(2);
								}
								rs.close();
								pstmt.close();
								
								// The caller's repeal is added to the counts. For example, 2
								// normal, 0 send-back and 1 repeal become 2, 0, 2, which is
								// outcome 6: a tie that leaves the record in place and the
								// caller's task unchanged.
								repealRate +=1;
								
								int commitResut  = desionRate(normalRate, backsuperRate, repealRate);
								switch (commitResut) {
									case 1://正常、打回与撤销权重相当
									{
										returnValue = resBundle.getString("workflow.hasthreeequalvote");
										returnValue = MessageFormat.format(returnValue, normalRate);
									}
									break;
									case 2://正常
									{
										//准备调用下一节点
										toNextNode(wfc);
										returnValue = resBundle.getString("workflow.normalvote");
									}
									break;
									case 3://打回
									{
										backSuper(wfc);
										returnValue = resBundle.getString("workflow.backsupervote");
									}	
									break;
									case 4://撤销
									{
										toRepeal(wfc);
										returnValue = resBundle.getString("workflow.repeatvote");
									}
									break;
									case 5://正常与打回权重相当
									{
										returnValue = resBundle.getString("workflow.normalequalsupervote");
										returnValue = MessageFormat.format(returnValue, normalRate);
									}
									break;
									case 6://正常与撤销权重相当
									{
										returnValue = resBundle.getString("workflow.normalequalrepeatvote");
										returnValue = MessageFormat.format(returnValue, normalRate);
									}
									break;
									case 7://打回与撤销权重相当
									{
										returnValue = resBundle.getString("workflow.superequalrepeatvote");	
										returnValue = MessageFormat.format(returnValue, normalRate);
									}
									break;
								}
							}
						}else
						{
							// Not the last open task: the caller's task is closed as a repeal vote
							// (state 2, result 3), to be counted when the round is decided.
							updateCurrentRec(conn, uuId, 2, 3, remark);
							returnValue = resBundle.getString("workflow.commitsuccess");
						}
						}
					}
					
				}
				catch(SQLException e){			
					throw new ConnectorException(e);			
				}catch(Exception e){
						Throwable throwable = null;
						if(e instanceof InvocationTargetException){
							InvocationTargetException ie = (InvocationTargetException)e;
							throwable = ie.getTargetException();
						}else
							throwable = e;
						throw new ConnectorException(throwable);
				}finally{
					wfc.clear();
				}
			return returnValue;
	}	
	
	/**
	 * 提交到下一节点
	 * @param wfc
	 * @return 流程是否已结束
	 * @throws SQLException
	 */
	private static boolean toNextNode(WorkFlowContext wfc) throws SQLException 
	{
		// Every input comes from the context, so the caller must have set the connection, task,
		// record, user, workflow number, definition, current node and round beforehand.
		Connection conn = wfc.getConn();			        
        long uuId = wfc.getNodeTrackId();
        long recordId = wfc.getRecordId();
        User user = wfc.getCurUser();
        String userId = user.getUserId();
        String wfNo = wfc.getWfNo();
        WorkFlowDefination wfDef = wfc.getWorkFlowDefination();
				
		boolean flag = false;
		PreparedStatement pstmt = null;
		WorkFlowNode curNodeObj = wfc.getCurNode();
		// Resolves the destination, taking a matching skip rule into account, and stores it in the
		// context where the node's event can read it.
		NextNodeInfo nextNodeInfo = findNextNode(wfDef, curNodeObj, wfc.getEntityId(), conn);
		WorkFlowNode nextNode = nextNodeInfo.getNextNode();
		wfc.setNextNode(nextNode);
		int nextNodeId = nextNode.getNodeId();
		int nextNodeType = nextNode.getNodeType();
        int nextObjType = nextNode.getHandlerType();
		boolean  isSendMail = nextNode.isSendMail();
		String wf_status = null;
		// Node type 9 is treated as the end: the business status becomes CLOSE and the instance is
		// archived below instead of getting new tasks. The business table is written right after
		// this, before the assignee check, and all writes share the caller's connection and its
		// transaction.
		if(nextNodeType == 9){ flag = true; wf_status = "CLOSE";}
		else wf_status = "AUDIT";

		//更新BO表的状态
		String statusValue = updateEntityStatus(conn, wfDef, wfc.getEntityId() ,nextNodeId,wf_status);
       
        // Agent settings for this workflow, keyed by user id. grantTasks and revokeTasks change
        // the underlying rows and clear the cache.
        Map<String, WorkFlowAgent> agentMap = WorkFlowHelper.getWorkflowUserAgent(wfNo);

		//指派人员
        int handlerNodeId = 0;
        // For handler type 4, the first configured handler is parsed as a node id, and the next
        // node's assignees are the latest actors on that node. For every other type, the next
        // node's own id is passed.
        if (nextObjType == 4) {
        	handlerNodeId = Integer.parseInt(nextNode.getHandlers().get(0));
        } else {
        	handlerNodeId = nextNodeId;
        }
        // The caller's list is passed as well; getNextAssigners decides by handler type whether it
        // is used.
        List<AssignerInfo> nextAssigners = getNextAssigners(conn, recordId, nextNode.getHandlers(), wfc.getAssigner(), agentMap, handlerNodeId, nextObjType);
              
        // An end node may have no assignees; any other node needs at least one, or the step fails
        // here.
        if(nextNodeType != 9){//判断是否是非结束节点，没有流转人员，抛出异常。
        	if (nextAssigners.size() == 0) {
        		throw new ConnectorException("Workflow No:" + wfNo + ",instanceId:" + uuId + " has no assigner.");
        	}
        }

        //如果提交时未指派下一节点经办人，则取出提交时所有经办人信息（考虑到在该节点有选择返签的情况）
		List<String> next_assigners = wfc.getAssigner();
		// A null or empty list is replaced. When recvType is 2, the agent's id is stored, so bind
		// code 5 below sees the person who will actually act. A non-empty list from the caller is
		// kept as given.
		if(next_assigners == null || next_assigners.isEmpty())
		{
			next_assigners = new ArrayList<String>(nextAssigners.size());
			wfc.setAssigner(next_assigners);
			Iterator<AssignerInfo> it = nextAssigners.iterator();
			while(it.hasNext())
			{
				AssignerInfo assignerInfo = it.next();
				String actorman = assignerInfo.assigner;
				if(assignerInfo.recvType==2){
					next_assigners.add(assignerInfo.agent);
				}else{
					next_assigners.add(actorman);					
				}				
			}
		}		
		
		//如果当前节点配置了字段绑定则更新业务表
		List<WorkFlowFieldBind> fieldBinds = curNodeObj.getFieldBinds();
		// Field bindings of the current node are written before the event runs, using the assignee
		// list that was just filled in.
		if(fieldBinds!=null && fieldBinds.size()>0)
		{
			updateEntityDatabinding(conn, wfc);
		}
		
		//执行curNodeObj的事件提交事件
		Class<? extends IEvent> eventClass = curNodeObj.getEventClass(); 
		
		// A new event instance is made on each call with the no-argument constructor. It sees the
		// next node's business state value and handle result 1. Any exception it throws stops the
		// step before the caller's task is closed.
		if(eventClass!=null)
		{
			try {
				IEvent ievent = eventClass.newInstance();
				wfc.setBizResult(statusValue);
				wfc.setHandleResult(1);
				ievent.commit(wfc);
			} catch(Exception e)
			{
				Throwable throwable = null;
				if(e instanceof InvocationTargetException){
					InvocationTargetException ie = (InvocationTargetException)e;
					throwable = ie.getTargetException();
				}else
					throwable = e;
				throw new ConnectorException(throwable);
			}
		}
			
		// The caller's task is closed as result 1 only after the event succeeded.
		closeNodeTrack(conn, uuId, wfc.getRemark(),1);
		
		// In submit mode 1 one task finishes the round, so the round's other open tasks are
		// deleted.
		int submitMode = curNodeObj.getSubmitMode();
		//提交方式为1时删除同一轮次其他待处理记录
		if(submitMode == 1)
			finishOtherNodeTrack(conn, recordId, wfc.getTrackId(),  uuId);
		
		if(nextNodeType == 9){
			// End node: the instance and its tasks are copied to history and the live instance row
			// is deleted; no new tasks are made.
			archiveWorkflow(conn,recordId,nextNodeId,userId);
		}else{
        //更新当前的工作流的顶点
   		pstmt = conn.prepareStatement(UPDATE_WFL_ENTITY_NODE_NOEND_SQL);
		// Otherwise the instance moves to the next node with state 1, and the next round's tasks
		// are inserted. They record the current node as previous node and the caller's task as
		// source.
		pstmt.setInt(1,nextNodeId);
		pstmt.setInt(2, 1);//state 流转中
		pstmt.setLong(3, recordId);
		pstmt.executeUpdate();
		pstmt.close();
		
		//增加track数据		
		addNodeTracks(conn, wfNo, wfDef.getWorkflowName(), recordId, nextAssigners, userId, wfc.getNodeTrackId(), curNodeObj.getNodeId(), nextNodeId,isSendMail,wfc.getTopic());
		}
		
		return flag;
	}

	/**
	 * 取得下一节点经办人
	 * @param conn
	 * @param recordId 实例ID
	 * @param defaultAssigners 当前节点指定经办人
	 * @param customerAssigners 用户提交时指定经办人
	 * @param agentMap 代理人列表
	 * @param handleNodeId 取经办人的节点ID
	 * @param nextObjType 经办人类型
	 * @return
	 * @throws SQLException 
	 */
	private static List<AssignerInfo> getNextAssigners(Connection conn, long recordId,List<String> defaultAssigners,List<String> customerAssigners,
			Map<String, WorkFlowAgent> agentMap, int handleNodeId, int nextObjType) throws SQLException
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// The list is only ever added to, so an unknown handler type returns it empty.
		List<AssignerInfo> assigninfos = new ArrayList<AssignerInfo>();
		//优先采用预设的经办人
        if(nextObjType == 1){
        	// Handler type 1 uses the node's configured handlers and ignores the caller's choice.
        	Iterator<String> it = defaultAssigners.iterator();
            while(it.hasNext()){
            	String handler = it.next();
            	AssignerInfo ainfo = new AssignerInfo();
            	ainfo.assigner = handler;
            	//代理人设置
            	if(agentMap!=null){
            		// An agent setting copies its receive type and agent onto the entry.
            		// addNodeTracks later decides from recvType whether the assignee or the agent
            		// gets the live task.
            		WorkFlowAgent agentInfo = agentMap.get(handler);
            		if(agentInfo!=null){
            			ainfo.recvType = agentInfo.getRecvType();
                		ainfo.agent = agentInfo.getAgent();
            		}
            	}
            	assigninfos.add(ainfo);
            }
        }else {
        	//取指定节点最近一轮的经办人
        	if (nextObjType == 4) {
        		// Rows are read newest round first and collected while the round number stays the
        		// same, so only the latest round's actors on that node are returned. For example,
        		// rounds 5, 5, 3 give the two actors of round 5. Agent settings are not applied on
        		// this path.
        		pstmt = conn.prepareStatement("select a.actor, a.track_id from wfl_node_track a where a.record_id = ? and a.node_id = ? order by a.track_id desc");
        		pstmt.setLong(1, recordId);
        		pstmt.setInt(2, handleNodeId);
        		rs = pstmt.executeQuery();
        		int trackId = -1;
        		while (rs.next()) {
        			String actor = rs.getString(1);
        			int ctrackid = rs.getInt(2);
        			// The first row fixes the round, and the first row from an older round ends
        			// the loop.
        			if (trackId == -1 || trackId == ctrackid) {
        				trackId = ctrackid;
        				AssignerInfo ainfo = new AssignerInfo();
        				ainfo.assigner = actor;
        				ainfo.recvType = 0;
        				assigninfos.add(ainfo);
        			} else {
        				break;
        			}
        		}
        		rs.close();
        		pstmt.close();
        		return assigninfos;
        	}
        	//采用用户输入经办人
        	if (customerAssigners != null) {
        		// Every other type uses the supplied list with agent settings applied; this
        		// includes 0 from backSuper and 2 from toRepeal. A null list gives an empty
        		// result.
        		Iterator<String> it = customerAssigners.iterator();
        		while(it.hasNext()){
        		   	String handler = it.next();
        		   	AssignerInfo ainfo = new AssignerInfo();
        		   	ainfo.assigner = handler;
        		   	//代理人设置
        		   	if(agentMap!=null){
        		   		WorkFlowAgent agentInfo = agentMap.get(handler);
        		   		if(agentInfo!=null){
        		   			ainfo.recvType = agentInfo.getRecvType();
        		      		ainfo.agent = agentInfo.getAgent();
        		   		}
        		   	}
        		   	assigninfos.add(ainfo);
        		}
        	}
        }
        return assigninfos;			
	}
	
	/**
	 * 新增待办工作
	 * @param conn
	 * @param recordId 实例ID
	 * @param assigninfos 当前节点指定经办人
	 * @param userId 操作员id
	 * @param sourceUuid 原节点ID
	 * @param preNodeId 前节点id
	 * @param nextNodeId 后节点id
	 * @param isSendMail 是否邮件提醒
	 * @param topic 邮件主题
	 * @throws SQLException
	 */
	private static void addNodeTracks(Connection conn,String wfNo,String wfName,long recordId,List<AssignerInfo> assigninfos,String userId,
			long sourceUuid,int preNodeId,int nextNodeId,boolean isSendMail,String topic) throws SQLException
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		// Every task made here shares one new round, one above the instance's highest. An instance
		// with no task rows gets null, which getInt reads as 0.
		pstmt = conn.prepareStatement("select max(track_id)+1 as max_track_id from wfl_node_track where record_id = ?");
		int nextTrackId = 0;
		pstmt.setLong(1, recordId);
		rs = pstmt.executeQuery();
		if(rs.next()){ nextTrackId = rs.getInt(1); }
		rs.close();
		pstmt.close();
		
		pstmt = conn.prepareStatement(INSERT_NODE_TRACK_SQL);

		// Rejected before any row is inserted.
		if(assigninfos.size()==0){ throw new ConnectorException("Workflow No:"+wfNo+",instanceId:"+sourceUuid+" has no assigner.");}
		Iterator<AssignerInfo> it = assigninfos.iterator();
		// Each user is added once. An assignee listed twice, or also the agent of an earlier
		// entry, gets one task and one mail address only.
		List<String> recipientTos = new ArrayList<String>();
		while(it.hasNext())
		{
			AssignerInfo assigner = it.next();
			String actorman = assigner.assigner;
			if(!recipientTos.contains(actorman))
			{	
				recipientTos.add(actorman);
				long newuuId  = 0;		
				//取得uuid
				PreparedStatement ps = conn.prepareStatement(GET_NDTRK_SEQ_SQL);
				// The new id is fetched before the insert so that it can serve as the source_id of
				// the agent row below.
				rs = ps.executeQuery();
				rs.next();
				newuuId  =rs.getLong(1);  
				rs.close();
				ps.close();
				
				pstmt.setLong(1, newuuId);
				pstmt.setLong(2, recordId);
				pstmt.setInt(3, nextTrackId);
				if(preNodeId > 0)
					pstmt.setInt(4, preNodeId);
				else
					pstmt.setNull(4, Types.INTEGER);
				pstmt.setInt(5, nextNodeId);
				// source_type 1 with the causing task as source_id marks a normal hand-over. Agent
				// rows use 5, which assignToAgent, grantTasks and revokeTasks also use.
				pstmt.setInt(6, 1);
				pstmt.setLong(7, sourceUuid);
				pstmt.setString(8, userId);
				pstmt.setString(9, actorman);
				pstmt.setString(10, actorman);					
				
				// Receive type 1: the task starts as already received, with state 1 and receive
				// time now.
				if(assigner.recvType==1){
					pstmt.setTimestamp(11, new Timestamp((new Date().getTime())));//自动设置为开始处理
					pstmt.setNull(12, Types.TIMESTAMP);
					pstmt.setInt(13, 1);//state=1
					pstmt.setInt(14, 0);//handle=0
					pstmt.setString(15, wfNo);
					pstmt.setString(16, wfName);
				}else if(assigner.recvType==2){
					// Receive type 2: the assignee's own row is written already closed, with
					// result 4 and both times set to now, and an open row for the agent follows
					// it.
					Timestamp timestamp = new Timestamp((new Date().getTime()));
					pstmt.setTimestamp(11, timestamp);
					pstmt.setTimestamp(12, timestamp);
					pstmt.setInt(13, 2);//close
					pstmt.setInt(14, 4);//exchange					
					pstmt.setString(15, wfNo);
					pstmt.setString(16, wfName);
				}else{
					// Any other receive type leaves the task waiting (state 0) with no times,
					// until recvTask marks it received.
					pstmt.setNull(11, java.sql.Types.TIMESTAMP);
					pstmt.setNull(12, java.sql.Types.TIMESTAMP);
					pstmt.setInt(13, 0);
					pstmt.setInt(14, 0);
					pstmt.setString(15, wfNo);
					pstmt.setString(16, wfName);
				}
				pstmt.addBatch();
				//添加treack(返签)
				if(assigner.recvType==2 && !recipientTos.contains(assigner.agent))
				{
					// The agent row points at the assignee's closed row through source_id and
					// keeps the assignee in create_id and assign_to, which is how revokeTasks
					// finds it.
					recipientTos.add(assigner.agent);
					//取得新uuid					
					long delegateuuId = 0;		
					//取得uuid
					ps = conn.prepareStatement(GET_NDTRK_SEQ_SQL);
					rs = ps.executeQuery();
					rs.next();
					delegateuuId =rs.getLong(1);  
					rs.close();
					ps.close();
					
					pstmt.setLong(1, delegateuuId);
					pstmt.setLong(2, recordId);
					pstmt.setInt(3, nextTrackId);
					if(preNodeId > 0)
						pstmt.setInt(4, preNodeId);
					else
						pstmt.setNull(4, Types.INTEGER);
					pstmt.setInt(5, nextNodeId);
					// source_type 5 marks a row made for an agent.
					pstmt.setInt(6, 5);
					pstmt.setLong(7, newuuId);
					pstmt.setString(8, actorman);
					pstmt.setString(9, actorman);
					pstmt.setString(10, assigner.agent);
					pstmt.setNull(11, java.sql.Types.TIMESTAMP);
					pstmt.setNull(12, java.sql.Types.TIMESTAMP);
					pstmt.setInt(13, 0);
					pstmt.setInt(14, 0);
					pstmt.setString(15, wfNo);
					pstmt.setString(16, wfName);
					
					pstmt.addBatch();
				}
			}
		}
		// One batch holds every row; all ids were already taken from the sequence.
		pstmt.executeBatch();
		pstmt.close();
		
		//是否需要即时邮件提醒
		if(isSendMail)
		{
			// When the next node asks for mail, one message is queued for all recipients, joined
			// with ";", including agents. It is sent in the acting user's name, with the instance
			// topic.
			MsgSender.addMailQueue(conn, userId, topic, null, StringUtils.join(recipientTos.toArray(), ";"), null);
		}
	}		
	
	/**
	 * 更新bo里的实体状态字段
	 * @param conn
	 * @param wfDef
	 * @param entityId 主键id
	 * @param nodeId 工作流节点id
	 * @param status 状态
	 * @return 工作流节点值
	 * @throws SQLException
	 */
	private static String updateEntityStatus(Connection conn,WorkFlowDefination wfDef,String entityId,int nodeId,String status) throws SQLException
	{
		// Builds an update of the business table named in the definition, keyed by its primary-key
		// column. The result column receives the node's state value and the state column receives
		// the status text.
		String tblName = wfDef.getTableName();	 
		
		String pkField = wfDef.getPkColumnName();
		String stateField = wfDef.getStateColumnName();
		String resultField = wfDef.getResultColumnName();
		WorkFlowNode node = wfDef.getNode(nodeId);
		String stateValue = node.getStateValue();
		// A node without a state value leaves the result column untouched. With neither a result
		// value nor a state column nothing runs, and the possibly null state value is returned.
		if(stateValue==null) resultField = null;
		//如果相应的字段都为空则马上返回
		if(resultField==null && stateField ==null) return stateValue;		
		
		// Examples: with both columns the statement is "update T set R = ? , S = ? where PK =?",
		// bound to the state value, the status and the id. With only a state column it is "update
		// T set S = ? where PK =?".
		StringBuilder sb = new StringBuilder(30);
		sb.append("update "); sb.append(tblName); sb.append(" set ");
		if(resultField!=null)
		{
			sb.append(resultField); sb.append(" = ? ");
		}
		if(stateField!=null)
		{		
			if(resultField!=null) sb.append(", ");
			sb.append(stateField); sb.append(" = ? ");
		}
		sb.append(" where "); sb.append(pkField); sb.append(" =? ");

		PreparedStatement pstmt = conn.prepareStatement(sb.toString());
		
		if(resultField!=null){
			pstmt.setString(1, stateValue);
			if(stateField!=null){
				pstmt.setString(2, status);
				pstmt.setString(3, entityId);
			}else{
				pstmt.setString(2, entityId);
			}
		}else if(stateField!=null){
			pstmt.setString(1, status);
			pstmt.setString(2, entityId);
		}else{
			pstmt.setString(1, entityId);
		}
		
		pstmt.executeUpdate();
		pstmt.close();
		
		// The node's state value is returned, and toNextNode and the rollback paths hand it to
		// events as the business result.
		return stateValue;		
	}
		
	/**
	 * 更新数据绑定，用于本节点内元素主键赋值
	 * @param conn
	 * @param wfx 
	 * @throws SQLException
	 */
	private static void updateEntityDatabinding(Connection conn,WorkFlowContext wfx) throws SQLException
	{
		WorkFlowDefination wfDef = wfx.getWorkFlowDefination();
		String tblName = wfDef.getTableName();	 
		
		String  pkField = wfDef.getPkColumnName();
		User user = wfx.getCurUser();
		int index = 0;
		StringBuilder sb = new StringBuilder();
		ArrayList<Object> values = new ArrayList<Object>(5);
		// The bindings are read from the definition's copy of the current node, not from the node
		// object held in the context.
		Iterator<WorkFlowFieldBind> it = wfDef.getNode(wfx.getCurNode().getNodeId()).getFieldBinds().iterator();
		
		sb.append("update "); sb.append(tblName); sb.append(" set ");
		while(it.hasNext())
		{
			WorkFlowFieldBind flowFieldBind = it.next();
			String fieldName = flowFieldBind.getFieldName();
			int bindingVar = flowFieldBind.getBindingVar();
			// Binding 6 is skipped here; it names the performer column that assignToAgent,
			// backSuper and toRepeal fill.
			if(bindingVar==6) continue;
			//1:用户ID,2:用户名,3:当前日期时间,4:流转意见,5:当前节点经办人
			
			if(index>0) sb.append(", ");
			sb.append(fieldName);

			sb.append(" = ? ");
			if(bindingVar==1){
				values.add(user.getUserId());		
			}else if(bindingVar==2){
				values.add(user.getUserName());
			}else if(bindingVar==3){
				values.add(new Date());
			}else if(bindingVar==4){
				values.add(wfx.getRemark());
			}else if(bindingVar==5){
				// Binding 5 takes the first entry of the context's assignee list, which toNextNode
				// fills from the computed assignees when the caller gave none.
				values.add(wfx.getAssigner().get(0));
			}
			index++;
		}
		// When only binding 6 entries exist, no statement is run.
		if(index==0) return;
		sb.append(" where "); sb.append(pkField); sb.append(" =? ");
		// The entity id is added last so that it binds to the where-clause placeholder.
		values.add(wfx.getEntityId());
		PreparedStatement pstmt = conn.prepareStatement(sb.toString());
		StatementUtils.setParameterValues(pstmt, values);
		pstmt.executeUpdate();
		pstmt.close();
	}	
	
	/**
	 * 工作表转换
	 * @param conn
	 * @param uuId
	 * @param user
	 * @throws ConnectorException
	 */
	public static void assignToAgent(Connection conn,long uuId,User user,String agent,String remark) throws ConnectorException
	{
		
		try{
			
				// Reads the open task with its instance's business id. If the task is closed or
				// unknown, recordId stays 0 and the localized "try again" message is thrown.
				PreparedStatement pstmt = conn.prepareStatement("select a.record_id,b.entity_id,a.track_id,a.node_id,a.pre_node_id,a.wf_no,a.wf_name from wfl_node_track a inner join wfl_entity b on a.record_id=b.record_id where a.state in(0,1) and a.uu_id=?");
				pstmt.setLong(1, uuId);
				ResultSet rs = pstmt.executeQuery();
				long recordId = 0;
				String entityId = null;
				int trackId = 0;
				int nodeId = 0;
				int preNodeId = 0;
				String wfNo = null;
				String wfName = null;
				
				if(rs.next()){
							recordId = rs.getLong(1);
							entityId = rs.getString(2);
							trackId = rs.getInt(3);
							nodeId = rs.getInt(4);
							preNodeId = rs.getInt(5);
							wfNo = rs.getString(6);
							wfName = rs.getString(7); 
				}
				rs.close();
				pstmt.close();
				String userId  = user.getUserId();
				//发现此时被另一工作人员提交
				ResourceBundle resBundle = Messages.getBundle(user.getLocale());
				// The task may have been submitted by someone else since the list was shown; that
				// case also ends here.
				if(recordId == 0) throw new ConnectorException(resBundle.getString("workflow.noqueueinstancetryagain"));
				
				WorkFlowDefination wfDef = WorkFlowHelper.getWorkFlowDefination(wfNo);
				WorkFlowNode workFlowNode = wfDef.getNode(nodeId);
				
				List<WorkFlowFieldBind> fieldBinds = workFlowNode.getFieldBinds();
				// If the node has a binding 6, the business table's performer column is set to the
				// agent.
				if(fieldBinds!=null && fieldBinds.size()>0)
				{
					Iterator<WorkFlowFieldBind> it =  fieldBinds.iterator();
					String fieldName = null;
					
					while(it.hasNext())
					{
						WorkFlowFieldBind flowFieldBind = it.next();
						int bindingVar = flowFieldBind.getBindingVar();
						if(bindingVar==6){ fieldName = flowFieldBind.getFieldName(); break;}
					}
					if(!StringUtils.isEmpty(fieldName))
					{
						//更新业务表数据
						updateEntityPerformer(conn, wfDef, fieldName, agent,  entityId);
					}
				}

				//更改当前记录
				closeNodeTrack(conn, uuId, remark, 4);

				// The caller's task has just been closed with result 4. A waiting task (state 0)
				// is now inserted for the agent in the same round and node, with source_type 5 and
				// the closed task as source; both assign_to and actor are the agent.
				pstmt = conn.prepareStatement(INSERT_NODE_TRACK_SEQ_SQL);

				pstmt.setLong(1, recordId);
				pstmt.setInt(2, trackId);
				if(preNodeId > 0)
					pstmt.setInt(3, preNodeId);
				else
					pstmt.setNull(3, Types.INTEGER);
				pstmt.setInt(4, nodeId);
				pstmt.setInt(5, 5);
				pstmt.setLong(6, uuId);
				pstmt.setString(7, userId);					
				pstmt.setString(8, agent);
				pstmt.setString(9,agent);
				pstmt.setNull(10, Types.TIMESTAMP);
				pstmt.setNull(11, Types.TIMESTAMP);
				pstmt.setInt(12, 0);
				pstmt.setInt(13, 0);
				pstmt.setString(14, wfNo);
				pstmt.setString(15, wfName);
				pstmt.executeUpdate();
		        pstmt.close();
			
		}catch(SQLException e){
			throw new ConnectorException(e);
		}
		
		return;
	}	
	
	/**
	 * 更新数据表字段
	 * @param conn
	 * @param wfDef
	 * @param fieldName
	 * @param fieldValue
	 * @param entityId
	 * @throws SQLException
	 */
	private static void updateEntityPerformer(Connection conn,WorkFlowDefination wfDef,String fieldName,String fieldValue,String entityId) throws SQLException
	{
		// Sets one column of the business row to the given value. fieldName comes from the node's
		// binding configuration.
		String tblName = wfDef.getTableName();	 
		
		String  pkField = wfDef.getPkColumnName();
		StringBuilder sb = new StringBuilder();
		ArrayList<Object> values = new ArrayList<Object>(5);

		sb.append("update "); sb.append(tblName); sb.append(" set ");
		
		sb.append(fieldName);
		sb.append(" = ? ");

		sb.append(" where "); sb.append(pkField); sb.append(" =? ");
		values.add(fieldValue);
		values.add(entityId);
		PreparedStatement pstmt = conn.prepareStatement(sb.toString());
		StatementUtils.setParameterValues(pstmt, values);
		pstmt.executeUpdate();
		pstmt.close();
	}
	
	
	
	/**
	* 决策结果，返回 1 --正常、打回与撤销权重相等
	 * 2--正常 
	 * 3--上级打回 
	 * 4--撤销 
	 * 5--正常与上级打回权重相等 
	 * 6--正常与撤销权重相等
	 * 7--打回与撤销权重相等 
	 * 
	 * @param normalRate
	 * @param backsuperRate
	 * @param repealRate
	 * @return
	 */
	private static int desionRate(int normalRate, int backsuperRate,
			int repealRate) {
		// A three-way tie is tested first, then a strict leader, then a two-way tie for the lead.
		// Examples with normal, send-back, repeal: 2, 2, 2 gives 1; 3, 1, 1 gives 2; 1, 1, 0 gives
		// 5; 0, 2, 2 gives 7. Every combination matches one branch, so 0 is never returned.
		int result = 0;
		if (normalRate == backsuperRate && normalRate == repealRate)
			result = 1;
		else if (normalRate > backsuperRate && normalRate > repealRate)
			result = 2;
		else if (backsuperRate > normalRate && backsuperRate > repealRate)
			result = 3;
		else if (repealRate > normalRate && repealRate > backsuperRate)
			result = 4;
		else if (normalRate == backsuperRate && normalRate > repealRate)
			result = 5;
		else if (normalRate == repealRate && normalRate > backsuperRate)
			result = 6;
		else if (backsuperRate == repealRate && backsuperRate > normalRate)
			result = 7;
		return result;
	}
	
	
	/**
	 * 关闭一个记录
	 * @param conn
	 * @param uuId
	 * @param remark
	 * @throws ConnectorException
	 */
	private static void closeNodeTrack(Connection conn,long uuId,String remark,int hanleResult) throws ConnectorException
	{
		
		try{
			// Closes one task: state 2, finish time now, the remark and the given handle result.
			// toNextNode passes 1, and assignToAgent and grantTasks pass 4.
			PreparedStatement pstmt = conn.prepareStatement("update wfl_node_track set finish_time = sysdate, remark = ?, state = ?, handle_result =? where uu_id = ?");
			pstmt.setString(1, remark);
			pstmt.setInt(2, 2);
			pstmt.setInt(3, hanleResult);
			pstmt.setLong(4, uuId);
			pstmt.executeUpdate();
			pstmt.close();
		}catch(SQLException e)
		{
			throw new ConnectorException(e);
		}
		
	}	
	
	/**
	 * 上级打回，找到最近一次的一个经办人给他提交
	 * @param wfc
	 * @throws ConnectorException
	 */
	private static void backSuper(WorkFlowContext wfc) throws ConnectorException
	{
		Connection conn = wfc.getConn();
		long uu_id = wfc.getNodeTrackId();
		long record_id = wfc.getRecordId();
		User user = wfc.getCurUser();
		String userId = user.getUserId();
		String remark = wfc.getRemark();
		WorkFlowNode curNode = wfc.getCurNode();
		Class<? extends IEvent> eventClass = curNode.getEventClass();
		String wfNo = wfc.getWfNo();
		
		
		try
		{
					PreparedStatement pstmt = null;
					ResultSet rs = null;
					
					int preNodeId =0;
					int prePreNodeId = 0;
					int preTrackId =0;
					
					// Finds the task that handed the work to this node: a forwarded (result 1)
					// task on the node stored as this task's pre_node_id, newest round first. Its
					// node is the target, its own pre_node_id becomes the new tasks' previous
					// node, and its round selects whose work comes back.
					pstmt = conn.prepareStatement("select a.pre_node_id,a.node_id, a.track_id from wfl_node_track a inner join wfl_node_track b on a.record_id = b.record_id and b.pre_node_id = a.node_id where b.uu_id = ? and a.handle_result = 1 order by a.track_id desc");
					pstmt.setLong(1, uu_id);
					rs = pstmt.executeQuery();					
					
					if(rs.next())
					{
						prePreNodeId = rs.getInt(1);
						preNodeId = rs.getInt(2);
						preTrackId =  rs.getInt(3);						
					}
					rs.close();
					pstmt.close();
					
					//获取前节点对象
					WorkFlowDefination wfDef = wfc.getWorkFlowDefination();
					WorkFlowNode preWorkFlowNode = wfDef.getNode(preNodeId);
					wfc.setNextNode(preWorkFlowNode);
					int prev_node_type =preWorkFlowNode.getNodeType();
					boolean isSendMail = preWorkFlowNode.isSendMail();				
					
					// Everyone who acted on that node in that round is collected, so each of them
					// gets a new task.
					pstmt = conn.prepareStatement("select a.actor from wfl_node_track a where a.record_id =? and a.node_id=? and a.track_id=?");						
					pstmt.setLong(1, record_id);
					pstmt.setInt(2, preNodeId);
					pstmt.setInt(3, preTrackId);
					rs = pstmt.executeQuery();
					List<String> assigners = new ArrayList<String>();				
					
					while(rs.next())
					{
						assigners.add(rs.getString(1));
					}
					rs.close();
					pstmt.close();
					String statusValue   =    null;
					// Type 1 target nodes get status RETURN; any other node type gets AUDIT.
					if(prev_node_type == 1)
						statusValue = updateEntityStatus(conn, wfDef,wfc.getEntityId(), preNodeId,"RETURN");
					else
						statusValue = updateEntityStatus(conn, wfDef,wfc.getEntityId(), preNodeId,"AUDIT");
					

					//执行curNodeObj的事件回退事件
					if(eventClass!=null)
					{
						// The current node's rollback event sees the target's state value and
						// result 7. An exception it throws stops the send-back before any task
						// changes.
						try {
							IEvent ievent = (IEvent)eventClass.newInstance();
							wfc.setBizResult(statusValue);
							wfc.setHandleResult(7);
							ievent.rollback(wfc);
						} catch(Exception e)
						{
							Throwable throwable = null;
							if(e instanceof InvocationTargetException){
								InvocationTargetException ie = (InvocationTargetException)e;
								throwable = ie.getTargetException();
							}else
								throwable = e;
							throw new ConnectorException(throwable);
						}
					}					
					
					//更新当前处理正在处理的记录
					updateCurrentRec(conn, uu_id, 2, 7, remark);
					// The caller's task has been closed as result 7. The round's other open tasks
					// are now deleted, whatever the submit mode.
					finishOtherNodeTrack(conn, record_id, wfc.getTrackId(), uu_id);
					//更新当前的工作流的顶点
					pstmt = conn.prepareStatement("update wfl_entity set node_id = ? where record_id = ?");		
					// Only node_id changes on the instance row; its state stays as it was.
					pstmt.setInt(1, preNodeId);
					pstmt.setLong(2, record_id);
					pstmt.executeUpdate();
					pstmt.close();
					
					//准备给下一节点的经办人赋值
					Map<String, WorkFlowAgent> agentMap = WorkFlowHelper.getWorkflowUserAgent(wfNo);					
					// Type 0 makes getNextAssigners use the collected actors, each with agent
					// settings applied.
					List<AssignerInfo> nextAssigners = getNextAssigners(conn, record_id, preWorkFlowNode.getHandlers(), assigners,agentMap,preNodeId,0);
					if(nextAssigners.size()==0){ throw new ConnectorException("Workflow No:"+wfNo+",instanceId:"+uu_id+" has no assigner.");}
					
					//如果前节点配置了经办人字段绑定则更新业务表
					WorkFlowNode workFlowNode = wfDef.getNode(preNodeId);
					List<WorkFlowFieldBind> fieldBinds = workFlowNode.getFieldBinds();
					// A performer binding (6) on the target node is set to the first new assignee.
					if(fieldBinds!=null && fieldBinds.size()>0)
					{
						Iterator<WorkFlowFieldBind> it =  fieldBinds.iterator();
						String fieldName = null;
						
						while(it.hasNext())
						{
							WorkFlowFieldBind flowFieldBind = it.next();
							int bindingVar = flowFieldBind.getBindingVar();
							if(bindingVar==6){ fieldName = flowFieldBind.getFieldName(); break;}
						}
						if(!StringUtils.isEmpty(fieldName))
						{
							//更新业务表数据
							updateEntityPerformer(conn, wfDef, fieldName, nextAssigners.get(0).assigner,  wfc.getEntityId());
						}
					}					
					
					//增加经办人
					addNodeTracks(conn,wfNo,wfDef.getWorkflowName(),record_id, nextAssigners, userId, uu_id, prePreNodeId, preNodeId,isSendMail,wfc.getTopic());					
		}
				catch(SQLException e){			
					throw new ConnectorException(e);			
		}									
	}	
	
	/**
	 * 回到开始从新做
	 * @param wfc
	 * @throws ConnectorException
	 */
	private static void toRepeal(WorkFlowContext wfc) throws ConnectorException
	{
				Connection conn = wfc.getConn();
				long record_id = wfc.getRecordId();
				long uu_id = wfc.getNodeTrackId();
				String wfNo = wfc.getWfNo();
				User user = wfc.getCurUser();
				
				String userId = user.getUserId();
				String remark = wfc.getRemark();
				String entity_id = wfc.getEntityId();
				WorkFlowNode curNode = wfc.getCurNode();
				Class<? extends IEvent> eventClass = curNode.getEventClass();
				String create_id = wfc.getCreateId();

				try
				{
							//找到开始节点
							WorkFlowDefination wfDef = wfc.getWorkFlowDefination();
							// The target is always the start node, and the business status becomes
							// RETURN.
							WorkFlowNode startNode = wfDef.getNode(wfDef.getStartNodeId());
							wfc.setNextNode(startNode);
							
							int start_node_id  =  startNode.getNodeId();
							String statusValue = updateEntityStatus(conn, wfDef, entity_id, start_node_id,"RETURN");
							
							//执行curNodeObj的事件回退事件
							if(eventClass!=null)
							{
								// The rollback event sees the start node's state value and result
								// 3, and an exception it throws stops the repeal before any task
								// changes.
								try {
									IEvent ievent = (IEvent)eventClass.newInstance();
									wfc.setBizResult(statusValue);
									wfc.setHandleResult(3);
									ievent.rollback(wfc);
								} catch(Exception e)
								{
									Throwable throwable = null;
									if(e instanceof InvocationTargetException){
										InvocationTargetException ie = (InvocationTargetException)e;
										throwable = ie.getTargetException();
									}else
										throwable = e;
									throw new ConnectorException(throwable);
								}
							}						
							
							//更新当前处理正在处理的记录
							updateCurrentRec(conn, uu_id, 2, 3, remark);
							// The caller's task has been closed as result 3. The round's other
							// open tasks are now deleted.
							finishOtherNodeTrack(conn, record_id, wfc.getTrackId(),  uu_id);

							//更新当前的工作流的顶点							
							PreparedStatement pstmt = conn.prepareStatement("update wfl_entity set node_id = ? where record_id = ?");		
							// Only the node changes on the instance row.
							pstmt.setLong(1, start_node_id);
							pstmt.setLong(2, record_id);
							pstmt.executeUpdate();
							pstmt.close();
							
							//准备给下一节点的经办人赋值(回到开始制单人)
							List<String> customAssigners = wfc.getAssigner();
							// The context's list is emptied and refilled with the instance
							// creator, so the creator alone gets the new task. Type 2 makes
							// getNextAssigners use that list with agent settings.
							if(customAssigners==null) customAssigners = new ArrayList<String>(1);
							customAssigners.clear();
							customAssigners.add(create_id);
							Map<String, WorkFlowAgent> agentMap = WorkFlowHelper.getWorkflowUserAgent(wfNo);
							List<AssignerInfo> nextAssigners = getNextAssigners(conn, record_id, startNode.getHandlers(), customAssigners,agentMap,start_node_id,2);
							// The new task gets a null pre_node_id, because 0 is passed as its
							// previous node.
							if(nextAssigners.size()==0){ throw new ConnectorException("Workflow No:"+wfNo+",instanceId:"+uu_id+" has no assigner.");}
							
							List<WorkFlowFieldBind> fieldBinds = startNode.getFieldBinds();
							if(fieldBinds!=null && fieldBinds.size()>0)
							{
								Iterator<WorkFlowFieldBind> it =  fieldBinds.iterator();
								String fieldName = null;
								
								while(it.hasNext())
								{
									WorkFlowFieldBind flowFieldBind = it.next();
									int bindingVar = flowFieldBind.getBindingVar();
									if(bindingVar==6){ fieldName = flowFieldBind.getFieldName(); break;}
								}
								if(!StringUtils.isEmpty(fieldName))
								{
									//更新业务表数据
									updateEntityPerformer(conn, wfDef, fieldName, nextAssigners.get(0).assigner,  wfc.getEntityId());
								}
							}							
							
							//增加经办人
							addNodeTracks(conn,wfNo,wfDef.getWorkflowName(),record_id, nextAssigners, userId, wfc.getNodeTrackId(), 0, start_node_id,startNode.isSendMail(),wfc.getTopic());					
				}
							catch(SQLException e){			
								throw new ConnectorException(e);			
						}									
	}	
	
	
	/**
	 * 接收任务
	 * @param conn
	 * @param uuId
	 * @throws ConnectorException
	 */
	public static void recvTask(Connection conn,long uuId) throws ConnectorException
	{
		try
		{
	        // Requires exactly one open row for the id. Otherwise the "try again" message is given
	        // in the context user's locale, or in the default locale when no user is set.
	        PreparedStatement pstmt = conn.prepareStatement("select count(*) from wfl_node_track where (state = 0 or state = 1) and uu_id = ?");
	        pstmt.setLong(1, uuId);
	        ResultSet rs = pstmt.executeQuery();
	        int count = 0;
	        if(rs.next()){
	        	count =rs.getInt(1);
	        }
	        rs.close();
	        pstmt.close();
	        if(count!=1){
	        	User user = UserContextHolder.getUser();
	        	ResourceBundle resBundle = Messages.getBundle((user==null?Locale.getDefault():user.getLocale()));
	        	throw new ConnectorException(resBundle.getString("workflow.noqueueinstancetryagain"));
	        }
	        // Marks the task received: state 1 and receive time now. A task already in state 1
	        // also passes the check and has its receive time overwritten.
	        pstmt = conn.prepareStatement("update wfl_node_track set receive_time = sysdate, state = ? where uu_id = ?");
	        pstmt.setInt(1, 1);
			pstmt.setLong(2, uuId);
	        pstmt.executeUpdate();
	        pstmt.close();
        
		}catch(SQLException e){
			throw new ConnectorException(e);
		}
		return;
	}
	
	/**
	 * 取得前1节点经办人(如果是系统发来的，也将其返回)
	 * @param conn
	 * @param uuId
	 * @return
	 * @throws ConnectorException
	 */
	public static LabelValue getPreNodeActor(Connection conn,long uuId) throws ConnectorException
	{
		LabelValue lv = null;
		try
		{
			// Returns the actor of the task named as this task's source_id, with that user's name
			// from ws_user. Returns null when no such source row exists.
			PreparedStatement pstmt = conn.prepareStatement("select a.actor, " +
					"(select c.user_name from ws_user c where a.actor = c.user_id) name from wfl_node_track a " +
					"where exists ( select * from wfl_node_track b where b.source_id=a.uu_id and b.uu_id = ? )");
			pstmt.setLong(1, uuId);
			ResultSet rs = pstmt.executeQuery();
			if(rs.next()) { 
				lv = new LabelValue();
				lv.setValue(rs.getString(1));
				lv.setLabel(rs.getString(2));
			}
			rs.close();
			pstmt.close();
		}catch(SQLException e)
		{
			throw new ConnectorException(e);
		}	
		return lv;
	}
	
	/**
	 * 增加会签人
	 * @param conn
	 * @param uuId
	 * @param cosigners
	 * @param ownId
	 * @throws ConnectorException
	 */
	public static void addCoSigners(Connection conn,long uuId,List<String> cosigners,String ownId) throws ConnectorException
	{
		
		try{
			
				// Reads the open task. If it is closed or unknown, the "current task finished"
				// message is thrown in the context user's locale.
				PreparedStatement pstmt = conn.prepareStatement("select a.record_id,a.track_id,a.node_id,a.pre_node_id,a.wf_no,a.wf_name from wfl_node_track a where a.state in(0,1) and a.uu_id=?");
				pstmt.setLong(1, uuId);
				ResultSet rs = pstmt.executeQuery();
				long recordId = 0;
				int trackId = 0;
				int nodeId = 0;
				int preNodeId = 0;
				String wfNo = null;
				String wfName = null;
				
				if(rs.next()){
							recordId = rs.getLong(1);						
							trackId = rs.getInt(2);
							nodeId = rs.getInt(3);
							preNodeId = rs.getInt(4);
							wfNo = rs.getString(5);
							wfName = rs.getString(6);
				}
				rs.close();
				pstmt.close();
				//发现此时被另一工作人员提交
				if(recordId == 0) {
					User user = UserContextHolder.getUser();
					ResourceBundle resBundle = Messages.getBundle((user==null? Locale.getDefault():user.getLocale()));
					throw new ConnectorException(resBundle.getString("workflow.notmarkcurenttaskfinished"));
				}
										
				pstmt = conn.prepareStatement(INSERT_NODE_TRACK_SQL);

				// Each cosigner gets an already received task (state 1) on the same node and
				// round, with source_type 2 and the caller's task as source. The new tasks count
				// as open in the checks made by forward, backward and repeal.
				Iterator<String> it = cosigners.iterator();
				while(it.hasNext())
				{
					String assigner = it.next();
					long newuuId = 0;		
					//取得uuid
					PreparedStatement ps = conn.prepareStatement(GET_NDTRK_SEQ_SQL);
					rs = ps.executeQuery();
					rs.next();
					newuuId =rs.getLong(1);  
					rs.close();
					ps.close();
					
					pstmt.setLong(1, newuuId);
					pstmt.setLong(2, recordId);
					pstmt.setInt(3, trackId);
					if(preNodeId > 0)
						pstmt.setInt(4, preNodeId);
					else
						pstmt.setNull(4, Types.INTEGER);
					pstmt.setInt(5, nodeId);
					pstmt.setInt(6, 2);
					pstmt.setLong(7, uuId);
					pstmt.setString(8, ownId);					
					pstmt.setString(9, assigner);
					pstmt.setString(10,assigner);
					pstmt.setTimestamp(11, new Timestamp((new Date().getTime())));
					pstmt.setNull(12, Types.TIMESTAMP);
					pstmt.setInt(13, 1);
					pstmt.setInt(14, 0);
					pstmt.setString(15, wfNo);
					pstmt.setString(16, wfName);
					pstmt.addBatch();
				}
				pstmt.executeBatch();
		        pstmt.close();
			
		}catch(SQLException e){
			throw new ConnectorException(e);
		}
		
		return;
	}
	
	/**
	 * 取撤消类型
	 * @param conn
	 * @param uuId
	 * @param userId
	 * @return
	 * @throws ConnectorException
	 */
	public static int undoType(Connection conn,long uuId,String userId) throws ConnectorException
	{
		int type = 0;
		
		try{
				// Reads the instance state and the task's own handle result. An unknown id, or an
				// open task with result 0, matches no branch and returns 0.
				PreparedStatement pstmt = conn.prepareStatement("select b.state entity_state, a.handle_result,a.record_id,a.track_id from wfl_node_track a, wfl_entity b where a.record_id = b.record_id and a.uu_id = ?");
				pstmt.setLong(1, uuId);
				ResultSet rs = pstmt.executeQuery();
				int entitySate = 0;
				int handle_result = 0;
				int trackId = 0;
				long recordId = 0;
				if(rs.next())
				{
					entitySate = rs.getInt(1);
					handle_result=rs.getInt(2);
					recordId = rs.getLong(3);
					trackId = rs.getInt(4);
				}
				rs.close();
				pstmt.close();
			
				// Result 3 (closed as repeal). With instance state 3: 3 when the task's round is
				// exactly one below the newest, 9 otherwise. With any other instance state, the
				// branch below applies.
				if(handle_result == 3)
				{ 
					//此状态下退回到开始状态或者只退了一步，返回统一退回
					if(entitySate == 3)
					{
						// For example, a task in round 4 with newest round 5 gives 3.
						pstmt = conn.prepareStatement(GET_CURRENT_MAX_TRACK_SQL);
						pstmt.setLong(1, recordId);
						rs = pstmt.executeQuery();
						int maxTrack = 0;
						if(rs.next()){maxTrack =rs.getInt(1);}
						rs.close();
						pstmt.close();
						//退回一步
						if(trackId+1 == maxTrack)
						{
							return 3;
						}
						else //已退回到开始
							return 9;
						
					}
					// Repeal with any other instance state: 8 while the task is still in the
					// newest round, 10 otherwise.
					pstmt = conn.prepareStatement(GET_CURRENT_MAX_TRACK_SQL);
					pstmt.setLong(1, recordId);
					rs = pstmt.executeQuery();
					int maxTrack = 0;
					if(rs.next()){maxTrack =rs.getInt(1);}
					rs.close();
					pstmt.close();
					if(trackId == maxTrack)
					{
						return 8;
					}
					else
					{
						return 10;
					}
				}else if(handle_result == 4)
				{	
					// Result 4 (handed to an agent): 4 while the row sourced from this task is
					// still waiting (state 0), 5 otherwise, including when no such row exists.
					pstmt = conn.prepareStatement("select a.state from wfl_node_track a where a.source_id=?");
					pstmt.setLong(1, uuId);
					rs = pstmt.executeQuery();
					int trackState = -1;
					if(rs.next()){trackState = rs.getInt(1);}
					rs.close();
					pstmt.close();
					if(trackState==0)
					{
						return 4;
					}
					else
					{
						return 5;					
					}
				}else if(handle_result == 1 || handle_result == 7)
				{
					// Results 1 and 7: 11 when no later round exists. Otherwise 6 if the next
					// round still has a waiting task, 7 if not. For example, round 4 with newest
					// round 5 and a waiting task in round 5 gives 6.
					pstmt = conn.prepareStatement(GET_CURRENT_MAX_TRACK_SQL);
					pstmt.setLong(1, recordId);
					rs = pstmt.executeQuery();
					int maxTrack = 0;
					if(rs.next()){maxTrack =rs.getInt(1);}
					rs.close();
					pstmt.close();					
					if(maxTrack == trackId)
					{
						return 11;
					}else
					{
						//检查是不是到了下一个track
								pstmt = conn.prepareStatement("select a.uu_id from wfl_node_track a where a.record_id=? and a.track_id = ? and a.state=0");
								pstmt.setLong(1, recordId);
								pstmt.setInt(2, trackId+1);
								rs = pstmt.executeQuery();
								boolean flag = false;
								if(rs.next()){ flag =true;}
								rs.close();
								pstmt.close();
						if(flag)
						{	
							return 6;		
						}else{
							return 7;						
						}
						}
				}else if(handle_result==2){
					// Result 2 uses the same source_id test as result 4 and gives 12 or 13.
					pstmt = conn.prepareStatement("select a.state from wfl_node_track a where a.source_id=?");
					pstmt.setLong(1, uuId);
					rs = pstmt.executeQuery();
					int trackState = -1;
					if(rs.next()){trackState = rs.getInt(1);}
					rs.close();
					pstmt.close();
					if(trackState==0)
					{
						return 12;
					}
					else
					{
						return 13;					
					}
				}
			
		}catch(SQLException e){
			throw new ConnectorException(e);
		}				
		return type;
	}
	
	/**
	 * 撤消处理
	 * @param conn
	 * @param uuId
	 * @param userId
	 * @throws ConnectorException
	 */
	public static void undoWorkTrack(Connection conn,long uuId,String userId) throws ConnectorException
	{
		try{
			//获取record_id
			PreparedStatement pstmt = conn.prepareStatement(
					"select a.record_id, a.track_id, a.node_id, b.wf_no, b.entity_id,'N' if_archive from wfl_node_track a inner join wfl_entity b on a.record_id = b.record_id where a.uu_id = ? "+
					"union all select a.record_id, a.track_id, a.node_id, b.wf_no, b.entity_id,'Y' if_archive from wfl_track_his a inner join wfl_entity_his b on a.record_id = b.record_id where a.uu_id = ?");
			// Looks the task up in both the live and the history tables, and marks which one
			// matched.
			pstmt.setLong(1, uuId);
			pstmt.setLong(2,uuId);
			ResultSet rs = pstmt.executeQuery();
			long recordId=0;
			int trackId = 0;
			int nodeId = 0;
			String wfNo = null;
			String entityId = null;
			String ifArchive =null;
			if(rs.next())
			{
				recordId = rs.getLong(1);
				trackId= rs.getInt(2);
				nodeId = rs.getInt(3);
				wfNo = rs.getString(4);
				entityId = rs.getString(5);
				ifArchive = rs.getString(6);
			}
			rs.close();
			pstmt.close();
			// An archived instance is restored first, so that undoType and the updates below find
			// live rows.
			if("Y".equals(ifArchive))
			{	
				unArchiveWorkflow(conn,recordId);
			}	
			
			//获取撤消类型
			int undoType = undoType(conn,uuId,userId);
			WorkFlowDefination wfDef = WorkFlowHelper.getWorkFlowDefination(wfNo);
			// The node type of the task's own node; type 1 resets the business status to OPEN.
			int nodeType = wfDef.getNode(nodeId).getNodeType();
			//到了下一节点还未处理，删除两方信息
			if(undoType == 4)
			{
				//删除对方的订单信息
				pstmt = conn.prepareStatement("delete from wfl_node_track where source_id = ?");
				// Deletes the follow-up rows sourced from this task, then reopens it with state 1
				// and result 0, and with finish time and remark cleared.
				pstmt.setLong(1, uuId);
				pstmt.executeUpdate();
				pstmt.close();
				
				//更新当前为可做状态
				pstmt = conn.prepareStatement("update wfl_node_track set state = ?, handle_result = ?,finish_time=?,remark  = ? where uu_id = ?");
				pstmt.setInt(1, 1);
				pstmt.setInt(2, 0);
				pstmt.setNull(3, Types.TIMESTAMP);
				pstmt.setNull(4, Types.VARCHAR);
				pstmt.setLong(5, uuId);
				pstmt.executeUpdate();	
				pstmt.close();
				
				// The instance goes back to state 1 with no end data; its node_id is left as
				// stored.
				pstmt = conn.prepareStatement("update wfl_entity set state = ?, end_id = ?, end_time = ? where record_id = ?");
				pstmt.setInt(1, 1);
				pstmt.setNull(2, Types.VARCHAR);
				pstmt.setNull(3, Types.TIMESTAMP);
				pstmt.setLong(4, recordId);
				pstmt.executeUpdate();
				pstmt.close();		
				//如果是开始节点那还需要更新bo的状态
				if(nodeType==1)
				updateEntityStatus(conn, wfDef,entityId, nodeId,"OPEN");
			}else
			//到了下一节点已处理，删除一方信息
			if(undoType == 3 || undoType == 6 )
			{
				// Deletes every task of the round after this task's round.
				pstmt = conn.prepareStatement("delete from wfl_node_track where record_id = ? and track_id=?");
				pstmt.setLong(1, recordId);
				pstmt.setInt(2, trackId+1);
				pstmt.executeUpdate();
				pstmt.close();	
				
				pstmt = conn.prepareStatement("update wfl_node_track set state = ?, handle_result = ?,finish_time=?,remark  = ? where uu_id = ?");
				pstmt.setInt(1, 1);
				pstmt.setInt(2, 0);
				pstmt.setNull(3, Types.TIMESTAMP);
				pstmt.setNull(4, Types.VARCHAR);
				pstmt.setLong(5, uuId);
				pstmt.executeUpdate();	
				pstmt.close();
				
				// In this task's round, rows with result 5 go back to waiting (state 0) and rows
				// with result 6 go back to state 1, both with result 0. The batch runs the same
				// statement twice.
				pstmt = conn.prepareStatement("update wfl_node_track set state = ?, handle_result = ?,finish_time=?,remark = ? where record_id = ? and track_id = ? and handle_result = ?");
				pstmt.setInt(1, 0);
				pstmt.setInt(2, 0);
				pstmt.setNull(3, Types.TIMESTAMP);
				pstmt.setNull(4, Types.VARCHAR);
				pstmt.setLong(5, recordId);
				pstmt.setInt(6, trackId);	
				pstmt.setInt(7, 5);
				pstmt.addBatch();
				
				pstmt.setInt(1, 1);
				pstmt.setInt(2, 0);
				pstmt.setNull(3, Types.TIMESTAMP);
				pstmt.setNull(4, Types.VARCHAR);
				pstmt.setLong(5, recordId);
				pstmt.setInt(6, trackId);	
				pstmt.setInt(7, 6);
				pstmt.addBatch();
				
				pstmt.executeBatch();
				pstmt.close();	
				
				// The instance returns to this task's node with state 1 and no end data.
				pstmt = conn.prepareStatement(UPDATE_ENTITY_NODE_TIME_SQL);
				pstmt.setInt(1, nodeId);
				pstmt.setInt(2, 1);
				pstmt.setNull(3, Types.VARCHAR);
				pstmt.setNull(4, Types.TIMESTAMP);
				pstmt.setLong(5, recordId);
				pstmt.executeUpdate();
				pstmt.close();
				
				// Type 1 nodes get OPEN on the business table; every other node type gets AUDIT.
				String wf_status  = null;
				if(nodeType == 1) wf_status = "OPEN";
				else wf_status = "AUDIT";
				updateEntityStatus(conn, wfDef,entityId,nodeId, wf_status);
			}else if(undoType == 8 || undoType == 11)
			{
				//更改当前节点信息
				pstmt = conn.prepareStatement("update wfl_node_track set state = ?, handle_result = ?,finish_time=?,remark  = ? where uu_id = ?");
				pstmt.setInt(1, 1);
				pstmt.setInt(2, 0);
				pstmt.setNull(3, Types.TIMESTAMP);
				pstmt.setNull(4, Types.VARCHAR);
				pstmt.setLong(5, uuId);
				pstmt.executeUpdate();	
				pstmt.close();
				
				//更新实体
				pstmt = conn.prepareStatement(UPDATE_ENTITY_NODE_TIME_SQL);
				pstmt.setInt(1, nodeId);
				pstmt.setInt(2, 1);
				pstmt.setNull(3, Types.VARCHAR);
				pstmt.setNull(4, Types.TIMESTAMP);
				pstmt.setLong(5, recordId);
				pstmt.executeUpdate();
				pstmt.close();		
				
				String wf_status  = null;
				if(nodeType == 1) wf_status = "OPEN";
				else wf_status = "AUDIT";
				updateEntityStatus(conn, wfDef,entityId,nodeId,wf_status);
			}else if(undoType == 13)
			{
				// Type 13 deletes the follow-up rows and reopens the task but leaves the instance
				// row as it is.
				pstmt = conn.prepareStatement("delete from wfl_node_track where source_id = ?");
				pstmt.setLong(1, uuId);
				pstmt.executeUpdate();
				pstmt.close();
				
				//更新当前为可做状态
				pstmt = conn.prepareStatement("update wfl_node_track set state = ?, handle_result = ?,finish_time=?,remark  = ? where uu_id = ?");
				pstmt.setInt(1, 1);
				pstmt.setInt(2, 0);
				pstmt.setNull(3, Types.TIMESTAMP);
				pstmt.setNull(4, Types.VARCHAR);
				pstmt.setLong(5, uuId);
				pstmt.executeUpdate();	
				pstmt.close();
				//如果是开始节点那还需要更新bo的状态
				if(nodeType==1)
					updateEntityStatus(conn, wfDef,entityId, nodeId,"OPEN");
			}
			
		}catch(SQLException e){
			throw new ConnectorException(e);
		}
		return;
	}
	
	/**
	 * 关闭除本记录之外的所有处理记录
	 * @param conn
	 * @param record_id
	 * @param track_id
	 * @param uu_id
	 * @throws SQLException
	 */
	private static void finishOtherNodeTrack(Connection conn,long record_id,int track_id,long uu_id) throws SQLException
	{
		// Deletes the round's other open tasks rather than closing them, so they are not kept as
		// closed rows; tasks already closed stay.
		PreparedStatement pstmt = conn.prepareStatement("delete from wfl_node_track where record_id = ? and track_id = ? and uu_id <> ? and state in (0,1)");
		pstmt.setLong(1, record_id);
		pstmt.setInt(2, track_id);
		pstmt.setLong(3, uu_id);
		pstmt.executeUpdate();	
		pstmt.close();	
	}
	
	/**
	 * 更新当前处理记录
	 * @param conn
	 * @param uu_id
	 * @param state
	 * @param handle_result
	 * @param remark
	 * @throws SQLException
	 */
	private static void updateCurrentRec(Connection conn,long uu_id,int state,int handle_result,String remark) throws SQLException
	{
		// Unlike closeNodeTrack, the state is a parameter. forward's tie cases pass state 1 and
		// result 0, which keeps the task open even though finish_time is set.
		PreparedStatement pstmt = conn.prepareStatement("update wfl_node_track set finish_time = sysdate,"+
				"state = ?,handle_result = ?,remark = ? where uu_id = ?");
			pstmt.setInt(1, state);
			pstmt.setInt(2, handle_result);
			pstmt.setString(3, remark);
			pstmt.setLong(4, uu_id);					
			pstmt.executeUpdate();
			pstmt.close();
	}
	
	/**
	 * 获取节点路径下经办人
	 * @param conn
	 * @param wfNo
	 * @param nodeSeq
	 * @param entityId
	 * @return
	 * @throws ConnectorException
	 */
	public static NodeActorInfo getTrackActorByNodeSeq(Connection conn,String wfNo,int nodeSeq,String entityId) throws ConnectorException
	{
		NodeActorInfo nodeActorInfo = null;
		try
		{
			//获取被分配帐号
				PreparedStatement pstmt = conn.prepareStatement(
				"select a.handle_result,a.actor, "+ 
				"(select d.user_name from Ws_User d where a.actor = d.user_id and d.user_type = 0) user_name,"+
				" a.finish_time,a.remark from wfl_node_track a where exists (select * from wfl_entity b where a.record_id = b.record_id and "+
				"exists(select * from wfl_def_ver k where k.wf_no=b.wf_no and k.wf_genno = ?) and b.entity_id = ?)"+
				" and exists (select * from wfl_node c where a.node_id = c.node_id and c.node_seq = ?) and a.state = 2 order by a.track_id desc");
				// Only the newest closed task on the step with this node_seq is looked at, under
				// any version of the generic number. If it is not result 1 the method returns
				// null, even when an older round was forwarded. The name is null unless the actor
				// is a user of type 0.
				pstmt.setString(1, wfNo);
				pstmt.setString(2, entityId);
				pstmt.setInt(3, nodeSeq);				
				
				ResultSet rs = pstmt.executeQuery();
				// Null when no closed task exists on the step.
				if(rs.next())
				{
					int handle_result = rs.getInt(1);
					if(handle_result ==1)//check此处为正常才可以显示
					{
						nodeActorInfo = new NodeActorInfo();
						nodeActorInfo.setActorId(rs.getString(2));
						nodeActorInfo.setActorName(rs.getString(3));
						nodeActorInfo.setActTime(
								rs.getTimestamp(4));
						nodeActorInfo.setRemark(rs.getString(5));
					}
				}
				rs.close();
				pstmt.close();
			
		}catch(SQLException e){
			throw new ConnectorException(e);
		}
		return nodeActorInfo;
	}
	
	/**
	 * 获取节点路径下经办人信息
	 * @param conn
	 * @param wfNo
	 * @param nodeNo
	 * @param entityId
	 * @return
	 * @throws ConnectorException
	 */
	public static TripleValues getTrackActorByNode(Connection conn,String wfNo,String nodeNo,String entityId) throws ConnectorException
	{
		TripleValues tvs = null;
		try
		{
			//获取被分配帐号
				PreparedStatement pstmt = conn.prepareStatement(
				"select a.handle_result,a.actor, "+ 
				"(select d.user_name from Ws_User d where a.actor = d.user_id and d.user_type = 0) user_name,"+
				" to_char(a.finish_time,'yyyy-MM-dd HH24:mi:ss') finish_time from wfl_node_track a where exists (select * from wfl_entity b where a.record_id = b.record_id and "+
				"exists(select * from wfl_def_ver k where k.wf_no=b.wf_no and k.wf_genno = ?) and b.entity_id = ?)"+
				" and exists (select * from wfl_node c where a.node_id = c.node_id "+
				"and c.node_no = ?) and a.state = 2 order by a.track_id desc");
				// Same rule, selected by node_no. It returns actor id, name and finish time,
				// formatted by the database as yyyy-MM-dd HH24:mi:ss.
				pstmt.setString(1, wfNo);
				pstmt.setString(2, entityId);
				pstmt.setString(3, nodeNo);				
				ResultSet rs = pstmt.executeQuery();
				if(rs.next())
				{
					int handle_result = rs.getInt(1);
					if(handle_result ==1)//check此处为正常才可以显示
					{
						tvs = new TripleValues(rs.getString(2),rs.getString(3),rs.getString(4));
					}
				}
				rs.close();
				pstmt.close();
			
		}catch(SQLException e){
			throw new ConnectorException(e);
		}
		return tvs;
	}
	
	/**
	 * 获取流程实例ID
	 * @param conn
	 * @param wfNo
	 * @param bizId
	 * @return
	 * @throws ConnectorException
	 */
	public static long getWorkflowInstanceId(Connection conn,String wfNo,String bizId) throws ConnectorException
	{
		long recordId = 0l;
		try
		{
			// Returns the first live instance id, or 0. Archived instances are no longer in
			// wfl_entity, so they also give 0.
			PreparedStatement pstmt = conn.prepareStatement("select a.record_id from wfl_entity a where entity_id = ? and wf_no = ?");
			pstmt.setString(1, bizId);
			pstmt.setString(2, wfNo);
			ResultSet rs = pstmt.executeQuery();
			if(rs.next()){
				recordId = rs.getLong(1);
			}
			rs.close();
			pstmt.close();
		}catch(SQLException e)
		{
			throw new ConnectorException(e);
		}
		return recordId;
	}
	
	/**
	 * 终止流程
	 * @param conn
	 * @param wfGenNo
	 * @param bizId
	 * @param userId 终止人员
	 * @return
	 * @throws ConnectorException
	 */
	public static boolean terminateWorkFlow(Connection conn,String wfGenNo,String bizId,String userId,String remark) throws ConnectorException
	{
		boolean flag = false;
		//获取wfNo
		LabelValue wfInfo  = WorkFlowHelper.getIntervalWfNo(wfGenNo);
		// The generic number is resolved to the concrete wf_no, the key of the instance lookup.
		String wfNo = wfInfo.getValue();
		try
		{
			//获取流程id
			long recordId = getWorkflowInstanceId(conn, wfNo, bizId);
			// 0 means no live instance, and false is returned without changes.
			if(recordId>0){
				//终止流程
				PreparedStatement pstmt = conn.prepareStatement("update wfl_node_track set finish_time = sysdate, remark = ?, state = ?, handle_result =? where record_id = ?");
				// Every task of the instance, open or closed, gets state 5, result 6, the remark
				// and finish time now. The instance is then archived at the definition's end node.
				pstmt.setString(1, remark);
				pstmt.setInt(2, 5);//state
				pstmt.setInt(3, 6);//closetype
				pstmt.setLong(4, recordId);
				pstmt.executeUpdate();
				pstmt.close();
				//存档，状态为废弃
				WorkFlowDefination wfdef = WorkFlowHelper.getWorkFlowDefination(wfNo);
				archiveWorkflow(conn,recordId,wfdef.getEndNodeId(),userId);
				flag = true;
			}
		}catch(Exception e)
		{
			// Any exception, including a ConnectorException from archiving, is wrapped once more
			// in ConnectorException.
			throw new ConnectorException(e);
		}		
		return flag;
	}
	
	
	/**
	 * 授权
	 * @param conn
	 * @param userId
	 * @param agentId
	 * @throws ConnectorException
	 */
	public static void grantTasks(Connection conn,String userId,String agentId) throws ConnectorException
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try	
		{
				//取出待办事项(改为代办事项
				pstmt = conn.prepareStatement("select uu_id, record_id, track_id, node_id,pre_node_id,a.wf_no,a.wf_name from wfl_node_track a where a.actor = ? and a.state in (0, 1)");
				// Every open task of the user is closed as handed over (result 4, with the
				// localized text as remark). A waiting copy for the agent is batched in the same
				// round and node, with source_type 5 and the closed task as source.
				pstmt.setString(1, userId);
				rs = pstmt.executeQuery();
				
				//重新分配
				PreparedStatement ps = conn.prepareStatement(INSERT_NODE_TRACK_SEQ_SQL);
				// The remark's locale comes from the user in context, or is the default locale.
				User user = UserContextHolder.getUser();
				ResourceBundle resBundle = Messages.getBundle((user==null? Locale.getDefault():user.getLocale()));
				String title = resBundle.getString("workflow.toagentdo");
				while(rs.next())
				{
					long uuid = rs.getLong(1);
					long recordId  = rs.getLong(2);
					int trackId = rs.getInt(3);
					int nodeId = rs.getInt(4);
					int preNodeId = rs.getInt(5);
					String wfNo = rs.getString(6);
					String wfName = rs.getString(7);
					// Each task is closed while the result set is still open; the agent rows are
					// inserted in one batch after the loop.
					closeNodeTrack(conn, uuid, title,4);
					ps.setLong(1, recordId);
					ps.setInt(2, trackId);
					if(preNodeId > 0)
						ps.setInt(3, preNodeId);
					else
						ps.setNull(3, Types.INTEGER);
					ps.setInt(4, nodeId);
					ps.setInt(5, 5);
					ps.setLong(6, uuid);
					ps.setString(7, userId);					
					// assign_to keeps the granting user, as on the agent rows addNodeTracks makes:
					// revokeTasks finds both kinds by it.
					ps.setString(8, userId);
					ps.setString(9,agentId);
					ps.setNull(10, Types.TIMESTAMP);
					ps.setNull(11, Types.TIMESTAMP);
					ps.setInt(12, 0);
					ps.setInt(13, 0);
					ps.setString(14, wfNo);
					ps.setString(15, wfName);
					ps.addBatch();
				}
				rs.close();
				pstmt.close();
				// Executed after the result set is closed.
				ps.executeBatch();
				ps.close();
				//重新分发代办信息
				pstmt = conn.prepareStatement("insert into ws_current_msg "+ 
							"(msg_id, entry_id, ver_no, topic, msg_type, priority, msg_text, send_id, send_time, "+
							"send_url, due_time, receive_id, status, receive_url, callback_class) "+
							"select ws_current_msg_seq.nextval, a.entry_id, a.ver_no, a.topic, a.msg_type, a.priority, a.msg_text, ?, sysdate, "+
							"a.send_url, a.due_time, ?, ?, a.receive_url,a.callback_class from ws_current_msg a where a.msg_type = 1 and a.receive_id = ?");
				// The user's messages of type 1 are copied to the agent as new queued messages
				// sent by the user. They are then archived to ws_history_msg as closed and
				// deleted; the copy must run before the delete.
				pstmt.setString(1, userId);
				pstmt.setString(2, agentId);
				pstmt.setString(3, "queued");
				pstmt.setString(4, userId);
				pstmt.executeUpdate();
				pstmt.close();
				
				//备份当前代办数据以及删除
				pstmt = conn.prepareStatement("insert into ws_history_msg select t.msg_id, t.entry_id, t.ver_no, t.topic, t.msg_type, t.priority, t.msg_text, t.send_id, t.send_time, t.send_url, t.due_time, t.receive_id, sysdate, ?, t.receive_url, sysdate from ws_current_msg t where t.msg_type = 1 and t.receive_id = ?");
				// Archives the originals before they are deleted below.
				pstmt.setString(1, "closed");
				pstmt.setString(2, userId);
				pstmt.executeUpdate();
				pstmt.close();
				
				pstmt = conn.prepareStatement("delete from ws_current_msg t where t.msg_type = 1 and t.receive_id = ?");
				pstmt.setString(1,userId);
				pstmt.executeUpdate();
				pstmt.close();			
				//转换代理接受代办事务
				pstmt = conn.prepareStatement("delete wfl_user_profile where user_id = ?");
				// The user's agent settings are replaced by one row per enabled workflow that has
				// a current version, with receive type 2 and this agent. addNodeTracks therefore
				// closes the user's future tasks and opens a copy for the agent.
				pstmt.setString(1, userId);
				pstmt.executeUpdate();
				pstmt.close();
				
				pstmt = conn.prepareStatement(
						"insert into wfl_user_profile (wf_no, user_id, recv_type, agent)"+ 
						" select a.wf_no, ?, ?, ? from wfl_def a where a.enable = 1 and exists (select * from wfl_def_ver b where a.wf_no = b.wf_no and b.is_new = 1)");
				pstmt.setString(1, userId);
				pstmt.setInt(2, 2);
				pstmt.setString(3, agentId);
				pstmt.executeUpdate();
				pstmt.close();
				// The cached agent settings (WorkFlowHelper.getWorkflowUserAgent) are now stale.
				Cache agentCache = CacheManager.getInstance().getCache(CacheManager.WFL_USER_AGENT_NS);
				if (agentCache != null) agentCache.clear();
				
		}catch(SQLException e)
		{
			throw new ConnectorException(e);
		}
		
	}
	
	/**
	 * 统计当前工作量
	 * @param conn
	 * @param userId
	 * @return
	 */
	public static List<WorkFlowSummary> getUnderwayCount(Connection conn,String userId)
	{
		PreparedStatement pstmt = null;
		ResultSet rs =null;
		List<WorkFlowSummary> summaries = new ArrayList<WorkFlowSummary>();
		try{
			// Counts the user's open tasks, grouped by workflow number and name.
			pstmt = conn.prepareStatement("select a.wf_no, a.wf_name, count(*) from wfl_node_track a where (a.state = 0 or a.state = 1) and a.actor = ? group by a.wf_no, a.wf_name");
			pstmt.setString(1, userId);
			rs = pstmt.executeQuery();
			while(rs.next())
			{
				String wfNo = rs.getString(1);
				String wfName= rs.getString(2);
				int count = rs.getInt(3);
				WorkFlowSummary summary = new WorkFlowSummary();
				summary.setWorkflowNo(wfNo);
				summary.setWorkflowName(wfName);
				summary.setCount(count);
				summaries.add(summary);
			}
			rs.close();
			pstmt.close();
		}catch(SQLException e)
		{
			//do nothing
		}
		
		return summaries;
	}
	
	/**
	 * 撤消授权
	 * @param conn
	 * @param userId
	 * @throws ConnectorException
	 */
	public static void revokeTasks(Connection conn,String userId) throws ConnectorException
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try	
		{
				//取出授权未接受的事项
				pstmt = conn.prepareStatement("select a.uu_id from wfl_node_track a where exists (select * from wfl_node_track b where b.assign_to = ? and b.source_type = ? and a.uu_id = b.source_id and b.state in (0, 1))");
				// Finds the user's original tasks that still have an open agent copy, meaning
				// source_type 5 with this user in assign_to.
				pstmt.setString(1, userId);
				pstmt.setInt(2, 5);
				rs = pstmt.executeQuery();
				
				//撤消授权
				PreparedStatement ps = conn.prepareStatement("update wfl_node_track set receive_time = null, finish_time = null, state = ?, handle_result = ? where uu_id = ?");
				// Each original goes back to waiting, with result 0 and both times cleared.
				while(rs.next()){
					long uuid  = rs.getLong(1);
					//重设定参数
					ps.setInt(1, 0);
					ps.setInt(2, 0);
					ps.setLong(3, uuid);
					ps.addBatch();
				}
				rs.close();
				pstmt.close();
				ps.executeBatch();
				ps.close();
				
				//撤消工作事项
				pstmt = conn.prepareStatement("delete wfl_node_track b where b.assign_to = ? and b.source_type = ? and b.state in (0, 1)");
				// Then the open agent copies are deleted. Copies the agent has already closed
				// stay, and their originals are not reopened.
				pstmt.setString(1, userId);
				pstmt.setInt(2, 5);
				pstmt.executeUpdate();
				pstmt.close();
				
				//撤消代办事项
				pstmt = conn.prepareStatement("delete wfl_user_profile where user_id = ?");
				// Removes the user's agent settings, so later tasks go to the user; the agent
				// cache is cleared so the change takes effect.
				pstmt.setString(1, userId);
				pstmt.executeUpdate();
				pstmt.close();
				Cache agentCache = CacheManager.getInstance().getCache(CacheManager.WFL_USER_AGENT_NS);
				if (agentCache != null) agentCache.clear();
				
		}catch(SQLException e)
		{
			throw new ConnectorException(e);
		}	
	}
}
