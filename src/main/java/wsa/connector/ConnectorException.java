/*
 * Runtime exception that carries a database error code and a short task message.
 * translateSQLException logs a SQLException together with its SQL and reduces its message to that
 * short form, while the other constructors keep their message as the task.
 */
package wsa.connector;

import exception.NestedRuntimeException;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  SQLException 也可以转化为这里的 ConnectorException
 */
public class ConnectorException extends NestedRuntimeException
{
	private static Log log = LogFactory.getLog(ConnectorException.class);

	private String errorCode;

	private String task;

	/**
	 * @param msg
	 */
	public ConnectorException(String msg)
	{
		super(msg);

		this.task = msg;
	}

	/**
	 * @param errorCode
	 * @param task
	 */
	public ConnectorException(String errorCode, String task)
	{
		super(task);

		this.errorCode = errorCode;

		this.task = task;
	}

	/**
	 * @param ex
	 */
	public ConnectorException(Throwable ex)
	{
		super(ex);

		this.task = ex.getMessage();
	}

	/**
	 * @param msg
	 * @param ex
	 */
	public ConnectorException(String msg, Throwable ex)
	{
		super(msg, ex);

		this.task = msg;
	}

	/**
	 *获取SQLException错误信息，并存入 ConnectorException
	 * 供系统应用程序处理错误使用
	 * 
	 * @param sql
	 * @param e
	 * @return
	 */
	public static ConnectorException translateSQLException(String sql, SQLException e)
	{
		int ecode = e.getErrorCode();
		String msg = e.getMessage();
		log.error("SQL[" + sql + "],其原因为:" + msg, e); // 打印日志

		// For example, code 942 with message "ORA-00942: table or view does not exist" gives
		// errorCode "942" and task "table or view does not exist"; a message without a colon is
		// kept whole, because indexOf gives -1 and -1 + 1 = 0.
		msg = msg.substring(msg.indexOf(":") + 1);

		int index = msg.indexOf("ORA-");
		if (index != -1)
			msg = msg.substring(0, index);

		msg = msg.trim();

		return new ConnectorException(String.valueOf(ecode), msg);
	}

	/**
	 * @return Returns the task.
	 */
	public String getTask()
	{
		return task;
	}

	/**
	 * @return errorCode
	 */
	public String getErrorCode()
	{
		return errorCode;
	}
}
