/*
 * Converts between JDBC data and the string-based XML protocol in both directions. rsToXml walks a
 * ResultSet and writes rows/row/COLUMN elements through an XmlBufferWriter, or a single svl
 * element for one-column results, and can add dictionary-decoded sibling elements looked up
 * through DecodeManager. getSqlTypeValue and getObject turn request strings into typed Java
 * values, keyed either by an XML type name or by a java.sql.Types code, and getSqlType maps the
 * name to the code. The string constants are the element, attribute, operator and type tokens
 * these paths share.
 */
package wsa.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import jdbc.SqlTypeValue;

import util.DateUtils;
import util.LabelValue;
import util.StringUtils;

import wsa.decode.DecodeManager;

/**
 * Holds only static members; the public constructor does nothing, and every method can be called
 * without an instance.
 */
public class XmlParser {
	public static final String SELECT = "Select";
	public static final String PAGE_SIZE="pageSize";
	public static final String PAGE_NO="pageNo";
	public static final String USE_ROWID="useROWID";
	public static final String MUST = "must";
	public static final String PLACE_HOLDER="placeholder";
	public static final String VALUE = "vl";
	public static final String TYPE = "type";
	public static final String VALUES = "vls";
	public static final String QUERY = "query";
	public static final String COMPARISON_OPERATOR = "co";
	public static final String LOGICAL_OPERATOR = "lo";
	public static final String BRACKET_TYPE = "bkt";
	public static final String ORDER = "order";
	public static final String ASC = "asc";
	
	public static final String DECODE = "decode";
	public static final String DICT = "dict";
	public static final String DCODE_NAME = "dname"; //翻译后的字段名
	
	public static final String SELECT_DECORATOR="Decorator";
	
	public static final String RESPONSE_POSTFIX = "Response";	
	public static final String TOTAL_SIZES = "totalSizes";
	public static final String ROWS = "rows";
	public static final String ROW = "row";	
	public static final String TITLE = "title";
	public static final String METADATA = "metadata";
	public static final String CODE = "code";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String STYLE = "style";
	public static final String EXPORT = "export";
	public static final String EXPORTER = "Exporter";
	public static final String SUMMARY = "summary";
	
	public static final String UPDATE = "Update";	
	public static final String INSERT_TYPE = "insert";
	public static final String UPDATE_TYPE = "update";
	public static final String DELETE_TYPE = "delete";
	public static final String RETRIEVE = "retrieve";
	
	/**
	 * Element name for a one-column result with zero or one row; rsToXml writes it empty when no
	 * rows come back.
	 */
	public static final String SINGLE_VALUE = "svl";
	public static final String DETAIL_PKIDS = "detail_pkids";
	public static final String INSERT_DETAIL = "detail-tbl";	
	public static final String INSERT_DETAIL_TBL = "tbl";
	public static final String INSERT_DETAIL_FK = "fkname";
	public static final String EXPORT_DETAIL_FK = "exportFk";	
	public static final String DEL_NOT_BY_PK = "delnbypk";
	
	public static final String STOREDPROCEDURE = "Sp";
	public static final String CUSTOM_SQL = "Sql";
	public static final String IN_PARAM = "inParam";
	public static final String OUT_PARAM = "outParam";
	public static final String REF_COL = "ref";
	
	
	public static final String TRANSATION = "Transation";
	public static final String TX_ATTRS = "attrs";
	
	/**
	 * Type names accepted by getSqlType, getSqlTypeValue(String, String) and getObject(String,
	 * String); each method handles a different subset, and LONG_TYPE maps to NUMERIC rather than
	 * BIGINT.
	 */
	public static final String INT_TYPE = "int";
	public static final String BOOL_TYPE = "bool";
	public static final String FLOAT_TYPE = "float";
	public static final String LONG_TYPE = "long";
	public static final String DOUBLE_TYPE = "double";
	public static final String DECIMAL_TYPE = "decimal";
	public static final String DATE_TYPE = "date";
	public static final String TIME_TYPE = "time";
	public static final String TIMESTAMP_TYPE = "timestamp";
	public static final String STRING_TYPE = "string";
	public static final String BINARY_TYPE = "binary";
	public static final String LONGVAR_TYPE = "longvar";
	
