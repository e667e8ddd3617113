/*
 * Generic table persistence over JDBC, driven by table metadata from MetaManager. get, list,
 * insert, update and delete build SQL from the column and primary-key lists and bind values
 * through StatementUtils. They run on the connection that ConnectionHolder returns for
 * connectorName, and SQL errors are rethrown as DataAccessException or ConnectorException. When
 * the static cacheable flag is on and a table is flagged for caching, rows are cached by their
 * concatenated key values, the "TABLES:ALL_ROWS" cache holds each table's comma-separated key
 * list, and a lock cache holds "version*modifier" strings; writes evict affected entries after the
 * statement runs. insert and update fill audit columns from the current User, and update and
 * delete append audit events for flagged tables.
 */
package dao;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import jdbc.ConnectionHolder;
import jdbc.JdbcUtils;
import jdbc.LobHandler;
import jdbc.MappingHelper;
import jdbc.SqlTypeValue;
import jdbc.StatementUtils;
import jdbc.function.Arg;
import jdbc.function.SQLFunction;
import jdbc.sql.UpdateBuilder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.BeanUtils;
import util.ClassUtils;
import util.DbNameConverter;
import util.ReflectionUtils;

import wsa.cache.Cache;
import wsa.cache.CacheManager;
import wsa.connector.ConnectorException;
import wsa.log.AuditLogManager;
import wsa.log.EventType;
import wsa.log.LogEvent;
import wsa.meta.MetaManager;
import wsa.meta.model.Column;
import wsa.meta.model.PrimaryKey;
import wsa.meta.model.Table;
import wsa.security.User;
import wsa.security.UserContextHolder;

/**
 * 抽像持久化类，继承该类可操作相应的数据库表。
 * 
 * @see Query
 * @see QueryImpl
 * 
 */
public abstract class AbstractDAO implements DAO {

	/**
	 * Version column that getOptimisticLock reads and joins with MODIFY_BY into a
	 * "version*modifier" string.
	 */
	public static final String OPTIMISTIC_LOCK = "OPTIMISTIC_LOCK";

	/**
	 * Filled with the current user's name on insert when the entity leaves it empty.
	 */
	public static final String CREATE_BY = "CREATE_BY";

	/**
	 * Filled with the current date on insert when the entity leaves it empty.
	 */
	public static final String CREATE_TIME = "CREATE_TIME";

	/**
	 * Filled on insert when empty, overwritten with the current user's name on every update of a
	 * table that has the column, and the second part of the optimistic-lock string.
	 */
	public static final String MODIFY_BY = "MODIFY_BY";

	/**
	 * Filled on insert when empty and overwritten with the current date on every update of a table
	 * that has the column.
	 */
	public static final String MODIFY_TIME = "MODIFY_TIME";

	/**
	 * On insert and update this column is forced to the current user's customer code unless there
	 * is no user or the user's type is 1.
	 */
	public static final String CUSTOMER_CODE = "CUSTOMER_CODE";

	/** Log */
	protected static Log log = LogFactory.getLog(AbstractDAO.class);

	/** MetaManager */
	protected static MetaManager metaMgr = MetaManager.getInstance();

	/** 审计日志操作 */
	private static AuditLogManager writer = AuditLogManager.getInstance();

	/**
	 * 获取连接器的名称
	 * 
	 * @return connectorName
	 */
	public String getConnectorName() {
		return connectorName;
	}

	/**
	 * 设置连接器的名称，用于ConnectionHolder取出对应的数据库连接。
	 * 
	 * @param connectorName
	 */
	void setConnectorName(String connectorName) {
		// Every query, update and direct statement of this class asks ConnectionHolder for the
		// connection registered under this name.
		this.connectorName = connectorName;
	}

	/**
	 * 获取当前的locale
	 * 
	 * @return locale
	 */
	@Override
	public Locale getLocale() {
		return locale;
	}

	/**
	 * 设置Locale，创建的Query会使用该Locale。
	 * 
	 * @param locale
	 */
	void setLocale(Locale locale) {
		// Only queries made by createQuery receive this locale; createUpdate does not pass it on.
		this.locale = locale;
	}

	@Override
	public Query createQuery(String sql) throws DataAccessException {
		return createQuery(sql, null);
	}

	@Override
	public Query createQuery(String sql, Object values[])
			throws DataAccessException {
		// An empty string is rejected the same way as null.
		if (sql == null || sql.length() == 0) {
			throw new DataAccessException("QueryString can not be null.");
		}
		// The query is bound to the connection that is current for this connector at creation
		// time, together with the dialect from getDialect.
		QueryImpl query = new QueryImpl(ConnectionHolder
				.getCurrentConnection(connectorName), getDialect(),
				connectorName, sql, values);
		query.setLocale(getLocale());
		return query;
	}

	@Override
	public Update createUpdate(String tableName) throws DataAccessException {
		return createUpdate(tableName, null);
	}

	@Override
	public Update createUpdate(String tableName, Object values[])
			throws DataAccessException {
		if (tableName == null || tableName.length() == 0) {
			throw new DataAccessException("tableName can not be null.");
		}
		// Unlike createQuery, no dialect or locale is handed to the update.
		Update update = new UpdateImpl(ConnectionHolder
				.getCurrentConnection(connectorName), tableName, values);
		return update;
	}

