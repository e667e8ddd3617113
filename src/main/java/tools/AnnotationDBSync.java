/*
 * Mirrors the web-service annotations found by AnnotationFinder into database tables: one table
 * per annotation type, and two for @Channel. Each sync method loads the whole table through a DAO
 * into a list of column maps, turns every annotation into a map of column values, and looks that
 * map up in the list by its key column or columns. A row with no match is appended as a copy
 * tagged N, and a matched row whose values differ is overwritten in place and tagged R. A final
 * pass then inserts the N rows and updates the R rows. syncAll fetches every annotation once,
 * sorts them by type and runs the six syncs in a fixed order, while each public no-argument method
 * syncs one type on its own.
 */
package tools;

import dao.DAO;
import dao.DAOFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import message.Messages;

import util.StringUtils;

import wsa.annotation.Channel;
import wsa.annotation.Job;
import wsa.annotation.Operation;
import wsa.annotation.PubEntry;
import wsa.annotation.Service;
import wsa.annotation.WsFontend;

/**
 * 将注解同步至数据库
 */
public final class AnnotationDBSync {
    /**
     * Key added to the in-memory row maps to record what the write loops must do with each row; it
     * is never taken from an annotation.
     */
    private static final String MVT = "MVT";
    /**
     * Marks an existing row whose annotation values differ from it, so the write loop sends it to
     * dao.update.
     */
    private static final String MVT_R = "R";
    /**
     * Marks a row built from an annotation that had no match, so the write loop sends it to
     * dao.insert; markObjectR keeps such a row as N even when a later annotation with the same key
     * changes it.
     */
    private static final String MVT_N = "N";

    private AnnotationDBSync() {
    }

    /**
     * 同步WebService相关的所有注解到数据库
     * @throws Exception 同步失败时会抛出数据库异常
     */
    public static void syncAll() throws Exception {
        // Each AnnotationInfo pairs an annotation with the class it was found on, and for
        // operations with the method as well. The loop below splits them by annotation type so
        // that each table is read only once.
        List<AnnotationInfo> annotationInfos = AnnotationFinder.findAllAnnotations();

        Iterator<AnnotationInfo> it = annotationInfos.iterator();
        //将注解按类型归位
        List<AnnotationInfo> services = new ArrayList<AnnotationInfo>();
        List<AnnotationInfo> operations = new ArrayList<AnnotationInfo>();
        List<AnnotationInfo> jobs = new ArrayList<AnnotationInfo>();
        List<AnnotationInfo> wsfontends = new ArrayList<AnnotationInfo>();
        List<AnnotationInfo> channels = new ArrayList<AnnotationInfo>();
        List<AnnotationInfo> pubentrys = new ArrayList<AnnotationInfo>();
        while (it.hasNext()) {
            AnnotationInfo annotationInfo = it.next();

            Annotation annotation = annotationInfo.getAnnotation();
            // An annotation of none of the six types falls through every branch and is not
            // synchronized.
            if (annotation instanceof Service) {
                services.add(annotationInfo);
            } else if (annotation instanceof Operation) {
                operations.add(annotationInfo);
            } else if (annotation instanceof Job) {
                jobs.add(annotationInfo);
            } else if (annotation instanceof WsFontend) {
                wsfontends.add(annotationInfo);
            } else if (annotation instanceof Channel) {
                channels.add(annotationInfo);
            } else if (annotation instanceof PubEntry) {
                pubentrys.add(annotationInfo);
            }
        }
        //释放内存
        annotationInfos.clear();
        // The tables are synced one after another in this order, each with its own DAO and its own
        // fresh read of its table; an exception from one step propagates, so the later steps do
        // not run.
        syncServices(services);
        syncOperations(operations);
        syncJobs(jobs);
        syncWsFontends(wsfontends);
        syncChannels(channels);
        syncPubEntrys(pubentrys);
    }

    /**
     * 同步@Service注解到数据库
     * @throws Exception 同步失败时会抛出数据库异常
     */
    public static void syncServices() throws Exception {
        // Finds only the @Service annotations and syncs WS_SERVICE by itself, leaving the other
        // tables untouched.
        syncServices(AnnotationFinder.findServiceAnnotations());
    }

