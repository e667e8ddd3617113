package util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常工具类
 */
public final class ExceptionUtils {

	private ExceptionUtils() {
	}

	/** The printed stack trace of the throwable. */
	public static String getStackTrace(Throwable t) {
		if (t == null)
			return "";
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/** The message with its line breaks replaced by spaces; null gives "". */
	public static String getMessageOneLine(String message) {
		if (message == null)
			return "";
		return message.replaceAll("[\\r\\n]+", " ");
	}
}
