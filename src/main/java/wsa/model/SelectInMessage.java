/*
 * Holds the parsed parameters of a select request and turns them into SQL text plus an ordered
 * list of bind values. toSql builds the statement from either a table name or a base SQL. It then
 * adds filterSql, then one predicate per plain WhereClause, then exists subqueries for clauses
 * whose field matches a decode entry, then a group by over the dimensions, and returns the ORDER
 * BY text separately. getValues must list clause values in that same order, plain clauses first
 * and decode clauses last, so that each value lines up with its question mark. clear empties and
 * nulls the request collections once the message is done.
 */
package wsa.model;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jdbc.SqlTypeValue;

import util.LabelValue;
import util.StringUtils;

/**
 * The class to contain the incoming request information for select operation.
 *
 */
public class SelectInMessage extends InMessage {
	/**
	 * Free-form request attributes, created on first addAttribute; a "summary" key with value "1"
	 * also sets the summary flag.
	 */
	private Map<String, String> attributes;
	private List<SqlTypeValue> musts;
	private List<String> placeholders;// for 'query' sql
	/**
	 * Where conditions in request order; toSql and getValues both walk this list and must agree on
	 * which entries are decode clauses.
	 */
	private List<WhereClause> querys;
	/**
	 * Each entry's label is a column, and its value "true" selects DESC; any other value,
	 * including null, gives ASC.
	 */
	private List<LabelValue> orders;
	private List<String> dimensions; // select and group by fields
	/**
	 * Label is the column and value the aggregate function, written as value(label) as label, e.g.
	 * sum(amt) as amt.
	 */
	private List<LabelValue> kpis; // aggregated fields
	/**
	 * Keyed by the column used in the exists subquery; each value's label is the collection type
	 * and its value is the request field name it matches (see getDecodeInfo).
	 */
	private Map<String, LabelValue> decodes;
	/**
	 * Set only by addAttribute and never reset there; isSummary reports it only while kpis is
	 * non-empty.
	 */
	private boolean summary;
	/**
	 * Extra condition text added to the where clause ahead of the request's own clauses.
	 */
	private String filterSql;
	private List<SqlTypeValue> filterValues;

	public Map<String, LabelValue> getDecodes() {
		return decodes;
	}

	public void setDecodes(Map<String, LabelValue> decodes) {
		this.decodes = decodes;
	}
	
	public List<SqlTypeValue> getFilterValues() {
		return filterValues;
	}

	/**
	 * The list is created on first use, so getFilterValues returns null until a value is added.
	 */
	public void addFilterValue(SqlTypeValue filterValue) {
		if(filterValues==null) {
			filterValues = new ArrayList<SqlTypeValue>();
		}
		this.filterValues.add(filterValue);
	}
	
	public List<SqlTypeValue> getMusts() {
		return musts;
	}

	public void setMusts(List<SqlTypeValue> musts) {
		this.musts = musts;
	}

	public List<String> getPlaceholders() {
		return placeholders;
	}

	public void setPlaceholders(List<String> placeholders) {
		this.placeholders = placeholders;
	}

	public List<LabelValue> getOrders() {
		return orders;
	}

	public void setOrders(List<LabelValue> orders) {
		this.orders = orders;
	}

	/**
	 * Replaces an empty list in the field with null, so callers and toSql only need a null test.
	 */
	public List<String> getDimensions() {
		if (dimensions != null && dimensions.size() == 0)
			dimensions = null;

		return dimensions;
	}

	public void setDimensions(List<String> dimensions) {
		this.dimensions = dimensions;
	}

	/**
	 * Same normalisation as getDimensions: an empty KPI list becomes null in the field itself.
	 */
	public List<LabelValue> getKpis() {
		if (kpis != null && kpis.size() == 0)
			kpis = null;

		return kpis;
	}

	public void setKpis(List<LabelValue> kpis) {
		this.kpis = kpis;
	}

	public SelectInMessage(String namespace, String operation) {
		super(namespace, operation);
	}

	/**
	 * Returns null both when no attribute was ever added and when the key is absent.
	 */
	public String getAttribute(String key) {
		if (this.attributes == null)
			return null;

		return this.attributes.get(key);
	}

