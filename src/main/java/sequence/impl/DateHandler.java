/*
 * Formats the current date and time using the piece content as a SimpleDateFormat pattern. Content
 * with a * is split instead: the part after the first * is returned as literal text, and the part
 * before it replaces the stored pattern.
 */
package sequence.impl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import sequence.CodeHandler;

public class DateHandler implements CodeHandler {
	private String pattern;
	
	public String compile(Map<String, Object> context) throws Exception{
		String rtnValue = null;
		if(pattern.indexOf("*") != -1){
			String[] sub = pattern.split("[*]");
			this.pattern = sub[0];
			rtnValue = sub[1];	
		 }else{
			SimpleDateFormat format = new SimpleDateFormat();
			Calendar cal = Calendar.getInstance();
			format.applyPattern(pattern);
			rtnValue = format.format(cal.getTime());
		 }
		return rtnValue;
	}
	
	public String getCodeType() {
		return CodeHandler.DATE_TYPE;
	}
	
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
	
	public String getPattern() {
		return this.pattern;
	}
}
