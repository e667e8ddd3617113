/*
 * Base for unchecked exceptions that carry a cause: the message also reflects the cause, and the
 * deepest cause in the chain can be read.
 */
package exception;

/**
 * 结构延伸异常继承RuntimeException
 */
public abstract class NestedRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 5439915454935047936L;

    static 
    {
        NestedRuntimeException.class.getName();
        NestedRuntimeException.class.getName();
    }

    public NestedRuntimeException(String msg)
    {
        super(msg);
    }

    public NestedRuntimeException(Throwable ex)
    {
        super(ex);
    }

    public NestedRuntimeException(String msg, Throwable ex)
    {
        super(msg, ex);
    }

    @Override
    public String getMessage()
    {
        return NestedExceptionUtils.buildMessage(super.getMessage(), getCause());
    }

    public Throwable getRootCause()
    {
        Throwable rootCause = null;
        // Walks getCause to its last link, e.g. this caused by B caused by C gives C. The second
        // test stops at a cause that returns itself.
        for(Throwable cause = this.getCause(); cause != null && cause != rootCause; cause = cause.getCause())
            rootCause = cause;

        if(rootCause == null)
            rootCause = this;
        return rootCause;
    }
}
