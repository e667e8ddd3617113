/*
 * Contract for one pattern piece type: the generator sets the piece content, then calls compile
 * with a context holding the connection and the builder of text made so far.
 */
package sequence;

import java.util.Map;

public interface CodeHandler {
	public static final String CTX_CONNECTION = "jdbcconn";
	public static final String CODE_STR = "codestr";
	
	public static final String CONSTANT_TYPE = "C";
	public static final String DATE_TYPE = "D";
	public static final String SEQ_TYPE = "S";
	
	public void setPattern(String pattern);
	public String getPattern();
	public String getCodeType();
	public String compile(Map<String,Object> context) throws Exception;
	
}
