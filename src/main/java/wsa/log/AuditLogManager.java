/*
 * Queues audit LogEvents into a bounded buffer and hands them to a Dispatcher thread that owns the
 * configured LogWriter. The single instance is built when the class loads. It reads the writer
 * class and connector name from Messages, creates the writer reflectively, injects the connector
 * and starts the dispatcher. appendLog stamps each event with the current user and time before
 * buffering it. close stops and joins the dispatcher and then drops the buffer. Without a
 * configured writer class the manager stays closed and every appended event is discarded.
 */
package wsa.log;

import java.util.Date;

import message.Messages;

import wsa.connector.Connector;
import wsa.connector.ConnectorManager;
import wsa.security.User;
import wsa.security.UserContextHolder;

/**
 * 审计日志提供者
 */
public class AuditLogManager{
    private static final String AUDIT_LOG_DRIVER_CLASS = "auditlog.driverclass";
    private static final String AUDIT_LOG_CONNECTOR = "auditlog.connector";
    /**
     * Eager singleton, so an IllegalArgumentException from the constructor surfaces as
     * ExceptionInInitializerError when the class is first initialised.
     */
    private static AuditLogManager mgr = new AuditLogManager();

    public static final String IP_ADDR = "IP";
    
    public static final int DEFAULT_BUFFER_SIZE = 1024;
    private BoundedFIFO bf = new BoundedFIFO(DEFAULT_BUFFER_SIZE);
    private Dispatcher dispatcher;
    /**
     * Starts true and becomes false only after the dispatcher has started, so a skipped or failed
     * setup leaves appendLog a no-op.
     */
    private boolean closed = true;
    
    private LogWriter writer;
    
    
    public int getFIFOCount(){
        return bf.numElements;
    }
    
	private AuditLogManager(){
        Messages msgs = Messages.getInstance();
        String providerClassName = msgs.getProperty(AUDIT_LOG_DRIVER_CLASS);
        if (providerClassName == null || providerClassName.trim().length() == 0)
            return;

        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Class<?> providerClass;
        try {
            providerClass = cl.loadClass(providerClassName);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Could not find AuditLogWriter for ", e);
        }
        
        String connectorname = msgs.getProperty(AUDIT_LOG_CONNECTOR);

        try {
            writer = (LogWriter) providerClass.newInstance();

            Connector connector = ConnectorManager.getInstance().getConnector(connectorname);
            writer.setConnector(connector);
        } catch (Throwable e) {
            throw new IllegalArgumentException("Could not create instance of class " + providerClassName, e);
        }

        
        dispatcher = new Dispatcher(bf, writer);
        dispatcher.start();
        closed = false;
    }
    
    public static AuditLogManager getInstance(){
        return mgr;
    }
    
    public boolean isClosed(){
        return closed;
    }
    
    public LogWriter getWriter(){
        return writer;
    }
    
    /**
     * 追加日志
     * @param event
     */
    public void appendLog(LogEvent event){
        if(closed) return;
        // Read once into a local because close sets the field to null.
        BoundedFIFO bf = this.bf;
        if (bf == null) return;
        
        // 设置用户信息
        String userName = event.getUserName();
        if (userName == null) {
            User user = UserContextHolder.getUser();
            if (user != null) {
                event.setUserName(user.getUserName());
                event.setCustomerCode(user.getCustomerCode());
            }
        }
        
        // 设置时间
        event.setOperateDate(new Date());
        
        synchronized(bf){
            // When the buffer is full, a non-ERROR event is dropped after the stderr line. An
            // ERROR event takes the slot freed by bf.get(), so errors still get in during a flood
            // of other events.
            if (bf.isFull()) {
                System.err.println("this log has thrown:"+event.getEventType());
            	if (event.getEventType() == EventType.ERROR) {
                    // 如果是错误日志, 则删去第一条再追加
                    bf.get();
                    bf.put(event);
                }
                
                return;
            }

            bf.put(event);
            // Notifies the buffer's monitor only when wasEmpty reports it, so threads waiting on
            // the buffer are woken on that transition rather than for every event.
            if (bf.wasEmpty())
                bf.notify();
        }
    }
    
    public void close(){
        if (closed)
            return;

        // Re-checks under the lock so that concurrent callers shut the dispatcher down only once.
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        
        dispatcher.close();
        try {
            // Waits for the dispatcher thread to end; an interrupt only stops the wait and is
            // reported on stderr.
            dispatcher.join();
        } catch (InterruptedException e) {
            System.err.println("Got an InterruptedException while waiting for the dispatcher to finish:" + e.getMessage());
        }
        
        dispatcher = null;
        bf = null;
    }
    
    @Override
    public void finalize() {
        if (closed)
            return;

        System.err.println("Finalizing AuditLogManager.");
        close();
    }
    
    public void setBufferSize(int size){
        bf.resize(size);
    }
    
    public int getBufferSize(){
        return bf.getMaxSize();
    }
}
