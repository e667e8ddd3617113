package wsa.wf.model;

import java.io.Serializable;
import java.util.List;

/**
 * A path leading out of a node to its destination node. Serializable, since it is held by the
 * cached WorkFlowNode. pathSkips is set only when skip is true, and stays null otherwise.
 */
public class WorkFlowPath implements Serializable {

	private int pathId;

	private String pathName;

	private int destNodeId;

	private boolean skip;

	private List<WorkFlowPathSkip> pathSkips;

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

	public int getDestNodeId() {
		return destNodeId;
	}

	public void setDestNodeId(int destNodeId) {
		this.destNodeId = destNodeId;
	}

	public boolean isSkip() {
		return skip;
	}

	public void setSkip(boolean skip) {
		this.skip = skip;
	}

	public List<WorkFlowPathSkip> getPathSkips() {
		return pathSkips;
	}

	public void setPathSkips(List<WorkFlowPathSkip> pathSkips) {
		this.pathSkips = pathSkips;
	}

}
