/*
 * Reflection lookups backed by static concurrent caches keyed by class or class name. getGetters,
 * getSetters, getMethod and getClasz check their cache first, and on a miss they scan the class
 * and store what they found. getGetters and getSetters index methods by bean property name, which
 * BeanUtils uses to pair properties with map keys. destroy empties every cache, so later calls
 * scan again.
 */
package util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 本类用于反射时，调用相应的方法，如果使用缓冲，则快速获取已被反射过的类的Method、Field对象。
 * 
 */
public final class ReflectionUtils {

	private static ConcurrentMap<Class<?>, Map<String, Field>> fieldsMap = new ConcurrentHashMap<Class<?>, Map<String, Field>>();// 存放通过反射获取过的类的所有字段(Field)

	private static ConcurrentMap<Class<?>, Map<String, Method>> methodsMap = new ConcurrentHashMap<Class<?>, Map<String, Method>>();// 存放通过反射获取过的类的所有方法(Method)

	private static ConcurrentMap<Class<?>, Map<String, Method>> gettersMap = new ConcurrentHashMap<Class<?>, Map<String, Method>>();// 存放通过反射获取过的类的所有get方法

	private static ConcurrentMap<Class<?>, Map<String, Method>> settersMap = new ConcurrentHashMap<Class<?>, Map<String, Method>>();// 存放通过反射获取过的类的所有set方法

	private static ConcurrentMap<String, Class<?>> classMap = new ConcurrentHashMap<String, Class<?>>(); // 存放已经通过反射获得过的类
	
	
	/**
	 * 获取指定对象的所有Field属性
	 * 
	 * @param clazz
	 * @return
	 */
	public static Map<String, Field> getFields(Class<?> clazz) {
		// Only fields declared by clazz itself are returned, not inherited ones. Each field is
		// made accessible so private fields can be read and written.
		Map<String, Field> fields = fieldsMap.get(clazz);
		if (fields == null) {
			fields = new HashMap<String, Field>();
			Field[] fds = clazz.getDeclaredFields();
			for (Field field : fds) {
				field.setAccessible(true);
				fields.put(field.getName(), field);
			}
		}
		return fields;
	}

	public static Map<String, Field> getFields(Class<?> clazz,
			String[] excludsFields) {
		Map<String, Field> fields = fieldsMap.get(clazz);
		int len = 0;
		if (excludsFields != null)
			len = excludsFields.length;
		if (fields == null) {
			fields = new HashMap<String, Field>();
			Field[] fds = clazz.getDeclaredFields();
			for (Field field : fds) {
				String name = field.getName();
				// flag marks a field whose name appears in excludsFields; a null array excludes
				// nothing.
				boolean flag = false;
				if (excludsFields != null)
					for (int i = 0; i < len; i++) {
						if (name.equals(excludsFields[i])) {
							flag = true;
							break;
						}
					}
				if (!flag) {
					field.setAccessible(true);
					fields.put(name, field);
				}
			}
		}
		return fields;
	}

	public static Map<String, Method> getGetters(Class<?> clazz) {
		Map<String, Method> getters = gettersMap.get(clazz);
		if (getters == null) {
			getters = new HashMap<String, Method>();
			Method[] ms = clazz.getMethods();
			for (Method method : ms) {
				String methodName = method.getName();
				// 看看它是不是个get方法
				if (!Modifier.isStatic(method.getModifiers())
						&& !method.getReturnType().equals(void.class)
						&& method.getParameterTypes().length == 0) {
					// 是否以"get" 开头
					if (methodName.startsWith("get")) {
						// "getX" maps to property "x" only when the fourth character is upper
						// case: getUserName gives userName, while getaway is skipped. getClass is
						// excluded so that no bean gains a class property.
						if (methodName.length() < 4)
							continue;
						// 忽略Object类的getClass()方法.
						if (methodName.equals("getClass"))
							continue;

						// 得到属性名
						if (!Character.isUpperCase(methodName.charAt(3)))
							continue;
						String propertyName = Character.toLowerCase(methodName
								.charAt(3)) + methodName.substring(4);
						getters.put(propertyName, method);
					}
					// 是否以"is" 开头
					if (methodName.startsWith("is")) {
						if (methodName.length() < 3)
							continue;
						if (!Character.isUpperCase(methodName.charAt(2)))
							continue;
						String propertyName = Character.toLowerCase(methodName
								.charAt(2)) + methodName.substring(3);
						getters.put(propertyName, method);
					}
				}
			}
			// putIfAbsent keeps the first map stored by concurrent callers; a losing caller still
			// returns its own map, which has equal content.
			gettersMap.putIfAbsent(clazz, getters);
		}
		return getters;
	}

