/*
 * Loads metadata for tables, columns, primary keys, web-service operations and HTTP services from
 * configuration tables, and turns the rows into model objects. Each public lookup first checks a
 * named cache when caching was enabled at class load. On a miss it queries through the connection
 * bound to the current thread by ConnectionHolder, then stores a found result back under the same
 * key. Lookups return null when no connection is bound. Statements and result sets are closed
 * here, but the connection is left open for its holder.
 */
package wsa.meta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jdbc.ConnectionHolder;
import jdbc.JdbcUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wsa.cache.Cache;
import wsa.cache.CacheManager;
import wsa.connector.ConnectorException;
import wsa.meta.model.Column;
import wsa.meta.model.PrimaryKey;
import wsa.meta.model.Table;
import wsa.model.ScopeInfo;
import wsa.model.WSOperation;
import wsa.model.WsService;

public class MetaManager {
  /**
   * getTable reads the selected columns by position 1 to 4, so the select list order must match
   * those indexes.
   */
  private static final String TABLE_SQL =
    "select a.table_name, a.cache, a.local_cache_ttl, a.audit_log　from ws_tables a where a.table_name = ?";

  /**
   * Rows come back ordered by seq, so the list from getColumns follows the configured column
   * order.
   */
  private static final String COLUMNS_SQL =
    "select a.column_name, a.column_sname, a.data_type, a.data_length, a.data_scale, a.nullable, a.data_default　from ws_columns a where a.table_name = ? order by a.seq";

  private static final String COLUMN_SQL =
    "select a.column_name, a.column_sname, a.data_type, a.data_length, a.data_scale, a.nullable, a.data_default from ws_columns a where a.table_name = ? and a.column_name = ?";

  /**
   * Both nvl2 calls test b.pk_policy, so policy and expression come together from the column
   * metadata row when it has a policy, and otherwise from the constraint row. The left join keeps
   * the constraint row when no metadata row exists.
   */
  private static final String PRIMARYKEY_SQL =
    "select a.constraint_name, nvl2(b.pk_policy, b.pk_policy, a.pk_policy) pk_policy, nvl2(b.pk_policy, b.policy_exp, a.policy_exp) policy_exp from ws_constaints a left join ws_column_metadata b on a.table_name = b.table_name where a.constraint_type = 'P' and a.table_name = ?";

  /**
   * Ordered by seq, so key columns keep the table's column order.
   */
  private static final String PRIMARYKEY_COL_SQL =
    "select a.column_name,b.data_type from ws_cons_columns a, ws_columns b where a.table_name = b.table_name and a.column_name = b.column_name and a.constraint_name = ? order by b.seq";

  /**
   * scopable counts the operation's ws_scope_operation rows, and getWsOperation treats any count
   * above 0 as scoped. The join requires b.enable = 1, so an operation under a disabled service
   * yields no row and a null result.
   */
  private static final String OPERATION_INFO_SQL =
    "select a.sql_expr, a.before_class, a.service_class, a.after_class, a.table_name, a.mainable, a.globable, (select count(c.scope_no) from ws_scope_operation c where c.namespace = a.namespace and c.operation = a.operation) scopable, a.method, a.transaction, a.forward_view, b.connector_name, b.service_name, a.description FROM ws_operation a inner join ws_service b on a.namespace = b.namespace where a.namespace = ? and a.operation = ? and b.enable = 1";

  /**
   * A non-null alias_colname on the operation overrides the scope set's col_name. Only enabled
   * scope sets are returned.
   */
  private static final String SCOPE_INFO_SQL =
    "select a.scope_no, nvl2(a.alias_colname, a.alias_colname, b.col_name) col_name,b.digitable from ws_scope_operation a, ws_scope_set b where a.scope_no = b.scope_no and b.enable = 1 and a.namespace = ? and a.operation = ?";

  /**
   * The menu subquery takes at most one matching menu row through rownum = 1; when none exists the
   * value is NULL.
   */
  private static final String SERVICE_INFO_SQL =
    "select a.service_name,a.url,(select m.menu_id from ws_menu m where a.namespace = m.namespace and rownum = 1) menu_id from ws_service a where a.service_type = 'HTTP' and a.namespace = ?";

