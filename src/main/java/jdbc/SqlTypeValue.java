/*
 * Pairs a value with the java.sql.Types code it should be bound as, so StatementUtils sets the
 * parameter with that type instead of guessing it from the Java class. Both parts stay mutable
 * through setters, and toString renders them for debugging.
 */
package jdbc;

import java.sql.Types;

/**
 * 用于设置SQL参数值，保存参数的SQL数据类型和值。
 */
public class SqlTypeValue {

	/**
	 * 未指定类型。
	 */
	public static final int TYPE_UNKNOWN = -2147483648;

	/**
	 * Any int is accepted, including TYPE_UNKNOWN; StatementUtils uses it to choose how the value
	 * is bound.
	 */
	private int sqlType;
	private Object value;

	/**
	 * 构造函数。
	 * 
	 * @param sqlType
	 *            SQL数据类型
	 * @param value
	 *            SQL参数值
	 */
	public SqlTypeValue(int sqlType, Object value) {
		this.sqlType = sqlType;
		this.value = value;
	}

	/**
	 * 获取SQL数据类型
	 * 
	 * @return SQL数据类型
	 */
	public int getSqlType() {
		return sqlType;
	}

	/**
	 * 设置数据类型
	 * 
	 * @param sqlType
	 *            数据类型
	 */
	public void setSqlType(int sqlType) {
		this.sqlType = sqlType;
	}

	/**
	 * 获取SQL参数值
	 * 
	 * @return SQL参数值
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * 设置SQL参数值
	 * 
	 * @param value
	 */
	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Maps the type code to its constant name for toString. Any code not listed, such as
	 * TYPE_UNKNOWN or Types.ARRAY, also yields "NULL", so the output cannot tell it apart from
	 * Types.NULL.
	 */
	private String getTypeName() {
		String typeName = null;
		switch (sqlType) {
		case Types.BIT:
			typeName = "BIT";
			break;
		case Types.TINYINT:
			typeName = "TINYINT";
			break;
		case Types.SMALLINT:
			typeName = "SMALLINT";
			break;
		case Types.INTEGER:
			typeName = "INTEGER";
			break;
		case Types.BIGINT:
			typeName = "BIGINT";
			break;
		case Types.FLOAT:
			typeName = "FLOAT";
			break;
		case Types.REAL:
			typeName = "REAL";
			break;
		case Types.DOUBLE:
			typeName = "DOUBLE";
			break;
		case Types.NUMERIC:
			typeName = "NUMERIC";
			break;
		case Types.DECIMAL:
			typeName = "DECIMAL";
			break;
		case Types.CHAR:
			typeName = "CHAR";
			break;
		case Types.VARCHAR:
			typeName = "VARCHAR";
			break;
		case Types.LONGVARCHAR:
			typeName = "LONGVARCHAR";
			break;
		case Types.DATE:
			typeName = "DATE";
			break;
		case Types.TIME:
			typeName = "TIME";
			break;
		case Types.TIMESTAMP:
			typeName = "TIMESTAMP";
			break;
		case Types.BINARY:
			typeName = "BINARY";
			break;
		case Types.VARBINARY:
			typeName = "VARBINARY";
			break;
		case Types.LONGVARBINARY:
			typeName = "LONGVARBINARY";
			break;
		case Types.NULL:
			typeName = "NULL";
			break;
		case Types.BOOLEAN:
			typeName = "BOOLEAN";
			break;
		case Types.NVARCHAR:
			typeName = "NVARCHAR";
			break;
		case Types.BLOB:
			typeName = "BLOB";
			break;
		case Types.CLOB:
			typeName = "CLOB";
			break;
		default:
			break;
		}

		if (typeName == null) {
			typeName = "NULL";
		}

		return typeName;
	}

	/**
	 * 重载Object类里的toString()方法，方便Java对象信息的调试。
	 */
	@Override
	public String toString() {
		// For example, Types.INTEGER with value 5 prints
		// {sqlType:INTEGER,value:5,javatype:java.lang.Integer}; a null value prints null in both
		// value slots.
		StringBuilder buf = new StringBuilder(100);
		buf.append("{sqlType:");
		buf.append(getTypeName());
		buf.append(",value:");
		buf.append(value == null ? "null" : value);
		buf.append(",javatype:");
		buf.append(value == null ? "null" : value.getClass().getName());
		buf.append("}");
		return buf.toString();
	}
}
