/*
 * Writes audit log events to MongoDB, with one collection per event type, and counts a user's
 * visits per module. flush either inserts a new document built from the event's fields and log
 * info, or, when the event carries query info, finds the newest matching document and merges the
 * new log info into its LOG_INFO before saving it back. For interface and pubsub events, message
 * bodies are stored in GridFS through createLogFile. The log document then keeps only their file
 * ids, plus plain text taken from the XML. The event's log map is emptied or nulled once its
 * content has been written.
 */
package wsa.log.writer;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import util.IOUtils;

import wsa.log.EventType;
import wsa.log.LogEvent;
import wsa.log.LogWriter;
import wsa.meta.MetaManager;
import wsa.model.WsService;
import wsa.mongo.MongoDBManager;
import wsa.util.ContentTypeUtil;

public class MongoLogWriter extends LogWriter {
	/**
	 * The event type's string form is appended to this prefix to name the collection, so flush
	 * writes VISIT events to the same collection that getModuleUseRatio reads.
	 */
	public static final String AUDIT_LOGS="AUDIT_LOGS_";
    MongoDBManager dbMgr=MongoDBManager.getInstance();
    /**
     * Resolved once when the class loads; if the local host can't be resolved it stays null, and
     * every document then gets a null HOST_IP.
     */
    private static String hostIp = null; 
	static{
		try {
			hostIp = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e2) {
			e2.printStackTrace();
		}		
	}
		
	@Override
	public void flush(LogEvent event) {
        // The namespace is stored upper-cased, so queries on the top-level NAMESPACE field must
        // use upper case.
        String namespace=event.getNamespace();
        if(namespace!=null)
        	namespace=namespace.toUpperCase();
        EventType eventType=event.getEventType();
        String eventTypeStr=eventType.toString();
        DB db=dbMgr.getDB();
        DBCollection coll=db.getCollection(AUDIT_LOGS+eventTypeStr);
        BasicDBObject dbobj=new BasicDBObject();
        if(namespace!=null)
        	dbobj.put("NAMESPACE", namespace);
		dbobj.put("HOST_IP", hostIp);
    	String customerCode=event.getCustomerCode();
		if(customerCode!=null)
			dbobj.put("CUSTOMER_CODE", customerCode);
		String userName=event.getUserName();
		if(userName!=null)
			dbobj.put("OPERATOR", userName);
		String userId=event.getUserId();
		if(userId!=null)
			dbobj.put("OPERATOR_ID", userId);
        Date operateDate=event.getOperateDate();        
        if(operateDate!=null)
        	dbobj.put("OPERATE_DATE", operateDate);
        Map<String,Object> info=event.getLogInfo();
        Map<String, Object> queryinfo = event.getQueryInfo();
        // Without query info the event is a new entry: its log info is converted recursively by
        // createBasicDBObject and inserted as a fresh document.
        if(queryinfo == null){
			if(info!=null){
				dbobj.put("LOG_INFO", createBasicDBObject(info, event.getEventType()));
				// createBasicDBObject has already emptied the map; this also drops the event's
				// reference to it.
				event.setLogInfo(null);
			}
			coll.insert(new DBObject[]{dbobj});
        }else{
        	// The query map is an exact-match filter, and only the newest match by OPERATE_DATE
        	// (descending sort, limit 1) is touched. If nothing matches, nothing is written and
        	// the event's maps are left set.
        	DBObject query = new BasicDBObject(queryinfo);
    		DBCursor cursor = coll.find(query).sort(new BasicDBObject("OPERATE_DATE", -1)).limit(1);
        	try {
        		if (cursor.hasNext()) {
        			DBObject obj = (DBObject)cursor.next();
					Map<String, Object> log_info = (Map)obj.get("LOG_INFO");//log_info可能是BasicDBObject或HashMap
        			// New entries are merged in place, so keys already stored are overwritten and
        			// the others kept. A document without LOG_INFO is written back unchanged.
        			if (log_info != null) {
        				Iterator<Entry<String, Object>> it = info.entrySet().iterator();
        				while(it.hasNext()){
        					Entry<String, Object> entry = it.next();
        					String key = entry.getKey();
        					Object value = entry.getValue();
        					// Unlike createBasicDBObject, nested maps and BigDecimal values are
        					// not converted here; values of other event types go in as they are.
        					if(eventType.equals(EventType.INTERFACE))
        						handleXmlContent(key, value, log_info);
        					else if(eventType.equals(EventType.PUBSUB))
        						handleStreamContent(key, value, log_info);
        					else
        						log_info.put(key, value);
        				}
        			}
        			event.setLogInfo(null);
    				event.setQueryInfo(null);
    				// Replaces the stored document by _id with obj, which holds the merged entries
    				// because log_info was taken from obj itself.
    				coll.update(new BasicDBObject("_id", obj.get("_id")), obj);
        		}
        	} finally {
        		cursor.close();
        	}
        }
	}
	
