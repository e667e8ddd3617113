/*
 * Names the workflow database tables and their columns as string constants. Each table has an
 * outer constant ending in _NAME that holds the table name, and a nested class of the same name
 * whose constants hold its columns. Every column constant's value is its own identifier, so SQL
 * built from them reads as the literal column name. Column names repeat across tables, for example
 * WF_NO, NODE_ID, RECORD_ID, FORM_ID and PATH_ID, so a join condition can use one constant on both
 * sides.
 */
package wsa.wf;

/**
 * 数据库映射表名和字段值
 */
public final class WflTblConstants {
    /**
     * The table name is WFL_BASE; the nested WFL_BASE.TABLE_NAME below is one of its columns, not
     * this name.
     */
    public static final String WFL_BASE_NAME = "WFL_BASE";

    /**
     * <code>WFL_BASE</code>工作业务基表
     */
    public static final class WFL_BASE {
        public static final String TABLE_NAME = "TABLE_NAME";
        public static final String BASE_NAME = "BASE_NAME";
        public static final String PK_FIELD = "PK_FIELD";
        public static final String STATE_FIELD = "STATE_FIELD";
        public static final String RESULT_FIELD = "RESULT_FIELD";
        public static final String RESULT_DICTID = "RESULT_DICTID";
        /**
         * OPERATOR and OPERATE_DATE are the same pair of column names that WFL_FORM uses.
         */
        public static final String OPERATOR = "OPERATOR";
        public static final String OPERATE_DATE = "OPERATE_DATE";
    }

    /**
     * WF_NO is also a column of WFL_DEF_VER, WFL_ENTITY, WFL_NODE and WFL_USER_PROFILE.
     */
    public static final String WFL_DEF_NAME = "WFL_DEF";

    /**
     * <code>WFL_DEF</code>工作流表
     */
    public static final class WFL_DEF {
        public static final String WF_NO = "WF_NO";
        public static final String WF_NAME = "WF_NAME";
        public static final String WF_DIAGRAM = "WF_DIAGRAM";
        public static final String WF_DESC = "WF_DESC";
        /**
         * This table names its operator column OPERATE_ID, where WFL_BASE and WFL_FORM use
         * OPERATOR.
         */
        public static final String OPERATE_ID = "OPERATE_ID";
        public static final String OPERATE_DATE = "OPERATE_DATE";
        public static final String WF_TYPE = "WF_TYPE";
        public static final String ENABLE = "ENABLE";
        /**
         * Like WFL_BASE, this table has a TABLE_NAME column, distinct from the WFL_DEF_NAME
         * constant.
         */
        public static final String TABLE_NAME = "TABLE_NAME";
    }

    public static final String WFL_DEF_VER_NAME = "WFL_DEF_VER";

    /**
     * <code>WFL_DEF_VER</code>工作流版本表
     */
    public static final class WFL_DEF_VER {
        /**
         * Version rows carry WF_GENNO next to WF_NO, together with VER_NO and IS_NEW.
         */
        public static final String WF_GENNO = "WF_GENNO";
        public static final String WF_NO = "WF_NO";
        public static final String VER_NO = "VER_NO";
        public static final String IS_NEW = "IS_NEW";
    }

    public static final String WFL_ENTITY_NAME = "WFL_ENTITY";

    /**
     * <code>WFL_ENTITY</code>实体信息表
     */
    public static final class WFL_ENTITY {
        /**
         * RECORD_ID is also a column of WFL_ENTITY_HIS, WFL_NODE_TRACK and WFL_TRACK_HIS.
         */
        public static final String RECORD_ID = "RECORD_ID";
        public static final String ENTITY_ID = "ENTITY_ID";
        public static final String WF_NO = "WF_NO";
        public static final String TOPIC = "TOPIC";
        public static final String NODE_ID = "NODE_ID";
        public static final String STATE = "STATE";
        public static final String CREATE_ID = "CREATE_ID";
        public static final String CREATE_TIME = "CREATE_TIME";
        public static final String END_ID = "END_ID";
        public static final String END_TIME = "END_TIME";
    }

