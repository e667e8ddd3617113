/*
 * Serves workflow operations for a message-driven service. Each public method reads positional
 * parameters from the incoming ParamInMessage, or named attributes from the MessageContext, and
 * calls WorkFlow or WorkFlowHelper on the thread's current JDBC connection from ConnectionHolder.
 * It then writes an XML reply into the context's response writer. Every reply is wrapped in an
 * element named after the operation plus "Response" that carries the request namespace, and every
 * start element must be matched by an end element before the method returns. Single-instance
 * operations report success through an "svl" element, while the batch operations loop over
 * comma-separated entity ids and commit or roll back each one separately.
 */
package wsa.wf.handler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import jdbc.ConnectionHolder;
import jdbc.JdbcUtils;

import util.LabelValue;
import util.StringUtils;
import util.TripleValues;

import wsa.connector.ConnectorException;
import wsa.context.MessageContext;
import wsa.model.InMessage;
import wsa.model.ParamInMessage;
import wsa.security.User;
import wsa.util.SQLHelper;
import wsa.wf.CurrentNode;
import wsa.wf.WorkFlow;
import wsa.wf.WorkFlowHelper;
import wsa.wf.model.WorkFlowDefination;
import wsa.xml.XmlBufferWriter;
import wsa.xml.XmlParser;

public class WorkFlowHandler {

	/**
	 * Inserts one notification row; msg_id comes from the sequence, and the six placeholders are
	 * bound in sendMsgs in this order: title, message type, text, sender, receiver and URL.
	 */
	private static final String INSERT_MSG_SQL = "insert into ws_current_msg (msg_id, topic, msg_type, msg_text, send_id, receive_id, receive_url) values (ws_current_msg_seq.nextval, ?,?,?,?,?,?)";
	
	
	/**
	 * Parameters by position are 0 generic workflow number, 1 business id, 2 topic and 3 submit
	 * flag. The generic number is resolved to a concrete workflow number (value) and a label, and
	 * both go to WorkFlow.createWorkFlow with the user. The reply is one row holding the new
	 * uu_id. When the flag is "1" and getCurNode finds a node, the same row also gets record_id,
	 * entity_id, wf_no, path_id, obj_type, dest_node and skip, with skip written as 1 or 0.
	 */
	public void createWorkFlow(MessageContext msgContext) throws ConnectorException{
		Connection conn = ConnectionHolder.getCurrentConnection();
		ParamInMessage pim = (ParamInMessage) msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation()+"Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());
		
		User user = msgContext.getUser();
		
		List<LabelValue> list = pim.getVls();
		// Positions are fixed, so a request with fewer than four entries fails with
		// IndexOutOfBoundsException before anything is created.
		String wfGenNo = list.get(0).getValue();
		String bizId = list.get(1).getValue();
		String topic = list.get(2).getValue();
		String createAndSubmit = list.get(3).getValue();
		
		LabelValue wfInfo = WorkFlowHelper.getIntervalWfNo(wfGenNo);
		String wfNo = wfInfo.getValue();
		
		long uu_id = WorkFlow.createWorkFlow(conn, wfNo, wfInfo.getLabel(), bizId, user, topic);
		xbw.writeStartElement("row");
		xbw.writeStartElement("uu_id");
		xbw.writeCharacters(String.valueOf(uu_id));
		xbw.writeEndElement();
		// Any other flag value, including null, creates the instance without reading its current
		// node.
		if("1".equals(createAndSubmit)){
			CurrentNode cnode = WorkFlow.getCurNode(conn, wfNo, bizId, user);
			if(cnode!=null){
				int path_id = cnode.getPathId();
				int obj_type = cnode.getObjType();
				long record_id = cnode.getRecordId();
				int dest_id = cnode.getDestNode();
				String entity_id = cnode.getEntityId();
				boolean skip = cnode.isSkip();
				
				xbw.writeStartElement("record_id");
				xbw.writeCharacters(String.valueOf(record_id));
				xbw.writeEndElement();
				xbw.writeStartElement("entity_id");
				xbw.writeCharacters(entity_id);
				xbw.writeEndElement();
				xbw.writeStartElement("wf_no");
				xbw.writeCharacters(wfNo);
				xbw.writeEndElement();
				xbw.writeStartElement("path_id");
				xbw.writeCharacters(path_id);
				xbw.writeEndElement();
				xbw.writeStartElement("obj_type");
				xbw.writeCharacters(obj_type);
				xbw.writeEndElement();
				xbw.writeStartElement("dest_node");
				xbw.writeCharacters(dest_id);
				xbw.writeEndElement();
				
				xbw.writeStartElement("skip");
				xbw.writeCharacters(skip?1:0);
				xbw.writeEndElement();
				
			}
		}
		// Closes the row; the next end closes the operation response, matching the two starts
		// above.
		xbw.writeEndElement();
		
		xbw.writeEndElement();
	}
	
	
	/**
	 * Parameters are 0 generic workflow number and 1 entity id. The number is resolved to its
	 * concrete version, and the instance's record id is looked up from that version and the
	 * entity. The instance is then archived to the version's end node by the calling user. The svl
	 * element with 1 is written only when archiveWorkflow returns true, so on a false result the
	 * caller gets an empty response element.
	 */
	public void archiveWorkFlow(MessageContext msgContext) throws ConnectorException{
		Connection conn = ConnectionHolder.getCurrentConnection();
		
		ParamInMessage pim = (ParamInMessage) msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation()+"Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());
		
		User user = msgContext.getUser();
		List<LabelValue> list = pim.getVls();
		String wfNoGen = list.get(0).getValue();
		String entityId = list.get(1).getValue();
		
		LabelValue wfInfo = WorkFlowHelper.getIntervalWfNo(wfNoGen);
		String wfNo = wfInfo.getValue();
		long recordId = WorkFlow.getWorkflowInstanceId(conn, wfNo, entityId);
		
		WorkFlowDefination wfdef = WorkFlowHelper.getWorkFlowDefination(wfNo);
		boolean flag = WorkFlow.archiveWorkflow(conn, recordId, wfdef.getEndNodeId(), user.getUserId());
		
		if(flag){
			xbw.writeStartElement("svl");
			xbw.writeCharacters(1);
			xbw.writeEndElement();
		}
		
		xbw.writeEndElement();
	}
	