	/**
	 * Saves content as a GridFS file in the bucket named by namespace, with the content type
	 * looked up from the extension and a file name built from System.nanoTime() and that
	 * extension, e.g. "123456789.xml". It returns the generated id as a string, for the log
	 * document to reference.
	 */
	public String createLogFile(String namespace, byte[] content, String extname){
        DB db=dbMgr.getDB(); 
        GridFS gridfs = new GridFS(db, namespace);
        GridFSInputFile gfsFile = gridfs.createFile(content);
        gfsFile.setContentType(ContentTypeUtil.getContentType(extname)); 
        gfsFile.setFilename(System.nanoTime()+"."+extname);
        gfsFile.save();
        String fileId=gfsFile.getId().toString();
        return fileId;
	}
	
	/**
	 * Groups one user's VISIT entries by LOG_INFO.NAMESPACE on the server: count starts at 0,
	 * reduce adds 1 per document and finalize returns the group as it is. Namespaces unknown to
	 * MetaManager are skipped. The others become WsService objects carrying the count, sorted by
	 * WsService's natural order.
	 */
	@Override
	public List<WsService> getModuleUseRatio(String userId){
		String MODULE_NAME_KEY="LOG_INFO.NAMESPACE";
		String COUNT_KEY="count";
        DB db=dbMgr.getDB(); 
		DBCollection coll=db.getCollection(AUDIT_LOGS+EventType.VISIT.toString());
		BasicDBObject keyobj= new BasicDBObject();
		keyobj.put(MODULE_NAME_KEY, true);
		BasicDBObject condobj=new BasicDBObject();
		condobj.put("OPERATOR_ID", userId);
		BasicDBObject initialobj=new BasicDBObject();
		initialobj.put(COUNT_KEY, 0);
		String reduce="function Reduce(doc, out) { out.count +=1; }";
		String finalize="function Finalize(out) { return out; }";
		DBObject returnObj=coll.group(keyobj, condobj, initialobj, reduce, finalize);
		keyobj.clear();
		// Each value of the group result is one group row, holding the namespace under the dotted
		// key and its count.
		Set<String> keys=returnObj.keySet();
		Iterator<String> it=keys.iterator();
		List<WsService> services=new ArrayList<WsService>();
		MetaManager metaMgr = MetaManager.getInstance();
		while(it.hasNext()){
			String key=it.next();
			BasicDBObject dbo=(BasicDBObject) returnObj.get(key);
			String namespace=(String) dbo.get(MODULE_NAME_KEY);
			WsService wService = metaMgr.getWsServices(namespace);
			if(wService == null)
				continue;
			// A new WsService is filled in, so the use count is set on a copy and not on the
			// object MetaManager returned.
			WsService wsService=new WsService();
			wsService.setNamespace(namespace);
			wsService.setMenuId(wService.getMenuId());
			wsService.setServiceName(wService.getServiceName());
			wsService.setUrl(wService.getUrl());
			wsService.setUseCount(dbo.getInt(COUNT_KEY));
			services.add(wsService);
		}
		Collections.sort(services);
		return services;
	}
	
    /**
     * Only PUBSUB_MESSAGE is treated specially: the object is Java-serialized and saved in the
     * pubsubfile bucket with extension "class", and only its id is kept under PubSubFileId. Other
     * keys are copied as they are. If serialization or storage throws, the stack trace is printed
     * and neither the message nor an id is stored.
     */
    private void handleStreamContent(String key, Object obj, Map<String, Object> dbobj){
    	if(key.equals("PUBSUB_MESSAGE")){
    		ByteArrayOutputStream bos = null;
    		ObjectOutputStream oos = null;
    		try{
    			bos = new ByteArrayOutputStream();
    			oos = new ObjectOutputStream(new BufferedOutputStream(bos));
    			oos.writeObject(obj);
    			// The ObjectOutputStream writes through a BufferedOutputStream, so without this
    			// flush toByteArray could miss buffered bytes.
    			oos.flush();
    			String fileId = createLogFile("pubsubfile", bos.toByteArray(), "class");
                dbobj.put("PubSubFileId", fileId);
    		}catch(Exception e){
    			e.printStackTrace();
    		}finally{
    			try {
					if(bos != null)bos.close();
					if(oos != null)oos.close();
				} catch (IOException e) {}
    		}
    	}else{
    		dbobj.put(key, obj);
    	}
    }
    
