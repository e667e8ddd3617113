/*
 * Authenticates a login form post. It checks an optional captcha, then looks the user up by
 * upper-cased account code and encoded password. On success it swaps the HTTP session for a fresh
 * one and registers the user in SessionRegistry under the new id. init must run first: it fixes
 * the fail, success and password-change page paths and sets the static captcha flag and
 * password-change interval, which every instance shares. Each database lookup that completes is
 * audit-logged when the audit log is open. The reply is either a short text body for re_login=1
 * posts, or a redirect to the fail page, the password-change page or the main page.
 */
package wsa.security;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jdbc.JdbcUtils;

import message.Messages;

import util.RequestUtil;
import util.StringUtils;

import wsa.cache.Cache;
import wsa.cache.CacheManager;
import wsa.connector.ConnectorManager;
import wsa.connector.JdbcConnector;
import wsa.log.AuditLogManager;
import wsa.log.EventType;
import wsa.log.LogEvent;
import wsa.security.captcha.Captcha;
import wsa.util.Constants;

/**
 * <p>
 * 用户登录验证，成功则记录user； 否则回到初始登录页面。
 * </p>
 * 
 */
public class LoginFilter implements Filter {
	/** 用户登录SQL */
	private static final String LOGIN_SQL = 
			"select a.user_id, a.user_code, a.user_name, a.user_type, a.customer_code, a.last_mod_date, a.email, a.org_id, b.org_name, a.use_lang, a.country from ws_user a left join ws_org b on a.org_id = b.org_id where a.enable = 1 and a.user_code = ? and a.password = ?\n";
	public static final String J_USERNAME = "j_username";
	private static final String J_PASSWORD = "j_password";
	private static final String J_VALIDATECODE = "j_validatecode";
	/**
	 * A value of "1" makes both failure and success answer with a text body instead of a redirect.
	 */
	private static final String RE_LOGIN = "re_login";
	/** 失败页面参数 */
	private static final String FAIL_PAGE = "failAuthPage";
	private static final String SUCCESS_PAGE = "successPage";

	/**
	 * <p>验证失败页面</p>
	 * 
	 * @see #FAIL_PAGE
	 * @see #init(FilterConfig) 
	 */
	private String failPage;
	/**
	 * <p>成功页面</p>
	 * 
	 * @see #SUCCESS_PAGE
	 * @see #init(FilterConfig)
	 */
	private String successPage;
	
	/**
	 * Built in init as the context path plus editpwd.html; redirects add type and interval query
	 * parameters.
	 */
	private String userPwdPage;
	/** 是否启用验证码标记 */
	private static boolean validateCodeFlag;
	/** 密码变更间隔 */
	private static long changePasswordInterval = 0;
	
	/**
	 * Captchas keyed by session id, set only when caching is enabled; when null the expected
	 * answer is read from a session attribute instead.
	 */
	private Cache captchaCache;

