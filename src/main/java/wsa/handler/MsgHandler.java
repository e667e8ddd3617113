/*
 * Handles message operations for a web-service layer: instant messages kept per user code, and
 * stored messages in ws_current_msg that are sent, viewed, handled, closed, finished or forwarded.
 * sendInstantMsg writes instant text and checkUserMsg drains it, through the
 * INSTANTMESSAGE:userSessionCache cache when one exists and the shared userMsgs map otherwise.
 * Stored-message operations use the connection from ConnectionHolder and read their arguments from
 * the incoming message. Most of them answer with an operation-named Response element holding one
 * svl value. Closing, viewing, finishing and forwarding copy the row into ws_history_msg before
 * deleting it. Handling, closing and finishing may also run a MsgCallback class named in the row.
 */
package wsa.handler;

import dao.DAOFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import jdbc.ConnectionHolder;
import jdbc.JdbcUtils;
import jdbc.SqlTypeValue;
import jdbc.StatementUtils;
import jdbc.function.SQLFunction;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import util.LabelValue;
import util.StringUtils;
import util.XmlUtils;

import wsa.cache.Cache;
import wsa.cache.CacheManager;
import wsa.connector.ConnectorException;
import wsa.connector.JdbcConnector;
import wsa.context.MessageContext;
import wsa.mail.MailInfo;
import wsa.model.CustomInMessage;
import wsa.model.ParamInMessage;
import wsa.msg.MsgCallback;
import wsa.msg.MsgSender;
import wsa.msg.MsgSummary;
import wsa.msg.MsgSummaryHelper;
import wsa.security.User;
import wsa.wf.WorkFlow;
import wsa.wf.model.WorkFlowSummary;
import wsa.xml.XmlBufferWriter;
import wsa.xml.XmlParser;

/**
 * 消息处理类
 */
public class MsgHandler {

	/**
	 * 用户即时消息键值对
	 */
	private static Map<String, String> userMsgs = new HashMap<String, String>();

	/**
	 * 按类名实例化回调类,该类须实现MsgCallback接口
	 */
	private static MsgCallback newCallback(String className) throws Exception {
		// Loads the class through this class's loader with initialize set to false. asSubclass
		// throws ClassCastException when the class does not implement MsgCallback, so a wrong name
		// in callback_class fails here.
		Class<? extends MsgCallback> clasz = Class.forName(className, false,
				MsgHandler.class.getClassLoader()).asSubclass(MsgCallback.class);
		// newInstance needs an accessible no-argument constructor, and each call creates a fresh
		// callback object.
		return clasz.newInstance();
	}

	/**
	 * 检查用户消息
	 * 
	 * @throws ConnectorException
	 */
	public HashMap<String, String> checkUserMsg(User user)
			throws ConnectorException {
		// The counts come from the database on the current thread's connection; the instant text
		// and today's date are added after them.
		Connection conn = ConnectionHolder.getCurrentConnection();
		HashMap<String, String> msg = new HashMap<String, String>();
		MsgSummary msgSummary = MsgSummaryHelper.getMsgSummary(conn,
				user.getUserId());
		List<WorkFlowSummary> workFlowSummaries = WorkFlow.getUnderwayCount(
				conn, user.getUserId());
		// Attaches the user's underway workflow summaries to the summary object before its counts
		// are copied into the map below.
		msgSummary.setWorkFlowSummarys(workFlowSummaries);
		// Each count is stored as a string, so every value in the map is a String; for example,
		// three general messages give normal_msg="3".
		msg.put("normal_msg", String.valueOf(msgSummary.getGeneralCount()));
		msg.put("task_msg", String.valueOf(msgSummary.getTaskCount()));
		msg.put("warn_msg", String.valueOf(msgSummary.getWarnCount()));
		msg.put("workflow_msg", String.valueOf(msgSummary.getWorkflowCount()));
		msg.put("emerg_msg", "");// 紧急消息暂为空

		String userCode = user.getUserCode();
		CacheManager cacheManager = CacheManager.getInstance();
		// getCache returns null when this cache is not configured, and that null selects the
		// in-memory userMsgs fallback below.
		Cache cache = cacheManager
				.getCache("INSTANTMESSAGE:userSessionCache");
		String imsg = null;
		if (cache != null) {
			imsg = (String) cache.get(userCode);
			if (imsg != null) {
				// Removing the text after reading it delivers pending text once; a later check
				// returns an empty string until sendInstantMsg adds more.
				cache.remove(userCode);
			}
		} else {
			// 如果没有配置缓存则,使用内存中的键值对
			synchronized (userMsgs) {
				imsg = userMsgs.get(userCode);
				userMsgs.remove(userCode);
			}
		}
		if (imsg == null) {
			// When no text is pending, the result holds an empty string, never null.
			imsg = "";
		}
		msg.put("inst_msg", imsg);// 立即消息

		// 时间
		Calendar cal = Calendar.getInstance();
		msg.put("year", cal.get(Calendar.YEAR) + "");
		// Calendar.MONTH is zero-based, hence the +1. Months and days below 10 are zero-padded, so
		// March 5 gives month "03" and day "05".
		int month = cal.get(Calendar.MONTH) + 1;
		if (month < 10) {
			msg.put("month", "0" + month);
		} else {
			msg.put("month", month + "");
		}
		int day = cal.get(Calendar.DAY_OF_MONTH);
		if (day < 10) {
			msg.put("day", "0" + day);
		} else {
			msg.put("day", day + "");
		}

		return msg;
	}

