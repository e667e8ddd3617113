package jdbc;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import util.BeanUtils;
import util.DbNameConverter;
import util.ReflectionUtils;

import wsa.xml.XmlParser;

/**
 * Java值与JDBC值之间的转换工具：按列类型转换参数值，把结果集的行映射为Map或JavaBean。
 */
public abstract class MappingHelper {

	/**
	 * 把值转换为指定SQL类型（java.sql.Types）对应的Java类型，结果直接用于
	 * StatementUtils.setParameterValues绑定。
	 * <p>
	 * Strings follow the project's text rules in XmlParser.getObject(int,String) (an empty string
	 * gives null). Other values are converted by class: numbers to the column's number class
	 * (NUMERIC/DECIMAL to BigDecimal), java.util.Date to java.sql.Date/Time/Timestamp, byte[] of a
	 * binary column to a stream, anything to String for character columns. Values of other types,
	 * or for other columns, come back unchanged.
	 */
	public static Object getObject(int sqlType, Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof String) {
			return XmlParser.getObject(sqlType, (String) value);
		}
		switch (sqlType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.CLOB:
			return value.toString();
		case Types.TINYINT:
		case Types.SMALLINT:
			if (value instanceof Number)
				return Short.valueOf(((Number) value).shortValue());
			break;
		case Types.INTEGER:
			if (value instanceof Number)
				return Integer.valueOf(((Number) value).intValue());
			break;
		case Types.BIGINT:
			if (value instanceof Number)
				return Long.valueOf(((Number) value).longValue());
			break;
		case Types.REAL:
		case Types.FLOAT:
			if (value instanceof Number)
				return Float.valueOf(((Number) value).floatValue());
			break;
		case Types.DOUBLE:
			if (value instanceof Number)
				return Double.valueOf(((Number) value).doubleValue());
			break;
		case Types.NUMERIC:
		case Types.DECIMAL:
			if (value instanceof BigDecimal)
				return value;
			if (value instanceof Number)
				return new BigDecimal(value.toString());
			break;
		case Types.BIT:
		case Types.BOOLEAN:
			// as in BeanUtils: a number is true only when its int value is 1
			if (value instanceof Number)
				return Boolean.valueOf(((Number) value).intValue() == 1);
			break;
		case Types.DATE:
			if (value instanceof java.util.Date && !(value instanceof Date))
				return new Date(((java.util.Date) value).getTime());
			break;
		case Types.TIME:
			if (value instanceof java.util.Date && !(value instanceof Time))
				return new Time(((java.util.Date) value).getTime());
			break;
		case Types.TIMESTAMP:
			if (value instanceof java.util.Date && !(value instanceof Timestamp))
				return new Timestamp(((java.util.Date) value).getTime());
			break;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			// a stream is bound as VARBINARY (setBytes) by StatementUtils
			if (value instanceof byte[])
				return new ByteArrayInputStream((byte[]) value);
			break;
		default:
			break;
		}
		return value;
	}

	/**
	 * 按值的Java类型推断SQL类型（StatementUtils.getSqlType，null为VARCHAR）。
	 */
	public static SqlTypeValue getSqlTypeValue(Object value) {
		return new SqlTypeValue(StatementUtils.getSqlType(value), value);
	}

	/**
	 * 按指定SQL类型转换值（getObject）后包装。
	 */
	public static SqlTypeValue getSqlTypeValue(int sqlType, Object value) {
		return new SqlTypeValue(sqlType, getObject(sqlType, value));
	}

	/**
	 * 把当前行转换为Map，key为大写的列标签，CLOB读成String。
	 */
	public static HashMap<String, Object> rsToMap(ResultSet rs,
			ResultSetMetaData rsmd) throws SQLException {
		int count = rsmd.getColumnCount();
		HashMap<String, Object> map = new HashMap<String, Object>(count * 2);
		for (int i = 1; i <= count; i++) {
			map.put(rsmd.getColumnLabel(i).toUpperCase(), getColumnValue(rs, i));
		}
		return map;
	}

	/**
	 * 把当前行映射为指定类型的对象。Map类型按rsToMap填充；JavaBean按列标签经
	 * DbNameConverter.uncapcolNameToVarName转换后的属性名调用set方法，没有set方法的列被忽略。
	 */
	@SuppressWarnings("unchecked")
	public static <T> T mapRsToObject(Class<T> clasz, ResultSet rs,
			ResultSetMetaData rsmd) throws SQLException, InstantiationException,
			IllegalAccessException, InvocationTargetException {
		if (Map.class.isAssignableFrom(clasz)) {
			return (T) toMapType(clasz, rsToMap(rs, rsmd));
		}
		T bean = clasz.newInstance();
		Map<String, Method> setters = ReflectionUtils.getSetters(clasz);
		int count = rsmd.getColumnCount();
		for (int i = 1; i <= count; i++) {
			Method method = setters.get(DbNameConverter
					.uncapcolNameToVarName(rsmd.getColumnLabel(i)));
			if (method != null) {
				method.invoke(bean, getTypeValue(method.getParameterTypes()[0], rs, i));
			}
		}
		return bean;
	}

	/**
	 * 读取单列结果的值。要求Map类型时返回只含该列的Map（key为大写列标签）；
	 * 否则按requiredType读取（getTypeValue），requiredType为null时返回列的原始值。
	 */
	public static Object getResultSetValue(ResultSet rs, int index,
			Class<?> requiredType) throws SQLException, InstantiationException,
			IllegalAccessException {
		if (requiredType == null) {
			return getColumnValue(rs, index);
		}
		if (Map.class.isAssignableFrom(requiredType)) {
			HashMap<String, Object> map = new HashMap<String, Object>(2);
			map.put(rs.getMetaData().getColumnLabel(index).toUpperCase(),
					getColumnValue(rs, index));
			return toMapType(requiredType, map);
		}
		return getTypeValue(requiredType, rs, index);
	}

	/**
	 * 读取一列的值并转换为requiredType（转换规则见BeanUtils.getObjectByClass）。
	 * SQL NULL读到基本类型时给出该类型的零值。
	 */
	public static Object getTypeValue(Class<?> requiredType, ResultSet rs,
			int index) throws SQLException {
		Object value = getColumnValue(rs, index);
		if (value == null) {
			return requiredType.isPrimitive() ? getPrimitiveDefault(requiredType) : null;
		}
		return BeanUtils.getObjectByClass(value, requiredType);
	}

	/**
	 * 比较新旧两行，返回有变化的列（新值）加上主键列；没有变化时返回null，旧行为null时也返回null。
	 * 新行中不属于旧行的key（不是表的列）不参与比较。
	 */
	public static Map<String, Object> diffSmartObject(
			Map<String, Object> newObj, Map<String, Object> oldObj,
			Map<String, Object> keys) {
		if (newObj == null || oldObj == null) {
			return null;
		}
		Map<String, Object> diff = new HashMap<String, Object>();
		Iterator<Map.Entry<String, Object>> it = newObj.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> entry = it.next();
			String key = entry.getKey();
			if (keys != null && keys.containsKey(key)) {
				continue;
			}
			// old rows come from rsToMap, so their keys are upper case
			String oldKey = oldObj.containsKey(key) ? key : key.toUpperCase();
			if (!oldObj.containsKey(oldKey)) {
				continue;
			}
			Object value = entry.getValue();
			if (!isSameValue(value, oldObj.get(oldKey))) {
				diff.put(key, value);
			}
		}
		if (diff.isEmpty()) {
			return null;
		}
		if (keys != null) {
			diff.putAll(keys);
		}
		return diff;
	}

	/**
	 * New values may be text or bean values while old ones are JDBC values, so numbers are
	 * compared by value, dates by time and anything else by its string form.
	 */
	private static boolean isSameValue(Object newValue, Object oldValue) {
		if (newValue == null || oldValue == null) {
			return newValue == oldValue;
		}
		if (newValue.equals(oldValue)) {
			return true;
		}
		if (newValue instanceof Number && oldValue instanceof Number) {
			return new BigDecimal(newValue.toString()).compareTo(new BigDecimal(
					oldValue.toString())) == 0;
		}
		if (newValue instanceof java.util.Date && oldValue instanceof java.util.Date) {
			return ((java.util.Date) newValue).getTime() == ((java.util.Date) oldValue)
					.getTime();
		}
		return newValue.toString().equals(oldValue.toString());
	}

	/**
	 * The column value as the driver returns it; a CLOB is read fully into a String.
	 */
	private static Object getColumnValue(ResultSet rs, int index)
			throws SQLException {
		Object value = rs.getObject(index);
		if (value instanceof Clob) {
			Clob clob = (Clob) value;
			value = clob.getSubString(1, (int) clob.length());
		}
		return value;
	}

	/**
	 * HashMap itself (or Map) is returned as is; another Map class gets a new instance filled
	 * with the row.
	 */
	@SuppressWarnings("unchecked")
	private static Object toMapType(Class<?> mapType, HashMap<String, Object> row)
			throws InstantiationException, IllegalAccessException {
		if (mapType.isAssignableFrom(HashMap.class)) {
			return row;
		}
		Map<String, Object> map = (Map<String, Object>) mapType.newInstance();
		map.putAll(row);
		return map;
	}

	private static Object getPrimitiveDefault(Class<?> type) {
		if (type == boolean.class)
			return Boolean.FALSE;
		if (type == char.class)
			return Character.valueOf('\0');
		if (type == byte.class)
			return Byte.valueOf((byte) 0);
		if (type == short.class)
			return Short.valueOf((short) 0);
		if (type == int.class)
			return Integer.valueOf(0);
		if (type == long.class)
			return Long.valueOf(0L);
		if (type == float.class)
			return Float.valueOf(0F);
		return Double.valueOf(0D);
	}
}
