/*
 * Generates one constants class covering every table whose name starts with a given prefix. main
 * repeats JavaGenerator's configuration and connection setup and then calls generateTblConstants
 * with the tableconstants.ftl template. generateTblConstants lists the matching tables from
 * ws_tables, loads each table's columns from ws_columns, and renders them all into a single class
 * named after the prefix with CONSTANTS appended.
 */
package tools;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import util.CipherUtils;
import util.DbNameConverter;

import wsa.meta.model.Column;

/**
 * 表常量类生成
 */
public class TableConstantsGenerator extends BaseGenerator {
    
    /**
     * Matched with LIKE against the prefix plus "%"; an "_" in the prefix is LIKE's
     * single-character wildcard, so it matches any character at that position.
     */
    private static final String TABLES_SQL = 
        "select a.table_name,a.table_type from ws_tables a where a.table_name like ? order by a.table_name";
    
    /**
     * Same column query as in JavaGenerator; the five columns are read by position below.
     */
    private static final String COLUMNS_SQL = 
        "select a.column_name,a.column_sname,a.data_type," +
        "a.data_length,a.data_scale from ws_columns a " +
        "where a.table_name = ? order by a.column_name";
    
    public static void main(String[] args) throws Exception {
        Properties cfgProp = new Properties();
        // Loaded through JavaGenerator.class from the classpath root, so this is the same
        // generator.properties that JavaGenerator reads.
        cfgProp.load(JavaGenerator.class.getResourceAsStream("/"+
                GenerateConstants.CONFIG_FILE));
        
        File basePath = new File(System.getProperty("user.dir"));
        File webappPath = new File(basePath,cfgProp.getProperty(GenerateConstants.WEBAPP_BASE_PATH));
        File webinfPath = new File(webappPath,WEB_INF);
        File cfgPath = new File(webinfPath,"classes");
        String tableName = cfgProp.getProperty(GenerateConstants.TABLE_NAME).trim();
        String javaBasePath = cfgProp.getProperty(GenerateConstants.JAVA_BASE_PATH).trim();
        String packageName = cfgProp.getProperty(GenerateConstants.PACKAGE_NAME).trim();
        
        Properties prop = new Properties();
        File wsafile = new File(cfgPath,"wsa.properties");
        FileInputStream wsaIn = new FileInputStream(wsafile);
        try {
            prop.load(wsaIn);
        } finally {
            wsaIn.close();
        }
        String cstr = prop.getProperty("connectors.list");
        String[] connectors = cstr.split("[,]");
        
        //get the first connector
        String dbtype = connectors[0];
        prop = new Properties();
        File dbfile = new File(cfgPath,dbtype + ".properties");
        FileInputStream dbIn = new FileInputStream(dbfile);
        try {
            prop.load(dbIn);
        } finally {
            dbIn.close();
        }
        
        String driverClass = prop.getProperty("driver-class");
        String driverUrl = prop.getProperty("driver-url");
        String user = CipherUtils.decrypt(prop.getProperty("user"));
        String password = CipherUtils.decrypt(prop.getProperty("password"));
        
        // The driver registers before DriverManager.getConnection is called, and the connection is
        // closed in the finally block below even when generation fails.
        Class.forName(driverClass);
        Connection conn = 
            DriverManager.getConnection(driverUrl, user, password);
        
        File templatePath = new File(webinfPath,GenerateConstants.CONFIG_PATH);
        File templateFile = new File(templatePath,GenerateConstants.TEMPLATE_TABLECONSTANTS);
        
        try {
            generateTblConstants(conn, tableName, templateFile, javaBasePath,packageName);
        } finally {
            conn.close();
        }
        
    }
    
    
    public static void generateTblConstants(Connection conn, 
            String tableName,File templateFile,String javaBasePath,String packageName) throws Exception {
        
        if(null==tableName || tableName.length()==0) {
            throw new Exception("tableName or javaBasePath can't be empty.");
        }
        if(null==javaBasePath || javaBasePath.length()==0) {
            throw new Exception("tableName or javaBasePath can't be empty.");
        }
        // The prefix is upper-cased before it is used in the LIKE pattern.
        tableName = tableName.toUpperCase();
        List<TableInfo> tables = new ArrayList<TableInfo>();
        
        PreparedStatement pstmt = conn.prepareStatement(TABLES_SQL);
        pstmt.setString(1, tableName+"%");
        ResultSet rs = pstmt.executeQuery();
        
        while (rs.next()) {
            TableInfo tableInfo = new TableInfo();
            String tName = rs.getString(1);
            tableInfo.setTableName(tName);
            tables.add(tableInfo);
            List<Column> columns = new ArrayList<Column>();
            tableInfo.setColumns(columns);
            // A separate statement per table queries its columns while the outer result set is
            // still open; both the statement and its result set are closed before the next table.
            PreparedStatement ps = conn.prepareStatement(COLUMNS_SQL);
            ps.setString(1, tName);
            ResultSet rst = ps.executeQuery();
            while(rst.next()) {
                Column col = new Column();
                columns.add(col);
                String colName = rst.getString(1);
                col.setColumnName(colName);
                String title = rst.getString(2);
                // A null or empty short name falls back to the column name and is stored as the
                // column's comment for the template.
                if(title==null||title.length()==0) {
                    title = colName;
                }
                col.setComment(title);
                int typeCode = rst.getInt(3);
                int columnSize = rst.getInt(4);
                int decimalDigits = rst.getInt(5);
                col.setTypeCode(typeCode);
                col.setColumnSize(columnSize);
                col.setDecimalDigits(decimalDigits);
            }
            rst.close();
            ps.close();
        }
        rs.close();
        pstmt.close();
        
        // Builds the class name from the prefix: "WS_USER" becomes "WS_USER_CONSTANTS" and "WS_"
        // becomes "WS_CONSTANTS", and DbNameConverter then converts that into the class name.
        if(!tableName.endsWith("_")) {
            tableName += "_";
        }
        tableName += "CONSTANTS";
        String className = DbNameConverter.tblNameTovarame(tableName);
        
        // The template receives every matched table with its columns; when no table matches, the
        // class is still generated with an empty tables list.
        Map<String,Object> data = new HashMap<String,Object>();
        data.put("packagename",packageName);
        data.put("tables",tables);
        data.put("classname",className);
        
        // Output goes to javaBasePath plus the package path, creating directories as needed and
        // overwriting any existing file of that name.
        File genfile = new File(javaBasePath);
        genfile = new File(genfile,packageName.replaceAll("[.]", "/"));
        if (!genfile.exists()) genfile.mkdirs();
        File outFile = new File(genfile,className+".java");
        
        //生成常量类文件
                
        BaseGenerator.generate(templateFile, data, outFile);
        
    }
    
   
}
