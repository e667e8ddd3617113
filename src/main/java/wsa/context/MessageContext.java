/*
 * Holds the per-request state of one message exchange: a string-keyed attribute map, the ordered
 * Phaser chain with a cursor into it, the database connector, the incoming message or message
 * pack, the session id and an XML response buffer. The buffer is created on first use by
 * getResponseEnv or addXml. The responseXml flag decides at that moment whether a SOAP 1.2
 * Envelope and Body are opened in it. clear releases everything at the end of the exchange.
 */
package wsa.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wsa.connector.JdbcConnector;
import wsa.model.InMessage;
import wsa.model.InMessagePack;
import wsa.model.ScopeInfo;
import wsa.phase.Phaser;
import wsa.security.SessionRegistry;
import wsa.security.User;
import wsa.xml.XmlBufferWriter;

public class MessageContext {
    public static final String REMOTE_ADDR="REMOTE_ADDR";
    public static final String TRANSPORT_SUCCEED = "TRANSPORT_SUCCEED";
    public static final String CONTEXT_PATH = "CONTEXT_PATH";
    public static final String INPUT_STREAM = "INPUT_STREAM";
    public static final String SERVLET_CONTEXT = "SERVLET_CONTEXT";
    public static final String HTTP_REQUEST = "HTTP_REQUEST";
    public static final String HTTP_RESPONSE = "HTTP_RESPONSE";
    public static final String MULTIPART_FILES = "MULTIPART_FILES";
    public static final String MULTIPART_SOAP = "multipart_soap";

    public static final String EXCEPTION_INF = "EXCEPTION_INF";

    public static final String CURRENT_USER_ID = "currentUserId";        

    public static final String OUT_ROWSET_PARAM = "rowset_out_param";
    public static final String OUT_SUMMARY_PARAM = "summary_out_param";


    /**
     * Holds arbitrary per-request values; clear sets it to null, so the attribute methods can only
     * be used before that call.
     */
    private Map<String, Object> attribtes = new HashMap<String, Object>();
    /**
     * Cursor into executionChain; it is -1 after setExecutionChain, before any entry has been
     * selected.
     */
    private int currentHandlerIndex;
    private boolean responseWritten;
    private List<Phaser> executionChain = new ArrayList<Phaser>();
    private XmlBufferWriter responseEnv;
    private JdbcConnector connector;    
    private InMessagePack inMsgPack;
    private InMessage inMsg;
    private String sessionId;
    private boolean responseXml = true;
    /**
     * Stays null until the first addDataScope, so getDataScopes returns null rather than an empty
     * list when no scope was added.
     */
    private List<ScopeInfo> dataScopes;

    public List<ScopeInfo> getDataScopes() {
        return dataScopes;
    }

    public void addDataScope(ScopeInfo scopeInfo) {
        if(dataScopes==null)
            dataScopes = new ArrayList<ScopeInfo>();
        dataScopes.add(scopeInfo);
    }

    public boolean isResponseWritten() {
        return responseWritten;
    }

    public void setResponseWritten(boolean b) {
        responseWritten = b;
    }

    public Object getAttribute(String key){
        return attribtes.get(key);
    }

    public void setAttribute(String key,Object obj){
        attribtes.put(key,obj);
    }

    public void removeAttribute(String key){
    	attribtes.remove(key);    	
    }

    public int getCurrentHandlerIndex() {
        return currentHandlerIndex;
    }
    
    public void setCurrentHandlerIndex(int currentHandlerIndex) {
        this.currentHandlerIndex = currentHandlerIndex;
    }
    
    /**
     * Moves the cursor one past the final valid index, for example to 3 for a three-element chain,
     * so no entry remains at or after it.
     */
    public void setLastHandlerIndex(){
    	currentHandlerIndex = executionChain.size();
    }
    
    public List<Phaser> getExecutionChain() {
        return executionChain;
    }
    /**
     * Replacing the chain also resets the cursor to -1, so a new chain starts before its first
     * entry.
     */
    public void setExecutionChain(List<Phaser> executionChain) {
        this.executionChain = executionChain;
        currentHandlerIndex = -1;        
    }
  

    public JdbcConnector getConnector() {
		return connector;
	}
	public void setConnector(JdbcConnector connector) {
		this.connector = connector;
	}
	
	/**
	 * Builds the buffer on the first call; responseXml must already be set by then, because it is
	 * read only while the buffer is being built.
	 */
	public XmlBufferWriter getResponseEnv() {
		if(responseEnv ==null){
			buildSoapEnv();
		}
		return responseEnv;
	}
		
  	private void buildSoapEnv(){		
		responseEnv = new XmlBufferWriter();
		// Envelope and Body are opened but not closed here, so fragments appended later land
		// inside Body; when responseXml is false the buffer starts empty.
		if(responseXml){
			responseEnv.writeStartDocument();
			responseEnv.writeStartElement("Envelope");
			responseEnv.writeAttribute("xmlns", "http://www.w3.org/2003/05/soap-envelope");
			responseEnv.writeStartElement("Body");
		}
  	}
  	
  	/**
  	 * Appends a raw fragment, creating the buffer first under the same rule as getResponseEnv.
  	 */
  	public void addXml(String xml){
  		if(responseEnv==null)
  			buildSoapEnv();
  		responseEnv.appendXmlFragment(xml);
  	}
  	
	/**
	 * After its own clear, the pack's message list is also set to null, and responseXml returns to
	 * its default of true; the attribute map and chain become null, so attribute methods cannot be
	 * used after this call.
	 */
	public void clear() {
		attribtes.clear();
		attribtes = null;
		executionChain.clear();
		executionChain = null;
		if(dataScopes!=null){
			dataScopes.clear();
			dataScopes = null;
		}
		responseEnv = null;
		connector = null;
		if(inMsgPack!=null){
			inMsgPack.clear();
			inMsgPack.setInmsgs(null);
			inMsgPack = null;
		}
		if(inMsg!=null)
			inMsg.clear();
		inMsg = null;
		responseXml = true;
	}

	public InMessage getInMsg() {
		return inMsg;
	}

	public void setInMsg(InMessage inMsg) {
		this.inMsg = inMsg;
	}
	public InMessagePack getInMsgPack() {
		return inMsgPack;
	}

	public void setInMsgPack(InMessagePack inMsgPack) {
		this.inMsgPack = inMsgPack;
	}

	public boolean isResponseXml() {
		return responseXml;
	}

	public void setResponseXml(boolean responseXml) {
		this.responseXml = responseXml;
	}
	
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
    /**
     * Looks the user up in the SessionRegistry by the current sessionId on every call; nothing is
     * kept on the context.
     */
    public User getUser() {
    	SessionRegistry registry = SessionRegistry.getInstance();
    	return registry.getUser(sessionId);
    }
	

}
