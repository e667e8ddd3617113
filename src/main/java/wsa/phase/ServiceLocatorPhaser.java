/*
 * Runs every message in the context's InMessagePack in order, sharing one transaction definition
 * taken from the pack. For each message it resolves the registered operation, sets the connector,
 * data scopes, SQL and table name, and makes the message the context's current one. It then runs
 * the before interceptor, then the service method or the shared generic handler when no service
 * class is registered, then the after interceptor. Commit happens once after every message
 * succeeds. The first failure stops the loop, rolls back when a propagation was set, and is turned
 * into a WSAFault; the ConnectionHolder is cleared in the finally block.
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
import wsa.handler.GenericBizHandler;
import wsa.interceptor.AfterInterceptor;
import wsa.interceptor.BeforeInterceptor;
import wsa.meta.MetaManager;
import wsa.model.InMessage;
import wsa.model.InMessagePack;
import wsa.model.ScopeInfo;
import wsa.model.WSOperation;
import wsa.services.ClassObject;
import wsa.services.ServiceManager;

/**
 * 服务查找功能，找对相应的类名，方法等。
 * 
 *
 */
public class ServiceLocatorPhaser implements Phaser {
	private static final Log log = LogFactory.getLog(ServiceLocatorPhaser.class);
	/**
	 * Shared handler for operations that register no service class.
	 */
	private GenericBizHandler handler = new GenericBizHandler();
	
	private ConnectorManager mgr = ConnectorManager.getInstance();
	private MetaManager metaMgr = MetaManager.getInstance();
	