  /**
   * Created eagerly, so every caller shares one instance and the cache fields below.
   */
  private static MetaManager ourInstance = new MetaManager();
  private static Log log = LogFactory.getLog(MetaManager.class);
  private static CacheManager cacheMgr = null;
  private static boolean cachable = false;

  static {
    // CacheManager is asked only once, at class initialisation, so cachable stays fixed for the
    // life of the class.
    cacheMgr = CacheManager.getInstance();
    if (cacheMgr.isCachable()) {
      cachable = true;
    }
  }

  public static MetaManager getInstance() {
    return ourInstance;
  }

  private MetaManager() {
  }

  /**
   * Returns null for a null name, for a missing connection, or when no metadata row exists, which
   * is logged. Misses are not cached, so an unknown table is queried again on every call.
   */
  public Table getTable(String tblName) {

    if (tblName == null) return null;
    Table table = null;
    if (cachable) {
      Cache cache = cacheMgr.getCache("WS_TABLES:META");
      table = (Table)cache.get(tblName);
      if (table != null) return table;
    }
    Connection conn = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      conn = ConnectionHolder.getCurrentConnection();
      if (conn == null) return null;
      pstmt = conn.prepareStatement(this.TABLE_SQL);
      pstmt.setString(1, tblName);
      rs = pstmt.executeQuery();
      if (rs.next()) {
        table = new Table();
        table.setTableName(rs.getString(1));
        int cache = rs.getInt(2);
        // Any nonzero value counts as true, for example 2 gives true; SQL NULL reads as 0 and
        // gives false.
        table.setCache(cache != 0);
        int localCacheTtl = rs.getInt(3);
        table.setLocalCacheTtl(localCacheTtl);
        int auditLog = rs.getInt(4);
        table.setAuditLog(auditLog != 0);

      } else {
        log.error("table[" + tblName + "] 's metadata is not set.");
      }
    } catch (SQLException e) {
      log.error(e.getMessage(), e);
      throw new ConnectorException(e);
    } finally {
      JdbcUtils.closeResultSet(rs);
      JdbcUtils.closeStatement(pstmt);
    }

