package wsa.annotation;

/**
 * Read through WsFontend.type().
 */
public enum InterfaceType {
	/** webservice 接口 */
	WS,
	/** RFC接口 */
	RFC,
	/** IDOC接口 */
	IDOC
}
