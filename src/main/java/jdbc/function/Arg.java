/*
 * Holds one SQL function argument's text, plus a flag saying whether it must be written as a
 * quoted literal.
 */
package jdbc.function;

/**
 * SQLFunction的参数。toString返回原始文本；isHasQuota为true时render会给它加单引号。
 */
public class Arg {

	private final String value;

	private final boolean hasQuota;

	/**
	 * Unquoted by default, so the text goes out as written.
	 */
	public Arg(String value) {
		this(value, false);
	}

	/**
	 * @param value
	 *            参数文本
	 * @param hasQuota
	 *            是否需要用单引号括起来
	 */
	public Arg(String value, boolean hasQuota) {
		this.value = value;
		this.hasQuota = hasQuota;
	}

	public boolean isHasQuota() {
		return hasQuota;
	}

	@Override
	public String toString() {
		return value;
	}
}
