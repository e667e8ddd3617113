package wsa.annotation;

/**
 * 定时器类型
 */
public enum JobType {
	/** 执行间隔类型 */
	INTERVAL ,
	/** cron 表达式类型*/
	CRON,
	/** 一次性 */
	ONCE
}
