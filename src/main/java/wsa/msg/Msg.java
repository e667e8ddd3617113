/*
 * Mutable bean. The sender and the receiver each have an id and a URL, and the message has a
 * topic, text, type, priority, due time, status, callback class name and the sendEmail flag, along
 * with entryId and verNo. Numbers stay 0 and the other fields null or false until set, and nothing
 * is validated.
 */
package wsa.msg;

import java.io.Serializable;
import java.util.Date;

/**
 * 站内消息，对应表 ws_current_msg 的字段；由 MsgSender.sendMessage 写入。
 */
public class Msg implements Serializable {
	private static final long serialVersionUID = 1L;

	private String entryId;
	/**
	 * An int, so verNo is 0 until set.
	 */
	private int verNo;
	private String topic;
	private int msgType;
	private int priority;
	private String msgText;
	private String sendId;
	private String sendUrl;
	private Date dueTime;
	private String receiveId;
	private String receiveUrl;
	private String status;
	/**
	 * Class name held only as text; this bean never loads it.
	 */
	private String callbackClass;
	/** 是否同时发送邮件 */
	private boolean sendEmail;

	public String getEntryId() {
		return entryId;
	}

	public void setEntryId(String entryId) {
		this.entryId = entryId;
	}

	public int getVerNo() {
		return verNo;
	}

	public void setVerNo(int verNo) {
		this.verNo = verNo;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getMsgText() {
		return msgText;
	}

	public void setMsgText(String msgText) {
		this.msgText = msgText;
	}

	public String getSendId() {
		return sendId;
	}

	public void setSendId(String sendId) {
		this.sendId = sendId;
	}

	public String getSendUrl() {
		return sendUrl;
	}

	public void setSendUrl(String sendUrl) {
		this.sendUrl = sendUrl;
	}

	public Date getDueTime() {
		return dueTime;
	}

	/**
	 * Stores the caller's Date object itself, not a copy, so later changes to that Date also
	 * change this message's due time.
	 */
	public void setDueTime(Date dueTime) {
		this.dueTime = dueTime;
	}

	public String getReceiveId() {
		return receiveId;
	}

	public void setReceiveId(String receiveId) {
		this.receiveId = receiveId;
	}

	public String getReceiveUrl() {
		return receiveUrl;
	}

	public void setReceiveUrl(String receiveUrl) {
		this.receiveUrl = receiveUrl;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCallbackClass() {
		return callbackClass;
	}

	public void setCallbackClass(String callbackClass) {
		this.callbackClass = callbackClass;
	}

	public boolean isSendEmail() {
		return sendEmail;
	}

	public void setSendEmail(boolean sendEmail) {
		this.sendEmail = sendEmail;
	}
}
