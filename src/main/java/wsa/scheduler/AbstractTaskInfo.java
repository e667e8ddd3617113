/*
 * Holds the fields shared by every scheduled task: instance id, name, class name, next, previous
 * and start times, and priority. Subclasses only add their own settings and name their kind
 * through getTaskType, as IntervalTaskInfo does by returning INTERVAL.
 */
package wsa.scheduler;

/**
 * 定时任务信息（对应 ws_task / ws_task_instance 的一条记录）。
 * 时间均为毫秒数（epoch ms），0 表示未设置。
 */
public abstract class AbstractTaskInfo {
	/** 任务实例号（ws_task_instance.instance_id） */
	private long id;
	private String taskName;
	private String className;
	/**
	 * nextTime, prevTime and startTime are plain longs that default to 0, which the class comment
	 * treats as not set, so a new instance has all three unset.
	 */
	private long nextTime;
	private long prevTime;
	private long startTime;
	/**
	 * No range is enforced; any int is stored as given.
	 */
	private int priority;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public long getNextTime() {
		return nextTime;
	}

	public void setNextTime(long nextTime) {
		this.nextTime = nextTime;
	}

	public long getPrevTime() {
		return prevTime;
	}

	public void setPrevTime(long prevTime) {
		this.prevTime = prevTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * 获得任务类型.
	 * 
	 * @return String, 任务类型: ONCE - 一次性、CRON - Cron 表达式、INTERVAL - 无限次循环.
	 */
	public abstract String getTaskType();
}
