/*
 * Gathers shared string constants: property keys, HTTP header names, a cookie name, namespaces,
 * page names and view paths. It also holds a local cache lifetime of 60 * 30 = 1800 seconds.
 * REPOSITORY_DIR has the same value, "file.dir", as FileSystemStore.LOCAL_REAL_PATH, so both name
 * the property that holds the file store root. MAIN_PAGE and APPLICATION_DIR are not final, so any
 * code can reassign them at run time.
 */
package wsa.util;

/**
 * 常量类
 */
public class Constants {
	
	/**
	 * Http Header MediaType值
	 */
	public static final String MEDIA_TYPE_X_WWW_FORM = "application/x-www-form-urlencoded";
	
	/**
	 * soap头SOAP-NAMESPACE
	 */
	public static final String HEADER_SOAP_NAMESPACE = "soapnamespace";
	
	/**
	 * soap头SOAP-OPERATION
	 */
	public static final String HEADER_SOAP_OPERATION = "soapoperation";
	
    /**
     * 描述元素 : Content-Type
     */
	public final static String HEADER_CONTENT_TYPE = "Content-Type";
	
	/**
	 * 描述元素：Content-Disposition
	 */
	public final static String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
	
	/**
	 * 文件上传文件存储路径.
	 */
	public static final String UPLOAD_REPOSITORY = "upload.repository";
	
	/**
	 * 文件上传文件存储路径.文件系统仓库必须存在.
	 */
	public static final String REPOSITORY_DIR = "file.dir";
	
	/**
	 * HttpRequest Header 元定义，Content-Type为application/x-www-form-urlencoded，
	 * 该参数值为soap调用xml字符串
	 */
	public static final String X_WWW_FORM_SOAP = "x_www_form_soap";
	/**
	 * framework处理类命名空间
	 */
	public static final String FRAMEWORKS_NAMESPACE = "frameworks";
	
	/**
	 * 标准工作流命名空间
	 */
	public static final String WORKFLOW_NAMESPACE = "workflow";
	
	/**
	 * 系统命名空间
	 */
	public static final String SYSTEM_NAMESPACE = "system";
	
	/**
	 * Cookie name the servlet container uses for the session id.
	 */
	public static final String SESSIONID = "JSESSIONID";	

	/**
	 * cookie中存储context path环境名称
	 */
	public static final String CONTEXT_PATH = "contextpath";
	
	public static final String WORDSERVER_HOME = "wordserver.home";
	
	/**
	 * 默认首页相对url
	 */
	public static String MAIN_PAGE = "main";
	
	/**
	 * 修改密码界面
	 */
	public static final String USER_PWD_PAGE="editpwd.html";
	
	/**
	 * 路径跳转首页
	 */
	public static final String INDEX_PAGE = "index.html";
	public static final String DATA_KEY = "data";
	/**
	 * Nothing here assigns it, so it stays null until some caller sets it.
	 */
	@Deprecated
	public static String APPLICATION_DIR;
	
	/**
	 * 本地缓存更新时效(秒)。
	 */
	public static final long GENERAL_LOCAL_CACHE_TTL = 60 * 30;
	
	/**
	 * 跳转webservice功能的请求路径
	 */
	public static final String WS_SERVLET_MAPPING_URL="/services/";
	
	/**
	 * 网页模板物理路径
	 */
	public static final String NORMAL_VIEW_COONTEXT_PATH = "WEB-INF/view/jsp/";
	/**
	 * Like the other view paths, it is relative to the web application root, with no leading "/"
	 * and a trailing "/", so a page name can be appended directly.
	 */
	public static final String MOBILE_VIEW_COONTEXT_PATH = "WEB-INF/view/mobile/";
	public static final String TABLET_VIEW_COONTEXT_PATH = "WEB-INF/view/tablet/";
	/**
	 * 登录域名
	 */
	public static final String MODULE_NAMESPACE = "module_namespace";
	
	/**
	 * 验证码
	 */
	public static final String SECURITIES_VALIDATECODE = "securities.validatecode" ;
	
	/**
	 * 验证码长度
	 */
	public static final String SECURITIES_VALIDATECODE_LENGTH = "securities.validatecode.length" ;
	
	/**
	 * Holds the configuration key name, not the interval value itself.
	 */
	public static final String SECURITIES_PASSWORD_CHANGE_INTERVAL = "pwd.change.interval" ;
}
