/*
 * Builds the WHERE part of a parameterized SQL statement from chained condition calls, keeping the
 * SQL text and its bind values in step. Each condition method wraps a column name, operator,
 * values and optional SQL function in a ColumnValue joined by AND, and appends it to one ordered
 * list. A null or blank value adds nothing, so callers can pass optional filters without checking
 * them. and() and or() move another builder's conditions into this one, marking parentheses on the
 * first and last, and then empty that builder. toString renders the list with "?" placeholders and
 * getWhereValues returns the values in the same order, with an optional free-form clause and its
 * values last.
 */
package jdbc.sql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jdbc.function.SQLFunction;

public class WhereBuilder {

	/**
	 * Conditions in the order they were added; toString and getWhereValues both walk it front to
	 * back, which keeps placeholders and values aligned.
	 */
	private final List<ColumnValue> wcv = new ArrayList<ColumnValue>();

	/**
	 * When set, every column name is written as " alias.name"; the free-form clause is never
	 * prefixed.
	 */
	protected String alias;

	/**
	 * Raw SQL added after the built conditions, or null when there is none; blank input is stored
	 * as null.
	 */
	private String freeFormWhereClause;
	/**
	 * Bind values for the free-form clause, appended after all condition values.
	 */
	private Object[] freeObjs;

	/**
	 * Equality compares only the rendered SQL text, which holds "?" rather than values, so
	 * builders with the same conditions but different values are equal.
	 */
	public boolean equals(Object object) {
		return object instanceof WhereBuilder
				&& this.toString().equals(object.toString());
	}

	/**
	 * Looks only at the built conditions, so a builder holding just a free-form clause reports
	 * false even though toString still writes a WHERE.
	 */
	public boolean hasWhereClause() {
		if (wcv.size() == 0)
			return false;
		else
			return true;
	}

	/**
	 * Consistent with equals because both use the rendered text.
	 */
	public int hashCode() {
		return this.toString().hashCode();
	}

	/**
	 * The view is read-only, but the ColumnValue objects in it are the live ones, and and() and
	 * or() change them in place.
	 */
	public List<ColumnValue> getColumnValues() {
		return Collections.unmodifiableList(wcv);
	}

	/**
	 * Values come out in placeholder order: one per ?, two for BETWEEN, one per element for IN and
	 * NOT IN, then the free-form values.
	 */
	public List<Object> getWhereValues() {
		List<Object> values = new ArrayList<Object>();
		Iterator<ColumnValue> it = wcv.iterator();
		while (it.hasNext()) {
			ColumnValue cv = it.next();
			Object[] objs = cv.getValues();
			// IS NULL and IS NOT NULL conditions carry a null array and write no placeholder, so
			// they add no value.
			if (objs == null)
				continue;
			int len = objs.length;
			for (int i = 0; i < len; i++) {
				values.add(objs[i]);
			}
		}
		if (freeObjs != null) {
			int len = freeObjs.length;
			for (int i = 0; i < len; i++) {
				values.add(freeObjs[i]);
			}
		}
		return values;
	}

	/**
	 * A null value, or a String that is empty after trimming, leaves the builder unchanged;
	 * otherwise the trimmed value is stored.
	 */
	public WhereBuilder eq(String fieldName, Object value) {
		if (value == null)
			return this;
		if (value instanceof String) {
			String vl = (String) value;
			vl = vl.trim();
			if (vl.length() == 0)
				return this;
			value = vl;
		}
		ColumnValue cv = new ColumnValue(fieldName, Operator.EQUAL,
				new Object[] { value });
		// Every single condition is joined by AND; only or() changes this, on the first condition
		// it moves.
		cv.setLogicOp(Operator.AND.toString());
		wcv.add(cv);
		return this;
	}

	/**
	 * Same filtering as eq, but toString wraps the placeholder in the function's name, e.g.
	 * func(?).
	 */
	public WhereBuilder eq(String fieldName, Object value, SQLFunction func) {
		if (value == null)
			return this;
		if (value instanceof String) {
			String vl = (String) value;
			vl = vl.trim();
			if (vl.length() == 0)
				return this;
			value = vl;

		}

		ColumnValue cv = new ColumnValue(fieldName, Operator.EQUAL,
				new Object[] { value });
		cv.setFunc(func);
		cv.setLogicOp(Operator.AND.toString());
		wcv.add(cv);
		return this;
	}

