/*
 * Marks a bind parameter as national-character for the Oracle driver. The statement passed to
 * handle must be an OraclePreparedStatement, and the caller then binds getValue as the string.
 */
package dao.oracle;

import java.sql.SQLException;
import java.sql.Statement;

import jdbc.NCharHadler;

import oracle.jdbc.OraclePreparedStatement;

/**
 * Oracle 支持Nchar数据类型处理
 */
public class OracleNCharHandler implements NCharHadler {

	
	private String value;
	
	public OracleNCharHandler(String value) {
		super();
		this.value = value;
	}

	@Override
	public void handle(Statement stmt, int paramIndex)
			throws SQLException {
		
		OraclePreparedStatement ops = (OraclePreparedStatement)stmt;
		
		ops.setFormOfUse(paramIndex,OraclePreparedStatement.FORM_NCHAR);
		
	}

	@Override
	public String getValue() {				
		return value;
	}
	
	
}
