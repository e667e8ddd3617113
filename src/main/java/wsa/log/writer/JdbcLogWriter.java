/*
 * Writes each audit event as one row of sys_log through a new connection from the injected
 * JdbcConnector. The user name is stored as logid and the info map's "IP" value goes into memo.
 */
package wsa.log.writer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jdbc.JdbcUtils;

import wsa.connector.JdbcConnector;
import wsa.log.LogEvent;
import wsa.log.LogWriter;
import wsa.model.WsService;
import wsa.xml.XmlBufferWriter;

/**
 * jdbc存储日志writer
 */
public class JdbcLogWriter extends LogWriter{
    
    /**
     * The id comes from sys_log_seq, log_type is fixed at 1, and occur_date is the database's
     * sysdate rather than the event's operateDate.
     */
    private static final String LOG_SQL = "insert into sys_log (id, logid, log_type, occur_date, memo) values (sys_log_seq.nextval, ?, 1, sysdate, ?)";

    
    /**{@inheritDoc}*/
    @Override
    public void flush(LogEvent event){
        // The cast is outside the try, so a connector of another type throws ClassCastException to
        // the caller instead of being printed.
        JdbcConnector jc = (JdbcConnector) getConnector();
        
        Connection conn = null;
        try{
            // 获取新连接
            conn = jc.getNewConnection();
            
            PreparedStatement pstmt = conn.prepareStatement(LOG_SQL);
            
            pstmt.setString(1, event.getUserName());
            pstmt.setString(2, "IP地址："+event.getLogInfo().get("IP"));
            pstmt.executeUpdate();
            pstmt.close();
        }catch (Exception e){
            e.printStackTrace();
            return;
        }finally {
            JdbcUtils.closeConnection(conn);
        }
        
    }

    /**{@inheritDoc}*/
    @Override
    public List<WsService> getModuleUseRatio(String userId) {
        throw new UnsupportedOperationException("Jdbc Unsupported。");
    }


    /**
     * Turns each map entry into an element named by its key, in map iteration order. Null values
     * give an empty element, and Date values are written in java.sql.Timestamp's toString form.
     */
    private static String buildLogInfoXml(Map<String,Object> info){
        XmlBufferWriter xbw = new XmlBufferWriter();
        Set<Map.Entry<String,Object>> entries = info.entrySet();
        Iterator<Map.Entry<String,Object>> it = entries.iterator();
        while (it.hasNext()) {
            Map.Entry<String,Object> entry = it.next();
            
            xbw.writeStartElement(entry.getKey());
            
            Object value = entry.getValue();
            if (value != null) {
                if (value instanceof Date)
                    value = new Timestamp(((Date) value).getTime());
                xbw.writeCharacters(value.toString());
            }

            xbw.writeEndElement();
        }
        
        return xbw.toXml();
    }

}
