/*
 * Turns a SQLException into a DataAccessException with a readable reason. The reason comes from
 * the sqlErrorCode resource bundle for the given locale, falling back to Locale.ROOT, and is keyed
 * by connector name and vendor error code. A BatchUpdateException is replaced by its chained
 * exception when that one carries an error code or SQLState. If no entry is found, the driver's
 * own message is used, and the numeric code is attached either way.
 */
package dao;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import message.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SQL异常转换类
 */
public final class SQLExceptionTranslator
{
	private static Log log = LogFactory.getLog(SQLExceptionTranslator.class);
	private static final String SQLERRORCODE = "sqlErrorCode";
	private static final HashMap<Locale,ResourceBundle> resourceMap = new HashMap<Locale,ResourceBundle>();
	
	private SQLExceptionTranslator(){
		super();
	}
	
	public static DataAccessException translate(Locale locale,String connectorName, SQLException ex)
	{
		// A null locale means the JVM default locale.
		if(locale==null) locale = Locale.getDefault();
		ResourceBundle rb = resourceMap.get(locale);		//取指定Locale的ResourceBundle
		if(rb==null){
			rb = Messages.getBundle(SQLERRORCODE,locale);	//从指定Locale的ResourceBundle中取sqlErrorCode 
			
			//如果没配置的Locale的sqlErrorCode，则从默认Locale中去sqlErrorCode 
			if(rb==null) rb = Messages.getBundle(SQLERRORCODE, Locale.ROOT);	
		}
		
		SQLException sqlEx = ex;
		//如果是BatchUpdateException且其NEXT异常带有错误代码或SQLState，就使用NEXT异常
		if (sqlEx instanceof BatchUpdateException && sqlEx.getNextException() != null) {
			SQLException nestedSqlEx = sqlEx.getNextException();
			if (nestedSqlEx.getErrorCode() > 0 || nestedSqlEx.getSQLState() != null) {
				log.debug("Using nested SQLException from the BatchUpdateException");
				sqlEx = nestedSqlEx;
			}
		}
		String errorCode = Integer.toString(sqlEx.getErrorCode());
		String errorReason = null;
		try{
			// The key joins connector name and error code; for example, connector "main" with code
			// 942 looks up "main.942". A missing key, or a null bundle, throws inside this try,
			// the exception is swallowed, and the reason stays null.
			errorReason = rb.getString(connectorName+"."+errorCode);
		}catch(Exception e){
			
		}
		if(errorReason==null){
			errorReason = sqlEx.getMessage();
		}
		DataAccessException daoex = new DataAccessException(errorReason,sqlEx);
		// The code is stored as a string, including "0" when the driver reports no vendor code.
		daoex.setErrorCode(errorCode);
		return daoex;
	}
}
