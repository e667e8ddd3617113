/*
 * Resolves, for one configured operation, the before, service and after handler classes and their
 * methods by reflection, and keeps each method's parameter and return types. The constructor only
 * stores the operation and message type, so createMeta must run before the getters or type lookups
 * return anything but null. getParamType and containsParamType search the before, service and
 * after parameter lists in that order. clear drops every resolved reference together with the
 * operation and the input message.
 */
package wsa.services;

import java.lang.reflect.Method;
import java.util.Map;

import util.ReflectionUtils;

import wsa.connector.ConnectorException;
import wsa.handler.IGenericHandler;
import wsa.model.MessageType;
import wsa.model.WSOperation;

/**
 * 运行service前加载一些解析元
 * 
 * 
 */
public class ServiceClassMeta {

	/**
	 * Before and after handlers are always looked up by these fixed names; only the service method
	 * name can come from configuration.
	 */
	public static final String BEFORE_METHOD = "before"; //before处理类中调用的方法名
	public static final String AFTER_METHOD = "after"; //after处理类中调用的方法名
	
	/** xml 中服务默认处理类 **/
	public static final String DEFAULT_XML_SERVICE_CLASS = "wsa.handler.GenericBizHandler";
	/**
	 * Used both for the XML default class and for any service class implementing IGenericHandler,
	 * where it replaces the configured method.
	 */
	public static final String DEFAULT_XML_SERVICE_OPERATION = "handle";
	
	private WSOperation	wso; //服务对象
	private MessageType msgType; //报文类型
	private Map<String, Object> inMessage;  //输入报文
	
	private Class<?> beforeClass; //before处理类
	private String beforeClassName;
	
	private Class<?> serviceClass; //service处理类
	private String serviceClassName;
	
	private Class<?> afterClass; //after处理类
	private String afterClassName;
	
	private Method beforeMethod; //before处理方法
	private Method serviceMethod; //service处理方法
	private Method afterMethod;	//after处理方法

	//参数类型
	private Class<?>[] beforeParamTypes;
	/**
	 * Each array stays null while its stage has no class, and the lookups below skip null arrays.
	 */
	private Class<?>[] serviceParamTypes;
	private Class<?>[] afterParamTypes;
	
	//返回参数类型
	private Class<?> beforeReturnType;
	private Class<?> serviceReturnType;
	private Class<?> afterReturnType;
	
	public Map<String, Object> getInMessage() {
		return inMessage;
	}

	public void setInMessage(Map<String, Object> inMessage) {
		this.inMessage = inMessage;
	}

	public WSOperation getOperation() {
		return wso;
	}

	public Class<?> getBeforeClass() {
		return beforeClass;
	}

	public Class<?> getServiceClass() {
		return serviceClass;
	}

	public Class<?> getAfterClass() {
		return afterClass;
	}

	public Method getBeforeMethod() {
		return beforeMethod;
	}

	public Method getServiceMethod() {
		return serviceMethod;
	}

	public Method getAfterMethod() {
		return afterMethod;
	}
	
	public String getServiceClassName() {
		return serviceClassName;
	}
	
	public String getAfterClassName() {
		return afterClassName;
	}
	
	public String getBeforeClassName() {
		return beforeClassName;
	}
	
	public Class<?>[] getBeforeParamTypes() {
		return beforeParamTypes;
	}

	public Class<?>[] getServiceParamTypes() {
		return serviceParamTypes;
	}

	public Class<?>[] getAfterParamTypes() {
		return afterParamTypes;
	}

	public Class<?> getBeforeReturnType() {
		return beforeReturnType;
	}

	public Class<?> getServiceReturnType() {
		return serviceReturnType;
	}

	public Class<?> getAfterReturnType() {
		return afterReturnType;
	}

	public ServiceClassMeta(WSOperation operation, MessageType msgType) {
		this.wso = operation;
		this.msgType = msgType;
	}
	
