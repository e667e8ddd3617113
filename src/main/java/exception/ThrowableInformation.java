package exception;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常信息: a throwable's printed stack trace as lines.
 */
public class ThrowableInformation {
	private final Throwable throwable;

	public ThrowableInformation(Throwable throwable) {
		this.throwable = throwable;
	}

	/** The lines of the printed stack trace, without line separators. */
	public String[] getThrowableStrRep() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		pw.flush();
		return sw.toString().split("\r?\n");
	}
}
