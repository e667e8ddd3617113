/*
 * Executes one write statement over a supplied connection. A name without whitespace is a table,
 * and one of the insert, update or delete builders can then assemble the statement. Any other text
 * is raw SQL bound to the constructor's values. getCommand and executeUpdate both pick the active
 * builder in the order insert, update, delete, and fall back to the raw text. After execution the
 * statement is closed and the instance is cleared, so it runs only once.
 */
package dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jdbc.JdbcUtils;
import jdbc.StatementUtils;
import jdbc.sql.DeleteBuilder;
import jdbc.sql.InsertBuilder;
import jdbc.sql.UpdateBuilder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.StringUtils;

/**
 * 实现对UPDATE语句的执行功能
 */
public class UpdateImpl implements Update
{
    /** Static Log. */
	private static Log log = LogFactory.getLog(UpdateImpl.class);
	private Locale locale;
	private List<Object> mustValues;
	private Connection conn;
	private String tableName;
	private boolean isTable;
	private InsertBuilder ibuilder;
	private DeleteBuilder dbuilder;
	private UpdateBuilder ubuilder;
	
	UpdateImpl(Connection conn, String tableName, Object[] values){
		this.conn = conn;
		this.tableName = tableName;
		if(values!=null){
			// Arrays.asList gives a fixed-size list backed by the caller's array, not a copy.
			mustValues = Arrays.asList(values);
		}
		if(!StringUtils.hasWhitespace(tableName)){
			isTable = true;
		}
	}
	
	/**
	 * With no builder active, the constructor text is returned as the SQL itself.
	 */
	public String getCommand()
	{
		if(ibuilder!=null){
			return ibuilder.getSQL();
		}
		else if(ubuilder!=null){
			return ubuilder.getSQL();
		}
		else if(dbuilder!=null){
			return dbuilder.getSQL();
		}
		return tableName;	
	}

	public Connection getConnection() {
		return conn;
	}

	void setLocale(Locale locale) {
		this.locale = locale;
	}

	public Locale getLocale() {
		return locale;
	}

	/**
	 * Each create method discards the other two builders, so at most one is active. Repeated calls
	 * return the same builder, and raw-SQL instances get null.
	 */
	public InsertBuilder createInsertBuilder() {
		ubuilder = null;
		dbuilder = null;
		if(!isTable){
			return null;
		}
		if(ibuilder==null){
			ibuilder = new InsertBuilder(tableName);
		}
		return ibuilder;
	}

	public DeleteBuilder createDeleteBuilder() {
		ubuilder = null;
		ibuilder = null;
		if(!isTable){
			return null;
		}
		if(dbuilder==null){
			dbuilder = new DeleteBuilder(tableName);
		}
		return dbuilder;
	}

	public UpdateBuilder createUpdateBuilder() {
		dbuilder = null;
		ibuilder = null;
		if(!isTable){
			return null;
		}
		if(ubuilder==null){
			ubuilder = new UpdateBuilder(tableName);
		}
		return ubuilder;
	}
	
	public int executeUpdate() throws SQLException
	{
		PreparedStatement pstmt = null;
		int returnValue = 0;
		try
		{
			// Values come from the active builder, or from the constructor array when no builder
			// was created.
			String sql = getCommand();
			List<Object> values = null;
			if(ibuilder!=null){
				values = ibuilder.getValues();
			}else if(ubuilder!=null){
				values = ubuilder.getValues();
			}else if(dbuilder!=null){
				values = dbuilder.getValues();
			}else{
				values = mustValues;
			}
			if(log.isInfoEnabled()){
				log.info("sql--->"+sql);
				log.info("params--->"+values);
			}
			pstmt = conn.prepareStatement(sql);
			StatementUtils.setParameterValues(pstmt, values);
			// Returns the driver's update count. The finally block then closes the statement and
			// calls clear, whether execution succeeded or threw.
			returnValue = pstmt.executeUpdate();
		}
		catch(SQLException e)
		{
			throw e;
		}
		finally
		{
			JdbcUtils.closeStatement(pstmt);
			clear();
		}
		return returnValue;
	}
	
	/**
	 * Only the active builder needs clearing, because the create methods leave at most one
	 * non-null. The connection is dropped but not closed.
	 */
	private void clear(){
		if(ibuilder!=null){
			ibuilder.clear();
		}else if(ubuilder!=null){
			ubuilder.clear();
		}else if(dbuilder!=null){
			dbuilder.clear();
		}
		if(mustValues!=null){
			mustValues = null;
		}
		conn = null;
	}
}
