/*
 * Reads the scheduler settings once, when the class is first used, from the Messages properties
 * and exposes them through static getters.
 */
package wsa.scheduler;

import message.Messages;

import util.StringUtils;

public final class TaskProperties {

    public static final int CORE_POOL_SIZE = 10;
    public static final int MAX_POOL_SIZE = 30;
    public static final int KEEP_ALIVE_TIME = 60;
    public static final int BLOCK_SIZE = 12;
    public static final int DELAY = 60;

    private static String groudId;
    private static boolean schedule;
    private static int delay;
    private static int corePoolSize;
    private static int maxPoolSize;
    private static int keepAliveTime;
    private static int blockSize;

    static {
	schedule = false;
	Messages msgs = Messages.getInstance();

	// A blank task.groudid leaves groudId null.
	String groudid = msgs.getProperty("task.groudid");
	if (!StringUtils.isEmpty(groudid)) {
	    groudId = groudid;
	}

	// A missing or blank task.schedule reads as false. After trimming, Boolean.parseBoolean gives
	// true only for "true" in any letter case, so values such as yes or 1 mean false.
	String taskswitchstr = msgs.getProperty("task.schedule");
	if (StringUtils.isEmpty(taskswitchstr)) {
	    taskswitchstr = "false";
	}
	taskswitchstr = taskswitchstr.trim();
	schedule = Boolean.parseBoolean(taskswitchstr);

	String delaystr = msgs.getProperty("task.delay");
	// Each numeric key goes through StringUtils.parseInt with the matching constant above as its
	// second argument. Nothing here checks ranges, though TaskManager.initialize raises pool sizes
	// to its own floors.
	delay = StringUtils.parseInt(delaystr, DELAY);

	String corePoolSizestr = msgs.getProperty("task.corePoolSize");
	corePoolSize = StringUtils.parseInt(corePoolSizestr, CORE_POOL_SIZE);

	String maxPoolSizestr = msgs.getProperty("task.maxPoolSize");
	maxPoolSize = StringUtils.parseInt(maxPoolSizestr, MAX_POOL_SIZE);

	String keepAliveTimestr = msgs.getProperty("task.keepAliveTime");
	keepAliveTime = StringUtils.parseInt(keepAliveTimestr, KEEP_ALIVE_TIME);

	String blockSizestr = msgs.getProperty("task.blockSize");
	blockSize = StringUtils.parseInt(blockSizestr, BLOCK_SIZE);

    }

    private TaskProperties() {
    }

    public static String getGroudId() {
	return groudId;
    }

    public static boolean isSchedule() {
	return schedule;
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