	/**
	 * 配置services进行配置，解析成相应类
	 * @throws ConnectorException 
	 */
	public void createMeta() throws ConnectorException, ClassNotFoundException, NoSuchMethodException {
		//before解析处理
		beforeClassName = wso.getBeforeClass();
		
		// A missing before class just skips the stage; a null result from
		// ReflectionUtils.getMethod counts as not found and throws. If a later stage throws, the
		// fields set by earlier stages stay set.
		if(beforeClassName != null){
			beforeClass = ReflectionUtils.getClasz(beforeClassName);
			
			//获取before方法
			beforeMethod = ReflectionUtils.getMethod(beforeClass, BEFORE_METHOD);
			
			if(beforeMethod == null)
				throw new NoSuchMethodException(beforeClassName + "not exists method[" + BEFORE_METHOD + "]");
			
			//before参数类型
			beforeParamTypes = beforeMethod.getParameterTypes();
			beforeReturnType = beforeMethod.getReturnType();
		}
		
		//service解析处理
		serviceClassName = wso.getServiceClass();
		// Method choice: an IGenericHandler class always gets handle, even if a method is
		// configured; otherwise the configured method, and if that is null the operation name. For
		// example, a handler class configured with method query still resolves handle.
		if(serviceClassName != null) {
			String method = wso.getMethod();
			
			//获取class
			serviceClass = ReflectionUtils.getClasz(serviceClassName);
			
			//判断是否继承wsa.handler.IGenericHandler接口
			if(IGenericHandler.class.isAssignableFrom(serviceClass)) {
				//如果继承了IGenericHandler。则方法为handle
				method = DEFAULT_XML_SERVICE_OPERATION;
			}

			if(method == null){
				//如果没有配置调用的service和method，则使用operation默认 
				method = wso.getOperation();
			}
			
			//获取method
			serviceMethod = ReflectionUtils.getMethod(serviceClass, method);
			
			if(serviceMethod == null)
				throw new NoSuchMethodException(serviceClassName + "not exists method[" + method + "]");
			
			//service参数类型
			serviceParamTypes = serviceMethod.getParameterTypes();
			
			serviceReturnType = serviceMethod.getReturnType();
		}else {
			//如果没有配置服务调用，则根据默认获取
			String serviceMethodName = null;
			// With no service class configured, XML falls back to GenericBizHandler.handle; JSON
			// and other types leave the service class, method and types null, so no service stage
			// exists.
			if(msgType == MessageType.XML) {
				serviceClassName = DEFAULT_XML_SERVICE_CLASS;
				serviceMethodName = DEFAULT_XML_SERVICE_OPERATION;
			}else if(msgType == MessageType.JSON){
				//JSON 暂无默认处理类
			}
			
			if(serviceClassName != null){
				//获取class
				serviceClass = ReflectionUtils.getClasz(serviceClassName);
				
				//获取method
				serviceMethod = ReflectionUtils.getMethod(serviceClass, serviceMethodName);
				
				// Only the XML branch reaches here, so the constant in the message equals
				// serviceMethodName.
				if(serviceMethod == null)
					throw new NoSuchMethodException(serviceClassName + "not exists method[" + DEFAULT_XML_SERVICE_OPERATION + "]");
				
				//service参数类型
				serviceParamTypes = serviceMethod.getParameterTypes();
				
				serviceReturnType = serviceMethod.getReturnType();
			}
		}
		
		//after解析处理
		afterClassName = wso.getAfterClass();
		// The after stage follows the same rules as the before stage, using the fixed name after.
		if(afterClassName != null){
			afterClass = ReflectionUtils.getClasz(afterClassName);
			
			//获取after方法
			afterMethod = ReflectionUtils.getMethod(afterClass, AFTER_METHOD);
			
			if(afterMethod == null)
				throw new NoSuchMethodException(afterClassName + "not exists method[" + AFTER_METHOD + "]");
			
			//after参数类型
			afterParamTypes = afterMethod.getParameterTypes();
			
			afterReturnType = afterMethod.getReturnType();
		}
	}
	
	/**
	 * 可以做判断是否存在此参数
	 * @param clasz
	 * @return
	 */
	public Class<?> getParamType(Class<?> clasz) {
		// Returns the first declared parameter type that is clasz or a subtype of it. For example,
		// clasz Map with service parameters (String, HashMap) returns HashMap. The result is null
		// when no stage matches or createMeta has not run.
		Class<?> paramClass = null;
		//按before、service、after顺序匹配参数类型
		if(beforeParamTypes != null){
			int len = beforeParamTypes.length;
			for(int i = 0; i < len; i++){
				Class<?> paramType = beforeParamTypes[i];
				if(clasz.isAssignableFrom(paramType)){
					paramClass = paramType;
					return paramClass;
				}
			}
		}
		
		if(serviceParamTypes != null){
			int len = serviceParamTypes.length;
			for(int i = 0; i < len; i++){
				Class<?> paramType = serviceParamTypes[i];
				if(clasz.isAssignableFrom(paramType)){
					paramClass = paramType;
					return paramClass;
				}
			}
		}
		
		if(afterParamTypes != null){
			int len = afterParamTypes.length;
			for(int i = 0; i < len; i++){
				Class<?> paramType = afterParamTypes[i];
				if(clasz.isAssignableFrom(paramType)){
					paramClass = paramType;
					return paramClass;
				}
			}
		}
		
		return paramClass;
	}
	
	/**
	 * 判断以上3个方法中参数是否存在此类型
	 * @param clasz
	 * @return
	 */
	public boolean containsParamType(Class<?> clasz){
		// Same scan order and match rule as getParamType, so it is true exactly when getParamType
		// would return non-null.
		boolean flag = false;
		//按before、service、after顺序匹配参数类型
		if(beforeParamTypes != null){
			int len = beforeParamTypes.length;
			for(int i = 0; i < len; i++){
				Class<?> paramType = beforeParamTypes[i];
				if(clasz.isAssignableFrom(paramType)){
					flag = true;
					return flag;
				}
			}
		}
		
		if(serviceParamTypes != null){
			int len = serviceParamTypes.length;
			for(int i = 0; i < len; i++){
				Class<?> paramType = serviceParamTypes[i];
				if(clasz.isAssignableFrom(paramType)){
					flag = true;
					return flag;
				}
			}
		}
		
		if(afterParamTypes != null){
			int len = afterParamTypes.length;
			for(int i = 0; i < len; i++){
				Class<?> paramType = afterParamTypes[i];
				if(clasz.isAssignableFrom(paramType)){
					flag = true;
					return flag;
				}
			}
		}
		
		return flag;
	}
	
	/**
	 * Because wso becomes null, a later createMeta would throw NullPointerException; msgType stays
	 * set.
	 */
	public void clear() {
		afterClass = null;
		afterClassName = null;
		afterMethod = null;
		afterParamTypes = null;
		afterReturnType = null;
		
		serviceClass = null;
		serviceClassName = null;
		serviceMethod = null;
		serviceParamTypes = null;
		serviceReturnType = null;
		
		beforeClass = null;
		beforeClassName = null;
		beforeMethod = null;
		beforeParamTypes = null;
		beforeReturnType = null;
		
		wso = null;
		
		// The map is emptied in place, so anyone else holding the same reference also sees it
		// empty.
		if(inMessage != null) {
			inMessage.clear();
			inMessage = null;
		}
	}
}
