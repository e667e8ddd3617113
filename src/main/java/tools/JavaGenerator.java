/*
 * Generates one Java bean source file for a database table from a FreeMarker template. main reads
 * generator.properties and the webapp's wsa.properties, opens a JDBC connection for the first
 * listed connector, passes it to generateJavaBean and closes it afterwards. generateJavaBean reads
 * the table's column metadata from ws_columns, maps each column's type code, length and scale to a
 * Java type through Sql2Java, and hands the columns, the needed imports and the names to the
 * template.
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import util.CipherUtils;
import util.DbNameConverter;

import wsa.meta.model.Column;

/**
 * java bean生成
 */
public class JavaGenerator extends BaseGenerator {
    
    
    
    /**
     * Returns one row per column of the named table, ordered by column name; generateJavaBean
     * reads the five columns by position, so their order here must not change.
     */
    private static final String COLUMNS_SQL = 
        "select a.column_name,a.column_sname,a.data_type," +
        "a.data_length,a.data_scale from ws_columns a " +
        "where a.table_name = ? order by a.column_name";
    
    public static void main(String[] args) throws Exception {
        Properties cfgProp = new Properties();
        // generator.properties is loaded from the classpath root; if it is missing,
        // getResourceAsStream returns null and load throws.
        cfgProp.load(JavaGenerator.class.getResourceAsStream("/"+
                GenerateConstants.CONFIG_FILE));
        
        // Paths resolve against the working directory: first webapp_file_path, then its WEB-INF,
        // then WEB-INF/classes, where wsa.properties and the connector files live.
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
        // connectors.list is comma-separated and only its first entry is used; that entry names
        // the <entry>.properties file holding the driver, the URL and the encrypted credentials.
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
        
        // Loading the driver class lets it register with DriverManager before the connection is
        // requested.
        Class.forName(driverClass);
        Connection conn = 
            DriverManager.getConnection(driverUrl, user, password);
        
        // The template is resolved as WEB-INF/freemarker/sql2java.ftl under the webapp path.
        File templatePath = new File(webinfPath,GenerateConstants.CONFIG_PATH);
        File templateFile = new File(templatePath,GenerateConstants.JAVA_TEMPLATE);
        
        try {
            generateJavaBean(conn, tableName, templateFile, javaBasePath,packageName);
        } finally {
            conn.close();
        }
        
    }
    
    
    public static void generateJavaBean(Connection conn, 
            String tableName,File templateFile,String javaBasePath,String packageName) throws Exception {
        
        // Throws before any query when tableName or javaBasePath is null or empty; the table name
        // is upper-cased before the lookup, so ws_columns must hold it in upper case.
        if(null==tableName || tableName.length()==0) {
            throw new Exception("tableName or javaBasePath can't be empty.");
        }
        if(null==javaBasePath || javaBasePath.length()==0) {
            throw new Exception("tableName or javaBasePath can't be empty.");
        }
        tableName = tableName.toUpperCase();
        // cols keeps the raw type data used to compute imports, and columns keeps the
        // template-facing BeanInfo for each row, in the same order.
        List<Column> cols = new ArrayList<Column>();
        List<BeanInfo> columns = new ArrayList<BeanInfo>();
        
        PreparedStatement pstmt = conn.prepareStatement(COLUMNS_SQL);
        pstmt.setString(1, tableName);
        ResultSet rs = pstmt.executeQuery();
        
        while (rs.next()) {
            Column col = new Column();
            String columnName = rs.getString(1);
            col.setColumnName(columnName);
            String title = rs.getString(2);
            // A null or empty short name falls back to the column name, so every BeanInfo gets a
            // title.
            if(title==null||title.length()==0) {
                title = columnName;
            }
            int typeCode = rs.getInt(3);
            int columnSize = rs.getInt(4);
            int decimalDigits = rs.getInt(5);
            col.setTypeCode(typeCode);
            col.setColumnSize(columnSize);
            col.setDecimalDigits(decimalDigits);
            cols.add(col);
            
            BeanInfo ci = new BeanInfo(columnName);
            // The preferred Java type for the type code, size and scale is passed through
            // Sql2Java.trimAfterLastDot and stored as the field type, while the full names from
            // the non-primitive variant feed the imports.
            String varName = Sql2Java.getPreferredJavaType(typeCode, columnSize, decimalDigits);
            varName = Sql2Java.trimAfterLastDot(varName);
            ci.setJavaType(varName);
            ci.setTitle(title);
            columns.add(ci);
        }
        rs.close();
        pstmt.close();
        
        // The class name is derived from the upper-cased table name through DbNameConverter and
        // also names the output file.
        String className = DbNameConverter.tblNameTovarame(tableName);
        
        // These keys are the names the template reads; an empty result set still produces a class,
        // just one with no columns.
        Map<String,Object> data = new HashMap<String,Object>();
        data.put("packagename",packageName);
        data.put("importObjects",getImportObjects(cols));
        data.put("tablename",tableName);
        data.put("classname",className);
        data.put("columns",columns);
        
        // The package's dots become directories under javaBasePath, created when absent; an
        // existing file with the same name is overwritten.
        File genfile = new File(javaBasePath);
        genfile = new File(genfile,packageName.replaceAll("[.]", "/"));
        if (!genfile.exists()) genfile.mkdirs();
        File outFile = new File(genfile,className+".java");
        
        //生成vo文件
                
        BaseGenerator.generate(templateFile, data, outFile);
        
    }
    
    /**
     * Collects the distinct type names that need an import, using the non-primitive mapping for
     * each column; a type whose trimBeforeLastDot part is "java.lang" or a primitive keyword is
     * left out, and the set keeps each import only once.
     */
    private static Set<String> getImportObjects(List<Column> colums) {
        
        Set<String> set = new HashSet<String>();
        Iterator<Column> iter = colums.iterator();
        while(iter.hasNext())
        {
            Column col = iter.next();
            String javaType = 
                Sql2Java.getPreferredJavaTypeNoPrimitives(col.getTypeCode(), col.getColumnSize(), 
                        col.getDecimalDigits());
            String beforeCommaString = Sql2Java.trimBeforeLastDot(javaType);
            if(!"java.lang".equals(beforeCommaString) && !"int".equals(beforeCommaString) &&
                    !"short".equals(beforeCommaString)&&
                    !"long".equals(beforeCommaString)&&
                    !"float".equals(beforeCommaString)&&
                    !"double".equals(beforeCommaString)&&
                    !"byte".equals(beforeCommaString)&&
                    !"boolean".equals(beforeCommaString))
            {
                set.add(javaType);
            }

        }
        return set;

    }
    
    
}
