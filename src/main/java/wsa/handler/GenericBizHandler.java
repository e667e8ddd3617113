/*
 * Serves a generic data message over a JDBC connection and writes the reply as XML inside an
 * element named after the operation plus "Response". The handle method takes one of three paths by
 * message type: a select that adds per-user data scope conditions, optional paging and an optional
 * aggregate summary before rendering rows; an insert, update or delete over a list of row maps; or
 * a stored procedure call whose out values become elements. The connection, DAO and writer all
 * come from the message context and the connector name. Context attributes carry generated keys
 * from an insert to later inserts or updates, and carry an exported result set back to the caller.
 */
package wsa.handler;

import dao.DAO;
import dao.DAOFactory;
import dao.DataAccessException;
import dao.Update;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import jdbc.ConnectionHolder;
import jdbc.JdbcUtils;
import jdbc.SqlOutParameter;
import jdbc.SqlParameter;
import jdbc.SqlReturnResultSet;
import jdbc.SqlTypeValue;
import jdbc.StatementUtils;
import jdbc.StoredProcedure;
import jdbc.sql.DeleteBuilder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.LabelValue;
import util.StringUtils;
import util.TripleValues;

import wsa.connector.ConnectorException;
import wsa.connector.JdbcConnector;
import wsa.context.MessageContext;
import wsa.meta.MetaManager;
import wsa.meta.model.Column;
import wsa.model.InMessage;
import wsa.model.ScopeInfo;
import wsa.model.SelectInMessage;
import wsa.model.SpInMessage;
import wsa.model.UpdateInMessage;
import wsa.model.WhereClause;
import wsa.security.AuthorizationManager;
import wsa.security.User;
import wsa.xml.XmlBufferWriter;
import wsa.xml.XmlParser;

public class GenericBizHandler implements IGenericHandler {

    private static Log                log     = LogFactory.getLog(GenericBizHandler.class);

    /**
     * Gives the permitted scope values for a user on the select path.
     */
    private AuthorizationManager      authMgr = AuthorizationManager.getInstance();

    /**
     * Static because the static deleteByNotPK reads table column metadata through it.
     */
    private static MetaManager        metaMgr = MetaManager.getInstance();

    /**
     * Empty by default so a subclass can add or change where conditions for the current user; it
     * runs after the null-user check and before any data scope condition is appended.
     */
    protected void saltWhereClause(SelectInMessage selectInMessage, User user) {

    }

    /**
     * Empty by default so a subclass can change each row before it is inserted or updated; on
     * those paths the user may be null, since only the select path checks it.
     */
    protected void saltBizObject(HashMap<String, String> bo, User user) {

    }

