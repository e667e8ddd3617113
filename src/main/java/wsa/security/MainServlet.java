/*
 * Builds the main page for a logged-in user. It finds the User in SessionRegistry, gets the menu
 * JSON from a per-user cache or a stored procedure, and sets the date, customer and application
 * names, a message summary and module use ratios as request attributes. It then forwards to the
 * configured main page. The connection comes from ConnectionHolder and is not opened here. An
 * unknown user is redirected to index.html?validateCode=0, and any later failure to
 * index.html?validateCode=4.
 */
package wsa.security;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jdbc.ConnectionHolder;
import jdbc.JdbcUtils;
import jdbc.SqlOutParameter;
import jdbc.SqlParameter;
import jdbc.StoredProcedure;

import message.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wsa.cache.Cache;
import wsa.cache.CacheManager;
import wsa.log.AuditLogManager;
import wsa.model.WsService;
import wsa.msg.MsgSummary;
import wsa.msg.MsgSummaryHelper;
import wsa.wf.WorkFlow;

/**
 * <p>
 * 本类主要用于加载系统各模块选项。
 * </p>
 * <p>
 * 这里主要有三部分的内容，如下：
 * </p>
 * <ul>
 * <li><strong>【导航：模块选项】</strong> <br/>
 * 通过存储过程加载用户有权限访问的菜单。 <br/>
 * 其中菜单通过调用{@link TreeBuilder#toJSONString(ResultSet)}转换为JSON。
 * </li>
 * <li><strong>【日历】</strong> <br/>
 * 动态显示系统当前时间</li>
 * <li><strong>【信息：客户名】</strong><br/>
 * 加载资源文件中的"customer.cname"和"app.cname"的值。<br/>
 * 有用到{@link message.Messages#getProperty(String)}</li>
 * </ul>
 */
public class MainServlet extends HttpServlet {
	private static final String SUCCESS_PAGE = "successPage";

	private static final Log log = LogFactory.getLog(MainServlet.class);

	/**
	 * <p>
	 * 主页面，可以在web.xml中配置参数“successPage”进行修改。
	 * </p>
	 * <p>
	 * 如果xml配置文件中的“successPage”参数值被设置，则使用该值；否则使用"main.jsp"。
	 * </p>
	 * 
	 * @see #init()
	 * @see #SUCCESS_PAGE
	 */
	private static String mainPage = null;

	/**
	 * Set in init; the menu cache is fetched through it only when cachable is true.
	 */
	private static CacheManager cacheMgr = null;

	/** 是否采用缓存标记 */
	private static boolean cachable = false;

