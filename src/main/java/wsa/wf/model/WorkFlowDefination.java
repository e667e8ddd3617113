/*
 * Mutable serializable definition holding string settings, a start node id, an end node id, and a
 * map of nodes keyed by int id. The map is created with the object and filled through putNode, and
 * getNode and getNodes read it. The start and end ids are plain ints that nothing here checks
 * against the map.
 */
package wsa.wf.model;

import java.io.Serializable;
import java.util.HashMap;

public class WorkFlowDefination implements Serializable {

	private String workflowNo;

	private String workflowName;

	private String workflowGenNo;

	private String tableName;

	private String pkColumnName;

	private String stateColumnName;

	private String resultColumnName;

	private String resultDictId;

	private int startNodeId;

	private int endNodeId;
	
	/**
	 * Never null once the object is built. Keys are the ids passed to putNode, not read from the
	 * node, so a key can differ from that node's getNodeId.
	 */
	private HashMap<Integer, WorkFlowNode> nodes = new HashMap<Integer, WorkFlowNode>();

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

	public String getWorkflowGenNo() {
		return workflowGenNo;
	}

	public void setWorkflowGenNo(String workflowGenNo) {
		this.workflowGenNo = workflowGenNo;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getPkColumnName() {
		return pkColumnName;
	}

	public void setPkColumnName(String pkColumnName) {
		this.pkColumnName = pkColumnName;
	}

	public String getStateColumnName() {
		return stateColumnName;
	}

	public void setStateColumnName(String stateColumnName) {
		this.stateColumnName = stateColumnName;
	}

	public String getResultColumnName() {
		return resultColumnName;
	}

	public void setResultColumnName(String resultColumnName) {
		this.resultColumnName = resultColumnName;
	}

	public String getResultDictId() {
		return resultDictId;
	}

	public void setResultDictId(String resultDictId) {
		this.resultDictId = resultDictId;
	}

	public int getStartNodeId() {
		return startNodeId;
	}

	public void setStartNodeId(int startNodeId) {
		this.startNodeId = startNodeId;
	}

	public int getEndNodeId() {
		return endNodeId;
	}

	public void setEndNodeId(int endNodeId) {
		this.endNodeId = endNodeId;
	}

	/**
	 * Returns the live map, so changes made through it change this definition.
	 */
	public HashMap<Integer, WorkFlowNode> getNodes(){
		return nodes;
	}
	
	/**
	 * Returns null when no node has that id. The int is boxed to an Integer key.
	 */
	public WorkFlowNode getNode(int nodeId) {
		return nodes.get(nodeId);
	}

	/**
	 * A second call with the same id replaces the earlier node.
	 */
	public void putNode(int nodeId, WorkFlowNode node) {
		nodes.put(nodeId, node);
	}
}