	/**
	 * 发送实时消息<br/>
	 * 有缓存时存入缓存,否则存入内存
	 * 
	 * @param msgContext
	 * @throws ConnectorException
	 */
	public void sendInstantMsg(MessageContext msgContext)
			throws ConnectorException {
		// userCodes is a semicolon-separated list; for example, "u1;u2" queues the same text for
		// u1 and for u2. String.split drops trailing empty strings, so a trailing semicolon adds
		// no empty code.
		String userCodes = (String) msgContext.getAttribute("userCodes");
		String msgContent = (String) msgContext.getAttribute("msgContent");
		String[] usCodes = userCodes.split(";");
		int len = usCodes.length;
		User curUser = msgContext.getUser();
		DateFormat df = DateFormat.getDateTimeInstance();
		String dateStr = df.format(new Date());
		// The stored text is the content, then a line with the sender's name and the current
		// date-time in the default locale format, then a blank line, so several messages appended
		// for one user stay separated.
		StringBuilder sb = new StringBuilder();
		sb.append(msgContent);
		sb.append("\n");
		sb.append("发信人：");
		sb.append(curUser.getUserName());
		sb.append("     发信日期：");
		sb.append(dateStr);
		sb.append("\n\n");
		String msg = sb.toString();
		CacheManager cacheManager = CacheManager.getInstance();
		Cache cache = cacheManager
				.getCache("INSTANTMESSAGE:userSessionCache");
		for (int i = 0; i < len; i++) {
			String uscode = usCodes[i];
			if (cache != null) {
				String old = (String) cache.get(uscode);
				// Appends to any text already waiting for this user instead of replacing it, so
				// messages build up until checkUserMsg reads and removes them.
				cache.put(uscode, old == null ? msg : old + msg);
			} else {
				synchronized (userMsgs) {
					String old = userMsgs.get(uscode);
					userMsgs.put(uscode, old == null ? msg : old + msg);
				}
			}
		}
		// Writes 1 straight into the response buffer, without the Response and svl elements the
		// other operations write.
		msgContext.getResponseEnv().getXmlBuffer().append(1);
	}