    /**
     * 同步@Service注解到数据库
     * @param annotationInfos 待同步的@Service注解封装列表
     * @throws Exception 同步失败时会抛出数据库异常
     */
    private static void syncServices(List<AnnotationInfo> annotationInfos) throws Exception {
        // With nothing to sync, the method returns before it creates a DAO or reads the table.
        // Rows whose annotation no longer exists are never deleted, here or anywhere else, because
        // the write loop only inserts or updates.
        if (annotationInfos == null || annotationInfos.size() == 0) {
            return;
        }
        DAO dao = DAOFactory.createDAO();
        // The whole table is held in memory and serves both as the lookup set for matching and as
        // the work list written back at the end; a null result is treated as an empty table.
        List<HashMap<String, Object>> list = dao.list("WS_SERVICE");
        if (list == null) {
            list = new ArrayList<HashMap<String, Object>>();
        }
        Iterator<AnnotationInfo> it = annotationInfos.iterator();
        // One map is reused for every annotation. This works because markObjectN copies its
        // entries into a new map and markObjectR copies them into the existing row, so clearing it
        // on the next pass changes neither.
        HashMap<String, Object> annotationObj = new HashMap<String, Object>(12);
        while (it.hasNext()) {
            AnnotationInfo annotationInfo = it.next();

            /**
             名字空间,服务名称,服务类,URL,作者,描述,服务类型,接口
             */
            Service service = (Service) annotationInfo.getAnnotation();

            String serviceClass = annotationInfo.getClasz().getName();
            String namespace = service.namespace();
            String serviceName = service.serviceName();

            String connectorName = service.connectorName();
            String url = service.url();
            String author = service.author();
            String description = service.description();
            // SERVICE_TYPE stores the enum constant's name, so renaming a constant changes the
            // stored text and counts as a change on the next sync.
            String serviceType = service.serviceType().name();
            String interfaceClass = null;
            Class interfaceType = service.interfaceClass();
            // INTERFACE_CLASS stays null when interfaceClass is Service.DEFAULT or any type
            // Service.DEFAULT can be assigned to, so the default value is stored as no interface.
            if (!interfaceType.isAssignableFrom(Service.DEFAULT.class)) {
                interfaceClass = interfaceType.getName();
            }
            String wsAddr = service.wsAddr();

            boolean log = service.log();

            annotationObj.clear();
            annotationObj.put("NAMESPACE", namespace);
            annotationObj.put("SERVICE_NAME", serviceName);
            annotationObj.put("URL", url);
            annotationObj.put("AUTHOR", author);
            annotationObj.put("DESCRIPTION", description);
            annotationObj.put("SERVICE_TYPE", serviceType);
            annotationObj.put("INTERFACE_CLASS", interfaceClass);
            annotationObj.put("IMPL_CLASS", serviceClass);
            annotationObj.put("WS_ADDR", wsAddr);

            //查询数据库中是否已经存在
            HashMap<String, Object> oldObj = findObjectByOneKey("NAMESPACE", namespace, list);
            // Rows are matched by NAMESPACE alone. Two @Service classes with the same namespace
            // therefore share one row: the first creates it as N, the second overwrites its
            // compared columns through markObjectR, and the last one's values win.
            if (oldObj != null) {
                markObjectR(oldObj, annotationObj);
            } else {
                //初始化数据库不存在的字段
                annotationObj.put("CONNECTOR_NAME", connectorName);
                // IF_LOG is stored as an Integer, for example log = true gives 1 and false gives
                // 0.
                annotationObj.put("IF_LOG", log ? 1 : 0);

                //将新插入的记录放入待插入的列表中
                markObjectN(list, annotationObj);
            }
        }
        //释放内存
        annotationObj.clear();
        // The list passed in is emptied as well, so a caller cannot reuse it after this call.
        annotationInfos.clear();

        // Only rows marked during this run are written, and rows loaded from the table without a
        // mark are skipped. markObjectN always appends, so every update of an existing row is
        // issued before the inserts of new rows.
        Iterator<HashMap<String, Object>> iter = list.iterator();
        while (iter.hasNext()) {
            HashMap<String, Object> map = iter.next();
            String mvt = (String) map.get(MVT);
            if (MVT_N.equals(mvt)) {
                dao.insert("WS_SERVICE", map);
            } else if (MVT_R.equals(mvt)) {
                dao.update("WS_SERVICE", map);
            }
        }
        list.clear();
    }

