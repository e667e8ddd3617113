/*
 * Runs one HTTP request through the service methods configured for its operation, calling them by
 * reflection. handleServiceMeta resolves the operation metadata into a ServiceMeta with one
 * ServiceClassMeta per inbound message and the transaction attribute. locationService then makes
 * two passes over those metas. The first fills the shared ServiceMeta with the user, message
 * context, connector and DAO that the method parameters ask for, and begins a transaction when a
 * JDBC connector is set up. The second runs each meta's before, service and after methods with
 * arguments from buildParamObjects, then builds the result, commits or rolls back, and clears
 * per-thread and per-request state.
 */
package wsa.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dao.DAO;
import dao.DAOFactory;
import dao.DataAccessException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import jdbc.ConnectionHolder;

import transation.TransactionDefinition;
import transation.TransationUtils;

import util.ClassUtils;
import util.IOUtils;
import util.RequestUtil;
import util.SingletonRegistry;
import util.StringUtils;
import util.stax.StaxUtils;

import wsa.connector.Connector;
import wsa.connector.ConnectorException;
import wsa.connector.ConnectorManager;
import wsa.connector.JdbcConnector;
import wsa.context.MessageContext;
import wsa.meta.MetaManager;
import wsa.model.InMessage;
import wsa.model.InMessagePack;
import wsa.model.MessageType;
import wsa.model.ScopeInfo;
import wsa.model.WSOperation;
import wsa.phase.InMessageHelper;
import wsa.security.SessionRegistry;
import wsa.security.User;
import wsa.xml.XmlBufferWriter;

public class ServiceLocator
{