	@Override
	public HashMap<String, Object> get(String tableName, Serializable id)
			throws DataAccessException {
		// Rows come back as the default map type from ClassUtils.
		return get(tableName, id, ClassUtils.DEFAULT_MAP_TYPE);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(String tableName, Serializable id, Class<T> entityClass)
			throws DataAccessException {
		// Both a null id and a null table name are rejected.
		if (id == null || tableName == null) {
			throw new IllegalArgumentException("Table Name is null.");
		}
		// A table without primary-key metadata cannot be read by id.
		PrimaryKey pk = metaMgr.getPrimaryKey(tableName);
		if (pk == null) {
			throw new IllegalArgumentException("Table[" + tableName
					+ "] PrimaryKey is null.");
		}
		T sobject = null;
		List<Column> pks = pk.getPrimaryKeys();
		int keyscount = pks.size();
		Iterator<Column> it = null;
		String objectKey = null;
		StringBuilder sb = new StringBuilder();
		Table table = null;
		// Cache lookup runs only when caching is on globally and the table is flagged. The
		// per-table cache is built on first use, with the table's local time-to-live when that is
		// above zero.
		if (cacheable) {
			table = metaMgr.getTable(tableName);
			boolean isTableCache = table.isCache();
			if (isTableCache) {
				Cache cache = cacheMgr.getCache(tableName);
				if (cache == null) {
					int ttl = table.getLocalCacheTtl();
					if (ttl > 0) {
						cache = cacheMgr.buildCache(tableName, true, ttl);
					} else {
						cache = cacheMgr.buildCache(tableName);
					}
				}
				it = pks.iterator();
				while (it.hasNext()) {
					Column col = it.next();
					String colname = col.getColumnName();
					// A single-column key may be passed as the bare value; otherwise id must be a
					// Map from column name to value. Example: key columns A and B with id {A=7,
					// B=x} give the cache key "7x", and a null part is simply skipped.
					if (keyscount == 1 && !(id instanceof Map)) {
						sb.append(id);
						continue;
					}
					Object pkobj = ((Map) id).get(colname);
					if (pkobj != null) {
						sb.append(pkobj);
					}
				}
				objectKey = sb.toString();
				if (cache != null) {
					HashMap<String, Object> cacheObj = (HashMap<String, Object>) cache
							.get(objectKey);
					if (cacheObj != null) {
						// Cached rows are stored as maps, so a Map entity class receives the
						// cached map itself and a bean class gets a new bean built from it; an
						// empty cached map counts as a miss for beans.
						if (Map.class.isAssignableFrom(entityClass)) {
							sobject = (T) cacheObj;
						} else if (cacheObj.size() > 0) {
							try {
								sobject = (T) BeanUtils
										.mapToBean(cacheObj, entityClass);
							} catch (Exception e) {
								throw new DataAccessException(e);
							}
						}
					}
				}

				if (sobject != null) {
					return sobject;
				}
			}
		}
		// The builder is reused for the SQL, giving for example "SELECT * FROM T WHERE A = ? AND B
		// = ?" for a two-column key; objectKey was already taken from it.
		sb.setLength(0);
		sb.append("SELECT");
		sb.append(" ");
		sb.append("*");
		sb.append(" ");
		sb.append("FROM");
		sb.append(" ");
		sb.append(tableName);
		sb.append(" ");
		sb.append("WHERE");
		sb.append(" ");
		String sql = null;
		it = pks.iterator();
		List<Object> values = new ArrayList<Object>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			while (it.hasNext()) {
				Column col = it.next();
				String colname = col.getColumnName();
				sb.append(colname);
				sb.append(" = ");
				sb.append("?");
				if (it.hasNext()) {
					sb.append(" AND ");
				}
				if (keyscount == 1 && !(id instanceof Map)) {
					// Each key value is converted to its column's SQL type before binding.
					values.add(MappingHelper.getObject(col.getTypeCode(), id));
					continue;
				}
				values.add(MappingHelper.getObject(col.getTypeCode(), ((Map) id)
						.get(colname)));
			}
			sql = sb.toString();
			if (log.isInfoEnabled()) {
				log.info("sql--->" + sql);
				log.info("params--->" + values);
			}
			pstmt = ConnectionHolder
					.getCurrentConnection(connectorName)
					.prepareStatement(sql);
			StatementUtils.setParameterValues(pstmt, values);
			rs = pstmt.executeQuery();
			// Only the first row is read; no match leaves sobject null.
			if (rs.next()) {
				ResultSetMetaData rsmd = rs.getMetaData();
				HashMap<String, Object> maprs = MappingHelper.rsToMap(rs, rsmd);
				if (Map.class.isAssignableFrom(entityClass)) {
					sobject = (T) maprs;
				} else {
					sobject = BeanUtils.mapToBean(maprs, entityClass);
					// The intermediate map is emptied once the bean has been populated from it.
					maprs.clear();
				}
			}
		} catch (SQLException e) {
			throw new DataAccessException(e);
		} catch (InstantiationException e) {
			throw new DataAccessException(e);
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}

		// After a database read the row is put back into the per-table cache under the same key,
		// with beans converted back to maps so cached entries are always maps; table was loaded
		// above because cacheable is true.
		if (cacheable && table.isCache()) {
			Cache cache = cacheMgr.getCache(tableName);
			if (sobject instanceof HashMap) {
				cache.put(objectKey, sobject);
			} else {
				Map<String, Object> mobj = (Map<String, Object>) BeanUtils
						.beanToMap(sobject);
				if (mobj != null)
					cache.put(objectKey, mobj);
			}

		}
		return sobject;
	}

	@Override
	public String insert(String tableName, Serializable entityObj)
			throws DataAccessException {
		// Wraps the entity in a one-element array and returns the key value recorded for that row.
		String[] returnValues = insert(tableName,
				new Serializable[] { entityObj });
		return returnValues[0];
	}

