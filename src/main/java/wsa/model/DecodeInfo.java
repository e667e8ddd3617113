/*
 * Pairs a column name with an SQL string and its list of typed parameter values, as a plain holder
 * with getters and setters.
 */
package wsa.model;

import java.util.List;

import jdbc.SqlTypeValue;

public class DecodeInfo {
	private String colName;	// 需要decode的那个列名
	private String sql;
	private List<SqlTypeValue> values;

	public String getColName() {
		return colName;
	}

	public void setColName(String colName) {
		this.colName = colName;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public List<SqlTypeValue> getValues() {
		return values;
	}

	public void setValues(List<SqlTypeValue> values) {
		this.values = values;
	}

}