	/**
	 * Same null and blank filtering as eq, with the not-equal operator.
	 */
	public WhereBuilder neq(String fieldName, Object value) {
		if (value == null)
			return this;

		if (value instanceof String) {
			String vl = (String) value;
			vl = vl.trim();
			if (vl.length() == 0)
				return this;
			value = vl;
		}

		ColumnValue cv = new ColumnValue(fieldName, Operator.NOT_EQUAL,
				new Object[] { value });
		cv.setLogicOp(Operator.AND.toString());
		wcv.add(cv);
		return this;
	}

	public WhereBuilder neq(String fieldName, Object value, SQLFunction func) {
		if (value == null)
			return this;

		if (value instanceof String) {
			String vl = (String) value;
			vl = vl.trim();
			if (vl.length() == 0)
				return this;
			value = vl;
		}
		ColumnValue cv = new ColumnValue(fieldName, Operator.NOT_EQUAL,
				new Object[] { value });
		cv.setFunc(func);
		cv.setLogicOp(Operator.AND.toString());
		wcv.add(cv);
		return this;
	}

	/**
	 * A String value is trimmed and given a trailing %, so "ab " matches values starting with
	 * "ab"; non-String values are stored unchanged, without a %.
	 */
	public WhereBuilder like(String fieldName, Object value) {
		if (value == null)
			return this;

		if (value instanceof String) {
			String vl = (String) value;
			vl = vl.trim();
			if (vl.length() == 0)
				return this;
			value = vl + "%";
		}
		ColumnValue cv = new ColumnValue(fieldName, Operator.LIKE,
				new Object[] { value });
		cv.setLogicOp(Operator.AND.toString());
		wcv.add(cv);
		return this;
	}

	public WhereBuilder like(String fieldName, Object value, SQLFunction func) {
		if (value == null)
			return this;

		if (value instanceof String) {
			String vl = (String) value;
			vl = vl.trim();
			if (vl.length() == 0)
				return this;
			value = vl + "%";
		}
		ColumnValue cv = new ColumnValue(fieldName, Operator.LIKE,
				new Object[] { value });
		cv.setFunc(func);
		cv.setLogicOp(Operator.AND.toString());
		wcv.add(cv);
		return this;
	}

	/**
	 * gt, lt, le and ge follow the same pattern as eq: skip null or blank, trim Strings, append
	 * one AND condition.
	 */
	public WhereBuilder gt(String fieldName, Object value) {
		if (value == null)
			return this;

		if (value instanceof String) {
			String vl = (String) value;
			vl = vl.trim();
			if (vl.length() == 0)
				return this;
			value = vl;

		}

		ColumnValue cv = new ColumnValue(fieldName, Operator.GREATER_THAN,
				new Object[] { value });
		cv.setLogicOp(Operator.AND.toString());
		wcv.add(cv);
		return this;
	}

	public WhereBuilder gt(String fieldName, Object value, SQLFunction func) {
		if (value == null)
			return this;

		if (value instanceof String) {
			String vl = (String) value;
			vl = vl.trim();
			if (vl.length() == 0)
				return this;
			value = vl;

		}

		ColumnValue cv = new ColumnValue(fieldName, Operator.GREATER_THAN,
				new Object[] { value });

		cv.setLogicOp(Operator.AND.toString());
		cv.setFunc(func);
		wcv.add(cv);
		return this;
	}

	public WhereBuilder lt(String fieldName, Object value) {
		if (value == null)
			return this;

		if (value instanceof String) {
			String vl = (String) value;
			vl = vl.trim();
			if (vl.length() == 0)
				return this;
			value = vl;

		}
		ColumnValue cv = new ColumnValue(fieldName, Operator.LESS_THAN,
				new Object[] { value });
		cv.setLogicOp(Operator.AND.toString());
		wcv.add(cv);
		return this;
	}

