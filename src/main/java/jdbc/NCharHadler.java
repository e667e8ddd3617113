package jdbc;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * 处理NChar类型数据
 */
public interface NCharHadler  {

	/**
	 * 处理nchar数据
	 * @param stmt
	 * @param paramIndex
	 */
	public void handle(Statement stmt,int paramIndex) throws SQLException;
	
	/**
	 * 获取nchar数据
	 * @return nchar数据
	 */
	public String getValue();
}
