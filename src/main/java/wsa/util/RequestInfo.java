/*
 * Mutable bean holding one request's namespace, operation, request and response message types, and
 * whether it came from the checkpoint service. Each field keeps its default (null or false) until
 * its setter is called.
 */
package wsa.util;

import wsa.model.MessageType;

/**
 * 请求信息
 */
public class RequestInfo {
	
	private String namespace;
	
	private String operation;
	
	/**
	 * Message type of the incoming request; resMsgType is kept separately, so a request and its
	 * response can have different types.
	 */
	private MessageType reqMsgType;
	
	private MessageType resMsgType;
	
	/**
	 * 是否是取自checkpoint服务的请求
	 */
	private boolean checkpointType;

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public MessageType getReqMsgType() {
		return reqMsgType;
	}

	public void setReqMsgType(MessageType reqMsgType) {
		this.reqMsgType = reqMsgType;
	}

	public MessageType getResMsgType() {
		return resMsgType;
	}

	public void setResMsgType(MessageType resMsgType) {
		this.resMsgType = resMsgType;
	}

	/**
	 * @return the checkpointType
	 */
	public boolean isCheckpointType() {
		return checkpointType;
	}

	/**
	 * @param checkpointType the checkpointType to set
	 */
	public void setCheckpointType(boolean checkpointType) {
		this.checkpointType = checkpointType;
	}
	
	
}
