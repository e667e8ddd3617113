/*
 * Turns JSON array strings from request parameters into lists of typed positional values, filter
 * clauses or order clauses. Each parser returns null for a null or empty string, or when fastjson
 * parses it to null. Otherwise it walks the array element by element and reads fields by the key
 * constants below. Type names are converted through XmlParser and filter operators through
 * Operator.parse.
 */
package wsa.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import jdbc.sql.Operator;

import wsa.xml.XmlParser;

public final class ParamaterUtils {

    /** Name of request parameter for ordering */
    public static final String ORDER_BY = "sort";

    /** Name of request parameter for filtering */
    public static final String FILTER_BY = "filter";

    public static final String PROPERTY = "property";

    public static final String FILTER_VALUE = "value";

    public static final String FILTER_TYPE = "type";

    public static final String FILTER_OP = "op";

    public static final String SORTER_DIRECTION = "direction";

    public static final List<Object> parseParameter(String parameter) {
	// [{"type":"string","value":"001"},{"type":"string","value":"002"}]
	if (parameter == null || parameter.length() == 0) {
	    return null;
	}

	JSONArray fields = JSON.parseArray(parameter);
	if (fields == null) {
	    return null;
	}

	int len = fields.size();
	List<Object> list = new ArrayList<Object>(len);
	for (int i = 0; i < len; i++) {
	    // Each array element must be a JSON object, because any other element kind makes this cast
	    // fail.
	    JSONObject jobj = (JSONObject) fields.get(i);
	    String type = jobj.getString(FILTER_TYPE);
	    String value = jobj.getString(FILTER_VALUE);

	    // The output keeps input order with one entry per element, so the list length equals the
	    // array length.
	    list.add(XmlParser.getObject(type, value));
	}

	return list;
    }

    public static final List<FilterClause> parseFilter(String filter) {
	// [{"property":"s_id","value":"001","type":"string","op":"eq"},{"property":"s_name","value":"abc","type":"string","op":"like"}]
	if (filter == null || filter.length() == 0) {
	    return null;
	}

	JSONArray fields = JSON.parseArray(filter);
	if (fields == null) {
	    return null;
	}

	int len = fields.size();
	List<FilterClause> list = new ArrayList<FilterClause>(len);
	for (int i = 0; i < len; i++) {
	    JSONObject jobj = (JSONObject) fields.get(i);
	    String colName = jobj.getString(PROPERTY);
	    String colValue = jobj.getString(FILTER_VALUE);
	    // A blank value counts as absent: "  " becomes null after trimming.
	    if (colValue != null) {
		colValue = colValue.trim();
		if (colValue.length() == 0) {
		    colValue = null;
		}
	    }
	    String strType = jobj.getString(FILTER_TYPE);
	    int typeCode = XmlParser.getSqlType(strType);
	    String op = jobj.getString(FILTER_OP);
	    Operator operator = Operator.parse(op);
	    // A clause is kept only when it has a value or its operator needs none, so an element with
	    // a blank value is dropped unless Operator.parse returned IS_NULL or IS_NOT_NULL.
	    if (operator == Operator.IS_NOT_NULL || operator == Operator.IS_NULL || colValue != null) {
		list.add(new FilterClause(colName, colValue, typeCode, operator));
	    }
	}

	return list;
    }

    // sort=[{"property":"s_id","direction":"ASC"}]
    public static final List<OrderClause> parseOrder(String order) {
	if (order == null || order.length() == 0) {
	    return null;
	}

	JSONArray orderS = JSON.parseArray(order);
	if (orderS == null) {
	    return null;
	}

	int len = orderS.size();
	List<OrderClause> list = new ArrayList<OrderClause>(len);
	for (int i = 0; i < len; i++) {
	    JSONObject orderstr = (JSONObject) orderS.get(i);
	    String colName = orderstr.getString(PROPERTY);
	    String desc = orderstr.getString(SORTER_DIRECTION);
	    // Only "ASC", in any letter case, sorts ascending; "DESC", any other text or a missing
	    // direction sorts descending.
	    if ("ASC".equalsIgnoreCase(desc)) {
		list.add(new OrderClause(colName, true));
	    } else {
		list.add(new OrderClause(colName, false));
	    }
	}

	return list;
    }

}
