/*
 * Builds a parameterized UPDATE for one table. setColumnValue stores each value, converted by
 * MappingHelper.getSqlTypeValue, in a map sorted by column name. getSQL writes one "column = ?"
 * per entry followed by the inherited toString text, and getValues lists the stored values in that
 * same order followed by the inherited getWhereValues list, so the values line up with the
 * placeholders.
 */
package jdbc.sql;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import jdbc.MappingHelper;
import jdbc.SqlTypeValue;

public class UpdateBuilder extends WhereBuilder {
	
	private final String table;
	private final SortedMap<String, SqlTypeValue> columns;

	public UpdateBuilder(String tableName) {
		this.table = tableName;
		// The comparator gives plain string order, and setting the same column twice keeps only
		// the later value.
		this.columns = new TreeMap<String, SqlTypeValue>(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});
	}

	public UpdateBuilder setColumnValue(String columnName, Object value) {
		columns.put(columnName, MappingHelper.getSqlTypeValue(value));
		return this;
	}

	public UpdateBuilder setColumnValue(String columnName, int sqlType, Object value) {
		columns.put(columnName, MappingHelper.getSqlTypeValue(sqlType, value));
		return this;
	}

	/**
	 * With columns "b" and "a" set, getSQL writes "a = ?, b = ?", and this returns the stored
	 * SqlTypeValue for a, then the one for b, then the where values.
	 */
	public List<Object> getValues() {
		List<Object> values = new ArrayList<Object>();
		for (Iterator<String> it = columns.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			Object obj = columns.get(key);
			values.add(obj);
		}
		values.addAll(getWhereValues());
		return values;
	}

	public String getSQL() {
		StringBuilder sql = new StringBuilder(100);
		sql.append("UPDATE");
		sql.append(" ");
		sql.append(table);
		sql.append(" ");
		sql.append("SET");
		sql.append(" ");
		for (Iterator<String> it = columns.keySet().iterator(); it.hasNext();) {	
			String key = it.next();
			sql.append(key);
			sql.append(" = ");
			sql.append("?");
			if (it.hasNext()) {
				sql.append(",");
				sql.append(" ");
			}
		}
		sql.append(super.toString());
		return sql.toString();
	}

	@Override
	public String toString() {
		return getSQL();
	}

	@Override
	public void clear() {
		super.clear();
		columns.clear();
	}

}
