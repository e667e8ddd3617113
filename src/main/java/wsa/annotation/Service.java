package wsa.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 描述：服务声明 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface Service {
	/** namespace  */
	String namespace();
	/** 服务名称  */
	String serviceName();
	/** 数据源名称  */
	String connectorName()  default "oracle";
	/** 远程调用路径 */
	String url();
	/** 作者 */
	String author()  default "";
	/** 描述  */
	String description() default "";
	/** 服务方式 */
	ServiceType serviceType() default ServiceType.HTTP;
	/** 本地调用类，默认值为DEFAULT */
	Class<?> interfaceClass() default DEFAULT.class;
	/** webservice 地址 */
	String wsAddr() default "";
	/** 是否打日志 */
	boolean log() default false;
	/** 默认内部类 */
	public final class DEFAULT {}
}
