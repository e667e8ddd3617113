/*
 * One condition of a generated where clause, holding a field, a comparison code such as eq or in,
 * an optional logic operator joining it to the previous condition, a bracket marker and its bind
 * values in order.
 */
package wsa.model;

import java.util.ArrayList;
import java.util.List;

import jdbc.SqlTypeValue;

/**
 * The class for 'where' clause of sql statement.
 *
 */
public class WhereClause {
	private String fieldName;
	private String co; // condition operator
	private String lo; // logic operator
	/**
	 * toSql opens a parenthesis for -1 and closes one for 1; any other value writes neither.
	 */
	private int bracketType = 0; // 括号: 0为没有，-1为左括号，1为右括号
	private List<SqlTypeValue> values;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getCo() {
		return co;
	}

	public void setCo(String co) {
		this.co = co;
	}

	public String getLo() {
		return lo;
	}

	public void setLo(String lo) {
		this.lo = lo;
	}

	public List<SqlTypeValue> getValues() {
		return values;
	}

	/**
	 * The list is created on first add, so a clause with no values, such as isnull, returns null
	 * from getValues.
	 */
	public void addValue(SqlTypeValue stv) {
		if (values == null)
			values = new ArrayList<SqlTypeValue>();

		values.add(stv);
	}

	public int getBracketType() {
		return bracketType;
	}

	public void setBracketType(int bracketType) {
		this.bracketType = bracketType;
	}

}
