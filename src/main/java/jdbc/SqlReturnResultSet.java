package jdbc;

/**
 * SqlReturnResultSet表明在一个SQL Procedure有返回结果集。
 */
public class SqlReturnResultSet extends ResultSetSqlParameter {

	/**
	 * 构造器。
	 * 
	 * @param name
	 *            返回结果集名称
	 */
	public SqlReturnResultSet(String name) {
		// StoredProcedure never reads this SQL type, and the parameter takes no ? position.
		super(name, 0);
	}
}
