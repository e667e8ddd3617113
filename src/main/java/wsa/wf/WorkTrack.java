/*
 * Plain holder for one track row of a workflow node: its id and name, time limit and time used as
 * BigDecimal, two name fields, source type, creation and finish times kept as strings, status,
 * result and remark.
 */
package wsa.wf;

import java.math.BigDecimal;

/**
 * One row of the track view (v_wf_node_track or v_wf_node_track_his).
 */
public class WorkTrack {

	private String nodeId;

	private String nodeName;

	/**
	 * Spelled timelimt; code that binds by property name must use timelimt, and renaming the field
	 * alone leaves the getter and setter names unchanged.
	 */
	private BigDecimal timelimt;

	/**
	 * BigDecimal keeps the value exactly as given, scale included; null means no value was set.
	 */
	private BigDecimal usetime;

	private String ybName;

	private String sbName;

	private String sourceType;

	/**
	 * Times are plain strings, so their format is whatever the loader supplies; nothing here
	 * parses or compares them.
	 */
	private String createTime;

	private String finishTime;

	private String status;

	private String handleResult;

	private String remark;

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public BigDecimal getTimelimt() {
		return timelimt;
	}

	public void setTimelimt(BigDecimal timelimt) {
		this.timelimt = timelimt;
	}

	public BigDecimal getUsetime() {
		return usetime;
	}

	public void setUsetime(BigDecimal usetime) {
		this.usetime = usetime;
	}

	public String getYbName() {
		return ybName;
	}

	public void setYbName(String ybName) {
		this.ybName = ybName;
	}

	public String getSbName() {
		return sbName;
	}

	public void setSbName(String sbName) {
		this.sbName = sbName;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(String finishTime) {
		this.finishTime = finishTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getHandleResult() {
		return handleResult;
	}

	public void setHandleResult(String handleResult) {
		this.handleResult = handleResult;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

}