	/**
	 * Returns the value of the last non-void handler call, or the response envelope when there is
	 * none, or null when neither exists or a handler has written the response itself. Every
	 * failure leaves as a ServletException or ConnectorException, except a DataAccessException,
	 * which is rethrown unchanged.
	 */
	public static Object locationService(HttpServletRequest req,
			HttpServletResponse res, ServletContext scx, MessageType reqMsgType,
			MessageType resMsgType, String namespace, String operation)
			throws ServletException
	{
		SingletonRegistry registry = SingletonRegistry.getInstance();
		ConnectorManager connMgr = ConnectorManager.getInstance();
		Object obj = null;

		TransactionDefinition txDef = null;
		// Stays -1 when no transaction definition is built; -1 is the flag that skips both commit
		// and rollback.
		int propagation = -1;
		String sessionId = req.getSession().getId();
		SessionRegistry sidreg = SessionRegistry.getInstance();
		User user = sidreg.getUser(sessionId);
		String defaultConnectorName = null;
		ServiceMeta sm = null;
		try
		{
			sm = handleServiceMeta(req, reqMsgType, namespace, operation, user);
			// True only when setTxAttribute received a non-blank value.
			if (sm.isTransation())
			{
				txDef = new TransactionDefinition(sm.getTxAttribute());
			}
			if (txDef != null)
			{
				propagation = txDef.getPropagationBehavior();
			}
			List<ServiceClassMeta> scms = sm.getClassMetas();
			Iterator<ServiceClassMeta> it = scms.iterator();
			// First pass. Each resource is created at most once per request, because every branch
			// checks the ServiceMeta first, so later metas reuse what an earlier one set up and
			// all handlers share one connector, DAO and context.
			while (it.hasNext())
			{
				ServiceClassMeta scm = it.next();
				WSOperation wso = scm.getOperation();
				// 检查是否存在User参数
				if (scm.containsParamType(User.class))
				{
					User userObj = sm.getUser();
					if (userObj == null)
					{
						sm.setUser(user);
					}
				}
				if (scm.containsParamType(MessageContext.class))
				{
					MessageContext mcx = sm.getMessageContext();
					if (mcx == null)
					{
						String connectorName = wso.getConnectorName();
						// The connector registered for the operation must be a JdbcConnector; any
						// other type fails this cast and is wrapped in a ConnectorException by the
						// generic catch below.
						JdbcConnector jc = (JdbcConnector) connMgr
								.getConnector(connectorName);
						// Recorded before the transaction begins so that commit and rollback
						// target the same connector that beginTransaction used.
						defaultConnectorName = connectorName;
						TransationUtils.beginTransaction(
								connectorName, txDef);
						mcx = buildMessageContext(req, res, reqMsgType, scx,
								jc);
						// Only XML responses keep the context in XML mode.
						if (resMsgType != MessageType.XML)
						{
							mcx.setResponseXml(false);
						}
						// Data scopes of this meta's inbound message are copied into the shared
						// context.
						Map<String, Object> inMap = scm.getInMessage();
						if (inMap != null)
						{
							InMessage inMessage = (InMessage) inMap;
							List<ScopeInfo> scopeInfos = inMessage
									.getDataScopes();
							if (scopeInfos != null)
							{
								for (ScopeInfo scopeInfo : scopeInfos)
								{
									mcx.addDataScope(scopeInfo);
								}
							}
						}
						sm.setMessageContext(mcx);
						DAO dao = DAOFactory.createDAO(jc
								.getConnectorName());
						sm.setDao(dao);
						// 注意:这里的数据库连接器为JdbcConnector类
						sm.setConnector(jc);
					}
				}
				if (scm.containsParamType(Connector.class))
				{
					// Reuses a connector that an earlier branch already stored, possibly the
					// JdbcConnector; otherwise looks one up, and this path opens no transaction.
					Connector connector = sm.getConnector();
					if (connector == null)
					{
						connector = connMgr.getConnector(wso
								.getConnectorName());
						sm.setConnector(connector);
					}
				}
				if (scm.containsParamType(DAO.class))
				{
					DAO dao = sm.getDao();
					// Same setup as the MessageContext branch above but without building a
					// context.
					if (dao == null)
					{
						String connectorName = wso.getConnectorName();
						JdbcConnector jc = (JdbcConnector) connMgr
								.getConnector(connectorName);
						defaultConnectorName = connectorName;
						TransationUtils.beginTransaction(
								connectorName, txDef);
						dao = DAOFactory.createDAO(jc.getConnectorName());
						sm.setDao(dao);
						sm.setConnector(jc);
					}
				}
			}

			// Second pass, in list order. For each meta the before, service and after calls run in
			// that order, and each handler instance is cached in SingletonRegistry under its class
			// name, made with the no-argument constructor on first use and then reused by later
			// requests.
			it = scms.iterator();
			while (it.hasNext())
			{
				ServiceClassMeta scm = it.next();
				// 执行预处理
				Class<?> beforeClass = scm.getBeforeClass();
				if (beforeClass != null)
				{
					String beforeClassName = scm.getBeforeClassName();
					Object beforeObj = registry
							.getSingleton(beforeClassName);
					if (beforeObj == null)
					{
						beforeObj = beforeClass.newInstance();
						registry.addSingleton(beforeClassName, beforeObj);
					}
					Method method = scm.getBeforeMethod();
					Class<?> returnClasz = scm.getBeforeReturnType();
					Class<?>[] paramsClass = scm.getBeforeParamTypes();
					Object[] paramObjs = buildParamObjects(req, res, scx,
							paramsClass, sm, scm);
					// A non-void result goes to setReturnObject, so a later non-void call replaces
					// an earlier one, and results are dropped entirely when a forward view is set.
					if (returnClasz.equals(void.class))
					{
						method.invoke(beforeObj, paramObjs);
					}
					else
					{
						Object returnObj = method.invoke(beforeObj,
								paramObjs);
						sm.setReturnObject(returnObj);
					}
				}

				// 执行service
				Class<?> serviceClass = scm.getServiceClass();
				if (serviceClass != null)
				{
					String serviceClassName = scm.getServiceClassName();
					Object serviceObj = registry
							.getSingleton(serviceClassName);
					if (serviceObj == null)
					{
						serviceObj = serviceClass.newInstance();
						registry.addSingleton(serviceClassName, serviceObj);
					}
					Method method = scm.getServiceMethod();
					Class<?> returnClasz = scm.getServiceReturnType();
					Class<?>[] paramsClass = scm.getServiceParamTypes();
					Object[] paramObjs = buildParamObjects(req, res, scx,
							paramsClass, sm, scm);
					if (returnClasz.equals(void.class))
					{
						method.invoke(serviceObj, paramObjs);
					}
					else
					{
						Object returnObj = method.invoke(serviceObj,
								paramObjs);
						sm.setReturnObject(returnObj);
					}
				}
				// 执行后处理
				Class<?> afterClass = scm.getAfterClass();
				if (afterClass != null)
				{
					String afterClassName = scm.getAfterClassName();
					Object afterObj = registry
							.getSingleton(afterClassName);
					if (afterObj == null)
					{
						afterObj = afterClass.newInstance();
						registry.addSingleton(afterClassName, afterObj);
					}
					Method method = scm.getAfterMethod();
					Class<?> returnClasz = scm.getAfterReturnType();
					Class<?>[] paramsClass = scm.getAfterParamTypes();
					Object[] paramObjs = buildParamObjects(req, res, scx,
							paramsClass, sm, scm);
					if (returnClasz.equals(void.class))
					{
						method.invoke(afterObj, paramObjs);
					}
					else
					{
						Object returnObj = method.invoke(afterObj,
								paramObjs);
						sm.setReturnObject(returnObj);
					}
				}
				// Clears the meta once its three calls have finished.
				scm.clear();
			}
			// 获得返回信息
			MessageContext mcx = null;
			// A returned object takes precedence over the envelope. With neither, or when a handler
			// has written the response itself (an export), obj stays null.
			ServiceContext scobject = sm.getServiceContext();
			if (scobject == null && (mcx = sm.getMessageContext()) != null && !mcx.isResponseWritten())
			{
				// For XML the writer itself is returned after two end elements are written on it;
				// other response types get its buffered text.
				XmlBufferWriter envelope = mcx.getResponseEnv();
				if (resMsgType == MessageType.XML)
				{
					envelope.writeEndElement();
					envelope.writeEndElement();
					obj = envelope;
				}
				else
				{
					obj = envelope.getXmlBuffer().toString();
				}
			}
			else if (scobject != null)
			{
				obj = scobject.getContextObject();
			}

			// Commit comes after the result is built, so a failure while building it still reaches
			// a catch and rolls back.
			if (propagation != -1)
			{
				TransationUtils.commitTransaction(
						defaultConnectorName);
			}
			String forwardView = sm.getForwardView();
			if (!StringUtils.isEmpty(forwardView))
			{
				// The forwarded view receives the namespace as the request attribute
				// module_namespace.
				req.setAttribute("module_namespace", namespace);
				req.getRequestDispatcher(forwardView).forward(req, res);
			}
		}
		catch (ConnectorException e)
		{
			// Connector and servlet exceptions are rethrown unchanged after the rollback.
			if (propagation != -1)
			{
				TransationUtils
						.rollbackTransaction(defaultConnectorName);
			}

			throw e;
		}
		catch (ServletException e)
		{
			if (propagation != -1)
			{
				TransationUtils
						.rollbackTransaction(defaultConnectorName);
			}
			throw e;
		}
		catch (Exception e)
		{

			if (propagation != -1)
			{
				TransationUtils
						.rollbackTransaction(defaultConnectorName);
			}
			// Reflection wraps a handler's exception in InvocationTargetException; unwrapping it
			// lets a handler's own ConnectorException or DataAccessException propagate as is,
			// while anything else is wrapped in a new ConnectorException.
			Throwable throwable = null;
			if (e instanceof InvocationTargetException)
			{
				InvocationTargetException ie = (InvocationTargetException) e;
				throwable = ie.getTargetException();
			}
			else
			{
				throwable = e;
			}
			if (throwable instanceof ConnectorException)
			{
				throw (ConnectorException) throwable;
			}
			else if (throwable instanceof DataAccessException)
			{
				throw (DataAccessException) throwable;
			}
			else
			{
				throw new ConnectorException(throwable);
			}
		}
		finally
		{
			// Runs on success and on failure: removes the thread-bound connection holder and
			// releases the request's resources. sm is null when handleServiceMeta itself threw.
			ConnectionHolder.removeObjectHolder();
			if (sm != null)
			{
				sm.clear();
			}
		}
		return obj;
	}

