/*
 * A plain holder pairing a workflow's number and name with a task count, with no logic of its own.
 */
package wsa.wf.model;

/**
 * Number of a user's open tasks in one workflow.
 */
public class WorkFlowSummary {

	private String workflowNo;

	private String workflowName;

	/**
	 * An int, so it reads 0 until setCount is called and is never null.
	 */
	private int count;

	public String getWorkflowNo() {
		return workflowNo;
	}

	public void setWorkflowNo(String workflowNo) {
		this.workflowNo = workflowNo;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

}