	public WhereBuilder lt(String fieldName, Object value, SQLFunction func) {
		if (value == null)
			return this;

		if (value instanceof String) {
			String vl = (String) value;
			vl = vl.trim();
			if (vl.length() == 0)
				return this;
			value = vl;

		}
		ColumnValue cv = new ColumnValue(fieldName, Operator.LESS_THAN,
				new Object[] { value });
		cv.setLogicOp(Operator.AND.toString());
		cv.setFunc(func);
		wcv.add(cv);
		return this;
	}

	public WhereBuilder le(String fieldName, Object value) {
		if (value == null)
			return this;

		if (value instanceof String) {
			String vl = (String) value;
			vl = vl.trim();
			if (vl.length() == 0)
				return this;
			value = vl;

		}
		ColumnValue cv = new ColumnValue(fieldName, Operator.LESS_THAN_OR_EQUAL,
				new Object[] { value });
		cv.setLogicOp(Operator.AND.toString());
		wcv.add(cv);
		return this;
	}

	public WhereBuilder le(String fieldName, Object value, SQLFunction func) {
		if (value == null)
			return this;

		if (value instanceof String) {
			String vl = (String) value;
			vl = vl.trim();
			if (vl.length() == 0)
				return this;
			value = vl;

		}
		ColumnValue cv = new ColumnValue(fieldName, Operator.LESS_THAN_OR_EQUAL,
				new Object[] { value });
		cv.setFunc(func);
		cv.setLogicOp(Operator.AND.toString());
		wcv.add(cv);
		return this;
	}

	public WhereBuilder ge(String fieldName, Object value) {
		if (value == null)
			return this;

		if (value instanceof String) {
			String vl = (String) value;
			vl = vl.trim();
			if (vl.length() == 0)
				return this;
			value = vl;

		}
		ColumnValue cv = new ColumnValue(fieldName, Operator.GREATER_THAN_OR_EQUAL,
				new Object[] { value });
		cv.setLogicOp(Operator.AND.toString());
		wcv.add(cv);
		return this;
	}

	public WhereBuilder ge(String fieldName, Object value, SQLFunction func) {
		if (value == null)
			return this;

		if (value instanceof String) {
			String vl = (String) value;
			vl = vl.trim();
			if (vl.length() == 0)
				return this;
			value = vl;

		}
		ColumnValue cv = new ColumnValue(fieldName, Operator.GREATER_THAN_OR_EQUAL,
				new Object[] { value });
		cv.setFunc(func);
		cv.setLogicOp(Operator.AND.toString());
		wcv.add(cv);
		return this;
	}

	/**
	 * Adds nothing unless both bounds are non-null; the condition stores two values, written as "?
	 * AND ?".
	 */
	public WhereBuilder between(String fieldName, Object lo, Object hi) {
		if (lo == null || hi == null)
			return this;

		if (lo instanceof String) {
			String vl = (String) lo;
			vl = vl.trim();
			if (vl.length() == 0)
				return this;
			lo = vl;

			// When lo is a String, hi is cast to String too, so both bounds must then be Strings;
			// a blank hi also drops the condition.
			vl = (String) hi;
			vl = vl.trim();
			if (vl.length() == 0)
				return this;
			hi = vl;

		}
		ColumnValue cv = new ColumnValue(fieldName, Operator.BETWEEN,
				new Object[] { lo, hi });
		cv.setLogicOp(Operator.AND.toString());
		wcv.add(cv);
		return this;
	}

	public WhereBuilder between(String fieldName, Object lo, Object hi,
			SQLFunction func) {
		if (lo == null || hi == null)
			return this;
		if (lo instanceof String) {
			String vl = (String) lo;
			vl = vl.trim();
			if (vl.length() == 0)
				return this;
			lo = vl;

			vl = (String) hi;
			vl = vl.trim();
			if (vl.length() == 0)
				return this;
			hi = vl;

		}
		ColumnValue cv = new ColumnValue(fieldName, Operator.BETWEEN,
				new Object[] { lo, hi });
		cv.setFunc(func);
		cv.setLogicOp(Operator.AND.toString());
		wcv.add(cv);
		return this;
	}

