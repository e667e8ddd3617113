package wsa.scheduler;

/**
 * 按固定间隔循环执行的任务.
 * 
 */
public class IntervalTaskInfo extends AbstractTaskInfo {
	/** 重复次数（ws_task.repeat_count） */
	private int repeatCount;
	/** 重复间隔，单位：分钟 */
	private int repeatInterval;

	public int getRepeatCount() {
		return repeatCount;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	public int getRepeatInterval() {
		return repeatInterval;
	}

	public void setRepeatInterval(int repeatInterval) {
		this.repeatInterval = repeatInterval;
	}

	/**
	 * 获得任务类型.
	 * 
	 * @return String, 任务类型: ONCE - 一次性、CRON - Cron 表达式、INTERVAL - 无限次循环.
	 * @see wsa.scheduler.AbstractTaskInfo#getTaskType()
	 */
	@Override
	public String getTaskType() {
		return "INTERVAL";
	}
}
