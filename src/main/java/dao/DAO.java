/*
 * Declares the data-access contract. createQuery and createUpdate turn SQL text or a table name,
 * plus optional positional values, into Query and Update objects that carry out the work. get and
 * list return rows either as column maps or as instances of a requested class, and list can also
 * take a QueryFilter. The insert, update and delete methods each take a table name with one value
 * or an array of values.
 */
package dao;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jdbc.dialect.Dialect;

/**
 * 数据访问对象
 */
public interface DAO
{	
	public Dialect getDialect();
	public Locale getLocale();
	
	public Query createQuery(String sql) throws DataAccessException;
	/**
	 * values are positional parameters for the SQL text; the single-argument overload supplies
	 * none.
	 */
	public Query createQuery(String sql, Object[] values) throws DataAccessException;
	
	public Update createUpdate(String sql) throws DataAccessException;
	public Update createUpdate(String sql, Object[] values) throws DataAccessException;
	
	public HashMap<String, Object> get(String sql, Serializable id) throws DataAccessException;
	public <T> T get(String sql, Serializable id, Class<T> beanClass) throws DataAccessException;
	public List<HashMap<String, Object>> list(String sql) throws DataAccessException;
	public <T> List<T> list(String sql, Class<T> c) throws  DataAccessException;
	public <T> List<T> list(String sql, Class<T> c, QueryFilter filter) throws  DataAccessException;
	public List<HashMap<String, Object>> list(String sql, QueryFilter filter) throws DataAccessException;
	
	public String insert(String tableName, Serializable value) throws DataAccessException;
	public String update(String tableName, Serializable value) throws DataAccessException;
	public String delete(String tableName, Serializable id) throws DataAccessException;
	public String[] insert(String tableName, Serializable[] values) throws DataAccessException;
	public String[] update(String tableName, Serializable[] values) throws DataAccessException;
	public String[] delete(String tableName, Serializable[] ids) throws DataAccessException;	//批量删除
	public String[] getOptimisticLock(String tableName, Map<String, Object> conditions);
}
