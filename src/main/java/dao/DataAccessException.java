package dao;

import exception.NestedRuntimeException;

/**
 * 数据访问异常。unchecked，可带数据库错误代码和出错的SQL语句。
 */
public class DataAccessException extends NestedRuntimeException
{
	private static final long serialVersionUID = -2406347614578713436L;

	/** vendor error code as a string, set by SQLExceptionTranslator */
	private String errorCode;

	/** the SQL statement that failed, if known */
	private String sql;

	public DataAccessException(String msg)
	{
		super(msg);
	}

	public DataAccessException(Throwable ex)
	{
		super(ex);
	}

	public DataAccessException(String msg, Throwable ex)
	{
		super(msg, ex);
	}

	public String getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(String errorCode)
	{
		this.errorCode = errorCode;
	}

	public String getSql()
	{
		return sql;
	}

	public void setSql(String sql)
	{
		this.sql = sql;
	}
}
