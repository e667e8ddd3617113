/*
 * Runs one SQL statement carried in a command message on the connection bound to the current
 * connector and writes the outcome into the response. Parameter values are the message's
 * label/value pairs converted by XmlParser, followed by any values a subclass supplies through
 * exParamValue. A select either becomes XML rows or, when the message asks for export, is handed
 * on as the rowset_out_param attribute with its result set left open.
 */
package wsa.handler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jdbc.ConnectionHolder;
import jdbc.JdbcUtils;
import jdbc.SqlTypeValue;
import jdbc.StatementUtils;

import util.LabelValue;

import wsa.connector.ConnectorException;
import wsa.connector.JdbcConnector;
import wsa.context.MessageContext;
import wsa.model.CommandInMessage;
import wsa.security.User;
import wsa.xml.XmlBufferWriter;
import wsa.xml.XmlParser;

/**
 * execute some custom sql taken from the command message.
 */
public class CustomSqlHandler{

	/**
	 * to provide some custom named sql parameter values
	 * @param cim
	 * @param user
	 * @return extra parameter values, or null if there are none
	 */
	protected List<SqlTypeValue> exParamValue(CommandInMessage cim,User user){
		// Subclasses override this hook. Its values are appended after the message's own
		// parameters, so their placeholders must come last in the SQL.
		return null;
	}
	
	/**
	 * execute sql command
	 * @param msgContext
	 * @throws ConnectorException 
	 */
	public void executeCommand(MessageContext msgContext) throws ConnectorException{
		
		JdbcConnector connector = msgContext.getConnector();
		String connectorName=connector.getConnectorName();
		Connection conn=ConnectionHolder.getCurrentConnection(connectorName);

		CommandInMessage cim=(CommandInMessage)msgContext.getInMsg();
		XmlBufferWriter xbw=msgContext.getResponseEnv();
		
    	String operationResponse=cim.getOperation()+"Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", cim.getNamespace());
	
		
		String sql=cim.getSql();
		//judge if the return value is used for output
		boolean export=cim.isExport(); 
		List<LabelValue> params=cim.getParams(); //custom parameters
		List<SqlTypeValue> values=null;
		if (params!=null){
			Iterator<LabelValue> iter=params.iterator();
			while(iter.hasNext()){
				LabelValue child=iter.next();
				if (values==null)
					values=new ArrayList<SqlTypeValue>();
				values.add(XmlParser.getSqlTypeValue(child.getLabel(), child.getValue()));
			}
		}
		// If the message gave no parameters, the hook's list is used alone and may stay null, in
		// which case nothing is bound.
		if (values==null)
			values=this.exParamValue(cim,msgContext.getUser());
		else{
			List<SqlTypeValue> exValue=this.exParamValue(cim,msgContext.getUser());
			if (exValue!=null)
				values.addAll(exValue);
		}
		
		
		// Classification looks only at the leading keyword after trimming and lowercasing. A
		// statement starting with anything else, such as "call", keeps type -1: it is prepared and
		// bound but not executed, and the response element stays empty.
		String tmpsql=sql.toLowerCase().trim();
		//判断sql的操作种类，0，select, 1 insert,update,delete
		int sqlType=-1;
		if(tmpsql.startsWith("select")){
			sqlType=0;
		}
		else if(tmpsql.startsWith("insert") || tmpsql.startsWith("update") || tmpsql.startsWith("delete")){
			sqlType=1;
		}
		PreparedStatement pstmt=null;
		ResultSet rs=null;
		try{
			pstmt=conn.prepareStatement(sql);
			// Asks the driver to fetch 30 rows per round trip.
			pstmt.setFetchSize(30);
			
			if (values!=null && values.size()>0)
				StatementUtils.setParameterValues(pstmt, values);
		
			if(sqlType==0){
				rs=pstmt.executeQuery();	
				//write query result as an output parameter
				if (export)
					msgContext.setAttribute("rowset_out_param", rs);
				else
					XmlParser.rsToXml(rs,xbw,null);
			}else if(sqlType==1){
				int success=pstmt.executeUpdate();
				xbw.writeStartElement("svl");
				// For insert, update or delete, the affected row count goes in an svl element.
				xbw.writeCharacters(success);
				xbw.writeEndElement();
			}	
		}catch(SQLException e){
			// The SQL text is passed along with the error when it is translated, and the finally
			// block still runs.
			throw ConnectorException.translateSQLException(sql, e);
		}finally{
			// With export and a result set, neither the result set nor the statement is closed
			// here, because the consumer of rowset_out_param still reads from them. In every other
			// case both are closed.
			if (!export || rs==null){
				JdbcUtils.closeResultSet(rs);
				JdbcUtils.closeStatement(pstmt);
			}
		}
		xbw.writeEndElement();
	}
	
}
