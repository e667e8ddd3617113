/*
 * Mutable serializable record of a destination node id, a name and a string held in sqlExpr. The
 * id is an int, the same key type WorkFlowDefination uses for its node map, and nothing here
 * checks the expression.
 */
package wsa.wf.model;

import java.io.Serializable;

public class WorkFlowPathSkip implements Serializable {

	private int destNodId;

	private String skipName;

	private String sqlExpr;

	public int getDestNodId() {
		return destNodId;
	}

	public void setDestNodId(int destNodId) {
		this.destNodId = destNodId;
	}

	public String getSkipName() {
		return skipName;
	}

	public void setSkipName(String skipName) {
		this.skipName = skipName;
	}

	public String getSqlExpr() {
		return sqlExpr;
	}

	public void setSqlExpr(String sqlExpr) {
		this.sqlExpr = sqlExpr;
	}

}
