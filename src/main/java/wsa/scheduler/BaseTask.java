/*
 * Base for scheduled jobs. The scheduler fills in instance id, name, start time, class name and
 * connector name through the package-private setters, then hands the object to its thread pool.
 * run wraps the subclass's execute: it marks the name in a static map while the job runs, writes a
 * JOB audit event with the outcome, and releases the ConnectionHolder state afterwards. The static
 * map is shared by all tasks and lets the scheduler skip a name that is still running.
 */
package wsa.scheduler;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import jdbc.ConnectionHolder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wsa.log.AuditLogManager;
import wsa.log.EventType;
import wsa.log.LogEvent;

/**
 * 调度器任务基类.
 * 
 */
public abstract class BaseTask implements Runnable {
	private static final Log log = LogFactory.getLog(BaseTask.class);

	/**
	 * Keys are the task names of runs in progress; the values are unused empty strings. Because
	 * the map is static and concurrent, the polling thread and every pool thread see the same
	 * entries.
	 */
	private static final ConcurrentMap<String, String> activeTasks = new ConcurrentHashMap<String, String>();

	private long taskInstanceId;
	private long startTime;
	private String taskName;
	private String className;
	private String connectorName;

	public String getConnectorName() {
	    return connectorName;
	}
	void setConnectorName(String connectorName) {
	    this.connectorName = connectorName;
	}
    /**
	 * get current task start time
	 */
	public long getStartTime() {
		return startTime;
	}

	void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getTaskName() {
		return taskName;
	}

	void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	/**
	 * get task class name.
	 * 
	 * @return String, class name
	 */
	public String getClassName() {
		return className;
	}

	void setClassName(String className) {
		this.className = className;
	}

	/**
	 * get current task jdbc connection.
	 * 
	 * @return Connection, task jdbc connection.
	 */
    public Connection getConnection() {
        // Looks the connection up by the connector name that the scheduler set before the task
        // ran; run's finally calls removeObjectHolder once execute returns or fails.
        return ConnectionHolder.getCurrentConnection(connectorName);
    }

	public long getTaskInstanceId() {
		return taskInstanceId;
	}

	void setTaskInstanceId(long taskInstanceId) {
		this.taskInstanceId = taskInstanceId;
	}

	public void run() {
		try {
			// The name must go in before execute and come out on every exit path; otherwise
			// isRunning would stay true and the scheduler would never fire this name again.
			activeTasks.put(taskName, "");
			execute();
			activeTasks.remove(taskName);
			sendSuccessLog(taskInstanceId, startTime, className);
		} catch (Exception e) {
			activeTasks.remove(taskName);
			sendErrorLog(taskInstanceId, startTime, className, e);
			log.error(className, e);
		} catch (Error e) {
			activeTasks.remove(taskName);
			throw e;
		} finally {
		    ConnectionHolder.removeObjectHolder();
		}
	}

	/**
	 * The event is dropped silently when the audit manager is closed. SUCCESS is 0 here, and
	 * ERROR_MSG holds the throwable's message, which may be null.
	 */
	private static void sendErrorLog(long taskInstanceId, long startTime, String className, Throwable e) {
		AuditLogManager aulogMgr = AuditLogManager.getInstance();
		if (!aulogMgr.isClosed()) {
			LogEvent event = new LogEvent();
			event.setUserName(className);
			event.setEventType(EventType.JOB);
			event.setOperateDate(new Date());
			Map<String, Object> logInfo = new HashMap<String, Object>(6);
			logInfo.put("INSTANCE_ID", taskInstanceId);
			logInfo.put("START_TIME", startTime);
			logInfo.put("END_TIME", System.currentTimeMillis());
			logInfo.put("SUCCESS", 0);
			logInfo.put("ERROR_MSG", e.getMessage());
			event.setLogInfo(logInfo);
			aulogMgr.appendLog(event);
		}
	}

	private static void sendSuccessLog(long taskInstanceId, long startTime, String className) {
		AuditLogManager aulogMgr = AuditLogManager.getInstance();
		if (!aulogMgr.isClosed()) {
			LogEvent event = new LogEvent();
			event.setUserName(className);
			event.setEventType(EventType.JOB);
			event.setOperateDate(new Date());
			Map<String, Object> logInfo = new HashMap<String, Object>(4);
			logInfo.put("INSTANCE_ID", taskInstanceId);
			logInfo.put("START_TIME", startTime);
			logInfo.put("END_TIME", System.currentTimeMillis());
			logInfo.put("SUCCESS", 1);
			event.setLogInfo(logInfo);
			aulogMgr.appendLog(event);
		}
	}

	/**
	 * is a task running?
	 * 
	 * @param  taskName, target task name.
	 * @return boolean, true task is running,otherwise false.
	 */
	public static boolean isRunning(String taskName) {
		return activeTasks.containsKey(taskName);
	}

	/**
	 * sub class must override this method. 
	 */
	public abstract void execute() throws Exception;

}