	/**
	 * Unlike the other handlers, this one passes the generic number to WorkFlow.deleteWorkflow as
	 * received, without resolving it through getIntervalWfNo. svl=1 appears only when the delete
	 * reports true.
	 */
	public void deleteWorkFlow(MessageContext msgContext) throws ConnectorException{
		Connection conn = ConnectionHolder.getCurrentConnection();
		
		ParamInMessage pim = (ParamInMessage) msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation()+"Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());
		
		List<LabelValue> list = pim.getVls();
		String wfNoGen = list.get(0).getValue();
		String entityId = list.get(1).getValue();
		
		boolean flag = WorkFlow.deleteWorkflow(conn, entityId, wfNoGen);
		
		if(flag){
			xbw.writeStartElement("svl");
			xbw.writeCharacters(1);
			xbw.writeEndElement();
		}
		
		xbw.writeEndElement();
	}
	
	/**
	 * Parameters are 0 generic workflow number and 1 business id. When a current node exists for
	 * the user, it is returned as one empty cur_node element. Its attributes carry the node track
	 * id (as uuId), record, entity, workflow number, path, object type, destination node and skip
	 * flag. Otherwise the response element is left empty.
	 */
	public void getCurNode(MessageContext msgContext) throws ConnectorException{
		Connection conn = ConnectionHolder.getCurrentConnection();
		ParamInMessage pim = (ParamInMessage) msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation()+"Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());
		
		User user = msgContext.getUser();
		
		List<LabelValue> list = pim.getVls();
		String wfGenNo = list.get(0).getValue();
		String bizId = list.get(1).getValue();
		
		LabelValue wfInfo = WorkFlowHelper.getIntervalWfNo(wfGenNo);
		String wfNo = wfInfo.getValue();
		
		CurrentNode cnode = WorkFlow.getCurNode(conn, wfNo, bizId, user);
		if(cnode!=null){
			xbw.writeStartElement("cur_node");
			
			xbw.writeAttribute("uuId", String.valueOf(cnode.getNodeTrackId()));
			xbw.writeAttribute("recordId", String.valueOf(cnode.getRecordId()));
			xbw.writeAttribute("entityId", cnode.getEntityId());
			xbw.writeAttribute("wfNo", cnode.getWfNo());
			xbw.writeAttribute("pathId", cnode.getPathId());
			xbw.writeAttribute("pathName", cnode.getPathName());
			xbw.writeAttribute("obj_type", cnode.getObjType());
			xbw.writeAttribute("dest_node", cnode.getDestNode());
			xbw.writeAttribute("skip", cnode.isSkip()?1:0);
			xbw.writeEndElement();
		}
		xbw.writeEndElement();
	}
	
	
	/**
	 * Parameters by position are 0 node track id, 2 remark, 8 assigners, 9 action type, 10 message
	 * URL, 11 copy recipients, 12 message title and 13 message text, so the list needs at least
	 * fourteen entries; the other positions are not read. The action runs first, then messages are
	 * queued on the same connection, and the action's return string is written as svl.
	 */
	public void executeWorkFlow(MessageContext msgContext) throws ConnectorException{
		Connection conn = ConnectionHolder.getCurrentConnection();
		
		ParamInMessage pim = (ParamInMessage) msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation()+"Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());
		
		User user = msgContext.getUser();
		
		List<LabelValue> list = pim.getVls();
		String nodeTrackId = list.get(0).getValue();
		
		String remark = list.get(2).getValue();
		String assigners = list.get(8).getValue();
		assigners = StringUtils.trimToNull(assigners);
		String type = list.get(9).getValue();
		
		String msgRecvUrl = list.get(10).getValue();
		// Marks the link as a view page while keeping any query string valid: "/doc" becomes
		// "/doc?is_view_html=1" and "/doc?id=7" becomes "/doc?id=7&is_view_html=1".
		if(msgRecvUrl!=null){
			if(msgRecvUrl.indexOf("?")!=-1){
				msgRecvUrl += "&is_view_html=1";
			}else{
				msgRecvUrl += "?is_view_html=1";
			}
		}
		String ccMans = list.get(11).getValue();
		String msgTitle = list.get(12).getValue();
		String msgText = list.get(13).getValue();
		// Whitespace-only text becomes null, so the stored message row gets SQL NULL rather than
		// blanks.
		if(msgText!=null){
			msgText = msgText.trim();
			if(msgText.length()==0){
				msgText = null;
			}
		}
		String returnValue = null;
		// Types "1" and "5" both forward with the optional assignee list, "2" goes backward and
		// "4" repeals. Any other type runs no action and leaves returnValue null, and that null is
		// what gets written as svl.
		if(type.equals("1")){
			List<String> assigerList = null;
			if(assigners!=null){
				// Splits "u1,u2" into a two-element list of assignees for forward; with no
				// assigners, forward receives null.
				assigerList = StringUtils.stringToList(assigners.split(","));
			}
			returnValue = WorkFlow.forward(conn, Long.parseLong(nodeTrackId), remark, assigerList, user);
		}else if(type.equals("2")){
			returnValue = WorkFlow.backward(conn, Long.parseLong(nodeTrackId), remark, user);
		}else if(type.equals("4")){
			returnValue = WorkFlow.repeal(conn, Long.parseLong(nodeTrackId), remark, user);
		}else if(type.equals("5")){
			List<String> assigerList = null;
			if(assigners!=null){
				assigerList = StringUtils.stringToList(assigners.split(","));
			}
			returnValue = WorkFlow.forward(conn, Long.parseLong(nodeTrackId), remark, assigerList, user);
		}
		
		//发送消息
		if(msgTitle!=null){
			// Messages are queued only when a title is given, and sendMsgs also returns early when
			// there are no copy recipients. This runs after the workflow action has returned, on
			// the same connection.
			sendMsgs(conn,user.getUserId(), msgRecvUrl,ccMans, msgTitle,msgText);
		}
		
		xbw.writeStartElement("svl");
		xbw.writeCharacters(returnValue);
		xbw.writeEndElement();
		xbw.writeEndElement();
	}
	
