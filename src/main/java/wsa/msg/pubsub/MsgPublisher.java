/*
 * Serializes a message with Java serialization and publishes the bytes to a Redis channel over a
 * pooled connection. It returns the number of receivers that Redis reports. Any failure is audited
 * and rethrown as PubSubException. A count of zero is also audited, but it is returned normally
 * rather than thrown. The class is static-only and cannot be instantiated.
 */
package wsa.msg.pubsub;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import redis.clients.jedis.Jedis;

import util.ExceptionUtils;
import util.StringUtils;

import wsa.cache.RedisPoolUtils;
import wsa.log.AuditLogManager;
import wsa.log.EventType;
import wsa.log.LogEvent;
import wsa.security.User;
import wsa.security.UserContextHolder;

/**
 * 消息的发布. 
 *
 */
public final class MsgPublisher{
	private MsgPublisher(){

	}
	/**
	 * 关键字消息发布<br>
	 * @param channel
	 * @param obj
	 * @return
	 */
	public static int publish(String channel, Serializable obj)throws PubSubException{
		Jedis jedis = null;
		int subscribeMsgCount = 0;
		// Both checks run before a connection is taken, so bad input never touches the pool.
		if (StringUtils.isEmpty(channel)) throw new PubSubException("the channel name is null.");
		if (obj == null) throw new PubSubException("the pub message is null.");
		ByteArrayOutputStream bos = null;
		ObjectOutputStream oos = null;
		//帮助连接池是否返回正常或者异常
		Boolean error = false;
		try {
			jedis = RedisPoolUtils.acquireConnection(RedisPoolUtils.getUserDatabase());
			bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(new BufferedOutputStream(bos));
			oos.writeObject(obj);
			// The flush pushes the BufferedOutputStream's bytes into bos; without it, toByteArray
			// could return a truncated object stream.
			oos.flush();
			// The channel is encoded with the default charset, which JedisSubscriberImpl also uses
			// when it decodes the channel name.
			subscribeMsgCount = jedis.publish(channel.getBytes(), bos.toByteArray()).intValue();
		} catch (Exception e){
			error = true;
			sendErrorLog(channel, obj, e);
			throw new PubSubException(e);
		}finally{
			try {
				if (bos != null) bos.close();
				if (oos != null) oos.close();
			} catch (IOException e) {}
			if (jedis != null) RedisPoolUtils.returnConnection(jedis,error);
		}
		// Zero means no subscriber pattern matched the channel. This is logged with
		// SUBSCRIBE_COUNT 0 and a null exception.
		if (subscribeMsgCount == 0){
				sendErrorLog(channel, obj, null);
		}
		return subscribeMsgCount;
	}

	
	/**
	 * Records under namespace "PUB", adding the current user's name and customer code when a user
	 * is set. An exception adds the error text and stack trace; a null exception marks a
	 * zero-receiver publish instead.
	 */
	private static void sendErrorLog(String channel, Serializable obj, Throwable e){
		//写入审计日志
		AuditLogManager aulogMgr = AuditLogManager.getInstance();
		if(!aulogMgr.isClosed()){
			LogEvent event = new LogEvent();
			event.setNamespace("PUB");
			event.setEventType(EventType.PUBSUB);
			User user = UserContextHolder.getUser();
			if(user != null){
				event.setUserName(user.getUserName());
				event.setCustomerCode(user.getCustomerCode());
			}
			Map<String,Object> logInfo = new HashMap<String,Object>(5);
			if (e != null){
				logInfo.put("ERROR_MSG", e.getMessage());
				logInfo.put("ERROR_DETAIL", ExceptionUtils.getStackTrace(e));
			}else{
				logInfo.put("SUBSCRIBE_COUNT", 0);
			}
			logInfo.put("CHANNEL",channel);
			logInfo.put("PUBSUB_CLASS", MsgPublisher.class.getName());
			logInfo.put("PUBSUB_MESSAGE", obj);
			event.setLogInfo(logInfo);
			aulogMgr.appendLog(event);
		}	
	}
}