	@Override
	@SuppressWarnings("unchecked")
	public String[] insert(String tableName, Serializable[] entityObjs)
			throws DataAccessException {
		if (entityObjs == null || tableName == null) {
			throw new IllegalArgumentException("Table Name or entityObj is null.");
		}
		int len = entityObjs.length;
		// The table name is upper-cased before every metadata lookup and in the generated SQL.
		tableName = tableName.toUpperCase();
		String[] returnValues = new String[len];
		PrimaryKey pk = metaMgr.getPrimaryKey(tableName);
		int pkpolcy = pk.getPrimaryKeyPolicy();
		// Only the first key column takes part in key generation and in the returned values.
		String pkColumnName = pk.getPrimaryKeys().get(0).getColumnName();
		User user = UserContextHolder.getUser();
		String userName = null;
		if (user != null) {
			userName = user.getUserName();
		}
		// The INSERT lists every metadata column, so each row's value list must follow the same
		// column order.
		List<Column> columns = metaMgr.getColumns(tableName);
		String sql = buildInsertSQL(tableName, columns);
		if (log.isInfoEnabled()) {
			log.info("sql--->" + sql);
		}

		// Entities are flattened to maps once, so each column can be looked up by name in every
		// row.
		Map<String, Object>[] entityMaps = new Map[len];
		for (int i = 0; i < len; i++) {
			entityMaps[i] = (Map<String, Object>) BeanUtils
					.beanToMap(entityObjs[i]);
		}
		ArrayList[] entityValues = new ArrayList[len];
		for (int i = 0; i < len; i++) {
			entityValues[i] = new ArrayList<Object>();
		}
		Connection conn = ConnectionHolder.getCurrentConnection(connectorName);
		List<LobHandler> createdLobs = null;
		Iterator<Column> it = columns.iterator();
		// Columns form the outer loop and rows the inner one, so entityValues[i] receives exactly
		// one value per column, in placeholder order.
		while (it.hasNext()) {
			Column col = it.next();
			String columnName = col.getColumnName();
			int typeCode = col.getTypeCode();
			String defaultValue = col.getDefaultValue();
			boolean isDefault = col.isDefaultValue();
			boolean isnull = col.isNullable();
			int colSize = col.getColumnSize();
			int decimalDigits = col.getDecimalDigits();
			for (int i = 0; i < len; i++) {
				Map<String, Object> entityObj = entityMaps[i];
				Object value = entityObj.get(columnName);
				// Strings are trimmed and a blank string becomes null, so it can pick up a column
				// default or fail the not-null check.
				if (value != null && (value instanceof String)) {
					value = value.toString().trim();
					if (((String) value).length() == 0) {
						value = null;
					}
				}
				// The metadata default text is parsed into a value of the column's type by
				// getDefaultValue.
				if (isDefault && value == null) {
					value = getDefaultValue(typeCode, colSize, decimalDigits,
							defaultValue);
				}
				// For the key column the policy may replace the value, and the result becomes the
				// row's return value.
				if (columnName.equalsIgnoreCase(pkColumnName)) {
					// primary key policy: 2 = sequence, 5 = UUID, 3 = max(id)+1
					if (pkpolcy == 2) {
						String pkid = null;
						try {
							pkid = getSeqenceValue(conn, getDialect()
									.getSelectSequenceNextValString(
											pk.getPolicyExpr()));
						} catch (SQLException e) {
							throw new ConnectorException(e);
						}
						value = pkid;
					} else if (pkpolcy == 5) {
						value = UUID.randomUUID().toString();
					} else if (pkpolcy == 3) {
						// Example: with a current maximum key of 41, getMaxId returns 42, and rows
						// 0, 1 and 2 of one call receive 42, 43 and 44.
						int maxid = getMaxId(conn, tableName, pkColumnName);
						value = String.valueOf(maxid + i);
					}
					// Only the first primary-key column is filled by the key policy and reported
					// back. For other policies its value comes from the entity or the column default.
					returnValues[i] = value.toString();
				}

				// Audit columns are filled only when neither the entity nor a default gave a
				// value: creator and modifier from the current user, times with the current date.
				if (value == null) {
					if (CREATE_BY.equalsIgnoreCase(columnName)) {
						value = userName;
					} else if (MODIFY_BY.equalsIgnoreCase(columnName)) {
						value = userName;
					} else if (CREATE_TIME.equalsIgnoreCase(columnName)) {
						value = new Date();
					} else if (MODIFY_TIME.equalsIgnoreCase(columnName)) {
						value = new Date();
					}
				}
				// NVARCHAR values get a national-character handler; CLOB and BLOB values get
				// dialect LOB handlers created on this connection and recorded for closing after
				// the statement; every other type is converted by MappingHelper.getObject.
				if (value != null) {
					if (Types.NVARCHAR == typeCode) {
						value = getDialect().createNCharHandler(
								value.toString());
					} else if (Types.CLOB == typeCode) {
						LobHandler lob = getDialect().createLobHandler(conn,
								value.toString());
						if (createdLobs == null) {
							createdLobs = new ArrayList<LobHandler>();
						}
						createdLobs.add(lob);
						value = lob;
					} else if (Types.BLOB == typeCode) {
						LobHandler lob = getDialect().createLobHandler(conn,
								(byte[]) value);
						if (createdLobs == null) {
							createdLobs = new ArrayList<LobHandler>();
						}
						createdLobs.add(lob);
						value = lob;
					} else {
						value = MappingHelper.getObject(typeCode, value);
					}
				}
				// This runs after the conversions, so for a user whose type is not 1 the customer
				// code replaces whatever value the entity supplied.
				if (CUSTOMER_CODE.equalsIgnoreCase(columnName)
						&& user != null && 1 != user.getUserType()) {
					value = user.getCustomerCode();
				}
				// A non-nullable column still null after defaults, key policy and audit filling
				// aborts the whole call before any statement is prepared, naming the row index.
				if (!isnull && value == null) {
					throw new DataAccessException("Row[" + i + "]" + "["
							+ columnName + "]" + " value is null.");
				}
				ArrayList values = entityValues[i];
				values.add(value);
			}
		}

		// The entity maps are not needed once values are collected, so they are emptied and
		// released.
		for (int i = 0; i < len; i++) {
			Map<String, Object> entityObj = entityMaps[i];
			entityObj.clear();
			entityMaps[i] = null;
		}
		PreparedStatement pstmt = null;
		try {
			// One prepared statement serves all rows; a single row uses executeUpdate, several
			// rows use JDBC batching.
			pstmt = conn.prepareStatement(sql);
			for (int i = 0; i < len; i++) {
				ArrayList values = entityValues[i];
				if (log.isInfoEnabled()) {
					log.info("params--->" + values);
				}
				StatementUtils.setParameterValues(pstmt, values);
				if (len > 1) {
					pstmt.addBatch();
					// Because i starts at 0, the first flush happens right after row 0, then after
					// rows 50, 100 and so on; the remainder goes out in the final executeBatch.
					if ((i % 50) == 0) { // flush the batch every 50 rows
						pstmt.executeBatch();
						pstmt.clearBatch();
					}
				}
				// Each row's values are released as soon as they are bound.
				values.clear();
				entityValues[i] = null;
			}
			if (len == 1) {
				pstmt.executeUpdate();
			} else {
				pstmt.executeBatch();
				pstmt.clearBatch();
			}
		} catch (SQLException e) {
			throw new DataAccessException(e);
		} finally {
			JdbcUtils.closeStatement(pstmt);
			// LOB handlers are closed after the statement whether or not it succeeded; a close
			// failure is rethrown as ConnectorException.
			if (createdLobs != null) {
				Iterator itr = createdLobs.iterator();
				try {
					while (itr.hasNext()) {
						LobHandler lobhandler = (LobHandler) itr.next();
						lobhandler.closeLob();
					}
				} catch (SQLException e) {
					throw new ConnectorException(e.getMessage());
				} catch (IOException e) {
					throw new ConnectorException(e.getMessage());
				}
			}

		}
		// Only the table's cached key list is dropped, so the next cached list() re-reads the keys
		// and sees the new rows.
		if (cacheable) {
			Table table = metaMgr.getTable(tableName);
			boolean isTableCache = table.isCache();
			if (isTableCache) {
				Cache listcache = cacheMgr.getCache("TABLES:ALL_ROWS");
				if (listcache != null) {
					listcache.remove(table.getTableName());
				}
			}
		}

		return returnValues;
	}