	/**
	 * Value token that getSqlTypeValue treats as SQL null, compared case-insensitively;
	 * getObject(String, String) instead checks it as a type name.
	 */
	public static final String NULL = "nvl"; 
	public static final String RESULT_SET = "rs";

	public static final String EQUAL = "eq";
	public static final String NOT_EQUAL = "neq";
	public static final String LIKE="like";
	public static final String NOT_LIKE="notlike";
	
	public static final String GREATTHAN="gt";
	public static final String LESSTHAN="lt";
	public static final String GREATEQUAL="ge";
	public static final String LESSEQUAL="le";
	public static final String BETWEEN="between";
	public static final String IN="in";
	public static final String NOTIN="notin";
	public static final String ISNULL="isnull";
	public static final String ISNOTNULL="isnotnull";

	public static final String TREE_LOAD = "load";//tree装载
	public static final String FILE_NAME="fileName";
	public static final String EXPORT_TYPE="exportType";
	public static final String DOWNLOAD_TYPE="downloadType";//下载类型
	
	public static final String KEY = "key";
	
	public static final String PARAM = "param";
	public static final String PARAMS = "params";
	public static final String SUB_REPORT = "subreport";
	public static final String GROUP = "group";
	public static final String DIMENSIONS = "dimensions";
	public static final String KPIS = "kpis";
	public static final String FUNC_NAME = "func";
	
	public XmlParser() {
		
	} 
		