    if (cachable && table != null) {
      Cache cache = cacheMgr.getCache("WS_TABLES:META");
      cache.put(tblName, table);
    }
    return table;
  }

  /**
   * Returns an empty list when the table has no column rows. Empty lists are not cached, so such
   * tables hit the database on each call.
   */
  public List<Column> getColumns(String tblName) {

    List<Column> list = null;
    if (cachable) {
      Cache cache = cacheMgr.getCache("WS_COLUMNS-S:META");
      list = (List<Column>)cache.get(tblName);
      if (list != null) return list;
    }
    list = new ArrayList<Column>();
    Connection conn = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try {
      conn = ConnectionHolder.getCurrentConnection();
      if (conn == null) return null;
      pstmt = conn.prepareStatement(this.COLUMNS_SQL);
      pstmt.setString(1, tblName);
      rs = pstmt.executeQuery();
      while (rs.next()) {
        Column col = new Column();
        col.setTableName(tblName);
        String colName = rs.getString(1);
        col.setColumnName(colName);
        col.setComment(rs.getString(2));
        col.setTypeCode(rs.getInt(3));
        col.setColumnSize(rs.getInt(4));
        col.setDecimalDigits(rs.getInt(5));
        int nullable = rs.getInt(6);
        col.setNullable(nullable != 0);
        String dataDefault = rs.getString(7);
        col.setDefaultValue(dataDefault);
        list.add(col);
      }
    } catch (SQLException e) {
      log.error(e.getMessage(), e);
      throw new ConnectorException(e);
    } finally {
      JdbcUtils.closeResultSet(rs);
      JdbcUtils.closeStatement(pstmt);
    }

    if (cachable && list.size() > 0) {
      Cache cache = cacheMgr.getCache("WS_COLUMNS-S:META");
      cache.put(tblName, list);
    }
    return list;
  }

  /**
   * Runs two queries: the first finds the constraint and its policy, and the second loads the
   * key's columns by constraint name. If the first query returns several rows, only the first is
   * used.
   */
  public PrimaryKey getPrimaryKey(String tblName) {

    PrimaryKey pk = null;
    if (cachable) {
      Cache cache = cacheMgr.getCache("WS_CONSTAINTS-P:META");
      pk = (PrimaryKey)cache.get(tblName);
      if (pk != null) return pk;
    }

    Connection conn = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      conn = ConnectionHolder.getCurrentConnection();
      if (conn == null) return null;
      pstmt = conn.prepareStatement(this.PRIMARYKEY_SQL);
      pstmt.setString(1, tblName);
      rs = pstmt.executeQuery();
      if (rs.next()) {
        pk = new PrimaryKey();
        pk.setPrimaryKeyName(rs.getString(1));
        pk.setPrimaryKeyPolicy(rs.getInt(2));
        pk.setPolicyExpr(rs.getString(3));
      }
      if (pk != null) {
        ArrayList<Column> pks = new ArrayList<Column>();
        // Closing the first result set and statement before reassigning the variables matters,
        // because the finally block closes only the pair the variables hold at the end.
        rs.close();
        pstmt.close();
        pstmt = conn.prepareStatement(this.PRIMARYKEY_COL_SQL);
        pstmt.setString(1, pk.getPrimaryKeyName());
        rs = pstmt.executeQuery();
        while (rs.next()) {
          Column col = new Column();
          col.setColumnName(rs.getString(1));
          col.setTypeCode(rs.getInt(2));
          col.setTableName(tblName);
          pks.add(col);
        }
        pk.setPrimaryKeys(pks);
      }
    } catch (SQLException e) {
      log.error(e.getMessage(), e);
      throw new ConnectorException(e);
    } finally {
      JdbcUtils.closeResultSet(rs);
      JdbcUtils.closeStatement(pstmt);
    }
    // Reached after the connection check, so this logs only a table with no primary key row.
    if (pk == null) {
      log.error("this is not primarykey data in [" + tblName + "]metadata.");
    }
    if (cachable && pk != null) {
      Cache cache = cacheMgr.getCache("WS_CONSTAINTS-P:META");
      cache.put(tblName, pk);
    }
    return pk;
  }

  /**
   * Errors while reading the cache are printed and the lookup falls back to the database. In that
   * case cache stays null and the result is not stored.
   */
  public WSOperation getWsOperation(String namespace, String operation) {
    Cache cache = null;
    if (cachable) {
      try {
        cache = cacheMgr.getCache("operationCache");
        if (cache != null) {
          // The key is the namespace length, a colon, then namespace and operation, e.g. "order" +
          // "list" gives "5:orderlist".
          Object o = cache.get(operationKey(namespace, operation));
          if (o != null) return (WSOperation)o;
        }
      }catch (Exception e) {
        e.printStackTrace();
      }
    }

    Connection conn = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    WSOperation op = null;
    try {
      conn = ConnectionHolder.getCurrentConnection();
      if (conn == null) return null;
      pstmt = conn.prepareStatement(this.OPERATION_INFO_SQL);
      pstmt.setString(1, namespace);
      pstmt.setString(2, operation);
      rs = pstmt.executeQuery();

      if (rs.next()) {
        op = new WSOperation();
        op.setNamespace(namespace);
        op.setOperation(operation);

        String sql = rs.getString(1);
        // A blank or whitespace-only expression counts as absent, so setSql is not called and the
        // operation keeps its default.
        if (sql != null) {
          sql = sql.trim();
          if (sql.length() == 0) sql = null;
        }
        if (sql != null) op.setSql(sql);

        String bclass = rs.getString(2);
        if (bclass != null) {
          bclass = bclass.trim();
          if (bclass.length() > 0) op.setBeforeClass(bclass);
        }
        String serviceclass = rs.getString(3);
        if (serviceclass != null) {
          serviceclass = serviceclass.trim();
          if (serviceclass.length() > 0) op.setServiceClass(serviceclass);
        }

        String aclass = rs.getString(4);
        if (aclass != null) {
          aclass = aclass.trim();
          if (aclass.length() > 0) op.setAfterClass(aclass);
        }

        String tblname = rs.getString(5);
        if (tblname != null) {
          tblname = tblname.trim();
          if (tblname.length() == 0) tblname = null;
        }
        // Stored trimmed and upper-cased, for example " orders " becomes "ORDERS".
        if (tblname != null) op.setTableName(tblname.toUpperCase());

        // These flags are true only for exactly 1, so a stored 2 gives false. This differs from
        // the nonzero rule in getTable.
        op.setMainable(rs.getInt(6) == 1);
        op.setGlobable(rs.getInt(7) == 1);
        op.setScopeable(rs.getInt(8) > 0);

        String method = rs.getString(9);
        if (method != null) {
          method = method.trim();
          if (method.length() > 0) op.setMethod(method);
        }
        String transation = rs.getString(10);
        if (transation != null) {
          transation = transation.trim();
          if (transation.length() > 0) op.setTransaction(transation);
        }
        String forwordView = rs.getString(11);
        if (forwordView != null) {
          forwordView = forwordView.trim();
          if (forwordView.length() > 0) op.setForwardView(forwordView);
        }
        // These three values are copied without trimming. The service name becomes the namespace
        // description.
        op.setConnectorName(rs.getString(12));
        op.setNamespaceDesc(rs.getString(13));
        op.setOperationDesc(rs.getString(14));
      }
      if (op != null) {
        // The scope query runs only when the count column was above 0, which saves a round trip
        // for unscoped operations.
        if (op.isScopeable()) {
          rs.close();
          pstmt.close();
          pstmt = conn.prepareStatement(this.SCOPE_INFO_SQL);
          pstmt.setString(1, namespace);
          pstmt.setString(2, operation);
          rs = pstmt.executeQuery();
          while (rs.next()) {
            ScopeInfo si = new ScopeInfo();
            si.setScopeNo(rs.getString(1));
            si.setColName(rs.getString(2));
            // digitable must equal 1 for the scope to be marked as a digit column.
            si.setDigit(rs.getInt(3) == 1);
            op.addScope(si);
          }
        }
      }
    } catch (SQLException e) {
      log.error(e.getMessage(), e);
      throw new ConnectorException(e);
    } finally {
      JdbcUtils.closeResultSet(rs);
      JdbcUtils.closeStatement(pstmt);
    }
    // cache is non-null only when caching is enabled and getCache succeeded, so this put mirrors
    // the earlier lookup.
    if(cache!=null && op!=null){
      cache.put(operationKey(namespace, operation),op);
    }
    return op;
  }

  /**
   * The length prefix keeps keys from colliding, for example "ab"+"c" gives "2:abc" while "a"+"bc"
   * gives "1:abc". String.valueOf makes a null namespace count as "null", for example null+"x"
   * gives "4:nullx".
   */
  private static String operationKey(String namespace, String operation) {
    return String.valueOf(namespace).length() + ":" + namespace + operation;
  }

  /**
   * Cached by the bare namespace in serviceCache. An SQLException is printed rather than rethrown,
   * so the caller gets null or the object as far as it was filled, and a non-null result is still
   * cached.
   */
  public WsService getWsServices(String namespace){
    Cache cache = null;
    if (cachable) {
      try {
        cache = cacheMgr.getCache("serviceCache");
        if (cache != null) {
          Object o = cache.get(namespace);
          if (o != null) return (WsService)o;
        }
      }catch (Exception e) {
        e.printStackTrace();
      }
    }
    Connection conn = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    WsService wsService =null;
    try {
      conn = ConnectionHolder.getCurrentConnection();
      if (conn == null) return null;
      pstmt = conn.prepareStatement(this.SERVICE_INFO_SQL);
      pstmt.setString(1, namespace);
      rs = pstmt.executeQuery();
      if (rs.next()){
        wsService = new WsService();
        wsService.setNamespace(namespace);
        String serviceName = rs.getString(1);
        // A null service name leaves the setter uncalled, while the URL is also trimmed and
        // skipped when blank.
        if(serviceName!=null){
          wsService.setServiceName(serviceName);
        }
        String url = rs.getString(2);
        if (url != null) {
          url=url.trim();
          if (url.length()>0) wsService.setUrl(url);
        }
        // A NULL menu id from the subquery is read by getInt as 0.
        wsService.setMenuId(rs.getInt(3));
      }

    }catch (SQLException e) {
      e.printStackTrace();
    } finally {
      JdbcUtils.closeResultSet(rs);
      JdbcUtils.closeStatement(pstmt);
    }
    if(cache!=null && wsService!=null){
      cache.put(namespace,wsService);
    }
    return wsService;
  }
}
