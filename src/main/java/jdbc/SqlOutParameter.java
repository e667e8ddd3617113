package jdbc;

/**
 * SqlOutParameter专用于Stored Procedure调用中指定输出参数类型。
 */
public class SqlOutParameter extends ResultSetSqlParameter {

	/**
	 * 构造函数。
	 * 
	 * @param name
	 *            参数名
	 * @param sqlType
	 *            参数数据类型
	 */
	public SqlOutParameter(String name, int sqlType) {
		// Registered before execution. Its value is read back by position afterwards and returned
		// under this name.
		super(name, sqlType);
	}

	/**
	 * 构造函数。
	 * 
	 * @param name
	 *            参数名
	 * @param sqlType
	 *            参数数据类型
	 * @param typeName
	 *            参数类型名称
	 */
	public SqlOutParameter(String name, int sqlType, String typeName) {
		// When typeName is set, registration uses the named-type form of registerOutParameter.
		super(name, sqlType, typeName);
	}
}