	/**
	 * ResultSet 转换成 Xml输出
	 * @param rs ResultSet
	 * @param writer  XmlBufferWriter
	 * @param attrs  attributes的集合
	 * @throws SQLException
	 */
	public static void rsToXml(ResultSet rs,XmlBufferWriter writer,Map<String,String> attrs,int pageSize,int pageNo,int totalSize, Map<String,LabelValue> decodes)
	throws SQLException {	
		// The column count picks the layout: more than one column gives a rows/row/COLUMN tree,
		// and exactly one column gives svl or a rows list built from buffered values.
		ResultSetMetaData rsmd = rs.getMetaData();
		int count = rsmd.getColumnCount();	
		DecodeManager decodeMgr = null;
		// The manager is fetched only when decodes is given, and decodeMgr is used only inside the
		// decodes != null branch below, so it is never dereferenced as null.
		if(decodes != null) {
			decodeMgr = DecodeManager.getInstance();
		}
		int index=0;
		if(count > 1) {
			//写入rows边界signal
			writer.writeStartElement(ROWS);
			//写入分页信息
			if(totalSize > 0){ 		
				writer.writeAttribute(PAGE_SIZE,pageSize);
				writer.writeAttribute(PAGE_NO,pageNo);
				writer.writeAttribute(TOTAL_SIZES,totalSize);
			}	
			//将属性信息写入
			if(attrs != null){
				Iterator<Map.Entry<String, String>> it = attrs.entrySet().iterator();
				while(it.hasNext()){
					Map.Entry<String, String> entry = it.next();
					writer.writeAttribute(entry.getKey(), entry.getValue());
				}
			}				
			while(rs.next()){
				//写入row开始边界signal
				writer.writeStartElement(ROW);	
				for(int i = 1 ;i <= count;i++){
					String colName = rsmd.getColumnName(i);
					int typeCode = rsmd.getColumnType(i);
					// Upper-casing makes both the element names and the decodes lookup keys upper
					// case, so a decodes map keyed in lower case never matches.
					colName = colName.toUpperCase();
					
					//写入每个值到colName开始边界
					writer.writeStartElement(colName);
					
					//写入值
					String str = null;
					Object obj = null;
					// DATE and TIME use the driver value's toString, TIMESTAMP goes through
					// DateUtils.dateToString, CLOB is read whole, and every other type falls back
					// to getObject().toString().
					if(typeCode == Types.DATE){
						obj = rs.getDate(i);
						if(obj != null){
							str = obj.toString();
						}
					}else if(typeCode == Types.TIMESTAMP){
						obj = rs.getTimestamp(i);
						if(obj != null){				
							str = DateUtils.dateToString((java.util.Date) obj);
						}
					}else if(typeCode == Types.TIME){
						obj = rs.getTime(i);
						if(obj != null){				
							str = obj.toString();
						}
					}else if(typeCode == Types.CLOB){
						Clob clob = rs.getClob(i);
						if(clob != null ){ 
							long len = clob.length();
							// Clob positions are 1-based, so this reads from the first character
							// for the full length, cast to int.
							str = clob.getSubString(1, (int)len);
						}
					}else {
						obj = rs.getObject(i);
						if(obj != null){
							str = obj.toString();
						}
					}
					
					// For SQL NULL the column element is still written, but with no text.
					if(str != null){
						writer.writeCharacters(StringUtils.normalXml(str));//写入值的内容
					}
					
					// The decoded value is written after the column element closes, so it sits
					// beside the raw value inside the same row.
					writer.writeEndElement(); //写入colName结束边界
					//翻译
					if(decodes != null) {
						LabelValue lv = decodes.get(colName);
						if(lv != null) {
							// The label is the dictionary id and the value is the output element
							// name; a null name reuses colName, so the row then holds two elements
							// with the same name.
							String dictId = lv.getLabel();
							String decodeFieldName = lv.getValue();
							if(decodeFieldName == null) {
								decodeFieldName = colName;
							}
							String decodeValue = null;
							// Two fixed dictionary ids are routed to the user and org lookups, and
							// any other id goes to getDictName; str can be null here when the
							// column was SQL NULL.
							if("USER_COLLECTION".equals(dictId)) {
								decodeValue = decodeMgr.getUserName(str);
							} else if("ORG_COLLECTION".equals(dictId)) {
								decodeValue = decodeMgr.getOrgName(str);
							} else {
								decodeValue = decodeMgr.getDictName(dictId, str);
							}
							// If the lookup finds nothing, the raw text is written again as the
							// decoded value.
							if(decodeValue == null) {
								decodeValue = str;
							}
							writer.writeStartElement(decodeFieldName);
							writer.writeCharacters(StringUtils.normalXml(decodeValue));
							writer.writeEndElement(); 
						}
					}
				}
				//写入row的结束信号
				writer.writeEndElement();
				index++;
			}
			//写入rows结束边界的signal	
			writer.writeEndElement();
		}else{
			//写入单独数据 svl 结构 
			String colname=rsmd.getColumnName(1);
			colname = colname.toUpperCase();
			// The list stays null until the first row arrives; the index == 0 test below keeps
			// vls.size() from being called on null.
			ArrayList<String> vls = null; 
			while(rs.next()){
				if(vls == null){
					vls = new ArrayList<String>();					
				}
				String str = null;
				Object obj = rs.getObject(1);
				if(obj != null){
					// This branch has no date-specific formatting: Strings pass through, a Clob is
					// read whole, and everything else uses toString.
					if(obj instanceof String){
						str = (String)obj;
					}else if(obj instanceof Clob){
						Clob clob = (Clob)obj;
						long len = clob.length();
						str = clob.getSubString(1, (int)len);
					}else{
						str = obj.toString();
					}
				}
				if(str != null){
					vls.add(StringUtils.normalXml(str));
				}else{
					// SQL NULL becomes an empty string, so each row adds exactly one list entry.
					vls.add("");
				}
				index++;
			}
			
			// With zero rows the output is an empty svl element.
			if(index == 0){
				writer.writeStartElement(SINGLE_VALUE);
				writer.writeEndElement();
			}else {
				// vls.size() equals the row count, because each row appended exactly one entry.
				index = vls.size();
				// With one row the value goes into svl. With more rows each value is wrapped as
				// rows/row/COLNAME; for example, three rows of one column give a rows element
				// holding three row children.
				if(index == 1){
					writer.writeStartElement(SINGLE_VALUE);
					String svl = vls.get(0);
					if(svl != null){
						writer.writeCharacters(svl);//写入值的内容
					}
					writer.writeEndElement(); //写入SINGLE_VALUE结束边界
				}else {
					writer.writeStartElement(ROWS);
					for(int i = 0; i < index ; i++){
						writer.writeStartElement(ROW);	
						writer.writeStartElement(colname);
						String svl = vls.get(i);
						if(svl != null){
							writer.writeCharacters(svl);//写入值的内容
						}
						
						writer.writeEndElement(); //写入colname结束边界
						writer.writeEndElement();
					}

					writer.writeEndElement();
				}
			}
		}
	}

