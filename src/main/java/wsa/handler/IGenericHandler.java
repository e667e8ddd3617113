/*
 * Declares the single entry point through which a handler processes one message context.
 */
package wsa.handler;

import wsa.connector.ConnectorException;
import wsa.context.MessageContext;

public interface IGenericHandler {
	
	/**
	 * 负责处理该消息的业务逻辑
	 * 
	 * @param context
	 * @throws ConnectorException
	 */
	void handle(MessageContext context) throws ConnectorException;
}
