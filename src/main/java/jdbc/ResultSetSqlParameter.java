package jdbc;

/**
 * SqlParameter的子类。表明SQL Procedure/Function的结果类参数，不需要输入值。
 */
public class ResultSetSqlParameter extends SqlParameter {

	/**
	 * 构造器。
	 * 
	 * @param name
	 *            参数名称
	 * @param sqlType
	 *            参数SQL类型
	 */
	public ResultSetSqlParameter(String name, int sqlType) {
		// StoredProcedure binds no input for this type or its subclasses and does not require its
		// name in the input map.
		super(name, sqlType);
	}

	/**
	 * 构造器
	 * 
	 * @param name
	 *            参数名称
	 * @param sqlType
	 *            参数SQL类型
	 * @param typeName
	 *            参数类型名称
	 */
	public ResultSetSqlParameter(String name, int sqlType, String typeName) {
		super(name, sqlType, typeName);
	}
}
