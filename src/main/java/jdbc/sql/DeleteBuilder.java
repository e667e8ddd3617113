/*
 * Builds a DELETE statement for one table as "DELETE FROM <table> " followed by the inherited
 * toString text, and getValues returns the inherited getWhereValues list for binding.
 */
package jdbc.sql;

import java.util.List;

public class DeleteBuilder extends WhereBuilder {
	
	private final String table;
	
	public DeleteBuilder(String table) {
		this.table = table;
	}
	
	public String getSQL() {
		StringBuilder sql = new StringBuilder(100);
		sql.append("DELETE");
		sql.append(" ");
		sql.append("FROM");
		sql.append(" ");
		sql.append(table);
		sql.append(" ");
		sql.append(super.toString());
		return sql.toString();
	}

	@Override
	public String toString() {
		return getSQL();
	}
	
	public List<Object> getValues() {
		return getWhereValues();
	}

	@Override
	public void clear() {
		super.clear();
	}

}
