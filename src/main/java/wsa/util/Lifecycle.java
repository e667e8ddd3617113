package wsa.util;

import dspool.ConnectionInfo;

/**
 * 业务生命周期Interface.
 */
public interface Lifecycle {
	
	/**
	 * 做报文预处理.
	 */
	public void init(ConnectionInfo info) throws LifecycleException;
	
	/**
	 * 开始处理数据库连接.
	 */
	public void start() throws LifecycleException;
	
	/**
	 * 报文处理结束时候执行.
	 */
	public void stop()  throws LifecycleException;
}
