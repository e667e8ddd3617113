/*
 * Guards each web-service call. It finds the logged-in User in SessionRegistry by session id, gets
 * the target namespace and operation from TransportUtils, and applies checks chosen by the user's
 * type before passing the request on. Faults are written back as an XML or JSON body when that is
 * the response type, and thrown as a ServletException otherwise. For user types 0 and 3 it also
 * looks up the operation in MetaManager, calls AuthorizationManager.implies for non-global
 * operations, and writes an audit event. The user is bound to the thread through UserContextHolder
 * only while the downstream chain runs.
 */
package wsa.security;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jdbc.ConnectionHolder;

import message.Messages;

import util.RequestUtil;

import wsa.log.AuditLogManager;
import wsa.log.EventType;
import wsa.log.LogEvent;
import wsa.meta.MetaManager;
import wsa.model.MessageType;
import wsa.model.WSOperation;
import wsa.util.Fault;
import wsa.util.RequestInfo;
import wsa.util.TransportUtils;

public class JAAFilter implements Filter {
	
	private ServletContext scx;
	/**
	 * These instance fields are cleared in destroy; the static managers below are not.
	 */
	private SessionRegistry registry = SessionRegistry.getInstance();
	private AuthorizationManager auth = AuthorizationManager.getInstance();
	
	private static MetaManager mMgr = MetaManager.getInstance();
	private static AuditLogManager logMgr = AuditLogManager.getInstance();
	
