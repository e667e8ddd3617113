/*
 * Runs one SELECT over a JDBC connection supplied by its creator, wrapping either a bare table
 * name or a full SQL statement in a SelectBuilder that callers may extend with conditions. list
 * and uniqueResult merge the caller's positional values with the builder's where values, bind them
 * and execute. Each row is mapped through MappingHelper to the requested type, or to a single
 * converted value when the result has only one column. With a limit set, list first runs a count
 * query and pages the main query through the dialect only when more rows exist than the limit.
 * Both execution methods drop the connection and dialect afterwards, so an instance serves a
 * single execution.
 */
package dao;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jdbc.JdbcUtils;
import jdbc.MappingHelper;
import jdbc.StatementUtils;
import jdbc.dialect.Dialect;
import jdbc.sql.SelectBuilder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.ClassUtils;
import util.StringUtils;

import wsa.connector.ConnectorException;

/**
 * 实现对SELECT语句的查询
 */
public class QueryImpl implements Query
{
    /** Static Log. */
	private static Log log = LogFactory.getLog(QueryImpl.class);
	private SelectBuilder selectBuilder;
	/**
	 * Positional values for the caller's own SQL; they are bound ahead of any where values added
	 * through the builder.
	 */
	private Object[] mustValues;
	private static final String DEFUALT_ALIAS = "a";
	/**
	 * A limit of 0 or less turns paging off, and the count query is skipped entirely.
	 */
	private int limit;
	private int offset;
	private int count;
	private int fetchSize;
	private boolean cacheable;
	private Locale locale;
	private Connection conn;
	private Dialect dialect;
	private boolean isTable;
	private String tblName;
	private String connectorName;
	
	/**
	 * A null connection is only logged here, so the constructor still completes and the failure
	 * surfaces later when list or uniqueResult prepares a statement.
	 */
	QueryImpl(Connection conn, Dialect dialect, String connectorName, String sql, Object[] values){
		selectBuilder = null;
		this.conn = conn;
		if(this.conn==null) log.error("no get " + connectorName + " Connection!");
		this.dialect = dialect;
		this.connectorName = connectorName;
		this.mustValues = values;
		
		// Any whitespace marks full SQL, which becomes a derived table, for example "select x from
		// t" turns into "(select x from t)" aliased "a". Text with no whitespace is treated as a
		// table name. The local tblName declared on the next line shadows the field, so the field
		// is set only in the table-name branch.
		if(StringUtils.hasWhitespace(sql))
		{
			String tblName = "(" + sql + ")";
			selectBuilder = new SelectBuilder(tblName, DEFUALT_ALIAS);
		}
		else
		{
			isTable = true;
			tblName = sql.toUpperCase();
			selectBuilder = new SelectBuilder(sql);
		}
	}
	
	public String getCommand()
	{
		return selectBuilder.getSQL();
	}
	
	public Query setLimit(int limit)
	{
		this.limit = limit;
		return this;
	}
	
	public int getCount() {
		return count;
	}

	public int getOffset()
	{
		return offset;
	}
	
	public int getLimit()
	{
		return limit;
	}
	
	public Query setOffset(int offset)
	{
		this.offset = offset;
		return this;
	}
	
