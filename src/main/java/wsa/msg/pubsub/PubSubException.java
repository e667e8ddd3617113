/*
 * Unchecked exception that the publisher and listeners use to wrap validation errors and
 * underlying failures.
 */
package wsa.msg.pubsub;

import exception.NestedRuntimeException;

/**
 * 消息发布订阅异常类。
 * 
 */
public class PubSubException extends NestedRuntimeException{
	public PubSubException(String msg) {
		super(msg);
	}
	public PubSubException(Throwable cause) {
		super(cause);
	}
	public PubSubException(String msg, Throwable cause) {
		super(msg, cause);
	}


}