    /**
     * Writes the response start element before branching and the matching end element last, so a
     * message of none of the three types yields an empty response element.
     */
    @Override
    public void handle(MessageContext msgContext) throws ConnectorException {

        JdbcConnector connector = msgContext.getConnector();
        String connectorName = connector.getConnectorName();
        Connection conn = ConnectionHolder.getCurrentConnection(connectorName);
        DAO dao = DAOFactory.createDAO(connectorName);
        InMessage inmsg = msgContext.getInMsg();
        // 获取响应报文
        XmlBufferWriter xbw = msgContext.getResponseEnv();
        String namespace = inmsg.getNamespace();
        String operation = inmsg.getOperation();
        String operationResponse = operation + "Response";
        xbw.writeStartElement(operationResponse);
        xbw.writeAttribute("xmlns", namespace);

        if (inmsg instanceof SelectInMessage) {
            SelectInMessage sim = (SelectInMessage) inmsg;
            User user = msgContext.getUser();
            if (user == null)
                throw new ConnectorException("无法获取当前用户信息。");
            // Runs before the scope loop, so an override sees only the request's own conditions.
            this.saltWhereClause(sim, user);
            // 获取数据范围
            List<ScopeInfo> scopeInfos = msgContext.getDataScopes();
            // A user of type 1 bypasses all data scope filtering.
            if (user.getUserType() == 1)
                scopeInfos = null;
            StringBuilder noOderSql = null;
            if (scopeInfos != null) {
                Iterator<ScopeInfo> it = scopeInfos.iterator();
                while (it.hasNext()) {
                    ScopeInfo scopeInfo = it.next();
                    Set<String> values = authMgr.getScopeValues(scopeInfo.getScopeNo(), user.getUserId());
                    WhereClause wc = new WhereClause();
                    wc.setLo("and");
                    // 表示无任何权限
                    if (values == null || values.size() == 0) {
                        // With no permitted values, the appended condition compares 1 with the
                        // integer 2, so no row passes.
                        wc.setFieldName("1");
                        wc.setCo("eq");
                        wc.addValue(new SqlTypeValue(Types.INTEGER, 2));
                    } else {
                        wc.setFieldName(scopeInfo.getColName());
                        // One value gives an eq test and several give in; for example {"10"} gives
                        // eq with one value, {"10","20"} gives in with two.
                        if (values.size() == 1) {
                            wc.setCo("eq");
                        } else {
                            wc.setCo("in");
                        }
                        // The scope's isDigit flag decides whether every value string is bound as
                        // INTEGER or VARCHAR.
                        if (scopeInfo.isDigit()) {
                            Iterator<String> iter = values.iterator();
                            while (iter.hasNext()) {
                                String value = iter.next();
                                wc.addValue(new SqlTypeValue(Types.INTEGER, value));
                            }
                        } else {
                            Iterator<String> iter = values.iterator();
                            while (iter.hasNext()) {
                                String value = iter.next();
                                wc.addValue(new SqlTypeValue(Types.VARCHAR, value));
                            }
                        }
                    }
                    // Scope conditions join with "and"; the list is created when absent so they
                    // still reach the generated SQL.
                    List<WhereClause> wcs = sim.getQuerys();
                    if (wcs == null) {
                        wcs = new ArrayList<WhereClause>();
                        sim.setQuerys(wcs);
                    }
                    wcs.add(wc);
                }
            }
            // 如果含有汇总
            if (sim.isSummary()) {
                if (noOderSql != null)
                    noOderSql.setLength(0);
                else
                    noOderSql = new StringBuilder(100);
            } else
                noOderSql = null;
            // The label holds the main SQL and the value holds the order clause, which is appended
            // only on the unpaged path.
            LabelValue newsql = sim.toSql(noOderSql);
            List<SqlTypeValue> values = sim.getMusts();
            String pageSize = sim.getAttribute("pageSize");
            String pageNo = sim.getAttribute("pageNo");
            String useRowid = sim.getAttribute("useROWID");
            int use_rowid = 0;
            // A non-numeric useROWID throws NumberFormatException; absent, it stays 0.
            if (useRowid != null)
                use_rowid = Integer.parseInt(useRowid);
            String export = sim.getAttribute("export");

            List<SqlTypeValue> simvs = sim.getValues();
            List<SqlTypeValue> filterValues = sim.getFilterValues();
            // Parameters are concatenated in the order musts, filter values, values and bound by
            // position, so this order must match the placeholders toSql produced; lists are
            // appended in place, not copied.
            if (values == null)
                values = filterValues;
            else {
                if (filterValues != null)
                    values.addAll(filterValues);
            }
            if (values == null)
                values = simvs;
            else {
                if (simvs != null)
                    values.addAll(simvs);
            }

            PreparedStatement pstmt = null;
            PreparedStatement tpstmt = null;
            ResultSet rs = null;
            // Tells the finally block whether the result set now belongs to the caller.
            boolean handedOff = false;

            try {
                Number count = null;
                // 要分页啊～～
                if (pageSize != null && pageSize.trim().length() > 0) {
                    // 页号不设，默认为第1页
                    if (pageNo == null || pageNo.trim().length() == 0)
                        pageNo = "1";
                    Map<String, Object> map = null;
                    if (log.isInfoEnabled()) {
                        StringBuilder sb = new StringBuilder(100);
                        sb.append("namespace-->").append(namespace).append(";operation-->").append(operation).append(
                            "\nparams-->").append(values);

                        log.info(sb.toString());
                    }
                    // The dialect gets the SQL and order clause separately and returns a map
                    // holding the total row count under totalSize and the page's rows under
                    // resultOut; pstmt stays null on this path.
                    map = dao.getDialect().getLimitRowSet(conn, newsql.getLabel(), newsql.getValue(), pageSize, pageNo,
                        use_rowid, values);

                    count = (Number) map.get("totalSize");
                    rs = (ResultSet) map.get("resultOut");
                } else {
                    String exeSQL = newsql.getLabel();
                    String orderSQL = newsql.getValue();

                    if (orderSQL != null)
                        exeSQL += orderSQL;

                    if (log.isInfoEnabled()) {
                        StringBuilder sb = new StringBuilder(100);
                        sb.append("namespace-->").append(namespace).append(";operation-->").append(operation).append(
                            "\nsql-->").append(exeSQL).append("\nparams-->").append(values);

                        log.info(sb.toString());
                    }
                    pstmt = conn.prepareStatement(exeSQL);
                    // Fetches 30 rows per round trip.
                    pstmt.setFetchSize(30);
                    if (values != null) {
                        StatementUtils.setParameterValues(pstmt, values);
                    }
                    rs = pstmt.executeQuery();
                }

                HashMap<String, String> summarymap = null;
                if (noOderSql != null) {
                    summarymap = new HashMap<String, String>();
                    String noorders = noOderSql.toString();
                    noOderSql.setLength(0);
                    // For kpis [(amt, sum), (qty, max)] this builds "select sum(amt) as
                    // amt,max(qty) as qty from (<unordered SQL>) t".
                    noOderSql.append("select ");
                    int ddind = 0;
                    List<LabelValue> kpis = sim.getKpis();
                    Iterator<LabelValue> it = kpis.iterator();
                    while (it.hasNext()) {
                        LabelValue lv = (LabelValue) it.next();
                        if (ddind > 0)
                            noOderSql.append(",");
                        noOderSql.append(lv.getValue()).append("(");
                        String c_name = lv.getLabel();
                        noOderSql.append(c_name).append(") as ").append(c_name);
                        ddind++;
                    }
                    noOderSql.append(" from (").append(noorders).append(") t");
                    tpstmt = conn.prepareStatement(noOderSql.toString());
                    tpstmt.setFetchSize(30);
                    // Binds the same parameter list as the main query, so the unordered SQL must
                    // carry the same placeholders in the same order.
                    if (values != null) {
                        StatementUtils.setParameterValues(tpstmt, values);
                    }
                    ResultSet trs = tpstmt.executeQuery();
                    // Reads only the first row; with no row the summary map stays empty.
                    if (trs.next()) {
                        it = kpis.iterator();
                        while (it.hasNext()) {
                            LabelValue lv = (LabelValue) it.next();
                            String c_name = lv.getLabel();
                            String c_value = trs.getString(c_name);
                            // A null aggregate is reported as "0", and keys are upper-cased, e.g.
                            // amt becomes AMT.
                            if (c_value == null)
                                c_value = "0";
                            summarymap.put(c_name.toUpperCase(), c_value);
                        }
                    }
                    trs.close();
                }

                // 是否输出到客户端，如果输出到客户端，则保留结果集
                if (export != null) {
                    msgContext.setAttribute("rowset_out_param", rs);
                    handedOff = true;
                } else {
                    if (pageSize != null && pageSize.trim().length() > 0) {
                        // The paged render also gets page size, page number and the total count
                        // from the dialect.
                        XmlParser.rsToXml(rs, xbw, summarymap, Integer.parseInt(pageSize), Integer.parseInt(pageNo),
                            count.intValue(), sim.getDecodes());
                    } else {
                        XmlParser.rsToXml(rs, xbw, summarymap, sim.getDecodes());
                    }
                }
            } catch (SQLException e) {
                throw ConnectorException.translateSQLException(newsql.getLabel(), e);
            } finally {
                // The summary statement is always closed here; the main result set and statement
                // only when not handed off.
                JdbcUtils.closeStatement(tpstmt);
                // 未交给客户端，就关闭～
                if (!handedOff) {
                    JdbcUtils.closeResultSet(rs);
                    JdbcUtils.closeStatement(pstmt);
                }
            }
        } else if (inmsg instanceof UpdateInMessage) {
            UpdateInMessage uim = (UpdateInMessage) inmsg;
            String type = uim.getType();
            String[] success = null;
            if ("insert".equals(type)) {
                Map<String, String> inparams = uim.getInParams();
                List<String> outparams = uim.getOutParams();
                if (outparams != null && outparams.size() > 0)
                    uim.setRetrieve(true);
                if (inparams != null) {
                    Iterator<Map.Entry<String, String>> it = inparams.entrySet().iterator();
                    List<HashMap<String, String>> rows = uim.getRows();

                    while (it.hasNext()) {
                        Map.Entry<String, String> entry = it.next();
                        String key = entry.getKey();
                        String refcol = (String) entry.getValue();
                        // Each in-param maps a row column to a context attribute looked up by its
                        // upper-cased name; a missing attribute leaves that column unchanged.
                        String value = (String) msgContext.getAttribute(refcol == null ? null : refcol.toUpperCase());

                        if (value == null)
                            continue;
                        Iterator<HashMap<String, String>> iter = rows.iterator();
                        while (iter.hasNext()) {
                            Map<String, String> row = (Map<String, String>) iter.next();
                            // The attribute value overwrites that column in every row of the
                            // message.
                            row.put(key, value);
                        }
                    }
                }

                String tableName = uim.getTableName();
                List<HashMap<String, String>> rows = uim.getRows();
                int size = rows.size();
                success = new String[size];
                // 插入时，对业务对象进行加工
                User user = msgContext.getUser();
                // Each row is salted and then inserted; success[i] holds the DAO result for row i.
                if (size == 1) {
                    HashMap<String, String> row = (HashMap<String, String>) rows.get(0);
                    this.saltBizObject(row, user);
                    success[0] = dao.insert(tableName, row);
                } else
                    for (int i = 0; i < size; i++) {
                        HashMap<String, String> row = (HashMap<String, String>) rows.get(i);
                        this.saltBizObject(row, user);
                        success[i] = dao.insert(tableName, row);
                    }

                if (outparams != null && outparams.size() > 0) {
                    Iterator<String> it = outparams.iterator();
                    int index = 0;
                    while (it.hasNext()) {
                        String pkid = (String) it.next();
                        // Out names pair with rows by position and are published upper-cased; out
                        // names [id] with success ["42"] set attribute ID to "42", so there must
                        // not be more out names than rows.
                        msgContext.setAttribute(pkid.toUpperCase(), success[index]);
                        index++;
                    }
                }
            } else if ("update".equals(type)) {
                Map<String, String> inparams = uim.getInParams();
                // Takes attribute values into rows as the insert path does, but publishes no keys
                // afterwards.
                if (inparams != null) {
                    Iterator<Map.Entry<String, String>> it = inparams.entrySet().iterator();
                    List<HashMap<String, String>> rows = uim.getRows();

                    while (it.hasNext()) {
                        Map.Entry<String, String> entry = it.next();
                        String key = entry.getKey();
                        String refcol = (String) entry.getValue();
                        String value = (String) msgContext.getAttribute(refcol == null ? null : refcol.toUpperCase());

                        if (value == null)
                            continue;
                        Iterator<HashMap<String, String>> iter = rows.iterator();
                        while (iter.hasNext()) {
                            Map<String, String> row = (Map<String, String>) iter.next();
                            row.put(key, value);
                        }
                    }
                }

                String tableName = uim.getTableName();
                List<HashMap<String, String>> rows = uim.getRows();
                int size = rows.size();
                success = new String[size];
                // 更新时，对业务对象进行加工
                User user = msgContext.getUser();
                if (size == 1) {
                    HashMap<String, String> row = (HashMap<String, String>) rows.get(0);
                    this.saltBizObject(row, user);
                    success[0] = dao.update(tableName, row);
                } else
                    for (int i = 0; i < size; i++) {
                        HashMap<String, String> row = (HashMap<String, String>) rows.get(i);
                        this.saltBizObject(row, user);
                        success[i] = dao.update(tableName, row);
                    }
            } else if ("delete".equals(type)) {
                String tableName = uim.getTableName();
                boolean delNotByPk = uim.isDelNotByPk();
                List<HashMap<String, String>> rows = uim.getRows();
                int size = rows.size();
                success = new String[size];
                // Rows to delete bypass the saltBizObject hook; delNotByPk picks matching on all
                // given columns instead of the DAO's own delete.
                if (size == 1) {
                    if (delNotByPk)
                        success[0] = GenericBizHandler.deleteByNotPK(dao, tableName, (Map<String, String>) rows.get(0));
                    else
                        success[0] = dao.delete(tableName, rows.get(0));
                } else
                    for (int i = 0; i < size; i++) {
                        if (delNotByPk)
                            success[i] = GenericBizHandler.deleteByNotPK(dao, tableName, (Map<String, String>) rows
                                .get(i));
                        else
                            success[i] = dao.delete(tableName, rows.get(i));
                    }
            }
            xbw.writeStartElement("svl");
            // Per-row results are written, joined, inside a single svl element.
            xbw.writeCharacters(StringUtils.arrayToString(success));
            xbw.writeEndElement();
        } else if (inmsg instanceof SpInMessage) {
            SpInMessage sim = (SpInMessage) inmsg;
            String tblname = sim.getTableName();
            // The message's table name is used as the procedure name.
            StoredProcedure sp = new StoredProcedure(tblname, conn);

            List<TripleValues> ins = sim.getIns();
            List<LabelValue> outs = sim.getOuts();
            Map<String, String> inParams = null;
            if (ins != null) {
                Iterator<TripleValues> it = ins.iterator();
                while (it.hasNext()) {
                    if (inParams == null)
                        inParams = new WeakHashMap<String, String>();
                    TripleValues tv = (TripleValues) it.next();
                    String paramname = (String) tv.getOne();
                    String type = (String) tv.getTwo();
                    String value = (String) tv.getThree();
                    int sqlType = XmlParser.getSqlType(type);
                    // In-parameters are declared in list order, with their string values kept by
                    // name for execution.
                    sp.declareParameter(new SqlParameter(paramname, sqlType));
                    inParams.put(paramname, value);
                }
            }
            if (outs != null) {
                Iterator<LabelValue> it = outs.iterator();
                while (it.hasNext()) {
                    LabelValue lv = (LabelValue) it.next();
                    String paramname = (String) lv.getLabel();
                    String type = (String) lv.getValue();

                    // An "rs" output is declared both as a returned result set and as an out
                    // parameter of type -10 under the same name.
                    if ("rs".equals(type)) {
                        sp.declareParameter(new SqlReturnResultSet(paramname));
                        sp.declareParameter(new SqlOutParameter(paramname, -10));
                    } else {
                        int sqlType = XmlParser.getSqlType(type);
                        sp.declareParameter(new SqlOutParameter(paramname, sqlType));
                    }
                }
            }

            Map<String, Object> map = null;
            try {
                // 执行存储过程，输出参数逐个转成element；无输出时用svl标示成功
                map = sp.execute(inParams);
                // Each output becomes an element named by its key; an empty result map writes svl
                // with 1.
                if (map.size() > 0) {
                    Iterator<Map.Entry<String, Object>> iter = map.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, Object> entry = iter.next();
                        String key = entry.getKey();
                        Object object = entry.getValue();
                        xbw.writeStartElement(key);
                        if (object instanceof ResultSet) {
                            ResultSet rset = (ResultSet) object;
                            // Each result set is closed right after it is rendered.
                            XmlParser.rsToXml(rset, xbw, null);
                            JdbcUtils.closeResultSet(rset);
                        } else if (object != null) {
                            xbw.writeCharacters(object.toString());
                        }
                        xbw.writeEndElement();
                    }
                } else {
                    xbw.writeStartElement("svl");
                    xbw.writeCharacters(1);
                    xbw.writeEndElement();
                }
            } catch (SQLException e) {
                throw ConnectorException.translateSQLException(tblname, e);
            } finally {
                // Result sets in the output map are closed again here so they are released even
                // when rendering fails; the procedure is closed last.
                if (map != null) {
                    for (Object object : map.values()) {
                        if (object instanceof ResultSet)
                            JdbcUtils.closeResultSet((ResultSet) object);
                    }
                }
                sp.close();
            }
        }
        xbw.writeEndElement();
    }

    /**
     * Deletes by equality on every row entry that has a non-null value and a matching metadata
     * column, and returns the affected row count as a string. For row {NAME:"a", AGE:null, X:"1"}
     * against columns NAME and AGE, only NAME = "a" becomes a condition.
     */
    public static String deleteByNotPK(DAO dao, String tableName, Map<String, String> row) throws DataAccessException {

        String returnValue = null;
        Update update = dao.createUpdate(tableName);
        DeleteBuilder dbd = update.createDeleteBuilder();
        List<Column> cols = metaMgr.getColumns(tableName);
        Iterator<Map.Entry<String, String>> it = row.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String colName = entry.getKey();
            String colValue = entry.getValue();
            if (colValue == null)
                continue;
            // Entries with no matching column are skipped, since their type code is needed to bind
            // the value.
            Column column = getColumn(cols, colName);
            if (column == null)
                continue;

            int typeCode = column.getTypeCode();
            dbd.eq(colName, XmlParser.getSqlTypeValue(typeCode, colValue));
        }

        try {
            returnValue = String.valueOf(update.executeUpdate());
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }

        // Conditions are cleared only after a successful execute; on failure the exception leaves
        // first.
        dbd.clear();
        return returnValue;
    }

    /**
     * Linear scan returning the first column whose name equals colName, trimmed and ignoring case,
     * or null if none does; column names are compared untrimmed.
     */
    public static Column getColumn(List<Column> list, String colName) {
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

}
