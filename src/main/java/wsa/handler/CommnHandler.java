/*
 * Returns the optimistic-lock value of one table row. The table name and key value come from
 * request parameters, and the result is the first value the DAO gives back, or null when it gives
 * none.
 */
package wsa.handler;

import dao.DAO;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import util.StringUtils;

import wsa.connector.ConnectorException;
import wsa.meta.MetaManager;
import wsa.meta.model.Column;
import wsa.meta.model.PrimaryKey;

public class CommnHandler {
	public String getOptimisticLock(HttpServletRequest req,DAO dao1) throws ConnectorException{
		String tableName=req.getParameter("table_name");
		tableName=StringUtils.trimToNull(tableName);
		if (tableName==null)
		 	throw new ConnectorException("表名不能为空。");
		
		MetaManager mMgr=MetaManager.getInstance();
		PrimaryKey pkey=mMgr.getPrimaryKey(tableName);
		// Only the first primary-key column is used, so a composite key is matched on that column
		// alone.
		String pkColName=((Column)pkey.getPrimaryKeys().get(0)).getColumnName();
		String pkid=req.getParameter("pkid");
		
		HashMap<String,Object> pkmap=new HashMap<String,Object>(1);
		pkmap.put(pkColName,pkid);
		
		String[] lock=dao1.getOptimisticLock(tableName,pkmap);
		
		return lock == null ? null : lock[0];
	}
}
