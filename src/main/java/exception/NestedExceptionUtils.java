package exception;

/**
 * 嵌套异常消息工具类
 */
public final class NestedExceptionUtils {

	private NestedExceptionUtils() {
	}

	/** The message followed by "; nested exception is " and the cause, if there is one. */
	public static String buildMessage(String message, Throwable cause) {
		if (cause == null)
			return message;
		StringBuilder sb = new StringBuilder();
		if (message != null)
			sb.append(message).append("; ");
		sb.append("nested exception is ").append(cause);
		return sb.toString();
	}
}
