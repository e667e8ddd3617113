/*
 * Calls a database stored procedure or function through a CallableStatement. Callers declare
 * parameters in placeholder order with declareParameter, then call execute once with a
 * name-to-string input map, then call close. execute builds the JDBC escape call from the declared
 * list, binds inputs and registers outputs by position, runs the call, and returns declared result
 * sets and output parameters keyed by parameter name. SqlReturnResultSet entries take no
 * placeholder; they only name result sets that the call returns.
 */
package jdbc;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import wsa.xml.XmlParser;

/**
 * 存储过程操作类。用于数据库服务端的Store Procedure或Function的调用。
 */
public class StoredProcedure {

	private String spName;
	private StringBuilder sql;
	private boolean function = false;
	private Connection conn;
	private CallableStatement cs;
	/**
	 * Declaration order defines placeholder order; execute clears and drops this list when it
	 * finishes.
	 */
	private List<SqlParameter> parameters = new LinkedList<SqlParameter>();

	/**
	 * 实例化一个存储过程操作对象。
	 * 
	 * @param spName
	 *            存储过程调用名
	 * @param conn
	 *            数据库连接
	 */
	public StoredProcedure(String spName, Connection conn) {
		this.spName = spName;
		this.conn = conn;
	}

	/**
	 * 实例化一个函数操作对象。
	 * 
	 * @param spName
	 *            函数调用名
	 * @param conn
	 *            数据库连接
	 * @param function
	 *            True:调用Store Function
	 */
	public StoredProcedure(String spName, Connection conn, boolean function) {
		this.spName = spName;
		this.conn = conn;
		this.function = function;
	}

	/**
	 * 构造存储过程调用语句。
	 */
	private void compileSql() {
		sql = new StringBuilder(100);

		// For a function, the first counted parameter is the return value, so the count starts at
		// -1 and its ? is written before call instead. Example: function f with parameters ret, a,
		// b gives {? = call f(?, ?)}; procedure p with a, a SqlReturnResultSet and b gives {call
		// p(?, ?)}.
		int parameterCount = 0;
		// An Store Function
		// 第一个声明的参数对应返回值占位符"? ="，不出现在括号内
		if (function) {
			sql.append("{? = call ");
			parameterCount = -1;
		} else {
			sql.append("{call ");
		}

		sql.append(spName);

		// add formal parameters and ?'s
		sql.append("(");
		for (int i = 0; i < parameters.size(); i++) {
			SqlParameter parameter = (SqlParameter) parameters.get(i);
			// Ignore the SqlReturnResultSet's ? in the sql
			if (!(parameter instanceof SqlReturnResultSet)) {
				if (parameterCount > 0) {
					sql.append(", ");
				}

				if (parameterCount >= 0) {
					sql.append("?");
				}
				parameterCount++;
			}
		}

		sql.append(")}");
	}

	/**
	 * 声明存储过程参数。
	 * 
	 * @param param
	 *            参数
	 */
	public void declareParameter(SqlParameter param) {
		parameters.add(param);
	}

	/**
	 * 执行存储过程调用。
	 * 
	 * @param inParams
	 *            输入参数
	 * @return Map<String, Object> 返回值Map
	 * @throws SQLException
	 */
	public Map<String, Object> execute(Map<String, String> inParams)
			throws SQLException {

		compileSql();
		String sqlstr = sql.toString();
		cs = conn.prepareCall(sqlstr);

		// Indexes advance for every parameter except SqlReturnResultSet, matching the placeholders
		// compileSql wrote. For a function, the first declared parameter therefore binds to the
		// return slot at index 1.
		int sqlColIndx = 1;

		for (int i = 0; i < parameters.size(); i++) {
			SqlParameter parameter = (SqlParameter) parameters.get(i);
			// Every parameter that is not a result-type parameter must have a key in inParams,
			// even if its value is null. Otherwise IllegalArgumentException is thrown before the
			// call is executed.
			if (!inParams.containsKey(parameter.getName())) {
				if (parameter instanceof ResultSetSqlParameter) {
					// 结果类参数不需要输入参数Map
				} else {
					throw new IllegalArgumentException(
							"Required input parameter '" + parameter.getName()
									+ "' is missing");
				}
			}

			String inValue = inParams.get(parameter.getName());
			// Input strings are converted by XmlParser.getObject for the declared SQL type before
			// StatementUtils binds them.
			if (!(parameter instanceof ResultSetSqlParameter)) {
				// not a ResultSet, normal parameter
				StatementUtils.setParameterValue(cs, sqlColIndx, parameter
						.getSqlType(), XmlParser.getObject(parameter
						.getSqlType(), inValue));
			} else {
				// Only SqlOutParameter entries are registered. A declared type name selects the
				// registerOutParameter overload that takes it.
				if (parameter instanceof SqlOutParameter) {
					// 输出参数，在cs.execute()执行后取值。
					if (parameter.getTypeName() != null) {
						cs.registerOutParameter(sqlColIndx, parameter
								.getSqlType(), parameter.getTypeName());
					} else {
						cs.registerOutParameter(sqlColIndx, parameter
								.getSqlType());
					}
				}
			}
			if (!(parameter instanceof SqlReturnResultSet)) {
				sqlColIndx++;
			}
		}

		// Execute the stored procedure
		boolean retVal = cs.execute();

		Map<String, Object> returnedResults = new HashMap<String, Object>();
		// Result sets are collected only when execute reports that the first result is a
		// ResultSet; output parameters are always read afterwards. An output entry with the same
		// name overwrites a result-set entry.
		if (retVal) {
			returnedResults.putAll(extractReturnedResultSets(cs, parameters));
		}
		returnedResults.putAll(extractOutputParameters(cs, parameters));

		parameters.clear();
		parameters = null;

		return returnedResults;
	}

