package wsa.wf.model;

import java.io.Serializable;

/**
 * One user's agent setting for a workflow (a wfl_user_profile row). Serializable, since the map
 * holding it is cached. recvType: 0 manual, 1 auto-receive, 2 forward to the agent.
 */
public class WorkFlowAgent implements Serializable {

	private int recvType;

	private String agent;

	public int getRecvType() {
		return recvType;
	}

	public void setRecvType(int recvType) {
		this.recvType = recvType;
	}

	public String getAgent() {
		return agent;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

}