	/**
	 * <p>
	 * 初始化“successPage”值：如果xml配置文件中已经配置，则使用该值；通过{@link #SUCCESS_PAGE}获得；<br>
	 * 否则，默认使用"main.jsp"
	 * </p>
	 * 
	 * @see #SUCCESS_PAGE
	 * @see #mainPage
	 */
	@Override
	public void init() throws ServletException {
		super.init();

		// Unlike LoginFilter, this does not read Constants.MAIN_PAGE; each keeps its own success
		// page setting.
		mainPage = getInitParameter(SUCCESS_PAGE);
		if (mainPage == null) {
			mainPage = "main.jsp";
		}

		cacheMgr = CacheManager.getInstance();
		if (cacheMgr.isCachable()) {
			cachable = true;
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// POST is handled exactly like GET.
		doGet(req, resp);
	}

	/**
	 * <p>
	 * 执行过程如下: <br/>
	 * <ol>
	 * <li>从SessionRegistry中取登录用户，用于验证用户是否登录。
	 * 如果没登录转向首页，否则继续执行2；</li>
	 * <li>获取菜单信息，并写入变量“main_menus”中</li>
	 * <li>获取系统当前时间，并以“year，Month，Day”形式写入变量（“cur_year”，“cur_month”，
	 * “cur_day”）中</li>
	 * <li>获取客户名，并将其写到“customer_name”变量中</li>
	 * <li>转发到“mainPage”页面。</li>
	 * </ol>
	 * </p>
	 * 
	 * @see Messages
	 * @see TreeBuilder#toJSONString(ResultSet)
	 * @see Calendar
	 * @see #mainPage
	 * @see JdbcUtils#closeResultSet(ResultSet)
	 * @see #init()
	 * @see #doPost(HttpServletRequest, HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String sessionId = req.getSession().getId();
		SessionRegistry registry = SessionRegistry.getInstance();
		User user = registry.getUser(sessionId);
		if (user == null) {
			// 从cookie中获取session
			Cookie[] cookies = req.getCookies();
			if (cookies != null) {
				for (int i = 0; i < cookies.length; i++) {
					Cookie cookie = cookies[i];
					String name = cookie.getName();
					String value = cookie.getValue();
					// If a JSESSIONID cookie names a different session than the current one, the
					// user is looked up under that id and the loop stops there.
					if ("JSESSIONID".equalsIgnoreCase(name)) {
						if (!sessionId.equalsIgnoreCase(value)) {
							user = registry.getUser(value);
							break;
						} else {
							// A cookie equal to the current id is expired on the client by sending
							// it back with max age 0.
							cookie.setMaxAge(0);
							resp.addCookie(cookie);
						}
					}
				}
			}

		}
		if (user == null) {
			resp.sendRedirect(resp.encodeRedirectURL("index.html?validateCode=0"));
			return;
		}

		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		try {
			String userId = user.getUserId();
			// 从缓存中获取菜单
			String menuStr = null;
			// The cache is keyed by user id, so each user gets their own menu JSON.
			if (cachable) {
				Cache cache = cacheMgr
						.getCache("WS_CUSTOM_MENU:userMenu");
				menuStr = (String) cache.get(userId);
			}

			conn = ConnectionHolder.getCurrentConnection();

			// On a miss the procedure returns two cursors: the user cursor is closed unread and
			// the menu cursor becomes JSON.
			if (menuStr == null) {
				String spname = "frmwrk.Proc_UserInfo";
				String USER_ID = "userid";
				String USER_RS = "userCur";
				String MENUS_RS = "menuCur";

				StoredProcedure sp = new StoredProcedure(spname, conn);
				sp.declareParameter(new SqlParameter(USER_ID, Types.VARCHAR));
				// -10：Oracle游标类型
				sp.declareParameter(new SqlOutParameter(USER_RS,
						-10));
				sp.declareParameter(new SqlOutParameter(MENUS_RS,
						-10));

				Map<String, String> inParams = new WeakHashMap<String, String>();
				inParams.put(USER_ID, userId);
				Map<String, Object> map = sp.execute(inParams);
				pstmt = sp.getCallableStatement();
				rs = (ResultSet) map.get(USER_RS);
				rs.close();

				rs = (ResultSet) map.get(MENUS_RS);
				menuStr = TreeBuilder.toJSONString(rs);
				JdbcUtils.closeResultSet(rs);

				if (cachable) {
					Cache cache = cacheMgr
							.getCache("WS_CUSTOM_MENU:userMenu");
					// Cached after the first build, so later requests for this user skip the
					// procedure.
					cache.put(userId, menuStr);
				}

				pstmt = sp.getCallableStatement();
				pstmt.close();
				
				Statement stmt = conn.createStatement();
				try {
					// Clears temp_umenu_session on this same connection after each procedure run.
					stmt.execute("delete from temp_umenu_session");
				} finally {
					stmt.close();
				}
			}

			String cxpath = req.getContextPath();
			// The cookie value drops the leading slash, e.g. "/wsa" gives "wsa".
			if (cxpath.length() > 0) {
				cxpath = cxpath.substring(1);
			}
			Cookie ctxcookie = new Cookie("contextpath", cxpath);
			resp.addCookie(ctxcookie);
			// 请求时间
			Calendar cal = Calendar.getInstance();
			// 【构造日历，用于显示当日时间】
			req.setAttribute("cur_year", "" + cal.get(Calendar.YEAR));
			int curMonth = cal.get(Calendar.MONTH) + 1;
			// Zero-padded to two digits, e.g. month 7 gives "07"; the day below is padded the same
			// way.
			if (curMonth < 10) {
				req.setAttribute("cur_month", "0" + curMonth);
			} else {
				req.setAttribute("cur_month", "" + curMonth);
			}
			int curDay = cal.get(Calendar.DAY_OF_MONTH);
			if (curDay < 10) {
				req.setAttribute("cur_day", "0" + curDay);
			} else {
				req.setAttribute("cur_day", "" + curDay);
			}

			// 【将客户名称加载到页面】
			Messages msg = Messages.getInstance();
			String cusName = msg.getProperty("customer.cname");
			String appName = msg.getProperty("app.cname");
			if (cusName == null) {
				cusName = "";
			}
			if (appName == null) {
				appName = "";
			}
			// Either name missing counts as empty, so the result may be just the other name or "".
			req.setAttribute("customer_name", cusName + appName);

			// 【将模块列表加载到页面】
			req.setAttribute("main_menus", menuStr);
			req.setAttribute("user_info", user);
			// The message and workflow counts use the same connection as the menu.
			MsgSummary msgSummary = MsgSummaryHelper.getMsgSummary(conn, userId);
			msgSummary.setWorkFlowSummarys((WorkFlow.getUnderwayCount(conn,
					userId)));
			req.setAttribute("msg_summary", msgSummary);
			
			List<WsService> wsServices = null;
			try {
				wsServices = AuditLogManager.getInstance().getWriter().getModuleUseRatio(userId);
			} catch(Exception e) {
				e.printStackTrace();
				// On failure a single placeholder entry carrying the error text is shown, so the
				// page still has a list to render.
				if(wsServices == null) {
					wsServices = new ArrayList<WsService>(1);
					WsService service = new WsService();
					service.setMenuId(0);
					service.setNamespace("");
					service.setServiceName("MongoDB无法连接，请联系管理员。");
					wsServices.add(service);
				}
			}			
			req.setAttribute("modules_useratio", wsServices);

			// 【转发到首页，并将上述变量里填充到相应的位置上】
			req.getRequestDispatcher(mainPage).forward(req, resp);
		} catch (Exception e) {
			String userId = null;
			if (user != null) {
				userId = user.getUserId();
			} else {
				userId = "null";
			}
			// The error is logged with the user id, then the browser goes to
			// index.html?validateCode=4.
			log.error("userid--->" + userId, e);
			e.printStackTrace();
			resp.sendRedirect(resp.encodeRedirectURL("index.html?validateCode=4"));
			return;
		} finally {
			// Runs after both the forward and the error redirect, releasing the statement and the
			// thread's connection holder.
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
			ConnectionHolder.removeObjectHolder();
		}
	}
}
