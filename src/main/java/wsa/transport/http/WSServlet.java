/*
 * Web service entry point over HTTP; GET is handled exactly like POST. doPost reads namespace,
 * operation and message types from the request, lets ServiceLocator run the service, and writes
 * its result in the response message type. Connector, data-access and other failures are logged
 * and written back as a Fault in that type instead of a result.
 */
package wsa.transport.http;

import dao.DataAccessException;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jdbc.ConnectionHolder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.ExceptionUtils;

import wsa.connector.ConnectorException;
import wsa.model.MessageType;
import wsa.services.ServiceLocator;
import wsa.util.Fault;
import wsa.util.RequestInfo;
import wsa.util.TransportUtils;

/**
 * Web Service Servlet
 *
 */
public class WSServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactory.getLog(WSServlet.class);

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req,resp);
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		//Check request
		RequestInfo reqInfo = TransportUtils.parseRequestInfo(req, res);
		
		ServletOutputStream out = null;
		ServletContext scx = getServletContext();
		Object obj = null;
		MessageType resMsgType = reqInfo.getResMsgType();
		String namespace = reqInfo.getNamespace();
		String operation = reqInfo.getOperation();
		try {
			//Service Location
			obj = ServiceLocator.locationService(req,res,scx,reqInfo.getReqMsgType(),resMsgType,namespace,operation);
			//Flush Response Message
			if(resMsgType!=null && obj!=null){
				TransportUtils.flushMessage(out=res.getOutputStream(),resMsgType,obj);
			}
		} catch (ServletException e) {
			throw e;
		} catch (ConnectorException e) {
			StringBuilder sb = new StringBuilder();
			sb.append("ns-->").append(namespace).append(";op-->")
			    .append(operation).append(". ");
			// A root cause that is itself a ConnectorException is logged only at info level.
			// Because sb is one shared builder, the Fault detail also holds the stack trace
			// whenever a log line was built.
			Throwable throwable = e.getRootCause();
			if(!(throwable instanceof ConnectorException)){
				log.error(sb.append(ExceptionUtils.getStackTrace(throwable)).toString());
			}else if(log.isInfoEnabled()){
				log.info(sb.append(ExceptionUtils.getStackTrace(throwable)).toString());
			}
			// For a SQL root cause the vendor error code becomes the fault code as text, e.g. 942
			// becomes "942".
			if(throwable instanceof SQLException) {
				SQLException sqlEx = (SQLException)throwable;
				String errorCode = Integer.toString(sqlEx.getErrorCode());			
	            TransportUtils.flushErrorMessage(out=res.getOutputStream(),resMsgType,new Fault(errorCode,sqlEx.getMessage(),sb.append(ExceptionUtils.getMessageOneLine(e.getMessage())).toString()));
			} else {
				TransportUtils.flushErrorMessage(out=res.getOutputStream(),resMsgType,new Fault(e.getErrorCode(),e.getTask(),sb.append(ExceptionUtils.getMessageOneLine(throwable.getMessage())).toString()));
			}
		} catch (DataAccessException e) {
			StringBuilder sb = new StringBuilder();
			sb.append("ns-->").append(namespace).append(";op-->")
			    .append(operation).append(". ");
			// Same logging rule as above, keyed on DataAccessException.
			Throwable throwable = e.getRootCause();
			if(!(throwable instanceof DataAccessException))
				log.error(sb.append(ExceptionUtils.getStackTrace(throwable)).toString());
			else if(log.isInfoEnabled())
				log.info(sb.append(ExceptionUtils.getStackTrace(throwable)).toString());				
			TransportUtils.flushErrorMessage(out=res.getOutputStream(),resMsgType,new Fault(e.getErrorCode(),e.getMessage(),sb.append(ExceptionUtils.getMessageOneLine(throwable.getMessage())).toString()));			
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append("ns-->").append(namespace).append(";op-->")
			    .append(operation).append(". ");
			log.error(sb.append(ExceptionUtils.getStackTrace(e)).toString());
			// The Fault detail carries the prefix, the stack trace logged just above, and the
			// one-line message.
			TransportUtils.flushErrorMessage(out=res.getOutputStream(),resMsgType,new Fault(sb.append(ExceptionUtils.getMessageOneLine(e.getMessage())).toString()));
		} finally {
			// The holder is cleared on every outcome, including a rethrown ServletException; out
			// is closed only when a message was written.
			ConnectionHolder.removeObjectHolder();
			if(out != null)
				out.close();
		}
	}
}
