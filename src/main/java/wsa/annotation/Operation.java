/*
 * Runtime annotation on a method that declares one service operation: its namespace, SQL key,
 * table, interceptor classes, mapped method, transaction type and forward view. The before and
 * after interceptors default to the BeforeInterceptor and AfterInterceptor types themselves.
 * globable and mainable have no default, so each use must set both.
 */
package wsa.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import wsa.interceptor.AfterInterceptor;
import wsa.interceptor.BeforeInterceptor;

/**
 * <pre>
 * 描述：服务操作声明 
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface Operation {
	String namespace()default "";
	/** public方法描述  */
	String description() default "";

	/** sql键 */
	String  sqlKey() default "";
	/** 数据库表名  */
	String tableName()  default "";

	/** before 拦截器 */
	Class<? extends BeforeInterceptor> before()  default BeforeInterceptor.class;
	/** after 拦截器 */
	Class<? extends AfterInterceptor> after()  default AfterInterceptor.class;
	
	/** 是否是跨源api */
	boolean globable();
	/** 是否与主表(main_source)相关 */
	boolean  mainable();
	
	/** 映射到调用的方法 */
	String  method() default "";
	
	/** 事务类型 */
	int  transaction() default 0;
	
	/** 前台forwardView */
	String  forwardView()  default "";
}
