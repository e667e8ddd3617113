/*
 * Sends each request to an IPubEntry implementation, chosen by the second segment of the servlet
 * path. At init it loads a map from pub name to class name: first the Messages properties for this
 * class, then the enabled rows of ws_pub_entry, read through the default JDBC connector. For each
 * request it looks up the class name and reuses the instance held in SingletonRegistry. If there
 * is none, it creates one through ServiceManager and registers it, then calls doEntry. init must
 * run before doFilter, because prop, registry and smgr are set only there.
 */
package wsa.pub;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jdbc.ConnectionHolder;
import jdbc.JdbcUtils;

import message.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.SingletonRegistry;

import wsa.connector.ConnectorManager;
import wsa.connector.JdbcConnector;
import wsa.services.ClassObject;
import wsa.services.ServiceManager;

public class PubEntryFilter implements Filter {
	private Properties prop;
	private SingletonRegistry registry;
	ServiceManager smgr;
	private ServletContext scx;
	private static final String PUB_ENTRY_SQL = "select pub_name,service_class from ws_pub_entry where enable = 1";
	private static final Log log = LogFactory.getLog(PubEntryFilter.class);
	
	@Override
	public void destroy() {
		prop = null;
		registry = null;
		smgr = null;
		scx = null;
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest)req;
		HttpServletResponse response = (HttpServletResponse)res;
		// "/pub/links" splits into ["", "pub", "links"], giving entryId "links"; "/pub" yields
		// fewer than three parts and gets 404.
		String[] paths = request.getServletPath().split("/");
		if(paths==null || paths.length<3) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		String entryId = paths[2];
		String entryClass = prop.getProperty(entryId);
		IPubEntry pubEntry = (IPubEntry)registry.getSingleton(entryClass);
		// An instance is built only for an id that maps to a class name; an unmapped id leaves
		// pubEntry null and ends in 404.
		if(pubEntry==null && entryClass!=null) {
			try {
				ClassObject clasz = smgr.getClassObject(entryClass);
				pubEntry = (IPubEntry)clasz.getClasz().newInstance();
				registry.addSingleton(entryClass, pubEntry);
			} catch (Exception e) {
				log.error(request.getServletPath(),e);
				throw new ServletException(e);
			}
		}
		if(pubEntry!=null) {
			try{
				pubEntry.doEntry(scx, request, response);
			} catch(IOException e) {
				log.error(request.getServletPath(),e);
				// IOException and ServletException are logged and rethrown as they are; any other
				// exception is wrapped in a ServletException.
				throw e;
			} catch(ServletException e) {
				log.error(request.getServletPath(),e);
				throw e;
			} catch(Exception e) {
				log.error(request.getServletPath(),e);
				// 匹配到URL，内部抛异常时
				throw new ServletException(e);
			} finally {
				// The thread's connection holder is cleared after every dispatched entry, whether
				// doEntry returned or threw.
				ConnectionHolder.removeObjectHolder();
			}
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		scx = config.getServletContext();
		Messages msgs = Messages.getInstance();
		prop = msgs.getProperties(this.getClass());
		// 读取pubEntry信息
		ConnectorManager connMgr = ConnectorManager.getInstance();
		JdbcConnector jc = connMgr.getDefaultConnector();
		Connection conn = null;
		try {
			conn = jc.getNewConnection();
			PreparedStatement pstmt = conn.prepareStatement(PUB_ENTRY_SQL);
			try {
				ResultSet rs = pstmt.executeQuery();
				try {
					while(rs.next()) {
						// Database rows are put after the property-file values, so a row whose pub
						// name is already in the file replaces that mapping.
						prop.put(rs.getString(1), rs.getString(2));
					}
				} finally {
					rs.close();
				}
			} finally {
				pstmt.close();
			}
		} catch (SQLException e) {
			// A query failure is only logged, and the filter still starts with whatever mappings
			// were already loaded.
			log.error(PUB_ENTRY_SQL, e);
		} finally {
			JdbcUtils.closeConnection(conn);
		}
		
		registry = SingletonRegistry.getInstance();
		smgr = ServiceManager.getInstance();
	}

}