	/**
	 * Same output, without paging attributes.
	 */
	public static void rsToXml(ResultSet rs,XmlBufferWriter writer,Map<String,String> attrs,Map<String,LabelValue> decodes)
	throws SQLException {
		rsToXml(rs, writer, attrs, -1, -1, -1, decodes);
	}	
	/**
	 * Same output, without paging attributes or decoding.
	 */
	public static void rsToXml(ResultSet rs,XmlBufferWriter writer,Map<String,String> attrs)
	throws SQLException {
		rsToXml(rs, writer, attrs, -1, -1, -1, null);
	}	
	/**
	 * Returns Integer.MIN_VALUE for a null or unknown name, and also for longvar, which is not
	 * mapped; for example, "long" gives NUMERIC and "bool" gives BIT.
	 */
	public static int getSqlType(String xmlType){
		int sqlType =  Integer.MIN_VALUE;
		if(STRING_TYPE.equals(xmlType)){
			sqlType = java.sql.Types.VARCHAR;
		}else if(INT_TYPE.equals(xmlType)){
			sqlType = java.sql.Types.INTEGER;
		}else if(BOOL_TYPE.equals(xmlType)){
			sqlType = java.sql.Types.BIT;
		}else if(FLOAT_TYPE.equals(xmlType)){
			sqlType = java.sql.Types.FLOAT;
		}else if(DOUBLE_TYPE.equals(xmlType)){
			sqlType = java.sql.Types.DOUBLE;
		}else if(DECIMAL_TYPE.equals(xmlType)){
			sqlType = java.sql.Types.DECIMAL;
		}else if(LONG_TYPE.equals(xmlType)){
			sqlType = java.sql.Types.NUMERIC;
		}else if(DATE_TYPE.equals(xmlType)){
			sqlType = java.sql.Types.DATE;
		}else if(TIME_TYPE.equals(xmlType)){
			sqlType = java.sql.Types.TIME;
		}else if(TIMESTAMP_TYPE.equals(xmlType)){
			sqlType = java.sql.Types.TIMESTAMP;
		}else if(BINARY_TYPE.equals(xmlType)){
			sqlType = java.sql.Types.BINARY;
		}		
		return sqlType;
	}