    /**
     * 同步@Operation注解到数据库
     * @throws Exception 同步失败时会抛出数据库异常
     */
    public static void syncOperations() throws Exception {
        // Finds only the @Operation annotations and syncs WS_OPERATION by itself.
        syncOperations(AnnotationFinder.findOperationAnnotations());
    }

    /**
     * 同步@Operation注解到数据库
     * @param annotationInfos 待同步的@Operation注解封装列表
     * @throws Exception 同步失败时会抛出数据库异常
     */
    private static void syncOperations(List<AnnotationInfo> annotationInfos) throws Exception {
        if (annotationInfos == null || annotationInfos.size() == 0) {
            return;
        }
        DAO dao = DAOFactory.createDAO();
        List<HashMap<String, Object>> list = dao.list("WS_OPERATION");
        if (list == null) {
            list = new ArrayList<HashMap<String, Object>>();
        }
        Iterator<AnnotationInfo> it = annotationInfos.iterator();
        HashMap<String, Object> annotationObj = new HashMap<String, Object>(15);
        while (it.hasNext()) {
            AnnotationInfo annotationInfo = it.next();

            /**
             所属的名字空间,操作名称,访问方法,描述,预执行SQL,引用的表,
             ,后置服务类,是否允许被远程调用,是否允许被局部调用
             */
            String serviceNamespace = annotationInfo.getNamespace();
            // The operation name is the Java method's name, so an entry without a Method cannot
            // form its key and is skipped.
            Method javaMethod = annotationInfo.getMethod();
            if (javaMethod == null) {
                continue;
            }
            String operationName = javaMethod.getName();
            Operation operation = (Operation) annotationInfo.getAnnotation();

            // SERVICE_CLASS is the class that declares the annotated method.
            String serviceClass = annotationInfo.getClasz().getName();
            String namespace = operation.namespace();
            // An @Operation with an empty namespace takes the namespace recorded in its
            // AnnotationInfo instead.
            if (StringUtils.isEmpty(namespace)) {
                namespace = serviceNamespace;
            }
            String method = operation.method();
            String description = operation.description();
            String sqlKey = operation.sqlKey();
            String sqlExpr = null;
            // SQL_EXPR holds the SQL text found under sqlKey in the properties that Messages
            // returns for the annotated class, not the key itself. An empty sqlKey, or a key
            // missing from those properties, leaves it null.
            if (!StringUtils.isEmpty(sqlKey)) {
                Properties prop = Messages.getInstance().getProperties(annotationInfo.getClasz());
                sqlExpr = prop.getProperty(sqlKey);
            }

            String tableName = operation.tableName();
            String beforeClassName = null;
            Class beforeClass = operation.before();
            // A name is stored only for a class type. When before is an interface, BEFORE_CLASS
            // stays null, and the same rule applies to after and AFTER_CLASS.
            if (!beforeClass.isInterface()) {
                beforeClassName = beforeClass.getName();
            }
            String afterClassName = null;
            Class afterClass = operation.after();
            if (!afterClass.isInterface()) {
                afterClassName = afterClass.getName();
            }
            boolean global = operation.globable();
            boolean mainable = operation.mainable();
            int transation = operation.transaction();
            String transtationStr = null;
            // Maps the JDBC isolation constant to a name; for example,
            // Connection.TRANSACTION_READ_COMMITTED (2) gives ISOLATION_READ_COMMITTED. Any other
            // value, such as TRANSACTION_NONE (0), leaves TRANSACTION null.
            if (transation == Connection.TRANSACTION_READ_UNCOMMITTED) {
                transtationStr = "ISOLATION_READ_UNCOMMITTED";
            } else if (transation == Connection.TRANSACTION_READ_COMMITTED) {
                transtationStr = "ISOLATION_READ_COMMITTED";
            } else if (transation == Connection.TRANSACTION_REPEATABLE_READ) {
                transtationStr = "ISOLATION_REPEATABLE_READ";
            } else if (transation == Connection.TRANSACTION_SERIALIZABLE) {
                transtationStr = "ISOLATION_SERIALIZABLE";
            }
            String forwardView = operation.forwardView();

            annotationObj.clear();
            annotationObj.put("NAMESPACE", namespace);
            annotationObj.put("OPERATION", operationName);
            annotationObj.put("METHOD", method);
            annotationObj.put("DESCRIPTION", description);
            annotationObj.put("SQL_EXPR", sqlExpr);
            annotationObj.put("TABLE_NAME", tableName);

            annotationObj.put("BEFORE_CLASS", beforeClassName);
            annotationObj.put("SERVICE_CLASS", serviceClass);
            annotationObj.put("AFTER_CLASS", afterClassName);
            // Booleans are stored as Integer 1 or 0. markObjectR can compare these with the
            // numbers read back from the table because it turns stored Numbers into Integers.
            annotationObj.put("GLOBABLE", global ? 1 : 0);
            annotationObj.put("MAINABLE", mainable ? 1 : 0);
            annotationObj.put("TRANSACTION", transtationStr);
            annotationObj.put("FORWARD_VIEW", forwardView);

            //查询数据库中是否已经存在
            HashMap<String, Object> oldObj = findObjectByTwoKey("NAMESPACE", namespace, "OPERATION", operationName, list);
            // Operations match on the pair NAMESPACE and OPERATION, so the same method name in two
            // namespaces gives two rows.
            if (oldObj != null) {
                markObjectR(oldObj, annotationObj);
            } else {
                //将新插入的记录放入待插入的列表中
                markObjectN(list, annotationObj);
            }
        }
        //释放内存
        annotationObj.clear();
        annotationInfos.clear();

        Iterator<HashMap<String, Object>> iter = list.iterator();
        while (iter.hasNext()) {
            HashMap<String, Object> map = iter.next();
            String mvt = (String) map.get(MVT);
            if (MVT_N.equals(mvt)) {
                dao.insert("WS_OPERATION", map);
            } else if (MVT_R.equals(mvt)) {
                dao.update("WS_OPERATION", map);
            }
        }
        list.clear();
    }

