/*
 * Reads the pub/sub settings once, when the class loads, from the Messages properties. Each getter
 * then returns the stored value. The enable flag defaults to false and the pattern to "*". Pool
 * core size, max size, keep-alive and queue size are parsed with fallbacks of 10, 30, 60 and 12.
 */
package wsa.msg.pubsub;

import message.Messages;

import util.StringUtils;

/**
 * 消息发布订阅属性加载类。
 *
 */
public final class PubSubProperties {
	private PubSubProperties(){}
	private static String pattern;
	private static boolean enable = false;
	private static int delay;
	private static int corePoolSize;
	private static int maxPoolSize;
	private static int keepAliveTime;
	private static int blockSize;
	
	//初始化类成员
	static {
		Messages msgs = Messages.getInstance();
		// 发布订阅是否启用。
		String enablestr = msgs.getProperty("pubsub.enable");
		if (StringUtils.isEmpty(enablestr)) {
			enablestr = "false";
		}
		// Trimming lets " true " enable the feature. Boolean.parseBoolean ignores case and returns
		// false for anything other than "true".
		enablestr = enablestr.trim();
		enable = Boolean.parseBoolean(enablestr);
		String patternStr = msgs.getProperty("pubsub.pattern");
		if (!StringUtils.isEmpty(patternStr)) {
			pattern = patternStr;
		} else {
			// Used with psubscribe, "*" matches every channel.
			pattern = "*";
		}

		String corePoolSizestr = msgs.getProperty("pubsub.corePoolSize");
		corePoolSize = StringUtils.parseInt(corePoolSizestr, 10);

		String maxPoolSizestr = msgs.getProperty("pubsub.maxPoolSize");
		maxPoolSize = StringUtils.parseInt(maxPoolSizestr, 30);

		String keepAliveTimestr = msgs.getProperty("pubsub.keepAliveTime");
		keepAliveTime = StringUtils.parseInt(keepAliveTimestr, 60);

		String blockSizestr = msgs.getProperty("pubsub.blockSize");
		blockSize = StringUtils.parseInt(blockSizestr, 12);
	}
	
	/**
	 * These constants equal the fallbacks used in the static block, but the block does not read
	 * them.
	 */
	public static final int CORE_POOL_SIZE = 10;
	public static final int MAX_POOL_SIZE = 30;
	public static final int KEEP_ALIVE_TIME = 60;
	public static final int BLOCK_SIZE = 12;

	public static String getPattern() {
		return pattern;
	}

	public static boolean isEnable() {
		return enable;
	}


	public static int getDelay() {
		return delay;
	}

	public static int getCorePoolSize() {
		return corePoolSize;
	}

	public static int getMaxPoolSize() {
		return maxPoolSize;
	}

	public static int getKeepAliveTime() {
		return keepAliveTime;
	}

	public static int getBlockSize() {
		return blockSize;
	}
	
}
