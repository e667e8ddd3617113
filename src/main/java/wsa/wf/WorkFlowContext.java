/*
 * Mutable holder handed to IEvent commit and rollback. It carries the ids of the workflow, entity,
 * record and tracks, the current user, remark and results, the assignee list, the loaded
 * definition, the current and next nodes and the JDBC connection. Each accessor reads or writes
 * its field directly with no checks, and clear drops the object references.
 */
package wsa.wf;

import java.sql.Connection;
import java.util.List;

import wsa.security.User;
import wsa.wf.model.WorkFlowDefination;
import wsa.wf.model.WorkFlowNode;

/**
 * WorkFlowContext类<br>
 * 工作流执行的上下文对象。此对象在整个工作流流转过程中保留。
 */
public class WorkFlowContext {
    private String wfNo;
    private String entityId;
    private long recordId;
    /**
     * trackId is an int while nodeTrackId, like recordId, is a long; the two are separate values
     * with separate setters.
     */
    private int trackId;
    private long nodeTrackId;
    private String remark;
    private User curUser;
    private String bizResult;
    /**
     * Starts at 0, which equals WorkFlowConstants.NO_HANDLE_RESULT until set.
     */
    private int handleResult;

    private String createId;
    private String topic;

    /**
     * The setter keeps the caller's list itself, so later changes to that list show through
     * getAssigner.
     */
    private List<String> assigner;
    private WorkFlowDefination workFlowDefination;
    private WorkFlowNode curNode;
    private WorkFlowNode nextNode;
    /**
     * Only held here: clear sets it to null without closing it, so closing stays with the code
     * that supplied it.
     */
    private Connection conn;

    public long getNodeTrackId() {

        return nodeTrackId;
    }

    public void setNodeTrackId(long nodeTrackId) {
        this.nodeTrackId = nodeTrackId;
    }

    public int getTrackId() {

        return trackId;
    }

    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }

    public List<String> getAssigner() {

        return assigner;
    }

    public void setAssigner(List<String> assigner) {
        this.assigner = assigner;
    }

    public String getRemark() {

        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public User getCurUser() {

        return curUser;
    }

    public void setCurUser(User curUser) {
        this.curUser = curUser;
    }

    public WorkFlowDefination getWorkFlowDefination() {
        return workFlowDefination;
    }

    public void setWorkFlowDefination(WorkFlowDefination workFlowDefination) {
        this.workFlowDefination = workFlowDefination;
    }

    public Connection getConn() {
        return conn;
    }

    public void setConn(Connection conn) {
        this.conn = conn;
    }

    public String getWfNo() {
        return wfNo;
    }

    public void setWfNo(String wfNo) {
        this.wfNo = wfNo;
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getCreateId() {
        return createId;
    }

    public void setCreateId(String createId) {
        this.createId = createId;
    }

    public WorkFlowNode getCurNode() {
        return curNode;
    }

    public void setCurNode(WorkFlowNode curNode) {
        this.curNode = curNode;
    }

    public WorkFlowNode getNextNode() {
        return nextNode;
    }

    public void setNextNode(WorkFlowNode nextNode) {
        this.nextNode = nextNode;
    }

    public String getBizResult() {
        return bizResult;
    }

    public void setBizResult(String bizResult) {
        this.bizResult = bizResult;
    }

    public int getHandleResult() {
        return handleResult;
    }

    public void setHandleResult(int handleResult) {
        this.handleResult = handleResult;
    }

    /**
     * Nulls only the six object references; ids, topic, remark, creator and both results keep
     * their values, so a reused context still carries the previous record's identifiers unless
     * they are set again.
     */
    public void clear() {
        this.assigner = null;
        this.curUser = null;
        this.curNode = null;
        this.nextNode = null;
        this.workFlowDefination = null;
        this.conn = null;
    }
}
