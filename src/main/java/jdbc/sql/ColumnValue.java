package jdbc.sql;

import jdbc.function.SQLFunction;

/**
 * WhereBuilder的一个条件：列名、比较运算符、绑定值，以及可选的函数、逻辑运算符和括号。
 */
public class ColumnValue {

	private final String name;

	private final Operator operator;

	private final Object[] values;

	private SQLFunction func;

	/** " AND " or " OR ", written before this condition when it is not the first */
	private String logicOp;

	/** "(" opens a group at this condition, ")" closes one after it */
	private String groupSymbol;

	public ColumnValue(String name, Operator operator, Object[] values) {
		this.name = name;
		this.operator = operator;
		this.values = values;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the operator's SQL text, e.g. " = "
	 */
	public String getOperator() {
		return operator.toString();
	}

	public Object[] getValues() {
		return values;
	}

	public SQLFunction getFunc() {
		return func;
	}

	public void setFunc(SQLFunction func) {
		this.func = func;
	}

	public String getLogicOp() {
		return logicOp;
	}

	public void setLogicOp(String logicOp) {
		this.logicOp = logicOp;
	}

	public String getGroupSymbol() {
		return groupSymbol;
	}

	public void setGroupSymbol(String groupSymbol) {
		this.groupSymbol = groupSymbol;
	}
}
