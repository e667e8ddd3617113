package wsa.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * DES:定时任务 Api class annotation object
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface Job {
	/** java 类对象名  */
	String name();
	/** 中文描述  */
	String chnName();
	/** 描述  */
	String description() default "";
	/** 定时器类型  */
	JobType jobType();
	/** 执行次数，默认-1 */
	int repeatCount() default -1;
	/** groupId */
	String groupId();
	/** 执行间隔 */
	int interval() default -1;
	/** cron表达式 */
	String cron() default "";
}