	public Query setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
		return this;
	}
	
	public Query setFetchSize(int fetchSize)
	{
		this.fetchSize = fetchSize;
		return this;
	}

	public Locale getLocale() {
		return locale;
	}

	void setLocale(Locale locale) {
		this.locale = locale;
	}
	
	public List<HashMap<String, Object>> list() throws ConnectorException
	{
		// Delegates to the typed form using ClassUtils.DEFAULT_MAP_TYPE, so each multi-column row
		// comes back as a map.
		return list(ClassUtils.DEFAULT_MAP_TYPE);
	}
	
	@SuppressWarnings("unchecked")
	public <T> List<T> list(Class<T> elementType) throws DataAccessException
	{
		List<T> list = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = selectBuilder.getSQL();
		try
		{
			List<Object> values = null;
			// The caller's values are copied first and the builder's where values are appended
			// after them. Without caller values, the builder's own list is bound directly, not a
			// copy.
			if(mustValues!=null){
				values = new ArrayList<Object>();
				values.addAll(Arrays.asList(mustValues));
				List<Object> vls = selectBuilder.getWhereValues();
				if(vls!=null){
					values.addAll(vls);
					//同时清除selectBuilder.whereValues
					vls.clear();
				}
			}
			else{
				values = selectBuilder.getWhereValues();
			}
			// Paging example: with limit 20 and offset 40, a count of 15 leaves the SQL untouched,
			// while a count of 100 lets dialect.getLimitString rewrite it. The count query
			// receives the same parameter list as the main query.
			if(limit>0)
			{
				//输出分页查询的总条数
				String countSql = selectBuilder.getCountSQL();
				if(log.isInfoEnabled()){
					log.info("countSql--->"+countSql);
					log.info("params--->"+values);
				}
				pstmt = conn.prepareStatement(countSql);
				StatementUtils.setParameterValues(pstmt, values);
				rs = pstmt.executeQuery();
				if (rs.next()) {
					count = rs.getInt(1);
				}
				// The count statement is closed here because pstmt and rs are reassigned for the
				// main query, and finally would otherwise close only the second pair.
				JdbcUtils.closeResultSet(rs);
				JdbcUtils.closeStatement(pstmt);
				if(limit<count)
				{
					sql = dialect.getLimitString(sql, offset, limit, false);
				}
			}
			if(log.isInfoEnabled()){
				log.info("sql--->"+sql);
				log.info("params--->"+values);
			}
			pstmt = conn.prepareStatement(sql);
			// The fetch size is applied only to the main query and only when positive.
			if(fetchSize>0)
			{
				pstmt.setFetchSize(fetchSize);
			}
			StatementUtils.setParameterValues(pstmt, values);
			rs = pstmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			int colCount = rsmd.getColumnCount();
			list = new ArrayList<T>();
			// Several columns are mapped row by row into elementType. A single column is converted
			// directly: idx never advances, so column 1 is read for each row.
			if(colCount>1)
			{
				list = new ArrayList<T>();
				while (rs.next()) {
					list.add((T)MappingHelper.mapRsToObject(elementType, rs, rsmd));
				}
			}
			else
			{
				list = new ArrayList<T>();
				int idx = 1;
				while (rs.next()) {
					list.add((T)MappingHelper.getResultSetValue(rs,idx,elementType));
				}
			}
		}
		catch(SQLException e)
		{
			// SQL errors become a DataAccessException carrying the localized reason, the error
			// code and the SQL text that failed.
			DataAccessException dex = SQLExceptionTranslator.translate(locale,connectorName,e);
			dex.setSql(sql);
			throw dex;
		}
		catch(InstantiationException e)
		{
			throw new DataAccessException(e);
		}
		catch(IllegalAccessException e)
		{
			throw new DataAccessException(e);
		}
		catch(IllegalArgumentException e)
		{
			throw new DataAccessException(e);
		}
		catch(InvocationTargetException e)
		{
			throw new DataAccessException(e);
		}
		finally
		{
			// Whether the query succeeds or throws, conn and dialect are nulled and the builder is
			// cleared, so a second call on this instance fails. The connection is dereferenced
			// here, not closed.
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
			dialect = null;
			conn = null;
			selectBuilder.clear();
		}
		return list;
	}
	
	public HashMap<String, Object> uniqueResult() throws DataAccessException
	{
		return uniqueResult(ClassUtils.DEFAULT_MAP_TYPE);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T uniqueResult(Class<T> elementType) throws DataAccessException
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Object obj = null;
		String sql = selectBuilder.getSQL();
		try
		{
			List<Object> values = null;
			// Unlike list, the builder's where values are copied without being cleared, and the
			// builder itself is not cleared afterwards.
			if(mustValues!=null){
				values = new ArrayList<Object>(Arrays.asList(mustValues));
				List<Object> vls = selectBuilder.getWhereValues();
				if(vls!=null){
					values.addAll(vls);
				}
			}
			else{
				values = selectBuilder.getWhereValues();
			}
			if(log.isInfoEnabled()){
				log.info("sql--->"+sql);
				log.info("params--->"+values);
			}
			pstmt = conn.prepareStatement(sql);
			StatementUtils.setParameterValues(pstmt, values);
			rs = pstmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			// Only the first row is read. Any further rows are ignored, and an empty result
			// returns null.
			if(rs.next())
			{
				int colCount = rsmd.getColumnCount();
				if(colCount>1)
				{
					obj = MappingHelper.mapRsToObject(elementType, rs, rsmd);
				}
				else
				{
					obj = MappingHelper.getResultSetValue(rs, 1, elementType);
				}
			}
		}
		catch(SQLException e)
		{
			DataAccessException dex = SQLExceptionTranslator.translate(locale, connectorName, e);
			dex.setSql(sql);
			throw dex;
		}
		catch(InstantiationException e)
		{
			throw new DataAccessException(e);
		}
		catch(IllegalAccessException e)
		{
			throw new DataAccessException(e);
		}
		catch(IllegalArgumentException e)
		{
			throw new DataAccessException(e);
		}
		catch(InvocationTargetException e)
		{
			throw new DataAccessException(e);
		}
		finally
		{
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
			dialect = null;
			conn = null;
		}
		return (T)obj;
	}

	/**
	 * @return Returns the selectBuilder.
	 */
	public SelectBuilder getSelectBuilder() {
		// Returns the live builder. Conditions added to it before list or uniqueResult become part
		// of the SQL and of the bound values.
		return selectBuilder;
	}
}