    public static final String WFL_ENTITY_HIS_NAME = "WFL_ENTITY_HIS";

    /**
     * <code>WFL_ENTITY_HIS</code>实体信息历史表
     */
    public static final class WFL_ENTITY_HIS {
        /**
         * The history table repeats all ten WFL_ENTITY columns and adds PKID as its first.
         */
        public static final String PKID = "PKID";
        public static final String RECORD_ID = "RECORD_ID";
        public static final String ENTITY_ID = "ENTITY_ID";
        public static final String WF_NO = "WF_NO";
        public static final String TOPIC = "TOPIC";
        public static final String NODE_ID = "NODE_ID";
        public static final String STATE = "STATE";
        public static final String CREATE_ID = "CREATE_ID";
        public static final String CREATE_TIME = "CREATE_TIME";
        public static final String END_ID = "END_ID";
        public static final String END_TIME = "END_TIME";
    }

    public static final String WFL_EVENT_NAME = "WFL_EVENT";

    /**
     * <code>WFL_EVENT</code>工作流事件表
     */
    public static final class WFL_EVENT {
        /**
         * EVENT_CLASS is shared with WFL_EVENT_DEF, and FORM_ID with WFL_FORM and WFL_NODE.
         */
        public static final String EVENT_ID = "EVENT_ID";
        public static final String FORM_ID = "FORM_ID";
        public static final String EVENT_NAME = "EVENT_NAME";
        public static final String EVENT_CLASS = "EVENT_CLASS";
        public static final String EVENT_DESC = "EVENT_DESC";
    }

    public static final String WFL_EVENT_DEF_NAME = "WFL_EVENT_DEF";

    /**
     * <code>WFL_EVENT_DEF</code>事件类型表
     */
    public static final class WFL_EVENT_DEF {
        /**
         * These columns are a subset of WFL_EVENT: class, name and description, without EVENT_ID
         * or FORM_ID.
         */
        public static final String EVENT_CLASS = "EVENT_CLASS";
        public static final String EVENT_NAME = "EVENT_NAME";
        public static final String EVENT_DESC = "EVENT_DESC";
    }

    public static final String WFL_FIELD_PERM_NAME = "WFL_FIELD_PERM";

    /**
     * <code>WFL_FIELD_PERM</code>字段权限表
     */
    public static final class WFL_FIELD_PERM {
        /**
         * Each row pairs a FIELD_NAME with a NODE_ID and a STATE.
         */
        public static final String FIELD_NAME = "FIELD_NAME";
        public static final String NODE_ID = "NODE_ID";
        public static final String STATE = "STATE";
    }

    public static final String WFL_FORM_NAME = "WFL_FORM";

    /**
     * <code>WFL_FORM</code>工作流表单
     */
    public static final class WFL_FORM {
        public static final String FORM_ID = "FORM_ID";
        public static final String FORM_NAME = "FORM_NAME";
        public static final String FORM_DESC = "FORM_DESC";
        /**
         * Two table-name columns exist here, TABLE_NAME and DATA_TBL_NAME, apart from the
         * WFL_FORM_NAME constant.
         */
        public static final String TABLE_NAME = "TABLE_NAME";
        public static final String FORM_RULE = "FORM_RULE";
        public static final String DATA_TBL_NAME = "DATA_TBL_NAME";
        public static final String PK_FIELD = "PK_FIELD";
        public static final String FORM_PAGE = "FORM_PAGE";
        public static final String FORM_SIZE = "FORM_SIZE";
        public static final String OPERATOR = "OPERATOR";
        public static final String OPERATE_DATE = "OPERATE_DATE";
    }

    public static final String WFL_HANDLER_NAME = "WFL_HANDLER";