    /**
     * 同步@Job注解到数据库
     * @throws Exception 同步失败时会抛出数据库异常
     */
    public static void syncJobs() throws Exception {
        // Finds only the @Job annotations and syncs WS_TASK by itself.
        syncJobs(AnnotationFinder.findJobAnnotations());
    }

    /**
     * 同步@Job注解到数据库
     * @param annotationInfos 待同步的@Job注解封装列表
     * @throws Exception 同步失败时会抛出数据库异常
     */
    private static void syncJobs(List<AnnotationInfo> annotationInfos) throws Exception {
        if (annotationInfos == null || annotationInfos.size() == 0) {
            return;
        }
        DAO dao = DAOFactory.createDAO();
        List<HashMap<String, Object>> list = dao.list("WS_TASK");
        if (list == null) {
            list = new ArrayList<HashMap<String, Object>>();
        }
        Iterator<AnnotationInfo> it = annotationInfos.iterator();
        HashMap<String, Object> annotationObj = new HashMap<String, Object>(10);
        while (it.hasNext()) {
            AnnotationInfo annotationInfo = it.next();

            /**
             任务名称,任务类型,任务组ID,重复计数/类型,间隔时间,CRON表达式,描述
             */
            Job job = (Job) annotationInfo.getAnnotation();

            String className = annotationInfo.getClasz().getName();
            String taskName = job.name();
            String chnName = job.chnName();
            String groupId = job.groupId();
            String taskType = job.jobType().name();
            int repeatCount = job.repeatCount();
            int repeatInterval = job.interval();
            String cron = job.cron();
            String desc = job.description();

            annotationObj.clear();
            annotationObj.put("TASK_NAME", taskName);
            annotationObj.put("TASK_CNAME", chnName);
            annotationObj.put("CLASS_NAME", className);
            annotationObj.put("TASK_TYPE", taskType);
            // Count and interval go in as Integers, which matches markObjectR's conversion of
            // stored numbers, so an unchanged count of 5 read back as any Number type compares
            // equal.
            annotationObj.put("REPEAT_COUNT", repeatCount);
            annotationObj.put("REPEAT_INTERVAL", repeatInterval);
            annotationObj.put("CRON_EXPRESSION", cron);
            annotationObj.put("DESCRIPTION", desc);

            //查询数据库中是否已经存在
            HashMap<String, Object> oldObj = findObjectByOneKey("TASK_NAME", taskName, list);
            // Jobs are matched by TASK_NAME only, so moving a job to another class keeps the same
            // row and just updates CLASS_NAME.
            if (oldObj != null) {
                markObjectR(oldObj, annotationObj);
            } else {
                annotationObj.put("GROUP_ID", groupId);
                //将新插入的记录放入待插入的列表中
                markObjectN(list, annotationObj);
            }
        }
        //释放内存
        annotationObj.clear();
        annotationInfos.clear();

        Iterator<HashMap<String, Object>> iter = list.iterator();
        while (iter.hasNext()) {
            HashMap<String, Object> map = iter.next();
            String mvt = (String) map.get(MVT);
            if (MVT_N.equals(mvt)) {
                dao.insert("WS_TASK", map);
            } else if (MVT_R.equals(mvt)) {
                dao.update("WS_TASK", map);
            }
        }
        list.clear();
    }

