/*
 * Binds Java values to PreparedStatement placeholders. The list methods walk the values in order,
 * numbering placeholders from 1. For each value they pick a java.sql.Types code, either from a
 * SqlTypeValue wrapper or inferred from the value's class by getSqlType, and hand it to the
 * four-argument setParameterValue. That method chooses the typed setter for the code, parses
 * strings for numeric, date and time types, and delegates NVARCHAR, CLOB and BLOB binding to
 * NCharHadler and LobHandler objects.
 */
package jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import util.IOUtils;

/**
 * JDBC语句集相关工具类
 */
public abstract class StatementUtils {

	/**
	 * 当使用JDBC连接数据库并执行DB SQL查询操作时，指定一次返回的数据量。参照java.sql.Statement.setFetchSize。
	 */
	public static final int MAX_FETCH_SIZE = 30;

	/**
	 * 为PreparedStatement实例设置设置绑定变量列表
	 * 
	 * @param ps
	 *            java.sql.PreparedStatement
	 * @param values
	 *            变量列表
	 * @throws SQLException
	 */
	public static <T> void setParameterValues(PreparedStatement ps,
			List<T> values) throws SQLException {

		if (values == null) {
			return;
		}

		// JDBC parameter indexes start at 1; each list element, null included, takes the next
		// index.
		int index = 1;
		Iterator<T> iter = values.iterator();
		while (iter.hasNext()) {
			T t = iter.next();
			if (t instanceof SqlTypeValue) {
				SqlTypeValue stv = (SqlTypeValue) t;
				setParameterValue(ps, index, stv.getSqlType(), stv.getValue());
			} else {
				// A plain null element is inferred as VARCHAR and ends up bound with
				// setNull(index, VARCHAR).
				setParameterValue(ps, index, getSqlType(t), t);
			}
			index++;
		}
	}

	/**
	 * 根据输入参数的数据类型来获取一个适当的java.sql.Types类型值。<br>
	 * 匹配不上任何类型则返回Types.VARCHAR类型。
	 * 
	 * @param obj
	 * @return SQL参数数据类型
	 */
	public static int getSqlType(Object obj) {
		// VARCHAR is the fallback for null and for any class not matched below.
		int sqlType = Types.VARCHAR;

		// The java.sql Date, Timestamp and Time checks must come before java.util.Date, since all
		// three extend it and would otherwise all map to TIMESTAMP.
		if (obj instanceof String) {
			sqlType = Types.VARCHAR;
		} else if (obj instanceof Integer) {
			sqlType = Types.INTEGER;
		} else if (obj instanceof Short) {
			sqlType = Types.SMALLINT;
		} else if (obj instanceof Float) {
			sqlType = Types.FLOAT;
		} else if (obj instanceof Long) {
			sqlType = Types.BIGINT;
		} else if (obj instanceof Double) {
			sqlType = Types.DOUBLE;
		} else if (obj instanceof BigDecimal) {
			sqlType = Types.DECIMAL;
		} else if (obj instanceof java.sql.Date) {
			sqlType = Types.DATE;
		} else if (obj instanceof java.sql.Timestamp) {
			sqlType = Types.TIMESTAMP;
		} else if (obj instanceof java.sql.Time) {
			sqlType = Types.TIME;
		} else if (obj instanceof java.util.Date) {
			sqlType = Types.TIMESTAMP;
		} else if (obj instanceof java.util.Calendar) {
			sqlType = Types.TIMESTAMP;
		} else if (obj instanceof InputStream) {
			sqlType = Types.VARBINARY;
		} else if (obj instanceof Boolean) {
			sqlType = Types.BIT;
		} else if (obj instanceof LobHandler) {
		
			// A LobHandler that is not a CLOB is treated as a BLOB.
			LobHandler lb = (LobHandler)obj; 
		if(lb.isClob())
			{
				sqlType = Types.CLOB;
			} 
			else
			{
				sqlType = Types.BLOB;
			}
		}

		return sqlType;
	}

