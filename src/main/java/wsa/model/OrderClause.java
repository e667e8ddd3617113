/*
 * Immutable pair set once in the constructor; ascending false means descending order.
 */
package wsa.model;

/**
 * One sort column and its direction.
 */
public class OrderClause {

	private String colName;

	private boolean ascending;

	public OrderClause(String colName, boolean ascending) {
		this.colName = colName;
		this.ascending = ascending;
	}

	public String getColName() {
		return colName;
	}

	public boolean isAscending() {
		return ascending;
	}
}
