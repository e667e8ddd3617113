/*
 * Runs the one service operation named by the context's single inbound message. It looks the
 * operation up by namespace and operation name, begins a transaction on the operation's connector,
 * and copies the operation's data scopes, SQL and table name onto the context and message. It then
 * runs the optional before interceptor, the required service method and the optional after
 * interceptor, in that order. Interceptor and service objects are made once per class name and
 * kept in the shared SingletonRegistry. A failure triggers rollback when a propagation was set,
 * then becomes a WSAFault; the ConnectionHolder is cleared on every exit.
 */
package wsa.phase;

import exception.NestedRuntimeException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import jdbc.ConnectionHolder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import transation.TransactionDefinition;
import transation.TransationUtils;

import util.ExceptionUtils;
import util.SingletonRegistry;

import wsa.WSAFault;
import wsa.connector.ConnectorException;
import wsa.connector.ConnectorManager;
import wsa.connector.JdbcConnector;
import wsa.context.MessageContext;
import wsa.interceptor.AfterInterceptor;
import wsa.interceptor.BeforeInterceptor;
import wsa.meta.MetaManager;
import wsa.model.InMessage;
import wsa.model.ScopeInfo;
import wsa.model.WSOperation;
import wsa.services.ClassObject;
import wsa.services.ServiceManager;

/**
 * 按单条消息查找并调用相应的服务。
 */
public class ParamServiceLocatorPhaser implements Phaser {
	public static final String SECURITY_NAMESPACE = "securities";
	public static final String SYSTEM_NAMESPACE = "system";
	private static final Log log = LogFactory
			.getLog(ParamServiceLocatorPhaser.class);

	/**
	 * Source of the connector named by each operation.
	 */
	ConnectorManager mgr = ConnectorManager.getInstance();


	/**
	 * Registry of operations, keyed by namespace and operation name.
	 */
	private MetaManager metaMgr = MetaManager.getInstance();

