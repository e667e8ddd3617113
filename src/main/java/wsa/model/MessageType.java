package wsa.model;

/**
 * 服务调用后返回的数据格式
 */
public enum MessageType {
	/**
	 * 信息类型为 text/xml
	 */
	XML,
	/**
	 * 信息类型为 application/json
	 */
	JSON,
	/**
	 * 信息类型为 text/plain
	 */
	TEXT,

	/**
	 * 信息类型为 text/html
	 */
	HTML,
	
	/** 空的信息，就是不设置content-type。*/
	NULL
}
