/*
 * Unchecked exception for cache failures; each constructor passes a message, a cause or both
 * straight to NestedRuntimeException.
 */
package wsa.cache;

import exception.NestedRuntimeException;

/**
 * 缓存异常类（非受检异常）。
 */
public class CacheException extends NestedRuntimeException {
	private static final long serialVersionUID = 1L;

	public CacheException(String msg) {
		super(msg);
	}

	public CacheException(Throwable cause) {
		super(cause);
	}

	public CacheException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
