package tools;

import java.sql.Types;

/**
 * Maps java.sql.Types codes to Java type names for the code generators, and splits qualified
 * type names.
 */
public class Sql2Java {

	private Sql2Java() {
	}

	/**
	 * The Java type for a column: a primitive name ("int", "long", ...), "byte[]", or a fully
	 * qualified class name ("java.lang.String", "java.math.BigDecimal", "java.util.Date").
	 * NUMERIC/DECIMAL without fraction digits is sized by precision as in AbstractDAO: under 5
	 * gives short, under 10 int, under 19 long, otherwise BigDecimal; with fraction digits, or
	 * with no precision given (size 0), BigDecimal.
	 */
	public static String getPreferredJavaType(int sqlType, int size, int scale) {
		switch (sqlType) {
		case Types.BIT:
		case Types.BOOLEAN:
			return "boolean";
		case Types.TINYINT:
		case Types.SMALLINT:
			return "short";
		case Types.INTEGER:
			return "int";
		case Types.BIGINT:
			return "long";
		case Types.REAL:
			return "float";
		case Types.FLOAT:
		case Types.DOUBLE:
			return "double";
		case Types.NUMERIC:
		case Types.DECIMAL:
			if (scale == 0 && size > 0) {
				if (size < 5)
					return "short";
				if (size < 10)
					return "int";
				if (size < 19)
					return "long";
			}
			return "java.math.BigDecimal";
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return "java.lang.String";
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			return "java.util.Date";
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return "byte[]";
		default:
			return "java.lang.Object";
		}
	}

	/**
	 * As {@link #getPreferredJavaType(int, int, int)}, with primitives replaced by their
	 * java.lang wrapper class names, e.g. "int" gives "java.lang.Integer". "byte[]" gives its
	 * element type "byte", which JavaGenerator, like the other primitive names, does not import.
	 */
	public static String getPreferredJavaTypeNoPrimitives(int sqlType, int size, int scale) {
		String type = getPreferredJavaType(sqlType, size, scale);
		if ("boolean".equals(type))
			return "java.lang.Boolean";
		if ("short".equals(type))
			return "java.lang.Short";
		if ("int".equals(type))
			return "java.lang.Integer";
		if ("long".equals(type))
			return "java.lang.Long";
		if ("float".equals(type))
			return "java.lang.Float";
		if ("double".equals(type))
			return "java.lang.Double";
		if ("byte[]".equals(type))
			return "byte";
		return type;
	}

	/**
	 * The part after the last dot: "java.math.BigDecimal" gives "BigDecimal". A name without a
	 * dot is returned whole.
	 */
	public static String trimAfterLastDot(String s) {
		return s.substring(s.lastIndexOf('.') + 1);
	}

	/**
	 * The part before the last dot: "java.math.BigDecimal" gives "java.math". A name without a
	 * dot is returned whole.
	 */
	public static String trimBeforeLastDot(String s) {
		int index = s.lastIndexOf('.');
		if (index == -1)
			return s;
		return s.substring(0, index);
	}

}