	public void addAttribute(String key, String value) {
		if (this.attributes == null)
			this.attributes = new HashMap<String, String>();

		// The key is matched ignoring case, but only the exact value "1" turns summary on.
		if ("summary".equalsIgnoreCase(key) && "1".equals(value)) {
			summary = true;
		}

		this.attributes.put(key, value);
	}

	/**
	 * Returns bind values in the order toSql writes question marks, or null when there are no
	 * clauses. Plain clause values go first in list order, and decode clause values are held back
	 * and appended last, because toSql writes the exists subqueries after all plain predicates.
	 * E.g. A(plain,[1]), B(decode,[x]), C(plain,[2,3]) gives [1,2,3,x].
	 */
	public List<SqlTypeValue> getValues() {
		if (querys == null || querys.size() == 0)
			return null;

		List<SqlTypeValue> values = new ArrayList<SqlTypeValue>();
		List<SqlTypeValue> decodevalues = null;
		for (Iterator<WhereClause> it = querys.iterator(); it.hasNext();) {
			WhereClause wc = it.next();
			List<SqlTypeValue> vls = wc.getValues();
			//确认是否是自定义编码也就是数据字典的查询	
			if (decodes != null) {
				if (decodevalues == null) {
					decodevalues = new ArrayList<SqlTypeValue>();
				}
				LabelValue lv = getDecodeInfo(decodes,wc.getFieldName());
				//判断是否是自定义编码
				if(lv != null) {
					if (vls != null) {
						//把参数值放在最后，与sql中最后拼接的自定义编码条件对应
						decodevalues.addAll(vls);
					}
					continue;
				}
			}
			if (vls != null)
				values.addAll(vls);
		}
		//把自定义编码的查询的参数也放进入
		if(decodevalues != null) {
			values.addAll(decodevalues);
		}
		
		return values;
	}

	public List<WhereClause> getQuerys() {
		return querys;
	}

	public void setQuerys(List<WhereClause> querys) {
		this.querys = querys;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.namespace);
		sb.append(":");
		sb.append(this.operation);