	/**
	 * 批量流转
	 * @param msgContext
	 * @throws ConnectorException
	 */
	public void batchForwarWorkFlow(MessageContext msgContext) throws ConnectorException{
		// Parameters are 0 generic workflow number, 1 remark and 2 comma-separated entity ids.
		// With five or more entries, 3 is the node sequence and 4 the assigners; with four
		// entries, 3 is the assigners. Each entity is forwarded in its own transaction, so a
		// failing entity is rolled back while entities already committed stay forwarded.
		Connection conn = ConnectionHolder.getCurrentConnection();
		
		ParamInMessage pim = (ParamInMessage) msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation()+"Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());
		
		User user = msgContext.getUser();
		
		List<LabelValue> list = pim.getVls();
		String genWfno = null;
		String remark = null;
		String entityIdstr = null;
		String nodeSeq = null;
		String assigners = null;
		
		// Example: five entries [wf, remark, "e1,e2", "2", "u1"] give node_seq 2 and assignees
		// [u1] for both entities, while four entries [wf, remark, "e1", "u1"] leave node_seq at
		// its default of 0.
		if(list.size()>4){
			genWfno = list.get(0).getValue();
			remark = list.get(1).getValue();
			entityIdstr = list.get(2).getValue();
			entityIdstr = StringUtils.trimToNull(entityIdstr);
			nodeSeq = list.get(3).getValue();
			assigners = list.get(4).getValue();
			assigners = StringUtils.trimToNull(assigners);
		}else{
			genWfno = list.get(0).getValue();
			remark = list.get(1).getValue();
			entityIdstr = list.get(2).getValue();
			entityIdstr = StringUtils.trimToNull(entityIdstr);
			assigners = list.get(3).getValue();
			assigners = StringUtils.trimToNull(assigners);
		}
		
		int node_seq = 0;
		if(nodeSeq!=null){
			node_seq = Integer.parseInt(nodeSeq);
		}
		// A null id list stops the whole batch before any entity is touched.
		if(entityIdstr==null){
			throw new ConnectorException("Entity PKID exists NULL.");
		}
		List<String> assigerList = null;
		if(assigners!=null){
			assigerList = StringUtils.stringToList(assigners.split(","));
		}
		
		String[] entityIds = entityIdstr.split(",");
		String successMessage = null;
		String failMessage = null;
		int len = entityIds.length;
		for(int i=0;i<len;i++){
			String entityId = entityIds[i];
			try {
				// If the connection is already closed, the holder's entry is removed and
				// getCurrentConnection is asked again, so this and later entities run on the
				// connection it then returns.
				if(conn.isClosed()){
					ConnectionHolder.removeObjectHolder();
					conn = ConnectionHolder.getCurrentConnection();
				}
				// Autocommit is turned off so the statements of one forward call commit or roll
				// back together, and it is set back to true afterwards.
				conn.setAutoCommit(false);
				successMessage = WorkFlow.forward(conn, genWfno, entityId, node_seq, remark, assigerList, user);
				conn.commit();
				conn.setAutoCommit(true);
			} catch (Exception e) {
				// Only the latest failure's text is kept. An exception without a message falls
				// back to its toString, so failMessage is non-null after any failure. A failing
				// rollback is only printed, and the loop moves on to the next entity.
				failMessage = e.getMessage() != null ? e.getMessage() : e.toString();
				
				try {
					conn.rollback();
					conn.setAutoCommit(true);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
		}
		
		xbw.writeStartElement("svl");
		// Any failure decides the reply: if one entity of three fails, the failure text is written
		// even though the other two were committed. With no failure, the text returned for the
		// last entity is written.
		if(StringUtils.isEmpty(failMessage)){
			xbw.writeCharacters(successMessage);
		}else{
			xbw.writeCharacters(failMessage);
		}
		xbw.writeEndElement();
		xbw.writeEndElement();
	}
	
	
	/**
	 * 批量退回
	 * @param msgContext
	 * @throws ConnectorException
	 */
	public void batchBackwarWorkFlow(MessageContext msgContext) throws ConnectorException{
		// Follows the same flow as batchForwarWorkFlow but calls WorkFlow.backward and takes no
		// assigners. With four or more entries, position 3 is the node sequence; with three
		// entries, the sequence stays 0. Each entity is committed or rolled back on its own.
		Connection conn = ConnectionHolder.getCurrentConnection();
		
		ParamInMessage pim = (ParamInMessage) msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation()+"Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());
		
		User user = msgContext.getUser();
		
		List<LabelValue> list = pim.getVls();
		String genWfno = null;
		String remark = null;
		String entityIdstr = null;
		String nodeSeq = null;
		if(list.size()>3){    //4个参数
			genWfno = list.get(0).getValue();
			remark = list.get(1).getValue();
			entityIdstr = list.get(2).getValue();
			entityIdstr = StringUtils.trimToNull(entityIdstr);
			nodeSeq = list.get(3).getValue();
		}else{      //3个参数
			genWfno = list.get(0).getValue();
			remark = list.get(1).getValue();
			entityIdstr = list.get(2).getValue();
			entityIdstr = StringUtils.trimToNull(entityIdstr);
		}
		
		int node_seq = 0;
		if(nodeSeq!=null){
			node_seq = Integer.parseInt(nodeSeq);
		}
		if(entityIdstr==null){
			throw new ConnectorException("Entity PKID exists NULL.");
		}
		
		String[] entityIds = entityIdstr.split(",");
		String successMessage = null;
		String failMessage = null;
		int len = entityIds.length;
		for(int i=0;i<len;i++){
			String entityId = entityIds[i];
			try {
				// Each entity is its own transaction: commit on success, rollback on any
				// exception, and autocommit set back to true in both cases.
				conn.setAutoCommit(false);
				successMessage = WorkFlow.backward(conn, genWfno, entityId, node_seq, remark, user);
				conn.commit();
				conn.setAutoCommit(true);
			} catch (Exception e) {
				failMessage = e.getMessage() != null ? e.getMessage() : e.toString();
				try {
					conn.rollback();
					conn.setAutoCommit(true);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
		}
		// If any entity failed, the last failure text is written; otherwise the last success text
		// is written.
		xbw.writeStartElement("svl");
		if(StringUtils.isEmpty(failMessage)){
			xbw.writeCharacters(successMessage);
		}else{
			xbw.writeCharacters(failMessage);
		}
		xbw.writeEndElement();
		xbw.writeEndElement();
	}
	
	/**
	 * 批量撤销重办
	 * @param msgContext
	 * @throws ConnectorException
	 */
	public void batchRepealWorkFlow(MessageContext msgContext) throws ConnectorException{
		// Follows the same flow as batchBackwarWorkFlow but calls WorkFlow.repeal. Position 3,
		// when present, is the node sequence, and the default is 0. Entities are processed one
		// transaction at a time, and the reply reports the last failure if there was one.
		Connection conn = ConnectionHolder.getCurrentConnection();
		
		ParamInMessage pim = (ParamInMessage) msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation()+"Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());
		
		User user = msgContext.getUser();
		
		List<LabelValue> list = pim.getVls();
		String genWfno = null;
		String remark = null;
		String entityIdstr = null;
		String nodeSeq = null;
		if(list.size()>3){   //4个参数
			genWfno = list.get(0).getValue();
			remark = list.get(1).getValue();
			entityIdstr = list.get(2).getValue();
			entityIdstr = StringUtils.trimToNull(entityIdstr);
			nodeSeq = list.get(3).getValue();
		}else{  //3个参数
			genWfno = list.get(0).getValue();
			remark = list.get(1).getValue();
			entityIdstr = list.get(2).getValue();
			entityIdstr = StringUtils.trimToNull(entityIdstr);
		}
		
		int node_seq = 0;
		if(nodeSeq!=null){
			node_seq = Integer.parseInt(nodeSeq);
		}
		if(entityIdstr==null){
			throw new ConnectorException("Entity PKID exists NULL.");
		}
		
		String[] entityIds = entityIdstr.split(",");
		String successMessage = null;
		String failMessage = null;
		int len = entityIds.length;
		for(int i=0;i<len;i++){
			String entityId = entityIds[i];
			try {
				// Autocommit is off so each entity's repeal is committed or rolled back as a unit
				// before the next entity starts.
				conn.setAutoCommit(false);
				successMessage = WorkFlow.repeal(conn, genWfno, entityId, node_seq, remark, user);
				conn.commit();
				conn.setAutoCommit(true);
			} catch (Exception e) {
				failMessage = e.getMessage() != null ? e.getMessage() : e.toString();
				try {
					conn.rollback();
					conn.setAutoCommit(true);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
		}
		// The last failure text is written when any entity failed; otherwise the last success text
		// is written.
		xbw.writeStartElement("svl");
		if(StringUtils.isEmpty(failMessage)){
			xbw.writeCharacters(successMessage);
		}else{
			xbw.writeCharacters(failMessage);
		}
		xbw.writeEndElement();
		xbw.writeEndElement();
	}
	
	/**
	 * Queues one ws_current_msg row per copy recipient in a single JDBC batch on the caller's
	 * connection. Example: ccMans "u1,u2" gives two rows with the same title, text and URL,
	 * send_id set to the caller and receive_id set to u1 and u2.
	 */
	private void sendMsgs(Connection conn, String userId, String msgRecvUrl, String ccMans, String msgTitle, String msgText) throws ConnectorException{
		//无消息发送
		if(ccMans==null||ccMans.trim().length()==0){
			return;
		}
		// A blank URL and blank text are reduced to null so the columns receive SQL NULL through
		// setNull rather than empty strings.
		if(msgRecvUrl!=null){
			msgRecvUrl = msgRecvUrl.trim();
			if(msgRecvUrl.length()==0){
				msgRecvUrl = null;
			}
		}
		
		if(msgText!=null){
			msgText = msgText.trim();
			if(msgText.length()==0){
				msgText = null;
			}
		}
		
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(INSERT_MSG_SQL);
			// Java's split drops trailing empty pieces, so "u1,u2," still yields two rows.
			String[] ccs = ccMans.split("[,]");
			for(int i=0;i<ccs.length;i++){
				pstmt.setString(1, msgTitle);
				// Column msg_type is set to 0 for every queued row.
				pstmt.setInt(2, 0);
				if(msgText==null){
					pstmt.setNull(3, Types.VARCHAR);
				}else{
					pstmt.setString(3, msgText);
				}
				pstmt.setString(4, userId);
				pstmt.setString(5, ccs[i]);
				if(msgRecvUrl==null){
					pstmt.setNull(6, Types.VARCHAR);
				}else{
					pstmt.setString(6, msgRecvUrl);
				}
				pstmt.addBatch();
			}
			
			// All recipients go in one batch. Any SQLException is wrapped in ConnectorException,
			// and the finally block closes the statement whether or not the explicit close ran.
			pstmt.executeBatch();
			
			pstmt.close();
		} catch (SQLException e) {
			throw new ConnectorException(e);
		}finally{
			JdbcUtils.closeStatement(pstmt);
		}
		
	}
	
	
	
	/**
	 * Parameter 0 is the node track id, parsed as a long, so a non-numeric value throws
	 * NumberFormatException before any database work. svl=1 is written once WorkFlow.recvTask
	 * returns without throwing.
	 */
	public void recvTask(MessageContext msgContext) throws ConnectorException{
		Connection conn = ConnectionHolder.getCurrentConnection();
		
		ParamInMessage pim = (ParamInMessage) msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation()+"Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());
		
		List<LabelValue> list = pim.getVls();
		String uuId = list.get(0).getValue();
		
		WorkFlow.recvTask(conn, Long.parseLong(uuId));
		
		xbw.writeStartElement("svl");
		xbw.writeCharacters(1);
		xbw.writeEndElement();
		
		xbw.writeEndElement();
	}
	
	/**
	 * Returns a rows element holding one row with id (the value) and name (the label) from
	 * getPreNodeActor, or an empty rows element when the lookup returns null.
	 */
	public void getPreNodeActor(MessageContext msgContext) throws ConnectorException{
		Connection conn = ConnectionHolder.getCurrentConnection();
		
		ParamInMessage pim = (ParamInMessage) msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation()+"Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());
		
		List<LabelValue> list = pim.getVls();
		String uuId = list.get(0).getValue();
		
		LabelValue lv = WorkFlow.getPreNodeActor(conn, Long.parseLong(uuId));
		
		xbw.writeStartElement("rows");
		if(lv!=null){
			xbw.writeStartElement("row");
			xbw.writeStartElement("id");
			xbw.writeCharacters(lv.getValue());
			xbw.writeEndElement();
			xbw.writeStartElement("name");
			xbw.writeCharacters(lv.getLabel());
			xbw.writeEndElement();
			xbw.writeEndElement();
			
		}

		xbw.writeEndElement();
		
		xbw.writeEndElement();
	}
	
	/**
	 * Parameter 0 is the node track id and 1 a comma-separated list of co-signer ids; for example,
	 * "u1,u2" becomes a two-element list. The co-signers are added under the calling user's id,
	 * then svl=1 is written.
	 */
	public void saveCoSigner(MessageContext msgContext) throws ConnectorException{
		Connection conn = ConnectionHolder.getCurrentConnection();
		
		ParamInMessage pim = (ParamInMessage)msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation()+"Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());
		
		User user = msgContext.getUser();
		
		List<LabelValue> list = pim.getVls();
		String uuId = list.get(0).getValue();
		String coSigners = list.get(1).getValue();
		
		WorkFlow.addCoSigners(conn, Long.parseLong(uuId), StringUtils.stringToList(coSigners.split(",")), user.getUserId());
		
		xbw.writeStartElement("svl");
		xbw.writeCharacters(1);
		xbw.writeEndElement();
		
		xbw.writeEndElement();
		
	}
	
	
	/**
	 * Turns the undo type computed for this track and user into a flag: svl is 1 for types 3, 4,
	 * 6, 8, 11 and 13 and 0 for every other value.
	 */
	public void getUndoType(MessageContext msgContext) throws ConnectorException{
		Connection conn = ConnectionHolder.getCurrentConnection();
		
		ParamInMessage pim = (ParamInMessage) msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation()+"Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());
		
		User user = msgContext.getUser();
		
		List<LabelValue> list = pim.getVls();
		String uuId = list.get(0).getValue();
		
		int type = WorkFlow.undoType(conn, Long.parseLong(uuId), user.getUserId());
		xbw.writeStartElement("svl");
		if(type==3||type==4||type==6||type==8||type==11||type==13){
			xbw.writeCharacters(1);
		}else{
			xbw.writeCharacters(0);
		}
		xbw.writeEndElement();
		xbw.writeEndElement();
	}
	
	/**
	 * Undoes the given node track as the calling user. svl=1 is written only after undoWorkTrack
	 * returns, because a ConnectorException propagates before it.
	 */
	public void execUndoWorkTrack(MessageContext msgContext) throws ConnectorException{
		Connection conn = ConnectionHolder.getCurrentConnection();
		
		ParamInMessage pim = (ParamInMessage)msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation()+"Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());
		
		User user = msgContext.getUser();
		
		List<LabelValue> list = pim.getVls();
		String uuId = list.get(0).getValue();
		
		WorkFlow.undoWorkTrack(conn, Long.parseLong(uuId), user.getUserId());
		xbw.writeStartElement("svl");
		xbw.writeCharacters(1);
		xbw.writeEndElement();
		xbw.writeEndElement();
	}
	
	/**
	 * Parameters are 0 node track id, 1 agent and 2 remark. The task is assigned to the agent on
	 * behalf of the calling user, then svl=1 is written.
	 */
	public void toAgent(MessageContext msgContext) throws ConnectorException{
		Connection conn = ConnectionHolder.getCurrentConnection();
		
		ParamInMessage pim = (ParamInMessage)msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation()+"Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());
		
		User user = msgContext.getUser();
		
		List<LabelValue> list = pim.getVls();
		String uuId = list.get(0).getValue();
		String agent = list.get(1).getValue();
		String remark = list.get(2).getValue();
				
		WorkFlow.assignToAgent(conn, Long.parseLong(uuId), user, agent, remark);
		
		xbw.writeStartElement("svl");
		xbw.writeCharacters(1);
		xbw.writeEndElement();
		
		xbw.writeEndElement();
	}
	
	/**
	 * 获取节点办理人
	 * @param msgContext
	 * @throws ConnectorException
	 */
	public void getTrackActorByNode(MessageContext msgContext) throws ConnectorException{
		// Parameters are 0 workflow number, 1 node number and 2 entity id, used as given without
		// version resolution. When a result is found, the svl element holds actor, actorname and
		// finishtime from the triple's first, second and third values; otherwise the response is
		// empty.
		Connection conn = ConnectionHolder.getCurrentConnection();
		
		ParamInMessage pim = (ParamInMessage) msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation()+"Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());
		
		List<LabelValue> list = pim.getVls();
		String wfNo = list.get(0).getValue();
		String nodeNo = list.get(1).getValue();
		String entityId = list.get(2).getValue();
		TripleValues tvs = WorkFlow.getTrackActorByNode(conn, wfNo, nodeNo, entityId);
		
		if(tvs!=null){
			xbw.writeStartElement("svl");
			
			xbw.writeStartElement("actor");
			xbw.writeCharacters(tvs.getOne());
			xbw.writeEndElement();
			
			xbw.writeStartElement("actorname");
			xbw.writeCharacters(tvs.getTwo());
			xbw.writeEndElement();
			
			String finishTime = tvs.getThree();
			xbw.writeStartElement("finishtime");
			xbw.writeCharacters(finishTime);
			xbw.writeEndElement();
			xbw.writeEndElement();
			
		}
		
		xbw.writeEndElement();
	}
	
	/**
	 * 保存工作流历史数据
	 * @param msgContext
	 * @throws ConnectorException
	 */
	public void toWorkflowTrackHis(MessageContext msgContext) throws ConnectorException{
		// Uses the same lookup as archiveWorkFlow, but a record id of zero or less skips
		// archiving. svl=1 is written whether or not archiving ran, since the archive result is
		// not read.
		Connection conn = ConnectionHolder.getCurrentConnection();
		
		ParamInMessage pim = (ParamInMessage) msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation()+"Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());
		
		List<LabelValue> list = pim.getVls();
		String wfGenNo = list.get(0).getValue();
		String entityId = list.get(1).getValue();
		
		LabelValue wfInfo = WorkFlowHelper.getIntervalWfNo(wfGenNo);
		String wfNo = wfInfo.getValue();
		
		long recordId = WorkFlow.getWorkflowInstanceId(conn, wfNo, entityId);
		if(recordId>0){
			WorkFlowDefination wfdef = WorkFlowHelper.getWorkFlowDefination(wfNo);
			WorkFlow.archiveWorkflow(conn, recordId, wfdef.getEndNodeId(), msgContext.getUser().getUserId());
		}
		
		xbw.writeStartElement("svl");
		xbw.writeCharacters(1);
		xbw.writeEndElement();
		
		xbw.writeEndElement();
	
	}
	
	/**
	 * Parameters are 0 workflow number (used as given), 1 business id and 2 remark. svl=1 appears
	 * only when terminateWorkFlow returns true.
	 */
	public void terminateWorkFlow(MessageContext msgContext) throws ConnectorException{
		Connection conn = ConnectionHolder.getCurrentConnection();
		
		ParamInMessage pim = (ParamInMessage) msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation()+"Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());
		
		User user = msgContext.getUser();
		
		List<LabelValue> list = pim.getVls();
		String wfNo = list.get(0).getValue();
		String bizId = list.get(1).getValue();
		String remark = list.get(2).getValue();
		
		
		boolean flag = WorkFlow.terminateWorkFlow(conn, wfNo, bizId, user.getUserId(), remark);
		
		if(flag){
			xbw.writeStartElement("svl");
			xbw.writeCharacters(1);
			xbw.writeEndElement();
		}
		
		xbw.writeEndElement();
	}
	
	public void listNodeAssignGroup(MessageContext msgContext) throws ConnectorException{
		// Reads obj_type and dest_id from context attributes, not the parameter list, and parses
		// both as decimal integers. The wfl_handler_type row supplies a display name, written as
		// type_name, and the name of a table that holds candidate names. The second query joins
		// that table to wfl_handler and returns id and name rows for the destination node, limited
		// to the caller's customer code.
		Connection conn = ConnectionHolder.getCurrentConnection();
		
		InMessage uim = msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = uim.getOperation()+"Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", uim.getNamespace());
		
		//获取权限脚本内容(wfl_handle_type)
		String obj_type = (String) msgContext.getAttribute("obj_type");
		String dest_id = (String) msgContext.getAttribute("dest_id");
		User user = msgContext.getUser();
		String customerCode = user.getCustomerCode();
		
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement("select type_name,tbl_name from wfl_handler_type where type_id = ?");
			pstmt.setInt(1, Integer.parseInt(obj_type));
			ResultSet rs = pstmt.executeQuery();
			String tblName = null;
			String typeName = null;
			if(rs.next()){
				typeName = rs.getString(1);
				tblName = rs.getString(2);
			}
			// The first statement is closed here because pstmt is reassigned below, and the
			// finally block only closes whichever statement was assigned last.
			rs.close();
			pstmt.close();
			
			//type_name
			xbw.writeStartElement("type_name");
			xbw.writeCharacters(typeName);
			xbw.writeEndElement();
			
			//id,name
			StringBuilder sb = new StringBuilder(30);
			sb.append("select a.user_id id, c.name name from wfl_handler a inner join ");
			// The table name is spliced into the SQL text because JDBC placeholders bind values
			// only, not identifiers.
			sb.append(tblName).append(" c on a.user_id = c.id");
			sb.append(" where c.customer_code =? and a.node_id = ?");
			
			pstmt = conn.prepareStatement(sb.toString());
			pstmt.setString(1, customerCode);
			pstmt.setInt(2, Integer.parseInt(dest_id));
			rs = pstmt.executeQuery();
			
			XmlParser.rsToXml(rs, xbw, null);
			rs.close();
			pstmt.close();
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeStatement(pstmt);
		}
		
		xbw.writeEndElement();
	}
	
	public void listUserByGroup(MessageContext msgContext) throws ConnectorException{
		Connection conn = ConnectionHolder.getCurrentConnection();
		
		InMessage uim = msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = uim.getOperation()+"Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", uim.getNamespace());
		
		//获取权限脚本内容(wfl_handle_type)
		String obj_type = (String) msgContext.getAttribute("obj_type");
		// The group_id attribute selects the group, and user_ids, when present, lists
		// comma-separated ids to leave out. The handler_list column holds a complete SQL query.
		// After SQLHelper.replaceFilterSQL adapts it for the current user, it is run with group_id
		// as parameter 1.
		String group_id = (String) msgContext.getAttribute("group_id");
		String user_ids = (String) msgContext.getAttribute("user_ids");//已选中的
		
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement("select handler_list from wfl_handler_type where type_id = ?");
			pstmt.setInt(1, Integer.parseInt(obj_type));
			ResultSet rs = pstmt.executeQuery();
			String handlerlist = null;
			if(rs.next()){
				handlerlist = rs.getString(1);
			}
			handlerlist = SQLHelper.replaceFilterSQL(handlerlist,msgContext.getUser());
			rs.close();
			pstmt.close();
			if(user_ids == null){
				pstmt = conn.prepareStatement(handlerlist);
			}else{
				// Example: user_ids "a,b" produces select * from (<handler_list>) t where t.id not
				// in(?,?), with group_id bound to 1, a to 2 and b to 3. The stored query must
				// therefore take exactly one placeholder for the numbering to line up, and it must
				// return an id column.
				String[] users = user_ids.split(",");
				StringBuilder sb = new StringBuilder(40);
				sb.append("select * from (");
				sb.append(handlerlist);
				sb.append(") t where t.id not in(");
				for(int i=0;i<users.length;i++){
					if(i>0){
						sb.append(",");
					}
					sb.append("?");
				}
				sb.append(")");
				pstmt = conn.prepareStatement(sb.toString());
				//parameter 1 is the group id of the handler list
				for(int i=0;i<users.length;i++){
					pstmt.setString(i+2, users[i]);
				}
			}
			pstmt.setString(1, group_id);
			rs = pstmt.executeQuery();
			
			XmlParser.rsToXml(rs, xbw, null);
			rs.close();
			pstmt.close();
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeStatement(pstmt);
		}
		
		xbw.writeEndElement();
	}
	
	/**
	 * 刷新流转路径
	 * @param msgContext
	 * @throws ConnectorException
	 */
	public void refreshPaths(MessageContext msgContext) throws ConnectorException{
		// Rebuilds the routing choices for one node track, named by the uuId attribute. The first
		// query reads the node's back, repeal and co-sign flags, the entity, the workflow number
		// and the track's source type, for a track in state 0 or 1. The current node then supplies
		// the normal path. The reply is a path_info element with path_id, obj_type, dest_node,
		// skip, co_sign and a paths list.
		Connection conn = ConnectionHolder.getCurrentConnection();
		
		InMessage uim = msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = uim.getOperation()+"Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", uim.getNamespace());
		
		String uuId = (String) msgContext.getAttribute("uuId");
		User user = msgContext.getUser();
		
		try {
			long uu_id = Long.parseLong(uuId);
			// The correlated subquery supplies wf_genno, and a null result falls back to the
			// task's own wf_no.
			PreparedStatement pstmt = conn.prepareStatement("select b.is_back, b.is_repeal, b.is_cosign, c.entity_id, c.wf_no, (select d.wf_genno from wfl_def_ver d where c.wf_no = d.wf_no) wf_genno, a.source_type from wfl_node_track a inner join wfl_entity c on a.record_id = c.record_id inner join wfl_node b on a.node_id = b.node_id and c.wf_no = b.wf_no where a.uu_id = ? and a.state in( 0,1)");
			pstmt.setLong(1, uu_id);
			ResultSet rs = pstmt.executeQuery();
			// These defaults stand when no track row matches: every flag is 0, and sourceType -1
			// matches neither 2 nor 5, so no optional path is offered.
			int iscoSign = 0;
			int isRepeal = 0;
			int isBack = 0;
			String entity_id = null;
			int sourceType = -1;
			String wfGenno = null;
			String wf_no = null;
			if(rs.next()){
				isBack = rs.getInt(1);
				isRepeal = rs.getInt(2);
				iscoSign = rs.getInt(3);
				entity_id = rs.getString(4);
				wf_no = rs.getString(5);
				wfGenno = rs.getString(6);
				if(wfGenno == null){
					wfGenno = wf_no;
				}
				sourceType = rs.getInt(7);
			}
			rs.close();
			pstmt.close();
			
			// The task's own version: an instance started on an older version has no row under
			// the newest one (getIntervalWfNo(wfGenno)).
			String wfNo = wf_no;
			
			CurrentNode cnode = WorkFlow.getCurNode(conn, wfNo, entity_id, user);
			// With no current node, the response element is closed here because the return skips
			// the trailing writeEndElement after the try block.
			if(cnode==null){
				xbw.writeEndElement();
				return;
			}
			int pathId = cnode.getPathId();
			int objType = cnode.getObjType();
			String pathName = cnode.getPathName();
			xbw.writeStartElement("path_info");
			xbw.writeStartElement("path_id");
			xbw.writeCharacters(pathId);
			xbw.writeEndElement();
			
			xbw.writeStartElement("obj_type");
			xbw.writeCharacters(objType);
			xbw.writeEndElement();
			
			xbw.writeStartElement("dest_node");
			xbw.writeCharacters(cnode.getDestNode());
			xbw.writeEndElement();
			
			xbw.writeStartElement("skip");
			xbw.writeCharacters(cnode.isSkip()?"1":"0");
			xbw.writeEndElement();
			
			xbw.writeStartElement("co_sign");
			xbw.writeCharacters(iscoSign);
			xbw.writeEndElement();
			
			// The normal path row always comes first. Up to three more rows can follow, using the
			// fixed string ids backsource, backsuper and repeal in place of a numeric path id.
			xbw.writeStartElement("paths");					
			//普通
			xbw.writeStartElement("row");
			xbw.writeStartElement("id");
			xbw.writeCharacters(pathId);
			xbw.writeEndElement();
			xbw.writeStartElement("name");
			xbw.writeCharacters(pathName);
			xbw.writeEndElement();
			xbw.writeEndElement();
			// Source types 2 and 5 both add the return-to-source row.
			if(sourceType==2||sourceType==5){
				//退回来源
				xbw.writeStartElement("row");
				xbw.writeStartElement("id");
				xbw.writeCharacters("backsource");
				xbw.writeEndElement();
				xbw.writeStartElement("name");
				xbw.writeCharacters("退回来源");
				xbw.writeEndElement();
				xbw.writeEndElement();
			}
			if(isBack == 1){
				//退回上一环节
				xbw.writeStartElement("row");
				xbw.writeStartElement("id");
				xbw.writeCharacters("backsuper");
				xbw.writeEndElement();
				xbw.writeStartElement("name");
				xbw.writeCharacters("退回上一环节");
				xbw.writeEndElement();
				xbw.writeEndElement();
			}
			if(isRepeal == 1){
				//撤销重办
				xbw.writeStartElement("row");
				xbw.writeStartElement("id");
				xbw.writeCharacters("repeal");
				xbw.writeEndElement();
				xbw.writeStartElement("name");
				xbw.writeCharacters("撤销重办");
				xbw.writeEndElement();
				xbw.writeEndElement();
			}
			// Closes paths and then path_info; the operation response is closed after the try
			// block.
			xbw.writeEndElement();
			xbw.writeEndElement();
		} catch (SQLException e) {
			throw new ConnectorException(e);
		}
		
		xbw.writeEndElement();
	}
	
