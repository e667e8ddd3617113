package exception;

/**
 * 调用位置: the first stack frame of the given class in a throwable's stack trace.
 */
public class LocationInfo {
	/** Value of each field when no frame of the class is found. */
	public static final String NA = "?";

	private String lineNumber = NA;
	private String methodName = NA;

	public LocationInfo(Throwable t, String className) {
		if (t == null || className == null)
			return;
		StackTraceElement[] frames = t.getStackTrace();
		for (int i = 0; i < frames.length; i++) {
			if (className.equals(frames[i].getClassName())) {
				lineNumber = String.valueOf(frames[i].getLineNumber());
				methodName = frames[i].getMethodName();
				return;
			}
		}
	}

	public String getLineNumber() {
		return lineNumber;
	}

	public String getMethodName() {
		return methodName;
	}
}
