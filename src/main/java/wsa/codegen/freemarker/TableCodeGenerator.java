/*
 * Generates web page scaffolding for a database table from the column metadata view and a request
 * XML, and also lists a table's columns so that request can be built. listColumns answers a select
 * request with one row per column, carrying a suggested display width and alignment. singleCodeGen
 * and mutilCodeGen parse the request XML into ColumnInfo objects and create the output directory
 * under the servlet root. They then register the service and its operations in ws_service and
 * ws_operation, merge each column with its database metadata, and pass the sorted columns to
 * genEditSingleTbl or genUneditSingleTbl. Those two render FreeMarker templates into HTML and
 * JavaScript files. All database work uses the connection ConnectionHolder returns for the current
 * call.
 */
package wsa.codegen.freemarker;

import freemarker.template.Configuration;
import freemarker.template.ObjectWrapper;
import freemarker.template.Template;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import jdbc.ConnectionHolder;
import jdbc.SqlTypeValue;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import util.XmlUtils;

import wsa.connector.ConnectorException;
import wsa.context.MessageContext;
import wsa.model.CustomInMessage;
import wsa.model.SelectInMessage;
import wsa.model.WhereClause;
import wsa.xml.XmlBufferWriter;

public class TableCodeGenerator {
	/**
	 * Element names in the request XML; each is compared exactly against a child node's name.
	 */
	private static final String SERVICE_NAME = "SERVICE_NAME";
	private static final String NAMESPACE = "NAMESPACE";
	private static final String TABLE_NAME = "TABLE_NAME";
	private static final String OBJECT_TYPE = "OBJECT_TYPE";
	private static final String COMMENTS = "COMMENTS";
	private static final String PATH = "PATH";
	private static final String AUTHOR = "AUTHOR";
	private static final String FIELDS = "fields";
	private static final String QUERYS = "querys";
	private static final String COLUMN_NAME = "COLUMN_NAME";
	/**
	 * Object type that, compared case-insensitively, adds the save operation and the validate, Add
	 * and Edit outputs.
	 */
	private static final String TABLE = "TABLE";
	/**
	 * WEB_INF and FREEMARKER together locate the template directory below the application's real
	 * root.
	 */
	private static final String WEB_INF = "WEB-INF";
	private static final String FREEMARKER = "freemarker";
	/**
	 * Attribute holding the editable flag; only the exact value "1" counts as editable, on the
	 * settings element and on each detail element.
	 */
	private static final String EDITABLE = "editable";
	/**
	 * Attribute names read from each detail element in mutilCodeGen.
	 */
	private static final String REF_ID = "REF_ID";
	private static final String DETAILS = "details";
	private static final String TITLE = "TITLE";
	private static final String MASTER_ID = "MASTER_ID";		
	