	/**
	 * 发送消息<br>
	 * 如果设为发邮件,将同时加入邮件队列
	 */
	public void sendMsg(MessageContext msgContext) throws ConnectorException {
		Connection conn = ConnectionHolder.getCurrentConnection();

		// The incoming XML is a root whose child nodes are rows, and each row's child nodes are
		// field elements such as topic or receiveId.
		CustomInMessage cim = (CustomInMessage) msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = cim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", cim.getNamespace());

		// map holds one row's column values keyed by column name and is cleared after each row.
		HashMap<String, SqlTypeValue> map = new HashMap<String, SqlTypeValue>(); // 值捉器
		// 拼装查询语句
		String sql_fld2 = "(msg_id, entry_id, ver_no, topic, msg_type, priority, msg_text, send_id, send_time, "
				+ "send_url, due_time, receive_id, status, receive_url,callback_class)";
		// values holds one row's parameters in placeholder order: entry_id, ver_no, topic,
		// msg_type, priority, msg_text, send_id, send_url, due_time, receive_id, status,
		// receive_url, callback_class, thirteen in all. The database fills msg_id and send_time.
		List<SqlTypeValue> values = new ArrayList<SqlTypeValue>();
		Document doc = null;
		try {
			// A parse failure is wrapped in ConnectorException before any statement is prepared.
			doc = XmlUtils.getDocument(cim.getXml());
		} catch (Exception e1) {
			throw new ConnectorException(e1);
		}

		PreparedStatement pstmt = null;
		int success = 0;

		Element rows = doc.getDocumentElement();
		NodeList nlist = rows.getChildNodes();
		int k = nlist.getLength();
		try {
			MailInfo mailInfo = null; // 发邮件时用到
			List<MailInfo> mailInfos = new ArrayList<MailInfo>();

			for (int i = 0; i < k; i++) { // i 代表行
				Node row = nlist.item(i);
				NodeList nl = row.getChildNodes();
				int len = nl.getLength();
				for (int j = 0; j < len; j++) { // j 表明节点

					// Each child of a row is cast to Element, so rows must contain only element
					// nodes; a text node between fields would make the cast throw
					// ClassCastException.
					Element node = (Element) nl.item(j);
					String localName = node.getNodeName();
					String value = node.getTextContent();
					if (value != null) {
						value = value.trim();
					}
					// After trimming, empty text counts as absent; for example, a priority element
					// holding only spaces gives null.
					if (value != null && value.length() == 0) {
						value = null;
					}
					// Optional fields are stored only when present and get a typed null default
					// below. topic, msgType, sendId and receiveId are stored even when their value
					// is null.
					if ("entryId".equals(localName)) {
						if (value != null) {
							map.put("entry_id", XmlParser.getSqlTypeValue(
									"string", value));
						}
					} else if ("verNo".equals(localName)) {
						if (value != null) {
							map.put("ver_no", XmlParser.getSqlTypeValue("int",
									value));
						}
					} else if ("topic".equals(localName)) {
						map.put("topic", XmlParser.getSqlTypeValue("string",
								value));
					} else if ("msgType".equals(localName)) {
						map.put("msg_type", XmlParser.getSqlTypeValue("int",
								value));
					} else if ("priority".equals(localName)) {
						if (value != null) {
							map.put("priority", XmlParser.getSqlTypeValue(
									"int", value));
						}
					} else if ("msgText".equals(localName)) {
						if (value != null) {
							map.put("msg_text", XmlParser.getSqlTypeValue(
									"string", value));
						}
					} else if ("sendId".equals(localName)) {
						map
								.put("send_id", XmlParser.getSqlTypeValue(
										"string", value));
					} else if ("dueTime".equals(localName)) {
						if (value != null) {
							map.put("due_time", XmlParser.getSqlTypeValue(
									"timestamp", value));
						}
					} else if ("receiveId".equals(localName)) {
						map.put("receive_id", XmlParser.getSqlTypeValue(
								"string", value));
					} else if ("sendUrl".equals(localName)) {
						if (value != null) {
							map.put("send_url", XmlParser.getSqlTypeValue(
									"string", value));
						}
					} else if ("receiveUrl".equals(localName)) {
						// receive_url
						if (value != null) {
							map.put("receive_url", XmlParser.getSqlTypeValue(
									"string", value));
						}
					} else if ("callbackClass".equals(localName)) {
						if (value != null) {
							map.put("callback_class", XmlParser
									.getSqlTypeValue("string", value));
						}
					} else if ("sendEmail".equals(localName)) {
						// 是否要发邮件
						if (mailInfo == null && "1".equals(value)) {
							mailInfo = new MailInfo();
						}
					}
				}
				// From here the row's values are appended in column order. A missing optional
				// field becomes a null of that column's SQL type, so the list still fills every
				// placeholder.
				SqlTypeValue stv = map.get("entry_id");
				if (stv != null) {
					values.add(stv);
				} else {
					values.add(new SqlTypeValue(Types.VARCHAR, null));
				}
				stv = map.get("ver_no");
				if (stv != null) {
					values.add(stv);
				} else {
					values.add(new SqlTypeValue(Types.INTEGER, null));
				}
				stv = map.get("topic");
				// For a mail row, the topic becomes the mail subject, msg_text the content,
				// send_id the sender address and receive_id the only recipient.
				if (mailInfo != null) {
					mailInfo.setSubject((String) stv.getValue());
				}
				values.add(stv);
				stv = map.get("msg_type");
				values.add(stv);
				stv = map.get("priority");
				values.add(stv);
				stv = map.get("msg_text");
				if (stv != null) {
					if (mailInfo != null) {
						mailInfo.setContent((String) stv.getValue());
					}
					values.add(stv);
				} else {
					values.add(new SqlTypeValue(Types.VARCHAR, null));
				}
				stv = map.get("send_id");// 作为邮件的发信人
				if (mailInfo != null) {
					mailInfo.setFromAddr((String) stv.getValue());
				}
				values.add(stv);
				// send_url
				stv = map.get("send_url");
				if (stv != null) {
					values.add(stv);
				} else {
					values.add(new SqlTypeValue(Types.VARCHAR, null));
				}
				stv = map.get("due_time");
				if (stv != null) {
					values.add(stv);
				} else {
					values.add(new SqlTypeValue(Types.TIMESTAMP, null));
				}
				stv = map.get("receive_id");
				if (mailInfo != null) {
					List<String> recipients = mailInfo.getRecipientTos();
					if (recipients == null) {
						recipients = new ArrayList<String>();
						mailInfo.setRecipientTos(recipients);
					}
					recipients.add((String) stv.getValue());
				}
				values.add(stv);
				// No field above stores a status key, so this lookup finds nothing and each row is
				// inserted as queued.
				stv = map.get("status");
				if (stv != null) {
					values.add(stv);
				} else {
					values.add(new SqlTypeValue(Types.VARCHAR, "queued"));
				}

				// receive_url
				stv = map.get("receive_url");
				if (stv != null) {
					values.add(stv);
				} else {
					values.add(new SqlTypeValue(Types.VARCHAR, null));
				}

				// call back
				stv = map.get("callback_class");
				if (stv != null) {
					values.add(stv);
				} else {
					values.add(new SqlTypeValue(Types.VARCHAR, null));
				}

				// 清空值捉器,供下一行使用
				map.clear();
				// Mail is only collected here and queued after the whole batch has run, so a
				// failing insert queues no mail.
				if (mailInfo != null) {
					mailInfos.add(mailInfo);
					mailInfo = null;
				}

				// The insert is prepared on the first row and reused for every row through the
				// batch. An empty root leaves pstmt null, nothing runs and success stays 0.
				if (pstmt == null) {
					String sql = "insert into ws_current_msg " + sql_fld2
							+ " values (ws_current_msg_seq.nextval, ?, ?, ?, "
							+ "?, ?, ?, ?, sysdate, ?, ?, ?, ?, ?, ?)";
					pstmt = conn.prepareStatement(sql);
				}
				// Binds this row's values, then clears the list so the next row starts again at
				// the first placeholder.
				StatementUtils.setParameterValues(pstmt, values);
				values.clear();
				pstmt.addBatch();
			}
			if (pstmt != null) {
				pstmt.executeBatch();
				pstmt.close();
				// success becomes 1 once the batch has executed; it is not a count of inserted
				// rows.
				success = 1;
			}
			for (MailInfo mail : mailInfos) {
				// Recipients are joined with semicolons; because each MailInfo comes from one row,
				// the list holds a single receive_id.
				MsgSender.addMailQueue(conn, mail.getFromAddr(), mail
						.getSubject(), mail.getContent(), StringUtils.join(
						mail.getRecipientTos().toArray(), ";"), null);
			}
		} catch (Exception e) {
			// Any failure, SQL or otherwise, is wrapped in ConnectorException, and the finally
			// block still closes the statement.
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeStatement(pstmt);
		}
		// Wraps success in an svl element, then closes the Response element opened at the start.
		xbw.writeStartElement("svl");
		xbw.writeCharacters(success);
		xbw.writeEndElement();
		xbw.writeEndElement();
	}