    /**
     * 同步@WsFontend注解到数据库
     * @throws Exception 同步失败时会抛出数据库异常
     */
    public static void syncWsFontends() throws Exception {
        // Finds only the @WsFontend annotations and syncs WS_FRONTEND by itself.
        syncWsFontends(AnnotationFinder.findWsFontendAnnotations());
    }

    /**
     * 同步@WsFontend注解到数据库
     * @param annotationInfos 待同步的@WsFontend注解封装列表
     * @throws Exception 同步失败时会抛出数据库异常
     */
    private static void syncWsFontends(List<AnnotationInfo> annotationInfos) throws Exception {
        if (annotationInfos == null || annotationInfos.size() == 0) {
            return;
        }
        DAO dao = DAOFactory.createDAO();
        List<HashMap<String, Object>> list = dao.list("WS_FRONTEND");
        if (list == null) {
            list = new ArrayList<HashMap<String, Object>>();
        }
        Iterator<AnnotationInfo> it = annotationInfos.iterator();
        HashMap<String, Object> annotationObj = new HashMap<String, Object>(8);
        while (it.hasNext()) {
            AnnotationInfo annotationInfo = it.next();

            /**
             服务接口名称,服务接口描述,接口类型,实现类,服务调整连接器ID,服务调用地址
             */
            WsFontend wsFontend = (WsFontend) annotationInfo.getAnnotation();

            //接口类
            String ifName = annotationInfo.getClasz().getName();

            // IF_NAME, the match key, is the name of the annotated class itself.
            String desc = wsFontend.desc();
            //服务实现类
            String implClass = null;
            Class implType = wsFontend.implClass();
            // IF_IMPL stays null when implClass is WsFontend.DEFAULT or any type WsFontend.DEFAULT
            // can be assigned to.
            if (!implType.isAssignableFrom(WsFontend.DEFAULT.class)) {
                implClass = implType.getName();
            }
            String ifType = wsFontend.type().name();
            String connectorName = wsFontend.connectorName();
            String endpoint = wsFontend.endpoint();
            boolean log = wsFontend.log();

            annotationObj.clear();

            annotationObj.put("IF_NAME", ifName);
            annotationObj.put("IF_DESC", desc);
            annotationObj.put("IF_IMPL", implClass);
            annotationObj.put("IF_TYPE", ifType);

            //查询数据库中是否已经存在
            HashMap<String, Object> oldObj = findObjectByOneKey("IF_NAME", ifName, list);
            if (oldObj != null) {
                markObjectR(oldObj, annotationObj);
            } else {
                annotationObj.put("CONNECTOR_NAME", connectorName);
                annotationObj.put("ENDPOINT_NAME", endpoint);
                annotationObj.put("IF_LOG", log ? 1 : 0);
                //将新插入的记录放入待插入的列表中
                markObjectN(list, annotationObj);
            }
        }
        //释放内存
        annotationObj.clear();
        annotationInfos.clear();

        Iterator<HashMap<String, Object>> iter = list.iterator();
        while (iter.hasNext()) {
            HashMap<String, Object> map = iter.next();
            String mvt = (String) map.get(MVT);
            if (MVT_N.equals(mvt)) {
                dao.insert("WS_FRONTEND", map);
            } else if (MVT_R.equals(mvt)) {
                dao.update("WS_FRONTEND", map);
            }
        }
        list.clear();
    }

