/*
 * Holds primary-key metadata for a table: a key name, the columns that form the key, an integer
 * policy code from the constants below and a policy expression string. The class only stores these
 * values and does not check the code or link the expression to it.
 */
package wsa.meta.model;

import java.io.Serializable;
import java.util.List;

public class PrimaryKey implements Serializable {

	public final static int NONE_POLICY = 0;
	public final static int IDENTITY_POLICY = 1;
	public final static int SEQUENCE_POLICY = 2;
	public final static int MAX_ID_POLICY = 3;
	public final static int CODE_GEN_POLICY = 4;
	public final static int UUID_POLICY = 5;

	private String primaryKeyName;
	/**
	 * setPrimaryKeyPolicy takes any int without a range check, and a new instance starts at 0,
	 * which equals NONE_POLICY.
	 */
	private int primaryKeyPolicy; // one of the *_POLICY constants
	private List<Column> primaryKeys;
	private String policyExpr;

	public String getPrimaryKeyName() {
		return primaryKeyName;
	}

	public void setPrimaryKeyName(String primaryKeyName) {
		this.primaryKeyName = primaryKeyName;
	}

	public String getPolicyExpr() {
		return policyExpr;
	}

	public void setPolicyExpr(String policyExpr) {
		this.policyExpr = policyExpr;
	}

	public int getPrimaryKeyPolicy() {
		return primaryKeyPolicy;
	}

	public void setPrimaryKeyPolicy(int primaryKeyPolicy) {
		this.primaryKeyPolicy = primaryKeyPolicy;
	}

	public List<Column> getPrimaryKeys() {
		return primaryKeys;
	}

	public void setPrimaryKeys(List<Column> primaryKeys) {
		this.primaryKeys = primaryKeys;
	}
}