	/**
	 * A null or empty array adds nothing; otherwise toString writes one ? per element, e.g. three
	 * values give (?,?,?).
	 */
	public WhereBuilder in(String fieldName, Object[] values) {
		if (values == null || values.length == 0)
			return this;

		ColumnValue cv = new ColumnValue(fieldName, Operator.IN, values);
		cv.setLogicOp(Operator.AND.toString());
		wcv.add(cv);
		return this;
	}

	public WhereBuilder notin(String fieldName, Object[] values) {
		if (values == null || values.length == 0)
			return this;

		ColumnValue cv = new ColumnValue(fieldName, Operator.NOT_IN, values);
		cv.setLogicOp(Operator.AND.toString());
		wcv.add(cv);
		return this;
	}

	/**
	 * Stores no values, so neither a placeholder nor a bind value is produced.
	 */
	public WhereBuilder isNull(String fieldName) {
		ColumnValue cv = new ColumnValue(fieldName, Operator.IS_NULL, null);
		cv.setLogicOp(Operator.AND.toString());
		wcv.add(cv);
		return this;
	}

	public WhereBuilder isNotNull(String fieldName) {
		ColumnValue cv = new ColumnValue(fieldName, Operator.IS_NOT_NULL, null);
		cv.setLogicOp(Operator.AND.toString());
		wcv.add(cv);
		return this;
	}

	/**
	 * Moves every condition of wb into this builder behind an AND; parentheses are added only when
	 * wb contains an OR, because a chain of plain ANDs reads the same without them.
	 */
	public WhereBuilder and(WhereBuilder wb) {
		if (wb == null)
			return this;
		List<ColumnValue> cvs = wb.getColumnValues();
		int size = cvs.size();
		if (size == 0)
			return this;

		Iterator<ColumnValue> it = cvs.iterator();
		// Scans for an OR condition first, because the grouping decision must be made before the
		// first condition is changed.
		boolean hasOrOperator = false;
		while (it.hasNext()) {
			ColumnValue cv = it.next();
			if (Operator.OR.toString().equals(cv.getLogicOp())) {
				hasOrOperator = true;
				break;
			}
		}

		// Example: wb holding A, B or-joined with C gives A with logic AND and "(", C with ")",
		// rendered as AND (A ... C).
		for (int i = 0; i < size; i++) {
			ColumnValue cv = cvs.get(i);
			if (i == 0) {
				cv.setLogicOp(Operator.AND.toString());
				// a single condition cannot carry both the opening and closing parenthesis
				if (hasOrOperator && size > 1)
					cv.setGroupSymbol(addGroupSymbol(cv.getGroupSymbol(), "("));
			} else if (i == size - 1) {
				if (hasOrOperator)
					cv.setGroupSymbol(addGroupSymbol(cv.getGroupSymbol(), ")"));
			}
			wcv.add(cv);
		}
		// Must come after the loop: cvs is a view of wb's own list, so clearing earlier would
		// leave nothing to copy.
		wb.clear();
		return this;
	}

	/**
	 * Moves every condition of wb into this builder as one group: the first is joined by OR and,
	 * when there are at least two, the first opens and the last closes a parenthesis.
	 */
	public WhereBuilder or(WhereBuilder wb) {
		if (wb == null)
			return this;
		List<ColumnValue> cvs = wb.getColumnValues();
		int size = cvs.size();
		if (size == 0)
			return this;
		for (int i = 0; i < size; i++) {
			ColumnValue cv = cvs.get(i);

			if (i == 0) {
				cv.setLogicOp(Operator.OR.toString());
				// a single condition cannot carry both the opening and closing parenthesis
				if (size > 1)
					cv.setGroupSymbol(addGroupSymbol(cv.getGroupSymbol(), "("));
			} else if (i == size - 1) {
				cv.setGroupSymbol(addGroupSymbol(cv.getGroupSymbol(), ")"));
			}
			wcv.add(cv);
		}
		wb.clear();
		return this;
	}