    // keeps external entities and DTDs out of parsed messages
    private static void disableExternalEntities(SAXParserFactory factory){
    	// The features are set in turn; if the parser rejects one, the exception skips the ones
    	// after it.
    	try{
    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	}catch(Exception e){
    		// feature not supported by this parser
    	}
    }
       
    /**
     * Inbound and Outbound values are XML strings. Each is parsed with SAX into plain text by
     * XmlToTxt, the text replaces the raw value under the same key, and the UTF-8 bytes are saved
     * to the interfacefile bucket with the id under InboundFileId or OutboundFileId. A null value
     * adds nothing. Other keys are copied unchanged.
     */
    private void handleXmlContent(String key, Object obj, Map<String, Object> dbobj){
      	if (key.equals("Inbound")) {
    			String inbound = (String) obj;
                if(inbound!=null){
                	InputStream in = null;
                	XmlToTxt xmlToTxt=new XmlToTxt();
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    disableExternalEntities(factory);
            		try{
            			// Only the inbound string loses its leading declaration: the lazy pattern
            			// removes just the first "<?...?>" block, e.g. "<?xml version="1.0"?><a/>"
            			// becomes "<a/>".
            			if(inbound.startsWith("<?"))
            				inbound=inbound.replaceFirst("\\<\\?.*?\\?>", "");
            			// These bytes, already without the declaration, are both parsed and saved
            			// to GridFS.
            			byte[] content=inbound.getBytes("UTF-8");
            			in=new ByteArrayInputStream(content);
                        SAXParser parser = factory.newSAXParser();
                        try{
                        	parser.parse(in, xmlToTxt);
                        }catch(Exception e1){
                        	// parse errors are ignored; the text collected so far is kept
                        }
                        String inboundTxt=xmlToTxt.getText();
                        dbobj.put(key, inboundTxt);
            			String fileId=createLogFile("interfacefile",content,"xml");
                        dbobj.put("InboundFileId", fileId);
                    }catch(Exception e){
                        // If saving the file fails after the text was put, this overwrites that
                        // text with the original XML string.
                        dbobj.put(key, obj);
                        e.printStackTrace();
                     } finally {
                        IOUtils.close(in);
                     }
                 }                        
           } else if (key.equals("Outbound")) {
    			String outbound = (String) obj;
                if(outbound!=null){
                	InputStream in = null;
                	XmlToTxt xmlToTxt=new XmlToTxt();
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    disableExternalEntities(factory);
            		try{
            			// Outbound strings are parsed and stored with any declaration left in
            			// place.
            			byte[] content=outbound.getBytes("UTF-8");
            			in=new ByteArrayInputStream(content);
                        SAXParser parser = factory.newSAXParser();
                        try{
                        	parser.parse(in, xmlToTxt);
                        }catch(Exception e1){
                        	// parse errors are ignored; the text collected so far is kept
                        }
                        String outboundTxt=xmlToTxt.getText();
                        dbobj.put(key, outboundTxt);
                        String fileId=createLogFile("interfacefile",content,"xml");
                        dbobj.put("OutboundFileId", fileId);
                    }catch(Exception e){
                        dbobj.put(key, obj);
                        e.printStackTrace();
                     } finally {
                        IOUtils.close(in);
                     }
                }                 
           } else {
                dbobj.put(key, obj);
           }
    }
    
	/**
	 * Converts a log-info map into a BasicDBObject recursively. Nested maps become nested
	 * documents. A BigDecimal with a positive scale becomes a float and any other becomes an int,
	 * e.g. 12.50 (scale 2) gives 12.5 and 300 (scale 0) gives 300. For interface and pubsub
	 * events, the remaining values go through the XML or stream handlers.
	 */
	private BasicDBObject createBasicDBObject(Map<String,Object> map, EventType eventType){
		BasicDBObject dbobj = new BasicDBObject();
		for(Entry<String,Object> entry: map.entrySet()){
			String key=entry.getKey();
			Object obj=entry.getValue();
			if (obj instanceof Map) {
				dbobj.put(key, createBasicDBObject((Map<String, Object>) obj, eventType));
			}else if(obj instanceof BigDecimal) {
				BigDecimal bd=(BigDecimal) obj;
				if(bd.scale()>0)
					dbobj.put(key, bd.floatValue());
				else
					dbobj.put(key, bd.intValue());
		    }else if(eventType.equals(EventType.INTERFACE)){
		    	handleXmlContent(key, obj, dbobj);
		    }else if(eventType.equals(EventType.PUBSUB)){
		    	handleStreamContent(key, obj, dbobj);
		    }else{
				dbobj.put(key, obj);
			}
		}
		// The source map, and each nested map through the recursion, is emptied, so its entries
		// now exist only in the returned document.
		map.clear();
		return dbobj;
	}
}