    /**
     * 同步@Channel注解到数据库
     * @throws Exception 同步失败时会抛出数据库异常
     */
    public static void syncChannels() throws Exception {
        // Finds only the @Channel annotations and syncs both message tables.
        syncChannels(AnnotationFinder.findChannelAnnotations());
    }

    /**
     * 同步@Channel注解到数据库
     * @param annotationInfos 待同步的@Channel注解封装列表
     * @throws Exception 同步失败时会抛出数据库异常
     */
    private static void syncChannels(List<AnnotationInfo> annotationInfos) throws Exception {
        if (annotationInfos == null || annotationInfos.size() == 0) {
            return;
        }
        DAO dao = DAOFactory.createDAO();
        //发布渠道
        List<HashMap<String, Object>> listpub = dao.list("WS_MSG_PUB");
        // Both tables are loaded before the loop because every @Channel annotation produces one
        // row for each of them.
        if (listpub == null) {
            listpub = new ArrayList<HashMap<String, Object>>();
        }
        //订阅渠道
        List<HashMap<String, Object>> listsub = dao.list("WS_MSG_SUB");
        if (listsub == null) {
            listsub = new ArrayList<HashMap<String, Object>>();
        }

        Iterator<AnnotationInfo> it = annotationInfos.iterator();
        HashMap<String, Object> annotationObj = new HashMap<String, Object>(4);
        while (it.hasNext()) {
            AnnotationInfo annotationInfo = it.next();

            /**
             频道名称,频道描述,频道对象类型
             */
            Channel channel = (Channel) annotationInfo.getAnnotation();

            //服务实现类
            String implClass = annotationInfo.getClasz().getName();

            String channelName = channel.name();
            String chnname = channel.chnName();
            // CHNL_OBJ_TYPE is the fully qualified name of the channel's message class.
            String msgClassName = channel.msgType().getName();
            //对订阅的描述
            String remark = channel.remark();

            //发布渠道的同步
            annotationObj.clear();
            annotationObj.put("CHANNEL", channelName);
            annotationObj.put("CHNL_DESC", chnname);
            annotationObj.put("CHNL_OBJ_TYPE", msgClassName);

            // The publish row is keyed by CHANNEL alone. Two classes annotated with the same
            // channel name share one WS_MSG_PUB row, and the later one's description and message
            // type replace the earlier ones if they differ.
            HashMap<String, Object> oldObj = findObjectByOneKey("CHANNEL", channelName, listpub);
            if (oldObj != null) {
                markObjectR(oldObj, annotationObj);
            } else {
                markObjectN(listpub, annotationObj);
            }

            //订阅渠道的同步
            annotationObj.clear();
            annotationObj.put("CHANNEL", channelName);
            annotationObj.put("IMPL_CLASS", implClass);
            annotationObj.put("MEMO", remark);

            // The subscribe row is keyed by CHANNEL plus IMPL_CLASS, so those same two classes
            // give two WS_MSG_SUB rows, one for each class.
            oldObj = findObjectByTwoKey("CHANNEL", channelName, "IMPL_CLASS", implClass, listsub);
            if (oldObj != null) {
                markObjectR(oldObj, annotationObj);
            } else {
                markObjectN(listsub, annotationObj);
            }
        }
        //释放内存
        annotationObj.clear();
        annotationInfos.clear();

        //发布渠道的同步
        Iterator<HashMap<String, Object>> iter = listpub.iterator();
        // Publish rows are written before subscribe rows, and both follow the same N and R rules.
        while (iter.hasNext()) {
            HashMap<String, Object> map = iter.next();
            String mvt = (String) map.get(MVT);
            if (MVT_N.equals(mvt)) {
                dao.insert("WS_MSG_PUB", map);
            } else if (MVT_R.equals(mvt)) {
                dao.update("WS_MSG_PUB", map);
            }
        }
        listpub.clear();

        //订阅渠道的同步
        iter = listsub.iterator();
        while (iter.hasNext()) {
            HashMap<String, Object> map = iter.next();
            String mvt = (String) map.get(MVT);
            if (MVT_N.equals(mvt)) {
                dao.insert("WS_MSG_SUB", map);
            } else if (MVT_R.equals(mvt)) {
                dao.update("WS_MSG_SUB", map);
            }
        }
        listsub.clear();
    }