	/**
	 * 获取表中字段信息
	 * @param mtx
	 * @throws ConnectorException
	 */
	public void listColumns(MessageContext mtx) throws ConnectorException {
		Connection conn = ConnectionHolder.getCurrentConnection();
		SelectInMessage sim = (SelectInMessage) mtx.getInMsg();
		XmlBufferWriter xbw = mtx.getResponseEnv();
		String operationResponse = sim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns",sim.getNamespace());
		// The table name is the first value of the first where clause in the select request; the
		// cast chain expects the request to have exactly that shape.
		String tableName = (String) ((SqlTypeValue)((WhereClause)sim.getQuerys().get(0)).getValues().get(0)).getValue();
		try {
			// Each result row describes one column; TYPE_CODE is compared below against
			// java.sql.Types constants.
			PreparedStatement pstmt = conn.prepareStatement("select column_name,comments,column_size,type_code,is_pk from V_WS_COL_MATAINFO where table_name = ?");
			pstmt.setString(1, tableName);
			ResultSet rs = pstmt.executeQuery();
			xbw.writeStartElement("rows");
			// SEQ numbering starts at 1 and follows the order in which the view returns rows.
			int index = 1;
			while(rs.next()){
				String colName = rs.getString(1);
				String comments = rs.getString(2);
				String refCode = null;
				// A missing or blank comment falls back to the column name, so the label is never
				// empty.
				if(null == comments || comments.trim().length() == 0){
					comments = colName;
				}else{
					// Only the first "(" and the first ")" after it are used. The text between them becomes
					// the reference code and the text before "(" becomes the label. For example,
					// "Status(STATUS_CD)" gives label "Status" and refCode "STATUS_CD".
					int fcomma = comments.indexOf("(");
					int lcomma = comments.indexOf(")", fcomma);
					// When "(" is absent, indexOf(")", -1) searches from the start, so the fcomma
					// check keeps a lone ")" from producing a reference code.
					if( fcomma != -1 && lcomma != -1){
						refCode = comments.substring(fcomma + 1, lcomma);
						comments = comments.substring(0, fcomma);
					}
				}
				int colsize = rs.getInt(3);
				int typeCode = rs.getInt(4);
				int isPk = rs.getInt(5);
				xbw.writeStartElement("row");
				xbw.writeStartElement(COLUMN_NAME);
				xbw.writeCharacters(colName);
				xbw.writeEndElement();
				xbw.writeStartElement(COMMENTS);
				xbw.writeCharacters(comments);
				xbw.writeEndElement();
				// len is a suggested display width and align a code: 0 plain, 1 centred, 2 right,
				// the same codes singleCodeGen turns into CSS.
				int len = 0;
				int align = 0;
				// Branch order matters: a reference code wins over the type, so a DATE column with
				// a code gets width 80 and align 0.
				if( refCode != null){
					len = 80;
				}else if( Types.DATE == typeCode || Types.TIME == typeCode){
					len = 70;
					align = 1;
				}else if( Types.TIMESTAMP == typeCode ){
					len = 140;
					align = 1;
				}else if( Types.INTEGER == typeCode){
					len = 70;
					align = 2;
				}else if( Types.SMALLINT == typeCode){
					len = 50;
					align = 2;
				}else if( Types.DECIMAL == typeCode || Types.NUMERIC == typeCode){
					len = 90;
					align = 2;
				}else if( Types.CHAR == typeCode){
					len = 40;
					align = 1;
				}else if( Types.VARCHAR == typeCode && colsize == 1){
					len = 40;
					align = 1;
				}else if( Types.VARCHAR == typeCode && colsize == 30){
					len = 60;
					align = 1;
				}else{
					// Default width is two units per character, capped at 300: VARCHAR(100) gives
					// 200, VARCHAR(200) gives 400 and is cut to 300.
					len = colsize * 2;
					if(len > 300){
						len = 300;						
					}
					align = 0;
				}
				xbw.writeStartElement("COLUMN_LEN");
				xbw.writeCharacters(len);
				xbw.writeEndElement();
				xbw.writeStartElement("COLUMN_ALIGN");
				xbw.writeCharacters(align);
				xbw.writeEndElement();
				xbw.writeStartElement("SEQ");
				xbw.writeCharacters(index);
				xbw.writeEndElement();	
				xbw.writeStartElement("IS_PK");
				xbw.writeCharacters(isPk);
				xbw.writeEndElement();
				xbw.writeEndElement();
				index++;
			}
			rs.close();
			pstmt.close();
			// Closes the rows element inside the try; the outer response element is closed after
			// it.
			xbw.writeEndElement();
		}catch(SQLException e){
			throw new ConnectorException(e);
		}
		xbw.writeEndElement();
	}	
	
