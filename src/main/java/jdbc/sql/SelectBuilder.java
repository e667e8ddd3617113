/*
 * Builds SELECT text for one table, optionally under an alias, from selected columns and from
 * GROUP BY, HAVING and ORDER BY entries gathered by chained add calls, with the inherited toString
 * text placed right after the FROM part. getSQL renders the full query, and getCountSQL renders a
 * COUNT(*) query over the same filter. Both throw when HAVING entries exist without a GROUP BY
 * list. The three clause lists start null and are created on first use, so a null list means the
 * clause is left out; clear sets them back to null and empties the column set.
 */
package jdbc.sql;

import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SelectBuilder extends WhereBuilder {
	
	private final String table;
	/**
	 * The TreeSet keeps columns in string order and drops duplicates, so adding "name" then "id"
	 * renders "id, name" whatever the call order.
	 */
	private final Set<String> columns;
	private List<String> groupBy;
	private List<String> having;
	private List<String> orderBy;
	
	public SelectBuilder(String table) {
		this.table = table;
		this.columns = new TreeSet<>();
	}
	
	public SelectBuilder(String table, String alias) {
		this.table = table;
		this.alias = alias;
		this.columns = new TreeSet<>();
	}

	public int getColumnCount() {
		return this.columns.size();
	}

	public Set<String> getColumns() {
		return Collections.unmodifiableSet(this.columns);
	}

	public SelectBuilder addColumnName(String column) {
		this.columns.add(column);
		return this;
	}
	
	public SelectBuilder addColumnNameAlias(String name, String alias) {
		this.addColumnName(name + " as " + alias);
		return this;
	}
	
	/**
	 * With aggregateFunc "SUM", name "price" and alias "total", the stored column is "SUM(price)
	 * as total"; a null alias stores just "SUM(price)".
	 */
	public SelectBuilder addColumnNameAlias(String name, String aggregateFunc, String alias) {
		StringBuilder sb = new StringBuilder();
		sb.append(aggregateFunc);
		sb.append("(");
		sb.append(name);
		sb.append(")");
		if (alias != null) {
			sb.append(" as ");
			sb.append(alias);
		}
		this.addColumnName(sb.toString());
		return this;
	}

	/**
	 * The name must equal a selected column string or the name of an aliased column; an aliased
	 * column is grouped by the part before " as ". Any other name throws.
	 */
	public SelectBuilder addGroupBy(String name) {
		if (groupBy == null) {
			groupBy = new ArrayList<String>();
		}
		if ((!columns.isEmpty()) && isSelectedColumn(name)) {
			int as = name.indexOf(" as ");
			groupBy.add(as < 0 ? name : name.substring(0, as));
		} else {
			throw new RuntimeException(String.format("%s is not in the selected columns list", name));
		}
		return this;
	}

	/**
	 * Matches either an exact stored column or the part of an aliased column before " as ", so for
	 * the stored "SUM(price) as total" the name "SUM(price)" matches but "price" does not.
	 */
	private boolean isSelectedColumn(String name) {
		for (String column : columns) {
			if (column.equals(name) || column.startsWith(name + " as ")) {
				return true;
			}
		}
		return false;
	}

	public SelectBuilder addHaving(String name, Operator operator, String value) {
		if (having == null) {
			having = new ArrayList<String>();
		}
		// the value is embedded in a quoted SQL literal, so single quotes are doubled
		String escaped = value == null ? null : value.replace("'", "''");
		having.add(String.format("%s%s'%s'", name, operator, escaped));
		return this;
	}

	/**
	 * The number is written unquoted through its toString, with no spaces around the operator's
	 * text; if that text were ">", name "cnt" and value 5 would give "cnt>5". A null value renders
	 * as null.
	 */
	public SelectBuilder addHaving(String name, Operator operator, Number value) {
		if (having == null) {
			having = new ArrayList<String>();
		}
		having.add(String.format("%s%s%s", name, operator, value));
		return this;
	}

	/**
	 * java.sql.Date prints as yyyy-mm-dd, so the value lands as a quoted date literal; the Time
	 * overload below quotes hh:mm:ss the same way.
	 */
	public SelectBuilder addHaving(String name, Operator operator, Date value) {
		if (having == null) {
			having = new ArrayList<String>();
		}
		having.add(String.format("%s%s'%s'", name, operator, value));
		return this;
	}

	public SelectBuilder addHaving(String name, Operator operator, Time value) {
		if (having == null) {
			having = new ArrayList<String>();
		}
		having.add(String.format("%s%s'%s'", name, operator, value));
		return this;
	}
	
	/**
	 * Entries keep call order, and the column text is used as given, followed by " ASC".
	 */
	public SelectBuilder addOrderByAscending(String column) {
		if (orderBy == null) {
			orderBy = new ArrayList<String>();
		}
		orderBy.add(column + " " + "ASC");
		return this;
	}
	
	public SelectBuilder addOrderByDescending(String column) {
		if (orderBy == null) {
			orderBy = new ArrayList<String>();
		}
		orderBy.add(column + " " + "DESC");
		return this;
	}

	/**
	 * Counts rows under the same filter, grouping and HAVING as getSQL; selected columns and ORDER
	 * BY are left out. With GROUP BY the groups are counted, in one row.
	 */
	public String getCountSQL() {
		StringBuilder sb = new StringBuilder(200);
		sb.append("SELECT");
		sb.append(" ");
		sb.append("COUNT");
		sb.append("(");
		sb.append("*");
		sb.append(")");
		sb.append(" ");
		sb.append("FROM");
		sb.append(" ");
		sb.append(table);
		if (alias != null) {
			sb.append(" ");
			sb.append(alias);
		}
		
		// The inherited text is appended with no separating space.
		sb.append(super.toString());
		
		// When an alias is set, each GROUP BY and HAVING entry gets a " alias." prefix, so alias
		// "t" and group "dept" give " GROUP BY  t.dept".
		if (groupBy != null) {
			sb.append(" GROUP BY ");
			for (Iterator<String> si = groupBy.iterator(); si.hasNext();) {
				if (alias != null) {
					sb.append(" ");
					sb.append(alias);
					sb.append(".");
				}
				sb.append(si.next());
				if (si.hasNext()) {
					sb.append(", ");
				}
			}
		}
		
		// This check runs after GROUP BY has been appended, so a HAVING list without GROUP BY
		// throws instead of returning text; getSQL does the same.
		if (groupBy == null && having != null) {
			throw new RuntimeException("Can not have a 'HAVING' clause without a 'GROUP BY' clause!");
		}

		if (having != null) {
			sb.append(" HAVING ");
			for (Iterator<String> si = having.iterator(); si.hasNext();) {
				if (alias != null) {
					sb.append(" ");
					sb.append(alias);
					sb.append(".");
				}
				sb.append(si.next());
				if (si.hasNext()) {
					sb.append(" AND ");
				}
			}
		}
		
		// Without GROUP BY, the single count row is the answer. With it, the inner query yields
		// one row per group, so wrapping it as derived table C and counting again returns the
		// number of groups.
		return groupBy == null ? sb.toString() : "SELECT COUNT(*) FROM (" + sb + ") C";
	}

	public String getSQL() {
		StringBuilder sb = new StringBuilder(200);
		sb.append("SELECT");
		sb.append(" ");

		// No selected columns means every column: "*", or with alias "t", "t.*".
		if (this.columns.isEmpty()) {
			if (alias != null) {
				sb.append(alias);
				sb.append(".");
			}
			sb.append("*");
			sb.append(" ");
		} else {
			sb.append(" ");
			for (Iterator<String> sli = columns.iterator(); sli.hasNext();) {
				String column = sli.next();
				// open is just past the first '(' or 0 when there is none, so the alias prefix
				// goes before a plain column ("id" becomes " t.id") but inside an aggregate
				// ("SUM(price) as total" becomes "SUM( t.price) as total").
				int open = column.indexOf('(') + 1;
				sb.append(column, 0, open);
				if (alias != null) {
					sb.append(" ");
					sb.append(alias);
					sb.append(".");
				}
				sb.append(column.substring(open));
				// Commas go only between columns, while a space follows every column, which keeps
				// "FROM" separated.
				if (sli.hasNext()) {
					sb.append(",");
				}
				sb.append(" ");
			}
		}

		sb.append("FROM");
		sb.append(" ");
		sb.append(table);
		if (alias != null) {
			sb.append(" ");
			sb.append(alias);
		}
		
		sb.append(super.toString());
		
		if (groupBy != null) {
			sb.append(" GROUP BY ");
			for (Iterator<String> si = groupBy.iterator(); si.hasNext();) {
				if (alias != null) {
					sb.append(" ");
					sb.append(alias);
					sb.append(".");
				}
				sb.append(si.next());
				if (si.hasNext()) {
					sb.append(", ");
				}
			}
		}
		
		if (groupBy == null && having != null) {
			throw new RuntimeException("Can not have a 'HAVING' clause without a 'GROUP BY' clause!");
		}

		if (having != null) {
			sb.append(" HAVING ");
			for (Iterator<String> si = having.iterator(); si.hasNext();) {
				if (alias != null) {
					sb.append(" ");
					sb.append(alias);
					sb.append(".");
				}
				sb.append(si.next());
				if (si.hasNext()) {
					sb.append(" AND ");
				}
			}
		}
		
		// ORDER BY is only rendered here, not in getCountSQL, since ordering does not change a
		// count.
		if (orderBy != null) {
			sb.append(" ORDER BY ");
			for (Iterator<String> si = orderBy.iterator(); si.hasNext();) {
				if (alias != null) {
					sb.append(" ");
					sb.append(alias);
					sb.append(".");
				}
				sb.append(si.next());
				if (si.hasNext()) {
					sb.append(", ");
				}
			}
		}
		
		return sb.toString();
	}
	
	@Override
	public void clear() {
		super.clear();
		this.columns.clear();
		// Setting the lists back to null, not just emptying them, is what makes getSQL omit those
		// clauses again, because it tests for null rather than emptiness.
		if (groupBy != null) {
			this.groupBy.clear();
			this.groupBy = null;
		}
		if (having != null) {
			this.having.clear();
			this.having = null;
		}
		if (orderBy != null) {
			this.orderBy.clear();
			this.orderBy = null;
		}
	}

	@Override
	public int hashCode() {
		// The hash follows the current SQL text, so it changes whenever the builder changes, and
		// it throws in the HAVING-without-GROUP-BY case.
		return this.toString().hashCode();
	}

	@Override
	public String toString() {
		return this.getSQL();
	}

}
