/*
 * Serves stored files for download. A request path below the context path plus /export/ is mapped
 * to a folder and file name in a FileStore, and the content type is chosen from the extension. A
 * fixed HTML not-found page is written when the file is missing or either part contains a ..
 * segment. init must run before doFilter, because it computes the prefix length used to cut the
 * request URI.
 */
package wsa.export;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import util.StringUtils;

import wsa.upload.FileStore;
import wsa.upload.FileStoreFactory;
import wsa.util.ContentTypeUtil;

public class ExportFilter implements Filter {	
	private static int ctxLen;	
	private static final String DOC_CTX_PATH = "/docs/";		
	private static final String HAS_CTX_PATH = "hasCtxPath";			
		
	public ExportFilter() {
		super();
	}

	public void destroy() {		
	}
	
	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {	
		HttpServletRequest request = (HttpServletRequest)req;
		String uri = request.getRequestURI();		
		
		// Percent-encoded URIs are decoded before the .. check, so an encoded parent segment is
		// still seen as .. later.
		if(uri.indexOf("%")!=-1)
			uri = URLDecoder.decode(uri,"UTF-8");
		
		// Takes everything after the last dot in the URI, so "a.tar.gz" gives "gz"; no dot
		// defaults to zip.
		int index = uri.lastIndexOf(".");
		String ext = null;
		if(index!=-1)
			ext = uri.substring(index+1);
		else
			ext = "zip";
		
		// With hasCtxPath=1 the folder is taken as given from the URI; otherwise it is placed
		// under /docs/.
		String relaPath = null;
		String hasPath = req.getParameter(HAS_CTX_PATH);
		if("1".equals(hasPath))
			relaPath = "";
		else
			relaPath = DOC_CTX_PATH;
		if(StringUtils.hasChinese(relaPath))
			relaPath = StringUtils.iso8859ToUtf8(relaPath);
				
		res.setContentType(ContentTypeUtil.getContentType(ext));
		
		// For context /app the prefix /app/export/ has length 12, so /app/export/a/b.pdf gives
		// folder /docs/a and file b.pdf.
		String fileName = uri.substring(ctxLen);		
		index = fileName.lastIndexOf("/");
		if(index!=-1){
			relaPath+=fileName.substring(0,index);
			fileName = fileName.substring(index+1);
		}
		
		FileStore fs = FileStoreFactory.createFileStore();
		OutputStream out = null;
		try {
			out = res.getOutputStream();
			// Both parts are checked before the store is asked, so a rejected path never reaches
			// retrieveFile and takes the not-found branch.
			boolean flag = !hasParentSegment(relaPath) && !hasParentSegment(fileName)
					&& fs.retrieveFile(out,relaPath,fileName);
			if(!flag){
				res.setContentType(ContentTypeUtil.getContentType("html"));
				StringBuilder sb = new StringBuilder(30);
				sb.append("<HTML><HEAD><META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\"></HEAD><BODY><P><P><CENTER>您所打开的文件不存在，或者被删除。</CENTER></BODY></HTML>");
				out.write(sb.toString().getBytes("UTF-8"));				
			}
			out.flush();
		} finally {
			try {
				if(out!=null)
					out.close();
			} finally {
				// Runs even when closing the stream throws, so the store is released on every path
				// out of the method.
				fs.destroy();
			}
		}
	}

	/**
	 * Splits on both slash kinds and trims each part, so "a/ ../b" is caught as well as "a/../b".
	 */
	private static boolean hasParentSegment(String path) {
		for (String part : path.split("[/\\\\]")) {
			if ("..".equals(part.trim()))
				return true;
		}
		return false;
	}

	public void init(FilterConfig config) throws ServletException {
		String ctxpath = config.getServletContext().getContextPath();
		ctxpath+="/export/";		
		ExportFilter.ctxLen = ctxpath.length();			
	}
}
