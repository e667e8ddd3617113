/*
 * Pairs a path name string with a WorkFlowNode; both are mutable and null until set.
 */
package wsa.wf.model;

public class NextNodeInfo {
	
	private String sourcePathName;
	
	private WorkFlowNode nextNode;

	public String getSourcePathName() {
		return sourcePathName;
	}

	public void setSourcePathName(String sourcePathName) {
		this.sourcePathName = sourcePathName;
	}

	public WorkFlowNode getNextNode() {
		return nextNode;
	}

	public void setNextNode(WorkFlowNode nextNode) {
		this.nextNode = nextNode;
	}

}