	/**
	 * 返回CallableStatement实例。
	 * 
	 * @return CallableStatement实例。
	 */
	public CallableStatement getCallableStatement() {
		return cs;
	}

	/**
	 * 关闭CallableStatement。
	 */
	public void close() {
		JdbcUtils.closeStatement(cs);
	}

	/**
	 * 从存储过程调用返回结果中获取ResultSet。
	 * 
	 * @param cs
	 *            CallableStatement实例
	 * @param parameters
	 *            返回结果列表
	 * @return 不同返回名称和对应ResultSet对象的Map
	 * @throws SQLException
	 */
	private Map<String, ResultSet> extractReturnedResultSets(
			CallableStatement cs, List<SqlParameter> parameters)
			throws SQLException {

		Map<String, ResultSet> returnedResults = new WeakHashMap<String, ResultSet>();

		List<SqlReturnResultSet> rsParams = new ArrayList<SqlReturnResultSet>();
		Iterator<SqlParameter> iter = parameters.iterator();
		while (iter.hasNext()) {
			SqlParameter sparam = iter.next();
			if (sparam instanceof SqlReturnResultSet) {
				SqlReturnResultSet srs = (SqlReturnResultSet) sparam;
				rsParams.add(srs);
			}
		}

		int rsIndex = 0;
		do {
			Object param = null;
			// The nth declared SqlReturnResultSet is paired with the nth result, moving on with
			// getMoreResults. Results beyond the declared names are stepped over without being
			// stored.
			if (rsParams.size() > rsIndex) {
				param = (SqlReturnResultSet) rsParams.get(rsIndex);
			}
			if (param instanceof SqlReturnResultSet) {
				SqlReturnResultSet rsParam = (SqlReturnResultSet) param;
				ResultSet rs = (java.sql.ResultSet) cs.getResultSet();
				returnedResults.put(rsParam.getName(), rs);
			}
			rsIndex++;
		} while (cs.getMoreResults());// 指向下一个ResultSet结果开始处理

		rsParams.clear();
		rsParams = null;

		return returnedResults;
	}

	/**
	 * 从存储过程返回列表中获取输出参数。
	 * 
	 * @param cs
	 *            CallableStatement实例
	 * @param parameters
	 *            返回参数列表
	 * @return 根据输出参数名称索引，返回结果集保存到Map中
	 * @throws SQLException
	 */
	private Map<String, Object> extractOutputParameters(CallableStatement cs,
			List<SqlParameter> parameters) throws SQLException {

		Map<String, Object> returnedResults = new WeakHashMap<String, Object>();

		// Uses the same index rule as execute, so each SqlOutParameter reads its registered
		// position. A ResultSet returned as an out value is stored as is.
		int sqlColIndex = 1;
		for (int i = 0; i < parameters.size(); i++) {
			Object param = parameters.get(i);
			if (param instanceof SqlOutParameter) {
				SqlOutParameter outParam = (SqlOutParameter) param;

				Object out = cs.getObject(sqlColIndex);
				if (out instanceof ResultSet) {
					returnedResults.put(outParam.getName(), out);
				} else {
					returnedResults.put(outParam.getName(), out);
				}
			}

			if (!(param instanceof SqlReturnResultSet)) {
				sqlColIndex++;
			}
		}
		return returnedResults;
	}
}
