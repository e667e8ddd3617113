package wsa.wf;

import wsa.connector.ConnectorException;

/**
 * 工作流事件接口
 */
public interface IEvent {
    /**
     * 提交方法<br>
     * 
     * @param context
     *            上下文对象
     * @throws ConnectorException
     *             异常
     */
    void commit(WorkFlowContext context) throws ConnectorException;

    /**
     * 回滚方法
     * 
     * @param context
     *            上下文对象
     * @throws ConnectorException
     *             异常
     */
    void rollback(WorkFlowContext context) throws ConnectorException;
}
