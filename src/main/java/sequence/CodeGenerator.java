/*
 * Builds a code string from a pattern by splitting it on every < and >, copying plain pieces as
 * they are and handing pieces that start with $ to a handler picked by the next character. One
 * shared instance keeps the handlers keyed by type letter. getInstance stores the caller's
 * connection in a thread-local, which genCode puts into the handler context and removes at the
 * end, so getInstance must be called on the same thread before each genCode. Handlers also get the
 * text built so far, so the order of pieces matters.
 */
package sequence;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import sequence.impl.ConstantHandler;
import sequence.impl.DateHandler;
import sequence.impl.SequenceHandler;

import wsa.connector.ConnectorException;

public class CodeGenerator{	
	private static CodeGenerator gen;
	private static final ThreadLocal<Connection> threadConn = new ThreadLocal<Connection>();
	private Map<String,CodeHandler> cacheHandler;
	
	private CodeGenerator(){
		cacheHandler = new HashMap<String,CodeHandler>();
		cacheHandler.put(CodeHandler.CONSTANT_TYPE, new ConstantHandler());
		cacheHandler.put(CodeHandler.DATE_TYPE, new DateHandler());
		cacheHandler.put(CodeHandler.SEQ_TYPE, new SequenceHandler());
	}
	
	public static CodeGenerator getInstance(Connection conn){
		if(gen == null) gen = new CodeGenerator();
		threadConn.set(conn);
		return gen;
	}
	
	public synchronized String genCode(String pattern) throws ConnectorException{
		if(pattern == null || pattern.trim().length()==0) return null;
		StringBuilder buffer = new StringBuilder(20);
		// For example "AB<$Dyyyy><$S...>" yields "AB", "$Dyyyy", "" and "$S..."; the empty piece
		// is skipped below.
		String[] matchers = pattern.split("[<>]");
		if(matchers == null || matchers.length == 0)
			return pattern;
		Map<String,Object> ctx = new WeakHashMap<String,Object>();
		ctx.put(CodeHandler.CTX_CONNECTION, threadConn.get());
		// The live builder is passed, so a later handler reads everything appended before it as
		// its prefix.
		ctx.put(CodeHandler.CODE_STR, buffer);
		for(int i=0;i<matchers.length;i++){
			String matcher = matchers[i];
			if(matcher == null || matcher.trim().length() == 0) continue;
			boolean isVar = matcher.startsWith("$");
			String codeType = null;
			String codecontent = null;
			if(isVar){
				// A variable piece needs $, a type letter and at least one character of content,
				// so "$D" alone is rejected.
				if(matcher.length() < 3) 
					throw new IllegalArgumentException("pattern:"+matcher+" is invalid.");
				codeType = matcher.substring(1,2);
				codecontent = matcher.substring(2);
				CodeHandler ch = cacheHandler.get(codeType);
				if(ch == null) 
					throw new IllegalArgumentException("codeType:"+codeType+" is invalid.");
				ch.setPattern(codecontent);
				String compileStr = null;
				try {
					compileStr = ch.compile(ctx);
				} catch (Exception e) {
					throw new ConnectorException(e);
				}
				buffer.append(compileStr);
			}else{
				buffer.append(matcher);
			}
		}
		ctx.clear();
		// Dropping the connection means a further genCode without a new getInstance passes a null
		// connection.
		threadConn.remove();
		return buffer.toString();
	}
	
	public void addHandler(CodeHandler handler){
		// A handler with an existing type letter replaces the built-in one.
		cacheHandler.put(handler.getCodeType(), handler);
	}
}
