/*
 * Describes a write operation. The SQL comes from one of three builders (insert, delete or update)
 * or from raw text with values, and executeUpdate runs it on the held connection.
 */
package dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import jdbc.sql.DeleteBuilder;
import jdbc.sql.InsertBuilder;
import jdbc.sql.UpdateBuilder;

/**
 * 实现对UPDATE语句的执行功能
 */
public interface Update
{
	public String getCommand();
	public Locale getLocale();
	public Connection getConnection();
	public InsertBuilder createInsertBuilder();
	public DeleteBuilder createDeleteBuilder();
	public UpdateBuilder createUpdateBuilder();
	public int executeUpdate() throws SQLException;
}
