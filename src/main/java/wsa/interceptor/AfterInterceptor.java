package wsa.interceptor;

import wsa.connector.ConnectorException;
import wsa.context.MessageContext;

/**
 * 后处理逻辑拦截接口
 */
public interface AfterInterceptor {
	
	/** 后处理 **/
	public void after(MessageContext msgCtx) throws ConnectorException;
	
}