	/**
	 * Parameter 0 is the agent id. WorkFlow.grantTasks is called with the calling user's id and
	 * that agent, then svl=1 is written.
	 */
	public void grantTasks(MessageContext msgContext) throws ConnectorException{
		Connection conn = ConnectionHolder.getCurrentConnection();
		
		ParamInMessage pim = (ParamInMessage)msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation()+"Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());
		
		List<LabelValue> list = pim.getVls();
		String agentId = list.get(0).getValue();
		User user = msgContext.getUser();
		
		WorkFlow.grantTasks(conn, user.getUserId(), agentId);
		
		xbw.writeStartElement("svl");
		xbw.writeCharacters(1);
		xbw.writeEndElement();
		xbw.writeEndElement();
	}
	
	/**
	 * Takes no parameters; it calls WorkFlow.revokeTasks with the calling user's id and writes
	 * svl=1 once that returns.
	 */
	public void revokeTasks(MessageContext msgContext) throws ConnectorException{
		Connection conn = ConnectionHolder.getCurrentConnection();
		InMessage uim = msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = uim.getOperation()+"Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", uim.getNamespace());
		
		User user = msgContext.getUser();
		WorkFlow.revokeTasks(conn, user.getUserId());
		
		xbw.writeStartElement("svl");
		xbw.writeCharacters(1);
		xbw.writeEndElement();
		xbw.writeEndElement();
	}

}
