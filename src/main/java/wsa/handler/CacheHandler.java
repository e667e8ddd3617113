/*
 * Reports and resets the caches held by the CacheManager through two message-driven operations.
 * getCacheInfo writes one XML row per cache namespace: level 1, the namespace as ID, a display
 * name from a static lookup table (or the namespace itself), and the entry count. refreshCache
 * takes rows of the same LEVEL/ID shape back. Level 1 rows clear a named cache, other rows delete
 * XML files from the JVM temp directory, and the manager's clear is called afterwards. Both
 * methods print any exception instead of propagating it.
 */
package wsa.handler;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wsa.cache.Cache;
import wsa.cache.CacheManager;
import wsa.connector.ConnectorException;
import wsa.context.MessageContext;
import wsa.model.InMessage;
import wsa.model.UpdateInMessage;
import wsa.xml.XmlBufferWriter;

public class CacheHandler {
	
	/**
	 * query system cache information
	 * @param msgContext
	 */
	public void getCacheInfo(MessageContext msgContext){
		InMessage im=msgContext.getInMsg();
		XmlBufferWriter xbw=msgContext.getResponseEnv();
		
    	// The response element is named after the request operation plus "Response" and carries
    	// the request namespace, so operation getCacheInfo yields getCacheInfoResponse.
    	String operationResponse=im.getOperation()+"Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", im.getNamespace());
		xbw.writeStartElement("rows");
		
		// A failure in here is printed and swallowed, and the two writeEndElement calls after the
		// catch still run.
		try{
			CacheManager cm = CacheManager.getInstance();
			String[] cacheNames=cm.getNamespaces();
			Map<String,String> map=getCacheMap();
			
			if (cacheNames!=null){
				for (int i=0;i<cacheNames.length;i++){
					String cacheName=cacheNames[i];
					Cache cache=cm.getCache(cacheName);
					xbw.writeStartElement("row");
					xbw.writeStartElement("LEVEL");
					// Every cache is reported at level 1, the value refreshCache reads as a
					// whole-cache clear.
					xbw.writeCharacters(1);
					xbw.writeEndElement();
					xbw.writeStartElement("ID");
					xbw.writeCharacters(cacheName);
					xbw.writeEndElement();
					xbw.writeStartElement("NAME");
					String cacheChnName=map.get(cacheName);
					// A namespace absent from the lookup table is shown under its raw name.
					if (cacheChnName==null) cacheChnName=cacheName;
					xbw.writeCharacters(cacheChnName);
					xbw.writeEndElement();
					xbw.writeStartElement("SIZE");
					xbw.writeCharacters(cache.size());
					xbw.writeEndElement();
					
					xbw.writeEndElement();//end row 
				}
			}
		}catch(Exception e){e.printStackTrace();}
		
		xbw.writeEndElement();//end rows	
		xbw.writeEndElement();//end operation response
	}
	
	/**
	 * Static, so it is shared by all instances and filled only once, by getCacheMap.
	 */
	private static Map<String,String> cacheMap=new HashMap<String,String>();
	
	/**
	 * Fills the display-name table on the first call that finds it empty. It is synchronized so
	 * two first calls cannot write the HashMap at the same time.
	 */
	private static synchronized Map<String,String> getCacheMap(){
		if (cacheMap.size()==0){
			cacheMap.put("dictCache", "字典缓存");
			cacheMap.put("userCache", "用户缓存");
			cacheMap.put("orgCache", "部门缓存");
			cacheMap.put("dictCollectionCache", "字典集合缓存");
			cacheMap.put("WS_TABLES:META", "表信息缓存");
			cacheMap.put("WS_COLUMNS:META", "列信息缓存");
			cacheMap.put("WS_COLUMNS-S:META", "表列集合缓存");
			cacheMap.put("WS_CONSTAINTS-P:META", "主键信息缓存");
			cacheMap.put("serviceCache", "服务缓存");
			cacheMap.put("operationCache", "操作缓存");
			cacheMap.put("permissionCache", "权限缓存");
			cacheMap.put("scopesCache", "数据范围缓存");
			cacheMap.put("TABLES:ALL_ROWS", "小表所有主键缓存");
			cacheMap.put("WS_CUSTOM_MENU:userMenu", "用户菜单缓存");
			cacheMap.put("WFL_DEF_VER_INTERVAL_WF_NO:META", "工作流版本缓存");
			cacheMap.put("WORKFLOW_USER_AGENT_SET:META", "工作流用户代理缓存");
			cacheMap.put("WORKFLOW_DEFINATION_INFO:META", "工作流定义缓存");
		}
		return cacheMap;
	}
	
	
	/**
	 * refresh the cache data
	 * @param msgContext
	 * @throws ConnectorException 
	 */
	public void refreshCache(MessageContext msgContext) throws ConnectorException{
		UpdateInMessage im=(UpdateInMessage)msgContext.getInMsg();
 		List<HashMap<String,String>> rows= im.getRows();
		try{		
			CacheManager cm = CacheManager.getInstance();

			// The directory whose XML files are removed by second-level rows.
			File file = new File(System.getProperty("java.io.tmpdir"));
			
			Iterator<HashMap<String,String>> it=rows.iterator();
			while (it.hasNext()){
				Map<String,String> map=it.next();
				String level=map.get("LEVEL");
				String id=map.get("ID");

				// Only the exact string "1" counts as first level; any other value, including
				// null, takes the second-level branch.
				if ("1".equals(level)){//first level
					Cache cache= cm.getCache(id);
					if (cache!=null){
						cache.clear();
					}
				}else //second level
				{
					// A second-level row without an ID deletes every file ending in ".xml" in the
					// temp directory.
					if (id==null){//clear the sql cache xml file if exists.
						File[] files = file.listFiles(new FileFilter() {

								public boolean accept(File pathname) {
									if (!pathname.getName().endsWith(".xml")) {
										return false;
									}
									return true;
								}
							});
						
						for (int i=0;i<files.length;i++) {
							File f=files[i];
							f.delete();
						}
						
					}
					else if (id.endsWith("xml")){
						// Only the last name part of the ID is kept, so an ID of "a/b/q.xml"
						// deletes q.xml directly in the temp directory.
						File f = new File(file, new File(id).getName());
						f.delete();
					}else{
						
						// Any other ID selects files whose names end in "(ID).xml"; with ID
						// "user", "list(user).xml" matches.
						final String postfix="("+id+").xml";
						File[] files = file.listFiles(new FileFilter() {

								public boolean accept(File pathname) {
									if (!pathname.getName().endsWith(postfix)) {
										return false;
									}
									return true;
								}
							});
						
						for (int i=0;i<files.length;i++) {
							File f=files[i];
							f.delete();
						}
						
					}
					
				}
			}
			
			// Called once after all rows, and only if nothing before it threw.
			cm.clear();
		}catch(Exception e){e.printStackTrace();}
	}
}
