package wsa.util;

/**
 * 系统级个性化选项key 前端需要.
 */
public final class SysProfileKey {
	
	
	/**
	 * 系统默认命名空间 缺省为工作流
	 */
	public static final String DEFUALT_NAMESPACE = "DEFUALT_NAMESPACE" ;

	/**
	 * 文档版本明细显示 默认为N 高级
	 */
	public static final String DOC_VER_SHOW="DOC_VER_SHOW";
	
	/**
	 * 系统logo显示 默认为 N, 不显示
	 */
	public static final String SHOW_LOGO="SHOW_LOGO";

}