    /**
     * 同步@PubEntry注解到数据库
     * @throws Exception 同步失败时会抛出数据库异常
     */
    public static void syncPubEntrys() throws Exception {
        // Finds only the @PubEntry annotations and syncs WS_PUB_ENTRY by itself.
        syncPubEntrys(AnnotationFinder.findPubEntryAnnotations());
    }

    /**
     * 同步@PubEntry注解到数据库
     * @param annotationInfos 待同步的@PubEntry注解封装列表
     * @throws Exception 同步失败时会抛出数据库异常
     */
    private static void syncPubEntrys(List<AnnotationInfo> annotationInfos) throws Exception {
        if (annotationInfos == null || annotationInfos.size() == 0) {
            return;
        }
        DAO dao = DAOFactory.createDAO();
        List<HashMap<String, Object>> list = dao.list("WS_PUB_ENTRY");
        if (list == null) {
            list = new ArrayList<HashMap<String, Object>>();
        }
        Iterator<AnnotationInfo> it = annotationInfos.iterator();
        HashMap<String, Object> annotationObj = new HashMap<String, Object>(4);
        while (it.hasNext()) {
            AnnotationInfo annotationInfo = it.next();

            /**
             入口名称,入口中文名称,服务类
             */
            PubEntry pubEntry = (PubEntry) annotationInfo.getAnnotation();

            //服务实现类
            String serviceClass = annotationInfo.getClasz().getName();

            String entryKey = pubEntry.name();
            String entryChnname = pubEntry.chnName();

            annotationObj.clear();
            annotationObj.put("PUB_NAME", entryKey);
            annotationObj.put("PUB_CNAME", entryChnname);
            annotationObj.put("SERVICE_CLASS", serviceClass);

            //查询数据库中是否已经存在
            HashMap<String, Object> oldObj = findObjectByOneKey("PUB_NAME", entryKey, list);
            // Entries are matched by PUB_NAME, so when the service class behind an entry changes,
            // its row is updated in place.
            if (oldObj != null) {
                markObjectR(oldObj, annotationObj);
            } else {
                //将新插入的记录放入待插入的列表中
                markObjectN(list, annotationObj);
            }
        }
        //释放内存
        annotationObj.clear();
        annotationInfos.clear();

        Iterator<HashMap<String, Object>> iter = list.iterator();
        while (iter.hasNext()) {
            HashMap<String, Object> map = iter.next();
            String mvt = (String) map.get(MVT);
            if (MVT_N.equals(mvt)) {
                dao.insert("WS_PUB_ENTRY", map);
            } else if (MVT_R.equals(mvt)) {
                dao.update("WS_PUB_ENTRY", map);
            }
        }
        list.clear();
    }

