/*
 * Base class for audit sinks. AuditLogManager creates the subclass with newInstance, so it needs
 * an accessible no-arg constructor, and then injects the connector through setConnector.
 */
package wsa.log;

import java.util.List;

import wsa.connector.Connector;
import wsa.model.WsService;

/**
 * 审计日志编写接口
 */
public abstract class LogWriter{
    
    private Connector connector;
    
    /**
     * 写入日志
     * @param event 审计事件
     */
    public abstract void flush(LogEvent event);
    
    public abstract List<WsService> getModuleUseRatio(String userId);
    
    void setConnector(Connector connector){
        this.connector = connector;
    }
    
    protected Connector getConnector() {
        return connector;
    }
    
}
