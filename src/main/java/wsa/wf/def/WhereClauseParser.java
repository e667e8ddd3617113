/*
 * Splits a condition string into pieces at connector words, scanning character by character. Only
 * the space character separates words. getWhereClause starts keeping text after the word where and
 * cuts at and/or. getCNWhereClause keeps text from the start and cuts at 并且/或者. Each piece ends
 * with its connector word, and the next piece begins with the blank after it.
 */
package wsa.wf.def;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WhereClauseParser {
	
	private final static char BLANK = ' ';
	
	/**
	 * Returns null for null input or input under 20 characters, and an empty list if where never
	 * appears. A connector counts only when a blank follows it, and a cut happens at every one,
	 * even inside parentheses. An and/or before where adds an empty string. The sample in main
	 * gives " (path_id = 1 or", " path_id = 3) and", " (source_id=1) and" and " dest_id = 2".
	 */
	public static List<String> getWhereClause(String sql) {
		if(sql == null || sql.length() < 20)
			return null;
		List<String> list = new ArrayList<String>();
		char[] chars = sql.toCharArray();
		int len = chars.length;
		StringBuilder buf = new StringBuilder();
		StringBuilder sb = new StringBuilder();
		boolean passwhere = false;
		for(int index = 0; index < len; index++) {
			char c = chars[index];
			if(BLANK == c) {
				int leng = buf.length();
				if(leng > 0) {
					String s = buf.toString();
					if("where".equalsIgnoreCase(s)) {
						passwhere = true;
					} else if("and".equalsIgnoreCase(s)) {
						list.add(sb.toString());
						sb.delete(0,sb.length());
					} else if("or".equalsIgnoreCase(s)) {
						list.add(sb.toString());
						sb.delete(0,sb.length());
					}
					
					buf.delete(0, leng);
				}
			} else {
				buf.append(c);
			}
			
			// This runs after the keyword check, so the blank that ends where is the first
			// character kept.
			if(passwhere)
				sb.append(c);
		}
		if(passwhere)
			list.add(sb.toString());
		return list;
	}
	
	/**
	 * Returns null for null input or input under 6 characters. Otherwise the remaining text is
	 * always added last, so the list has at least one element.
	 */
	public static List<String> getCNWhereClause(String sql) {
		if(sql == null || sql.length() < 6)
			return null;
		List<String> list = new ArrayList<String>();
		char[] chars = sql.toCharArray();
		int len = chars.length;
		StringBuilder buf = new StringBuilder();
		StringBuilder sb = new StringBuilder();
		for(int index = 0; index < len; index++) {
			char c = chars[index];
			if(BLANK == c) {
				int leng = buf.length();
				if(leng > 0) {
					String s = buf.toString();
					if("并且".equalsIgnoreCase(s)) {
						list.add(sb.toString());
						sb.delete(0,sb.length());
					} else if("或者".equalsIgnoreCase(s)) {
						list.add(sb.toString());
						sb.delete(0,sb.length());
					}
					buf.delete(0, leng);
				}
			} else {
				buf.append(c);
			}
			
			sb.append(c);
		}
		list.add(sb.toString());
		return list;
	}
	
	public static void main(String[] args) {
		String sql = "select count(*) from wfl_path where (path_id = 1 or path_id = 3) and (source_id=1) and dest_id = 2";
		
		String cnsql = "(路径 等于 王 或者 路径 等于 李) 并且 (源序号 等于 节点1) 并且 终序号 等于 节点2";
		
		List<String> list = getWhereClause(sql);
		Iterator<String> it = list.iterator();
		while (it.hasNext()) {
			String type = (String) it.next();
			System.err.println(type);
		}
		
		list = getCNWhereClause(cnsql);
		it = list.iterator();
		while (it.hasNext()) {
			String type = (String) it.next();
			System.err.println(type);
		}
	}
}