    /**
     * 从HashMap列表中获取键key的值为value的HashMap
     * @param key 键名
     * @param value 键值
     * @param list 待检查的HashMap列表
     * @return 满足条件的HashMap
     */
    static HashMap<String, Object> findObjectByOneKey(String key, String value, List<HashMap<String, Object>> list) {
        // A linear search that returns the first map whose value under key equals value as a
        // string, or null when none matches. A BigDecimal is turned into its int value first, so a
        // stored 42 matches "42", and a stored 42.7 also yields "42"; any other type uses
        // toString.
        Iterator<HashMap<String, Object>> it = list.iterator();
        while (it.hasNext()) {
            HashMap<String, Object> map = it.next();
            Object pkid = map.get(key);
            String oldValue = null;
            if (pkid instanceof BigDecimal) {
                oldValue = String.valueOf(((BigDecimal) pkid).intValue());
            } else {
                oldValue = pkid.toString();
            }
            if (value.equals(oldValue)) {
                return map;
            }
        }
        return null;
    }

    /**
     * 从HashMap列表中获取key1的值为value1,key2的值为value2的HashMap
     * @param key1 第一个键名
     * @param value1 第一个键值
     * @param key2 第二个键名
     * @param value2 第二个键值
     * @param list 待检查的HashMap列表
     * @return 满足条件的HashMap
     */
    static HashMap<String, Object> findObjectByTwoKey(String key1, String value1, String key2, String value2, List<HashMap<String, Object>> list) {
        Iterator<HashMap<String, Object>> it = list.iterator();
        while (it.hasNext()) {
            HashMap<String, Object> map = it.next();
            String oldValue1 = (String) map.get(key1);
            String oldValue2 = (String) map.get(key2);
            // A stored value that is null never matches, because equals on the requested value
            // returns false for null.
            if (value1.equals(oldValue1) && value2.equals(oldValue2)) {
                return map;
            }
        }
        return null;
    }

    /**
     * 将新增加的HashMap保存
     * @param list 位于内存中的HashMap列表
     * @param newObject 将要新增加的记录
     */
    private static void markObjectN(List<HashMap<String, Object>> list, HashMap<String, Object> newObject) {
        //将mvt标记标记为N
        //为了不影响原数据,所有不得不建立一个临时的HashMap作为新的被插入记录
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.putAll(newObject);
        map.put(MVT, MVT_N);

        // The row is appended to the same list that later lookups search, so a second annotation
        // with the same key finds this row instead of adding a duplicate.
        list.add(map);
    }

    /**
     * 注解信息比较,如果存在不同则按新的注解信息修改原始内存对象
     * @param oldObject 原始内存对象
     * @param newObject 由注解信息生成的期望对象
     */
    private static void markObjectR(HashMap<String, Object> oldObject, HashMap<String, Object> newObject) {
        // Only the keys present in newObject are compared, and the loop stops at the first
        // difference.
        Iterator<Map.Entry<String, Object>> it = newObject.entrySet().iterator();
        boolean changed = false;
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();

            String key = entry.getKey();
            Object value = entry.getValue();
            // An empty new string counts as null, so an empty annotation value such as url ""
            // against a NULL column is not a change; this applies only to the comparison.
            if (value instanceof String && StringUtils.isEmpty(value.toString())) {
                value = null;
            }
            Object oldValue = oldObject.get(key);
            // Stored numbers are normalized to Integer through intValue, so a stored BigDecimal 1
            // equals the Integer 1 put for GLOBABLE; a fractional number is truncated before the
            // comparison.
            if (oldValue instanceof Number) {
                oldValue = Integer.valueOf(((Number) oldValue).intValue());
            }
            if (value == null && oldValue == null) {//两者都是null,不用比较了
                continue;
            }
            // When exactly one side is null, the first two clauses decide, so value.equals is
            // reached only with both sides non-null; a string compared with a number is never
            // equal and counts as a change.
            if (value == null && oldValue != null ||
                            (value != null && oldValue == null) ||
                                    !value.equals(oldValue)) {
                changed = true;
                break;
            }
        }

        // Only a changed row is marked R, so unchanged rows are never written back. Keys missing
        // from newObject, such as CONNECTOR_NAME, IF_LOG or GROUP_ID that are only set on insert,
        // keep their database values. The stored values are the raw ones: an empty string is
        // written as an empty string, not null. A row still to be inserted (N) stays N.
        if (changed) {
            oldObject.put(MVT, MVT_N.equals(oldObject.get(MVT)) ? MVT_N : MVT_R);
            oldObject.putAll(newObject);
        }
    }
}