		return sb.toString();
	}

	/**
	 * Same as toSql(StringBuilder) without echoing the statement text.
	 */
	public LabelValue toSql() {
		return toSql(null);
	}

	/**
	 * Returns the statement without ordering as the label, and the ORDER BY text as the value; the
	 * value stays null when there are no orders. A non-null sb receives only the label part.
	 */
	public LabelValue toSql(StringBuilder sb) {
		LabelValue sqllv = new LabelValue();
		StringBuilder sqlStr = new StringBuilder(200);
		// hasWhere records that a where keyword is already written, so later conditions join with
		// and; hasAlias records that the base SQL was wrapped as subquery t, so decode columns get
		// a t. prefix.
		boolean hasWhere = false;
		boolean hasAlias = false;
		String sql = getSql();
		String tableName = getTableName();

		// Fills {0}, {1} and so on in the base SQL from placeholders; MessageFormat treats single
		// quotes as escapes, so a literal quote in that SQL must be doubled.
		if (sql != null && placeholders != null) {
			sql = MessageFormat.format(sql, placeholders.toArray());
		}

		// With a table name, selects either the dimension and KPI columns or all columns straight
		// from the table.
		if (tableName != null) {
			if (dimensions != null && dimensions.size() > 0) {
				sqlStr.append("select ");
				int dindex = 0;
				for (Iterator<String> iter = dimensions.iterator(); iter.hasNext();) {
					String name = iter.next();
					if (dindex > 0)
						sqlStr.append(",");

					sqlStr.append(name);
					dindex++;
				}
				if (kpis != null) {
					for (Iterator<LabelValue> iterator = kpis.iterator(); iterator.hasNext();) {
						LabelValue lv = iterator.next();
						// dindex carries on from the dimension loop, so every KPI after the first
						// column gets a leading comma.
						if (dindex > 0)
							sqlStr.append(",");

						sqlStr.append(lv.getValue());
						sqlStr.append("(");
						sqlStr.append(lv.getLabel());
						sqlStr.append(") as ");
						sqlStr.append(lv.getLabel());
						dindex++;
					}
				}
				sqlStr.append(" from ");
			} else {
				sqlStr.append("select * from ");
			}

			sqlStr.append(tableName);
		} else {
			// Without a table name the base SQL must be non-null; its lowercased text after the
			// first " from " decides whether extra conditions can be added to it directly.
			String tmpsql = sql.toLowerCase();
			tmpsql = tmpsql.substring(tmpsql.indexOf(" from ") + 6);
			int windex = tmpsql.lastIndexOf(" where ");
			String tmp1sql = null;
			if (windex != -1) {
				tmp1sql = tmpsql.substring(0, windex);
			}

			// Wraps the base SQL as subquery t when the part before its last " where " lists
			// tables with a comma, or when it contains a join or another " from ". E.g. "select a
			// from x join y on ..." becomes "select * from (select a from x join y on ...) t".
			if ((tmp1sql != null && tmp1sql.indexOf(",") != -1) || tmpsql.indexOf(" join ") != -1
					|| tmpsql.indexOf(" from ") != -1) {
				if (dimensions != null && dimensions.size() > 0) {
					sqlStr.append("select ");
					int dindex = 0;
					for (Iterator<String> iter = dimensions.iterator(); iter.hasNext();) {
						String name = iter.next();
						if (dindex > 0)
							sqlStr.append(",");

						sqlStr.append(name);
						dindex++;
					}
					if (kpis != null) {
						for (Iterator<LabelValue> iterator = kpis.iterator(); iterator.hasNext();) {
							LabelValue lv = iterator.next();
							if (dindex > 0)
								sqlStr.append(",");

							sqlStr.append(lv.getValue());
							sqlStr.append("(");
							sqlStr.append(lv.getLabel());
							sqlStr.append(") as ");
							sqlStr.append(lv.getLabel());
							dindex++;
						}
					}
					sqlStr.append(" from (");
				} else {
					sqlStr.append("select * from (");
				}

				sqlStr.append(sql);
				sqlStr.append(") t");
				hasAlias = true;
			} else {
				// A simple base SQL is still wrapped when dimensions are requested, so the group
				// by applies to the outer select. Otherwise it is used as is, and an existing "
				// where " makes later conditions join with and.
				if (dimensions != null && dimensions.size() > 0) {
					sqlStr.append("select ");
					int dindex = 0;
					for (Iterator<String> iter = dimensions.iterator(); iter.hasNext();) {
						String name = iter.next();
						if (dindex > 0)
							sqlStr.append(",");

						sqlStr.append(name);
						dindex++;
					}
					if (kpis != null) {
						for (Iterator<LabelValue> iterator = kpis.iterator(); iterator.hasNext();) {
							LabelValue lv = iterator.next();
							if (dindex > 0)
								sqlStr.append(",");

							sqlStr.append(lv.getValue());
							sqlStr.append("(");
							sqlStr.append(lv.getLabel());
							sqlStr.append(") as ");
							sqlStr.append(lv.getLabel());
							dindex++;
						}
					}
					sqlStr.append(" from (");
					sqlStr.append(sql);
					sqlStr.append(") t ");
					hasAlias = true;
				} else {
					if (tmpsql.indexOf(" where ") != -1)
						hasWhere = true;
					sqlStr.append(sql);
				}
			}
		}

		// filterSql is written before the request clauses, joined with and when a where already
		// exists.
		if (this.filterSql != null && this.filterSql.length() > 0) {
			if (hasWhere) {
				sqlStr.append(" and ");
				sqlStr.append(this.filterSql);
			} else {
				sqlStr.append(" where ");
				sqlStr.append(this.filterSql);
				hasWhere = true;
			}
		}

		// hasAnd means a condition already follows the where keyword, so a decode subquery needs a
		// leading and; it starts true only when the base SQL or filterSql supplied the only
		// conditions.
		List<String> decodeInfo = null;
		boolean hasAnd = false;
		if(hasWhere && (querys == null || querys.size() == 0)) {
			hasAnd = true;
		}
		if (querys != null && querys.size() > 0) {
			// The where or and is written before the loop even if every clause proves to be a
			// decode clause; the first exists subquery then follows it with no extra and.
			if (hasWhere)
				sqlStr.append(" and ");
			else {
				sqlStr.append(" where ");
				hasWhere = true;
			}
			int incr = 0;
			for (Iterator<WhereClause> iter = querys.iterator(); iter.hasNext();) {
				WhereClause wc = iter.next();

				String colname = wc.getFieldName();
				String co = wc.getCo();
				String lo = wc.getLo();
				// A blank logic operator becomes AND; it is written only between emitted
				// predicates, never before the first.
				if (StringUtils.isEmpty(lo))
					lo = "AND";
				int bracketType = wc.getBracketType();
				List<SqlTypeValue> vls = wc.getValues();
				// The value count sets how many question marks in and notin produce.
				int qmarks = vls == null ? 0 : vls.size();

				// Decode clauses are not written in place; their exists subquery is kept and
				// appended after all plain predicates, to match the value order of getValues.
				if (decodes != null) {
					if (decodeInfo == null) {
						decodeInfo = new ArrayList<String>();
					}
					LabelValue lv = getDecodeInfo(decodes,colname);
					if (lv != null) {
						String collectionType = lv.getValue();
						String col_name = lv.getLabel();
						String cosql = getCompareOperatorSql(co, qmarks);
						String exists = null;
						// USER_COLLECTION and ORG_COLLECTION test the name column of ws_user or
						// ws_org by id; any other type is used as the dictid filter on sys_dict.
						// E.g. type color, column c, operator eq, no alias gives exists(select *
						// from sys_dict b where b.id = c and b.dictid= 'color' and b.name  =?  ).
						if ("USER_COLLECTION".equals(collectionType)) {
							exists = MessageFormat.format("exists(select * from ws_user b where b.user_id = {0} and b.user_name {1} )", hasAlias ? "t." + col_name : col_name ,cosql);
						}else if("ORG_COLLECTION".equals(collectionType)) {
							exists = MessageFormat.format("exists(select * from ws_org b where b.org_id = {0} and b.org_name {1} )", hasAlias ? "t." + col_name : col_name ,cosql);
						}else {
							exists = MessageFormat.format("exists(select * from sys_dict b where b.id = {0} and b.dictid= ''{1}'' and b.name {2} )", hasAlias ? "t." + col_name : col_name ,collectionType, cosql);
						}
						decodeInfo.add(exists);
						continue;
					}
				}
				hasAnd = true;
				if (lo != null && incr > 0) {
					sqlStr.append(" ");
					sqlStr.append(lo);
					sqlStr.append(" ");
				}
				incr++;
				// -1 opens a parenthesis before the column and 1 closes one after the operator, so
				// a grouped run of conditions needs a matching -1 clause and 1 clause.
				if (bracketType == -1) {
					sqlStr.append(" (");
				} else {
					sqlStr.append(" ");
				}

				sqlStr.append(colname);
				sqlStr.append(" ");
				// The operator text carries its own question marks, e.g. in with 3 values gives "
				// in (?,?,?)".
				sqlStr.append(getCompareOperatorSql(co, qmarks));

				if (bracketType == 1) {
					sqlStr.append(")");
				}
			}
		}

		// Exists subqueries come last, each joined with and once any condition precedes it.
		if (decodeInfo != null) {
			for ( String sqlstr: decodeInfo) {
				if (hasAnd)
					sqlStr.append(" and ");
				sqlStr.append(sqlstr);
				hasAnd= true;
			}
		}
		
		// The group by repeats the dimensions, so every non-aggregated select column is grouped.
		if (dimensions != null && dimensions.size() > 0) {
			sqlStr.append(" group by ");
			int dindex = 0;
			for (Iterator<String> iter = dimensions.iterator(); iter.hasNext();) {
				String name = iter.next();
				if (dindex > 0)
					sqlStr.append(",");

				sqlStr.append(name);
				dindex++;
			}
		}

		if (sb != null)
			sb.append(sqlStr);

		sqllv.setLabel(sqlStr.toString());

		// The builder is reused for the ORDER BY text once the statement has been stored.
		sqlStr.setLength(0);

		if (orders != null && orders.size() > 0) {
			Iterator<LabelValue> iter = orders.iterator();
			int index = 0;
			if (orders.size() > 0) {
				sqlStr.append(" ").append("ORDER BY").append(" ");
			}
			while (iter.hasNext()) {
				LabelValue lv = iter.next();
				String colname = lv.getLabel();
				String ascType = lv.getValue();
				if (index > 0) {
					sqlStr.append(",");
				}
				sqlStr.append(colname);
				// Only "true" means descending; both directions sort nulls last.
				if (!"true".equals(ascType)) {
					sqlStr.append(" ").append("ASC").append(" nulls last ");
				}else {
					sqlStr.append(" ").append("DESC").append(" nulls last ");
				}

				index++;
			}

			sqllv.setValue(sqlStr.toString());
		}

		return sqllv;
	}

	/**
	 * Maps an operator code to SQL with question marks, and returns null for an unknown code.
	 * qmarks matters only for in and notin, where it gives the count: 3 yields " in (?,?,?)",
	 * while 0 or 1 still yields one mark. isnull and isnotnull take no marks.
	 */
	public static String getCompareOperatorSql(String co, int qmarks) {
		if ("eq".equals(co))
			return " =? ";
		if ("neq".equals(co))
			return " !=? ";

		if ("gt".equals(co))
			return " >? ";
		if ("lt".equals(co))
			return " <? ";
		if ("ge".equals(co))
			return " >=? ";
		if ("le".equals(co))
			return " <=? ";
		if ("like".equals(co))
			return "like ? ";
		if ("notlike".equals(co))
			return "not like ? ";
		if ("between".equals(co))
			return " between ? and ?";
		if ("in".equals(co)) {
			StringBuilder sb = new StringBuilder();
			sb.append(" in (");
			for (int i = 0; i < qmarks - 1; i++) {
				sb.append("?,");
			}
			sb.append("?)");
			return sb.toString();
		}
		if ("notin".equals(co)) {
			StringBuilder sb = new StringBuilder();
			sb.append(" not in (");
			for (int i = 0; i < qmarks - 1; i++) {
				sb.append("?,");
			}
			sb.append("?)");
			return sb.toString();
		}
		if ("isnull".equals(co))
			return " is null ";
		if ("isnotnull".equals(co))
			return " is not null ";
		return null;
	}
	
	/**
	 * Returns a new LabelValue for the first entry whose value's value equals decode_name, or null
	 * when none match. Its label is the entry key and its value is the entry value's label. codes
	 * and decode_name must be non-null, and with several matches the map's iteration order picks
	 * the result.
	 */
	public static LabelValue getDecodeInfo(Map<String, LabelValue> codes, String decode_name) {
		LabelValue lv = null;
		for (Iterator<Map.Entry<String, LabelValue>> it = codes.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, LabelValue> entry = it.next();
			LabelValue lvalue = entry.getValue();
			String value = lvalue.getValue();
			if (decode_name.equals(value)) {
				//找到了,赋值
				lv = new LabelValue();
				lv.setLabel(entry.getKey());
				lv.setValue(lvalue.getLabel());
				break;
			}
		}
		return lv;
	}
	
	public String getFilterSql() {
		return filterSql;
	}

	public void setFilterSql(String filterSql) {
		this.filterSql = filterSql;
	}

	/**
	 * Reports summary only while KPIs exist, whatever the attribute said.
	 */
	public boolean isSummary() {
		if (kpis == null || kpis.size() == 0)
			return false;

		return summary;
	}

	/**
	 * Empties each list before nulling it, so other holders of the same list also see it empty;
	 * decodes, filterSql and summary keep their values.
	 */
	@Override
	public void clear() {
		super.clear();
		if (this.attributes != null) {
			this.attributes.clear();
			this.attributes = null;
		}

		if (musts != null) {
			musts.clear();
			musts = null;
		}

		if (placeholders != null) {
			placeholders.clear();
			placeholders = null;
		}

		if (querys != null) {
			querys.clear();
			querys = null;
		}

		if (orders != null) {
			orders.clear();
			orders = null;
		}

		if (dimensions != null) {
			dimensions.clear();
			dimensions = null;
		}

		if (kpis != null) {
			kpis.clear();
			kpis = null;
		}
		if(filterValues != null) {
			filterValues.clear();
			filterValues = null;
		}
	}
}
