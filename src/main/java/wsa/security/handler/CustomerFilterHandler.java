/*
 * Limits business data to the caller's customer: for any user whose type is not 1, the
 * GenericBizHandler hooks stamp CUSTOMER_CODE onto written objects and add a CUSTOMER_CODE filter
 * to queries.
 */
package wsa.security.handler;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jdbc.SqlTypeValue;

import wsa.handler.GenericBizHandler;
import wsa.model.SelectInMessage;
import wsa.model.WhereClause;
import wsa.security.User;

public class CustomerFilterHandler extends GenericBizHandler {

	@Override
	protected void saltBizObject(HashMap<String, String> bo, User user) {
		if (1 != user.getUserType()) {
			bo.put("CUSTOMER_CODE", user.getCustomerCode());
		}
	}

	@Override
	protected void saltWhereClause(SelectInMessage selectInMessage, User user) {
		if (1 != user.getUserType()) {
			String customerCode = user.getCustomerCode();
			List<WhereClause> wcs = selectInMessage.getQuerys();
			// A request with no conditions gets a new list attached so the filter still applies.
			// Existing conditions are kept, and this one is added last.
			if (wcs == null) {
				wcs = new ArrayList<WhereClause>();
				selectInMessage.setQuerys(wcs);
			}
			WhereClause wc = new WhereClause();
			wc.setFieldName("CUSTOMER_CODE");
			wc.setCo("eq");
			wc.addValue(new SqlTypeValue(Types.VARCHAR, customerCode));
			wcs.add(wc);
		}
	}

}