	@Override
	public void invoke(MessageContext msgContext) throws WSAFault {
		msgContext.getUser();
		InMessagePack imp = (InMessagePack)msgContext.getInMsgPack();
		// With no pack there is nothing to run; this returns before the try, so no transaction
		// work and no cleanup happen.
		if(imp==null)
			return;
		String txAttribute=null;
		TransactionDefinition txDef = null;		
		// Tracks whether beginTransaction has reported true for this pack.
		boolean hasTransation = false;
		// The transaction attribute is read only when the pack is flagged; otherwise txDef stays
		// null and propagation stays -1, so no commit or rollback runs.
		if(imp.isTransation()){
			txAttribute = imp.getTxAttribute();
			txDef = new TransactionDefinition(txAttribute);
		}
		int propagation = -1;
		if(txDef!=null){
			propagation = txDef.getPropagationBehavior();
		}
		Iterator<InMessage> iter = imp.getInmsgs().iterator();
		try{
			while(iter.hasNext()){		
				InMessage element =  iter.next();
				String namespace = element.getNamespace();
				String operation = element.getOperation();
				
				WSOperation wso = metaMgr.getWsOperation(namespace,
						operation);
				if (wso == null) {
					// Initial capacity is 20 characters plus the two names, which leaves room for
					// the labels.
					StringBuilder buf = new StringBuilder(20 + namespace.length() + operation.length());
					buf.append("命名空间：").append(namespace)
					.append(";操作：").append(operation);
					throw new ConnectorException(buf.toString());
				} 
				String conectorName = wso.getConnectorName();
				
				JdbcConnector jdbcconnector =  (JdbcConnector)mgr.getConnector(conectorName);
				// The connector is reset for every message, so the context always holds the
				// current message's connector.
				msgContext.setConnector(jdbcconnector);
				// beginTransaction is called for each message until it returns true, then skipped.
				// Example: with three messages, if the first call returns true, the second and
				// third messages reuse that transaction.
				if(!hasTransation)
					hasTransation = TransationUtils.beginTransaction(conectorName, txDef);
				
				if (wso == null) {
					throw new ConnectorException("不存在或已禁用名字空间为："
									+ namespace + "，操作为:" + operation
									+ "的服务。");
				}
				if(wso.isScopeable()){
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
				// SQL and table name are written onto the message before it becomes the context's
				// current message, so interceptors and service see them.
				String sql = wso.getSql();
				if(sql!=null){
					element.setSql(sql);
				}
				String tblname = wso.getTableName();
				if(tblname!=null){
					element.setTableName(tblname);
				}

				/**
				 * 更新一个消息体
				 */

				msgContext.setInMsg(element);
				ServiceManager smgr = ServiceManager
						.getInstance();
				SingletonRegistry sreg = SingletonRegistry.getInstance();
				if (beforeClass != null) {
					try {
						ClassObject clasz  = smgr.getClassObject(beforeClass);
						// Instances are cached by class name in the same registry the
						// single-message phaser uses, so the same class name yields the same
						// object in both.
						Object obj = sreg.getSingleton(beforeClass);
						if(obj==null){
							obj = clasz.getClasz().newInstance();
							sreg.addSingleton(beforeClass, obj);
						}
						BeforeInterceptor beforeC = (BeforeInterceptor)obj;
						beforeC.before(msgContext);
					} catch (Exception e) {
                        // The interceptor's own exception is unwrapped; a ConnectorException keeps
                        // its task and error code, and anything else is wrapped.
                        Throwable throwable = null;
                        if (e instanceof InvocationTargetException) {
                            InvocationTargetException ie = (InvocationTargetException) e;
                            throwable = ie.getTargetException();
                        } else {
                            throwable = e;
                        }
						if(throwable instanceof ConnectorException){
							throw (ConnectorException)throwable;							
						}else{
							throw new ConnectorException(throwable);
						}
					} 
				}
				// Without a service class the message goes to the generic handler instead of
				// failing.
				if (serviceClass != null) {
					try {
						ClassObject clasz = smgr.getClassObject(serviceClass);
						Object obj = sreg.getSingleton(serviceClass);
						if(obj==null){
							obj = clasz.getClasz().newInstance();
							sreg.addSingleton(serviceClass, obj);
						}
						String actualMethod = wso.getMethod();
						// CustomSqlHandler defaults to executeCommand, but a configured method
						// still wins. Example: that class with method "runBatch" invokes
						// runBatch(MessageContext).
						if(serviceClass.equals("wsa.handler.CustomSqlHandler")){
							operation = "executeCommand";
						}
						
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
                            throwable = ie.getTargetException();
                        } else {
                            throwable = e;
                        }
						if(throwable instanceof ConnectorException){
							throw (ConnectorException)throwable;							
						}else{
							throw new ConnectorException(throwable);
						}
					} 
				}
				else{
					
					// The generic handler works from the context, whose current message and
					// connector were set above.
					handler.handle(msgContext);
				}
	
				
				if(afterClass!=null){
					try{
						ClassObject clasz  = smgr.getClassObject(afterClass);
						Object obj = sreg.getSingleton(afterClass);
						if(obj==null){
							obj = clasz.getClasz().newInstance();
							sreg.addSingleton(afterClass, obj);
						}
						// The after interceptor runs only when the service or handler returned
						// normally.
						AfterInterceptor afterC = (AfterInterceptor)obj;
						afterC.after(msgContext);
						
					}catch(Exception e){
                        Throwable throwable = null;
                        if (e instanceof InvocationTargetException) {
                            InvocationTargetException ie = (InvocationTargetException) e;
                            throwable = ie.getTargetException();
                        } else {
                            throwable = e;
                        }
						if(throwable instanceof ConnectorException){
							throw (ConnectorException)throwable;							
						}else{
							throw new ConnectorException(throwable);
						}
					}
				}
				// 回收资源
				element.clear();
			}
			// Commit runs once after the loop, so a failure in any message leads to rollback
			// rather than commit.
			if(propagation!=-1){
				TransationUtils.commitTransaction();
			}
	
		}catch(SQLException e){
			// For error code 1453 the log holds a stack trace of this point, the SQL message, and
			// the namespace and operation of the pack's first message, not necessarily the failing
			// one. Other codes log the exception's own stack trace.
			if(e.getErrorCode()==1453){
				log.error(ExceptionUtils.getStackTrace(new Throwable())+"\n"+e.getMessage()+"\n"+imp.getInmsgs().get(0).getNamespace()
						+"\n"+imp.getInmsgs().get(0).getOperation());
			}else{
				log.error(ExceptionUtils.getStackTrace(e));
			}
			if(propagation!=-1){
				TransationUtils.rollbackTransaction();
			}
			WSAFault fault = new WSAFault(e);
			fault.setFaultCode(String.valueOf(e.getErrorCode()));
			throw fault;
		}catch(ConnectorException e){
			// The root cause is logged instead of the wrapper, while the fault still carries the
			// wrapper's task and code.
			Throwable throwable = e.getRootCause(); 
			log.error(ExceptionUtils.getStackTrace(throwable));
			if(propagation!=-1){
				TransationUtils.rollbackTransaction();
			}
			WSAFault fault = new WSAFault(e);
			fault.setReason(e.getTask());
			fault.setFaultCode(e.getErrorCode());
			throw fault;

		}catch(Exception e){
			log.error(ExceptionUtils.getStackTrace(e));
			if(propagation!=-1){
				TransationUtils.rollbackTransaction();
			}
            Throwable throwable = null;
            if (e instanceof InvocationTargetException) {
                InvocationTargetException ie = (InvocationTargetException) e;
                throwable = ie.getTargetException();
            } else {
                throwable = e;
            }
			// A NestedRuntimeException stays the fault's cause; other throwables are flattened
			// into stack-trace text.
			if (throwable instanceof NestedRuntimeException) {
				throw new WSAFault(throwable);
			} else {
				throw new WSAFault(ExceptionUtils.getStackTrace(throwable));
			}
		}finally{
			// Runs after commit and after every fault path.
			ConnectionHolder.removeObjectHolder();
		}


	}

}
