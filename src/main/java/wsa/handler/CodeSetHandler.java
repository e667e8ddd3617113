/*
 * Answers a request for the entries of one dictionary, named by the message's first parameter
 * value, as XML rows of ID, NAME and ENABLE. Entries come from DecodeManager over the connection
 * bound to the current connector. When the CacheManager reported caching enabled, they are kept in
 * dictCollectionCache keyed by dictionary id. The manager and the cacheable flag are read once, in
 * a static block at class load.
 */
package wsa.handler;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import jdbc.ConnectionHolder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.LabelValue;
import util.StringUtils;
import util.TripleValues;

import wsa.cache.Cache;
import wsa.cache.CacheManager;
import wsa.connector.ConnectorException;
import wsa.connector.JdbcConnector;
import wsa.context.MessageContext;
import wsa.decode.DecodeManager;
import wsa.model.ParamInMessage;
import wsa.xml.XmlBufferWriter;

/**
 * 值对的处理，值对用于系统
 * 特殊的需求，如前台的Combox的选项。
 *
 */
public class CodeSetHandler{

	private Log log=LogFactory.getLog(CodeSetHandler.class);
	/**
	 * 对于字典缓存的使用缓存管理器
	 */
	private static CacheManager cacheMgr=null;
	
	/**
	 * Set only at class load, so a later change to the manager's setting is not seen here.
	 */
	private static boolean cacheable=false;
	
	static{
		cacheMgr = CacheManager.getInstance();
		cacheable = cacheMgr.isCachable();
	}
		
	
	/**
	 * list codeset
	 * @param msgContext
	 * @throws ConnectorException 
	 */
	public void listCodes(MessageContext msgContext) throws ConnectorException{
		JdbcConnector connector = msgContext.getConnector();
		String connectorName=connector.getConnectorName();
		Connection conn=ConnectionHolder.getCurrentConnection(connectorName);
		
		ParamInMessage pim=(ParamInMessage)msgContext.getInMsg();
		List<LabelValue> list=pim.getVls();
		// Only the first parameter is used as the dictionary id, so the list must hold at least
		// one entry.
		String dictId=list.get(0).getValue();
		XmlBufferWriter xbw=msgContext.getResponseEnv();
		
    	String operationResponse=pim.getOperation()+"Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());
		
		// This local hides the static field of the same name.
		CacheManager cacheMgr = CacheManager.getInstance();			
		
		List<TripleValues> codes=null;
		Iterator<TripleValues> it =null;
		if (cacheable){
			Cache cache = cacheMgr.getCache("dictCollectionCache");
			codes=(List<TripleValues>) cache.get(dictId);
			// On a miss the list is read from the database and stored, so later requests for the
			// same id skip the query.
			if (codes==null){
				codes = DecodeManager.findDictCollection(conn,dictId);
				cache.put(dictId,codes);
			}
		}else{
			codes = DecodeManager.findDictCollection(conn,dictId);
		}
		it = codes.iterator();
		
		xbw.writeStartElement("rows");
		xbw.writeAttribute("code", dictId);
		while(it.hasNext()){
			TripleValues tv=it.next();
			String id=tv.getOne();
			String name=tv.getTwo();
			String enable=tv.getThree();
			
			xbw.writeStartElement("row");
			xbw.writeStartElement("ID");
			// ID and NAME pass through normalXml before writing, while ENABLE is written
			// unchanged.
			xbw.writeCharacters(StringUtils.normalXml(id));
			xbw.writeEndElement();
			xbw.writeStartElement("NAME");
			xbw.writeCharacters(StringUtils.normalXml(name));
			xbw.writeEndElement();
			xbw.writeStartElement("ENABLE");
			xbw.writeCharacters(enable);
			xbw.writeEndElement();

			xbw.writeEndElement();//end row
			
		}
		xbw.writeEndElement();//end rows
		xbw.writeEndElement();//end operation response
		
	}

}
