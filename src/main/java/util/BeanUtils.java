/*
 * Converts between JavaBeans and maps keyed by database-style names. mapToBean creates a bean,
 * turns each key into a property name with DbNameConverter.uncapcolNameToVarName and finds that
 * property's setter through ReflectionUtils.getSetters. It then coerces the value to the setter's
 * parameter type with getObjectByClass before invoking the setter. beanToMap works the other way
 * through ReflectionUtils.getGetters and DbNameConverter.varNameToDbName. getObjectByClass is the
 * shared coercion table for strings, numbers, booleans and date types.
 */
package util;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 提供JavaBean和Map相互转换的工具类。
 * 
 */
public final class BeanUtils {

	/**
	 * 实现Map到JavaBean的转换。key经DbNameConverter转换为属性名后匹配对应的set方法，值按set方法的参数类型转换。
	 * 
	 * @param map
	 * @param clasz
	 * @return
	 * @throws Exception
	 */
	public static <T> T mapToBean(Map<String, Object> map, Class<T> clasz)
			throws Exception {
		// A null or empty map, or a null class, yields null rather than an empty bean.
		if (map == null || map.size() == 0 || clasz == null)
			return null;
		// newInstance needs an accessible no-argument constructor; its exceptions propagate to the
		// caller.
		T entity = clasz.newInstance();
		Map<String, Method> methods = ReflectionUtils.getSetters(clasz);
		Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> entry = it.next();
			String key = entry.getKey();
			Object obj = entry.getValue();
			Method method = methods.get(DbNameConverter
					.uncapcolNameToVarName(key));
			// Keys with no matching setter are ignored. Index 0 is always present because
			// getSetters keeps only one-parameter methods. Exceptions from coercion or from the
			// setter propagate and abort the whole mapping.
			if (method != null) {
				method.invoke(entity,
						getObjectByClass(obj, method.getParameterTypes()[0]));
			}
		}
		return entity;
	}

	/**
	 * 将JavaBean 转为Map，key为属性名经DbNameConverter转换后的名称。
	 * 
	 * @param obj
	 * @return
	 */
	public static Map<String, Object> beanToMap(Object obj) {
		if (obj == null)
			return null;
		// A map comes back as the same instance through an unchecked cast, so callers may pass
		// either a bean or a map.
		if (obj instanceof Map)
			return (Map<String, Object>) obj;
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Method> methods = ReflectionUtils.getGetters(obj.getClass());
		Iterator<Map.Entry<String, Method>> it = methods.entrySet().iterator();
		int index = 0;
		while (it.hasNext()) {
			Map.Entry<String, Method> entry = it.next();
			String key = entry.getKey();
			Method method = entry.getValue();
			// A getter that throws has its trace printed and is skipped, so the map holds only
			// properties that were actually read.
			try {
				map.put(DbNameConverter.varNameToDbName(key),
						method.invoke(obj));
				index++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// index counts successful reads; a bean with none yields null instead of an empty map.
		if (index > 0)
			return map;
		else
			return null;
	}

	/**
	 * obj is returned unchanged when its class is exactly clasz or when clasz matches no branch.
	 * Primitive targets turn null into zero or false so a primitive setter can still be invoked,
	 * while wrapper targets keep null. Numbers are narrowed with Number's xxxValue methods, for
	 * example 300 to byte gives 44. Other values are parsed from toString, and a parse failure
	 * throws NumberFormatException.
	 */
	public static Object getObjectByClass(Object obj, Class<?> clasz) {
		if (obj != null && obj.getClass() == clasz)
			return obj;
		if (String.class.equals(clasz)) {
			if (obj != null)
				obj = obj.toString();
		} else if (clasz.equals(byte.class)) {
			if (obj == null)
				obj = (byte) 0;
			else if (obj instanceof Number)
				obj = ((Number) obj).byteValue();
			else
				obj = Byte.parseByte(obj.toString());
		} else if (clasz.equals(Byte.class)) {
			if (obj != null) {
				if (obj instanceof Number)
					obj = new Byte(((Number) obj).byteValue());
				else
					obj = new Byte(Byte.parseByte(obj.toString()));
			}
		} else if (clasz.equals(Character.class)) {
			// The first character of toString is used, so an empty string throws
			// StringIndexOutOfBoundsException.
			if (obj != null) {
				if (obj instanceof Character)
					obj = new Character(obj.toString().charAt(0));
				else
					obj = obj.toString().charAt(0);
			}
		} else if (clasz.equals(short.class)) {
			if (obj == null)
				obj = (short) 0;
			else if (obj instanceof Number)
				obj = ((Number) obj).shortValue();
			else
				obj = Short.parseShort(obj.toString());
		} else if (clasz.equals(Short.class)) {
			if (obj != null) {
				if (obj instanceof Number)
					obj = new Short(((Number) obj).shortValue());
				else
					obj = new Short(Short.parseShort(obj.toString()));
			}
		} else if (clasz.equals(int.class)) {
			if (obj == null)
				obj = 0;
			else if (obj instanceof Number)
				obj = ((Number) obj).intValue();
			else
				obj = Integer.parseInt(obj.toString());
		} else if (clasz.equals(Integer.class)) {
			if (obj != null) {
				if (obj instanceof Number)
					obj = new Integer(((Number) obj).intValue());
				else
					obj = new Integer(Integer.parseInt(obj.toString()));
			}
		} else if (clasz.equals(long.class)) {
			if (obj == null)
				obj = 0;
			else if (obj instanceof Number)
				obj = ((Number) obj).longValue();
			else
				obj = Long.parseLong(obj.toString());
		} else if (clasz.equals(Long.class)) {
			if (obj != null) {
				if (obj instanceof Number)
					obj = new Long(((Number) obj).longValue());
				else
					obj = new Long(Long.parseLong(obj.toString()));
			}
		} else if (clasz.equals(float.class)) {
			if (obj == null)
				obj = 0;
			else if (obj instanceof Number)
				obj = ((Number) obj).floatValue();
			else
				obj = Float.parseFloat(obj.toString());
		} else if (clasz.equals(Float.class)) {
			if (obj != null) {
				if (obj instanceof Number)
					obj = new Float(((Number) obj).floatValue());
				else
					obj = new Float(Float.parseFloat(obj.toString()));
			}
		} else if (clasz.equals(double.class)) {
			if (obj == null)
				obj = 0;
			else if (obj instanceof Number)
				obj = ((Number) obj).doubleValue();
			else
				obj = Double.parseDouble(obj.toString());
		} else if (clasz.equals(Double.class)) {
			if (obj != null) {
				if (obj instanceof Number)
					obj = new Double(((Number) obj).doubleValue());
				else
					obj = new Double(Double.parseDouble(obj.toString()));
			}
		} else if (clasz.equals(BigDecimal.class)) {
			if (obj != null)
				obj = new BigDecimal(obj.toString());
		} else if (clasz.equals(boolean.class)) {
			// A number becomes true only when its intValue is 1: 1.9 truncates to 1 and gives
			// true, while 2 gives false. Strings are true only for "true" in any letter case, so
			// "1" gives false.
			if (obj == null)
				obj = false;
			else if (obj instanceof Number) {
				int idx = ((Number) obj).intValue();
				if (idx == 1)
					obj = true;
				else
					obj = false;
			} else
				obj = Boolean.parseBoolean(obj.toString());
		} else if (clasz.equals(Boolean.class)) {
			if (obj != null) {
				if (obj instanceof Number) {
					int idx = ((Number) obj).intValue();
					if (idx == 1)
						obj = Boolean.TRUE;
					else
						obj = Boolean.FALSE;
				} else
					obj = new Boolean(Boolean.parseBoolean(obj.toString()));
			}
		} else if (clasz.equals(Date.class)) {
			// Date-like values and numbers are converted through their epoch milliseconds. Strings
			// go through DateUtils.convertStringToDate; when that throws ParseException the trace
			// is printed and the original string is returned unchanged.
			if (obj != null && !(obj instanceof Date))
				if (obj instanceof Time)
					obj = new Date(((Time) obj).getTime());
				else if (obj instanceof Timestamp)
					obj = new Date(((Timestamp) obj).getTime());
				else if (obj instanceof java.util.Date)
					obj = new Date(((java.util.Date) obj).getTime());
				else if (obj instanceof Number)
					obj = new Date(((Number) obj).longValue());
				else
					try {
						obj = new Date(DateUtils.convertStringToDate(
								obj.toString()).getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}
		} else if (clasz.equals(Time.class)) {
			if (obj != null && !(obj instanceof Time))
				if (obj instanceof Date)
					obj = new Time(((Date) obj).getTime());
				else if (obj instanceof Timestamp)
					obj = new Time(((Timestamp) obj).getTime());
				else if (obj instanceof Number)
					obj = new Time(((Number) obj).longValue());
				else
					try {
						obj = new Time(DateUtils.convertStringToDate(
								obj.toString()).getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}
		} else if (clasz.equals(Timestamp.class)) {
			if (obj != null && !(obj instanceof Timestamp))
				if (obj instanceof java.util.Date)
					obj = new Timestamp(((java.util.Date) obj).getTime());
				else if (obj instanceof Time)
					obj = new Timestamp(((Time) obj).getTime());
				else if (obj instanceof Number)
					obj = new Timestamp(((Number) obj).longValue());
				else
					try {
						obj = new Timestamp(DateUtils.convertStringToDate(
								obj.toString()).getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}
		} else if (clasz.equals(java.util.Date.class)) {
			// java.sql Date, Time and Timestamp already extend java.util.Date, so values of those
			// types are returned as they are.
			if (obj != null && !(obj instanceof Date)
					&& !(obj instanceof Time) && !(obj instanceof Timestamp))
				if (obj instanceof Number)
					obj = new java.util.Date(((Number) obj).longValue());
				else
					try {
						obj = DateUtils.convertStringToDate(obj.toString());
					} catch (ParseException e) {
						e.printStackTrace();
					}
		}
		return obj;
	}

}
