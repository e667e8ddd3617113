/*
 * Mutable serializable description of one node. It holds int and string number fields, a handler
 * list, an optional event class, boolean flags, two submit modes, a state value, a form, field
 * bindings, and links to a previous and a next WorkFlowPath. Each setter stores the given
 * reference as it is and each getter returns it, so lists passed in or out are shared with the
 * caller. Fields left unset hold Java defaults: 0, false or null.
 */
package wsa.wf.model;

import java.io.Serializable;
import java.util.List;

import wsa.wf.IEvent;

public class WorkFlowNode implements Serializable {

	private int nodeId;

	private int nodeSeq;

	private String nodeNo;

	private int nodeType;

	private int handlerType;

    /**
     * 处理人/角色/岗位
     */
	private List<String> handlers;
	
	/**
	 * The bounded wildcard allows only IEvent implementations to be stored; null means none is
	 * set.
	 */
	private Class<? extends IEvent> eventClass;
	
	private boolean back;

	private boolean repeal;

	private boolean cosign;

	private boolean sendMail;
	
	/**
	 * submitMode and allSubmitMode are plain ints with no range check here.
	 */
	private int submitMode;
	
	private int allSubmitMode;
	
	private boolean forceBack;
	
	private boolean forceRepeal;

	private String stateValue;

	private WorkFlowForm form;
	
	/**
	 * Each entry pairs a field name with an int bindingVar. This stays null until setFieldBinds is
	 * called.
	 */
	private List<WorkFlowFieldBind> fieldBinds;
	
	/**
	 * These hold WorkFlowPath references directly, one for each direction. Nothing here keeps them
	 * consistent with this node's own id.
	 */
	private WorkFlowPath prePath;
	
	private WorkFlowPath nextPath;

	public int getNodeId() {
		return nodeId;
	}

	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}

	public int getNodeSeq() {
		return nodeSeq;
	}

	public void setNodeSeq(int nodeSeq) {
		this.nodeSeq = nodeSeq;
	}

	public String getNodeNo() {
		return nodeNo;
	}

	public void setNodeNo(String nodeNo) {
		this.nodeNo = nodeNo;
	}

	public int getNodeType() {
		return nodeType;
	}

	public void setNodeType(int nodeType) {
		this.nodeType = nodeType;
	}

	public int getHandlerType() {
		return handlerType;
	}

	public void setHandlerType(int handlerType) {
		this.handlerType = handlerType;
	}

	public boolean isBack() {
		return back;
	}

	public void setBack(boolean back) {
		this.back = back;
	}

	public boolean isRepeal() {
		return repeal;
	}

	public void setRepeal(boolean repeal) {
		this.repeal = repeal;
	}

	public boolean isCosign() {
		return cosign;
	}

	public void setCosign(boolean cosign) {
		this.cosign = cosign;
	}

	public boolean isSendMail() {
		return sendMail;
	}

	public void setSendMail(boolean sendMail) {
		this.sendMail = sendMail;
	}
	
	public String getStateValue() {
		return stateValue;
	}

	public void setStateValue(String stateValue) {
		this.stateValue = stateValue;
	}

	public int getSubmitMode() {
		return submitMode;
	}

	public void setSubmitMode(int submitMode) {
		this.submitMode = submitMode;
	}

	public int getAllSubmitMode() {
		return allSubmitMode;
	}

	public void setAllSubmitMode(int allSubmitMode) {
		this.allSubmitMode = allSubmitMode;
	}
	
	public boolean isForceBack() {
		return forceBack;
	}

	public void setForceBack(boolean forceBack) {
		this.forceBack = forceBack;
	}

	public boolean isForceRepeal() {
		return forceRepeal;
	}

	public void setForceRepeal(boolean forceRepeal) {
		this.forceRepeal = forceRepeal;
	}

	public Class<? extends IEvent> getEventClass() {
		return eventClass;
	}

	public void setEventClass(Class<? extends IEvent> eventClass) {
		this.eventClass = eventClass;
	}

	public WorkFlowForm getForm() {
		return form;
	}

	public void setForm(WorkFlowForm form) {
		this.form = form;
	}

	public List<WorkFlowFieldBind> getFieldBinds() {
		return fieldBinds;
	}

	public void setFieldBinds(List<WorkFlowFieldBind> fieldBinds) {
		this.fieldBinds = fieldBinds;
	}
	
	public List<String> getHandlers() {
		return handlers;
	}

	public void setHandlers(List<String> handlers) {
		this.handlers = handlers;
	}

	public WorkFlowPath getPrePath() {
		return prePath;
	}

	public void setPrePath(WorkFlowPath prePath) {
		this.prePath = prePath;
	}

	public WorkFlowPath getNextPath() {
		return nextPath;
	}

	public void setNextPath(WorkFlowPath nextPath) {
		this.nextPath = nextPath;
	}
}