    /**
     * <code>WFL_HANDLER</code>任务处理对象表
     */
    public static final class WFL_HANDLER {
        /**
         * Two columns only, pairing a USER_ID with a NODE_ID.
         */
        public static final String USER_ID = "USER_ID";
        public static final String NODE_ID = "NODE_ID";
    }

    public static final String WFL_HANDLER_TYPE_NAME = "WFL_HANDLER_TYPE";

    /**
     * <code>WFL_HANDLER_TYPE</code>处理对象类型表
     */
    public static final class WFL_HANDLER_TYPE {
        public static final String TYPE_ID = "TYPE_ID";
        public static final String TYPE_NAME = "TYPE_NAME";
        /**
         * The column is spelled TBL_NAME here, unlike the TABLE_NAME columns of WFL_BASE, WFL_DEF
         * and WFL_FORM, so use the constant rather than retyping the name.
         */
        public static final String TBL_NAME = "TBL_NAME";
        public static final String HANDLER_LIST = "HANDLER_LIST";
    }

    /**
     * WFL_NODE_NAME is the table name, not the NODE_NAME column inside WFL_NODE; the two differ
     * only by prefix.
     */
    public static final String WFL_NODE_NAME = "WFL_NODE";

    /**
     * <code>WFL_NODE</code>工作流节点表
     */
    public static final class WFL_NODE {
        /**
         * This is the widest table here at seventeen columns. It has both EVENT_NO and EVENT_ID,
         * and a SUBMIT_MODE column whose name matches the WFL_SUBMIT_MODE table.
         */
        public static final String NODE_ID = "NODE_ID";
        public static final String WF_NO = "WF_NO";
        public static final String NODE_SEQ = "NODE_SEQ";
        public static final String NODE_NO = "NODE_NO";
        public static final String EVENT_NO = "EVENT_NO";
        public static final String NODE_NAME = "NODE_NAME";
        public static final String NODE_TYPE = "NODE_TYPE";
        public static final String OBJ_TYPE = "OBJ_TYPE";
        public static final String IS_BACK = "IS_BACK";
        public static final String IS_REPEAL = "IS_REPEAL";
        public static final String IS_COSIGN = "IS_COSIGN";
        public static final String SUBMIT_MODE = "SUBMIT_MODE";
        public static final String TIME_LIMIT = "TIME_LIMIT";
        public static final String SEND_MAIL = "SEND_MAIL";
        public static final String EVENT_ID = "EVENT_ID";
        public static final String FORM_ID = "FORM_ID";
        public static final String STATE_VALUE = "STATE_VALUE";
    }

    /**
     * WFL_NODE_TRACK and WFL_TRACK_HIS share fourteen column names, so code moving rows between
     * them can reuse the same constants.
     */
    public static final String WFL_NODE_TRACK_NAME = "WFL_NODE_TRACK";

    /**
     * <code>WFL_NODE_TRACK</code>节点跟踪表
     */
    public static final class WFL_NODE_TRACK {
        /**
         * UU_ID is the only column here that WFL_TRACK_HIS lacks.
         */
        public static final String UU_ID = "UU_ID";
        public static final String RECORD_ID = "RECORD_ID";
        public static final String TRACK_ID = "TRACK_ID";
        public static final String NODE_ID = "NODE_ID";
        public static final String SOURCE_TYPE = "SOURCE_TYPE";
        public static final String SOURCE_ID = "SOURCE_ID";
        public static final String CREATE_ID = "CREATE_ID";
        public static final String CREATE_TIME = "CREATE_TIME";
        public static final String ASSIGN_TO = "ASSIGN_TO";
        public static final String ACTOR = "ACTOR";
        public static final String RECEIVE_TIME = "RECEIVE_TIME";
        public static final String FINISH_TIME = "FINISH_TIME";
        public static final String REMARK = "REMARK";
        public static final String STATE = "STATE";
        public static final String HANDLE_RESULT = "HANDLE_RESULT";
    }

