package wsa.scheduler;

import java.text.ParseException;

/**
 * Cron 类型任务.
 * 
 */
public class CronTaskInfo extends AbstractTaskInfo {

	private String cronExpression;
	private CronExpression cex;

	/**
	 * A parse failure is printed, not thrown, and leaves getCronExpression() returning null.
	 */
	public CronTaskInfo(String cronExpression) {
		this.cronExpression = cronExpression;
		try {
			cex = new CronExpression(cronExpression);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取 Cron 表达式串.
	 * 
	 * @return Cron 表达式串.
	 */
	public String getCronExpressionString() {
		return cronExpression;
	}

	/**
	 * 获取 Cron 表达式.
	 * 
	 * @return Cron 表达式.
	 */
	public CronExpression getCronExpression() {
		return cex;
	}

	/**
	 * 获得任务类型.
	 * 
	 * @return String, 任务类型: ONCE - 一次性、CRON - Cron 表达式、INTERVAL - 无限次循环.
	 * @see wsa.scheduler.AbstractTaskInfo#getTaskType()
	 */
	@Override
	public String getTaskType() {
		return "CRON";
	}

}
