/*
 * Immutable holder: the four parts are set once in the constructor and have no setters, so they
 * cannot change after construction.
 */
package wsa.model;

import jdbc.sql.Operator;

/**
 * One filter condition: column, value, sql type code (java.sql.Types) and operator.
 */
public class FilterClause {

	private String colName;

	private String colValue;

	private int typeCode;

	private Operator operator;

	/**
	 * No argument is checked; a null column, value or operator is stored as given.
	 */
	public FilterClause(String colName, String colValue, int typeCode, Operator operator) {
		this.colName = colName;
		this.colValue = colValue;
		this.typeCode = typeCode;
		this.operator = operator;
	}

	public String getColName() {
		return colName;
	}

	public String getColValue() {
		return colValue;
	}

	public int getTypeCode() {
		return typeCode;
	}

	public Operator getOperator() {
		return operator;
	}
}
