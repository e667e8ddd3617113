package wsa.annotation;

/**
 * DES:服务方式枚举类
 */

public enum ServiceType {
	/** 基于HTTP协议的服务 */
	HTTP,
	/** Web服务 */
	WS
}
