package wsa.view.jasperreports;

import java.util.Collection;
import java.util.Map;

/**
 * 报表集合数据源工厂类
 */
public abstract class AbstractDataFactory {

    /**
     * 参数的映射值，JDBC连接
     */
    public static final String JDBC_CONNECTION_KEY = "jdbc_connection";

    /**
     * 获得报表集合Bean数据源
     * @param params 参数列表
     * @return 集合数据源
     * @throws Exception 异常
     */
    public abstract Collection<Object> getBeanCollection(
            Map<String, Object> params) throws Exception;
}