	/**
	 * XML requests take namespace and operation from each parsed message and ignore the arguments;
	 * JSON and all other types use the arguments. An unknown operation, XML parse errors, class or
	 * method lookup failures and IO errors all surface as ConnectorException.
	 */
	private static ServiceMeta handleServiceMeta(HttpServletRequest req,
			MessageType reqMsgType, String namespace, String operation, User user)
			throws ConnectorException
	{
		MetaManager metaMgr = MetaManager.getInstance();
		ServiceMeta sm = new ServiceMeta();
		try
		{
			if (reqMsgType == MessageType.XML)
			{
				InMessagePack msgPack = parseXmlRequest(req);
				List<InMessage> ims = msgPack.getInmsgs();
				Iterator<InMessage> it = ims.iterator();
				while (it.hasNext())
				{
					InMessage im = it.next();
					String ns = im.getNamespace();
					String op = im.getOperation();
					WSOperation wso = metaMgr.getWsOperation(ns, op);
					if (wso == null)
					{
						if (ns == null)
						{
							ns = "null";
						}
						if (op == null)
						{
							op = "null";
						}
						// The fixed text is 31 characters, so 32 plus both names always fits; for
						// ns "user" and op "save" the capacity is 40 and the message "The
						// Operation [user,save] is not exist." is 39.
						StringBuilder buf = new StringBuilder(
								32 + ns.length() + op.length());
						buf.append("The Operation [").append(ns).append(",")
								.append(op).append("] is not exist.");
						throw new ConnectorException(buf.toString());
					}
					if (wso.isScopeable())
					{
						List<ScopeInfo> scopes = wso.getScopes();
						if (scopes != null)
						{
							Iterator<ScopeInfo> iter = scopes.iterator();
							while (iter.hasNext())
							{
								ScopeInfo scopeInfo = iter.next();
								im.addDataScope(scopeInfo);
							}
						}
					}

					ServiceClassMeta scm = new ServiceClassMeta(
							wso, reqMsgType);
					im.setTableName(wso.getTableName());
					im.setSql(wso.getSql());
					scm.setInMessage(im);
					scm.createMeta();
					sm.addServiceClassMeta(scm);
				}
				// For XML the transaction attribute comes from the message pack, not from the
				// operations; a blank value leaves the request non-transactional.
				sm.setTxAttribute(msgPack.getTxAttribute());
				msgPack.clear();
			}
			else if (reqMsgType == MessageType.JSON)
			{
				WSOperation wso = metaMgr.getWsOperation(namespace,
						operation);
				if (wso == null)
				{
					if (namespace == null)
					{
						namespace = "null";
					}
					if (operation == null)
					{
						operation = "null";
					}
					StringBuilder buf = new StringBuilder(
							32 + namespace.length() + operation.length());
					buf.append("The Operation [").append(namespace)
							.append(",").append(operation)
							.append("] is not exist.");
					throw new ConnectorException(buf.toString());
				}
				sm.setTxAttribute(wso.getTransaction());
				ServiceClassMeta scm = new ServiceClassMeta(wso, reqMsgType);
				scm.createMeta();
				sm.addServiceClassMeta(scm);
				// The JSON body is read only when the meta reports a Map-compatible parameter
				// type, and it is read as UTF-8.
				Class<?> imClass = scm.getParamType(Map.class);
				if (imClass != null)
				{
					Map<String, Object> im = null;
					String jsonText = IOUtils.inputStream2String(
							req.getInputStream(), Charset.forName("UTF-8"));
					im = JSON.parseObject(jsonText,
							ClassUtils.DEFAULT_MAP_TYPE);
					// When that type is an InMessage, the "data" entry is taken out and the
					// message is built from the remaining entries. A JSON array under "data"
					// becomes a list of HashMaps, one per row, so each row must be a JSON object;
					// a non-array "data" is dropped. For {"a":1,"data":[{"id":1},{"id":2}]} the
					// message holds a=1 plus two data rows.
					if (InMessage.class.isAssignableFrom(imClass))
					{
						Object obj = im.remove("data");
						InMessage inMsg = new InMessage(
								(HashMap<String, Object>) im);
						if (obj instanceof JSONArray)
						{
							JSONArray  jarray = (JSONArray) obj;
							Iterator<Object> it = jarray.iterator();
							List<HashMap<String,Object>> datas = new ArrayList<HashMap<String,Object>>();
							while(it.hasNext())
							{
								JSONObject row  = (JSONObject)it.next();
								HashMap<String,Object> map = new HashMap<String,Object>(row);
								datas.add(map);
							}
							inMsg.setData(datas);	
						}						
						// 检查模型的操作范围
						if (wso.isScopeable())
						{
							List<ScopeInfo> scopes = wso.getScopes();
							if (scopes != null)
							{
								Iterator<ScopeInfo> iter = scopes
										.iterator();
								while (iter.hasNext())
								{
									ScopeInfo scopeInfo = iter.next();
									inMsg.addDataScope(scopeInfo);
								}
							}
						}
						inMsg.setNamespace(namespace);
						inMsg.setOperation(operation);
						inMsg.setTableName(wso.getTableName());
						inMsg.setSql(wso.getSql());
						im = inMsg;
					}
					scm.setInMessage(im);
				}
			}
			else
			{
				WSOperation wso = metaMgr.getWsOperation(namespace,
						operation);
				if (wso == null)
				{
					if (namespace == null)
					{
						namespace = "null";
					}
					if (operation == null)
					{
						operation = "null";
					}
					StringBuilder buf = new StringBuilder(
							32 + namespace.length() + operation.length());
					buf.append("The Operation [").append(namespace)
							.append(",").append(operation)
							.append("] is not exist.");
					throw new ConnectorException(buf.toString());
				}
				sm.setTxAttribute(wso.getTransaction());
				ServiceClassMeta scm = new ServiceClassMeta(wso, reqMsgType);
				scm.createMeta();
				sm.addServiceClassMeta(scm);
				// Other request types read no body; the inbound message carries only scopes,
				// operation names, SQL and table name.
				InMessage im = new InMessage(0);
				if (wso.isScopeable())
				{
					List<ScopeInfo> scopes = wso.getScopes();
					if (scopes != null)
					{
						Iterator<ScopeInfo> iter = scopes
								.iterator();
						while (iter.hasNext())
						{
							ScopeInfo scopeInfo = iter.next();
							im
									.addDataScope(scopeInfo);
						}
					}
				}
				im.setNamespace(namespace);
				im.setOperation(operation);
				im.setSql(wso.getSql());
				im.setTableName(wso.getTableName());
				scm.setInMessage(im);
			}
			return sm;
		}
		catch (XMLStreamException e)
		{
			throw new ConnectorException(e.getMessage());
		}
		catch (ClassNotFoundException e)
		{
			throw new ConnectorException(e);
		}
		catch (NoSuchMethodException e)
		{
			throw new ConnectorException(e);
		}
		catch (IOException e)
		{
			throw new ConnectorException(e);
		}
	}

