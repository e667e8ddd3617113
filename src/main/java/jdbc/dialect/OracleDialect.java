/*
 * Supplies Oracle-specific SQL through one shared instance: the constructor fills the inherited
 * function map with Oracle names and argument templates, the factory methods wrap connections or
 * SQL in Oracle LOB and NCHAR handlers, and the other methods build or run Oracle SQL text.
 * Pagination uses the rownum pseudocolumn, optionally joined back to the query through rowid.
 * getLimitString only builds paged SQL, while getLimitRowSet counts rows, picks a strategy and
 * executes it, returning the count and an open ResultSet under TOTAL_SIZE and RESULT_SET.
 */
package jdbc.dialect;

import dao.oracle.OracleLobHandler;
import dao.oracle.OracleNCharHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdbc.JdbcUtils;
import jdbc.LobHandler;
import jdbc.NCharHadler;
import jdbc.SqlTypeValue;
import jdbc.StatementUtils;
import jdbc.function.SQLFunction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OracleDialect extends Dialect {
	private static Log log = LogFactory.getLog(OracleDialect.class);
	/**
	 * Private so that the only instance is the static field below; each registration maps a
	 * portable key to an Oracle form, e.g. IS_NULL becomes nvl(?0,?1) and GET_DATE plain sysdate
	 * with no parentheses.
	 */
	private OracleDialect(){
		//system supply
		registerFunction(GET_DATE, new SQLFunction("sysdate",null));
		registerFunction(CHAR_INDEX, new SQLFunction("instr","(?0,?1)"));
		registerFunction(IS_NULL, new SQLFunction("nvl","(?0,?1)"));
		registerFunction(CONCAT, new SQLFunction("CONCAT","(?0,?1)"));
		registerFunction(SUBSTRING, new SQLFunction("substr","(?0,?1,?2)"));
		registerFunction(LENGTH, new SQLFunction("length","(?0)"));
		registerFunction(TO_CHAR, new SQLFunction("to_char","(?0)"));
		registerFunction(SQLFunction.TO_NUMBER, new SQLFunction("to_number","(?0)"));
		registerFunction(MAX, new SQLFunction("max","(?0)"));
		//default
		registerFunction(SQLFunction.COUNT, new SQLFunction("count","(?0)"));
		registerFunction(SQLFunction.UPPER, new SQLFunction("upper","(?0)"));
		registerFunction(SQLFunction.LOWER, new SQLFunction("lower","(?0)"));
	}
	/**
	 * Created eagerly at class initialisation, so every getInstance call returns the same object
	 * and the same function map.
	 */
	private static OracleDialect manager = new OracleDialect();
	public static OracleDialect getInstance(){
		return manager;
	}
	@Override
    public LobHandler createLobHandler(Connection conn, String sql) {
        return new OracleLobHandler(conn, sql);
    }
    @Override
    public LobHandler createLobHandler(Connection conn, byte[] content) {
        return new OracleLobHandler(conn, content);
    }

    @Override
    public NCharHadler createNCharHandler(String sql) {
        return new OracleNCharHandler(sql);
    }

	
	/**
	 * <pre>
	 * ROWID模式：子查询里面取出结果集的ROWID，
	 * 在最外层的SQL根据ROWID得到记录；
	 * 否则按rownum区间截取记录。
	 * </pre>
	 */
	@Override
	public String getLimitString(String sql, int offset, int limit,boolean useROWID) {
		StringBuilder sb = new StringBuilder(sql.length()+100);
		// ROWID mode embeds sql twice, once to pick rowids in order and once as t2 to fetch whole
		// rows joined on rowid.
		if(useROWID){
			// An offset of 0 takes the first `limit` rowids, without the linenum filter.
			if(offset<=0){//如果是第一页数据,则启用最优行数限定
			    sb.append("select t2.* from (select rid from (select rowid rid from (");
			    sb.append(sql);
				sb.append(")) WHERE rownum <= ");
				sb.append(limit);
				sb.append(") t1,(");
				sb.append(sql);
				sb.append(") t2 WHERE t1.rid = t2.rowid ");
			}else{
			    // For offset 20 and limit 10 this keeps rows with rownum up to 30, numbers them as
			    // linenum and keeps linenum 21 to 30, since rownum itself cannot take a lower
			    // bound.
			    sb.append("select t2.* from (select rid from (select rid, rownum linenum from (select rowid rid from (");
			    sb.append(sql);
			    sb.append(")) WHERE rownum <= ");
			    sb.append(offset + limit );
				sb.append(") WHERE linenum >= ");
			    sb.append(offset + 1);
			    sb.append(") t1,(");
			    sb.append(sql);
			    sb.append(") t2 WHERE t1.rid = t2.rowid ");
			}
		}else{
			// Numbers each row as rn and keeps rn from offset+1 to offset+limit, so offset 0 and
			// limit 10 yields rows 1 to 10.
			sb.append("select * from (");
			sb.append("select rownum rn, row_.* from (");
			sb.append(sql).append(") row_ ");
			sb.append(") rw where rw.rn between ").append(offset + 1).append(" and ").append(offset + limit);
		}
		return  sb.toString();
	}
	
	@Override
	public String getQueryCommentsString() {
		return "select table_name,column_name,comments from sys.user_col_comments";
	}
	@Override
	public String getQuerySequencesString() {
		return "select sequence_name from user_sequences";
	}
	/**
	 * For sequence seq this yields select seq.nextval from dual, reusing getSequenceNextValString
	 * so both forms agree.
	 */
	@Override
	public String getSelectSequenceNextValString(String sequenceName) {
        StringBuilder buf = new StringBuilder( 18 + sequenceName.length() );
        return buf
                .append("select ")
                .append( getSequenceNextValString( sequenceName ) )
                .append( " from dual" )
                .toString();
    }
	@Override
	public String getSequenceNextValString(String sequenceName) {
        StringBuilder buf = new StringBuilder( 8  +  sequenceName.length() );
        return buf
                .append(sequenceName)
                .append(".nextval")
                .toString();
    }
	/**
	 * Counts the rows, then either runs sql as is when everything fits on one page or wraps it for
	 * the requested page. The returned ResultSet is left open for the caller to read and close;
	 * non-numeric pageSize or pageNo throws NumberFormatException.
	 */
	@Override
    public Map<String,Object> getLimitRowSet(Connection conn,String sql,String orderSql,String pageSize,String pageNo, int useROWID, List<SqlTypeValue> values)throws SQLException{
        int pSize = Integer.parseInt(pageSize);
        long pNo = Long.parseLong(pageNo);
        // Page numbers below 1, including 0 and negatives, are treated as the first page.
        if(pNo < 1){
            pNo = 1;//起始页.
        }
        long totalSize = 0;
        Map<String, Object> map = new HashMap<String, Object>();
        StringBuilder buf = new StringBuilder(sql.length()+100);
        buf.append("select count(*) from (");
        buf.append(sql);
        buf.append(")");
        // The count ignores orderSql, since ordering cannot change it; the finally block closes
        // both objects even if binding or execution throws.
        PreparedStatement pstmt = conn.prepareStatement(buf.toString());
        ResultSet rs = null;
        try {
            StatementUtils.setParameterValues(pstmt, values);
            rs = pstmt.executeQuery();
            if(rs.next()){
                totalSize = rs.getLong(1);
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(pstmt);
        }
        
        map.put(TOTAL_SIZE, totalSize);
        // When all rows fit, e.g. 7 rows with pageSize 10, the whole ordered query is returned
        // whatever pageNo was asked for.
        if(totalSize <= pSize){
        	if(orderSql!=null){
				sql += orderSql;
			}
			pstmt = conn.prepareStatement(sql);
			if(log.isInfoEnabled()){
        		log.info("sql-->"+sql);
			}
        	StatementUtils.setParameterValues(pstmt, values);
            rs = pstmt.executeQuery();
        	map.put(RESULT_SET, rs);
            return map;
        }
        
        buf.setLength(0);
        // Only the value 1 selects ROWID mode; any other value uses the plain rownum form.
        if(useROWID==1){
        	if(pNo == 1){//如果是第一页数据,则启用最优行数限定
        	    buf.append("select t2.* from (select rid from (select rowid rid from (");
    			buf.append(sql);
    			if(orderSql!=null){
    				buf.append(orderSql);
    			}
    			buf.append(")) where rownum <= ");
    			buf.append(pSize);
    			buf.append(") t1,(");
    			buf.append(sql);
    			if(orderSql!=null){
    				buf.append(orderSql);
    			}
    			buf.append(") t2 where t1.rid = t2.rowid ");
        		// orderSql is appended inside both copies of sql so rowid selection and fetched
        		// rows share one order, and again here because the join's output order is
        		// otherwise not guaranteed.
        		if(orderSql!=null){
    				buf.append(orderSql);
    			}
            	String nsql = buf.toString();
    			if(log.isInfoEnabled()){
                	log.info("sql-->"+nsql);
    			}
                pstmt = conn.prepareStatement(nsql);
                // sql appears twice in this statement, so its placeholders occur twice; the extra
                // argument 2 is passed here, while the branches embedding sql once use the
                // two-argument call.
                StatementUtils.setParameterValues(pstmt, values,2);
                rs = pstmt.executeQuery();
                map.put(RESULT_SET, rs);
            }else{
                // pSize is widened to long, so pageSize 10 and pageNo 3 give offset 20 and keep
                // linenum 21 to 30.
                long offset = pSize * (pNo - 1); //偏移
                buf.append("select t2.* from (select rid from (select rid, rownum linenum from (select rowid rid from (");
                buf.append(sql);
                if(orderSql!=null){
                	buf.append(orderSql);
                }
                buf.append(")) where rownum <= ");
                buf.append(offset + pSize );
                buf.append(") WHERE linenum >= ");
                buf.append(offset + 1);
                buf.append(") t1,(");
                buf.append(sql);
                if(orderSql!=null){
                	buf.append(orderSql);
                }
                buf.append(") t2 where t1.rid = t2.rowid ");
                if(orderSql!=null){
                	buf.append(orderSql);
                }
            	String nsql = buf.toString();
                if(log.isInfoEnabled()){
                	log.info("sql-->"+nsql);
                }
                pstmt = conn.prepareStatement(nsql);
                StatementUtils.setParameterValues(pstmt, values,2);
                rs = pstmt.executeQuery();
                map.put(RESULT_SET, rs);
            }
        }else{
            if (pNo == 1) {//如果是第一页数据,则启用最优行数限定
                buf.append("select * from (");
                buf.append(sql);
                if(orderSql!=null){
                	buf.append(orderSql);
                }
                buf.append(") where rownum <= ");
                buf.append(pSize);
                String nsql = buf.toString();
                if(log.isInfoEnabled()){
                	log.info("sql-->"+nsql);
                }
                pstmt = conn.prepareStatement(nsql);
                StatementUtils.setParameterValues(pstmt, values);
                rs = pstmt.executeQuery();
                map.put(RESULT_SET, rs);
            }else {
                // The upper bound is applied to rownum inside the subquery and the lower bound to
                // the aliased rn outside, e.g. pageNo 2 and pageSize 10 keeps rn 11 to 20.
                long offset = pSize * (pNo - 1); //偏移
                buf.append("select * from (select rownum rn, row_.* from (");
                buf.append(sql);
                if(orderSql!=null){
                	buf.append(orderSql);
                }
                buf.append(") row_ where rownum <=");
                buf.append(offset + pSize);
                buf.append(") where rn >= ");
                buf.append(offset + 1);
            	String nsql = buf.toString();
                if(log.isInfoEnabled()){
                	log.info("sql-->"+nsql);
                }
                pstmt = conn.prepareStatement(nsql);
                StatementUtils.setParameterValues(pstmt, values);
                rs = pstmt.executeQuery();
                map.put(RESULT_SET, rs);
            }
        }
        return map;
    }
	
	/**
	 * Wraps any query so it returns one row holding its row count.
	 */
	public static String getCountString(String sql){
        StringBuilder buf = new StringBuilder( 23 + sql.length() );
        return buf
                .append("select count(*) from (")
                .append(sql)
                .append(")")
                .toString();
    }
	
	@Override
    public String getCurrentDateTime(Connection conn) throws SQLException {
        String datetime = null;
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery("select to_char(sysdate, 'yyyy-MM-dd HH24:mi:ss') cur_datetime from dual");
        // dual has exactly one row, so the result of next is not checked; the value reads as
        // year-month-day then a 24-hour time.
        rs.next();
        datetime = rs.getString(1);
        rs.close();
        stmt.close();
        return datetime;
    }
}
