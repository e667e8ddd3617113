package wsa.annotation;

import java.io.Serializable;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <pre>
 * 描述：支持接口的声明 
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface Channel {
	/** java 类对象名  */
	String name();
	/** 中文描述  */
	String chnName();
	/** 消息类型  */
	Class<? extends Serializable> msgType();
	/** 备注 */
	String remark() default "";
}