	/*
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy() {
		// Only instance fields are cleared; the static captcha flag and interval keep their
		// values.
		this.failPage = null;
		this.successPage = null;
		this.captchaCache = null;
		this.userPwdPage=null;
	}

	/**
	 * <p>
	 * 根据登录用户名和密码查询用户资料。
	 * </p>
	 * <p>
	 * <b>如果查询到用户资料，则将用户注册到{@link SessionRegistry}中。</b>
	 * </p>
	 * 
	 * <pre>
	 * 
	 * 详见：
	 * 
	 * @see User
	 * 
	 * 
	 * 启用验证码时，先校验【验证码】；数据库的密码以密文的形式存放。
	 * 1、在查询用户资料时，以用户帐号(j_username)和加密后的密码(j_password)查询
	 * 2、在查询到用户信息后，将用户注册到SessionRegistry
	 * 3、每次校验后清除【验证码】
	 * 
	 * </pre>
	 * 
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
	 *      javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		
		HttpServletRequest request = (HttpServletRequest) req;
		HttpSession session = request.getSession();
		String username = request.getParameter(J_USERNAME);
		// Captured before any session swap and reassigned after a successful login, so the audit
		// log and registry use the new id.
		String sessionId = request.getSession().getId();
		if (username != null) {
			// Upper-cased before the query and before it goes into the username cookie.
			username = username.toUpperCase();
		}

		String password = request.getParameter(J_PASSWORD);
		String reLogin = request.getParameter(RE_LOGIN);
		String remoteAddr = RequestUtil.getRemoteIpAddr(request);
		String validate_code = request.getParameter(J_VALIDATECODE);
		String session_code = null;
		if (validateCodeFlag) {
			if(captchaCache != null) {
				Captcha captcha = (Captcha)captchaCache.get(sessionId);
				if(captcha != null) {
					session_code = captcha.getAnswer();
				}
				// The cached captcha is removed whether or not it was found, so each answer can be
				// checked only once.
				captchaCache.remove(sessionId);
			} else {
				session_code = (String) session
						.getAttribute("wsa.securities.random_validate_code");
				session.removeAttribute("wsa.securities.random_validate_code");
			}
		}
		// Missing values become empty strings so the comparison below cannot throw on null.
		if (session_code == null) {
			session_code = "";
		}
		if (validate_code == null) {
			validate_code = "";
		}
		/*
		 * 状态值： 0：验证失败，用户名或密码错误。 1：验证成功。 2：验证失败，验证码错误。
		 */
		User user = null;
		int state = 0;
		long lastModifyTime = 0;
		if(!validateCodeFlag) {
			// With the captcha off, the submitted code is replaced by the expected one so the
			// check below always passes.
			validate_code = session_code;
		}
		if (!validate_code.equalsIgnoreCase(session_code)
				|| (validateCodeFlag && session_code.length() == 0)) {
			// State 2 when the codes differ ignoring case, or when the captcha is on but no answer
			// was stored; an empty submission therefore cannot match an empty stored answer.
			state = 2;
		} else {
			
			ConnectorManager cmgr = ConnectorManager.getInstance();
			JdbcConnector jc = (JdbcConnector)cmgr.getDefaultConnector();
			Connection conn = null;
			try {
				conn = jc.getNewConnection();

				PreparedStatement pstmt = conn.prepareStatement(LOGIN_SQL);
				pstmt.setString(1, username);
				PwdEncodeProvider encodeProvider = PasswordFactory.getInstance().getProvider();
				// The stored password is the provider's encoding, so the plain input is encoded
				// before it is compared in the WHERE clause.
				String cipherpwd = encodeProvider.encode(password);
				pstmt.setString(2, cipherpwd);
				ResultSet rs = pstmt.executeQuery();
				// Only the first matching row is used.
				if (rs.next()) {
					user = new User();
					String user_id = rs.getString(1);
					user.setUserId(user_id);
					user.setUserCode(rs.getString(2));
					user.setUserName(rs.getString(3));
					// IP信息记录到用户信息中，同时会在日志中记录其IP
					user.setRemoteAddr(remoteAddr);
					int userType = rs.getInt(4);
					user.setUserType(userType);
					String customerCode = rs.getString(5);
					user.setCustomerCode(customerCode);
					// Treated as milliseconds by the password-age check, which subtracts it from
					// the current time.
					lastModifyTime = rs.getLong(6);
					user.setLastAccessedTime(new Date());
					user.setEmail(rs.getString(7));
					user.setOrgId(rs.getString(8));
					user.setOrgName(rs.getString(9));

					String useLang = rs.getString(10);
					String country = rs.getString(11);
					// Both language and country must be present; otherwise the JVM default locale
					// is used.
					if (!StringUtils.isEmpty(useLang)
							&& !StringUtils.isEmpty(country)) {
						Locale locale = new Locale(useLang, country);
						user.setLocale(locale);
					} else {
						user.setLocale(Locale.getDefault());
					}

					// Records this server's address, not the client's.
					InetAddress localAddr = InetAddress.getLocalHost();
					user.setLocalAddr(localAddr.getHostAddress());

					// The pre-login id is removed from the registry before the session is
					// replaced, so the user is never registered under it.
					SessionRegistry.getInstance().removeSession(sessionId);
					session.invalidate();
					session = request.getSession(true);
					sessionId = session.getId();
				}
				rs.close();
				pstmt.close();

				AuditLogManager aulogMgr = AuditLogManager.getInstance();
				if(!aulogMgr.isClosed()) {
					LogEvent event = new LogEvent();
					event.setNamespace(EventType.LOGIN.toString());
					event.setEventType(EventType.LOGIN);
					Map<String, Object> logInfo = new HashMap<String, Object>();
					logInfo.put("IP", remoteAddr);
					logInfo.put("JSESSIONID", sessionId);
					// Failure events carry the name as typed; success events carry the stored
					// code, customer code and display name.
					if (user == null) {
						event.setUserName(username);
						
						logInfo.put("USER_NAME", username);
						logInfo.put("LOGIN_TIME", new Date());
						logInfo.put("LOGIN_STATE", "FAILED");
						logInfo.put("LOGIN_FAIL_REASON", "username or passowrd error.");
					} else {
						event.setUserName(user.getUserCode());
						event.setCustomerCode(user.getCustomerCode());
						logInfo.put("USER_NAME", user.getUserName());
						logInfo.put("LOGIN_TIME", user.getLastAccessedTime());
						logInfo.put("LOGIN_STATE", "SUCCEED");
					}
					event.setLogInfo(logInfo);
					aulogMgr.appendLog(event);
				}
				if (user != null) {
					SessionRegistry registry = SessionRegistry.getInstance();
					registry.registerSession(sessionId, user);
					// State 1 is set only after registration succeeds.
					state = 1;
				}
			} catch (SQLException e) {
				// Any exception here resets user to null, so the request is answered as a failed
				// login.
				user = null;
				e.printStackTrace();
			} catch (Exception e) {
				user = null;
				e.printStackTrace();
			} finally {
				JdbcUtils.closeConnection(conn);
			}
		}

