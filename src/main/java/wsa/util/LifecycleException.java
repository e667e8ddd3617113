/*
 * Checked exception for lifecycle failures; its four constructors pass message and cause straight
 * to Exception, so getMessage and getCause behave as there.
 */
package wsa.util;

/**
 * 生命周期（初始化、启动、停止）中出现的异常。
 */
public class LifecycleException extends Exception {

	private static final long serialVersionUID = -1741628356421532395L;

	public LifecycleException() {
		super();
	}

	public LifecycleException(String message) {
		super(message);
	}

	public LifecycleException(String message, Throwable cause) {
		super(message, cause);
	}

	public LifecycleException(Throwable cause) {
		super(cause);
	}
}
