/*
 * Copies schema objects and configuration rows from a source database into a destination database
 * with the same layout, reading Oracle data dictionary views such as user_views, user_source and
 * user_procedures. Connection details come from dbsync.properties. validateDBConnInfo opens both
 * connections once and keeps them in static fields; each public sync method reuses them and first
 * opens them if sourceConn is still null. syncAll runs a fixed order: views, functions, procedures
 * and sequences as DDL, then table rows for services, operations, menus, scope sets, jobs, front
 * ends, channels, publish entries, workflows, dictionaries and column metadata. Rows are loaded
 * into lists of column-name maps by getObjectInfo, matched against destination rows on key
 * columns, and then inserted or updated through OracleDAO, or deleted and re-inserted. Several
 * steps also write the SQL they produced to scripts/<date>/ as a backup.
 */
package tools;

import dao.DAO;
import dao.oracle.OracleDAO;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Properties;

import jdbc.ConnectionHolder;

import message.Messages;

import util.IOUtils;
import util.StringUtils;

import wsa.meta.MetaManager;
import wsa.meta.model.PrimaryKey;
import wsa.wf.def.WfDefHandler;

/**
 * 数据库同步操作，支持两个同构的数据库进行同步。
 * 方法较多，但归结一点就是保证目的数据库与源数据库的一致。
 */
public final class DatabaseSync {

    /**
     * Properties file loaded through Messages.loadProperties. It must contain the driver class and
     * the URL, user and password for both databases.
     */
    private static final String DBSYNC_PROPERTIES = "dbsync.properties";

    /**
     * The source.* and dest.* keys describe the two connections, but there is only one
     * driver-class key, so one JDBC driver has to serve both URLs.
     */
    private static final String DRIVER_CLASS = "driver-class";

    private static final String SOURCE_DRIVER_URL = "source.driver-url";

    private static final String SOURCE_USER = "source.user";

    private static final String SOURCE_PASSWORD = "source.password";

    private static final String DEST_DRIVER_URL = "dest.driver-url";

    private static final String DEST_USER = "dest.user";

    private static final String DEST_PASSWORD = "dest.password";

    /**
     * Source connection, opened once by validateDBConnInfo. Every public entry point tests this
     * field for null to decide whether to connect, so it also serves as the "already initialized"
     * flag.
     */
    private static Connection sourceConn;

    /**
     * Destination connection, assigned in the same call as sourceConn. Several steps switch its
     * auto-commit off and back on, so all callers in the process share one transaction state on
     * this connection.
     */
    private static Connection destConn;

    /**
     * Prefix added to each view, function and procedure text, so running again replaces an object
     * that already exists instead of failing on it.
     */
    private static String CREATE_OR_REPLACE = "CREATE OR REPLACE ";

    /**
     * Relative base directory for the backup scripts, resolved against the working directory. Each
     * run writes into a subfolder named after the current date.
     */
    private static String SCRIPTS_DIR = "scripts";

    /**
     * Private constructor, because the class is used only through its static methods.
     */
    private DatabaseSync() {
    }

    /**
     * Command-line entry point. The arguments are ignored, and a full sync runs with the settings
     * from dbsync.properties.
     */
    public static void main(String[] args) throws Exception {

        syncAll();
    }

    /**
     * Returns the destination connection, opening both connections first if needed. The guard
     * tests sourceConn, which validateDBConnInfo assigns together with destConn, so after a
     * successful call destConn is non-null.
     */
    public static Connection getDestConn() throws Exception {
        if (sourceConn == null) {
            validateDBConnInfo();
        }
        return destConn;
    }

    /**
     * Reads dbsync.properties, checks each required value, loads the driver and opens both
     * connections. A missing value throws before any connection is made. The static fields are
     * assigned only after both connections succeed, so after a failure they stay null and the next
     * call tries again.
     */
    private static void validateDBConnInfo() throws Exception {
        Properties prop = Messages.loadProperties(DBSYNC_PROPERTIES);
        // A null or empty Properties object means the file is missing or has no entries; either
        // case stops here with a message.
        if (prop == null || prop.size() == 0) {
            throw new Exception("请确保dbsync.properties存在并有两个数据库连接信息。");
        }

        String driverClass = prop.getProperty(DRIVER_CLASS);
        if (StringUtils.isEmpty(driverClass)) {
            throw new Exception("请配置数据库驱动程序。");
        }
        driverClass = driverClass.trim();
        // Loads the driver class so DriverManager can find a driver for the URLs below. A wrong
        // class name fails here with ClassNotFoundException.
        Class.forName(driverClass);

        String sourceURL = prop.getProperty(SOURCE_DRIVER_URL);
        if (StringUtils.isEmpty(sourceURL)) {
            throw new Exception("请配置源数据库地址。");
        }
        // Whitespace around the source URL, user and password is removed before they are used to
        // connect.
        sourceURL = sourceURL.trim();
        String sourceUser = prop.getProperty(SOURCE_USER);
        if (StringUtils.isEmpty(sourceUser)) {
            throw new Exception("请配置源数据库用户。");
        }
        sourceUser = sourceUser.trim();
        String sourcePassword = prop.getProperty(SOURCE_PASSWORD);
        if (StringUtils.isEmpty(sourcePassword)) {
            throw new Exception("请配置源数据库密码。");
        }
        sourcePassword = sourcePassword.trim();
        String destURL = prop.getProperty(DEST_DRIVER_URL);
        if (StringUtils.isEmpty(destURL)) {
            throw new Exception("请配置目的数据库地址。");
        }
        String destUser = prop.getProperty(DEST_USER);
        if (StringUtils.isEmpty(destUser)) {
            throw new Exception("请配置目的数据库用户。");
        }
        String destPassword = prop.getProperty(DEST_PASSWORD);
        if (StringUtils.isEmpty(destPassword)) {
            throw new Exception("请配置目的数据库密码。");
        }

        // Refuses to sync a database onto itself. URL, user and password are lowercased and
        // concatenated for each side, so the same URL written in a different letter case, with the
        // same credentials, still counts as identical and is rejected.
        String sourceInfo = sourceURL.toLowerCase() + sourceUser.toLowerCase() + sourcePassword.toLowerCase();
        String destInfo = destURL.toLowerCase() + destUser.toLowerCase() + destPassword.toLowerCase();
        if (sourceInfo.equals(destInfo)) {
            throw new Exception("源数据库与目标数据库相同，不能执行同步操作。");
        }

        // The source is opened first. If opening the destination then fails, the source connection
        // is closed before the exception is rethrown, so a half-open pair never reaches the static
        // fields.
        Connection souceConnection = DriverManager.getConnection(sourceURL, sourceUser, sourcePassword);
        Connection destConnection;
        try {
            destConnection = DriverManager.getConnection(destURL, destUser, destPassword);
        } catch (Exception e) {
            souceConnection.close();
            throw e;
        }
        sourceConn = souceConnection;
        destConn = destConnection;
        // Registers the destination connection with ConnectionHolder. The OracleDAO instances
        // created in the sync steps are built without a connection argument.
        ConnectionHolder.setCurrentConnection(destConn);
    }