		/**
		 * 如果用户登录成功则user不会为空；否则指定到登录失败页面，继续让客户选择登录。
		 */
		HttpServletResponse response = (HttpServletResponse) res;
		if (user == null) {
			// Re-login callers get one character: 0 for bad credentials or an exception, 2 for a
			// captcha mismatch.
			if ("1".equals(reLogin)) {
				PrintWriter pw = response.getWriter();
				if (state == 0) {
					pw.append("0");
				} else if (state == 2) {
					pw.append("2");
				} else {
					pw.append("1");
				}
				pw.flush();
				pw.close();
			} else {
				String pageStr = null;
				if (state == 0) {
					// Otherwise the browser returns to the fail page, with validateCode telling
					// the page why.
					pageStr = failPage + "?validateCode=0";
				} else if (state == 2) {
					pageStr = failPage + "?validateCode=2";
				}
				response.sendRedirect(response.encodeRedirectURL(pageStr));
			}
		} else {
			String contextPath = request.getContextPath();
			Cookie namecookie = new Cookie("username", username);
			// set the max age of the cookie to 30 days (specified in seconds)
			namecookie.setMaxAge(60 * 60 * 24 * 30);
			if (contextPath.length() == 0) {
				// An empty context path means a root deployment, so "/" is used to cover the whole
				// site.
				namecookie.setPath("/");
			} else
				namecookie.setPath(contextPath);
			// cxpath keeps the leading slash for the cookie path while the cookie value drops it;
			// "/wsa" gives value "wsa" and path "/wsa".
			String cxpath = contextPath;
			if (contextPath.length() > 0) {
				contextPath = contextPath.substring(1);
			}
			Cookie ctxcookie = new Cookie("contextpath", contextPath);
			if (contextPath.length() == 0) {
				ctxcookie.setPath("/");
			} else
				ctxcookie.setPath(cxpath);
			response.addCookie(ctxcookie);

			if ("1".equals(reLogin)) {
				// The body is a query-string-like list of user fields plus today's date with
				// zero-padded month and day, e.g. month 3 and day 7 give month=03&day=07, written
				// as UTF-8.
				OutputStream out = response.getOutputStream();
				StringBuilder sb = new StringBuilder();
				sb.append("userId=");
				sb.append(user.getUserId());
				sb.append("&userName=");
				sb.append(user.getUserName());
				sb.append("&orgId=");
				sb.append(user.getOrgId());
				sb.append("&orgName=");
				sb.append(user.getOrgName());

				Calendar cal = Calendar.getInstance();
				int year = cal.get(Calendar.YEAR);
				// Calendar months start at 0, hence the +1.
				int month = cal.get(Calendar.MONTH) + 1;
				int day = cal.get(Calendar.DAY_OF_MONTH);

				sb.append("&year=");
				sb.append(year);
				sb.append("&month=");
				if (month < 10) {
					sb.append("0" + month);
				} else {
					sb.append(month);
				}
				sb.append("&day=");
				if (day < 10) {
					sb.append("0" + day);
				} else {
					sb.append(day);
				}
				out.write(sb.toString().getBytes("UTF-8"));
				out.close();
			} else {
				PwdEncodeProvider pep = null;
				try {
					pep = PasswordFactory.getInstance().getProvider();
				} catch(Exception e) {}
				// Time since the last password change, in milliseconds.
				long actualInterval = System.currentTimeMillis() - lastModifyTime;
				// 弱密码列表未排序，不能使用二分查找
				if(Arrays.asList(pep.getStrengthLowPasswords()).contains(password)) {
					// A weak password, compared in plain form, sends type=0 and is tested before
					// the age check, so it wins even for a recently changed password.
					response.sendRedirect(response.encodeRedirectURL(userPwdPage + "?type=0&interval=" + changePasswordInterval));
				} else if(actualInterval > (changePasswordInterval * 24 * 60 * 60 * 1000l)) {
					// type=1 when the password is older than the interval; with 90 days the limit
					// is 90 × 86,400,000 = 7,776,000,000 ms.
					response.sendRedirect(response.encodeRedirectURL(userPwdPage + "?type=1&interval=" + changePasswordInterval));
				} else {
					response.sendRedirect(response.encodeRedirectURL(successPage));
				}
			}
		}
	}

	/**
	 * <p>
	 * 初始化主成功页面，如果web.xml配置文件设置了 "successPage"参数值，则以其替换Constants.MAIN_PAGE。
	 * 初始化主失败页面，未设置 "failAuthPage"参数值时默认为index.html。
	 * </p>
	 * 
	 * @param config
	 *            不可为空
	 * @throws ServletException
	 * @see #SUCCESS_PAGE
	 * @see #FAIL_PAGE
	 */
	public void init(FilterConfig config) throws ServletException {
		String contextPath = config.getServletContext().getContextPath();
		// 登录失败的页面
		failPage = config.getInitParameter(FAIL_PAGE);
		if (failPage == null) {
			failPage = "index.html";
		}
		if (failPage.startsWith("/")) {
			// Paths become absolute under the context: context /wsa with "login.html" or
			// "/login.html" both give /wsa/login.html.
			failPage = contextPath + failPage;
		} else {
			failPage = contextPath + "/" + failPage;
		}
		// 登录成功的页面
		String spage = config.getInitParameter(SUCCESS_PAGE);
		if (spage != null) {
			// Writes the shared static Constants.MAIN_PAGE, so any other reader of it sees the
			// configured page.
			Constants.MAIN_PAGE = spage;
		}
		successPage = contextPath + "/" + Constants.MAIN_PAGE;
		userPwdPage = contextPath + "/" + "editpwd.html";
		Messages msgs = Messages.getInstance();
		String state = msgs.getProperty("securities.validatecode");
		if (state == null) {
			state = "false";
		}
		// Any value other than "true", ignoring case, turns the captcha off.
		validateCodeFlag = Boolean.parseBoolean(state);
		
		// Read in days, since the age check in doFilter multiplies it by the milliseconds in a
		// day.
		changePasswordInterval = StringUtils.parseInt(msgs.getProperty("pwd.change.interval"), 90);
		
		CacheManager cacheMgr = CacheManager.getInstance();
		if(cacheMgr.isCachable()) {
			// Uses the same name as the session attribute that holds the answer when caching is
			// off.
			captchaCache = cacheMgr.getCache("wsa.securities.random_validate_code");
		}
	}
}
