/*
 * Serializable carrier for where one workflow record stands: its workflow, record and entity, the
 * node reached with its sequence and track id, the target node, the path it came in by, an object
 * type and a skip flag. It holds values only; no method checks or relates them. No
 * serialVersionUID is declared, so the runtime derives one from the class shape, and changing the
 * fields stops earlier serialized copies from being read.
 */
package wsa.wf;

import java.io.Serializable;

/**
 * 当前节点对象类
 */
public class CurrentNode implements Serializable {
    /**
     * 工作流编号
     */
    private String wfNo;
    /**
     * 流转到的节点ID
     */
    private int nodeId;
    /**
     * 节点序列号
     */
    private int nodeSeq;
    /**
     * 记录ID
     */
    private long recordId;
    /**
     * 实体ID
     */
    private String entityId;
    /**
     * 节点跟踪ID
     */
    private long nodeTrackId;
    /**
     * 目标节点ID
     */
    private int destNode;

    /**
     * 前流转路径ID
     */
    private int pathId;
    /**
     * 前流转路径名称
     */
    private String pathName;
    /**
     * 对象类型
     */
    private int objType;
    /**
     * 是否需要跳过
     */
    private boolean skip;

    /**
     * Every field starts at its Java default: null strings, zero ids and a false skip flag.
     */
    public CurrentNode() {
    }

    public String getWfNo() {
        return wfNo;
    }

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

    public void setWfNo(String wfNo) {
        this.wfNo = wfNo;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public int getDestNode() {
        return destNode;
    }

    public void setDestNode(int destNode) {
        this.destNode = destNode;
    }

    public int getPathId() {
        return pathId;
    }

    public void setPathId(int pathId) {
        this.pathId = pathId;
    }

    public String getPathName() {
        return pathName;
    }

    public void setPathName(String pathName) {
        this.pathName = pathName;
    }

    public int getObjType() {
        return objType;
    }

    public void setObjType(int objType) {
        this.objType = objType;
    }

    public long getNodeTrackId() {
        return nodeTrackId;
    }

    public void setNodeTrackId(long nodeTrackId) {
        this.nodeTrackId = nodeTrackId;
    }

    /**
     * Record and track ids are long here while node ids are int, the same types WorkFlowContext
     * uses for recordId and nodeTrackId.
     */
    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public boolean isSkip() {
        return skip;
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }
}
