package jdbc;

/**
 * 存储过程/函数的参数声明：参数名称、SQL类型（java.sql.Types）和可选的类型名称。
 */
public class SqlParameter {

	private final String name;

	private final int sqlType;

	/** database type name, used for user-defined out types; may be null */
	private final String typeName;

	/**
	 * @param name
	 *            参数名称
	 * @param sqlType
	 *            参数SQL类型
	 */
	public SqlParameter(String name, int sqlType) {
		this(name, sqlType, null);
	}

	/**
	 * @param name
	 *            参数名称
	 * @param sqlType
	 *            参数SQL类型
	 * @param typeName
	 *            参数类型名称
	 */
	public SqlParameter(String name, int sqlType, String typeName) {
		this.name = name;
		this.sqlType = sqlType;
		this.typeName = typeName;
	}

	public String getName() {
		return name;
	}

	public int getSqlType() {
		return sqlType;
	}

	public String getTypeName() {
		return typeName;
	}
}