    /**
     * 执行数据库同步操作。
     *
     * @throws Exception
     */
    public static void syncAll() throws Exception {
        // Connects lazily, as every public step does, so syncAll can be called without a prior
        // setup call.
        if (sourceConn == null) {
            validateDBConnInfo();
        }
        // Steps run in this fixed order. Each step catches and prints its own exceptions, so a
        // failing step normally does not stop the ones after it.
        syncViews();
        syncFunctions();
        syncProcedures();
        syncSequences();

        syncServices();
        syncOperations();
        syncMenus();
        syncScopeSets();
        syncJobs();
        syncWsFontends();
        syncChannels();
        syncPubEntrys();

        // Runs the full workflow sync over all workflow tables. The single-workflow variant
        // syncWorkflow is not part of this run.
        syncWorkflows();

        syncDicts();

        syncPrimaryMeta();
    }

    /**
     * 视图同步。
     * 读取源库的所有视图，在目的库中创建或替换之。
     */
    public static void syncViews() throws Exception {
        if (sourceConn == null) {
            validateDBConnInfo();
        }
        System.out.println("Sync View is beginning.......");
        try {
            // One builder is reused: first to build each CREATE OR REPLACE VIEW statement, then,
            // after it is cleared, to collect the backup script text.
            StringBuilder sb = new StringBuilder();
            ArrayList<String> views = new ArrayList<String>();
            //获取所有的视图信息
            Statement stmt = sourceConn.createStatement();
            // Column 2 of user_views is the view's query text, so each statement becomes CREATE OR
            // REPLACE VIEW name AS query.
            ResultSet rs = stmt.executeQuery("select a.view_name,a.text from user_views a");
            while (rs.next()) {
                sb.delete(0, sb.length());
                sb.append(CREATE_OR_REPLACE);
                sb.append("VIEW ");
                sb.append(rs.getString(1));
                sb.append(" AS ");
                sb.append(rs.getString(2));
                views.add(sb.toString());
            }
            // All statements are collected and the source statement is closed before anything runs
            // on the destination.
            rs.close();
            stmt.close();

            //创建视图
            sb.delete(0, sb.length());
            Iterator<String> it = views.iterator();
            while (it.hasNext()) {
                String sql = it.next();
                // Each view gets its own statement. The text is appended to the script before
                // execution, so a view that fails still appears in the backup file; its stack
                // trace is printed and the loop continues.
                stmt = destConn.createStatement();
                try {
                    sb.append(sql.trim());
                    // In the script, each statement is followed by a line holding only a semicolon
                    // so the file can be run as a script; the SQL sent to executeUpdate has no
                    // terminator.
                    sb.append("\n;\n\n");
                    stmt.executeUpdate(sql);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    stmt.close();
                }
            }

            //保存在scripts目录下，以供备份
            File file = new File(SCRIPTS_DIR);
            // mkdir creates only one directory level, so the scripts folder and the date folder
            // are created in two separate steps.
            if (!file.exists()) {
                file.mkdir();
            }
            // java.sql.Date.toString gives yyyy-mm-dd, so all runs on the same day share one
            // folder and a later run overwrites VIEW.sql.
            Date date = new Date(System.currentTimeMillis());
            file = new File(file, date.toString());
            if (!file.exists()) {
                file.mkdir();
            }
            file = new File(file, "VIEW.sql");

            FileOutputStream fos = null;
            try {
                // FileOutputStream truncates an existing file. The script text is encoded as
                // UTF-8, and IOUtils.close in the finally block releases the stream even if the
                // write fails.
                fos = new FileOutputStream(file);
                fos.write(sb.toString().getBytes("UTF-8"));
            } finally {
                IOUtils.close(fos);
            }
            System.out.println("Sync View is end.");
        } catch (Exception e) {
            System.out.println("Sync View is error." + e.getMessage());
        }
    }

    /**
     * 自定义函数的同步
     */
    public static void syncFunctions() throws Exception {
        if (sourceConn == null) {
            validateDBConnInfo();
        }
        System.out.println("Sync Function is beginning.......");
        try {
            // Delegates to syncFuncProcs with the user_procedures object type FUNCTION. The end
            // message is printed only when that call returns normally.
            syncFuncProcs("FUNCTION");
            System.out.println("Sync Function is end.");
        } catch (Exception e) {
            System.out.println("Sync Function is error." + e.getMessage());
        }
    }

    /**
     * 存储过程的同步
     */
    public static void syncProcedures() throws Exception {
        if (sourceConn == null) {
            validateDBConnInfo();
        }
        System.out.println("Sync Procedure is beginning.......");
        try {
            syncFuncProcs("PROCEDURE");
        } catch (Exception e) {
            System.out.println("Sync Procedure is error." + e.getMessage());
        }
        // Unlike in syncFunctions, this end message sits outside the try, so it is printed even
        // after an error message.
        System.out.println("Sync Procedure is end.");
    }


    /**
     * Rebuilds the stored source of one function or procedure by joining its user_source lines in
     * line order. The caller only adds CREATE OR REPLACE in front, so the text must begin with the
     * object kind and name as the database stores them.
     */
    private static String getProcedureText(String procName, String typeName) throws Exception {
        StringBuilder sb = new StringBuilder();

        PreparedStatement pstmt = sourceConn.prepareStatement(
                "select a.text from user_source a where a.name=? and a.type=? order by a.line");
        // Both values are bound parameters. The name comes from the user_procedures row currently
        // being read by syncFuncProcs.
        pstmt.setString(1, procName);
        pstmt.setString(2, typeName);
        ResultSet rs = pstmt.executeQuery();
        while (rs.next()) {
            sb.append(rs.getString(1));
        }
        rs.close();
        pstmt.close();

        return sb.toString();
    }