	/**
	 * 为PreparedStatement实例设置设置绑定变量列表
	 * 
	 * @param ps
	 *            java.sql.PreparedStatement
	 * @param values
	 *            SqlTypeValue类型的变量列表
	 * @param multiple
	 *            变量列表重复设置的次数
	 * @throws SQLException
	 */
	public static void setParameterValues(PreparedStatement ps,
			List<SqlTypeValue> values, int multiple) throws SQLException {

		if (values != null) {
			// The index keeps counting across repeats: two values a, b with multiple 3 bind a, b,
			// a, b, a, b to indexes 1 to 6. A multiple of zero or less binds nothing.
			int index = 1;
			Iterator<SqlTypeValue> iter = null;
			for (int i = 0; i < multiple; i++) {
				iter = values.iterator();
				while (iter.hasNext()) {
					SqlTypeValue stv = iter.next();
					setParameterValue(ps, index, stv.getSqlType(), stv
							.getValue());
					index++;
				}
			}
		}
	}

	/**
	 * 为PreparedStatement实例设置绑定变量
	 * 
	 * @param ps
	 *            java.sql.PreparedStatement
	 * @param paramIndex
	 *            绑定变量索引
	 * @param stv
	 *            SqlTypeValue类型的变量
	 * @throws SQLException
	 */
	public static void setParameterValue(PreparedStatement ps, int paramIndex,
			SqlTypeValue stv) throws SQLException {

		setParameterValue(ps, paramIndex, stv.getSqlType(), stv.getValue());
	}

