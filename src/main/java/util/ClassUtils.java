package util;

import java.util.HashMap;

/**
 * 类工具类
 */
public final class ClassUtils {
	/** The default row/message map type: HashMap&lt;String, Object&gt;. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static final Class<HashMap<String, Object>> DEFAULT_MAP_TYPE = (Class) HashMap.class;

	private ClassUtils() {
	}

	/** Loads a class with the thread context class loader, else this class's loader. */
	public static Class<?> forName(String className) throws ClassNotFoundException {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null)
			cl = ClassUtils.class.getClassLoader();
		return Class.forName(className, true, cl);
	}
}
