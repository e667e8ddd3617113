package wsa.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * DES:WS FRONTEND声明
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface WsFontend {
	/** 描述  */
	String desc() default "";
	/** 接口类 */
	Class<?> implClass() default DEFAULT.class;
	/** 接口类型  */
	InterfaceType type();
	/** 连接器名称 */
	String connectorName()  default "wsclient";
	/** 是否log  */
	boolean log() default true;
	/** 接口地址 */
	String endpoint();
  
	/** 默认内部类 */
	public final class DEFAULT {}
}
