package wsa.services;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * 服务中配置的类对象
 * 
 */
public class ClassObject {

	private static final String DELIM = ":";
	
	private Hashtable<String, Method> _methodTable;
	
	private Class<?> _class;
	
	public ClassObject(Class<?> clasz) {
		this._class = clasz;
		
		//初始化 hashtable 数组大小
		this._methodTable = new Hashtable<String, Method>(10);
	}

	public Class<?> getClasz() {
		return _class;
	}

	/**
	 * 获取方法
	 * @param methodName
	 * @param paramTypes
	 * @return
	 * @throws NoSuchMethodException 
	 */
	public Method getMethod(String methodName, Class<?>[] paramTypes) throws NoSuchMethodException {
		// Null paramTypes gives "null" as its part of the key.
		String paramKey = Arrays.toString(paramTypes);

		String key = methodName + DELIM + paramKey;
		
		// Two threads missing at once may both look up; the later put just replaces the entry.
		Method m = _methodTable.get(key);

		if (m == null) {
			m = _class.getMethod(methodName, paramTypes);
			
			//放入缓存方法
			_methodTable.put(key, m);
		}

		return m;
	}
}