	/**
	 * Normalizes first: the text is trimmed, a blank value becomes null, and "nvl" in any case
	 * becomes null. Every typed branch then returns a SqlTypeValue with a null value, but still
	 * keeps its own type code.
	 */
	public static SqlTypeValue getSqlTypeValue(String xmlType,String value){
		int sqlType =  java.sql.Types.VARCHAR;
		if(value != null && (value = value.trim()).length() == 0){
				value = null;
		}
		if(NULL.equalsIgnoreCase(value)){
			value = null;
		}
		if(STRING_TYPE.equals(xmlType)){
			sqlType = java.sql.Types.VARCHAR;
			if(value == null){
				return new SqlTypeValue(sqlType,null);
			}else{
				return new SqlTypeValue(sqlType,value);
			}
		}else if(INT_TYPE.equals(xmlType)){
			sqlType = java.sql.Types.INTEGER;
			if(value == null){
				return new SqlTypeValue(sqlType,null);
			}
			// The length is measured before commas are removed, and it also counts a minus sign.
			// Fewer than 5 characters gives SMALLINT/Short, 5 to 9 gives INTEGER, and longer gives
			// BIGINT/Long. For example, "1234" becomes Short 1234, and "1,234" (length 5) becomes
			// Integer 1234. Text that does not parse throws NumberFormatException.
			int length = value.length();
			int len = value.indexOf(",");
			if(len!=-1){				
				value = value.replaceAll(",", "");
			}

			if(length < 5){//short -32768~32767 
				sqlType = java.sql.Types.SMALLINT;
				return new SqlTypeValue(sqlType,new Short(value));
			}else if(length < 10){//integer -2147483648~2147483647
				sqlType = java.sql.Types.INTEGER;
				return new SqlTypeValue(sqlType,new Integer(value));
			}else if(length < 19){
				sqlType = java.sql.Types.BIGINT;
				return new SqlTypeValue(sqlType,new Long(value));
			}else {
				sqlType = java.sql.Types.BIGINT;
				return new SqlTypeValue(sqlType,new Long(value));
			}
		}else if(BOOL_TYPE.equals(xmlType)){
			sqlType = java.sql.Types.BIT;
			if(value == null){
				return new SqlTypeValue(sqlType,null);
			}			
			// Boolean.valueOf gives true only for "true", ignoring case, so "1" becomes false
			// here.
			return new SqlTypeValue(sqlType,Boolean.valueOf(value));
		}else if(FLOAT_TYPE.equals(xmlType)){
			sqlType = java.sql.Types.FLOAT;
			if(value == null){
				return new SqlTypeValue(sqlType,null);
			}
			int len = value.indexOf(",");
			if(len!=-1){				
				value = value.replaceAll(",", "");
			}
			return new SqlTypeValue(sqlType,new Float(value));
		}else if(DOUBLE_TYPE.equals(xmlType)){
			sqlType = java.sql.Types.DOUBLE;
			if(value == null){
				return new SqlTypeValue(sqlType,null);
			}
			int len = value.indexOf(",");
			if(len!=-1){				
				value = value.replaceAll(",", "");
			}
			return new SqlTypeValue(sqlType,new Double(value));
		}else if(DECIMAL_TYPE.equals(xmlType)){
			sqlType = java.sql.Types.DECIMAL;
			if(value == null){
				return new SqlTypeValue(sqlType,null);
			}
			int len = value.indexOf(",");
			if(len!=-1){				
				value = value.replaceAll(",", "");
			}
			// The percent sign is stripped, not applied: "12.5%" becomes BigDecimal 12.5.
			len = value.indexOf("%");
			if(len!=-1){				
				value = value.replaceAll("%", "");
			}
			return new SqlTypeValue(sqlType,new BigDecimal(value));
		}else if(LONG_TYPE.equals(xmlType)){
			sqlType = java.sql.Types.NUMERIC;
			if(value == null){
				return new SqlTypeValue(sqlType,null);
			}
			int len = value.indexOf(",");
			if(len!=-1){				
				value = value.replaceAll(",", "");
			}
			return new SqlTypeValue(sqlType,new Long(value));
		}else if(DATE_TYPE.equals(xmlType)){
			sqlType = java.sql.Types.DATE;
			if(value == null){
				return new SqlTypeValue(sqlType,null);
			}
			// Only the text before the first space is kept, so a date-time string is cut to its
			// date part; Date.valueOf then needs yyyy-[m]m-[d]d and throws
			// IllegalArgumentException otherwise.
			int inex = value.indexOf(" ");
			if(inex != -1){
				value = value.substring(0,inex);
			}
			return new SqlTypeValue(sqlType,Date.valueOf(value));
		}else if(TIME_TYPE.equals(xmlType)){
			sqlType = java.sql.Types.TIME;
			if(value == null){
				return new SqlTypeValue(sqlType,null);
			}
			// Only the text after the first space is kept, so a date-time string keeps its time
			// part; Time.valueOf needs hh:mm:ss.
			int index = value.indexOf(" ");
			if(index!=-1){
				value = value.substring(index+1);
			}
			return new SqlTypeValue(sqlType,Time.valueOf(value));
		}else if(TIMESTAMP_TYPE.equals(xmlType)){
			sqlType = java.sql.Types.TIMESTAMP;
			if(value == null){
				return new SqlTypeValue(sqlType,null);
			}
			// Text with no colon is treated as a plain date and returned with the DATE code, not
			// TIMESTAMP; text with a colon must match Timestamp.valueOf's yyyy-mm-dd
			// hh:mm:ss[.f...] form.
			if(value.indexOf(":") == -1) {
				return new SqlTypeValue(java.sql.Types.DATE,Date.valueOf(value));
			} else {
				return new SqlTypeValue(sqlType,Timestamp.valueOf(value));					
			}
		}else if(BINARY_TYPE.equals(xmlType)){
			sqlType =  java.sql.Types.BINARY;
			if(value == null){
				return new SqlTypeValue(sqlType,null);
			}
			// The string's bytes in the platform default charset are wrapped in a stream for
			// binary binding.
			return new SqlTypeValue(sqlType,new ByteArrayInputStream(value.getBytes()));
			
		}else{ //默认是字符串类型
			if(value == null){
				return new SqlTypeValue(sqlType,null);
			}
			return new SqlTypeValue(sqlType,value);
		}
	}

