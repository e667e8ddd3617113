/*
 * Offers file operations under the web application's root directory, found from the ServletContext
 * placed in the message context under SERVLET_CONTEXT; browseFiles and uploadFile remove that
 * attribute after reading it. browseFiles lists one directory as XML rows, and uploadFile moves
 * uploaded temporary files into a chosen subdirectory. uploadWordJar moves uploaded files from a
 * configured repository into the lib folder of a configured home. isUnder compares canonical paths
 * to keep browsed and written locations inside the root.
 */
package wsa.handler;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;

import jdbc.ConnectionHolder;
import jdbc.SqlTypeValue;

import message.Messages;

import util.FileUtils;
import util.LabelValue;
import util.StringUtils;

import wsa.connector.ConnectorException;
import wsa.context.MessageContext;
import wsa.model.ParamInMessage;
import wsa.model.SelectInMessage;
import wsa.model.WhereClause;
import wsa.upload.FileItem;
import wsa.xml.XmlBufferWriter;

/**
 *
 * 文件目录系统服务
 * 
 *
 */
public class DirectoryHandler{
	
	/**
	 * list files 
	 * @param msgContext
	 * @throws ConnectorException 
	 */
	public void browseFiles(MessageContext msgContext) throws ConnectorException{
		ServletContext scx=(ServletContext)msgContext.getAttribute("SERVLET_CONTEXT");
		String path = scx.getRealPath("/");
		// Length of the root path, later cut from each listed file's path to leave a path relative
		// to the root.
		final int pathLen=path.length();
		msgContext.removeAttribute("SERVLET_CONTEXT");
		
		SelectInMessage nim=(SelectInMessage)msgContext.getInMsg();
		List<WhereClause> list=nim.getQuerys();
		String path_id=null;
		// The directory to list is the first value of the first where clause; with no clause, or a
		// blank value, the root itself is listed.
		if (list!=null && list.size()>0){
			WhereClause wc=list.get(0);
			List<SqlTypeValue> values=wc.getValues();
			SqlTypeValue stv=values.get(0);
			path_id=(String)stv.getValue();
		}
		XmlBufferWriter xbw=msgContext.getResponseEnv();
		
    	String operationResponse=nim.getOperation()+"Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", nim.getNamespace());
	
		xbw.writeStartElement("rows");
				
		File file =new File(path);
		if (path_id==null || path_id.trim().length()==0){}
		else{
			// A leading slash is dropped so the path resolves under the root rather than as an
			// absolute path.
			if (path_id.startsWith("/")) path_id=path_id.substring(1);
			file=new File(file,path_id);
			// The canonical comparison rejects a request that resolves outside the root, such as
			// "../x".
			if (!isUnder(new File(path), file)){
				throw new ConnectorException("不允许访问该目录。");
			}
		}

		// listFiles gives null when the target is not a readable directory, and then rows stays
		// empty.
		File[] fs=file.listFiles();
		
		if (fs!=null){
			for (int i=0;i<fs.length;i++){
				File f=fs[i];
					long modifiedTime=f.lastModified();

					String name=f.getName();
					
					// Names starting with a dot and any WEB-INF entry are left out of the listing.
					if (name.startsWith(".") || name.equalsIgnoreCase("WEB-INF")){//内部文件不显示
						continue;
					}
					
					xbw.writeStartElement("row");
					xbw.writeStartElement("name");
					xbw.writeCharacters(name);
					xbw.writeEndElement();
					xbw.writeStartElement("is_dir");
					
					String fpath=f.getPath();
					// With root "/app/" and file "/app/img/a.png", this gives "img/a.png";
					// backslashes from Windows paths then become slashes.
					fpath=fpath.substring(pathLen);
					fpath=fpath.replace('\\', '/');
					
					if (f.isDirectory()){
						// A directory's path_id is its own relative path, which a client can send
						// back as the where value to browse into it.
						xbw.writeCharacters(1);
						xbw.writeEndElement();
						
						xbw.writeStartElement("path_id");
						xbw.writeCharacters(fpath);
						xbw.writeEndElement();
					}else{
						xbw.writeCharacters(0);
						xbw.writeEndElement();
						
						xbw.writeStartElement("path_id");
						// A file's path_id is its parent folder, so "img/a.png" gives "img". A
						// file directly under the root has no slash and gets an empty element.
						int offset=fpath.lastIndexOf("/");
						if (offset!=-1)
							xbw.writeCharacters(fpath.substring(0,offset));
						xbw.writeEndElement();
					}
					
					xbw.writeStartElement("size");
					if (!f.isDirectory()){
						String size=StringUtils.formatBitSize(f.length());
						// A trailing ".00" is dropped from the formatted size.
						if (size.endsWith(".00"))
							size=size.substring(0,size.length()-3);
						xbw.writeCharacters(size);
					}
					xbw.writeEndElement();

					xbw.writeStartElement("modified_time");
					String time= new java.sql.Timestamp(modifiedTime).toString();
					int ind=time.lastIndexOf('.');
					// Timestamp.toString ends in a fraction of a second after the last dot, and
					// this cut removes it.
					if (ind!=-1) time=time.substring(0,ind);
					xbw.writeCharacters(time);
					xbw.writeEndElement();
					
					xbw.writeEndElement();//end row
			}
		}
		
