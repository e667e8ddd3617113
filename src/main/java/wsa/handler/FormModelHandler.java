/*
 * Builds a FormModel from request parameters. Each code in the comma-separated "_dicts" parameter
 * becomes a list of ID/NAME/ENABLE maps read through DecodeManager, and subclasses can add further
 * lists through buildAdditionalDict. Every other parameter is used as an equality condition for
 * loading one record. With a table name the record comes from dao.get, and otherwise the message's
 * SQL is narrowed with eq conditions. The current user's id, name and customer code are then added
 * to the data.
 */
package wsa.handler;

import dao.DAO;
import dao.Query;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jdbc.ConnectionHolder;
import jdbc.sql.SelectBuilder;

import util.StringUtils;
import util.TripleValues;

import wsa.connector.ConnectorException;
import wsa.decode.DecodeManager;
import wsa.model.FormModel;
import wsa.model.InMessage;
import wsa.security.User;

public class FormModelHandler {

	/**
	 * This parameter carries dictionary codes, and it is skipped when parameters are turned into
	 * record conditions.
	 */
	private static final String DICT_KEY = "_dicts";
	private static final String USER_ID_KEY = "CURRENT_USER_ID";
	private static final String USER_NAME_KEY = "CURRENT_USER_NAME";
	private static final String USER_CUSTOMER_CODE_KEY = "CURRENT_USER_CUSTOMER_CODE";

	public FormModelHandler() {

	}

	public FormModel getFormModel(HttpServletRequest req, DAO dao, User user, InMessage inMessage)
			throws ConnectorException {
		// get dict
		String dictkey = req.getParameter(DICT_KEY);
		FormModel formModel = new FormModel();
		if (!StringUtils.isEmpty(dictkey)) {
			// A value of "sex,state" loads two lists, stored under the keys "sex" and "state".
			String[] dictKeys = dictkey.split(",");
			int len = dictKeys.length;
			for (int i = 0; i < len; i++) {
				String dictKey = dictKeys[i];
				formModel.addDict(dictKey, getDictByCode(dictKey));
			}
		}
		// The base implementation returns null, which adds nothing. An override returns a map
		// whose keys are added as further dictionary names.
		Map<String, List<Map<String, String>>> additionalDicts = buildAdditionalDict(req, dao, user);
		if (additionalDicts != null) {
			Iterator<Map.Entry<String, List<Map<String, String>>>> it = additionalDicts.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, List<Map<String, String>>> entry = it.next();
				formModel.addDict(entry.getKey(), entry.getValue());
			}
		}
		// build model
		String tableName = inMessage.getTableName();
		if (!StringUtils.isEmpty(tableName)) {
			HashMap<String, String> keyvalues = new HashMap<String, String>();
			Enumeration<String> names = req.getParameterNames();
			while (names.hasMoreElements()) {
				String name = names.nextElement();
				if (DICT_KEY.equals(name)) {
					continue;
				}
				keyvalues.put(name, req.getParameter(name));
			}
			Map<String, Object> bo = null;
			// When _dicts is the only parameter, nothing is looked up, and the data starts as an
			// empty map holding only the user entries.
			if (keyvalues.size() > 0) {
				bo = dao.get(tableName, keyvalues);
			} else {
				bo = new HashMap<String, Object>(3);
			}
			bo.put(USER_ID_KEY, user.getUserId());
			bo.put(USER_NAME_KEY, user.getUserName());
			bo.put(USER_CUSTOMER_CODE_KEY, user.getCustomerCode());
			formModel.setData(bo);
		} else {
			Query query = dao.createQuery(inMessage.getSql());
			SelectBuilder sb = query.getSelectBuilder();
			Enumeration<String> names = req.getParameterNames();
			int index = 0;
			while (names.hasMoreElements()) {
				String name = names.nextElement();
				if (DICT_KEY.equals(name)) {
					continue;
				}
				index++;
				// Each remaining parameter adds one equality condition, and index counts them so
				// that a query with no conditions is never run.
				sb.eq(name, req.getParameter(name));
			}
			Map<String, Object> bo = null;
			if (index > 0) {
				bo = query.uniqueResult();
			} else {
				bo = new HashMap<String, Object>(3);
			}
			bo.put(USER_ID_KEY, user.getUserId());
			bo.put(USER_NAME_KEY, user.getUserName());
			bo.put(USER_CUSTOMER_CODE_KEY, user.getCustomerCode());
			formModel.setData(bo);
		}
		return formModel;
	}

	protected Map<String, List<Map<String, String>>> buildAdditionalDict(HttpServletRequest req, DAO dao, User user) {
		return null;
	}

	private List<Map<String, String>> getDictByCode(String dictId) {
		// The dictionary is read on the current connection in ConnectionHolder. Each triple maps
		// in order to ID, NAME and ENABLE.
		List<TripleValues> codes = DecodeManager.findDictCollection(ConnectionHolder.getCurrentConnection(), dictId);
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Iterator<TripleValues> it = codes.iterator();
		while (it.hasNext()) {
			TripleValues tv = it.next();
			String id = tv.getOne();
			String name = tv.getTwo();
			String enable = tv.getThree();
			Map<String, String> obj = new HashMap<String, String>(3);
			obj.put("ID", id);
			obj.put("NAME", name);
			obj.put("ENABLE", enable);
			list.add(obj);
		}
		return list;
	}
}
