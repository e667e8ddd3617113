package jdbc.sql;

/**
 * SQL比较运算符和逻辑运算符。toString返回带前后空格的SQL文本，例如" = "、" AND "。
 */
public enum Operator {

	EQUAL(" = "),
	NOT_EQUAL(" <> "),
	LIKE(" LIKE "),
	NOT_LIKE(" NOT LIKE "),
	GREATER_THAN(" > "),
	GREATER_THAN_OR_EQUAL(" >= "),
	LESS_THAN(" < "),
	LESS_THAN_OR_EQUAL(" <= "),
	BETWEEN(" BETWEEN "),
	IN(" IN "),
	NOT_IN(" NOT IN "),
	IS_NULL(" IS NULL "),
	IS_NOT_NULL(" IS NOT NULL "),
	AND(" AND "),
	OR(" OR ");

	private final String sql;

	private Operator(String sql) {
		this.sql = sql;
	}

	/**
	 * Parses the comparison tokens used in request filters (the same ones as
	 * SelectInMessage.getCompareOperatorSql): eq, neq, gt, lt, ge, le, like, notlike, between, in,
	 * notin, isnull, isnotnull. Any other token, or null, gives null.
	 */
	public static Operator parse(String op) {
		if ("eq".equals(op))
			return EQUAL;
		if ("neq".equals(op))
			return NOT_EQUAL;
		if ("gt".equals(op))
			return GREATER_THAN;
		if ("lt".equals(op))
			return LESS_THAN;
		if ("ge".equals(op))
			return GREATER_THAN_OR_EQUAL;
		if ("le".equals(op))
			return LESS_THAN_OR_EQUAL;
		if ("like".equals(op))
			return LIKE;
		if ("notlike".equals(op))
			return NOT_LIKE;
		if ("between".equals(op))
			return BETWEEN;
		if ("in".equals(op))
			return IN;
		if ("notin".equals(op))
			return NOT_IN;
		if ("isnull".equals(op))
			return IS_NULL;
		if ("isnotnull".equals(op))
			return IS_NOT_NULL;
		return null;
	}

	@Override
	public String toString() {
		return sql;
	}
}