	/**
	 * 按SQL数据类型为PreparedStatement实例设置绑定变量
	 * 
	 * @param ps
	 *            java.sql.PreparedStatement
	 * @param paramIndex
	 *            绑定变量索引
	 * @param sqlType
	 *            SQL数据类型
	 * @param inValue
	 *            变量值
	 * @throws SQLException
	 */
	public static void setParameterValue(PreparedStatement ps, int paramIndex,
			int sqlType, Object inValue) throws SQLException {
		if (inValue == null) {
			// A null value is bound by type only. NVARCHAR becomes VARCHAR here because the
			// NVARCHAR branch below needs an NCharHadler instance.
			if (Types.NVARCHAR == sqlType) {
				sqlType = Types.VARCHAR;
			}
			ps.setNull(paramIndex, sqlType);
		} else {
			if (sqlType == Types.VARCHAR) {
				// For VARCHAR the value must already be a String; any other object fails the cast.
				ps.setString(paramIndex, (String) inValue);
			} else if ((sqlType == Types.TINYINT) || (sqlType == Types.INTEGER)) {
				// Numeric types accept either a String, which is parsed and throws
				// NumberFormatException on bad text, or any Number narrowed by its intValue-style
				// method. TINYINT is bound with setInt as well.
				if (inValue instanceof String) {
					ps.setInt(paramIndex, Integer.parseInt((String) inValue));
				} else {
					ps.setInt(paramIndex, ((Number) inValue).intValue());
				}
			} else if (sqlType == Types.BIT) {
				if (inValue instanceof String) {
					String newvalue = (String) inValue;
					// Strings "true", "1" and "T" in any case become TRUE; every other string,
					// such as "yes" or "0", becomes FALSE.
					if (newvalue.equalsIgnoreCase("true")
							|| newvalue.equalsIgnoreCase("1")
							|| newvalue.equalsIgnoreCase("T")) {
						inValue = Boolean.TRUE;
					} else {
						inValue = Boolean.FALSE;
					}
				}

				ps.setBoolean(paramIndex, (Boolean) inValue);
			} else if (sqlType == Types.SMALLINT) {
				if (inValue instanceof String) {
					ps
							.setShort(paramIndex, Short
									.parseShort((String) inValue));
				} else {
					ps.setShort(paramIndex, ((Number) inValue).shortValue());
				}
			} else if (sqlType == Types.BIGINT) {
				if (inValue instanceof String) {
					ps.setLong(paramIndex, Long.parseLong((String) inValue));
				} else {
					ps.setLong(paramIndex, ((Number) inValue).longValue());
				}
			} else if (sqlType == Types.FLOAT) {
				if (inValue instanceof String) {
					ps
							.setFloat(paramIndex, Float
									.parseFloat((String) inValue));
				} else {
					ps.setFloat(paramIndex, ((Number) inValue).floatValue());
				}
			} else if (sqlType == Types.DOUBLE) {
				if (inValue instanceof String) {
					ps.setDouble(paramIndex, Double
							.parseDouble((String) inValue));
				} else {
					ps.setDouble(paramIndex, ((Number) inValue).doubleValue());
				}
			} else if ((sqlType == Types.DECIMAL) || (sqlType == Types.NUMERIC)) {
				if (inValue instanceof String) {
					ps.setBigDecimal(paramIndex, new BigDecimal(
							(String) inValue));
				} else {
					// Going through toString keeps the decimal form: Double 0.1 becomes BigDecimal
					// 0.1 rather than the binary expansion that new BigDecimal(double) would give.
					ps.setBigDecimal(paramIndex, new BigDecimal(inValue
							.toString()));
				}
			} else if (sqlType == Types.DATE) {
				if (inValue instanceof String) {
					// Date.valueOf expects yyyy-mm-dd and Time.valueOf expects hh:mm:ss; other
					// text throws IllegalArgumentException.
					ps.setDate(paramIndex, Date.valueOf((String) inValue));
				} else {
					ps.setDate(paramIndex, (Date) inValue);
				}
			} else if (sqlType == Types.TIME) {
				if (inValue instanceof String) {
					ps.setTime(paramIndex, Time.valueOf((String) inValue));
				} else {
					ps.setTime(paramIndex, (Time) inValue);
				}
			} else if (sqlType == Types.TIMESTAMP) {
				Timestamp t = null;
				// String values must follow the yyyy-mm-dd hh:mm:ss[.f...] layout of
				// Timestamp.valueOf. Timestamp is tested before java.util.Date, its superclass, so
				// it is passed through unchanged. A Date or Calendar is converted through its
				// epoch milliseconds.
				if (inValue instanceof String) {
					t = Timestamp.valueOf((String) inValue);
					ps.setTimestamp(paramIndex, t);
				} else if (inValue instanceof Timestamp) {
					ps.setTimestamp(paramIndex, (Timestamp) inValue);
				} else if (inValue instanceof java.util.Date) {
					ps.setTimestamp(paramIndex, new Timestamp(
							((java.util.Date) inValue).getTime()));
				} else if (inValue instanceof Calendar) {
					ps.setTimestamp(paramIndex, new Timestamp(
							((Calendar) inValue).getTimeInMillis()));
				}
			} else if (sqlType == Types.NVARCHAR)// nchar nvarchar2
			{
				// The value must be an NCharHadler: handle marks the parameter form before the
				// plain string is set.
				NCharHadler nchar = (NCharHadler) inValue;
				nchar.handle(ps, paramIndex);
				ps.setString(paramIndex, nchar.getValue());
			} else if (sqlType == Types.LONGVARCHAR)// Long
			{
				String nvalue = (String) inValue;
				ps.setCharacterStream(paramIndex, new StringReader(nvalue),
						nvalue.length());// 字符输入流设置
			} else if (sqlType == java.sql.Types.VARBINARY) {
				InputStream in = (InputStream) inValue;
				try {
					// The whole stream is read into memory and bound as bytes; read failures
					// surface as SQLException.
					ps.setBytes(paramIndex, IOUtils.toByteArray(in));
				} catch (IOException e) {
					throw new SQLException(e);
				}
			} else if (sqlType == java.sql.Types.CLOB) {
				LobHandler lob = (LobHandler) inValue;
				try {
					// The handler creates the LOB here but does not close it; calling closeLob
					// after the statement has run is left to whoever built the handler.
					ps.setClob(paramIndex, lob.createClob());
				} catch (IOException e) {
					throw new SQLException(e);
				}
			} else if (sqlType == java.sql.Types.BLOB) {
				LobHandler lob = (LobHandler) inValue;
				try {
					ps.setBlob(paramIndex, lob.createBlob());
				} catch (IOException e) {
					throw new SQLException(e);
				}
			} else {
				// Any code without its own branch goes to setObject, which lets the driver convert
				// the value to that type.
				ps.setObject(paramIndex, inValue, sqlType);
			}
		}
	};
}
