/*
 * Supplies the Oracle dialect singleton to the shared DAO base class.
 */
package dao.oracle;

import dao.AbstractDAO;

import jdbc.dialect.Dialect;
import jdbc.dialect.OracleDialect;

public class OracleDAO extends AbstractDAO{

	@Override
	public Dialect getDialect() {
		return OracleDialect.getInstance();
	}
}
