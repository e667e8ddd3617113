/*
 * Logs a user out. It removes the CAS ticket cache entry for the user, unregisters the session
 * from SessionRegistry, invalidates the session and appends an audit event with the logout time.
 * The user and the CAS assertion are both read from the session before it is invalidated, so that
 * order has to be kept. Info logging records the cache value before and after removal.
 */
package wsa.pub.impl;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.validation.Assertion;

import wsa.annotation.PubEntry;
import wsa.cache.Cache;
import wsa.cache.CacheManager;
import wsa.log.AuditLogManager;
import wsa.log.EventType;
import wsa.log.LogEvent;
import wsa.pub.IPubEntry;
import wsa.security.SessionRegistry;
import wsa.security.User;

@PubEntry(name = "j_security_checkoff", chnName = "用户注销")
public class LogoffFilter implements IPubEntry {

	private static final Log log = LogFactory.getLog(LogoffFilter.class);
	private final static String CAS_TICKET_CACHE = "CAS_TICKET_CACHE";
	@Override
	public void doEntry(ServletContext scx, HttpServletRequest req,
			HttpServletResponse res) throws IOException, ServletException {
		HttpSession session = req.getSession();
		String sessionId = session.getId();
		SessionRegistry registry = SessionRegistry.getInstance();
		User user = registry.getUser(sessionId);
		String userName = null;


		CacheManager cacheMgr = CacheManager.getInstance();
		boolean cacheable = cacheMgr.isCachable();
		
		Object obj = req.getSession().getAttribute("_const_cas_assertion_"); 
		Assertion assertion = null;
		String ticketCacheKey = null;
		if( obj != null )
		{
			assertion = (Assertion)obj;
			// The cache key is the upper-cased principal name, so principal "admin" maps to
			// "ADMIN".
			ticketCacheKey = assertion.getPrincipal().getName().toUpperCase();
		}
		
		Cache cache = null;
		if ( cacheable )
				cache = cacheMgr.getCache(CAS_TICKET_CACHE);
		
		if (log.isInfoEnabled()) {
			String cacheUserCode =  ( cache==null ) ? "null" : (String)cache.get(ticketCacheKey);
			log.info("===================================================");
			log.info("Remove before Cache key   : [" + ticketCacheKey + "]");
			log.info("Remove before Cache userCode : [" + cacheUserCode + "]");
			log.info("===================================================");
		}

		// The entry is removed only when caching is on and the session carried a CAS assertion.
		if ( cache != null && cacheable && obj != null)
				cache.remove(ticketCacheKey);
			
		if (log.isInfoEnabled()) {
			String cacheUserCode =  ( cache==null ) ? "null" : (String)cache.get(ticketCacheKey);
			log.info("===================================================");
			log.info("Remove after Cache key   : [" + ticketCacheKey + "]");
			log.info("Remove after Cache userCode : [" + cacheUserCode + "]");
			log.info("===================================================");
		}
		
		
		
		// An unregistered session falls back to the j_username parameter, which is only used for
		// the audit log.
		if (user == null) {
			userName = req.getParameter("j_username");
		} else {
			userName = user.getUserCode();
			registry.removeSession(sessionId);
		}
		session.invalidate();
		
		// Without a user name no audit event is written, but the session has already been
		// invalidated.
		if(userName ==null || userName.trim().length()==0) return;
	  
		
		// 填写退出日志
		LogEvent event = new LogEvent();
		// The query map names the operator and the SUCCEED login state. The log-info map carries
		// the logout time and the FINISHED state.
		event.setEventType(EventType.LOGIN);
		Map<String, Object> query = new HashMap<String, Object>(2);
		
		query.put("OPERATOR", userName);
		query.put("LOG_INFO.LOGIN_STATE", "SUCCEED");
		event.setQueryInfo(query); 

		Map<String,Object> loginfo = new HashMap<String,Object>(2);
		loginfo.put("LOGOUT_TIME", new Date());
		loginfo.put("LOGIN_STATE", "FINISHED");
		event.setLogInfo(loginfo);
		
		AuditLogManager.getInstance().appendLog(event); 
	}
	
	

}
