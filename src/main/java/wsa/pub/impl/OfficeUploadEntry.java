/*
 * Accepts the raw request body as an uploaded file, but only for a session that has a registered
 * user. The upload_ctxpath parameter gives the target. It is rejected if any path segment is "..",
 * and otherwise split at its last slash into a relative directory and a file name for the file
 * store. The input stream and the store are released in nested finally blocks, so both are cleaned
 * up even when storing fails.
 */
package wsa.pub.impl;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.StringUtils;

import wsa.annotation.PubEntry;
import wsa.pub.IPubEntry;
import wsa.security.SessionRegistry;
import wsa.security.User;
import wsa.upload.FileStore;
import wsa.upload.FileStoreFactory;

/**
 * 上传文件
 */
@PubEntry(name = "uploadofficefile", chnName = "WORD模板上传")
public class OfficeUploadEntry implements IPubEntry {

	private Log log = LogFactory.getLog(OfficeUploadEntry.class);

	@Override
	public void doEntry(ServletContext scx, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		
		// 只允许在登录状态下使用
		User user = SessionRegistry.getInstance().getUser(req.getSession().getId());
		if (null == user) {
			log.error("上传文件时，用户会话过期。");
			// A session with no registered user gets a bare 404 and no body, and nothing is read
			// from the request stream.
			res.setStatus(404);
			return;
		}
		String ctxpath = req.getParameter("upload_ctxpath");
		if (StringUtils.hasChinese(ctxpath)){
			ctxpath = StringUtils.iso8859ToUtf8(ctxpath);
		}
		// Both '/' and '\' count as separators and each segment is trimmed, so "a/../b", "a\..\b"
		// and "a/ .. /b" are all refused with 400.
		if (hasParentSegment(ctxpath)) {
			log.error("上传文件路径无效：" + ctxpath);
			res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		// For "tpl/docs/a.doc", relaPath is "tpl/docs" and fileName is "a.doc". For "a.doc", the
		// index is -1, so relaPath is "" and fileName is the whole string.
		int index = ctxpath.lastIndexOf('/');
		String relaPath = index < 0 ? "" : ctxpath.substring(0,index);
		String fileName = ctxpath.substring(index+1);
		
		FileStore fs = FileStoreFactory.createFileStore();
		
		InputStream in = req.getInputStream();
		try {
			// A false result becomes a 500 status. An exception propagates after the finally
			// blocks have run.
			if(!fs.storFile(in,relaPath,fileName))
				res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			// 上传结束，关闭输入流
			try {
				// The inner try makes fs.destroy() run even if closing the request stream throws.
				in.close();
			} finally {
				fs.destroy();
			}
		}
		
	}

	private static boolean hasParentSegment(String path) {
		for (String part : path.split("[/\\\\]")) {
			if ("..".equals(part.trim())) {
				return true;
			}
		}
		return false;
	}

}
