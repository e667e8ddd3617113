/*
 * Gathers string constants for table and column identifiers so other code can take each spelling
 * from one place instead of repeating literals. Top-level fields ending in _NAME hold table names,
 * and the nested class with the matching simple name holds that table's column names; for example
 * WS_USER_NAME is "WS_USER" and WS_USER.USER_ID is "USER_ID". There are no methods and no mutable
 * state, so no call order applies. Every value is a string literal equal to its field's name, with
 * the _NAME suffix dropped for table fields.
 */
package wsa.meta;

/**
 * Every field here is a compile-time constant, so javac copies its value into each class that
 * reads it; after changing a value, recompile every dependent class or it keeps the old string.
 * Because each value matches its field name, renaming a field without changing its value leaves
 * the two out of step.
 */
public final class TableConstants {
/**
 * Pairs with SYS_DICT_NAME; its table name starts with SYS_ rather than the WS_ or WML_ prefix
 * used elsewhere in this class.
 */
public static final class SYS_DICT {
    public static final String ID = "ID";
    public static final String DICTID = "DICTID";
    public static final String NAME = "NAME";
    public static final String ISUSE = "ISUSE";
    public static final String DISPLAY_ORDER = "DISPLAY_ORDER";
    public static final String BUILTIN = "BUILTIN";
}
/**
 * Shares MENU_ID, MENU_NAME, MENU_SEQ, NAMESPACE and PARENT_ID with WS_MENU and WS_CUSTOM_MENU,
 * and adds BLDIN_TYPE and URL, which neither of those declares.
 */
public static final class WS_BLDIN_MENU {
    public static final String BLDIN_TYPE = "BLDIN_TYPE";
    public static final String MENU_ID = "MENU_ID";
    public static final String MENU_NAME = "MENU_NAME";
    public static final String MENU_SEQ = "MENU_SEQ";
    public static final String NAMESPACE = "NAMESPACE";
    public static final String PARENT_ID = "PARENT_ID";
    public static final String URL = "URL";
}
/**
 * CONNECTOR_NAME and IF_LOG are also declared in WS_SERVICE with identical values, so either field
 * yields the same string.
 */
public static final class WS_FRONTEND {
    public static final String IF_NAME = "IF_NAME";
    public static final String IF_DESC = "IF_DESC";
    public static final String IF_IMPL = "IF_IMPL";
    public static final String IF_TYPE = "IF_TYPE";
    public static final String CONNECTOR_NAME = "CONNECTOR_NAME";
    public static final String ENDPOINT_NAME = "ENDPOINT_NAME";
    public static final String IDOC_TPL = "IDOC_TPL";
    public static final String IF_LOG = "IF_LOG";
}
/**
 * COLUMN_SNAME here parallels TABLE_SNAME in WS_TABLES, and TABLE_NAME holds the same "TABLE_NAME"
 * text as the field of that name in several other nested classes.
 */
public static final class WS_COLUMNS {
    public static final String BINDING_DICT = "BINDING_DICT";
    public static final String BINDING_TYPE = "BINDING_TYPE";
    public static final String COLUMN_DESC = "COLUMN_DESC";
    public static final String COLUMN_NAME = "COLUMN_NAME";
    public static final String COLUMN_SNAME = "COLUMN_SNAME";
    public static final String DATA_DEFAULT = "DATA_DEFAULT";
    public static final String DATA_LENGTH = "DATA_LENGTH";
    public static final String DATA_SCALE = "DATA_SCALE";
    public static final String DATA_TYPE = "DATA_TYPE";
    public static final String NULLABLE = "NULLABLE";
    public static final String SEQ = "SEQ";
    public static final String TABLE_NAME = "TABLE_NAME";
}
/**
 * Uses COL_NAME where WS_COLUMNS uses COLUMN_NAME; the two strings differ, so a field from one
 * class cannot stand in for the other.
 */
public static final class WS_COLUMN_METADATA {
    public static final String COL_NAME = "COL_NAME";
    public static final String IS_PK = "IS_PK";
    public static final String PK_POLICY = "PK_POLICY";
    public static final String POLICY_EXP = "POLICY_EXP";
    public static final String TABLE_NAME = "TABLE_NAME";
}
/**
 * The class, its fields and WS_CONSTAINTS_NAME share the spelling "WS_CONSTAINTS", so a name
 * looked up through any of them matches. PK_POLICY and POLICY_EXP repeat the values in
 * WS_COLUMN_METADATA.
 */
public static final class WS_CONSTAINTS {
    public static final String CONSTRAINT_DESC = "CONSTRAINT_DESC";
    public static final String CONSTRAINT_NAME = "CONSTRAINT_NAME";
    public static final String CONSTRAINT_TYPE = "CONSTRAINT_TYPE";
    public static final String DEL_POLICY = "DEL_POLICY";
    public static final String PK_POLICY = "PK_POLICY";
    public static final String POLICY_EXP = "POLICY_EXP";
    public static final String R_CONSTRAINT_NAME = "R_CONSTRAINT_NAME";
    public static final String TABLE_NAME = "TABLE_NAME";
}
/**
 * CONSTRAINT_NAME and TABLE_NAME hold the same strings as the like-named fields of WS_CONSTAINTS,
 * which is what lets code use one pair of names for both classes.
 */
public static final class WS_CONS_COLUMNS {
    public static final String COLUMN_NAME = "COLUMN_NAME";
    public static final String CONSTRAINT_NAME = "CONSTRAINT_NAME";
    public static final String TABLE_NAME = "TABLE_NAME";
}
/**
 * Of its 17 fields, 15 also appear in WS_HISTORY_MSG; CALLBACK_CLASS and DATA_VALUE are declared
 * only here.
 */
public static final class WS_CURRENT_MSG {
    public static final String CALLBACK_CLASS = "CALLBACK_CLASS";
    public static final String DATA_VALUE = "DATA_VALUE";
    public static final String DUE_TIME = "DUE_TIME";
    public static final String ENTRY_ID = "ENTRY_ID";
    public static final String MSG_ID = "MSG_ID";
    public static final String MSG_TEXT = "MSG_TEXT";
    public static final String MSG_TYPE = "MSG_TYPE";
    public static final String PRIORITY = "PRIORITY";
    public static final String RECEIVE_ID = "RECEIVE_ID";
    public static final String RECEIVE_TIME = "RECEIVE_TIME";
    public static final String RECEIVE_URL = "RECEIVE_URL";
    public static final String SEND_ID = "SEND_ID";
    public static final String SEND_TIME = "SEND_TIME";
    public static final String SEND_URL = "SEND_URL";
    public static final String STATUS = "STATUS";
    public static final String TOPIC = "TOPIC";
    public static final String VER_NO = "VER_NO";
}
public static final class WS_CUSTOM_MENU {
    public static final String MENU_ID = "MENU_ID";
    public static final String MENU_NAME = "MENU_NAME";
    public static final String MENU_SEQ = "MENU_SEQ";
    public static final String NAMESPACE = "NAMESPACE";
    public static final String PARENT_ID = "PARENT_ID";
    public static final String USER_ID = "USER_ID";
}
/**
 * Holds 16 fields: the 15 it shares with WS_CURRENT_MSG plus END_TIME, which WS_CURRENT_MSG lacks.
 * Code copying fields between the two must therefore skip CALLBACK_CLASS and DATA_VALUE.
 */
public static final class WS_HISTORY_MSG {
    public static final String DUE_TIME = "DUE_TIME";
    public static final String END_TIME = "END_TIME";
    public static final String ENTRY_ID = "ENTRY_ID";
    public static final String MSG_ID = "MSG_ID";
    public static final String MSG_TEXT = "MSG_TEXT";
    public static final String MSG_TYPE = "MSG_TYPE";
    public static final String PRIORITY = "PRIORITY";
    public static final String RECEIVE_ID = "RECEIVE_ID";
    public static final String RECEIVE_TIME = "RECEIVE_TIME";
    public static final String RECEIVE_URL = "RECEIVE_URL";
    public static final String SEND_ID = "SEND_ID";
    public static final String SEND_TIME = "SEND_TIME";
    public static final String SEND_URL = "SEND_URL";
    public static final String STATUS = "STATUS";
    public static final String TOPIC = "TOPIC";
    public static final String VER_NO = "VER_NO";
}
/**
 * INDEX_NAME and TABLE_NAME carry the same strings as in WS_IND_COLUMNS, mirroring how
 * WS_CONSTAINTS and WS_CONS_COLUMNS share CONSTRAINT_NAME and TABLE_NAME.
 */
public static final class WS_INDEXES {
    public static final String INDEX_DESC = "INDEX_DESC";
    public static final String INDEX_NAME = "INDEX_NAME";
    public static final String INDEX_TYPE = "INDEX_TYPE";
    public static final String TABLE_NAME = "TABLE_NAME";
}
/**
 * Declares exactly three fields, each with the same value as the like-named field in WS_INDEXES or
 * WS_COLUMNS.
 */
public static final class WS_IND_COLUMNS {
    public static final String COLUMN_NAME = "COLUMN_NAME";
    public static final String INDEX_NAME = "INDEX_NAME";
    public static final String TABLE_NAME = "TABLE_NAME";
}
public static final class WS_MENU {
    public static final String MENU_ID = "MENU_ID";
    public static final String MENU_NAME = "MENU_NAME";
    public static final String MENU_SEQ = "MENU_SEQ";
    public static final String NAMESPACE = "NAMESPACE";
    public static final String PARENT_ID = "PARENT_ID";
}
/**
 * NAMESPACE and OPERATION here carry the same strings found in WS_OPERATON_SLAVE, WS_PERMISSION,
 * WS_ROLE_PERMISSION and WS_SCOPE_OPERATION. Field order in this class, with FORWARD_VIEW last,
 * affects nothing, since access is by name.
 */
public static final class WS_OPERATION {
    public static final String AFTER_CLASS = "AFTER_CLASS";
    public static final String BEFORE_CLASS = "BEFORE_CLASS";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String GLOBABLE = "GLOBABLE";
    public static final String MAINABLE = "MAINABLE";
    public static final String METHOD = "METHOD";
    public static final String NAMESPACE = "NAMESPACE";
    public static final String OPERATION = "OPERATION";
    public static final String SERVICE_CLASS = "SERVICE_CLASS";
    public static final String SQL_EXPR = "SQL_EXPR";
    public static final String TABLE_NAME = "TABLE_NAME";
    public static final String TRANSACTION = "TRANSACTION";
    public static final String FORWARD_VIEW = "FORWARD_VIEW";

}
/**
 * SLAVE_NS and SLAVE_OPER sit alongside NAMESPACE and OPERATION, giving two name and operation
 * pairs in one class. Keep the "WS_OPERATON_SLAVE" spelling in step with WS_OPERATON_SLAVE_NAME.
 */
public static final class WS_OPERATON_SLAVE {
    public static final String NAMESPACE = "NAMESPACE";
    public static final String OPERATION = "OPERATION";
    public static final String SLAVE_NS = "SLAVE_NS";
    public static final String SLAVE_OPER = "SLAVE_OPER";
}
/**
 * The parent field is PARENT_OID, not the PARENT_ID used by the menu classes, so the menu field
 * cannot stand in for it. ORG_ID holds the same string as in WS_ORG_USER and WS_USER.
 */
public static final class WS_ORG {
    public static final String ENABLE = "ENABLE";
    public static final String MEMO = "MEMO";
    public static final String ORG_ID = "ORG_ID";
    public static final String ORG_NAME = "ORG_NAME";
    public static final String CUSTOMER_CODE = "CUSTOMER_CODE";
    public static final String ORG_NO = "ORG_NO";
    public static final String ORG_TYPE = "ORG_TYPE";
    public static final String PARENT_OID = "PARENT_OID";
    public static final String PYM = "PYM";
}
/**
 * Only two fields; TYPE_NO and TYPE_NAME do not share a value with any field of WS_ORG, which has
 * ORG_TYPE instead.
 */
public static final class WS_ORG_TYPE {
    public static final String TYPE_NAME = "TYPE_NAME";
    public static final String TYPE_NO = "TYPE_NO";
}
/**
 * Both fields reuse strings declared elsewhere: ORG_ID as in WS_ORG, and USER_ID as in WS_USER.
 */
public static final class WS_ORG_USER {
    public static final String ORG_ID = "ORG_ID";
    public static final String USER_ID = "USER_ID";
}
/**
 * Has the same five fields as WS_ROLE_PERMISSION except that USER_ID replaces ROLE_ID.
 */
public static final class WS_PERMISSION {
    public static final String NAMESPACE = "NAMESPACE";
    public static final String OPERATE_DATE = "OPERATE_DATE";
    public static final String OPERATE_ID = "OPERATE_ID";
    public static final String OPERATION = "OPERATION";
    public static final String USER_ID = "USER_ID";
}
/**
 * COL_NUM, ROW_NUM, RECORDS and PORTLET_ID reappear in WS_USER_PORTAL with the same values.
 * BUILD_IN is spelled differently from BUILTIN in SYS_DICT, so those strings do not match.
 */
public static final class WS_PORTLET {
    public static final String BUILD_IN = "BUILD_IN";
    public static final String CLOSEABLE = "CLOSEABLE";
    public static final String COL_NUM = "COL_NUM";
    public static final String CONFIGABLE = "CONFIGABLE";
    public static final String CREATE_TIME = "CREATE_TIME";
    public static final String ICON = "ICON";
    public static final String INTERVAL = "INTERVAL";
    public static final String LABEL_NAME = "LABEL_NAME";
    public static final String OWNER = "OWNER";
    public static final String PORTLET_ID = "PORTLET_ID";
    public static final String PORT_TYPE = "PORT_TYPE";
    public static final String PUBABLE = "PUBABLE";
    public static final String RECORDS = "RECORDS";
    public static final String ROW_NUM = "ROW_NUM";
    public static final String SCRIPT_URL = "SCRIPT_URL";
    public static final String URL = "URL";
}
/**
 * SERVICE_CLASS holds the same string as the field of that name in WS_OPERATION; ENABLE also
 * appears in several other classes.
 */
public static final class WS_PUB_ENTRY {
    public static final String ENABLE = "ENABLE";
    public static final String PUB_CNAME = "PUB_CNAME";
    public static final String PUB_NAME = "PUB_NAME";
    public static final String SERVICE_CLASS = "SERVICE_CLASS";
}
/**
 * CUSTOMER_CODE and PYM repeat the values in WS_ORG and WS_USER, and ENABLE and MEMO repeat those
 * in WS_ORG.
 */
public static final class WS_ROLE {
    public static final String ENABLE = "ENABLE";
    public static final String MEMO = "MEMO";
    public static final String CUSTOMER_CODE = "CUSTOMER_CODE";
    public static final String PYM = "PYM";
    public static final String ROLE_ID = "ROLE_ID";
    public static final String ROLE_NAME = "ROLE_NAME";
    public static final String ROLE_NO = "ROLE_NO";
    public static final String ROLE_TYPE = "ROLE_TYPE";
}
/**
 * SCOPE_NO matches the field in WS_SCOPE_SET and WS_SCOPE_OPERATION. OPERATE_DATE and OPERATE_ID
 * are the same pair declared in WS_PERMISSION, WS_ROLE_PERMISSION and WS_ROLE_USER.
 */
public static final class WS_ROLE_GLOBALSCOPE {
    public static final String CMP_OP = "CMP_OP";
    public static final String OPERATE_DATE = "OPERATE_DATE";
    public static final String OPERATE_ID = "OPERATE_ID";
    public static final String ROLE_ID = "ROLE_ID";
    public static final String SCOPE_NO = "SCOPE_NO";
    public static final String SCOPE_VALUE = "SCOPE_VALUE";
}
/**
 * Differs from WS_PERMISSION only by ROLE_ID in place of USER_ID; the other four strings are
 * identical.
 */
public static final class WS_ROLE_PERMISSION {
    public static final String NAMESPACE = "NAMESPACE";
    public static final String OPERATE_DATE = "OPERATE_DATE";
    public static final String OPERATE_ID = "OPERATE_ID";
    public static final String OPERATION = "OPERATION";
    public static final String ROLE_ID = "ROLE_ID";
}
/**
 * Pairs ROLE_ID and USER_ID with the same OPERATE_DATE and OPERATE_ID strings used by the
 * permission classes.
 */
public static final class WS_ROLE_USER {
    public static final String OPERATE_DATE = "OPERATE_DATE";
    public static final String OPERATE_ID = "OPERATE_ID";
    public static final String ROLE_ID = "ROLE_ID";
    public static final String USER_ID = "USER_ID";
}
/**
 * ALIAS_COLNAME is declared only here, while NAMESPACE, OPERATION and SCOPE_NO match fields in
 * WS_OPERATION and WS_SCOPE_SET.
 */
public static final class WS_SCOPE_OPERATION {
    public static final String ALIAS_COLNAME = "ALIAS_COLNAME";
    public static final String NAMESPACE = "NAMESPACE";
    public static final String OPERATION = "OPERATION";
    public static final String SCOPE_NO = "SCOPE_NO";
}
/**
 * COL_NAME has the same value as in WS_COLUMN_METADATA, not the COLUMN_NAME of WS_COLUMNS.
 */
public static final class WS_SCOPE_SET {
    public static final String COL_CNAME = "COL_CNAME";
    public static final String COL_NAME = "COL_NAME";
    public static final String DIGITABLE = "DIGITABLE";
    public static final String ENABLE = "ENABLE";
    public static final String FILTER_EXPR = "FILTER_EXPR";
    public static final String SCOPE_NAME = "SCOPE_NAME";
    public static final String SCOPE_NO = "SCOPE_NO";
    public static final String TABLE_NAME = "TABLE_NAME";
}
/**
 * Declares twelve fields; CONNECTOR_NAME and IF_LOG share values with WS_FRONTEND, and NAMESPACE
 * with the operation and menu classes.
 */
public static final class WS_SERVICE {
    public static final String AUTHOR = "AUTHOR";
    public static final String CONNECTOR_NAME = "CONNECTOR_NAME";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String ENABLE = "ENABLE";
    public static final String NAMESPACE = "NAMESPACE";
    public static final String SERVICE_NAME = "SERVICE_NAME";
    public static final String URL = "URL";
    public static final String SERVICE_TYPE = "SERVICE_TYPE";
    public static final String INTERFACE_CLASS = "INTERFACE_CLASS";
    public static final String WS_ADDR = "WS_ADDR";
    public static final String IF_LOG = "IF_LOG";
    public static final String IMPL_CLASS = "IMPL_CLASS";
}
/**
 * CONFIG_KEY and CONFIG_VALUE match WS_USER_PROFILE, which declares only those two plus USER_ID.
 */
public static final class WS_SYS_PROFILE {
    public static final String CONFIG_DESC = "CONFIG_DESC";
    public static final String CONFIG_KEY = "CONFIG_KEY";
    public static final String CONFIG_LEVEL = "CONFIG_LEVEL";
    public static final String CONFIG_NAME = "CONFIG_NAME";
    public static final String CONFIG_VALUE = "CONFIG_VALUE";
    public static final String VLIST_EXPR = "VLIST_EXPR";
}
/**
 * TABLE_NAME here is the same "TABLE_NAME" string used by the column, index, constraint, scope and
 * operation classes.
 */
public static final class WS_TABLES {
    public static final String AUDIT_LOG = "AUDIT_LOG";
    public static final String CACHE = "CACHE";
    public static final String CREATED_BY = "CREATED_BY";
    public static final String CREATE_DATE = "CREATE_DATE";
    public static final String LOCAL_CACHE_TTL = "LOCAL_CACHE_TTL";
    public static final String TABLE_DESC = "TABLE_DESC";
    public static final String TABLE_NAME = "TABLE_NAME";
    public static final String TABLE_SNAME = "TABLE_SNAME";
    public static final String TABLE_TYPE = "TABLE_TYPE";
}
/**
 * TASK_NAME and DESCRIPTION hold the same strings as in WS_TASK_INSTANCE.
 */
public static final class WS_TASK {
    public static final String CLASS_NAME = "CLASS_NAME";
    public static final String CRON_EXPRESSION = "CRON_EXPRESSION";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String REPEAT_COUNT = "REPEAT_COUNT";
    public static final String REPEAT_INTERVAL = "REPEAT_INTERVAL";
    public static final String TASK_CNAME = "TASK_CNAME";
    public static final String TASK_NAME = "TASK_NAME";
    public static final String TASK_TYPE = "TASK_TYPE";
    public static final String GROUP_ID = "GROUP_ID";
}
/**
 * PRIORITY matches the fields in the message classes and WML_MAIL_QUEUE, and TASK_NAME matches
 * WS_TASK.
 */
public static final class WS_TASK_INSTANCE {
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String INSTANCE_ID = "INSTANCE_ID";
    public static final String NEXT_TIME = "NEXT_TIME";
    public static final String PREV_TIME = "PREV_TIME";
    public static final String PRIORITY = "PRIORITY";
    public static final String START_TIME = "START_TIME";
    public static final String TASK_NAME = "TASK_NAME";
}
/**
 * ORG_ID, CUSTOMER_CODE and PYM repeat values from WS_ORG; USER_ID is the same string used by the
 * user link, permission, portal and profile classes.
 */
public static final class WS_USER {
    public static final String CUSTOMER_CODE = "CUSTOMER_CODE";
    public static final String EMAIL = "EMAIL";
    public static final String ENABLE = "ENABLE";
    public static final String LAST_MOD_DATE = "LAST_MOD_DATE";
    public static final String MB_PHONE = "MB_PHONE";
    public static final String ORG_ID = "ORG_ID";
    public static final String PASSWORD = "PASSWORD";
    public static final String PYM = "PYM";
    public static final String USER_CODE = "USER_CODE";
    public static final String USER_ID = "USER_ID";
    public static final String USER_NAME = "USER_NAME";
    public static final String USER_TYPE = "USER_TYPE";
    public static final String MODIFY_BY = "MODIFY_BY";
}
/**
 * Reuses PORTLET_ID, COL_NUM, ROW_NUM and RECORDS from WS_PORTLET and adds USER_ID and ENABLE.
 */
public static final class WS_USER_PORTAL {
    public static final String COL_NUM = "COL_NUM";
    public static final String ENABLE = "ENABLE";
    public static final String PORTLET_ID = "PORTLET_ID";
    public static final String RECORDS = "RECORDS";
    public static final String ROW_NUM = "ROW_NUM";
    public static final String USER_ID = "USER_ID";
}
public static final class WS_USER_PROFILE {
    public static final String CONFIG_KEY = "CONFIG_KEY";
    public static final String CONFIG_VALUE = "CONFIG_VALUE";
    public static final String USER_ID = "USER_ID";
}
/**
 * Only PKID and PRIORITY are declared; PKID is not used as a field name in any other class here.
 */
public static final class WML_MAIL_QUEUE {
    public static final String PKID = "PKID";
    public static final String PRIORITY = "PRIORITY";
}
/**
 * CHANNEL has the same value as in WS_MSG_SUB; the CHNL_ prefixed fields appear only here.
 */
public static final class WS_MSG_PUB {
    public static final String CHANNEL = "CHANNEL";
    public static final String CHNL_DESC = "CHNL_DESC";
    public static final String CHNL_OBJ_TYPE = "CHNL_OBJ_TYPE";
}
/**
 * IMPL_CLASS and MEMO repeat strings from WS_SERVICE and WS_ORG respectively.
 */
public static final class WS_MSG_SUB {
    public static final String CHANNEL = "CHANNEL";
    public static final String IMPL_CLASS = "IMPL_CLASS";
    public static final String MEMO = "MEMO";
}

/**
 * Each table-name value is its field name with _NAME removed, and so equals the simple name of the
 * matching nested class; for example WS_TASK_INSTANCE_NAME is "WS_TASK_INSTANCE".
 */
public static final String SYS_DICT_NAME = "SYS_DICT";
public static final String WS_BLDIN_MENU_NAME = "WS_BLDIN_MENU";
public static final String WS_FRONTEND_NAME = "WS_FRONTEND";
public static final String WS_COLUMNS_NAME = "WS_COLUMNS";
public static final String WS_COLUMN_METADATA_NAME = "WS_COLUMN_METADATA";
public static final String WS_CONSTAINTS_NAME = "WS_CONSTAINTS";
public static final String WS_CONS_COLUMNS_NAME = "WS_CONS_COLUMNS";
public static final String WS_CURRENT_MSG_NAME = "WS_CURRENT_MSG";
public static final String WS_CUSTOM_MENU_NAME = "WS_CUSTOM_MENU";
public static final String WS_HISTORY_MSG_NAME = "WS_HISTORY_MSG";
public static final String WS_INDEXES_NAME = "WS_INDEXES";
public static final String WS_IND_COLUMNS_NAME = "WS_IND_COLUMNS";
public static final String WS_MENU_NAME = "WS_MENU";
public static final String WS_OPERATION_NAME = "WS_OPERATION";
public static final String WS_OPERATON_SLAVE_NAME = "WS_OPERATON_SLAVE";
public static final String WS_ORG_NAME = "WS_ORG";
public static final String WS_ORG_TYPE_NAME = "WS_ORG_TYPE";
public static final String WS_ORG_USER_NAME = "WS_ORG_USER";
public static final String WS_PERMISSION_NAME = "WS_PERMISSION";
public static final String WS_PORTLET_NAME = "WS_PORTLET";
public static final String WS_PUB_ENTRY_NAME = "WS_PUB_ENTRY";
public static final String WS_ROLE_NAME = "WS_ROLE";
public static final String WS_ROLE_GLOBALSCOPE_NAME = "WS_ROLE_GLOBALSCOPE";
public static final String WS_ROLE_PERMISSION_NAME = "WS_ROLE_PERMISSION";
public static final String WS_ROLE_USER_NAME = "WS_ROLE_USER";
public static final String WS_SCOPE_OPERATION_NAME = "WS_SCOPE_OPERATION";
public static final String WS_SCOPE_SET_NAME = "WS_SCOPE_SET";
public static final String WS_SERVICE_NAME = "WS_SERVICE";
public static final String WS_SYS_PROFILE_NAME = "WS_SYS_PROFILE";
public static final String WS_TABLES_NAME = "WS_TABLES";
public static final String WS_TASK_NAME = "WS_TASK";
public static final String WS_TASK_INSTANCE_NAME = "WS_TASK_INSTANCE";
public static final String WS_USER_NAME = "WS_USER";
public static final String WS_USER_PORTAL_NAME = "WS_USER_PORTAL";
public static final String WS_USER_PROFILE_NAME = "WS_USER_PROFILE";
/**
 * No nested class in this file declares column fields for WML_ACCOUNT or WML_SYS_ACCOUNT, so these
 * two names stand without column constants.
 */
public static final String WML_ACCOUNT_NAME = "WML_ACCOUNT";
public static final String WML_SYS_ACCOUNT_NAME = "WML_SYS_ACCOUNT";
public static final String WML_MAIL_QUEUE_NAME = "WML_MAIL_QUEUE";
public static final String WS_MSG_PUB_NAME = "WS_MSG_PUB";
public static final String WS_MSG_SUB_NAME = "WS_MSG_SUB";
/**
 * These two table names come before their nested classes, unlike the others; Java resolves static
 * nested class references whatever their textual order, so the placement has no effect.
 */
public static final String WS_SYS_SUMMARY_NAME = "WS_SYS_SUMMARY";
public static final String WS_SYS_SUMMARY_CUSTOMER_NAME = "WS_SYS_SUMMARY_CUSTOMER";
/**
 * INTERVAL and URL hold the same strings as the fields in WS_PORTLET.
 */
public static final class WS_SYS_SUMMARY {
public static final String BIZ_NO = "BIZ_NO";
public static final String BIZ_NAME = "BIZ_NAME";
public static final String QUERY_SQL = "QUERY_SQL";
public static final String IF_SCHEDULE = "IF_SCHEDULE";
public static final String INTERVAL = "INTERVAL";
public static final String URL = "URL";
public static final String BIZ_TYPE = "BIZ_TYPE";
}
/**
 * BIZ_NO repeats the value in WS_SYS_SUMMARY, and CUSTOMER_CODE the one in WS_ORG, WS_ROLE and
 * WS_USER.
 */
public static final class WS_SYS_SUMMARY_CUSTOMER {
public static final String BIZ_NO = "BIZ_NO";
public static final String CUSTOMER_CODE = "CUSTOMER_CODE";
public static final String BIZ_COUNT = "BIZ_COUNT";
}
}