	/**
	 * Builds "INSERT INTO T (A, B) VALUES (?, ?)" with one placeholder per metadata column, in
	 * list order.
	 */
	private String buildInsertSQL(String table, List<Column> columns) {
		StringBuilder sql = new StringBuilder(100);
		sql.append("INSERT INTO");
		sql.append(" ");
		sql.append(table);
		sql.append(" ");
		sql.append("(");
		Iterator<Column> it = columns.iterator();
		while (it.hasNext()) {
			Column column = (Column) it.next();
			String key = column.getColumnName();
			sql.append(key);
			if (it.hasNext()) {
				sql.append(",");
				sql.append(" ");
			}
		}
		sql.append(")");
		sql.append(" ");
		sql.append("VALUES");
		sql.append(" ");
		sql.append("(");
		it = columns.iterator();
		while (it.hasNext()) {
			it.next();
			sql.append("?");
			if (it.hasNext()) {
				sql.append(",");
				sql.append(" ");
			}
		}
		sql.append(")");
		return sql.toString();
	}

	/**
	 * Turns a column's metadata default text into a Java value matching the column type; a text
	 * that does not parse as the chosen number type throws NumberFormatException.
	 */
	private Object getDefaultValue(int typeCode, int size, int decimalDigits,
			String defaultValue) {
		Object obj = null;
		if (Types.SMALLINT == typeCode || Types.TINYINT == typeCode) {
			obj = Short.parseShort(defaultValue);
		} else if (Types.INTEGER == typeCode) {
			obj = Integer.parseInt(defaultValue);
		} else if (Types.BIGINT == typeCode) {
			obj = Long.parseLong(defaultValue);
		} else if (Types.REAL == typeCode) {
			obj = Float.parseFloat(defaultValue);
		} else if (Types.DOUBLE == typeCode || Types.FLOAT == typeCode) {
			obj = Double.parseDouble(defaultValue);
		} else if (typeCode == Types.DECIMAL || typeCode == Types.NUMERIC) {
			// DECIMAL/NUMERIC defaults with no fraction digits are sized by precision: under 5
			// gives Short, under 10 Integer, under 19 Long, otherwise BigDecimal. Example:
			// precision 8, default "100" gives Integer 100. With fraction digits the result is a
			// BigDecimal.
			if (decimalDigits == 0) {
				if (size < 5) {
					obj = Short.parseShort(defaultValue);
				} else if (size < 10) {
					obj = Integer.parseInt(defaultValue);
				} else if (size < 19) {
					obj = Long.parseLong(defaultValue);
				} else {
					obj = new BigDecimal(defaultValue);
				}
			} else {
				obj = new BigDecimal(defaultValue);
			}
		} else if ((Types.DATE == typeCode || Types.TIME == typeCode || Types.TIMESTAMP == typeCode)) {
			obj = new Date();
		} else {
			// Any other type keeps the raw default string.
			obj = defaultValue;
		}
		return obj;
	}

	@Override
	public List<HashMap<String, Object>> list(String tableName)
			throws DataAccessException {
		// Every list overload delegates to the four-argument form; a null filter keeps every row.
		return list(tableName, ClassUtils.DEFAULT_MAP_TYPE, (QueryFilter) null);
	}

	@Override
	public List<HashMap<String, Object>> list(String tableName, QueryFilter callback)
			throws DataAccessException {
		return list(tableName, ClassUtils.DEFAULT_MAP_TYPE, callback);
	}

