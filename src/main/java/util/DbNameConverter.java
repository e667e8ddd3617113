package util;

/**
 * 数据库名称与Java名称转换: USER_NAME &lt;-&gt; userName / UserName.
 */
public final class DbNameConverter {

	private DbNameConverter() {
	}

	/** Column name to property name: "USER_NAME" gives "userName". */
	public static String uncapcolNameToVarName(String colName) {
		if (colName == null)
			return null;
		StringBuilder sb = new StringBuilder(colName.length());
		boolean upper = false;
		for (int i = 0; i < colName.length(); i++) {
			char c = colName.charAt(i);
			if (c == '_') {
				upper = sb.length() > 0;
			} else {
				sb.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
				upper = false;
			}
		}
		return sb.toString();
	}

	/** Column name to capitalized name: "USER_NAME" gives "UserName". */
	public static String colNameToVarName(String colName) {
		String s = uncapcolNameToVarName(colName);
		if (s == null || s.length() == 0)
			return s;
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/** Table name to class name: "WS_USER" gives "WsUser". */
	public static String tblNameTovarame(String tableName) {
		return colNameToVarName(tableName);
	}

	/** Property name to column name: "userName" gives "USER_NAME". */
	public static String varNameToDbName(String varName) {
		if (varName == null)
			return null;
		StringBuilder sb = new StringBuilder(varName.length() + 8);
		for (int i = 0; i < varName.length(); i++) {
			char c = varName.charAt(i);
			if (Character.isUpperCase(c) && i > 0)
				sb.append('_');
			sb.append(Character.toUpperCase(c));
		}
		return sb.toString();
	}
}