	public static Map<String, Method> getSetters(Class<?> clazz) {
		Map<String, Method> setters = settersMap.get(clazz);
		if (setters == null) {
			setters = new HashMap<String, Method>();
			Method[] ms = clazz.getMethods();
			for (Method method : ms) {
				String methodName = method.getName();
				// 看看它是不是个set方法
				if (!Modifier.isStatic(method.getModifiers())
						&& method.getReturnType().equals(void.class)
						&& method.getParameterTypes().length == 1) {
					if (!methodName.startsWith("set"))
						continue;
					if (methodName.length() < 4)
						continue;
					// 得到属性名和方法类
					if (!Character.isUpperCase(methodName.charAt(3)))
						continue;
					String propertyName = Character.toLowerCase(methodName
							.charAt(3)) + methodName.substring(4);
					setters.put(propertyName, method);
				}
			}
			settersMap.putIfAbsent(clazz, setters);
		}
		return setters;
	}

	/**
	 * 根据类名获取指定类的指定方法
	 * 
	 * @param className
	 * @param methodName
	 * @return
	 * @throws ClassNotFoundException
	 */
	public static Method getMethod(String className, String methodName)
			throws ClassNotFoundException {
		Class<?> clasz = getClasz(className);
		return getMethod(clasz, methodName);
	}

	public static Class<?> getClasz(String className)
			throws ClassNotFoundException {
		Class<?> clasz = classMap.get(className);
		if (clasz == null) {
			try {
				// Class.forName here resolves through this class's own loader. A failure is
				// rethrown as a new exception whose message names the class.
				clasz = Class.forName(className);
				classMap.put(className, clasz);
			} catch (ClassNotFoundException e) {
				throw new ClassNotFoundException(className + " not found");
			}

		}
		return clasz;
	}

	/**
	 * 根据类获取指定类的指定方法
	 * 
	 * @param clasz
	 * @param methodName
	 * @return
	 */
	public static Method getMethod(Class<?> clasz, String methodName) {
		if (clasz == null)
			return null;
		// A fresh per-class map is registered with putIfAbsent; if another thread registered one
		// first, that map is used, so later lookups see entries stored by either thread.
		Map<String, Method> ms = methodsMap.get(clasz);
		Method method = null;
		if (ms == null) {
			ms = new ConcurrentHashMap<String, Method>();
			Map<String, Method> prev = methodsMap.putIfAbsent(clasz, ms);
			if (prev != null)
				ms = prev;
		} else
			method = ms.get(methodName);
		if (method == null) {
			Method[] methods = clasz.getMethods();
			int len = methods.length;
			// Matching is by name only, so with overloads the first method returned by getMethods
			// is cached and returned. A name that matches nothing is not cached, so each such call
			// rescans and returns null.
			for (int i = 0; i < len; i++) {
				Method md = methods[i];
				String name = md.getName();
				if (name.equals(methodName)) {
					ms.put(name, md);
					method = md;
					break;
				}
			}
		}
		return method;
	}

	/**
	 * Clears every cache; maps already handed out stay usable, but later calls rebuild from
	 * reflection.
	 */
	public static void destroy() {
		fieldsMap.clear();
		methodsMap.clear();
		classMap.clear();
		gettersMap.clear();
		settersMap.clear();
	}

}
