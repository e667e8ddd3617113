/*
 * Callback contract receiving a parameter map keyed by these constants: message XML, message id,
 * status and the current connection.
 */
package wsa.msg;

import java.util.Map;

import wsa.connector.ConnectorException;

public interface MsgCallback {

	public static final String XML_KEY = "msg_xml";
	
	public static final String MSG_ID = "msg_id";
	
	public static final String MSG_STATUS = "msg_status";
	
	public static final String CURRENT_CONNECTION = "current_conn";
	
	public void callback(Map<String, Object> params) throws ConnectorException;
}
