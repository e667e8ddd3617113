/*
 * A code handler for constant segments: compile ignores the context and returns the pattern given
 * to setPattern.
 */
package sequence.impl;

import java.util.Map;

import sequence.CodeHandler;

/**
 * 常量编码段（$C&lt;text&gt;）：原样输出模式文本。
 */
public class ConstantHandler implements CodeHandler {
	private String pattern;

	/**
	 * Returns null until setPattern is called.
	 */
	public String compile(Map<String, Object> context) throws Exception {
		return pattern;
	}

	public String getCodeType() {
		return CodeHandler.CONSTANT_TYPE;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getPattern() {
		return this.pattern;
	}
}
