package wsa.scheduler;

import java.text.ParseException;
import java.util.Date;

/**
 * Cron 表达式（Quartz 语法：秒 分 时 日 月 周 [年]），解析与计算交给 org.quartz.CronExpression.
 * 
 */
public class CronExpression {
	private final org.quartz.CronExpression cex;

	/**
	 * @param cronExpression Cron 表达式串.
	 * @throws ParseException 表达式不合法时抛出.
	 */
	public CronExpression(String cronExpression) throws ParseException {
		cex = new org.quartz.CronExpression(cronExpression);
	}

	/**
	 * 获取给定时间之后（不含）的下一个满足表达式的时间.
	 * 
	 * @param date 起始时间.
	 * @return Date, 下一个执行时间；没有时返回 null.
	 */
	public Date getNextValidTimeAfter(Date date) {
		return cex.getNextValidTimeAfter(date);
	}

	@Override
	public String toString() {
		return cex.getCronExpression();
	}
}