	/**
	 * 单一数据表生成
	 * @throws ConnectorException
	 */
	public void singleCodeGen(MessageContext mtx) throws ConnectorException{
		Connection conn = ConnectionHolder.getCurrentConnection();
		CustomInMessage cim = (CustomInMessage) mtx.getInMsg();
		XmlBufferWriter xbw = mtx.getResponseEnv();
		String operationResponse = cim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns",cim.getNamespace());
		Document doc = null;
		try{
			// The request carries a raw XML string; any parse failure is wrapped so the caller
			// only sees ConnectorException.
			doc = XmlUtils.getDocument(cim.getXml());
		}catch(Exception e1){
			throw new ConnectorException(e1);
		}
		// The settings element is the root's first child, and every child below it is cast to
		// Element, so the XML must hold no text or whitespace nodes between elements.
		Element em = (Element) doc.getDocumentElement().getFirstChild();
		String editable = em.getAttribute(EDITABLE);//是否可编辑
		NodeList nl = em.getChildNodes();
		int len = nl.getLength();	
		String serviceName = null;
		String namespace = null;
		String tableName = null;
		String objectType = null;
		String path = null;
		String author = null;
		String ctxpath = null;
		Map<String, ColumnInfo> fields = new HashMap<String,ColumnInfo>();
		List<String> filters = new ArrayList<String>(); //filter fields
		// Each recognised child sets one setting; unknown names are ignored and a repeated name
		// overwrites the earlier value.
		for(int i=0;i<len;i++){
			Element row = (Element) nl.item(i);
			String nodeName = row.getNodeName();
			if( SERVICE_NAME.equals(nodeName)){
				serviceName = row.getTextContent();
			}else if( NAMESPACE.equals(nodeName)){
				namespace = row.getTextContent();
			}else if( TABLE_NAME.equals(nodeName)){
				// Upper-cased because the name is used as the key for the metadata view and in the
				// generated file names.
				tableName = row.getTextContent();
				tableName = tableName.toUpperCase();
			}else if( OBJECT_TYPE.equals(nodeName)){
				objectType = row.getTextContent();
			}else if( PATH.equals(nodeName)){
				// One leading and one trailing slash are trimmed: "/sys/user/" becomes "sys/user".
				path = row.getTextContent();
				if(path.startsWith("/")){
					path = path.substring(1);
				}
				if(path.endsWith("/")){
					path = path.substring(0,path.length() - 1);
				}
			}else if( AUTHOR.equals(nodeName)){
				author = row.getTextContent();
			}else if( FIELDS.equals(nodeName)){
				NodeList fnl = row.getChildNodes();
				int flen = fnl.getLength();
				// Each field entry holds, in fixed sibling order, column name, label, width,
				// alignment code and sequence; position, not element name, decides the meaning.
				for(int j=0;j<flen;j++ ){
					row = (Element)fnl.item(j);
					Element firstNode = (Element) row.getFirstChild();
					String columnName = firstNode.getTextContent();
					Element nextNode = (Element) firstNode.getNextSibling();
					String comments = nextNode.getTextContent();
					nextNode = (Element) nextNode.getNextSibling();
					String colLen = nextNode.getTextContent();
					if(colLen == null || colLen.trim().length() == 0){
						colLen = "60";
					}
					nextNode = (Element) nextNode.getNextSibling();
					String colAlign = nextNode.getTextContent();
					if(colAlign == null || colAlign.trim().length() == 0){
						colAlign = "0";
					}
					// Alignment codes become inline CSS; a value other than 0, 1 or 2 is passed on
					// unchanged as the style text.
					if("0".equals(colAlign)){
						colAlign = "";
					}else if("1".equals(colAlign)){
						colAlign = "text-align:center";
					}else if("2".equals(colAlign)){
						colAlign = "text-align:right";
					}
					nextNode = (Element) nextNode.getNextSibling();
					String seq = nextNode.getTextContent();
					if(seq == null || seq.trim().length() == 0){
						seq = "1";
					}
					ColumnInfo ci = new ColumnInfo();
					ci.setColumnName(columnName);
					ci.setComment(comments);
					// Width and sequence must parse as integers; otherwise NumberFormatException
					// leaves the method unwrapped.
					ci.setColumnLen(Integer.parseInt(colLen));
					ci.setColumnAlign(colAlign);
					ci.setSeq(Integer.parseInt(seq));
					// Keyed by exact column name so the metadata loop can pair each database
					// column with its request settings; a duplicate name keeps the last entry.
					fields.put(columnName,ci);
				}
			}else if( QUERYS.equals(nodeName)){
				NodeList qnl = row.getChildNodes();
				int qlen = qnl.getLength();
				for(int j=0; j<qlen; j++){
					// Only the first child of each query entry, the column name, is kept as a
					// filter.
					row = (Element)qnl.item(j);
					Element firstNode = (Element) row.getFirstChild();
					String columnName = firstNode.getTextContent();
					filters.add(columnName);
				}
			}
		}
		nl = null;
		em = null;
		doc = null;
		//附加上下文信息
		String realpath = ((ServletContext) mtx.getAttribute("SERVLET_CONTEXT")).getRealPath("/");
		// Trace for "sys/user": segments sys and user give ctxpath "../../", output directory
		// root/sys/user and url "/sys/user/Main.html".
		String[] paths = path.split("/");
		len = paths.length;
		StringBuilder sb = new StringBuilder();
		File baseDir = new File(realpath);
		File outp = baseDir;
		for( int i=0; i< len; i++){
			sb.append("../");
			outp = new File(outp, paths[i]);
			try{
				// Checked after every segment on canonical paths, so a segment such as ".." that
				// climbs above the root stops the call before any directory is made there.
				if( !isWithin(baseDir, outp)){
					throw new IOException("Path outside of application root: " + path);
				}
			}catch(IOException e){
				throw new ConnectorException(e);
			}
			if( !outp.exists()){
				// mkdir makes one level per pass; the parent was created in the previous pass.
				outp.mkdir();
			}	
		}
		// One "../" per segment lets the generated pages refer back to the application root from
		// their own directory.
		ctxpath = sb.toString();
		sb.setLength(0);sb.append("/");sb.append(path);sb.append("/Main.html");String url = sb.toString();
		sb.setLength(0);		
		try{
			// The service is registered as enabled and pointed at the generated Main.html.
			PreparedStatement pstmt = conn.prepareStatement("insert into ws_service (namespace, service_name, url, author, enable) values (?, ?, ?, ?, ?)");
			pstmt.setString(1, namespace);
			pstmt.setString(2, serviceName);
			pstmt.setString(3, url);
			pstmt.setString(4, author);
			pstmt.setInt(5, 1);
			pstmt.executeUpdate();
			pstmt.close();
			// Operation names are list or save plus the namespace with its first character
			// title-cased: namespace "user" gives listUser and saveUser.
			String operation = capitalize(namespace);
			pstmt = conn.prepareStatement("insert into ws_operation (namespace, operation, description, table_name, globable, mainable) values (?, ?, ?, ?, ?, ?)");
			pstmt.setString(1, namespace);
			pstmt.setString(2, "list" + operation);
			pstmt.setString(3, "浏览" + serviceName);
			pstmt.setString(4, tableName);
			pstmt.setInt(5, 0);
			pstmt.setInt(6, 1);
			// addBatch keeps the current parameters, so the statement can be refilled for the
			// optional save row and both rows sent in one executeBatch.
			pstmt.addBatch();
			if(TABLE.equalsIgnoreCase(objectType)){
				pstmt.setString(1, namespace);
				pstmt.setString(2, "save" + operation);
				pstmt.setString(3, "保存" + serviceName);
				pstmt.setString(4, tableName);
				pstmt.setInt(5, 0);
				pstmt.setInt(6, 1);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			pstmt.close();
			//列matainfo
			pstmt = conn.prepareStatement("select column_name, nullable, column_size, decimal_digits, type_name, type_code, is_pk, pk_policy,comments from v_ws_col_matainfo where table_name = ?");
			pstmt.setString(1, tableName);
			ResultSet rs = pstmt.executeQuery();
			List<ColumnInfo> cols = new ArrayList<ColumnInfo>();
			while(rs.next()){
				String colName = rs.getString(1);
				// Removing the entry pairs each database column with the settings sent for it; the
				// view decides which columns exist, and request fields with no matching column are
				// dropped by the clear below.
				ColumnInfo ci = fields.remove(colName);
				// The view reports nullable and is_pk as 1 for true.
				ci.setNullable(rs.getInt(2) == 1);
				ci.setColumnSize(rs.getInt(3));
				ci.setDecimalDigits(rs.getInt(4));
				ci.setTypeName(rs.getString(5));
				ci.setTypeCode(rs.getInt(6));
				ci.setPrimaryKey(rs.getInt(7) == 1);
				ci.setPkPolicy(rs.getInt(8));
				String refCode = null;
				String comments = rs.getString(9);
				// The reference code comes from the database comment by the same parenthesis rule
				// as listColumns, while the label keeps the text sent in the request.
				if(comments != null ){
					int fcomma = comments.indexOf("(");
					int lcomma = comments.indexOf(")", fcomma);
					if( fcomma != -1 && lcomma != -1){
						refCode = comments.substring(fcomma + 1, lcomma);
					}
				}				
				ci.setRefCode(refCode);
				cols.add(ci);
			}
			fields.clear();
			rs.close();
			pstmt.close();
			// Sorted by the natural order ColumnInfo defines before any template sees the list.
			Collections.sort(cols);
			// A new FreeMarker configuration per call loads templates from WEB-INF/freemarker
			// under the root; BEANS_WRAPPER exposes ColumnInfo getters to the templates.
			Configuration cfg = new Configuration();
			File tplDir = new File(realpath,WEB_INF);
			tplDir = new File(tplDir,FREEMARKER);
			cfg.setDirectoryForTemplateLoading(tplDir);
			cfg.setObjectWrapper(ObjectWrapper.BEANS_WRAPPER);
			// Shared variables reach every template rendered with this configuration, even after a
			// generator clears its own data model.
			cfg.setSharedVariable("title", serviceName);
			cfg.setSharedVariable("ctxpath",ctxpath);
			cfg.setSharedVariable("namespace",namespace);
			cfg.setSharedVariable("author",author);
			cfg.setSharedVariable("tblname",tableName);
			// Only "1" selects the editable pages; a missing attribute reads as an empty string
			// and gives the read-only set.
			if("1".equals(editable)){
				genEditSingleTbl(cols,filters,cfg,outp,objectType,tableName);
			}else{
				genUneditSingleTbl(cols,filters, cfg,outp,objectType,tableName);
			}
			// svl = 1 signals success and is written only when generation finished without an
			// exception.
			xbw.writeStartElement("svl");
			xbw.writeCharacters(1);
			xbw.writeEndElement();
		}catch(SQLException e){
			throw new ConnectorException(e);
		}catch(Exception e){
			throw new ConnectorException(e);
		}		
		xbw.writeEndElement();
	}
	
	/**
	 * 可编辑单表
	 * @param cols
	 * @param filters
	 * @param cfg
	 * @param outp
	 * @param objectType
	 * @param tableName
	 * @throws Exception
	 */
	private void genEditSingleTbl(List<ColumnInfo> cols,List<String> filters,Configuration cfg, File outp, String objectType,String tableName)throws Exception{
		// Data model handed to both templates; the shared variables from the configuration are
		// visible as well.
		Map<String, Object> root = new HashMap<String, Object>();
		root.put("cols", cols);
		Set<String> decodes = new HashSet<String>();//references
		List<String> pks = new ArrayList<String>();//primary keys
		List<ColumnInfo> flts = new ArrayList<ColumnInfo>(); //filters columns
		List<ColumnInfo> elements = new ArrayList<ColumnInfo>(); //not PK columns		
		// pkPolicy ends as the policy of the last primary-key column in cols order, and pkField as
		// the last primary key with a non-zero policy, or null if none.
		String pkField = null;
		int pkPolicy = 0;
		Iterator<ColumnInfo> it = cols.iterator();
		while(it.hasNext()){
			ColumnInfo col = it.next();
			String refCode = col.getRefCode();
			String colName = col.getColumnName();
			if(refCode != null){
				// A set, so a reference code used by several columns appears once.
				decodes.add(refCode);
			}
			if(col.isPrimaryKey()){
				pks.add(colName);
				pkPolicy = col.getPkPolicy();
				if(pkPolicy != 0 ){ 
					pkField = colName; //自动生成主键
				}
			}
			// Filter columns keep the sorted cols order, not the order of the querys element.
			if(filters.contains(colName)){
				flts.add(col);
			}
			// Primary keys filled by a non-zero policy are left out of elements, which holds the
			// columns a user enters.
			if( col.isPrimaryKey() && pkPolicy != 0 ){ // PK ,and not input;
			}else{
				elements.add(col);
			}
		}
		root.put("decodes", decodes);
		root.put("pks", pks);
		root.put("pkPolicy", new Integer(pkPolicy) );
		root.put("filters", flts);
		root.put("objecttype", objectType );
		root.put("pkfield", pkField);
		//Main
		Template tpl = cfg.getTemplate("singleedittblmain.ftl");
		File outfile = new File(outp,"Main.html");				
		// OutputStreamWriter without a charset writes in the platform default encoding; an
		// existing Main.html is overwritten.
		Writer out = new OutputStreamWriter(new FileOutputStream(outfile));
		try{
			tpl.process(root,out);
			out.flush();
		}finally{
			out.close();
		}
		//validateRowSet
		outfile = new File(outp,tableName + "_validate.js");
		if( !isWithin(outp, outfile)){
			throw new IOException("Path outside of output directory: " + tableName);
		}
		out = new OutputStreamWriter(new FileOutputStream(outfile));
		// The row-set validation script is rendered from the same data model as Main.html.
		tpl = cfg.getTemplate("validateRowSet.ftl");
		try{
			tpl.process(root,out);
			out.flush();
		}finally{
			out.close();
		}
	}
	
	/**
	 * 创建不可编辑单表
	 * @param cols
	 * @param filters
	 * @param cfg
	 * @param outp
	 * @param objectType
	 * @param tableName
	 * @throws Exception
	 */
	private void genUneditSingleTbl(List<ColumnInfo> cols,List<String> filters,Configuration cfg, File outp, String objectType,String tableName)throws Exception{
		Map<String, Object> root = new HashMap<String, Object>();
		root.put("cols", cols);
		Set<String> decodes = new HashSet<String>();//references
		List<String> pks = new ArrayList<String>();//primary keys
		List<ColumnInfo> flts = new ArrayList<ColumnInfo>(); //filters columns
		List<ColumnInfo> elements = new ArrayList<ColumnInfo>(); //not PK columns
		//获取非特殊字段（memo）列
		String memo = null;	
		String pkField = null;
		int pkPolicy = 0;
		Iterator<ColumnInfo> it = cols.iterator();
		while(it.hasNext()){
			ColumnInfo col = it.next();
			String refCode = col.getRefCode();
			String colName = col.getColumnName();
			if(refCode != null){
				decodes.add(refCode);
			}
			if(col.isPrimaryKey()){
				pks.add(colName);
				pkPolicy = col.getPkPolicy();
				if(pkPolicy != 0 ){ 
					pkField = colName; //自动生成主键
				}
			}
			// A column named MEMO in any case becomes memo for the Add and Edit pages and is kept
			// out of elements; with several matches the last wins.
			if( colName.equalsIgnoreCase("MEMO") ){
				memo = colName;
			}
			if(filters.contains(colName)){
				flts.add(col);
			}
			if( colName.equalsIgnoreCase("MEMO") || (col.isPrimaryKey() && pkPolicy !=0  )){ 
			}else{
				elements.add(col);
			}
		}
		// Here an absent generated key becomes an empty string before it reaches the templates.
		if(pkField == null){
			pkField = "";
		}
		root.put("decodes", decodes);
		root.put("pks", pks);
		root.put("pkPolicy", new Integer(pkPolicy) );
		root.put("filters", flts);
		root.put("pkfield", pkField);
		root.put("objecttype", objectType );
		//Main
		Template tpl = cfg.getTemplate("singletblmain.ftl");
		File outfile = new File(outp,"Main.html");				
		Writer out = new OutputStreamWriter(new FileOutputStream(outfile));
		try{
			tpl.process(root,out);
			out.flush();
		}finally{
			out.close();
		}
		// validate, Add and Edit pages are produced only for TABLE objects; other types get
		// Main.html alone.
		if( TABLE.equalsIgnoreCase(objectType) ){
			//validate
			outfile = new File(outp,tableName + "_validate.js");
			if( !isWithin(outp, outfile)){
				throw new IOException("Path outside of output directory: " + tableName);
			}
			out = new OutputStreamWriter(new FileOutputStream(outfile));
			tpl = cfg.getTemplate("validate.ftl");
			try{
				tpl.process(root,out);
				out.flush();
			}finally{
				out.close();
			}
			// The model is rebuilt for the form pages: list-page entries are dropped, while shared
			// variables such as title and tblname stay available through the configuration.
			root.clear();
			root.put("cols", cols );
			root.put("memo", memo);
			root.put("elements", elements);
			// evencount is the row count when elements are laid out two per row, rounded up: 5
			// elements give 3 with evenodd "0", 4 give 2 with "1".
			int size = elements.size();
			if( size%2 == 0){
				root.put("evencount", elements.size()/2);
				root.put("evenodd", "1");
			}else{
				root.put("evencount", elements.size()/2 + 1);
				root.put("evenodd", "0");
			}		
			//Add
			outfile = new File(outp,"Add.html");				
			out = new OutputStreamWriter(new FileOutputStream(outfile));
			tpl = cfg.getTemplate("Add.ftl");
			try{
				tpl.process(root,out);
				out.flush();
			}finally{
				out.close();
			}
			//Edit
			outfile = new File(outp,"Edit.html");				
			out = new OutputStreamWriter(new FileOutputStream(outfile));
			tpl = cfg.getTemplate("Edit.ftl");
			try{
				tpl.process(root,out);
				out.flush();
			}finally{
				out.close();
			}
		}	
	}
	
	/**
	 * 多表生成
	 * @throws ConnectorException
	 */
	public void mutilCodeGen(MessageContext mtx) throws ConnectorException{
		Connection conn = ConnectionHolder.getCurrentConnection();
		CustomInMessage cim = (CustomInMessage) mtx.getInMsg();
		XmlBufferWriter xbw = mtx.getResponseEnv();
		String operationResponse = cim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns",cim.getNamespace());
		Document doc = null;
		try{
			doc = XmlUtils.getDocument(cim.getXml());
		}catch(Exception e1){
			throw new ConnectorException(e1);
		}
		Element em = (Element) doc.getDocumentElement().getFirstChild();
		String editable = em.getAttribute(EDITABLE);//是否可编辑
		NodeList nl = em.getChildNodes();
		int len = nl.getLength();	
		String serviceName = null;
		String namespace = null;
		String tableName = null;
		String objectType = null;
		String path = null;
		String author = null;
		String ctxpath = null;
		Map<String, ColumnInfo> fields = new HashMap<String,ColumnInfo>();
		// Collects one DetailInfo per detail element, in document order.
		ArrayList<DetailInfo> details = new ArrayList<DetailInfo>();
		List<String> filters = new ArrayList<String>(); //filter fields		
		for(int i=0;i<len;i++){
			Element row = (Element) nl.item(i);
			String nodeName = row.getNodeName();
			if( SERVICE_NAME.equals(nodeName)){
				serviceName = row.getTextContent();
			}else if( NAMESPACE.equals(nodeName)){
				namespace = row.getTextContent();
			}else if( TABLE_NAME.equals(nodeName)){
				tableName = row.getTextContent();
				tableName = tableName.toUpperCase();
			}else if( OBJECT_TYPE.equals(nodeName)){
				objectType = row.getTextContent();
			}else if( PATH.equals(nodeName)){
				path = row.getTextContent();
				if(path.startsWith("/")){
					path = path.substring(1);
				}
				if(path.endsWith("/")){
					path = path.substring(0,path.length() - 1);
				}
			}else if( AUTHOR.equals(nodeName)){
				author = row.getTextContent();
			}else if( FIELDS.equals(nodeName)){
				NodeList fnl = row.getChildNodes();
				int flen = fnl.getLength();
				for(int j=0;j<flen;j++ ){
					row = (Element)fnl.item(j);
					Element firstNode = (Element) row.getFirstChild();
					String columnName = firstNode.getTextContent();
					Element nextNode = (Element) firstNode.getNextSibling();
					String comments = nextNode.getTextContent();
					nextNode = (Element) nextNode.getNextSibling();
					String colLen = nextNode.getTextContent();
					if(colLen == null || colLen.trim().length() == 0){
						colLen = "60";
					}
					nextNode = (Element) nextNode.getNextSibling();
					String colAlign = nextNode.getTextContent();
					if(colAlign == null || colAlign.trim().length() == 0){
						colAlign = "0";
					}
					if("0".equals(colAlign)){
						colAlign = "";
					}else if("1".equals(colAlign)){
						colAlign = "text-align:center";
					}else if("2".equals(colAlign)){
						colAlign = "text-align:right";
					}
					nextNode = (Element) nextNode.getNextSibling();
					String seq = nextNode.getTextContent();
					if(seq == null || seq.trim().length() == 0){
						seq = "1";
					}
					ColumnInfo ci = new ColumnInfo();
					ci.setColumnName(columnName);
					ci.setComment(comments);
					ci.setColumnLen(Integer.parseInt(colLen));
					ci.setColumnAlign(colAlign);
					ci.setSeq(Integer.parseInt(seq));
					fields.put(columnName,ci);
				}
			}else if( QUERYS.equals(nodeName)){
				NodeList qnl = row.getChildNodes();
				int qlen = qnl.getLength();
				for(int j=0; j<qlen; j++){
					row = (Element)qnl.item(j);
					Element firstNode = (Element) row.getFirstChild();
					String columnName = firstNode.getTextContent();
					filters.add(columnName);
				}
			}else if( DETAILS.equals(nodeName)){
				NodeList dnl = row.getChildNodes();
				int dlen = dnl.getLength();
				for(int j=0; j<dlen; j++){
					row = (Element)dnl.item(j);
					DetailInfo di = new DetailInfo();
					details.add(di);
					String title = row.getAttribute(TITLE);
					String dtableName = row.getAttribute(TABLE_NAME);
					String refId = row.getAttribute(REF_ID);
					String masterId = row.getAttribute(MASTER_ID);
					String iseditable = row.getAttribute(EDITABLE);
					if( "1".equals(iseditable)){
						di.setEditable(true);
					}else{
						di.setEditable(false);
					}
					di.setTitle(title);
					di.setTableName(dtableName);
					di.setRefId(refId);
					di.setMasterId(masterId);
					NodeList detailnl = row.getChildNodes();
					int detaillen = detailnl.getLength();
					for(int k=0; k<detaillen; k++){
						row = (Element)detailnl.item(k);
						NodeList fnl = row.getChildNodes();
						int flen = fnl.getLength();
						for(int l=0;l<flen;l++ ){
							row = (Element)fnl.item(l);
							// Detail fields are read as plain Node; an entry holding only a column
							// name has no next sibling and is skipped, others use the same
							// five-position layout and defaults as master fields.
							Node firstNode =  row.getFirstChild();
							String columnName = firstNode.getTextContent();
							Node nextNode = firstNode.getNextSibling();
							if(nextNode != null){
								String comments = nextNode.getTextContent();
								nextNode = nextNode.getNextSibling();
								String colLen = nextNode.getTextContent();
								if(colLen == null || colLen.trim().length() == 0){
									colLen = "60";
								}
								nextNode = nextNode.getNextSibling();
								String colAlign = nextNode.getTextContent();
								if(colAlign == null || colAlign.trim().length() == 0){
									colAlign = "0";
								}
								if("0".equals(colAlign)){
									colAlign = "";
								}else if("1".equals(colAlign)){
									colAlign = "text-align:center";
								}else if("2".equals(colAlign)){
									colAlign = "text-align:right";
								}
								nextNode = nextNode.getNextSibling();
								String seq = nextNode.getTextContent();
								if(seq == null || seq.trim().length() == 0){
									seq = "1";
								}
								ColumnInfo ci = new ColumnInfo();
								ci.setColumnName(columnName);
								ci.setComment(comments);
								ci.setColumnLen(Integer.parseInt(colLen));
								ci.setColumnAlign(colAlign);
								ci.setSeq(Integer.parseInt(seq));
								// Stored under its column name within this detail.
								di.addField(columnName, ci);								
							}
						}
					}
				}
			}
		}
		nl = null;
		em = null;
		doc = null;
		//附加上下文信息
		String realpath = ((ServletContext) mtx.getAttribute("SERVLET_CONTEXT")).getRealPath("/");
		// Path handling, directory creation and the root check work exactly as in singleCodeGen.
		String[] paths = path.split("/");
		len = paths.length;
		StringBuilder sb = new StringBuilder();
		File baseDir = new File(realpath);
		File outp = baseDir;
		for( int i=0; i< len; i++){
			sb.append("../");
			outp = new File(outp, paths[i]);
			try{
				if( !isWithin(baseDir, outp)){
					throw new IOException("Path outside of application root: " + path);
				}
			}catch(IOException e){
				throw new ConnectorException(e);
			}
			if( !outp.exists()){
				outp.mkdir();
			}	
		}
		ctxpath = sb.toString();
		sb.setLength(0);sb.append("/");sb.append(path);sb.append("/Main.html");String url = sb.toString();
		sb.setLength(0);		
		try{
			PreparedStatement pstmt = conn.prepareStatement("insert into ws_service (namespace, service_name, url, author, enable) values (?, ?, ?, ?, ?)");
			pstmt.setString(1, namespace);
			pstmt.setString(2, serviceName);
			pstmt.setString(3, url);
			pstmt.setString(4, author);
			pstmt.setInt(5, 1);
			pstmt.executeUpdate();
			pstmt.close();
			String operation = capitalize(namespace);
			pstmt = conn.prepareStatement("insert into ws_operation (namespace, operation, description, table_name, globable, mainable) values (?, ?, ?, ?, ?, ?)");
			pstmt.setString(1, namespace);
			pstmt.setString(2, "list" + operation);
			pstmt.setString(3, "浏览" + serviceName);
			pstmt.setString(4, tableName);
			pstmt.setInt(5, 0);
			pstmt.setInt(6, 1);
			pstmt.addBatch();
			if(TABLE.equalsIgnoreCase(objectType)){
				pstmt.setString(1, namespace);
				pstmt.setString(2, "save" + operation);
				pstmt.setString(3, "保存" + serviceName);
				pstmt.setString(4, tableName);
				pstmt.setInt(5, 0);
				pstmt.setInt(6, 1);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			pstmt.close();
			//列matainfo
			pstmt = conn.prepareStatement("select column_name, nullable, column_size, decimal_digits, type_name, type_code, is_pk, pk_policy,comments from v_ws_col_matainfo where table_name = ?");
			pstmt.setString(1, tableName);
			ResultSet rs = pstmt.executeQuery();
			List<ColumnInfo> cols = new ArrayList<ColumnInfo>();
			while(rs.next()){
				String colName = rs.getString(1);
				// The master table's columns are paired with the master fields the same way as in
				// singleCodeGen.
				ColumnInfo ci = fields.remove(colName);
				ci.setNullable(rs.getInt(2) == 1);
				ci.setColumnSize(rs.getInt(3));
				ci.setDecimalDigits(rs.getInt(4));
				ci.setTypeName(rs.getString(5));
				ci.setTypeCode(rs.getInt(6));
				ci.setPrimaryKey(rs.getInt(7) == 1);
				ci.setPkPolicy(rs.getInt(8));
				String refCode = null;
				String comments = rs.getString(9);
				if(comments != null ){
					int fcomma = comments.indexOf("(");
					int lcomma = comments.indexOf(")", fcomma);
					if( fcomma != -1 && lcomma != -1){
						refCode = comments.substring(fcomma + 1, lcomma);
					}
				}				
				ci.setRefCode(refCode);
				cols.add(ci);
			}
			fields.clear();
			rs.close();
			pstmt.close();
			Collections.sort(cols);
			Configuration cfg = new Configuration();
			File tplDir = new File(realpath,WEB_INF);
			tplDir = new File(tplDir,FREEMARKER);
			cfg.setDirectoryForTemplateLoading(tplDir);
			cfg.setObjectWrapper(ObjectWrapper.BEANS_WRAPPER);
			cfg.setSharedVariable("title", serviceName);
			cfg.setSharedVariable("ctxpath",ctxpath);
			cfg.setSharedVariable("namespace",namespace);
			cfg.setSharedVariable("author",author);
			cfg.setSharedVariable("tblname",tableName);
			if("1".equals(editable)){
				// Pages are rendered from the master table's columns with the same generators and
				// templates as singleCodeGen.
				genEditSingleTbl(cols,filters,cfg,outp,objectType,tableName);
			}else{
				genUneditSingleTbl(cols,filters, cfg,outp,objectType,tableName);
			}
			xbw.writeStartElement("svl");
			xbw.writeCharacters(1);
			xbw.writeEndElement();
		}catch(SQLException e){
			throw new ConnectorException(e);
		}catch(Exception e){
			throw new ConnectorException(e);
		}		
		xbw.writeEndElement();
	}

	
	/**
	 * Reports whether file is base itself or lies below it, comparing canonical paths so "." and
	 * ".." are resolved first. The separator is added to the prefix so /app/web does not count as
	 * inside /app/we. getCanonicalPath can throw IOException, which callers wrap or pass on.
	 */
	private static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	/**
	 * Title-cases only the first character and leaves the rest as is: "user" gives "User"; null
	 * and "" are returned unchanged.
	 */
	public static String capitalize(String str) {
        int strLen;
        if ((str == null) || ((strLen = str.length()) == 0)) {
            return str;
        } else {
			return new StringBuffer(strLen).append(Character.toTitleCase(str.charAt(0))).append(str.substring(1)).toString();
        }
    }
}