	@Override
	public <T> List<T> list(String tableName, Class<T> clasz) throws DataAccessException {
		return list(tableName, clasz, (QueryFilter) null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> List<T> list(String tableName, Class<T> clasz, QueryFilter filter)
			throws DataAccessException {
		// Two strategies: with table caching on, rows come from the cached key list and per-row
		// cache; otherwise one SELECT * reads the whole table.
		List<T> list = new ArrayList<T>();
		if(tableName==null){
			throw new IllegalArgumentException("Table Name is null.");
		}
		// Upper-casing the name makes the cache keys and SQL use the same form as insert().
		tableName = tableName.toUpperCase();
		Table table = metaMgr.getTable(tableName);
		
		List<Column> pkcols = metaMgr.getPrimaryKey(tableName).getPrimaryKeys();		
		boolean isTableCache = table.isCache();
		int ttl = table.getLocalCacheTtl();
		// The per-table cache is built on first use exactly as in get().
		if (isTableCache && cacheable) {
			int pksize = pkcols.size();
			Cache listcache = cacheMgr.getCache("TABLES:ALL_ROWS");
			Cache objcache = cacheMgr.getCache(tableName);

			if (objcache == null) {
				if (ttl > 0) {
					objcache = cacheMgr.buildCache(tableName, true, ttl);
				} else {
					objcache = cacheMgr.buildCache(tableName);
				}
			}
			// The list cache stores one string per table holding every row's key, comma-separated.
			// A missing or empty string triggers a key-only SELECT that rebuilds it.
			String liststr = (String) listcache.get(tableName);
			if (liststr == null || liststr.length() == 0) {
				StringBuilder sb = new StringBuilder();
				sb.append("SELECT");
				sb.append(" ");
				if (pksize == 1) {
					sb.append(pkcols.get(0).getColumnName());
				} else {
					// For a composite key the dialect's concat function is nested to join all key
					// columns with '&' separators, so a row with A=1, B=x, C=9 yields "1&x&9";
					// with two columns only the first and last branches run.
					String pkconcatstr = null;
					SQLFunction func = ((SQLFunction) getDialect()
							.getSqlFunctions().get("concat"));
					for (int j = 0; j < pksize; j++) {
						Column col = (Column) pkcols.get(j);
						String colName = col.getColumnName();
						if (j == 0) {
							pkconcatstr = func.render(new Arg[] { new Arg(colName),
									new Arg("&", true) });
						} else if (j < pksize - 1) {
							pkconcatstr = func
									.render(new Arg[] {
											new Arg(pkconcatstr),
											new Arg(func.render(new Arg[] {
													new Arg(colName),
													new Arg("&", true) })) });

						} else {
							pkconcatstr = func.render(new Arg[] {
									new Arg(pkconcatstr), new Arg(colName) });
						}
					}
					sb.append(pkconcatstr);
				}
				sb.append(" ");
				sb.append("FROM");
				sb.append(" ");
				sb.append(tableName);
				String sql = sb.toString();
				if (log.isInfoEnabled()) {
					log.info("sql--->" + sql);
				}
				PreparedStatement pstmt = null;
				ResultSet rs = null;
				try {
					// sb is cleared here and reused to collect the key of each row.
					sb.setLength(0);
					pstmt = ConnectionHolder.getCurrentConnection(connectorName).prepareStatement(sql);
					rs = pstmt.executeQuery();
					int index = 0;
					while (rs.next()) {
						if (index > 0) {
							sb.append(",");
						}
						sb.append(rs.getString(1));
						index++;
					}
				} catch (SQLException e) {
					throw new DataAccessException(e);
				} finally {
					JdbcUtils.closeResultSet(rs);
					JdbcUtils.closeStatement(pstmt);
				}
				liststr = sb.toString();
				listcache.put(tableName, liststr);
			}
			String[] pkstrs=null;
			int len=0;
			// An empty key string means the table has no rows; len stays 0 and the empty list is
			// returned.
			if (liststr.length() > 0) {
				pkstrs = liststr.split("[,]");
				len=pkstrs.length;
			}
			for (int i = 0; i < len; i++) {
				String pkstr=pkstrs[i];
				// The filter sees only the key values, as strings keyed by column name, and can
				// skip a row before it is loaded.
				if (filter != null) {
					Map<String, String> map = new HashMap<String, String>();
					String[] primaryKeyValues = pkstr.split("[&]");
					int pvlen = primaryKeyValues.length;
					for (int k = 0; k < pvlen; k++) {
						map.put(pkcols.get(k).getColumnName(),
								primaryKeyValues[k]);
					}
					if (!filter.filter(map)) {
						continue;
					}
				}
				// Per-row cache keys drop the '&' separators to match the key get() builds by
				// concatenating key values in column order, so "1&x" becomes "1x".
				T so = (T) objcache.get(pksize > 1 ? pkstr.replaceAll("[&]",
						"") : pkstr);
				if (so == null) {
					// not cached yet: load the row by its primary key
					String[] pks = pkstr.split("[&]");
					HashMap<String, Object> sobj = new HashMap<String, Object>();
					for (int j = 0; j < pksize; j++) {
						Column col = (Column) pkcols.get(j);
						sobj.put(col.getColumnName(), pks[j]);
					}
					// On a miss get() reads the row from the database using string key values and
					// stores it in the per-row cache for later calls.
					so = get(tableName, sobj, clasz);
					list.add(so);
				} else {
					// Cached rows are maps, so bean classes receive a freshly built bean.
					if (!Map.class.isAssignableFrom(clasz)) {
						try {
							HashMap<String, Object> mapobj = (HashMap<String, Object>) so;
							so = BeanUtils.mapToBean(mapobj, clasz);
						} catch (Exception e) {
							throw new DataAccessException(e);
						}
					}
					list.add(so);
				}
			}
			return list;
		} else {
			// Uncached path: every column of every row is read, and the filter receives the key
			// column values after the row object is built.
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT");
			sb.append(" ");
			sb.append("*");
			sb.append(" ");
			sb.append("FROM");
			sb.append(" ");
			sb.append(tableName);
			String sql = sb.toString();
			if (log.isInfoEnabled()) {
				log.info("sql--->" + sql);
			}
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {

				pstmt = ConnectionHolder.getCurrentConnection(connectorName).prepareStatement(sql);
				rs = pstmt.executeQuery();
				ResultSetMetaData rsmd = rs.getMetaData();
				int count = rsmd.getColumnCount();
				while (rs.next()) {
					// clasz must be instantiable through a no-argument constructor; reflection
					// failures become DataAccessException.
					T so = clasz.newInstance();
					Map<String, String> pkmap = null;
					if (filter != null) {
						pkmap = new HashMap<String, String>();
					}
					Map<String, Method> methods = null;
					for (int i = 1; i <= count; i++) {
						String colName = rsmd.getColumnName(i);
						// Map rows get upper-cased column names, and CLOB values are read
						// completely into Strings.
						if (so instanceof Map) {
							colName = colName.toUpperCase();
							Object colValue = rs.getObject(i);
							if (colValue instanceof Clob) {
								Clob clob = (Clob) colValue;
								long len = clob.length();
								colValue = clob.getSubString(1, (int) len);
							}
							((Map) so).put(colName, colValue);
							// Key columns are matched by exact name against the upper-cased column
							// name.
							if (pkmap != null && existsColumn(pkcols, colName)) {
								pkmap.put(colName, colValue.toString());
							}
						} else {
							// Setters are collected once per row and looked up by the property
							// name DbNameConverter derives from the column name; columns without a
							// setter are skipped.
							if (methods == null) {
								methods = ReflectionUtils.getSetters(clasz);
							}
							Method method = methods
									.get(DbNameConverter
											.uncapcolNameToVarName(colName));
							if (method != null) {
								// MappingHelper.getTypeValue reads column i in the setter's
								// parameter type.
								Object typeValue = MappingHelper.getTypeValue(
										method.getParameterTypes()[0], rs, i);
								method.invoke(so, typeValue);
								if (pkmap != null
										&& existsColumn(pkcols, colName)) {
									pkmap.put(colName, typeValue.toString());
								}
							}
						}
					}
					// Rows are fully built before filtering, so rejected rows still cost a full
					// read.
					if (filter != null) {
						if (filter.filter(pkmap)) {
							list.add(so);
						}
					} else {
						list.add(so);
					}
				}
			} catch (SQLException e) {
				throw new DataAccessException(e);
			} catch (IllegalAccessException e) {
				throw new DataAccessException(e);
			} catch (InstantiationException e) {
				throw new DataAccessException(e);
			} catch (IllegalArgumentException e) {
				throw new DataAccessException(e);
			} catch (InvocationTargetException e) {
				throw new DataAccessException(e);
			} finally {
				JdbcUtils.closeResultSet(rs);
				JdbcUtils.closeStatement(pstmt);
			}
		}
		return list;
	}

	/**
	 * Get Optimistic Lock[version*modify_by],with cache support.
	 * 
	 * @param tableName
	 * @param pkidMap
	 */
	@Override
	public String[] getOptimisticLock(String tableName,
			Map<String, Object> pkidMap) {
		// The lock-cache suffix is every non-null primary-key value of pkidMap appended in
		// key-column order, the same string that update() and delete() remove.
		StringBuilder pkbuf = new StringBuilder();
		Iterator<Column> it = metaMgr.getPrimaryKey(tableName).getPrimaryKeys().iterator();
		while (it.hasNext()) {
			Object obj = pkidMap.get(it.next().getColumnName());
			if (obj != null) {
				pkbuf.append(obj);
			}
		}
		String pkid = pkbuf.toString();
		String lock = getOptimisticLock(tableName, pkid, pkidMap);
		// Returns {version, modifier} or null when no row is found. Java's split drops trailing
		// empty parts, so a lock of "3*" with no modifier yields the one-element array {"3"}.
		return lock == null ? null : lock.split("[*]");
	}

	/**
	 * Get Optimistic Lock[version*modify_by],with cache support.
	 * 
	 * @param tableName
	 * @param pkidv
	 * @param map
	 */
	private String getOptimisticLock(String tableName, String pkidv,
			Map<String, Object> map) {
		// Looks in the OPTIMISTIC_LOCK_TABLE_ROWS cache under table name plus key string; on a
		// miss it builds the string from the row returned by get(), which may itself come from the
		// row cache, and stores it back. map must hold every key column.
		String lock = null;
		if (cacheable) {
			Cache lockcache = cacheMgr.getCache("OPTIMISTIC_LOCK_TABLE_ROWS");
			lock = (String) lockcache.get(tableName + pkidv);
		}
		if (lock == null) {
			Map<String, Object> sobj = get(tableName, (Serializable) map);
			if (sobj != null) {
				Object optimisticLock = sobj.get(OPTIMISTIC_LOCK);
				// Missing version or modifier become empty strings, so a row with neither yields
				// "*".
				if (optimisticLock == null) {
					optimisticLock = "";
				}
				String modifyBy = (String) sobj.get(MODIFY_BY);
				if (modifyBy == null) {
					modifyBy = "";
				}
				lock = optimisticLock + "*" + modifyBy;
				if (cacheable) {
					Cache lockcache = cacheMgr
							.getCache("OPTIMISTIC_LOCK_TABLE_ROWS");
					lockcache.put(tableName + pkidv, lock);
				}
			}
		}
		return lock;
	}

	@Override
	public String update(String tableName, Serializable entityObj)
			throws DataAccessException {
		if (entityObj == null || tableName == null) {
			throw new IllegalArgumentException("Table Name is null.");
		}
		// The entity is flattened to a column-name map; only entries matching a metadata column,
		// compared case-insensitively, are written.
		Map<String, Object> map = (Map<String, Object>) BeanUtils
				.beanToMap(entityObj);

		Table table = metaMgr.getTable(tableName);

		PrimaryKey pk = metaMgr.getPrimaryKey(tableName);
		if (pk == null) {
			throw new IllegalArgumentException("Table[" + tableName
					+ "] PrimaryKey is null.");
		}
		List<Column> keys = pk.getPrimaryKeys();
		if (keys == null) {
			throw new DataAccessException("update [" + tableName + "] keys is null.");
		}
		List<Column> columns = metaMgr.getColumns(tableName);
		// The builder collects the key conditions through eq and the new values through
		// setColumnValue; update.executeUpdate runs the statement.
		Update update = createUpdate(tableName);
		UpdateBuilder ub = update.createUpdateBuilder();
		Iterator<Column> it = keys.iterator();
		StringBuilder pkbuf = new StringBuilder();
		while (it.hasNext()) {
			Column col = (Column) it.next();
			String colname = col.getColumnName();
			Object obj = map.get(colname);
			// Every primary-key value is required, because it is needed both for the WHERE clause
			// and for the cache key. A blank string converts to null and counts as missing.
			Object key = MappingHelper.getObject(col.getTypeCode(), obj);
			if (key == null) {
				throw new DataAccessException("PrimaryKey[" + colname + "] value is null.");
			}
			// pkbuf takes the raw map values in key-column order, the same format get() and
			// getOptimisticLock use, so the evictions below hit the same entries.
			pkbuf.append(obj);
			ub.eq(colname, key);
		}
		User user = UserContextHolder.getUser();
		String userName = null;
		String customerCode = null;
		if (user != null) {
			userName = user.getUserName();
			customerCode = user.getCustomerCode();
		}
		// Audit columns present in the table are overwritten regardless of what the entity
		// carried.
		Column modifybyCol = getColumn(columns, MODIFY_BY);
		if (modifybyCol != null) {
			map.put(MODIFY_BY, userName);
		}
		Column modifyTimeCol = getColumn(columns, MODIFY_TIME);
		if (modifyTimeCol != null) {
			map.put(MODIFY_TIME, new Date());
		}
		Column customerCodeCol = getColumn(columns, CUSTOMER_CODE);
		if (customerCodeCol != null && user != null
				&& 1 != user.getUserType()) {
			map.put(CUSTOMER_CODE, customerCode);
		}
		// Key columns are left out of the SET part, and map entries without a matching column are
		// skipped.
		Iterator<String> i = map.keySet().iterator();
		while (i.hasNext()) {
			String key = i.next();
			Object obj = map.get(key);
			Column col = getColumn(columns, key);
			if (col == null) {
				continue;
			}
			if (!keys.contains(col)) {
				ub.setColumnValue(key, MappingHelper.getObject(col
						.getTypeCode(), obj));
			}
		}
		// For audited tables the current row is read before the update, possibly from cache, and
		// the differences computed by diffSmartObject against the new values are logged; no event
		// is written when the diff is null.
		boolean isAuditLog = table.isAuditLog();
		if (isAuditLog) {
			Map<String, Object> sobj = get(tableName,
					(Serializable) map);
			Map<String, Object> keyvalues = new HashMap<String, Object>(keys
					.size());
			it = keys.iterator();
			while (it.hasNext()) {
				Column col = it.next();
				String colname = col.getColumnName();
				keyvalues.put(colname, map.get(colname));
			}
			LogEvent event = new LogEvent();
			event.setNamespace(tableName);
			event.setEventType(EventType.UPDATE);
			event.setUserName(userName);
			event.setCustomerCode(customerCode);
			Map<String, Object> logInfo = null;
			try {
				logInfo = MappingHelper.diffSmartObject(map, sobj, keyvalues);
			} catch (Exception e) {
				throw new DataAccessException(e);
			}
			if (logInfo != null) {
				event.setLogInfo(logInfo);
				writer.appendLog(event);
			}
		}
		String returnvalue = null;
		try {
			returnvalue = String.valueOf(update.executeUpdate());
		} catch (SQLException e) {
			throw new DataAccessException(e);
		} finally {
			// The map is emptied whether or not the update succeeds; key values survive only in
			// pkbuf.
			map.clear();
		}
		// Eviction runs only after a successful update: the lock string and the row entry keyed by
		// pkbuf. The key list stays, since update never changes the set of keys.
		if (cacheable) {
			cacheMgr.getCache(CacheManager.OPTIMISTIC_LOCK_ROWS_CACHE_KEY).remove(tableName + pkbuf);
		}
		boolean isTableCache = table.isCache();
		if (isTableCache && cacheable) {
			Cache cache = cacheMgr.getCache(tableName);
			if (cache == null) {
				int ttl = table.getLocalCacheTtl();
				if (ttl > 0) {
					cache = cacheMgr.buildCache(tableName, true, ttl);
				} else {
					cache = cacheMgr.buildCache(tableName);
				}
			}
			// map has been cleared; the key was collected in pkbuf beforehand
			cache.remove(pkbuf.toString());
		}
		return returnvalue;
	}

	@Override
	public String[] update(String tableName, Serializable[] entityObjs)
			throws DataAccessException {
		int len = entityObjs.length;
		String[] returnValue = new String[len];
		// Rows are updated one by one, each with its own statement and cache eviction; a failure
		// stops the loop with earlier rows already executed.
		for (int i = 0; i < len; i++) {
			returnValue[i] = update(tableName, entityObjs[i]);
		}
		return returnValue;
	}

	@Override
	public String delete(String tableName, Serializable id)
			throws DataAccessException {

		if (id == null || tableName == null) {
			throw new IllegalArgumentException("Table Name is null.");
		}

		Table table = metaMgr.getTable(tableName);

		PrimaryKey pk = metaMgr.getPrimaryKey(tableName);
		if (pk == null) {
			throw new IllegalArgumentException("Table[" + tableName
					+ "] PrimaryKey is null.");
		}
		List<Column> keys = pk.getPrimaryKeys();
		if (keys == null) {
			throw new DataAccessException("delete [" + tableName + "] keys is null.");
		}
		int keyscount = keys.size();
		// For audited tables the row is read before deletion and logged whole as the event info;
		// nothing is logged when the row is not found.
		boolean isAuditLog = table.isAuditLog();
		if (isAuditLog) {
			User user = UserContextHolder.getUser();
			Map<String, Object> sobj = get(tableName, id);
			LogEvent event = new LogEvent();
			event.setNamespace(tableName);
			event.setEventType(EventType.DELETE);
			if (user != null) {
				event.setUserName(user.getUserName());
				event.setCustomerCode(user.getCustomerCode());
			}
			event.setLogInfo(sobj);
			if (sobj != null) {
				writer.appendLog(event);
			}
		}
		StringBuilder sb = new StringBuilder();
		// Builds "DELETE T WHERE A = ? AND B = ?" with one condition per key column.
		sb.append("DELETE");
		sb.append(" ");
		sb.append(tableName);
		sb.append(" ");
		sb.append("WHERE");
		sb.append(" ");
		Iterator<Column> it = keys.iterator();
		int index = 0;
		Map<String, Object> idmap = null;
		if(id instanceof Map){
			idmap=(Map<String, Object>)id;
		}
		List<SqlTypeValue> values = new ArrayList<SqlTypeValue>();
		StringBuilder pkbuf = new StringBuilder();
		while (it.hasNext()) {
			Column col = (Column) it.next();
			String colname = col.getColumnName();
			if (index > 0) {
				sb.append(" AND ");
			}
			sb.append(colname);
			sb.append(" = ");
			sb.append("?");
			// A bare id is accepted only for a single-column key; otherwise id must be a Map from
			// column name to value.
			if (keyscount == 1 && idmap==null) {
				values.add(new SqlTypeValue(col.getTypeCode(), id));
			} else {
				values.add(new SqlTypeValue(col.getTypeCode(),idmap.get(colname)));
			}
			// Appending each bound value in key order gives the same cache key string get() and
			// getOptimisticLock build.
			pkbuf.append(values.get(index).getValue());
			index++;
		}
		String returnvalue = null;
		
		PreparedStatement pstmt = null;
		String sql=sb.toString();
		try {
			if (log.isInfoEnabled()) {
				log.info("sql--->" + sql);
				log.info("params--->" + values);
			}


			pstmt = ConnectionHolder
					.getCurrentConnection(connectorName).prepareStatement(sql);
			StatementUtils.setParameterValues(pstmt, values);
			returnvalue = String.valueOf(pstmt.executeUpdate());
		} catch (SQLException e) {
			throw new DataAccessException(e);
		} finally {
			JdbcUtils.closeStatement(pstmt);
		}
		if (cacheable) {
			cacheMgr.getCache(CacheManager.OPTIMISTIC_LOCK_ROWS_CACHE_KEY).remove(tableName + pkbuf);
		}

		boolean isTableCache = table.isCache();
		if (isTableCache && cacheable) {
			int ttl = table.getLocalCacheTtl();
			Cache cache = cacheMgr.getCache(tableName);
			if (cache == null) {
				if (ttl > 0) {
					cache = cacheMgr.buildCache(tableName, true, ttl);
				} else {
					cache = cacheMgr.buildCache(tableName);
				}
			}
			// pkbuf holds the key in get()'s format, so the cached row entry is evicted. The key
			// list is dropped as well, since it still names this row.
			cache.remove(pkbuf.toString());
			Cache listcache = cacheMgr.getCache("TABLES:ALL_ROWS");
			if (listcache != null) {
				listcache.remove(table.getTableName());
			}
		}
		return returnvalue;
	}

	@Override
	public String[] delete(String tableName, Serializable[] ids)
			throws DataAccessException {
		int len = ids.length;
		String[] returnValue = new String[len];
		// Deletes run one at a time, each with its own statement and cache eviction.
		for (int i = 0; i < len; i++) {
			returnValue[i] = delete(tableName, ids[i]);
		}
		return returnValue;
	}

	/**
	 * Returns one more than the largest key, found by converting the key column with to_number. On
	 * an empty table the sum is SQL NULL, getInt gives 0, and the result is raised to 1; any
	 * result below 1 becomes 1 as well.
	 */
	protected static int getMaxId(Connection conn, String tblName,
			String colName) {
		int id = 0;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery("select max(to_number(" + colName + "))+1 from " + tblName);
			if (rs.next()) {
				id = rs.getInt(1);
			}
			if (id < 1) {
				id = 1;
			}
		} catch (SQLException e) {
			// When the query throws, the error is passed on to the caller.
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(stmt);
		}
		return id;
	}

	/**
	 * Runs the dialect's sequence SQL and returns the int in the first column of the first row as
	 * a decimal string; no row gives "0".
	 */
	private static String getSeqenceValue(Connection conn, String seqSql)
			throws SQLException {
		int id = 0;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(seqSql);
			if (rs.next()) {
				id = rs.getInt(1);
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(stmt);
		}
		return String.valueOf(id);
	}

	/**
	 * Exact, case-sensitive comparison, unlike isPrimaryKey and getColumn.
	 */
	private static boolean existsColumn(List<Column> cols, String colName) {
		int len = cols.size();
		for (int i = 0; i < len; i++) {
			Column col = (Column) cols.get(i);
			if (col.getColumnName().equals(colName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the comments column of V_WS_COL_COMMENTS for the given index name; returns null when
	 * no row matches, and SQL errors are translated by ConnectorException.translateSQLException
	 * together with the SQL text.
	 */
	protected static String getIndexColumn(Connection conn, String indexName) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String colcname = null;
		String sql = "select comments from V_WS_COL_COMMENTS where index_name=?";
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, indexName);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				colcname = rs.getString(1);
			}
		} catch (SQLException e) {
			throw ConnectorException.translateSQLException(sql, e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}
		return colcname;
	}

	/**
	 * Case-insensitive match of colName against the key columns.
	 */
	protected static boolean isPrimaryKey(List<Column> pks, String colName) {
		Iterator<Column> it = pks.iterator();
		while (it.hasNext()) {
			Column col = it.next();
			if (colName.equalsIgnoreCase(col.getColumnName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first column whose name equals the trimmed colName case-insensitively, or null;
	 * update() relies on the null to skip map entries that are not table columns.
	 */
	protected static Column getColumn(List<Column> list, String colName) {
		Column col = null;
		Iterator<Column> iter = list.iterator();
		while (iter.hasNext()) {
			Column column = iter.next();
			if (colName.trim().equalsIgnoreCase(column.getColumnName())) {
				col = column;
				break;
			}
		}
		return col;
	}

	/** JDBC Connection connectorName */
	private String connectorName;

	/** Locale */
	private Locale locale;

	/**
	 * Shared by all instances and set once in the static block below.
	 */
	private static CacheManager cacheMgr = null;

	/**
	 * Global switch read from the cache manager at class load; when false no cache is touched and
	 * every read goes to the database.
	 */
	private static boolean cacheable = false;

	static {
		// Runs once when the class loads, before any instance exists.
		cacheMgr = CacheManager.getInstance();
		cacheable = cacheMgr.isCachable();
	}
}
