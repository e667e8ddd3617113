/*
 * Wraps a SELECT. The setters return the same Query, so limit, offset, caching and fetch size can
 * be chained before list or uniqueResult runs the statement.
 */
package dao;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jdbc.sql.SelectBuilder;

/**
 * 对查询语句的封装
 */
public interface Query
{
	/**
	 * In QueryImpl this is filled only by a list call made with a positive limit; otherwise it
	 * stays 0.
	 */
	public int getCount();
	public String getCommand();
	public Query setLimit(int limit);
	public SelectBuilder getSelectBuilder();
	public Query setOffset(int offset);
	public Query setCacheable(boolean cacheable);
	public Query setFetchSize(int fetchSize);
	public Locale getLocale();
	/**
	 * 以Map形式列出查询结果
	 */
	public List<HashMap<String, Object>> list() throws DataAccessException;
	public <T> List<T> list(Class<T> elementType) throws DataAccessException;
	public <T> T uniqueResult(Class<T> elementType) throws DataAccessException;
	/**
	 * 以Map形式返回唯一的查询结果
	 */
	public HashMap<String, Object> uniqueResult() throws DataAccessException;
}