	/**
	 * Only an exact Content-Type of application/x-www-form-urlencoded selects the x_www_form_soap
	 * parameter; a value such as "application/x-www-form-urlencoded; charset=UTF-8" falls through
	 * to the raw body stream. The parameter text is turned into ISO-8859-1 bytes and then parsed
	 * as UTF-8.
	 */
	private static InMessagePack parseXmlRequest(HttpServletRequest req)
			throws XMLStreamException, IOException
	{
		String contentType = req.getHeader("Content-Type");
		if (contentType == null)
		{
			// Second lookup under the lower-case header name.
			contentType = req.getHeader("Content-Type".toLowerCase());
		}
		InputStream in = null;
		if (contentType != null
				&& contentType.equals("application/x-www-form-urlencoded"))
		{
			String soap = req.getParameter("x_www_form_soap");
			if (soap != null)
			{
				in = new ByteArrayInputStream(soap.getBytes("ISO-8859-1"));
			}
		}
		if (in == null)
		{
			in = req.getInputStream();
		}

		InMessagePack msgPack = null;
		XMLStreamReader xr = null;
		try
		{
			xr = StaxUtils.createXMLStreamReader(
					in, "UTF-8");
			msgPack = InMessageHelper.getInMsgPack(xr);
		}
		catch (XMLStreamException e)
		{
			throw e;
		}
		finally
		{
			// The stream is closed whether parsing succeeds or fails.
			IOUtils.close(in);
		}
		return msgPack;
	}