		xbw.writeEndElement();//end rows
		
		xbw.writeEndElement();//end operation response	
	}
	
	/**
	 * upload file
	 * @param msgContext
	 * @throws ConnectorException 
	 */
	public void uploadFile(MessageContext msgContext) throws ConnectorException{
		ServletContext scx=(ServletContext)msgContext.getAttribute("SERVLET_CONTEXT");
		String path = scx.getRealPath("/");
		
		msgContext.removeAttribute("SERVLET_CONTEXT");
		
		ParamInMessage pim=(ParamInMessage)msgContext.getInMsg();
		List<LabelValue> list=pim.getVls();
		String ctxPath=list.get(0).getValue();
		if (ctxPath==null) ctxPath="";
		// A null target becomes empty, and a separator is added unless it already ends with "/",
		// so "docs" becomes "docs" plus File.separator before the upload name is appended.
		if (ctxPath!=null && !ctxPath.endsWith("/")){
			ctxPath+=File.separator;
		}
		// A target containing WEB-INF, in any letter case, is refused before any file is touched.
		if (ctxPath.toUpperCase().indexOf("WEB-INF")!=-1){
			throw new ConnectorException("WEB-INF目录下的文件不允许改变。");
		}
		Object files=msgContext.getAttribute("MULTIPART_FILES");
		@SuppressWarnings("unchecked")
		List<FileItem> fileitems=(List<FileItem>)files;
		
		Iterator<FileItem> it=fileitems.iterator();
		while(it.hasNext()){
			FileItem item= it.next();
			if (item.isFormField())
				continue;
			
			String name=item.getName();
			item.getFileName();
			String srcPath=item.getPath();
			// The destination is root plus target plus upload name. If one lands outside the root
			// the loop stops, but files moved earlier in the loop stay moved.
			String destPath=new File(path, ctxPath+name).getPath();
			if (!isUnder(new File(path), new File(destPath))){
				throw new ConnectorException("不允许写入该目录。");
			}
			try{
				FileUtils.move(srcPath, destPath);
				new File(srcPath).delete();
			}catch(Exception e){
				e.printStackTrace();
				throw new ConnectorException("文件上传失败："+e.getMessage());
			}
		}
	}
	
	
	/**
	 * upload wordserver jar
	 * @param msgContext
	 * @throws ConnectorException 
	 */
	public void uploadWordJar(MessageContext msgContext) throws ConnectorException{
		ConnectionHolder.removeObjectHolder();
		
		Object files=msgContext.getAttribute("MULTIPART_FILES");
		
		Messages msgs=Messages.getInstance();	
		String resp_dir=msgs.getProperty("file.dir");
		String resp_ctx=msgs.getProperty("upload.repository");
		// Source directory is file.dir joined with upload.repository, so "/data" and "up" give
		// "/data" + File.separator + "up".
		String resp_dir2=(resp_dir.endsWith("/")?resp_dir: resp_dir+File.separator)+resp_ctx;
		
		String wordserverhome = msgs.getProperty("wordserver.home");
		@SuppressWarnings("unchecked")
		List<FileItem> fileitems=(List<FileItem>)files;
		Iterator<FileItem> it=fileitems.iterator();
		while(it.hasNext()){
			FileItem item= it.next();
			if (item.isFormField())
				continue;
			String fileName = item.getFileName();
			try{
				// Each non-form upload is found by file name in that repository and moved under
				// the same name into the lib folder of wordserver.home. The first failure stops
				// the loop and is rethrown as a ConnectorException.
				FileUtils.move((resp_dir2.endsWith("/") ? resp_dir2 : resp_dir2 +"/") + fileName, wordserverhome+File.separator+"lib"+File.separator+fileName);
			}catch(Exception e){
				e.printStackTrace();
				throw new ConnectorException("文件上传失败："+e.getMessage());
			}
		}
	}
	
	/**
	 * True when f equals root or lies beneath it once both are canonical. A separator is added
	 * before the prefix test so root "/app" does not accept "/app2". An IOException counts as
	 * outside.
	 */
	private static boolean isUnder(File root, File f){
		try{
			String r=root.getCanonicalPath();
			String p=f.getCanonicalPath();
			return p.equals(r) || p.startsWith(r.endsWith(File.separator)?r:r+File.separator);
		}catch(IOException e){
			return false;
		}
	}
	
}