	/**
	 * 将要查看的消息从 ws_current_msg 中移动ws_history_msg中去
	 */
	public void viewMsg(MessageContext msgContext) throws ConnectorException {
		Connection conn = ConnectionHolder.getCurrentConnection();
		ParamInMessage pim = (ParamInMessage) msgContext.getInMsg();

		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());

		List<LabelValue> list = pim.getVls();
		// The first parameter is the numeric msg_id; a non-numeric value makes Long.parseLong
		// throw NumberFormatException before any SQL runs.
		String msgId = list.get(0).getValue();
		long msg_id = Long.parseLong(msgId);
		PreparedStatement pstmt = null;
		try {
			StringBuilder buf = new StringBuilder();
			// The copy keeps the row's columns, stamps sysdate in two places and sets the status
			// to finished. It must run before the delete because it selects from ws_current_msg.
			buf.append("insert into ws_history_msg "
					+ "select t.msg_id,t.entry_id,t.ver_no,t.topic,t.msg_type,t.priority,"
					+ "t.msg_text,t.send_id,t.send_time,t.send_url,t.due_time,t.receive_id,sysdate,"
					+ "'finished',t.receive_url,sysdate from ws_current_msg t "
					+ "where t.msg_id=?");
			pstmt = conn.prepareStatement(buf.toString());
			pstmt.setLong(1, msg_id);
			pstmt.executeUpdate();
			pstmt.close();
			// Deleting by msg_id completes the move, and the response value is 1 once both
			// statements complete.
			pstmt = conn
					.prepareStatement("delete from ws_current_msg where msg_id=?");
			pstmt.setLong(1, msg_id);
			pstmt.executeUpdate();
			pstmt.close();
			xbw.writeStartElement("svl");
			xbw.writeCharacters(1);
			xbw.writeEndElement();
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeStatement(pstmt);
		}
		xbw.writeEndElement();
	}

	/**
	 * 关闭消息:移入ws_history_msg并从ws_current_msg中删除
	 */
	@SuppressWarnings("unchecked")
	public void closeTask(MessageContext msgContext) throws ConnectorException {
		Connection conn = ConnectionHolder.getCurrentConnection();
		ParamInMessage pim = (ParamInMessage) msgContext.getInMsg();

		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());

		List<LabelValue> vls = pim.getVls();
		String msgId = vls.get(0).getValue();
		String msgText = null;
		// A second parameter, when present and not blank after trimming, replaces msg_text in the
		// history copy; otherwise the original text is copied.
		if (vls.size() > 1) {
			msgText = vls.get(1).getValue();
		}
		if (msgText != null && (msgText = msgText.trim()).length() == 0) {
			msgText = null;
		}
		String sql = null;
		PreparedStatement pstmt = null;
		int success = 0;

		ResultSet rs = null;
		try {
			StringBuilder buf = new StringBuilder();
			buf.append("insert into ws_history_msg "
					+ "select t.msg_id,t.entry_id,t.ver_no,t.topic,t.msg_type,t.priority,");
			// The text placeholder exists only when replacement text is given, so the msg_id index
			// shifts: with text it is parameter 2, without text it is parameter 1.
			if (msgText == null) {
				buf.append("t.msg_text,");
			} else {
				buf.append("?,");
			}
			buf
					.append("t.send_id,t.send_time,t.send_url,t.due_time,t.receive_id,sysdate,"
							+ "'closed',t.receive_url,sysdate from ws_current_msg t "
							+ "where t.msg_id=?");
			sql = buf.toString();
			pstmt = conn.prepareStatement(sql);
			int index = 1;
			if (msgText != null) {
				pstmt.setString(index++, msgText);
			}
			pstmt.setLong(index, Long.parseLong(msgId));
			pstmt.executeUpdate();
			pstmt.close();
			// callback_class must be read before the delete, because the row is gone afterwards.
			pstmt = conn
					.prepareStatement("select callback_class from ws_current_msg where msg_id=?");
			pstmt.setLong(1, Long.parseLong(msgId));
			rs = pstmt.executeQuery();
			String callbackclass = null;
			if (rs.next()) {
				callbackclass = rs.getString(1);
			}
			rs.close();
			pstmt.close();
			pstmt = conn
					.prepareStatement("delete from ws_current_msg where msg_id=?");
			pstmt.setLong(1, Long.parseLong(msgId));
			// success is the number of rows deleted: 1 for a matching id, 0 when the id matched
			// nothing.
			success = pstmt.executeUpdate();
			pstmt.close();
			// WS_CURRENT_MSG中记录回调类的类名,回调类应实现MsgCallback接口
			// 切换状态时实例化该回调类并执行其回调方法
			if (callbackclass != null && callbackclass.trim().length() == 0) {
				callbackclass = null;
			}
			if (callbackclass != null) {
				try {
					MsgCallback callback = newCallback(callbackclass);
					// The callback receives the handler's own connection, the id as a string and
					// the new status, so its database work uses that same connection.
					Map<String, Object> keys = new WeakHashMap<String, Object>();
					keys.put("current_conn", conn);
					keys.put("msg_id", msgId);
					keys.put("msg_status", "closed");
					callback.callback(keys);
				} catch (Exception e) {
					// Callback failures, including class loading and instantiation, are wrapped in
					// ConnectorException; by then the history insert and the delete have already
					// run on the connection.
					throw new ConnectorException(e);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// translateSQLException receives the history insert text held in sql, whichever
			// statement failed.
			throw ConnectorException.translateSQLException(sql, e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}
		xbw.writeStartElement("svl");
		xbw.writeCharacters(success);
		xbw.writeEndElement();
		xbw.writeEndElement();
	}

	/**
	 * 修改状态为underway
	 */
	@SuppressWarnings("unchecked")
	public void handleTask(MessageContext msgContext) throws ConnectorException {
		
		// The connector's name selects the DAO whose SQL dialect supplies the database's
		// current-date function.
		JdbcConnector connector = msgContext.getConnector();
		Connection conn = ConnectionHolder.getCurrentConnection();
		ParamInMessage pim = (ParamInMessage) msgContext.getInMsg();

		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());

		List<LabelValue> vls = pim.getVls();
		String msgId = vls.get(0).getValue();

		int success = 0;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		StringBuilder buf = new StringBuilder();
		buf.append("update ws_current_msg set status='underway',receive_time=");
		Map<String, SQLFunction> map = DAOFactory.createDAO(connector.getConnectorName()).getDialect().getSqlFunctions();
		// getdate is rendered with no arguments into the SQL text, so the database clock sets
		// receive_time, in the dialect's own syntax.
		SQLFunction sqldate = (SQLFunction) map.get("getdate");
		buf.append(sqldate.render(null));
		buf.append(" where msg_id=?");
		String sql = buf.toString();
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, Long.parseLong(msgId));
			// Only status and receive_time change, and the row stays in ws_current_msg; success is
			// the updated row count.
			success = pstmt.executeUpdate();
			pstmt.close();
			// The callback class is read from the same row after the update and run with status
			// underway, as in closeTask.
			pstmt = conn
					.prepareStatement("select callback_class from ws_current_msg where msg_id=?");
			pstmt.setLong(1, Long.parseLong(msgId));
			rs = pstmt.executeQuery();
			String callbackclass = null;
			if (rs.next()) {
				callbackclass = rs.getString(1);
			}
			rs.close();
			pstmt.close();
			// WS_CURRENT_MSG中记录回调类的类名,回调类应实现MsgCallback接口
			// 切换状态时实例化该回调类并执行其回调方法
			if (callbackclass != null && callbackclass.trim().length() == 0) {
				callbackclass = null;
			}
			if (callbackclass != null) {
				try {
					MsgCallback callback = newCallback(callbackclass);
					Map<String, Object> keys = new WeakHashMap<String, Object>();
					keys.put("current_conn", conn);
					keys.put("msg_id", msgId);
					keys.put("msg_status", "underway");
					callback.callback(keys);
				} catch (Exception e) {
					throw new ConnectorException(e);
				}
			}
		} catch (SQLException e) {
			throw ConnectorException.translateSQLException(sql, e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}
		xbw.writeStartElement("svl");
		xbw.writeCharacters(success);
		xbw.writeEndElement();
		xbw.writeEndElement();
	}

	/**
	 * 将要完成的消息从 ws_current_msg 中移动ws_history_msg中去
	 */
	@SuppressWarnings("unchecked")
	public void finishTask(MessageContext msgContext) throws ConnectorException {
		Connection conn = ConnectionHolder.getCurrentConnection();

		ParamInMessage pim = (ParamInMessage) msgContext.getInMsg();

		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());

		List<LabelValue> vls = pim.getVls();
		String msgId = vls.get(0).getValue();
		// Three parameters are required: an id, a flag and optional new text. The flag "0" means
		// the id is an entry_id; any other flag means it is a msg_id.
		String isMsgId = vls.get(1).getValue();
		String msgText = vls.get(2).getValue();
		if (msgText != null && msgText.trim().length() == 0) {
			msgText = null;
		}
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = null;
		String entityId = null;
		int success = 0;
		try {
			if ("0".equals(isMsgId)) {
				entityId = msgId;
				pstmt = conn
						.prepareStatement("select msg_id from ws_current_msg where entry_id = ? order by msg_id");
				pstmt.setString(1, msgId);
				rs = pstmt.executeQuery();
				if (rs.next()) {
					msgId = rs.getString(1);
					rs.close();
					pstmt.close();
				} else {
					throw new ConnectorException("不存在实体主键为" + msgId + "的消息。");
				}
			} else {
				// For a msg_id, its entry_id is looked up; if the row is absent or its entry_id is
				// null, entityId stays null.
				pstmt = conn
						.prepareStatement("select entry_id from ws_current_msg where msg_id = ?");
				pstmt.setLong(1, Long.parseLong(msgId));
				rs = pstmt.executeQuery();
				if (rs.next()) {
					entityId = rs.getString(1);
				}
				rs.close();
				pstmt.close();
			}
			// A missing msg_id writes the response with 0 and returns early, closing the same two
			// elements as the normal path.
			if (msgId == null || msgId.trim().length() == 0) {
				xbw.writeStartElement("svl");
				xbw.writeCharacters(success);
				xbw.writeEndElement();
				xbw.writeEndElement();
				return;
			}
			// The history copy covers the chosen msg_id only, with status finished and the
			// optional replacement text bound as in closeTask.
			StringBuilder buf = new StringBuilder();
			buf.append("insert into ws_history_msg "
					+ "select t.msg_id,t.entry_id,t.ver_no,t.topic,t.msg_type,t.priority,");
			if (msgText == null) {
				buf.append("t.msg_text,");
			} else {
				buf.append("?,");
			}
			buf.append("t.send_id,t.send_time,t.send_url,t.due_time,t.receive_id,sysdate,"
					+ "'finished',t.receive_url,sysdate from ws_current_msg t "
					+ "where t.msg_id=?");
			sql = buf.toString();
			pstmt = conn.prepareStatement(sql);
			int index = 1;
			if (msgText != null) {
				pstmt.setString(index++, msgText);
			}
			pstmt.setLong(index, Long.parseLong(msgId));
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = conn
					.prepareStatement("select callback_class from ws_current_msg where msg_id=?");
			pstmt.setLong(1, Long.parseLong(msgId));
			rs = pstmt.executeQuery();
			String callbackclass = null;
			if (rs.next()) {
				callbackclass = rs.getString(1);
			}
			rs.close();
			pstmt.close();
			// With an entity id, every current row of that entry is deleted, not only the copied
			// one; without one, only msg_id is deleted. success is the delete count, for example 2
			// when an entry had two pending messages.
			if (entityId == null) {
				pstmt = conn
						.prepareStatement("delete from ws_current_msg where msg_id=?");
				pstmt.setLong(1, Long.parseLong(msgId));
			} else {
				pstmt = conn
						.prepareStatement("delete ws_current_msg where entry_id=?");
				pstmt.setString(1, entityId);
			}
			success = pstmt.executeUpdate();
			pstmt.close();
			// WS_CURRENT_MSG中记录回调类的类名,回调类应实现MsgCallback接口
			// 切换状态时实例化该回调类并执行其回调方法
			if (callbackclass != null && callbackclass.trim().length() == 0) {
				callbackclass = null;
			}
			if (callbackclass != null) {
				try {
					// The callback receives the resolved msg_id, even when the caller passed an
					// entry id.
					MsgCallback callback = newCallback(callbackclass);
					Map<String, Object> keys = new WeakHashMap<String, Object>();
					keys.put("current_conn", conn);
					keys.put("msg_id", msgId);
					keys.put("msg_status", "finished");
					callback.callback(keys);
				} catch (Exception e) {
					throw new ConnectorException(e);
				}
			}
		} catch (SQLException e) {
			throw new ConnectorException(sql, e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}
		xbw.writeStartElement("svl");
		xbw.writeCharacters(success);
		xbw.writeEndElement();
		xbw.writeEndElement();
	}

	/**
	 * 转发任务:ws_current_msg中的消息移入ws_history_msg,
	 * 并按收信人在ws_current_msg中生成新任务消息,新消息的属性与转发的任务一样
	 */
	@SuppressWarnings("unchecked")
	public void transmitMsg(MessageContext msgContext) throws ConnectorException {
		Connection conn = ConnectionHolder.getCurrentConnection();
		ParamInMessage pim = (ParamInMessage) msgContext.getInMsg();

		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());

		// Three parameters are read: msg_id, the receivers string and optional replacement text.
		// Blank text keeps the original text.
		String msgId = ((LabelValue) pim.getVls().get(0)).getValue();
		String recivers = ((LabelValue) pim.getVls().get(1)).getValue();
		String msgText = ((LabelValue) pim.getVls().get(2)).getValue();
		if (msgText != null && (msgText = msgText.trim()).length() == 0) {
			msgText = null;
		}
		PreparedStatement pstmt = null;
		String status = "0";
		long lmsgid = Long.parseLong(msgId);
		try {
			StringBuilder buf = new StringBuilder(100);
			// The forwarded message is archived first with status transmit, while its row is still
			// in ws_current_msg for the next insert to read.
			buf.append("insert into ws_history_msg "
					+ "select t.msg_id,t.entry_id,t.ver_no,t.topic,t.msg_type,t.priority,"
					+ "t.msg_text,t.send_id,t.send_time,t.send_url,t.due_time,t.receive_id,sysdate,"
					+ "'transmit',t.receive_url,sysdate from ws_current_msg t "
					+ "where t.msg_id=?");
			String sql = buf.toString();
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, lmsgid);
			pstmt.executeUpdate();
			pstmt.close();
			// Empties the builder so it can be reused for the second statement.
			buf.setLength(0);
			// 生成新任务信息
			buf.append("insert into ws_current_msg (msg_id, entry_id, ver_no, topic, msg_type, priority, msg_text, send_id, send_time, send_url, ");
			// The new rows copy the original's fields, with some changes. The former receive_id
			// becomes send_id and send_time is sysdate. Each value from table(split(?)) on the
			// receivers string becomes receive_id, giving one queued row per value, each with its
			// own sequence id.
			buf.append("due_time, receive_id, status, receive_url, callback_class) select ws_current_msg_seq.nextval,entry_id, a.ver_no, a.topic, a.msg_type, a.priority, ");
			if (msgText == null) {
				buf.append("a.msg_text");
			} else {
				buf.append("?");

			}
			buf.append(", a.receive_id, sysdate,a.send_url, a.due_time, b.column_value,");
			buf.append(" 'queued', a.receive_url, a.callback_class from ws_current_msg a, table(split(");
			buf.append("?");
			buf.append(")) b where a.msg_id = ?");

			sql = buf.toString();
			pstmt = conn.prepareStatement(sql);
			// Placeholders are the optional text, then the receivers string, then msg_id; with
			// text they are 1, 2 and 3, without text 1 and 2.
			int index = 1;
			if (msgText != null) {
				pstmt.setString(index++, msgText);
			}
			pstmt.setString(index++, recivers);
			pstmt.setLong(index, lmsgid);
			pstmt.executeUpdate();
			pstmt.close();
			// The original row is deleted last, after both inserts have read from it.
			pstmt = conn
					.prepareStatement("delete from ws_current_msg where msg_id=?");
			pstmt.setLong(1, lmsgid);
			pstmt.executeUpdate();
			pstmt.close();

		} catch (SQLException e) {
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeStatement(pstmt);
		}
		xbw.writeStartElement("svl");
		// status is written as the svl value, and this method leaves it at "0".
		xbw.writeCharacters(status);
		xbw.writeEndElement();
		xbw.writeEndElement();
	}

	/**
	 * 查询ws_current_msg中该实体主键的消息数
	 */
	public void hasMsg(MessageContext msgContext) throws ConnectorException {
		Connection conn = ConnectionHolder.getCurrentConnection();
		ParamInMessage pim = (ParamInMessage) msgContext.getInMsg();

		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());

		String entryId = ((LabelValue) pim.getVls().get(0)).getValue();

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String status = "0";
		// count(*) returns one row even when nothing matches, so status becomes the count as a
		// string, such as "0" or "2".
		String sql = "select count(*) from ws_current_msg where entry_id = ?";
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, entryId);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				status = rs.getString(1);
			}
		} catch (SQLException e) {
			throw ConnectorException.translateSQLException(sql, e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);

		}

		xbw.writeStartElement("svl");
		xbw.writeCharacters(status);
		xbw.writeEndElement();
		xbw.writeEndElement();
	}

}
