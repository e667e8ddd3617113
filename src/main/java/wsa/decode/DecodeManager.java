/*
 * Turns stored codes into display values: dictionary codes into names, user codes into user ids
 * and org ids into org names, and it also loads a whole dictionary as id, name and enabled-flag
 * triples. A single instance, created when the class loads, reads once whether caching is on, and
 * if it is, keeps one cache per lookup kind. Each get method tries its cache; on a miss it calls a
 * private find method and stores the result. The find methods query through
 * ConnectionHolder.getCurrentConnection, close only their statement and result set, and fall back
 * to the input value when no row matches.
 */
package wsa.decode;

import dao.DAOFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jdbc.ConnectionHolder;
import jdbc.JdbcUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.TripleValues;

import wsa.cache.Cache;
import wsa.cache.CacheManager;

public class DecodeManager {
	private static final String QUERY_DICTNAME_SQL = "select name from sys_dict where dictid =? and id = ?";
	private static final String QUERY_USERCODE_SQL = "select user_id from ws_user where user_code = ?";	
	private static final String QUERY_ORGNAME_SQL = "select org_name from ws_org where org_id = ?";	
	private static final String QUERY_DICTCOLLECTION_SQL = "select id, name, isuse enable from sys_dict where dictid=? order by display_order";
	
    /**
     * Condition templates: {0} stands for the outer column to match and the last placeholder for
     * the comparison applied to the name; in the dictionary template {1} is the dictionary id,
     * placed inside quotes.
     */
    public static final String FILTER_QUERY_DICT_SQL = "exists(select * from sys_dict b where b.id = {0} and b.dictid= '{1}' and b.name {2} )";
    public static final String FILTER_QUERY_USER_SQL = "exists(select * from ws_user b where b.user_id = {0} and b.user_name {1} )";
    public static final String FILTER_QUERY_ORG_SQL = "exists(select * from ws_org b where b.org_id = {0} and b.org_name {1} )";
    
    public static final String USER_COLLECTION = "USER_COLLECTION";
    public static final String ORG_COLLECTION = "ORG_COLLECTION";
    
    private static Log log = LogFactory.getLog(DecodeManager.class);
    
    private Cache dictCache = null;
    private Cache userCache = null;
    private Cache orgCache = null;

    /**
     * Read once in the constructor; when false the three caches stay null and every lookup goes to
     * the database.
     */
    private boolean cachable;
    
    private DecodeManager(){
    	CacheManager cacheMgr = CacheManager.getInstance();
    	cachable = cacheMgr.isCachable();
    	if(cachable){
	    	dictCache = cacheMgr.getCache("dictCache");
	    	userCache = cacheMgr.getCache("userCache");
	    	orgCache = cacheMgr.getCache("orgCache");
    	}

    }
    /**
     * Created when the class loads, so the cache setting in effect at that moment holds for the
     * instance's whole lifetime.
     */
    private static DecodeManager instance = new DecodeManager();
    
    public static DecodeManager getInstance(){
    	return instance;
    }
	

	/**
	 * Uses the caller's connection and leaves it open. On SQLException the error is logged and
	 * rethrown as an unchecked exception.
	 */
	public static List<TripleValues> findDictCollection(Connection conn,String dictId){
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<TripleValues> codes = new ArrayList<TripleValues>();
		try{
			pstmt = conn.prepareStatement(QUERY_DICTCOLLECTION_SQL);
			pstmt.setString(1, dictId);
			rs = pstmt.executeQuery();
			while(rs.next()){
				String id = rs.getString(1);
				String name = rs.getString(2);		
				String enable = rs.getString(3);
				// The enabled column is normalised: "Y" in any case gives "1", and anything else,
				// including null, gives "0".
				TripleValues tv = new TripleValues(id,name,"Y".equalsIgnoreCase(enable)?"1":"0");
				codes.add(tv);
			}
		}catch(SQLException e){
			log.error(e);			
			throw new RuntimeException(e);
		}finally{
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}
		return codes;
	}
	public String getDictName(String dictId,String code){
		if(cachable){    	
	    	// The key prefixes the length of dictId, so different id and code pairs never share
	    	// a key.
	    	String key = String.valueOf(dictId).length()+":"+dictId+code;
	    	// A miss stores whatever was found, and a code with no row resolves to the code
	    	// itself, so later calls for the same key do not query again.
	    	String value = (String)dictCache.get(key);
	    	if(value==null){
	    		value = findDictName(dictId,code);
	    		dictCache.put(key,value);
	    	}
	    	return value;
		}else{
			return findDictName(dictId,code);
		}	
	}
	
	private String findDictName(String dictId,String code){
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String name = null;
		try{
			conn = ConnectionHolder.getCurrentConnection();
			pstmt = conn.prepareStatement(QUERY_DICTNAME_SQL);
			pstmt.setString(1, dictId);
			pstmt.setString(2, code);
			rs = pstmt.executeQuery();
			if(rs.next())
				name = rs.getString(1);
			// No matching row, or a null name, yields the code itself; for example, code "03" with
			// no row returns "03". An SQLException instead leaves the result null after logging.
			if(name==null)
				name = code;
		}catch(SQLException e){
			log.error(e);
		}finally{
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}
		return name;
	}
	
	public String getUserName(String userId){
		// Not cached: each call goes through a DAO for table WS_USER keyed by userId, and returns
		// null when no record is found.
		HashMap<String, Object> user = DAOFactory.createDAO().get("WS_USER", userId); 
		if(user!=null)
			return (String)user.get("USER_NAME");
		else
			return null;
	}
	
	public String getUserId(String userCode){
		if(cachable){    	
	    	String value = (String)userCache.get(userCode);
	    	if(value==null){
	    		value = findUserId(userCode);
	    		userCache.put(userCode,value);
	    	}
	    	return value;
		}else{
			return findUserId(userCode);
		}		
	}
	
	private String findUserId(String userCode){
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String userId = null;
		try{
			conn = ConnectionHolder.getCurrentConnection();			
			pstmt = conn.prepareStatement(QUERY_USERCODE_SQL);
			pstmt.setString(1, userCode);
			rs = pstmt.executeQuery();
			if(rs.next())
				userId = rs.getString(1);
			// Unknown codes map to themselves, so a caller cannot tell from the result alone
			// whether the code was found.
			if(userId==null)
				userId = userCode;
		}catch(SQLException e){
			log.error(e);
		}finally{
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}			
		return userId;
	}
	
	public String getOrgName(String orgId){
		if(cachable){    	
	    	String value = (String)orgCache.get(orgId);
	    	if(value==null){
	    		value = findOrgName(orgId);
	    		orgCache.put(orgId,value);
	    	}
	    	return value;
		}else{
			return findOrgName(orgId);
		}		
	}
	
	private String findOrgName(String orgId){
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String name = null;
		try{
			conn = ConnectionHolder.getCurrentConnection();			
			pstmt = conn.prepareStatement(QUERY_ORGNAME_SQL);
			pstmt.setString(1, orgId);
			rs = pstmt.executeQuery();
			if(rs.next())
				name = rs.getString(1);
			// Same fallback as the other lookups: an unknown org id returns the id itself, and
			// only an SQLException gives null.
			if(name==null)
				name = orgId;
		}catch(SQLException e){
			log.error(e);
		}finally{
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}			
		return name;	
	}	
}
