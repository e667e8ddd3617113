/*
 * Holds per-run state for a service: one context object, settable only from this package, and a
 * string-keyed attribute map created on first addAttribute.
 */
package wsa.services;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务运行上下文
 * 
 */
public class ServiceContext {

	private Object contextObject; //上下文参数对象
	
	private Map<String, Object> attribtes; //属性
	
	public Object getContextObject() {
		return contextObject;
	}

	void setContextObject(Object contextObject) {
		this.contextObject = contextObject;
	}

	void clear() {
		this.contextObject = null;
		
		// Dropping the map means the next addAttribute starts a fresh one.
		if(attribtes != null) {
			attribtes.clear();
			attribtes = null;
		}
	}
	
	/**
	 * 获取attribute
	 * @param key
	 * @return
	 */
	public Object getAttribute(String key){
		// Before any addAttribute there is no map, so every key reads as null, the same as a
		// missing key.
		if(attribtes == null)
			return null;
		
		return attribtes.get(key);
	}
	
	/**
	 * 添加attribute
	 * @param key
	 * @param obj
	 */
	public void addAttribute(String key, Object obj){
		if(attribtes == null)
			attribtes = new HashMap<String, Object>();
		
		attribtes.put(key, obj);
	}
}
