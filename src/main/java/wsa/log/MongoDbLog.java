/*
 * Commons-logging Log that turns error and fatal calls into ERROR audit events and passes them to
 * AuditLogManager.appendLog. The trace, debug, info and warn methods do nothing, and each
 * isXxxEnabled returns a fixed value. log records the level, message, logger name, caller line and
 * method, and a filtered stack trace in the event's info map.
 */
package wsa.log;

import exception.LocationInfo;
import exception.ThrowableInformation;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

public class MongoDbLog implements Log, Serializable {

	public static final int LOG_LEVEL_TRACE = 1;
	public static final int LOG_LEVEL_DEBUG = 2;
	public static final int LOG_LEVEL_INFO = 3;
	public static final int LOG_LEVEL_WARN = 4;
	public static final int LOG_LEVEL_ERROR = 5;
	public static final int LOG_LEVEL_FATAL = 6;

	private static final String KEY_LEVEL = "level";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_METHOD = "method";
	private static final String KEY_LINE_NUMBER = "lineNumber";
	private static final String KEY_CLASS_NAME = "className";
	private static final String KEY_STACK_TRACE = "stackTrace";

	/**
	 * Static, and every constructor reassigns it to the same singleton.
	 */
	private static AuditLogManager aulogMgr = null;
	private String name = null;

	public MongoDbLog(String name) {
		this.name = name;
		aulogMgr = AuditLogManager.getInstance();
	}

	@Override
	public boolean isDebugEnabled() {
		return false;
	}

	@Override
	public boolean isErrorEnabled() {
		return false;
	}

	@Override
	public boolean isFatalEnabled() {
		return false;
	}

	@Override
	public boolean isInfoEnabled() {
		return false;
	}

	@Override
	public boolean isTraceEnabled() {
		return false;
	}

	@Override
	public boolean isWarnEnabled() {
		return true;
	}

	@Override
	public void trace(Object message) {
	}

	@Override
	public void trace(Object message, Throwable t) {
	}

	@Override
	public void debug(Object message) {
	}

	@Override
	public void debug(Object message, Throwable t) {
	}

	@Override
	public void info(Object message) {
	}

	@Override
	public void info(Object message, Throwable t) {

	}

	@Override
	public void warn(Object message) {

	}

	@Override
	public void warn(Object message, Throwable t) {

	}

	@Override
	public void error(Object message) {
		// A Throwable passed as the message supplies both its own getMessage text and itself as
		// the stack-trace source.
		if (message instanceof Throwable) {
			Throwable t = (Throwable) message;
			log(LOG_LEVEL_ERROR, t.getMessage(), t);
		} else {
			log(LOG_LEVEL_ERROR, message, null);
		}
	}

	public void error(Object message, Throwable t) {
		log(LOG_LEVEL_ERROR, message, t);
	}

	@Override
	public void fatal(Object message) {
		if (message instanceof Throwable) {
			Throwable t = (Throwable) message;
			log(LOG_LEVEL_FATAL, t.getMessage(), t);
		} else {
			log(LOG_LEVEL_FATAL, message, null);
		}
	}

	@Override
	public void fatal(Object message, Throwable t) {
		log(LOG_LEVEL_FATAL, message, t);
	}

	@SuppressWarnings("deprecation")
	protected void log(int type, Object message, Throwable t) {
		LogEvent event = new LogEvent();
		event.setEventType(EventType.ERROR);
		event.setOperateDate(new Date());
		Map<String, Object> loginfo = new HashMap<String, Object>(7);

		// Only the two levels used here get a level entry; any other type leaves the entry out.
		if (type == LOG_LEVEL_ERROR) {
			loginfo.put(KEY_LEVEL, "ERROR");
		} else if (type == LOG_LEVEL_FATAL) {
			loginfo.put(KEY_LEVEL, "FATAL");
		}

		loginfo.put(KEY_MESSAGE, message == null ? "" : message.toString());
		// The line and method come from a new Throwable created here together with the logger
		// name, not from the exception t.
		LocationInfo locationInfo = new LocationInfo(new Throwable(), this.name);
		loginfo.put(KEY_CLASS_NAME, this.name);
		loginfo.put(KEY_LINE_NUMBER, locationInfo.getLineNumber());
		loginfo.put(KEY_METHOD, locationInfo.getMethodName());

		if (t != null) {
			ThrowableInformation throInfo = new ThrowableInformation(t);
			String[] lines = throInfo.getThrowableStrRep();
			StringBuilder sb = new StringBuilder();
			int len = lines.length;
			for (int i = 0; i < len; i++) {
				String line = lines[i];
				// Drops every stack line containing org.apache.catalina and joins the rest with no
				// separator. For example, the lines "Ex: boom", "at a.B.c" and "at
				// org.apache.catalina.X.y" give "Ex: boomat a.B.c".
				if (line.indexOf("org.apache.catalina") == -1) {
					sb.append(line);
				}
			}
			
			loginfo.put(KEY_STACK_TRACE, sb.toString());
		}
		
		event.setLogInfo(loginfo);

		// appendLog overwrites the operate date set above and fills in the user name from the
		// current context.
		aulogMgr.appendLog(event);
	}

}