	/**
	 * 具体的执行函数
	 * 
	 * @param msgContext
	 *            消息上下文
	 */
	@Override
	public void invoke(MessageContext msgContext) throws WSAFault {
		// txDef stays null when the operation declares no transaction attribute, and
		// beginTransaction still receives it.
		TransactionDefinition txDef = null;
		ConnectionHolder holder = null;
		// -1 means no propagation was read, so commit and rollback are both skipped unless a
		// transaction attribute set it.
		int propagation = -1;
		try {
			InMessage element =  msgContext.getInMsg();
			String namespace = element.getNamespace();
			String operation = element.getOperation();
			WSOperation wso = metaMgr.getWsOperation(namespace, operation);
			// A missing operation becomes a ConnectorException, which the catch below turns into a
			// WSAFault with that message.
			if (wso == null) {
				throw new ConnectorException("不存在或已禁用名字空间为："
						+ namespace + "，操作为:" + operation + "的服务。");
			}
			String transaction = wso.getTransaction();
			if(transaction!=null){
				txDef = new TransactionDefinition(transaction);
				propagation = txDef.getPropagationBehavior();
			}
			String connectorName = wso.getConnectorName();
			// The connector must be a JdbcConnector; any other type throws ClassCastException,
			// which reaches the generic catch.
			JdbcConnector jc = (JdbcConnector) mgr.getConnector(connectorName);
			TransationUtils.beginTransaction(connectorName,txDef);
			msgContext.setConnector(jc);
			// Scopes are added only for scopeable operations, and a null scope list adds nothing.
			if (wso.isScopeable()) {
				List<ScopeInfo> scopes = wso.getScopes();
				if(scopes!=null){
					Iterator<ScopeInfo> it=scopes.iterator();
					while(it.hasNext()){
						ScopeInfo scopeInfo=it.next();
						msgContext.addDataScope(scopeInfo);
					}
				}				
			}
			String beforeClass = wso.getBeforeClass();
			String serviceClass = wso.getServiceClass();
			String afterClass = wso.getAfterClass();
			String sql = wso.getSql();
			// The configured SQL and table name replace the message's own values only when they
			// are set.
			if (sql != null) {
				element.setSql(sql);
			}
			String tblname = wso.getTableName();
			if (tblname != null) {
				element.setTableName(tblname);
			}
			ServiceManager smgr = ServiceManager.getInstance();
			SingletonRegistry sreg = SingletonRegistry.getInstance();
			if (beforeClass != null) {
				try {
					ClassObject clasz = smgr.getClassObject(beforeClass);
					// Lookup is by class name: the first call builds the object with its
					// no-argument constructor and registers it, and later calls reuse that
					// instance.
					Object obj = sreg.getSingleton(beforeClass);
					if (obj == null) {
						obj = clasz.getClasz().newInstance();
						sreg.addSingleton(beforeClass, obj);
					}
					BeforeInterceptor beforeC = (BeforeInterceptor) obj;
					beforeC.before(msgContext);
				} catch (Exception e) {
					// The reflective wrapper is unwrapped so the interceptor's own exception is
					// reported. A ConnectorException is rethrown as is, keeping its task and error
					// code; anything else is wrapped in one.
					Throwable throwable = null;
					if (e instanceof InvocationTargetException) {
						InvocationTargetException ie = (InvocationTargetException) e;
						throwable = (Throwable) ie.getTargetException();
					} else {
						throwable = e;
					}
					if (throwable instanceof ConnectorException) {
						throw (ConnectorException) throwable;
					} else {
						throw new ConnectorException(throwable);
					}
				}
			}
			// Here a service class is required, and without one the request fails.
			if (serviceClass == null) {
				throw new ConnectorException("请注册服务类。");
			} else {
				try {
					ClassObject clasz = smgr.getClassObject(serviceClass);
					Object obj = sreg.getSingleton(serviceClass);
					if (obj == null) {
						obj = clasz.getClasz().newInstance();
						sreg.addSingleton(serviceClass, obj);
					}
					// The method name defaults to the operation name, and a configured method
					// overrides it. Example: operation "query" with method "list" invokes
					// list(MessageContext), so the target must take exactly one MessageContext
					// parameter.
					String actualMethod = wso.getMethod();
					if(actualMethod!=null){
						operation = actualMethod;
					}
					Method method = clasz.getMethod(operation,
							new Class[] { MessageContext.class });
					method.invoke(obj, msgContext);
				} catch (Exception e) {
					Throwable throwable = null;
					if (e instanceof InvocationTargetException) {
						InvocationTargetException ie = (InvocationTargetException) e;
						throwable = (Throwable) ie.getTargetException();
					} else {
						throwable = e;
					}
					if (throwable instanceof ConnectorException) {
						throw (ConnectorException) throwable;
					} else {
						throw new ConnectorException(throwable);
					}
				}
			}

			if (afterClass != null) {
				try {
					ClassObject clasz = smgr.getClassObject(afterClass);
					Object obj = sreg.getSingleton(afterClass);
					if (obj == null) {
						obj = clasz.getClasz().newInstance();
						sreg.addSingleton(afterClass, obj);
					}
					AfterInterceptor afterC = (AfterInterceptor) obj;
					afterC.after(msgContext);
				} catch (Exception e) {
					Throwable throwable = null;
					if (e instanceof InvocationTargetException) {
						InvocationTargetException ie = (InvocationTargetException) e;
						throwable = (Throwable) ie.getTargetException();
					} else {
						throwable = e;
					}
					if (throwable instanceof ConnectorException) {
						throw (ConnectorException) throwable;
					} else {
						throw new ConnectorException(throwable);
					}
				}
			}
			// 回收资源
			element.clear();
			// Commit runs only after the after interceptor succeeds, and only when a propagation
			// was read.
			if(propagation!=-1){
				TransationUtils.commitTransaction();
			}

		} catch (SQLException e) {
			log.error(e);
			if(propagation!=-1){
				TransationUtils.rollbackTransaction();
			}
			WSAFault fault = new WSAFault(e);
			// The fault code is the driver's numeric SQL error code as text.
			fault.setFaultCode(String.valueOf(e.getErrorCode()));
			throw fault;
		} catch (ConnectorException e) {
			log.error(e);
			if(propagation!=-1){
				TransationUtils.rollbackTransaction();
			}
			WSAFault fault = new WSAFault(e);
			// Task and error code carried by the ConnectorException are copied onto the fault.
			fault.setReason(e.getTask());
			fault.setFaultCode(e.getErrorCode());
			throw fault;
		} catch (Exception e) {
			log.error(e);
			if(propagation!=-1){
				TransationUtils.rollbackTransaction();
			}
			Throwable throwable = null;
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ie = (InvocationTargetException) e;
				throwable = (Throwable) ie.getTargetException();
			} else {
				throwable = e;
			}
			// A NestedRuntimeException is kept as the fault's cause; any other throwable is
			// flattened into its stack-trace text.
			if (throwable instanceof NestedRuntimeException) {
				throw new WSAFault(throwable);
			} else {
				throw new WSAFault(ExceptionUtils.getStackTrace(throwable));
			}
		} finally {
			// Runs on success and on every fault path.
			ConnectionHolder.removeObjectHolder();
		}

	}

}
