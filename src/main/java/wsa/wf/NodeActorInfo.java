/*
 * Plain holder for one handling of a workflow node: actor id and name, action time and remark,
 * each null until set.
 */
package wsa.wf;

import java.util.Date;

/**
 * Who handled a node, when, and with what remark.
 */
public class NodeActorInfo {

	private String actorId;

	private String actorName;

	/**
	 * The given Date object itself is stored, so later changes to it show here.
	 */
	private Date actTime;

	private String remark;

	public String getActorId() {
		return actorId;
	}

	public void setActorId(String actorId) {
		this.actorId = actorId;
	}

	public String getActorName() {
		return actorName;
	}

	public void setActorName(String actorName) {
		this.actorName = actorName;
	}

	public Date getActTime() {
		return actTime;
	}

	public void setActTime(Date actTime) {
		this.actTime = actTime;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

}
