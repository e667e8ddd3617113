/*
 * Collects column values for one table, then yields matching INSERT text and bind values. The
 * shared column order keeps each placeholder aligned with its value.
 */
package jdbc.sql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jdbc.MappingHelper;
import jdbc.SqlTypeValue;

/**
 * 构造INSERT语句：INSERT INTO t (a,b) VALUES (?,?)，值按列的设置顺序绑定。
 */
public class InsertBuilder {

	private final String table;
	private final Map<String, SqlTypeValue> columns;

	public InsertBuilder(String tableName) {
		this.table = tableName;
		// Columns keep the order they were first set in; getSQL and getValues walk the same order.
		this.columns = new LinkedHashMap<String, SqlTypeValue>();
	}

	/**
	 * Setting a column again replaces its earlier value.
	 */
	public InsertBuilder setColumnValue(String columnName, Object value) {
		// The SQL type is inferred from the value's Java class, without conversion.
		columns.put(columnName, MappingHelper.getSqlTypeValue(value));
		return this;
	}

	public InsertBuilder setColumnValue(String columnName, int sqlType, Object value) {
		// The value is converted for sqlType first, so an empty string becomes null.
		columns.put(columnName, MappingHelper.getSqlTypeValue(sqlType, value));
		return this;
	}

	/**
	 * Holds SqlTypeValue wrappers, not raw values, in the same order as the placeholders from
	 * getSQL.
	 */
	public List<Object> getValues() {
		List<Object> values = new ArrayList<Object>(columns.size());
		values.addAll(columns.values());
		return values;
	}

	public String getSQL() {
		StringBuilder sql = new StringBuilder(100);
		sql.append("INSERT INTO");
		sql.append(" ");
		sql.append(table);
		sql.append(" ");
		sql.append("(");
		StringBuilder marks = new StringBuilder();
		// With no columns set, this yields "INSERT INTO t () VALUES ()".
		for (Iterator<String> it = columns.keySet().iterator(); it.hasNext();) {
			sql.append(it.next());
			marks.append("?");
			if (it.hasNext()) {
				sql.append(",");
				marks.append(",");
			}
		}
		sql.append(")");
		sql.append(" ");
		sql.append("VALUES");
		sql.append(" ");
		sql.append("(");
		sql.append(marks);
		sql.append(")");
		return sql.toString();
	}

	@Override
	public String toString() {
		return getSQL();
	}

	/**
	 * Only the columns are dropped; the table name stays, so the builder can be refilled.
	 */
	public void clear() {
		columns.clear();
	}
}
