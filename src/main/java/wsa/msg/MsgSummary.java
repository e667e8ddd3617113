/*
 * Carries one user's message counts by type plus workflow summaries; workflowCount has no setter
 * and is derived from the list given to setWorkFlowSummarys.
 */
package wsa.msg;

import java.util.Iterator;
import java.util.List;

import wsa.wf.model.WorkFlowSummary;

public class MsgSummary {
	
	private int generalCount;
	
	private int taskCount;
	private int warnCount;
	private int workflowCount;
	private List<WorkFlowSummary> workFlowSummarys;
	
	public int getGeneralCount() {
		return generalCount;
	}
	
	public void setGeneralCount(int generalCount) {
		this.generalCount = generalCount;
	}
	
	public int getTaskCount() {
		return taskCount;
	}
	
	public void setTaskCount(int taskCount) {
		this.taskCount = taskCount;
	}
	
	public int getWarnCount() {
		return warnCount;
	}
	
	public void setWarnCount(int warnCount) {
		this.warnCount = warnCount;
	}
	
	public int getWorkflowCount() {
		return workflowCount;
	}
	
	public List<WorkFlowSummary> getWorkFlowSummarys() {
		return workFlowSummarys;
	}
	
	public void setWorkFlowSummarys(List<WorkFlowSummary> workFlowSummarys) {
		this.workFlowSummarys = workFlowSummarys;
		// A null list is stored but leaves workflowCount at its previous value.
		if(workFlowSummarys == null) return;
		Iterator<WorkFlowSummary> it = workFlowSummarys.iterator();
		// Reset before summing so repeated calls do not accumulate; summaries with counts 3 and 4
		// give 7.
		workflowCount = 0;
		while (it.hasNext()) {
			WorkFlowSummary workFlowSummary = it.next();
			workflowCount += workFlowSummary.getCount();
		}
	}
}