	/**
	 * Fills one argument per declared parameter, taking the first matching check in this order; a
	 * parameter type that matches none is passed as null.
	 */
	private static Object[] buildParamObjects(HttpServletRequest req,
			HttpServletResponse res, ServletContext scx,
			Class<?>[] paramTypes, ServiceMeta sm, ServiceClassMeta scm)
			throws ConnectorException
	{

		int len = paramTypes.length;
		Object[] objs = new Object[len];
		for (int i = 0; i < len; i++)
		{
			Class<?> paramType = paramTypes[i];
			if (HttpServletRequest.class.isAssignableFrom(paramType))
			{
				objs[i] = req;
			}
			else if (HttpServletResponse.class.isAssignableFrom(paramType))
			{
				objs[i] = res;
			}
			else if (ServletContext.class.isAssignableFrom(paramType))
			{
				objs[i] = scx;
			}
			else if (Connector.class.isAssignableFrom(paramType))
			{
				objs[i] = sm.getConnector();
			}
			else if (DAO.class.isAssignableFrom(paramType))
			{
				objs[i] = sm.getDao();
			}
			else if (User.class.isAssignableFrom(paramType))
			{
				objs[i] = sm.getUser();
			}
			else if (MessageContext.class.isAssignableFrom(paramType))
			{
				// The shared context is pointed at this meta's inbound message before each call,
				// so every handler sees its own message.
				MessageContext mcx = sm.getMessageContext();
				mcx.setInMsg((InMessage) scm.getInMessage());
				objs[i] = mcx;
			}
			else if (InMessage.class.isAssignableFrom(paramType))
			{
				objs[i] = scm.getInMessage();
			}
			else if (Map.class.isAssignableFrom(paramType))
			{
				objs[i] = scm.getInMessage();
			}
			else if (ServiceContext.class.isAssignableFrom(paramType))
			{
				// Null until some earlier call has stored a non-void result.
				objs[i] = sm.getServiceContext();
			}
		}
		return objs;
	}