    /**
     * Recreates each non-aggregate function or procedure of the given type on the destination and
     * saves the statements to scripts/<date>/<procType>.sql. procType serves both as the
     * user_procedures object_type filter and as the file name, so it must be a value such as
     * FUNCTION or PROCEDURE.
     */
    private static void syncFuncProcs(String procType) throws Exception {
        StringBuilder sb = new StringBuilder();

        ArrayList<String> functions = new ArrayList<String>();

        PreparedStatement pstmt = sourceConn.prepareStatement(
                "select a.object_name from user_procedures a where a.aggregate='NO' and a.object_type= ? ");
        pstmt.setString(1, procType);
        ResultSet rs = pstmt.executeQuery();
        while (rs.next()) {
            sb.delete(0, sb.length());
            sb.append(CREATE_OR_REPLACE);
            // getProcedureText runs its own query on sourceConn while this result set is still
            // open and being read.
            sb.append(getProcedureText(rs.getString(1), procType));
            functions.add(sb.toString());
        }
        rs.close();
        pstmt.close();
        
        sb.delete(0, sb.length());
        Iterator<String> it = functions.iterator();
        Statement stmt = null;
        while (it.hasNext()) {
            String sql = it.next();
            stmt = destConn.createStatement();
            // A failing object prints its stack trace and the loop moves on to the next one. Its
            // text has already been added to the script.
            try {
                sb.append(sql.trim());
                // Objects are separated by a blank line. Unlike the view script, no semicolon line
                // is added, because the stored source text carries its own ending.
                sb.append("\n\n");
                stmt.executeUpdate(sql);
            } catch (Exception e) {
                e.printStackTrace();
            }
            stmt.close();
        }

        File file = new File(SCRIPTS_DIR);
        if (!file.exists()) {
            file.mkdir();
        }
        Date date = new Date(System.currentTimeMillis());
        file = new File(file, date.toString());
        if (!file.exists()) {
            file.mkdir();
        }
        file = new File(file, procType + ".sql");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(sb.toString().getBytes("UTF-8"));
        } finally {
            IOUtils.close(fos);
        }
    }

    /**
     * 序列机制的同步
     */
    @SuppressWarnings("resource")
    public static void syncSequences() throws Exception {
        if (sourceConn == null) {
            validateDBConnInfo();
        }
        System.out.println("Sync Sequence is beginning.......");
        try {
            // Compares the sequence names of both schemas and creates only the missing ones. Names
            // are uppercased on both sides so that contains() matches regardless of letter case.
            ArrayList<String> sourceSeqs = new ArrayList<String>();
            PreparedStatement pstmt;
            ResultSet rs;
            pstmt = sourceConn.prepareStatement(
                    "select a.sequence_name from user_sequences a");
            rs = pstmt.executeQuery();
            while (rs.next()) {
                sourceSeqs.add(rs.getString(1).toUpperCase());
            }
            rs.close();
            pstmt.close();

            ArrayList<String> destSeqs = new ArrayList<String>();
            pstmt = destConn.prepareStatement(
                    "select a.sequence_name from user_sequences a");
            rs = pstmt.executeQuery();
            while (rs.next()) {
                destSeqs.add(rs.getString(1).toUpperCase());
            }
            rs.close();
            pstmt.close();

            Iterator<String> it = sourceSeqs.iterator();
            Statement stmt = null;
            while (it.hasNext()) {
                String sql = it.next();
                // Sequences that already exist are skipped and keep their current values. Example:
                // source [A, B] and destination [B] lead to a single statement, create sequence A.
                if (destSeqs.contains(sql)) {
                    continue;
                }
                stmt = destConn.createStatement();
                try {
                    // The statement names only the sequence, so the database's default sequence
                    // options apply. No backup script is written for sequences.
                    stmt.executeUpdate("create sequence " + sql);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                stmt.close();
            }
            System.out.println("Sync Sequence is end.");
        } catch (Exception e) {
            System.out.println("Sync Sequence is error." + e.getMessage());
        }
    }

    /**
     * Turns each remaining row of rs into a map from uppercased column name to value. CLOB columns
     * are read fully into Strings, so the values stay usable after the result set is closed. The
     * caller remains responsible for closing rs and its statement.
     */
    @SuppressWarnings("resource")
    private static ArrayList<HashMap<String, Object>> getObjectInfo(ResultSet rs) throws Exception {
        ArrayList<HashMap<String, Object>> objs = new ArrayList<HashMap<String, Object>>();

        ResultSetMetaData rsmd = rs.getMetaData();
        int count = rsmd.getColumnCount();

        while (rs.next()) {
            HashMap<String, Object> obj = new HashMap<String, Object>(count);
            for (int i = 1; i <= count; ++i) {
                String colName = rsmd.getColumnName(i);
                int typeCode = rsmd.getColumnType(i);
                // Uppercased keys let the callers look up columns such as NAMESPACE or MENU_ID no
                // matter what case the driver reports.
                colName = colName.toUpperCase();
                Object objValue = null;
                // CLOB locators are copied into a String here. All other types go through
                // getObject, which returns BigDecimal for Oracle NUMBER columns, matching the
                // BigDecimal casts in syncMenus and syncWorkflows.
                if (typeCode == Types.CLOB) {
                    Clob clob = rs.getClob(i);
                    if (clob != null) {
                        long len = clob.length();
                        // getSubString is 1-based and takes an int length, hence the cast of the
                        // long length. A null CLOB column stays null in the map.
                        objValue = clob.getSubString(1, (int) len);
                    }
                } else {
                    objValue = rs.getObject(i);
                }
                obj.put(colName, objValue);
            }
            objs.add(obj);
        }
        return objs;
    }

    /**
     * Web Services同步
     */
    @SuppressWarnings("resource")
    public static void syncServices() throws Exception {
        if (sourceConn == null) {
            validateDBConnInfo();
        }
        System.out.println("Sync Service is beginning.......");
        try {
            StringBuilder sb = new StringBuilder();
            // Both sides are read with this same query, and matching is done in memory on the
            // NAMESPACE column.
            String sql = "select * from ws_service";
            PreparedStatement pstmt = sourceConn.prepareStatement(sql);
            ResultSet rs = pstmt.executeQuery();
            ArrayList<HashMap<String, Object>> sourceObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            pstmt = destConn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            ArrayList<HashMap<String, Object>> destObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            Iterator<HashMap<String, Object>> it = sourceObjs.iterator();
            DAO dao = null;
            dao = new OracleDAO();
            while (it.hasNext()) {
                HashMap<String, Object> obj = it.next();
                String namespace = (String) obj.get("NAMESPACE");

                // A null result means no destination row has this NAMESPACE, so the source row is
                // inserted; otherwise the existing row is updated.
                HashMap<String, Object> destObj = AnnotationDBSync.findObjectByOneKey("NAMESPACE", namespace, destObjs);
                if (destObj == null) {
                    // Backup SQL collects in sb and is written to Services.sql only after the
                    // loop. An exception thrown in the loop therefore ends the step without
                    // writing any script file.
                    sb.append(genInsertSQL("WS_SERVICE", obj));
                    dao.insert("WS_SERVICE", obj);
                } else {
                    // IF_LOG is removed from the map before the update, so neither the backup
                    // statement nor the DAO update carries that column. Inserted rows still
                    // include it.
                    obj.remove("IF_LOG");
                    //存储更新的信息，以供备份
                    HashMap<String, Object> primaryKey = new HashMap<String, Object>(1);
                    primaryKey.put("NAMESPACE", namespace);
                    sb.append(genUpdateSQL("WS_SERVICE", obj, primaryKey));

                    dao.update("WS_SERVICE", obj);
                }
            }

            File file = new File(SCRIPTS_DIR);
            if (!file.exists()) {
                file.mkdir();
            }
            Date date = new Date(System.currentTimeMillis());
            file = new File(file, date.toString());
            if (!file.exists()) {
                file.mkdir();
            }
            file = new File(file, "Services.sql");

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                fos.write(sb.toString().getBytes("UTF-8"));
            } finally {
                IOUtils.close(fos);
            }
            System.out.println("Sync Service is end.");
        } catch (Exception e) {
            System.out.println("Sync Service is error." + e.getMessage());
        }
    }

    /**
     * Renders one row map as an INSERT statement for the backup script; the statement is only
     * written to the file, never executed. Column names and values come from the same single pass
     * over the HashMap, so they line up even though the column order is arbitrary. Null becomes
     * null, a Number is written through intValue (BigDecimal 7 gives 7), and any other value is
     * quoted with inner single quotes doubled, so it's becomes 'it''s'.
     */
    private static String genInsertSQL(String tableName, HashMap<String, Object> obj) {
        StringBuilder sb = new StringBuilder();
        StringBuilder valuessb = new StringBuilder();

        sb.append("insert into ");
        sb.append(tableName);
        sb.append("(");

        valuessb.append(" values (");

        Iterator<Entry<String, Object>> it = obj.entrySet().iterator();
        // isheader suppresses the comma before the first column in both the column list and the
        // values list.
        boolean isheader = true;
        while (it.hasNext()) {
            Entry<String, Object> entry = it.next();
            String key = entry.getKey();
            Object value = entry.getValue();

            if (!isheader) {
                sb.append(", ");
                valuessb.append(", ");
            } else {
                isheader = false;
            }

            sb.append(key);

            if (value == null) {
                valuessb.append("null");
            } else if (value instanceof Number) {
                Number num = (Number) value;
                valuessb.append(num.intValue());
            } else {
                String str = value.toString();
                str = str.replace("'", "''");
                valuessb.append("'");
                valuessb.append(str);
                valuessb.append("'");
            }
        }
        sb.append(")");
        valuessb.append(")");

        sb.append(valuessb);
        // Each statement ends with a semicolon and a newline, giving one statement per line in the
        // script.
        sb.append(";\n");
        return sb.toString();
    }

    /**
     * Renders an UPDATE statement for the backup script. Each column not in primaryKey goes into
     * the SET list, and the primaryKey entries form the WHERE clause joined with AND. Values are
     * formatted as in genInsertSQL. Example: row {NAMESPACE=ns, NAME=a} with key {NAMESPACE=ns}
     * gives: update T set NAME = 'a' where NAMESPACE = 'ns';
     */
    private static String genUpdateSQL(String tableName, HashMap<String, Object> obj, HashMap<String, Object> primaryKey) {
        StringBuilder sb = new StringBuilder();
        sb.append("update ");
        sb.append(tableName);
        sb.append(" set ");

        Iterator<Entry<String, Object>> it = obj.entrySet().iterator();
        boolean isheader = true;
        while (it.hasNext()) {
            Entry<String, Object> entry = it.next();
            String key = entry.getKey();
            // Key columns are skipped here, so they appear only in the WHERE clause.
            if (primaryKey.containsKey(key)) {
                continue;
            }
            Object value = entry.getValue();

            if (!isheader) {
                sb.append(", ");
            } else {
                isheader = false;
            }

            sb.append(key);

            sb.append(" = ");

            if (value == null) {
                sb.append("null ");
            } else if (value instanceof Number) {
                Number num = (Number) value;
                sb.append(num.intValue());
            } else {
                String str = value.toString();
                str = str.replace("'", "''");
                sb.append("'");
                sb.append(str);
                sb.append("'");
            }
        }

        sb.append(" where ");

        it = primaryKey.entrySet().iterator();
        isheader = true;
        while (it.hasNext()) {
            Entry<String, Object> entry = it.next();
            String key = entry.getKey();
            Object value = entry.getValue();

            if (!isheader) {
                sb.append(" and ");
            } else {
                isheader = false;
            }

            sb.append(key);

            sb.append(" = ");
            // Values in the WHERE clause follow the same rules as in the SET list: numbers through
            // intValue, everything else quoted with single quotes doubled.
            if (value instanceof Number) {
                Number num = (Number) value;
                sb.append(num.intValue());
            } else {
                String str = value.toString();
                str = str.replace("'", "''");
                sb.append("'");
                sb.append(str);
                sb.append("'");
            }
        }
        sb.append(";\n");
        return sb.toString();
    }

    @SuppressWarnings("resource")
    public static void syncOperations() throws Exception {
        if (sourceConn == null) {
            validateDBConnInfo();
        }
        System.out.println("Sync Operation is beginning.......");
        try {
            StringBuilder sb = new StringBuilder();
            String sql = "select * from ws_operation";
            PreparedStatement pstmt = sourceConn.prepareStatement(sql);
            ResultSet rs = pstmt.executeQuery();
            ArrayList<HashMap<String, Object>> sourceObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            // Rows of ws_operaton_slave are read from the source up front. On the destination that
            // table is replaced as a whole below instead of being matched row by row.
            String slavelSql = "select * from ws_operaton_slave";
            pstmt = sourceConn.prepareStatement(slavelSql);
            rs = pstmt.executeQuery();
            ArrayList<HashMap<String, Object>> sourceSlaveObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            pstmt = destConn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            ArrayList<HashMap<String, Object>> destObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            Iterator<HashMap<String, Object>> it = sourceObjs.iterator();
            DAO dao = null;
            dao = new OracleDAO();
            while (it.hasNext()) {
                HashMap<String, Object> obj = it.next();
                String namespace = (String) obj.get("NAMESPACE");
                String operation = (String) obj.get("OPERATION");

                // Operations are matched on the NAMESPACE and OPERATION pair, so the same
                // OPERATION name can exist under different namespaces.
                HashMap<String, Object> destObj = AnnotationDBSync.findObjectByTwoKey("NAMESPACE", namespace, "OPERATION", operation, destObjs);
                if (destObj == null) {
                    sb.append(genInsertSQL("WS_OPERATION", obj));
                    dao.insert("WS_OPERATION", obj);
                } else {
                    // Both key columns go into the WHERE clause of the backup statement.
                    HashMap<String, Object> primaryKey = new HashMap<String, Object>(1);
                    primaryKey.put("NAMESPACE", namespace);
                    primaryKey.put("OPERATION", operation);

                    sb.append(genUpdateSQL("WS_OPERATION", obj, primaryKey));
                    dao.update("WS_OPERATION", obj);
                }
            }

            // The delete on destConn runs with auto-commit off and is committed only after all
            // slave rows are inserted. If an exception occurs, the catch rolls destConn back, so
            // the delete is undone.
            destConn.setAutoCommit(false);
            pstmt = destConn.prepareStatement("delete ws_operaton_slave");
            pstmt.executeUpdate();
            pstmt.close();

            it = sourceSlaveObjs.iterator();
            while (it.hasNext()) {
                HashMap<String, Object> obj = it.next();
                dao.insert("WS_OPERATON_SLAVE", obj);
            }
            destConn.commit();
            destConn.setAutoCommit(true);

            File file = new File(SCRIPTS_DIR);
            if (!file.exists()) {
                file.mkdir();
            }
            Date date = new Date(System.currentTimeMillis());
            file = new File(file, date.toString());
            if (!file.exists()) {
                file.mkdir();
            }
            file = new File(file, "Operations.sql");

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                fos.write(sb.toString().getBytes("UTF-8"));
            } finally {
                IOUtils.close(fos);
            }
            System.out.println("Sync Operation is end.");
        } catch (Exception e) {
            // getAutoCommit returning false means the failure happened inside the slave
            // transaction. That transaction is rolled back and auto-commit is restored, so later
            // steps start in auto-commit mode.
            if (!destConn.getAutoCommit()) {
                destConn.rollback();
                destConn.setAutoCommit(true);
            }
            System.out.println("Sync Operation is error." + e.getMessage());
        }
    }

    @SuppressWarnings("resource")
    public static void syncMenus() throws Exception {
        if (sourceConn == null) {
            validateDBConnInfo();
        }
        System.out.println("Sync MENU is beginning.......");
        try {
            // Ordered by menu_id, so the inserts and updates happen in ascending id order.
            String sql = "select * from ws_menu a order by a.menu_id";
            PreparedStatement pstmt = sourceConn.prepareStatement(sql);
            ResultSet rs = pstmt.executeQuery();
            ArrayList<HashMap<String, Object>> sourceObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            // The primary key metadata for WS_MENU, taken from the MetaManager singleton, gets
            // policy 0 before any row is inserted through the DAO.
            PrimaryKey pk = MetaManager.getInstance().getPrimaryKey("WS_MENU");
            pk.setPrimaryKeyPolicy(0);
            pstmt = destConn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            ArrayList<HashMap<String, Object>> destObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            Iterator<HashMap<String, Object>> it = sourceObjs.iterator();
            DAO dao = null;
            dao = new OracleDAO();
            while (it.hasNext()) {
                HashMap<String, Object> obj = it.next();
                BigDecimal menuId = (BigDecimal) obj.get("MENU_ID");

                // MENU_ID arrives as a BigDecimal and is matched as the string of its int value,
                // so 105 is looked up as "105".
                HashMap<String, Object> destObj = AnnotationDBSync.findObjectByOneKey("MENU_ID", String.valueOf(menuId.intValue()), destObjs);
                if (destObj == null) {
                    dao.insert("WS_MENU", obj);
                } else {
                    dao.update("WS_MENU", obj);
                }
            }

            System.out.println("Sync MENU is end.");
        } catch (Exception e) {
            System.out.println("Sync MENU is error." + e.getMessage());
        }
    }

    @SuppressWarnings("resource")
    public static void syncScopeSets() throws Exception {
        if (sourceConn == null) {
            validateDBConnInfo();
        }
        System.out.println("Sync ScopeSet is beginning.......");
        try {
            String sql = "select * from ws_scope_set";
            PreparedStatement pstmt = sourceConn.prepareStatement(sql);
            ResultSet rs = pstmt.executeQuery();
            ArrayList<HashMap<String, Object>> sourceObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            String scopeOperationSql = "select * from ws_scope_operation";
            pstmt = sourceConn.prepareStatement(scopeOperationSql);
            rs = pstmt.executeQuery();
            ArrayList<HashMap<String, Object>> sourceScopeOperationObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            pstmt = destConn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            ArrayList<HashMap<String, Object>> destObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            Iterator<HashMap<String, Object>> it = sourceObjs.iterator();
            DAO dao = null;

            dao = new OracleDAO();
            while (it.hasNext()) {
                HashMap<String, Object> obj = it.next();
                String scopeNo = (String) obj.get("SCOPE_NO");

                // Scope sets are matched on SCOPE_NO: missing rows are inserted and existing rows
                // are updated.
                HashMap<String, Object> destObj = AnnotationDBSync.findObjectByOneKey("SCOPE_NO", scopeNo, destObjs);
                if (destObj == null) {
                    dao.insert("WS_SCOPE_SET", obj);
                } else {
                    dao.update("WS_SCOPE_SET", obj);
                }
            }

            // ws_scope_operation is cleared on the destination and then refilled from the source
            // rows read at the start of this step, instead of being matched row by row.
            pstmt = destConn.prepareStatement("delete ws_scope_operation");
            pstmt.executeUpdate();
            pstmt.close();

            it = sourceScopeOperationObjs.iterator();
            while (it.hasNext()) {
                HashMap<String, Object> obj = it.next();
                dao.insert("WS_SCOPE_OPERATION", obj);
            }

            System.out.println("Sync ScopeSet is end.");
        } catch (Exception e) {
            System.out.println("Sync ScopeSet is error." + e.getMessage());
        }
    }

    @SuppressWarnings("resource")
    public static void syncJobs() throws Exception {
        if (sourceConn == null) {
            validateDBConnInfo();
        }
        System.out.println("Sync Job is beginning.......");
        try {
            String sql = "select * from ws_task";
            PreparedStatement pstmt = sourceConn.prepareStatement(sql);
            ResultSet rs = pstmt.executeQuery();
            ArrayList<HashMap<String, Object>> sourceObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            pstmt = destConn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            ArrayList<HashMap<String, Object>> destObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            Iterator<HashMap<String, Object>> it = sourceObjs.iterator();
            DAO dao = null;
            dao = new OracleDAO();
            while (it.hasNext()) {
                HashMap<String, Object> obj = it.next();
                String taskName = (String) obj.get("TASK_NAME");

                // Tasks are matched on TASK_NAME: missing rows are inserted and existing rows are
                // updated. No backup script is written for this step.
                HashMap<String, Object> destObj = AnnotationDBSync.findObjectByOneKey("TASK_NAME", taskName, destObjs);
                if (destObj == null) {
                    dao.insert("WS_TASK", obj);
                } else {
                    dao.update("WS_TASK", obj);
                }
            }

            System.out.println("Sync Job is end.");
        } catch (Exception e) {
            System.out.println("Sync Job is error." + e.getMessage());
        }
    }

    @SuppressWarnings("resource")
    public static void syncWsFontends() throws Exception {
        if (sourceConn == null) {
            validateDBConnInfo();
        }
        System.out.println("Sync Fontend is beginning.......");
        try {
            String sql = "select * from ws_frontend";
            PreparedStatement pstmt = sourceConn.prepareStatement(sql);
            ResultSet rs = pstmt.executeQuery();
            ArrayList<HashMap<String, Object>> sourceObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            pstmt = destConn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            ArrayList<HashMap<String, Object>> destObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            Iterator<HashMap<String, Object>> it = sourceObjs.iterator();
            DAO dao = null;
            dao = new OracleDAO();
            while (it.hasNext()) {
                HashMap<String, Object> obj = it.next();
                String ifName = (String) obj.get("IF_NAME");

                // Front ends are matched on IF_NAME.
                HashMap<String, Object> destObj = AnnotationDBSync.findObjectByOneKey("IF_NAME", ifName, destObjs);
                if (destObj == null) {
                    dao.insert("WS_FRONTEND", obj);
                } else {
                    // ENDPOINT_NAME and IF_LOG are removed before an update, so the DAO update
                    // does not send those columns. New rows are inserted with every source column.
                    obj.remove("ENDPOINT_NAME");
                    obj.remove("IF_LOG");
                    dao.update("WS_FRONTEND", obj);
                }
            }

            System.out.println("Sync Fontend is end.");
        } catch (Exception e) {
            System.out.println("Sync Fontend is error." + e.getMessage());
        }
    }

    @SuppressWarnings("resource")
    public static void syncChannels() throws Exception {
        if (sourceConn == null) {
            validateDBConnInfo();
        }
        System.out.println("Sync Channel is beginning.......");
        try {
            String sql = "select * from ws_msg_pub";
            PreparedStatement pstmt = sourceConn.prepareStatement(sql);
            ResultSet rs = pstmt.executeQuery();
            ArrayList<HashMap<String, Object>> sourceObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            pstmt = destConn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            ArrayList<HashMap<String, Object>> destObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            Iterator<HashMap<String, Object>> it = sourceObjs.iterator();
            DAO dao = null;
            dao = new OracleDAO();
            while (it.hasNext()) {
                HashMap<String, Object> obj = it.next();
                String channel = (String) obj.get("CHANNEL");

                // Publishers in ws_msg_pub are matched on CHANNEL.
                HashMap<String, Object> destObj = AnnotationDBSync.findObjectByOneKey("CHANNEL", channel, destObjs);
                if (destObj == null) {
                    dao.insert("WS_MSG_PUB", obj);
                } else {
                    dao.update("WS_MSG_PUB", obj);
                }
            }

            //ws_msg_sub
            sql = "select * from ws_msg_sub";
            // The second pass reuses the same variables and DAO for ws_msg_sub.
            pstmt = sourceConn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            sourceObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            pstmt = destConn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            destObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            it = sourceObjs.iterator();
            while (it.hasNext()) {
                HashMap<String, Object> obj = it.next();
                String channel = (String) obj.get("CHANNEL");
                String implClass = (String) obj.get("IMPL_CLASS");

                // Subscriptions are matched on the CHANNEL and IMPL_CLASS pair, so one channel can
                // have several subscriber rows, each synced on its own.
                HashMap<String, Object> destObj = AnnotationDBSync.findObjectByTwoKey("CHANNEL", channel, "IMPL_CLASS", implClass, destObjs);
                if (destObj == null) {
                    dao.insert("WS_MSG_SUB", obj);
                } else {
                    dao.update("WS_MSG_SUB", obj);
                }
            }

            System.out.println("Sync Channel is end.");
        } catch (Exception e) {
            System.out.println("Sync Channel is error." + e.getMessage());
        }
    }

    @SuppressWarnings("resource")
    public static void syncPubEntrys() throws Exception {
        if (sourceConn == null) {
            validateDBConnInfo();
        }
        System.out.println("Sync PubEntry is beginning.......");
        try {
            String sql = "select * from ws_pub_entry";
            PreparedStatement pstmt = sourceConn.prepareStatement(sql);
            ResultSet rs = pstmt.executeQuery();
            ArrayList<HashMap<String, Object>> sourceObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            pstmt = destConn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            ArrayList<HashMap<String, Object>> destObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            Iterator<HashMap<String, Object>> it = sourceObjs.iterator();
            DAO dao = null;
            dao = new OracleDAO();
            while (it.hasNext()) {
                HashMap<String, Object> obj = it.next();
                String pubName = (String) obj.get("PUB_NAME");

                // Publish entries are matched on PUB_NAME: missing rows are inserted and existing
                // rows are updated.
                HashMap<String, Object> destObj = AnnotationDBSync.findObjectByOneKey("PUB_NAME", pubName, destObjs);
                if (destObj == null) {
                    dao.insert("WS_PUB_ENTRY", obj);
                } else {
                    dao.update("WS_PUB_ENTRY", obj);
                }
            }

            System.out.println("Sync PubEntry is end.");
        } catch (Exception e) {
            System.out.println("Sync PubEntry is error." + e.getMessage());
        }
    }

    /**
     * Syncs the workflow tables in the order wfl_base, wfl_def, wfl_def_ver, wfl_form, wfl_event.
     * It then rebuilds each workflow on the destination from the GPD XML read from the source. The
     * XML is collected during the wfl_def pass but saved only after all tables have been written.
     */
    @SuppressWarnings("resource")
    public static void syncWorkflows() throws Exception {
        if (sourceConn == null) {
            validateDBConnInfo();
        }
        System.out.println("Sync Workflow is beginning.......");
        try {
            //wfl_base
            String sql = "select * from wfl_base";
            PreparedStatement pstmt = sourceConn.prepareStatement(sql);
            ResultSet rs = pstmt.executeQuery();
            ArrayList<HashMap<String, Object>> sourceObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            pstmt = destConn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            ArrayList<HashMap<String, Object>> destObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            Iterator<HashMap<String, Object>> it = sourceObjs.iterator();
            DAO dao = null;
            dao = new OracleDAO();
            while (it.hasNext()) {
                HashMap<String, Object> obj = it.next();
                String tableName = (String) obj.get("TABLE_NAME");

                // wfl_base rows are matched on TABLE_NAME.
                HashMap<String, Object> destObj = AnnotationDBSync.findObjectByOneKey("TABLE_NAME", tableName, destObjs);
                if (destObj == null) {
                    dao.insert("WFL_BASE", obj);
                } else {
                    dao.update("WFL_BASE", obj);
                }
            }

            //wfl_def
            sql = "select * from wfl_def";
            pstmt = sourceConn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            sourceObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            pstmt = destConn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            destObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            ArrayList<String> workflows = new ArrayList<String>();
            it = sourceObjs.iterator();
            while (it.hasNext()) {
                HashMap<String, Object> obj = it.next();
                String wfno = (String) obj.get("WF_NO");
                String gpdxml = null;
                try {
                    // The source XML is read while the wfl_def rows are handled. A workflow whose
                    // XML cannot be read is still copied as a row but is left out of the rebuild
                    // loop at the end.
                    gpdxml = WfDefHandler.getWorkFlowGPDXml(wfno, sourceConn);
                    workflows.add(gpdxml);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                HashMap<String, Object> destObj = AnnotationDBSync.findObjectByOneKey("WF_NO", wfno, destObjs);
                if (destObj == null) {
                    dao.insert("WFL_DEF", obj);
                } else {
                    dao.update("WFL_DEF", obj);
                }
            }

            //wfl_def_ver
            sql = "select * from wfl_def_ver";
            pstmt = sourceConn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            sourceObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            pstmt = destConn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            destObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            it = sourceObjs.iterator();
            while (it.hasNext()) {
                HashMap<String, Object> obj = it.next();
                String wfno = (String) obj.get("WF_NO");
                // wfl_def_ver rows are matched on WF_NO alone.
                HashMap<String, Object> destObj = AnnotationDBSync.findObjectByOneKey("WF_NO", wfno, destObjs);
                if (destObj == null) {
                    dao.insert("WFL_DEF_VER", obj);
                } else {
                    dao.update("WFL_DEF_VER", obj);
                }
            }

            //wfl_form
            sql = "select * from wfl_form";
            pstmt = sourceConn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            sourceObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            // Primary key policy 0 is set for WFL_FORM here and for WFL_EVENT below before their
            // rows are inserted, as syncMenus does for WS_MENU.
            PrimaryKey pk = MetaManager.getInstance().getPrimaryKey("WFL_FORM");
            pk.setPrimaryKeyPolicy(0);
            pstmt = destConn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            destObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            it = sourceObjs.iterator();
            while (it.hasNext()) {
                HashMap<String, Object> obj = it.next();
                BigDecimal formId = (BigDecimal) obj.get("FORM_ID");
                // FORM_ID is read as a BigDecimal and matched as the string of its int value;
                // EVENT_ID below is handled the same way.
                HashMap<String, Object> destObj = AnnotationDBSync.findObjectByOneKey("FORM_ID", String.valueOf(formId.intValue()), destObjs);
                if (destObj == null) {
                    dao.insert("WFL_FORM", obj);
                } else {
                    dao.update("WFL_FORM", obj);
                }
            }

            //wfl_event
            sql = "select * from wfl_event";
            pstmt = sourceConn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            sourceObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            pk = MetaManager.getInstance().getPrimaryKey("WFL_EVENT");
            pk.setPrimaryKeyPolicy(0);
            pstmt = destConn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            destObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            it = sourceObjs.iterator();
            while (it.hasNext()) {
                HashMap<String, Object> obj = it.next();
                BigDecimal eventId = (BigDecimal) obj.get("EVENT_ID");
                HashMap<String, Object> destObj = AnnotationDBSync.findObjectByOneKey("EVENT_ID", String.valueOf(eventId.intValue()), destObjs);
                if (destObj == null) {
                    dao.insert("WFL_EVENT", obj);
                } else {
                    dao.update("WFL_EVENT", obj);
                }
            }

            //重建工作流的包
            Iterator<String> iter = workflows.iterator();
            // Each workflow is saved in its own transaction. A failure rolls back only that
            // workflow, prints the stack trace, and the loop continues. The finally block restores
            // auto-commit, so the following steps run in auto-commit mode.
            while (iter.hasNext()) {
                String xml = iter.next();
                try {
                    destConn.setAutoCommit(false);
                    WfDefHandler.saveWorkflowGPDXml(destConn, xml, false);
                    destConn.commit();
                } catch (Exception e) {
                    destConn.rollback();
                    e.printStackTrace();
                } finally {
                    destConn.setAutoCommit(true);
                }
            }

            System.out.println("Sync Workflow is end.");
        } catch (Exception e) {
            System.out.println("Sync Workflow is error." + e.getMessage());
        }
    }

    /**
     * 单个工作流的同步
     *
     * @param wfno
     * @throws Exception
     */
    @SuppressWarnings("resource")
    public static void syncWorkflow(String wfno) throws Exception {
        // Single-workflow variant of the wfl_def part of syncWorkflows. Both queries are filtered
        // by wfno, the other workflow tables are not touched, and the rebuild from source XML
        // works the same way.
        if (sourceConn == null) {
            validateDBConnInfo();
        }
        System.out.println("Sync Workflow " + wfno + " is beginning.......");
        try {
            //wfl_def
            String sql = "select * from wfl_def where wf_no=?";
            PreparedStatement pstmt = sourceConn.prepareStatement(sql);
            pstmt.setString(1, wfno);
            ResultSet rs = pstmt.executeQuery();
            ArrayList<HashMap<String, Object>> sourceObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            pstmt = destConn.prepareStatement(sql);
            pstmt.setString(1, wfno);
            rs = pstmt.executeQuery();
            ArrayList<HashMap<String, Object>> destObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            ArrayList<String> workflows = new ArrayList<String>();
            Iterator<HashMap<String, Object>> it = sourceObjs.iterator();
            DAO dao = null;
            dao = new OracleDAO();
            while (it.hasNext()) {
                HashMap<String, Object> obj = it.next();
                String wf_no = (String) obj.get("WF_NO");
                String gpdxml = null;
                try {
                    gpdxml = WfDefHandler.getWorkFlowGPDXml(wf_no, sourceConn);
                    workflows.add(gpdxml);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Matching uses the wfno argument. Both queries filter on wf_no=?, so it names the
                // same workflow as the row's WF_NO.
                HashMap<String, Object> destObj = AnnotationDBSync.findObjectByOneKey("WF_NO", wfno, destObjs);
                if (destObj == null) {
                    dao.insert("WFL_DEF", obj);
                } else {
                    dao.update("WFL_DEF", obj);
                }
            }

            //重建工作流的包
            Iterator<String> iter = workflows.iterator();
            while (iter.hasNext()) {
                String xml = iter.next();
                try {
                    destConn.setAutoCommit(false);
                    WfDefHandler.saveWorkflowGPDXml(destConn, xml, false);
                    destConn.commit();
                } catch (Exception e) {
                    destConn.rollback();
                    e.printStackTrace();
                } finally {
                    destConn.setAutoCommit(true);
                }
            }

            System.out.println("Sync Workflow is end.");
        } catch (Exception e) {
            System.out.println("Sync Workflow is error." + e.getMessage());
        }
    }

    @SuppressWarnings("resource")
    public static void syncDicts() throws Exception {
        if (sourceConn == null) {
            validateDBConnInfo();
        }

        System.out.println("Sync Dict is beginning.......");
        try {
            //sys_dict_define
            String sql = "select * from sys_dict_define";
            PreparedStatement pstmt = sourceConn.prepareStatement(sql);
            ResultSet rs = pstmt.executeQuery();
            ArrayList<HashMap<String, Object>> sourceObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            //先清空，再插入
            destConn.setAutoCommit(false);
            // Deletes run sys_dict, sys_dict_reference, then sys_dict_define, and the inserts run
            // the opposite way, define first. If the first two tables refer to sys_dict_define,
            // neither phase leaves a dangling reference.
            pstmt = destConn.prepareStatement("delete sys_dict");
            pstmt.executeUpdate();
            pstmt.close();

            pstmt = destConn.prepareStatement("delete sys_dict_reference");
            pstmt.executeUpdate();
            pstmt.close();

            pstmt = destConn.prepareStatement("delete sys_dict_define");
            pstmt.executeUpdate();
            pstmt.close();

            Iterator<HashMap<String, Object>> it = sourceObjs.iterator();
            DAO dao = null;
            dao = new OracleDAO();
            while (it.hasNext()) {
                HashMap<String, Object> obj = it.next();
                dao.insert("SYS_DICT_DEFINE", obj);
            }

            //sys_dict_reference
            sql = "select * from sys_dict_reference";
            // Only sys_dict_define was read before the deletes. This table and sys_dict are read
            // from the source while the destination transaction is still open.
            pstmt = sourceConn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            sourceObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            it = sourceObjs.iterator();
            while (it.hasNext()) {
                HashMap<String, Object> obj = it.next();
                dao.insert("SYS_DICT_REFERENCE", obj);
            }

            //sys_dict
            sql = "select * from sys_dict";
            pstmt = sourceConn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            sourceObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            it = sourceObjs.iterator();
            while (it.hasNext()) {
                HashMap<String, Object> obj = it.next();
                dao.insert("SYS_DICT", obj);
            }
            destConn.commit();
            destConn.setAutoCommit(true);
            System.out.println("Sync Dict is end.");
        } catch (Exception e) {
            if (!destConn.getAutoCommit()) {
                destConn.rollback();
                destConn.setAutoCommit(true);
            }
            System.out.println("Sync Dict is error." + e.getMessage());
        }
    }

    @SuppressWarnings("resource")
    public static void syncPrimaryMeta() throws Exception {
        if (sourceConn == null) {
            validateDBConnInfo();
        }
        System.out.println("Sync PrimaryMeta is beginning.......");
        try {
            //ws_column_metadata
            String sql = "select * from ws_column_metadata";
            PreparedStatement pstmt = sourceConn.prepareStatement(sql);
            ResultSet rs = pstmt.executeQuery();
            ArrayList<HashMap<String, Object>> sourceObjs = getObjectInfo(rs);
            rs.close();
            pstmt.close();

            //先清空，再插入
            destConn.setAutoCommit(false);
            pstmt = destConn.prepareStatement("delete ws_column_metadata");
            pstmt.executeUpdate();
            pstmt.close();

            Iterator<HashMap<String, Object>> it = sourceObjs.iterator();
            DAO dao = null;
            dao = new OracleDAO();
            while (it.hasNext()) {
                HashMap<String, Object> obj = it.next();
                dao.insert("WS_COLUMN_METADATA", obj);
            }
            destConn.commit();
            destConn.setAutoCommit(true);

            System.out.println("Sync PrimaryMeta is end.");
        } catch (Exception e) {
            if (!destConn.getAutoCommit()) {
                destConn.rollback();
                destConn.setAutoCommit(true);
            }
            System.out.println("Sync PrimaryMeta is error." + e.getMessage());
        }
    }
}