	/**
	 * Applies the same trimming and "nvl" handling as the string-keyed version. Date, time and
	 * timestamp text is parsed through DateUtils patterns, and a parse failure can return null
	 * instead of a SqlTypeValue, so callers must check for it. Codes without a case, BIGINT
	 * included, pass the trimmed string through under the given code.
	 */
	public static SqlTypeValue getSqlTypeValue(int sqlType,String value){
		if(value != null && (value = ((value = value.trim()))).length() == 0){
			value = null;
		}
		if(value == null) {
			return new SqlTypeValue(sqlType, value);
		}
		if(value.equalsIgnoreCase(NULL) || value.length() == 0) {
			return new SqlTypeValue(sqlType, null);
		}
		Object obj = null;
		switch(sqlType) {
		case Types.BINARY:
			obj = new ByteArrayInputStream(value.getBytes());
			break;
		// NUMERIC is parsed as Long, so fractional text such as "1.5" throws
		// NumberFormatException.
		case Types.NUMERIC:
			int len = value.indexOf(",");
			if(len!=-1){				
				value = value.replaceAll(",", "");
			}
			obj = new Long(value);
			break;
		// Unlike the string-keyed version, "1" as well as "true" (in any case) gives true.
		case Types.BIT:
			boolean flag = false;
			if(value.equalsIgnoreCase("true") || value.equals("1")){
				flag = true;
			}
			obj = Boolean.valueOf(flag);
			break;
		case Types.DATE:
			int inex = value.indexOf(" ");
			if(inex != -1){
				value = value.substring(0,inex);
			}
			try{
				java.util.Date d = DateUtils.stringToDate("yyyy-MM-dd", value);
				obj = new Date(d.getTime());
			} catch(ParseException e) {
				return null;
			}
			break;
		case Types.DECIMAL:
			len = value.indexOf(",");
			if(len!=-1){
				value = value.replaceAll(",", "");
			}
			obj = new BigDecimal(value);
			break;
		case Types.DOUBLE:
			len = value.indexOf(",");
			if(len!=-1){
				value = value.replaceAll(",", "");
			}
			obj = new Double(value);
			break;
		case Types.FLOAT:
			len = value.indexOf(",");
			if(len!=-1){
				value = value.replaceAll(",", "");
			}
			obj = new Float(value);
			break;
		case Types.INTEGER:
			len = value.indexOf(",");
			if(len!=-1){
				value = value.replaceAll(",", "");
			}
			obj = new Integer(value);
			break;
		case Types.VARCHAR:
		case Types.CHAR:
			obj = value;
			break;
		case Types.TINYINT:
		case Types.SMALLINT:
			obj = new Short(value);
			break;
		case Types.TIME:
			sqlType = java.sql.Types.TIME;
			int index = value.indexOf(" ");
			if(index!=-1){
				value = value.substring(index+1);
			}
			try{
				// The time part is parsed with the HH:mm pattern, and the Time is built from the
				// parsed instant's milliseconds.
				java.util.Date d = DateUtils.stringToDate("HH:mm", value);
				obj = new Time(d.getTime());				
			} catch(ParseException e) {
				return null;
			}
			break;
		case Types.TIMESTAMP:
			// Text with no colon becomes a DATE. The code changes to DATE only after a successful
			// parse; on failure it stays TIMESTAMP and the raw text's bytes are sent as a stream.
			if(value.indexOf(":") == -1) {
				try{
					java.util.Date d = DateUtils.stringToDate("yyyy-MM-dd", value);
					obj = new Date(d.getTime());				
					sqlType = java.sql.Types.DATE;
				} catch(ParseException e) {
					e.printStackTrace();
					//解析失败时按二进制流传递
					obj = new ByteArrayInputStream(value.getBytes());
				}

			} else {
				try{
					// Text with a colon is parsed with yyyy-MM-dd HH:mm, and a failure returns
					// null.
					java.util.Date d = DateUtils.stringToDate("yyyy-MM-dd HH:mm", value);
					obj = new Timestamp(d.getTime());				
				} catch(ParseException e) {
					e.printStackTrace();
					return null;
				}
			}
			break;
		default:
			obj = value;
		}
		return new SqlTypeValue(sqlType, obj);
	}

