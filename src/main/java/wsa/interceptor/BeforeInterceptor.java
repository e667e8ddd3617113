package wsa.interceptor;

import wsa.connector.ConnectorException;
import wsa.context.MessageContext;

/**
 * 前处理逻辑拦截接口
 */
public interface BeforeInterceptor {
	
	/** 前处理 **/
	public void before(MessageContext msgCtx) throws ConnectorException;
	
}
