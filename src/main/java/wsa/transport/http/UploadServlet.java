/*
 * Handles a multipart upload from a session user and answers with a small HTML page whose hidden
 * inputs carry the stored file path and size, or an error message. Parts are parsed by a shared
 * Upload instance. A multipart_soap field longer than ten characters is dispatched as a SOAP
 * envelope through ServiceLocatorPhaser; otherwise form fields become MessageContext attributes
 * and, when soapnamespace is set, ParamServiceLocatorPhaser runs the named operation. The last
 * file part is then copied into a FileStore and its temporary file deleted.
 */
package wsa.transport.http;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamReader;

import util.RequestUtil;
import util.SingletonRegistry;
import util.StringUtils;
import util.stax.StaxUtils;

import wsa.WSAFault;
import wsa.context.MessageContext;
import wsa.model.InMessage;
import wsa.model.InMessagePack;
import wsa.phase.InMessageHelper;
import wsa.phase.ParamServiceLocatorPhaser;
import wsa.phase.Phaser;
import wsa.phase.ServiceLocatorPhaser;
import wsa.security.SessionRegistry;
import wsa.upload.FileItem;
import wsa.upload.FileStore;
import wsa.upload.FileStoreFactory;
import wsa.upload.Upload;

public class UploadServlet extends HttpServlet {
	protected void doPost(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
		SessionRegistry sessionreg = SessionRegistry.getInstance();
		String sessionId = req.getSession().getId();
		// Requires a user registered for this session id.
		String userId = sessionreg.getUser(sessionId).getUserId();
		SingletonRegistry registry = SingletonRegistry.getInstance();
		
		MessageContext msgCtx = new MessageContext();
	    msgCtx.setSessionId(sessionId);
	    msgCtx.setAttribute("Content-Type", req.getContentType());
	    String ctxPath = req.getContextPath();
	    msgCtx.setAttribute("currentUserId", userId);
	    msgCtx.setAttribute("CONTEXT_PATH", ctxPath);
	    msgCtx.setAttribute("REMOTE_ADDR", RequestUtil.getRemoteIpAddr(req));
	    ServletContext scx = getServletContext();
	    msgCtx.setAttribute("SERVLET_CONTEXT",scx);
	    msgCtx.setAttribute("HTTP_RESPONSE", response);
	    
		String uploadName = Upload.class.getName();
		Object obj = null;
		Upload up = null;

		// The parser is created on first use and shared through SingletonRegistry, set so part
		// headers are read as UTF-8.
		obj=registry.getSingleton(uploadName);
		if(obj == null){
			 up = new Upload() ;
			 up.setHeaderEncoding("UTF-8");
			 registry.addSingleton(uploadName, up);
		}else{
			up = (Upload)obj;
		}
		
		StringBuilder buf=new StringBuilder(400);
		buf.append("<HTML><HEAD><TITLE></TITLE><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></HEAD><BODY>");
		//读取item
		List<FileItem> items = up.parseRequest(req);
		String soapstr=null;	
		Iterator<FileItem> it=items.iterator();
		FileItem fileItem=null;
		// When several file parts arrive, fileItem ends as the last one; the soap field is read
		// whatever its part type.
		while(it.hasNext()){
			FileItem item=it.next();
			String fieldName=item.getFieldName();
			if("multipart_soap".equalsIgnoreCase(fieldName)){
				soapstr=item.getValue();
			}
			if(!item.isFormField()){
				fileItem=item;
			}
		}
		msgCtx.setAttribute("MULTIPART_FILES", items);
		FileStore fs=null;
		File uploadFile=null;
		try{
			// Ten characters or fewer counts as no envelope, and the form-field path is taken
			// instead.
			if(soapstr!=null&&soapstr.length()>10){
				ByteArrayInputStream bis=new ByteArrayInputStream(soapstr.getBytes("UTF-8"));
				XMLStreamReader xr=StaxUtils.createXMLStreamReader(bis,"UTF-8");
				InMessagePack msgPack=InMessageHelper.getInMsgPack(xr);
				msgCtx.setInMsgPack(msgPack);
				//Service Locator					
				Phaser phaser=null;
				obj=registry.getSingleton("ServiceLocatorPhaser");
				if(obj==null){
					phaser=new ServiceLocatorPhaser();					
					registry.addSingleton("ServiceLocatorPhaser", phaser);
				}else{
					phaser=(Phaser)obj;
				}
				phaser.invoke(msgCtx);
				// The context is cleared once the phaser returns.
				msgCtx.clear();
				bis.close();
			}else{
				String namespace=null;	
				String operation=null;	
				//属性设置到MessagContext中，同名字段不替换上面设置的固定属性
				List<String> fixedKeys=Arrays.asList("Content-Type","currentUserId","CONTEXT_PATH","REMOTE_ADDR","SERVLET_CONTEXT","HTTP_RESPONSE","MULTIPART_FILES");
				it=items.iterator();
				while(it.hasNext()){
					FileItem item=it.next();
					String fieldName=item.getFieldName();
					if(fixedKeys.contains(fieldName))
						continue;
					String fvalue=item.getValue();
					String fileName=item.getFileName();
					if(fvalue!=null)
						fvalue=fvalue.trim();
					if("soapnamespace".equalsIgnoreCase(fieldName)){
						namespace=fvalue;
						continue;
					}else if("soapoperation".equalsIgnoreCase(fieldName)){
						operation=fvalue;
						continue;
					}else if(fileName!=null&&fileName.trim().length()>0){
						//暂设置文件名
						msgCtx.setAttribute(fieldName, item.getFileName());
					}else{
						//表单信息
						Object existValue=msgCtx.getAttribute(fieldName);
						// Repeated form fields accumulate: a first value "a" is stored as a
						// String, a second "b" turns it into the list [a, b], and a third is
						// appended to that list.
						if(existValue!=null){
							if(existValue instanceof List){
								@SuppressWarnings("unchecked")
								List<String> list=(List<String>)existValue;
								list.add(fvalue);
							}else if(existValue instanceof String){
								List<String> list=new ArrayList<String>();
								list.add((String)existValue);
								list.add(fvalue);
								msgCtx.setAttribute(fieldName, list);
							}
						}else{
							msgCtx.setAttribute(fieldName, fvalue);
						}
					}
				}
				// Without a non-blank soapnamespace no service is called in this branch; operation
				// may still be null when it is.
				if(namespace!=null&&namespace.trim().length()>0){
					InMessage nim=new InMessage(0);
					nim.setNamespace(namespace);
					nim.setOperation(operation);
					msgCtx.setInMsg(nim);
					//Service Locator
					Phaser phaser=null;
					obj=registry.getSingleton("ParamServiceLocatorPhaser");
					if(obj==null){
						phaser=new ParamServiceLocatorPhaser();					
						registry.addSingleton("ParamServiceLocatorPhaser", phaser);
					}else{
						phaser=(Phaser)obj;
					}
					phaser.invoke(msgCtx);
					msgCtx.clear();
				}
			}
			//获取上传后文件名与表单属性，以隐藏域返回
			it=items.iterator();
			String itemFieldName=null;
			String itemFileName=null;
			String itemCtxPath=null;
			long itemFileSize=0;
			// Only file parts count and the last one wins; its stored name replaces the client
			// file name when set, e.g. ctxPath docs and stored name 20a.pdf give the hidden value
			// docs/20a.pdf.
			while(it.hasNext()){
				FileItem item=it.next();
				if(item.isFormField())
					continue;
				itemFieldName=item.getFieldName();
				itemFileName=item.getFileName();
				itemCtxPath=item.getCtxPath();
				String storefileName=item.getStoreFileName();
				itemFileSize=item.getSize();
				if(itemFileName!=null&&!StringUtils.isEmpty(storefileName)){
					itemFileName=storefileName;
				}
			}
			String uploadCtxPath=null;
			// The copy runs only when the file part has a context path; the stored name falls back
			// to the client file name, and a false result from storFile becomes the upload error.
			if(fileItem!=null&&!StringUtils.isEmpty(uploadCtxPath=fileItem.getCtxPath())){
				uploadFile=new File(fileItem.getPath());
				String storefileName=fileItem.getStoreFileName();
				String fileName=fileItem.getFileName();
				if(StringUtils.isEmpty(storefileName))
					storefileName=fileName;
	  			fs=FileStoreFactory.createFileStore();
	  			if(!fs.storFile(new FileInputStream(uploadFile), fileItem.getCtxPath(), storefileName, true))
	  				throw new IOException("上传失败。");
			}				
			buf.append("<INPUT TYPE='hidden' id='");
			buf.append(escapeHtml(itemFieldName));
			buf.append("' value='");
			buf.append(escapeHtml(itemCtxPath+"/"+itemFileName));
			buf.append("'>");
			buf.append("<INPUT TYPE='hidden' id='upload_file_size' value='");
			buf.append(itemFileSize);
			buf.append("'>");
		}catch(Exception e){
			// A WSAFault contributes its reason, other exceptions their message; an empty result
			// falls back to a fixed failure text placed in the upload_error_msg field.
			String msg=null;
			if(e instanceof WSAFault){
				WSAFault fault=(WSAFault)e;
				msg=fault.getReason();
			}else{
				msg=e.getMessage();
			}
			if(msg==null||msg.length()==0){
				msg="上传失败。";
			}
			buf.append("<INPUT TYPE='hidden' id='upload_error_msg'");
			buf.append("value='");
			buf.append(escapeHtml(msg));
			buf.append("'>");
		}finally{
			// Runs on success and failure, so the store is released and the temporary upload file
			// removed either way.
			if(fs!=null)
				fs.destroy();
			if(uploadFile!=null)
				uploadFile.delete();
		}
		buf.append("</BODY></HTML>");
		OutputStream out = response.getOutputStream();
		out.write(buf.toString().getBytes("UTF-8"));
		out.flush();
		out.close();
	}

	//转义HTML属性值中的特殊字符，null原样返回
	private static String escapeHtml(String s){
		if(s==null)
			return null;
		// & is replaced first so the entities added after it are not escaped again, e.g. a<b
		// becomes a&lt;b, not a&amp;lt;b.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&#39;").replace("\"", "&quot;");
	}
}
