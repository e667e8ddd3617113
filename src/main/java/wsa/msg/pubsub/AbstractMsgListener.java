/*
 * Wraps one received message and its channel as a Runnable task for the subscriber's thread pool.
 * run hands the message to the subclass's execute; on any exception it writes an audit record and
 * rethrows the error wrapped in PubSubException. The finally step calls
 * ConnectionHolder.removeObjectHolder after every task, whether it succeeded or failed.
 * JedisSubscriberImpl builds subclasses reflectively, so each one needs a public constructor
 * taking (String, Serializable).
 */
package wsa.msg.pubsub;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jdbc.ConnectionHolder;

import util.ExceptionUtils;

import wsa.log.AuditLogManager;
import wsa.log.EventType;
import wsa.log.LogEvent;

/**
 * 订阅监听的抽象类，该类要求对于子类的构造方法必须是传递两个参数的构造方法，而且这两个参数的含义固定为subscribe channel，subscribe message. 
 *
 */
public abstract class AbstractMsgListener implements Runnable,Serializable{
	private Serializable msg;
	private String channel;
	public AbstractMsgListener(String channel, Serializable msg){
		this.channel = channel;
		this.msg = msg;
	}
	public abstract void execute(Serializable message)throws PubSubException;
	public void run() {
		try{
			execute(msg);
		}catch(Exception e){
			// The audit record is written before the rethrow, so the failure is recorded even if
			// nothing upstream handles the exception.
			sendErrorLog(channel, msg, e);
			throw new PubSubException(e);	
		}finally{
			ConnectionHolder.removeObjectHolder();
		}
	}
	
	private void sendErrorLog(String channel, Serializable obj, Throwable e){
		//写入审计日志
		AuditLogManager aulogMgr = AuditLogManager.getInstance();
		// When the audit manager is closed, nothing is recorded and run still rethrows.
		if(!aulogMgr.isClosed()){
			LogEvent event = new LogEvent();
			event.setNamespace("SUB");
			event.setEventType(EventType.PUBSUB);
			event.setOperateDate(new Date());
			Map<String,Object> logInfo = new HashMap<String,Object>(5);
			logInfo.put("CHANNEL",channel);
			logInfo.put("PUBSUB_CLASS", this.getClass().getName());
			logInfo.put("PUBSUB_MESSAGE", obj);
			logInfo.put("ERROR_MSG", e.getMessage());
			logInfo.put("ERROR_DETAIL", ExceptionUtils.getStackTrace(e));
			event.setLogInfo(logInfo);
			aulogMgr.appendLog(event);
		}	
	}
}
