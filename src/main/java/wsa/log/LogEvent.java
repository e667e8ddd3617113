/*
 * Mutable holder for one audit event: namespace, user, customer, time, event type and two
 * string-keyed maps. AuditLogManager.appendLog fills in the user and time before queueing the
 * event. The setters store map references as given, so later changes by the caller show in the
 * event.
 */
package wsa.log;

import java.util.Date;
import java.util.Map;

/**
 * 事件
 */
public class LogEvent{

	/**
	 * String constants for keys and values whose letter cases differ (ENCODING is "Encoding",
	 * INTERFACE_FILE is "interfacefile"), so callers should use the constants rather than retype
	 * the text.
	 */
	public static final String EVENT_TYPE="EVENT_TYPE";
	public static final String CUSTOMER_CODE="CUSTOMER_CODE";

	public static final String NAMESPACE="NAMESPACE";
	public static final String OPERATOR="OPERATOR";
	public static final String OPERATOR_ID="OPERATOR_ID";
	public static final String LOG_INFO="LOG_INFO";
	public static final String OPERATE_DATE="OPERATE_DATE";
	
	public static final String LOGIN_STATE="LOGIN_STATE";
	public static final String LOGIN_TIME="LOGIN_TIME";
	public static final String HOST_IP="HOST_IP";
	public static final String LOGOUT_TIME="LOGOUT_TIME";
	public static final String USER_NAME="USER_NAME";
	
	public static final String SUCCEED="SUCCEED";
	public static final String FINISHED="FINISHED";
	public static final String FAILED="FAILED";
	
	public static final String ENCODING="Encoding";
	public static final String CONTENTTYPE="ContentType";

	public static final String INBOUND="Inbound";
	public static final String INTERFACE_FILE="interfacefile";
	public static final String INBOUND_FILE_ID="InboundFileId";
	public static final String OUTBOUND="Outbound";
	public static final String OUTBOUND_FILE_ID="OutboundFileId";
	
	public static final String PUB_PREFIX="PUB";
	public static final String SUB_PREFIX="SUB";
	
	public static final String PS_ERROR_MSG="ERROR_MSG";
	public static final String PS_ERROR_DETAIL="ERROR_DETAIL";
	public static final String SUBSCRIBE_COUNT="SUBSCRIBE_COUNT";
	public static final String CHANNEL="CHANNEL";
	public static final String PUBSUB_CLASS="PUBSUB_CLASS";
	public static final String PUBSUB_MESSAGE="PUBSUB_MESSAGE";
	public static final String PUBSUB_MESSAGE_FILE="pubsubfile";
	public static final String PUBSUB_MESSAGE_FILE_ID="PubSubFileId";
	
	public static final String LOGIN_FAIL_REASON="LOGIN_FAIL_REASON";
	
    private String namespace;
    /**
     * When this is null at append time, appendLog copies the name and customer code from the user
     * held by UserContextHolder. A non-null name keeps the caller's customerCode as well.
     */
    private String userName;
    private String userId;
    private String customerCode;
    /**
     * appendLog overwrites this with the current time, so any value set earlier is replaced.
     */
    private Date operateDate;
    /**
     * When the audit buffer is full, ERROR events displace an entry already queued, while events
     * of other types are dropped.
     */
    private EventType eventType;
    /**
     * JdbcLogWriter reads the "IP" entry here, so events flushed through it need a non-null map.
     */
    private Map<String,Object> logInfo;
    private Map<String,Object> queryInfo;
    
    public String getNamespace(){
        return namespace;
    }
    
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public EventType getEventType() {
        return eventType;
    }
    
    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }
    
    public Map<String,Object> getLogInfo() {
        return logInfo;
    }
    
    public void setLogInfo(Map<String,Object> logInfo) {
        this.logInfo = logInfo;
    }

    public String getUserName() {
        return userName;
    }
    
    public void setUserName(String userName) {
        this.userName = userName;
    }
    
    public String getUserId() {
        return userId;
    }
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    public Date getOperateDate() {
        return operateDate;
    }
    
    public void setOperateDate(Date operateDate) {
        this.operateDate = operateDate;
    }
    
    public String getCustomerCode() {
        return customerCode;
    }
    
    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }
    
    public Map<String,Object> getQueryInfo(){
        return queryInfo;
    }
    
    public void setQueryInfo(Map<String,Object> queryInfo){
        this.queryInfo = queryInfo;
    }
}
