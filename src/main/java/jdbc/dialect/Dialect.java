package jdbc.dialect;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdbc.LobHandler;
import jdbc.NCharHadler;
import jdbc.SqlTypeValue;
import jdbc.function.SQLFunction;

/**
 * Base for per-database SQL dialects: subclasses register their function templates in the
 * constructor and build the paging and sequence SQL.
 */
public abstract class Dialect {
	/**
	 * SQL分页用于统计总记录数的结果索引名称
	 */
	public static final String TOTAL_SIZE="totalSize";
	/**
	 * SQL分页用于数据列表的结果索引名称
	 */
	public static final String RESULT_SET="resultOut";
	/**
	 * 获取系统日期时间
	 */
	public static final String GET_DATE = "getdate";
	/**
	 * 字符串在另一个字符串中第一次出现的索引
	 */
	public static final String CHAR_INDEX = "charindex";
	/**
	 * 判空
	 */
	public static final String IS_NULL = "isnull";
	/**
	 * 字符串链接
	 */
	public static final String CONCAT = "concat";
	/**
	 * 求字符串长度
	 */
	public static final String LENGTH = "length";
	/**
	 * 字符串截取
	 */
	public static final String SUBSTRING = "substr";
	/**
	 * 转换为字符串
	 */
	public static final String TO_CHAR = "to_char";
	/**
	 * 求最大值
	 */
	public static final String MAX = "max";	
	/**
	 * Keyed by the name constants above, such as GET_DATE. Registering a second time under the
	 * same name replaces the first entry.
	 */
	private final Map<String,SQLFunction> sqlFunctions = new HashMap<String, SQLFunction>();
	protected void registerFunction(String name, SQLFunction function) {
		sqlFunctions.put( name, function );
	}
	/**
	 * Returns the live map, not a copy, so changes made by callers alter this dialect's function
	 * table.
	 */
	public final Map<String, SQLFunction> getSqlFunctions() {
		return sqlFunctions;
	}

	/**
	 * 将一个Lob(clob/blob)处理器对象转型方言工具对象
	 * @param conn 数据库连接
	 * @param sql 语句
	 * @return 转型后的LobHandler
	 */
	public abstract LobHandler createLobHandler(Connection conn, String sql);
	/**
	 * 将一个Lob(clob/blob)处理器对象转型方言工具对象
	 * @param conn 数据库连接
	 * @param content 二进制对象
	 * @return 转型后的LobHandler
	 */
	public abstract LobHandler createLobHandler(Connection conn, byte[] content);
	/**
	 * 将一个NChar处理器转型方言工具对象
	 * @param sql
	 * @return
	 */
	public abstract NCharHadler createNCharHandler(String sql);
	/**
	 * 根据具体的数据库方言SQL分页策略，封装分页查询语句
	 * @param sql 查询语句
	 * @param offset 起始记录
	 * @param limit 分页大小
	 * @param useROWID JDBC驱动是否支持ROWID模式
	 * @return
	 */
	public abstract String getLimitString(String sql,int offset,int limit,boolean useROWID);
	/**
	 * 封装具体的数据库方言SQL分页策略，获取SQL分页结果
	 * @param conn 数据库连接
	 * @param sql  待分页查询的SQL语句
	 * @param orderSql 自定义排序片段,可以在数据库运行期间对结果集再次执行排序
	 * @param pageSize 分页大小
	 * @param pageNo 起始页码
	 * @param useROWID JDBC驱动是否支持获取ROWID操作
	 * @param values 传入参数
	 * @return
	 * @throws SQLException
	 */
	public abstract Map<String,Object> getLimitRowSet(Connection conn,String sql,String orderSql, String pageSize,String pageNo, int useROWID, List<SqlTypeValue> values)throws SQLException;
	
	/**
	 * The base class returns null for these five queries. A null result means the dialect offers
	 * no such query.
	 */
	public String getQuerySequencesString() {
		return null;
	}
	public String getIdentitySelectString() {
		return null;
	}
	public String getQueryCommentsString() {
		return null;
	}
	public String getSequenceNextValString(String sequenceName){
		return null;
	}
    public String getSelectSequenceNextValString(String sequenceName) {
        return null;
    }
	/**
	 * 获取系统当前日期和时间
	 * @param conn JDBC连接对象
	 * @return 当前日期和时间
	 */
	public abstract String getCurrentDateTime(Connection conn) throws SQLException;
}
