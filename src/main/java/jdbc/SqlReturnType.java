package jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * 该接口实现了Store Procedure或Function返回类型的特定功能方法。
 */
public interface SqlReturnType {

	/**
	 * Store Procedure或Function返回类型未知时sqlType值定义。
	 */
	public static final int TYPE_UNKNOWN = -2147483648;

	/**
	 * 从Store Procedure或Function返回中获取扩展类型数据。
	 * 
	 * @param cs
	 *            JDBC的CallableStatement
	 * @param paramIndex
	 *            SQL参数索引位置
	 * @param sqlType
	 *            SQL参数数据类型
	 * @param typeName
	 *            SQL参数数据类型名称
	 * @return 该方法返回的对象值
	 * @throws SQLException
	 */
	public Object getTypeValue(CallableStatement cs, int paramIndex,
			int sqlType, String typeName) throws SQLException;
}