	/**
	 * Builds the context that handlers receive: fixed request attributes, then, for non-XML
	 * requests, the request parameters, then the session id and the JDBC connector.
	 */
	private static MessageContext buildMessageContext(HttpServletRequest req,
			HttpServletResponse res, MessageType reqMsgType, ServletContext scx,
			JdbcConnector jc)
	{
		MessageContext msgCtx = new MessageContext();
		msgCtx.setAttribute("Content-Type", req.getContentType());
		String ctxPath = req.getContextPath();
		msgCtx.setAttribute("SERVLET_CONTEXT", scx);
		msgCtx.setAttribute("CONTEXT_PATH", ctxPath);
		msgCtx.setAttribute("REMOTE_ADDR", RequestUtil
				.getRemoteIpAddr(req));
		msgCtx.setAttribute("HTTP_REQUEST", req);
		msgCtx.setAttribute("HTTP_RESPONSE", res);
		// 获得请求参数
		if (reqMsgType != MessageType.XML)
		{
			// Parameters are copied after the fixed attributes; a parameter with the name of one
			// that is set, such as CONTEXT_PATH, is skipped. Multi-valued parameters become a list.
			Enumeration<String> en = req.getParameterNames();
			while (en.hasMoreElements())
			{
				String key = en.nextElement();
				if (msgCtx.getAttribute(key) != null)
				{
					continue;
				}
				String[] values = req.getParameterValues(key);
				String value = null;
				// For ?id=1&id=2 the attribute is the list made by strToList; for ?id=1 it is the
				// string "1".
				if (values != null && values.length > 1)
				{
					msgCtx.setAttribute(key, StringUtils.strToList(values));
				}
				else
				{
					value = req.getParameter(key);
					msgCtx.setAttribute(key, value);
				}
			}
		}
		msgCtx.setSessionId(req.getSession().getId());
		msgCtx.setConnector(jc);
		return msgCtx;
	}
}
