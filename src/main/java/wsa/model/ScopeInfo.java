/*
 * Describes one data-scope entry: a scope number, the column it applies to and whether that column
 * holds numbers, together with integer codes for four comparison operators.
 */
package wsa.model;

import java.io.Serializable;

public class ScopeInfo implements Serializable {
	public final static int EQUAL_OPERATOR = 1;				// "="
	public final static int IN_OPERATOR = 2;				// "in"
	public final static int LIKE_OPERATOR = 3;				// "like"
	public final static int BETWEEN_OPERATOR = 4;			// "between a and b"

	private String scopeNo;					// 范围编号
	/**
	 * This is false on a new instance until setDigit is called.
	 */
	private boolean digit;					// 是否数字类型
	private String colName;					// 字段名称

	public String getColName() {
		return colName;
	}

	public void setColName(String colName) {
		this.colName = colName;
	}

	public String getScopeNo() {
		return scopeNo;
	}

	public void setScopeNo(String scopeNo) {
		this.scopeNo = scopeNo;
	}

	public boolean isDigit() {
		return digit;
	}

	public void setDigit(boolean digit) {
		this.digit = digit;
	}
}