	/**
	 * The type code comes from the value's runtime class. A null value or an unmatched class, such
	 * as a plain java.util.Date, keeps Integer.MIN_VALUE. The java.sql Date, Timestamp and Time
	 * classes do not extend one another, so the order of these checks does not change the result.
	 */
	public static SqlTypeValue getSqlTypeValue(Object obj){
		int sqlType =  Integer.MIN_VALUE;
		if(obj == null){
			return new SqlTypeValue(sqlType,obj);
		}else{
			if(obj instanceof String){
				sqlType = java.sql.Types.VARCHAR;
			}else if(obj instanceof Integer){
				sqlType = java.sql.Types.INTEGER;
			}else if(obj instanceof Short){
				sqlType = java.sql.Types.SMALLINT;
			}else if(obj instanceof Float){
				sqlType = java.sql.Types.FLOAT;
			}else if(obj instanceof Long){
				sqlType = java.sql.Types.BIGINT;
			}else if(obj instanceof Double){
				sqlType = java.sql.Types.DOUBLE;
			}else if(obj instanceof BigDecimal){
				sqlType = java.sql.Types.DECIMAL;
			}else if(obj instanceof Date){
				sqlType = java.sql.Types.DATE;
			}else if(obj instanceof Timestamp){
				sqlType = java.sql.Types.TIMESTAMP;
			}else if(obj instanceof Time){
				sqlType = java.sql.Types.TIME;
			}else if(obj instanceof InputStream){
				sqlType = java.sql.Types.BINARY;
			}
			else if(obj instanceof Boolean){
				sqlType = java.sql.Types.BIT;
			}
			return new SqlTypeValue(sqlType,obj);
		}
	}
	
