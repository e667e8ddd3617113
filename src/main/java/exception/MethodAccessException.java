package exception;

/**
 * This exception is thrown when method is not accessible.
 */
@SuppressWarnings("serial")
public class MethodAccessException extends Exception {
	
	/**
	 * Constructor
	 * @param msg
	 */
	public MethodAccessException(String msg) {
        // Checked exception, so callers must catch or declare it.
        super(msg);
    }

	/**
	 * Constructor
	 * @param ex
	 */
    public MethodAccessException(Throwable ex) {
        // With only a cause, the message is the cause's toString().
        super(ex);
    }
    
    /**
     * Constructor.
     * @param msg
     * @param ex
     */
    public MethodAccessException(String msg, Throwable ex) {
        super(msg, ex);
    }
}