	public void destroy() {
		scx = null;
		registry = null;
		auth = null;
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		
		HttpServletRequest request = (HttpServletRequest)req;
		
		String pathInfo = request.getPathInfo();
		// A request with no path after the filter mapping is rejected with an exception rather
		// than a fault body.
		if (pathInfo == null || !pathInfo.startsWith("/")) {
			throw new IllegalArgumentException(pathInfo);
		}

		String sessionId = request.getSession().getId();
		User user = registry.getUser(sessionId);
		// Falls back to a session id sent as the JSESSIONID request parameter instead of a cookie.
		if (user == null) {
			sessionId = request.getParameter("JSESSIONID");
			if (sessionId != null) {
				user = registry.getUser(sessionId);
			}
		}
		
		RequestInfo reqInfo = TransportUtils.parseRequestInfo(request, (HttpServletResponse)res);
		MessageType resMessageType = reqInfo.getResMsgType();
		
		// 用户没有登陆
		ResourceBundle resBundle = Messages.getBundle((user == null) ? Locale.getDefault() : user.getLocale());
		if (user == null) {
			// getSession may have just created this session; invalidating it keeps no session for
			// an unauthenticated caller.
			request.getSession().invalidate();
			String faultCode = "S4031";
			String faultText = resBundle.getString("error.authentication.failtext");
			String faultDetail = resBundle.getString("error.authentication.faildetail");
			if (resMessageType == MessageType.XML || resMessageType == MessageType.JSON) {
				TransportUtils.flushErrorMessage(res.getOutputStream(), resMessageType, new Fault(faultCode, faultText, faultDetail));
				return;
			} else {
				throw new ServletException(faultText);
			}
		}
		
		String namespace = reqInfo.getNamespace();
		String operation = reqInfo.getOperation();
		
		if (namespace == null || operation == null) {
			String faultText = resBundle.getString("error.nonamespace");
			if (resMessageType == MessageType.XML || resMessageType == MessageType.JSON) {
				TransportUtils.flushErrorMessage(res.getOutputStream(), resMessageType, new Fault("S4030", faultText, faultText));
				return;
			} else {
				throw new ServletException(faultText);
			}
		}
		
		// Calls to the "frameworks" and "workflow" namespaces do not count as user activity for
		// refreshLastRequest.
		if (!"frameworks".equals(namespace) && !"workflow".equals(namespace)) {
			user.refreshLastRequest();
		}
		
		int userTYPE = user.getUserType();
		
		try {
			// Types 0 and 3 get the full sequence: the system namespace is denied, the operation
			// must exist in MetaManager, and operations not marked global then need a permission
			// check and are audited.
			if (0 == userTYPE || 3 == userTYPE) {
				if ("system".equalsIgnoreCase(namespace)) { // 系统管理拒绝访问
					String faultText = resBundle.getString("error.nopermission.failtext");
					String faultDetail = resBundle.getString("error.nopermission.faildetail");
					faultDetail = MessageFormat.format(faultDetail, namespace, operation);
					if (resMessageType == MessageType.XML || resMessageType == MessageType.JSON) {
						TransportUtils.flushErrorMessage(res.getOutputStream(), resMessageType, new Fault("S4032", faultText, faultDetail));
						return;
					} else {
						throw new ServletException(faultText);
					}
				}
				
				WSOperation wso = mMgr.getWsOperation(namespace, operation); // 根据namespace和operation定位操作
				if (wso == null) {
					String faultText = resBundle.getString("error.operation.notexists");
					String faultDetail = resBundle.getString("error.nopermission.faildetail");
					faultDetail = MessageFormat.format(faultDetail, namespace, operation);
					if (resMessageType == MessageType.XML || resMessageType == MessageType.JSON) {
						TransportUtils.flushErrorMessage(res.getOutputStream(), resMessageType, new Fault("S4030", faultText, faultDetail));
						return;
					} else {
						throw new ServletException(faultText);
					}
				}
				
				// Global operations skip both the permission lookup and the audit event.
				if (!wso.isGlobable()) {
					// 访问权限验证
					if (!auth.implies(user.getUserId(), namespace, operation)) {
						String faultText = resBundle.getString("error.nopermission.failtext");
						String faultDetail = resBundle.getString("error.nopermission.faildetail");
						faultDetail = MessageFormat.format(faultDetail, namespace, operation);
						if (resMessageType == MessageType.XML || resMessageType == MessageType.JSON) {
							TransportUtils.flushErrorMessage(res.getOutputStream(), resMessageType, new Fault("S4032", faultText, faultDetail));
							return;
						} else {
							throw new ServletException(faultText);
						}
					}
					// Logged only after a granted check; the event date comes from
					// user.getLastAccessedTime() rather than a new Date.
					if (!logMgr.isClosed()) {
						LogEvent event = new LogEvent();
						event.setEventType(EventType.VISIT);
						Map<String, Object> logInfo = new HashMap<String, Object>();
						event.setUserName(user.getUserName());
						event.setUserId(user.getUserId());
						event.setOperateDate(user.getLastAccessedTime());
						event.setCustomerCode(user.getCustomerCode());
						logInfo.put("IP", RequestUtil.getRemoteIpAddr(request));
						logInfo.put("NAMESPACE", namespace);
						logInfo.put("NAMESPACE_DESC", wso.getNamespaceDesc());
						logInfo.put("OPERATION", operation);
						logInfo.put("OPERATION_DESC", wso.getOperationDesc());
						event.setLogInfo(logInfo);
						logMgr.appendLog(event);
					}
				}
				
			} else if (1 == userTYPE) {
				if ("system".equalsIgnoreCase(namespace)) { // 系统管理拒绝访问
					String faultText = resBundle.getString("error.nopermission.failtext");
					String faultDetail = resBundle.getString("error.nopermission.faildetail");
					faultDetail = MessageFormat.format(faultDetail, namespace, operation);
					if (resMessageType == MessageType.XML || resMessageType == MessageType.JSON) {
						TransportUtils.flushErrorMessage(res.getOutputStream(), resMessageType, new Fault("S4032", faultText, faultDetail));
						return;
					} else {
						throw new ServletException(faultText);
					}
				}
			} else if (2 == userTYPE) { // 不做额外检查

			} else { // 无效的用户类型
				String faultText = resBundle.getString("error.illegalUser");
				String faultDetail = resBundle.getString("error.nopermission.faildetail");
				faultDetail = MessageFormat.format(faultDetail, namespace, operation);
				if (resMessageType == MessageType.XML || resMessageType == MessageType.JSON) {
					TransportUtils.flushErrorMessage(res.getOutputStream(), resMessageType, new Fault("S4033", faultText, faultDetail));
					return;
				} else {
					throw new ServletException(faultText);
				}
			}
			// A checkpoint-type request ends after the checks without reaching the chain, so no
			// user is bound for it.
			if (!reqInfo.isCheckpointType()) {
				UserContextHolder.setUser(user);
				chain.doFilter(req, res);
			}
		} finally {
			// Runs on every exit from the try, including fault returns, so the connection holder
			// used by AuthorizationManager's queries is cleared before the thread serves another
			// request.
			ConnectionHolder.removeObjectHolder();
			// Uses the same guard as setUser, so a user is removed only when one was bound.
			if (!reqInfo.isCheckpointType()) {
				UserContextHolder.removeUser();
			}
		}
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		this.scx = filterConfig.getServletContext();
	}

}