	/**
	 * Empty or null text gives null. Unlike getSqlTypeValue, there is no trimming and no comma
	 * removal, and the value "nvl" gets no special handling. Only the type name "nvl" forces null.
	 */
	public static Object getObject(String xmlType,String value){
		if(value == null || value.length() == 0){
			return null;
		}else{
			if(STRING_TYPE.equals(xmlType)){
				return (String) value;	
			}else if(INT_TYPE.equals(xmlType)){
				int len = value ==null?0:value.length();
				if(len == 0) {
					return new Integer(0);
				}
				// The result type is chosen by string length as in getSqlTypeValue, except that 19
				// or more characters return null instead of a Long.
				if(len < 5){//short -32768~32767 
					return new Short(value);
				}else if(len < 10){
					return Integer.valueOf(value);
				}else if(len < 19){
					return Long.valueOf(value);
				}else {
					return null;
				}
			}else if(FLOAT_TYPE.equals(xmlType)){
				return new Float(value);
			}else if(DOUBLE_TYPE.equals(xmlType)){
				return new Double(value);
			}else if(DECIMAL_TYPE.equals(xmlType)){
				return new BigDecimal(value);
			}else if(LONG_TYPE.equals(xmlType)){
				return new Long(value);
			}else if(BOOL_TYPE.equals(xmlType)){
				return Boolean.valueOf(value);
			}else if(DATE_TYPE.equals(xmlType)){
				try{
					return DateUtils.convertStringToDate(value);
				} catch(ParseException e) {
					e.printStackTrace();
					return null;
				}
			}else if(TIME_TYPE.equals(xmlType)){
				try{
					return DateUtils.stringToDate("HH:mm", value);
				} catch(ParseException e) {
					e.printStackTrace();
					return null;
				}
			}else if(TIMESTAMP_TYPE.equals(xmlType)){
				try{
					if(value != null && value.indexOf(":") == -1) {
						return DateUtils.stringToDate("yyyy-MM-dd", value);
					} else {
						return DateUtils.stringToDate("yyyy-MM-dd HH:mm", value);
					}
				} catch(ParseException e) {
					e.printStackTrace();
					return null;
				}
			}else if(NULL.equals(xmlType)){
				return null;
			}
			// Type names without a branch, such as binary and longvar, return the text unchanged.
			return value;
		}
	}
	
	/**
	 * This variant parses with the JDBC valueOf methods instead of DateUtils, so their exact
	 * formats apply and failures throw. It does no trimming or comma removal, handles BIGINT, and
	 * returns TINYINT and unlisted codes as the raw string.
	 */
	public static Object getObject(int sqlType,String value){
		if(value == null || value.length() == 0){
			return null;
		}else{
			Object obj = null;
			switch(sqlType) {
			case Types.BINARY:
				obj = new ByteArrayInputStream(value.getBytes());
				break;
			case Types.BIGINT:
			case Types.NUMERIC:
				obj = new Long(value);
				break;
			case Types.BIT:
				obj = Boolean.valueOf(value);
				break;
			case Types.DATE:
				int inex = value.indexOf(" ");
				if(inex != -1){
					value = value.substring(0,inex);
				}
				obj = Date.valueOf(value);
				break;
			case Types.DECIMAL:
				obj = new BigDecimal(value);
				break;
			case Types.DOUBLE:
				obj = new Double(value);
				break;
			case Types.FLOAT:
				obj = new Float(value);
				break;
			case Types.INTEGER:
				obj = new Integer(value);
				break;
			case Types.VARCHAR:
			case Types.CHAR:
				obj = value;
				break;
			case Types.SMALLINT:
				obj = new Short(value);
				break;
			case Types.TIME:
				sqlType = java.sql.Types.TIME;
				int index = value.indexOf(" ");
				if(index!=-1){
					value = value.substring(index+1);
				}
				obj = Time.valueOf(value);
				break;
			case Types.TIMESTAMP:
				// Text with no colon yields a java.sql.Date even though the code asked for
				// TIMESTAMP.
				if(value.indexOf(":") == -1) {
					obj = Date.valueOf(value);
				} else {
					obj = Timestamp.valueOf(value);
				}
				break;
			default:
				obj = value;
			}
			return obj;
		}
	}
}
