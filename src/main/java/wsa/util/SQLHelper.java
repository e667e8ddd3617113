/*
 * Fills brace placeholders in a filter SQL string with quoted values of the current user. Each
 * {USER_ID}, {CUSTOMER_CODE} or {ORG_ID}, matched case-insensitively and trimmed, becomes a
 * single-quoted literal. Any other placeholder raises IllegalArgumentException. The class cannot
 * be instantiated.
 */
package wsa.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wsa.security.User;

public final class SQLHelper {
	
	public static final String CURRENT_USER_ID="USER_ID";
	public static final String CURRENT_CUSTOMER_CODE="CUSTOMER_CODE";
	public static final String CURRENT_ORG_ID="ORG_ID";

	private SQLHelper()
	{
		
	}
	
	/**
	 * 替换 Filter SQL
	 */
	public static String replaceFilterSQL(String filterSql, User user)
	{

		StringBuffer sb = new StringBuffer();
		// Matches "{" up to the first "}", so placeholders cannot contain a closing brace.
		Pattern p = Pattern.compile("\\{[^}]*\\}");
		Matcher m = p.matcher(filterSql);
		while (m.find()) {
			String group = m.group();
			// Strips the braces and trims, so "{ org_id }" matches CURRENT_ORG_ID.
			group = group.substring(1, group.length() - 1);

			group = group.trim();

			String replaceText = null;

			if (CURRENT_CUSTOMER_CODE.equalsIgnoreCase(group)) {
				// TODO 平台必须存在CUSTOMER_CODE在, 是否应该强制所有的platform工具都实现该方法?
				String customerCode = user.getCustomerCode();
				if (customerCode == null) {
					replaceText = "''";
				}
				else {
					// Doubles embedded single quotes: O'Brien becomes 'O''Brien'. A null value
					// becomes the empty literal ''.
					replaceText = "'" + customerCode.replace("'", "''") + "'";
				}
			} else if (CURRENT_USER_ID.equalsIgnoreCase(group)) {
				String userId = user.getUserId();
				if (userId == null) {
					replaceText = "''";
				}
				else {
					replaceText = "'" + userId.replace("'", "''") + "'";
				}
			} else if (CURRENT_ORG_ID.equalsIgnoreCase(group)) {
				String orgId = user.getOrgId();
				if (orgId == null) {
					replaceText = "''";
				}
				else {
					replaceText = "'" + orgId.replace("'", "''") + "'";
				}
			} else {
				throw new IllegalArgumentException("Has no " + group
						+ " argument.");
			}

			// quoteReplacement stops "$" and "\" in user values from being read as group
			// references by appendReplacement.
			m.appendReplacement(sb, Matcher.quoteReplacement(replaceText));

		}
		m.appendTail(sb);
		return sb.toString();
	}

}