    public static final String WFL_PATH_NAME = "WFL_PATH";

    /**
     * <code>WFL_PATH</code>工作流路径表
     */
    public static final class WFL_PATH {
        /**
         * SOURCE_ID and DEST_ID sit beside PATH_ID; WFL_PATH_SKIP has PATH_ID and DEST_ID too, but
         * no SOURCE_ID.
         */
        public static final String PATH_ID = "PATH_ID";
        public static final String PATH_NAME = "PATH_NAME";
        public static final String SOURCE_ID = "SOURCE_ID";
        public static final String DEST_ID = "DEST_ID";
        public static final String IF_SKIP = "IF_SKIP";
    }

    public static final String WFL_PATH_SKIP_NAME = "WFL_PATH_SKIP";

    /**
     * <code>WFL_PATH_SKIP</code>路径跳过规则表
     */
    public static final class WFL_PATH_SKIP {
        public static final String PATH_ID = "PATH_ID";
        public static final String DEST_ID = "DEST_ID";
        public static final String SKIP_NAME = "SKIP_NAME";
        /**
         * Each skip rule row has two expression columns, SQL_EXPR and CON_EXPR, next to SKIP_NAME.
         */
        public static final String SQL_EXPR = "SQL_EXPR";
        public static final String CON_EXPR = "CON_EXPR";
    }

    public static final String WFL_SUBMIT_MODE_NAME = "WFL_SUBMIT_MODE";

    /**
     * <code>WFL_SUBMIT_MODE</code>流转方式表
     */
    public static final class WFL_SUBMIT_MODE {
        public static final String NODE_ID = "NODE_ID";
        /**
         * The mode column is SUB_MODE here, not SUBMIT_MODE as in WFL_NODE.
         */
        public static final String SUB_MODE = "SUB_MODE";
        public static final String FORCE_BACK = "FORCE_BACK";
        public static final String FORCE_REPEAL = "FORCE_REPEAL";
    }

    public static final String WFL_TRACK_HIS_NAME = "WFL_TRACK_HIS";

    /**
     * <code>WFL_TRACK_HIS</code>跟踪历史表
     */
    public static final class WFL_TRACK_HIS {
        /**
         * Holds every WFL_NODE_TRACK column except UU_ID, with PKID and REF_ID added at the front.
         */
        public static final String PKID = "PKID";
        public static final String REF_ID = "REF_ID";
        public static final String RECORD_ID = "RECORD_ID";
        public static final String TRACK_ID = "TRACK_ID";
        public static final String NODE_ID = "NODE_ID";
        public static final String SOURCE_TYPE = "SOURCE_TYPE";
        public static final String SOURCE_ID = "SOURCE_ID";
        public static final String CREATE_ID = "CREATE_ID";
        public static final String CREATE_TIME = "CREATE_TIME";
        public static final String ASSIGN_TO = "ASSIGN_TO";
        public static final String ACTOR = "ACTOR";
        public static final String RECEIVE_TIME = "RECEIVE_TIME";
        public static final String FINISH_TIME = "FINISH_TIME";
        public static final String REMARK = "REMARK";
        public static final String STATE = "STATE";
        public static final String HANDLE_RESULT = "HANDLE_RESULT";
    }

    public static final String WFL_USER_PROFILE_NAME = "WFL_USER_PROFILE";
    /**
     * <code>WFL_USER_PROFILE</code>人员配置表
     */
    public static final class WFL_USER_PROFILE {
        public static final String WF_NO = "WF_NO";
        public static final String USER_ID = "USER_ID";
        /**
         * RECV_TYPE and AGENT share their wording with the recvType and agent fields of
         * AssignerInfo.
         */
        public static final String RECV_TYPE = "RECV_TYPE";
        public static final String AGENT = "AGENT";
    }
}