	/**
	 * Replaces any earlier free-form clause and drops its values, since a clause set this way
	 * takes no parameters.
	 */
	public void setFreeFormWhereClause(String whereClause) {
		if (whereClause != null && whereClause.trim().length() == 0)
			whereClause = null; // No point in adding "whereClause" keyword with
								// an empty clause.
		this.freeFormWhereClause = whereClause;
		this.freeObjs = null;
	}

	/**
	 * The values are bound in order to the ? marks in the clause; a blank clause discards both.
	 */
	public void setFreeFormWhereClause(String whereClause, Object[] values) {
		if (whereClause != null && whereClause.trim().length() == 0) {
			whereClause = null; // No point in adding "whereClause" keyword with
								// an empty clause.
			values = null;
		}

		this.freeFormWhereClause = whereClause;
		this.freeObjs = values;
	}

	/**
	 * Used by and() and or() so a merged builder does not keep sharing the moved conditions.
	 */
	protected void clear() {
		wcv.clear();
	}

	/**
	 * Appends to an existing symbol, so a condition can carry more than one parenthesis, e.g. "("
	 * plus "(" gives "((".
	 */
	private static String addGroupSymbol(String gs, String symbol) {
		return gs == null ? symbol : gs + symbol;
	}

	/**
	 * Renders " WHERE " followed by each condition as [logic op][opening group]alias.name op
	 * placeholder[closing group], then the free-form clause.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);

		// With nothing to render the result is empty, so callers can append it to a statement
		// unconditionally.
		if (wcv.isEmpty() && freeFormWhereClause == null)
			return "";

		sb.append(" ");
		sb.append("WHERE");

		sb.append(" ");
		if (!wcv.isEmpty()) {

			Iterator<ColumnValue> it = wcv.iterator();
			ColumnValue cv = null;
			int index = 0;
			while (it.hasNext()) {
				cv = it.next();
				String fname = cv.getName();
				String gs = cv.getGroupSymbol();
				String lo = cv.getLogicOp();
				String op = cv.getOperator();
				SQLFunction func = cv.getFunc();
				// The first condition's logic op is skipped so the clause never starts with AND or
				// OR.
				if (index > 0)
					sb.append(lo);

				// Opening symbols are written before the column and closing ones after its
				// placeholder, chosen by the symbol's first character.
				if (gs != null && gs.startsWith("("))
					sb.append(gs);

				if (alias != null) {
					sb.append(" ");
					sb.append(alias);
					sb.append(".");
				}
				sb.append(fname);
				sb.append(op);

				// With a function, each placeholder is wrapped in the function; BETWEEN writes two,
				// matching the values added by getWhereValues.
				if (func != null) {
					sb.append(func.getFuncName());
					sb.append("(");
					sb.append("?");
					sb.append(")");
					if (Operator.BETWEEN.toString().equals(op)) {
						sb.append(" AND ");
						sb.append(func.getFuncName());
						sb.append("(?)");
					}

				} else {
					// These operators are complete on their own and take no placeholder.
					if (Operator.IS_NULL.toString().equals(op)
							|| Operator.IS_NOT_NULL.toString().equals(op))
						;
					else if (Operator.BETWEEN.toString().equals(op)) {
						sb.append("?");
						sb.append(" AND ");
						sb.append("?");
					} else if (Operator.IN.toString().equals(op)
							|| Operator.NOT_IN.toString().equals(op)) {
						// Placeholder count equals the array length, matching what getWhereValues
						// adds for this condition.
						Object[] objs = cv.getValues();
						int len = objs.length;
						sb.append("(");
						for (int i = 0; i < len; i++) {
							if (i > 0)
								sb.append(",");
							sb.append("?");
						}
						sb.append(")");
					} else {
						sb.append("?");
					}
				}
				if (gs != null && gs.startsWith(")"))
					sb.append(gs);
				index++;
			}
		}

		// With built conditions the free-form SQL is parenthesized and ANDed on; alone it follows
		// WHERE as written.
		if (!wcv.isEmpty() && freeFormWhereClause != null)
			sb.append(" AND (").append(freeFormWhereClause).append(")");
		else if (freeFormWhereClause != null)
			sb.append(freeFormWhereClause);

		return sb.toString();
	}
}
