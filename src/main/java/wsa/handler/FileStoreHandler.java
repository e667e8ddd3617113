/*
 * Handles uploaded-file requests carried in a MessageContext. It echoes the names of uploaded
 * files back as hidden inputs in an HTML page, streams a stored file to the client, checks whether
 * a row exists in sys_upload_file, and deletes one file, a module/record directory or a whole
 * directory together with their rows. File contents go through a FileStore that FileStoreFactory
 * creates for each call and that is destroyed in finally. Rows are read and written on the
 * connection ConnectionHolder returns for the connector's name. storeFile and getFile write
 * directly to the HTTP_RESPONSE attribute, while the other methods append 1 or 0 to the response
 * XML buffer.
 */
package wsa.handler;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jdbc.ConnectionHolder;
import jdbc.JdbcUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.StringUtils;

import wsa.connector.ConnectorException;
import wsa.connector.JdbcConnector;
import wsa.context.MessageContext;
import wsa.model.DownloadInMessage;
import wsa.model.InMessage;
import wsa.upload.FileItem;
import wsa.upload.FileStore;
import wsa.upload.FileStoreFactory;
import wsa.util.ContentTypeUtil;
import wsa.xml.XmlBufferWriter;

/**
 * Multiple file uploading and deleting and returning file list to client.
 */
public class FileStoreHandler {

	private static final Log log = LogFactory.getLog(FileStoreHandler.class);

	/**
	 * Takes the uploaded files from the MULTIPART_FILES attribute of the message context and
	 * writes an html page with an invisible element "<INPUT TYPE='hidden' id='fileid' value='filename'>"
	 * per file to the response.
	 */
	public void storeFile(MessageContext msgContext) throws ConnectorException {
		ConnectionHolder.removeObjectHolder();
		// The attribute is removed as soon as it is read, so it is used only once per context. Its
		// value must be a List of FileItem, or the cast below throws.
		Object files = msgContext.getAttribute("MULTIPART_FILES");
		msgContext.removeAttribute("MULTIPART_FILES");
		@SuppressWarnings("unchecked")
		FileItem[] fileitems = ((List<FileItem>) files).toArray(new FileItem[0]);
		StringBuilder buf = new StringBuilder(400);
		buf.append("<HTML><HEAD><TITLE></TITLE>");
		buf.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
		buf.append("</HEAD><BODY>");
		for (int i = 0; i < fileitems.length; i++) {
			FileItem item = fileitems[i];
			String fieldName = item.getFieldName();
			String filename = item.getFileName();
			// For a field "f1" with file "a'b.txt" this emits <INPUT TYPE='hidden' id='f1'
			// value='a&#39;b.txt'>. The values are escaped because they sit inside single-quoted
			// attributes.
			buf.append("<INPUT TYPE='hidden' id='"); 
			buf.append(escapeHtml(fieldName));
			buf.append("' value='");
			buf.append(escapeHtml(filename));
			buf.append("'>");
		}
		buf.append("</BODY></HTML>");
		// This is set before the body is written, which marks the response as handled here and not
		// by the normal XML reply.
		msgContext.setResponseWritten(true);
		HttpServletResponse response = (HttpServletResponse)msgContext.getAttribute("HTTP_RESPONSE");
		response.setContentType("text/html");
		try {
			OutputStream out = response.getOutputStream();
			msgContext.removeAttribute("HTTP_RESPONSE");
			// The bytes are UTF-8 so that they match the charset in the meta tag written above. An
			// IOException is rethrown as a ConnectorException.
			out.write(buf.toString().getBytes("UTF-8"));//response encoding is utf-8
		} catch (IOException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Rejects a relative store path that contains a parent directory segment.
	 */
	private static void checkRelativePath(String path) throws ConnectorException {
		if(path == null) {
			return;
		}
		// The path is split on both forward and back slashes. Each segment is trimmed before it is
		// compared, so "a/ ../b" is rejected while "a..b" and "..x" pass. A null path returns
		// without any check.
		String[] parts = path.split("[/\\\\]");
		for (int i = 0; i < parts.length; i++) {
			if("..".equals(parts[i].trim())) {
				throw new ConnectorException(new IllegalArgumentException("Invalid path: " + path));
			}
		}
	}

	/**
	 * Escapes text placed inside a single quoted html attribute.
	 */
	private static String escapeHtml(String text) {
		if(text == null) {
			return null;
		}
		// The builder starts at the input length, and each of the five special characters grows
		// the output. For example, "<a>" becomes "&lt;a&gt;".
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// The single quote is encoded as &#39;, which is what keeps a value from closing the
			// single-quoted attributes written in storeFile.
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public void getFile(MessageContext msgContext) throws ConnectorException {
		ConnectionHolder.removeObjectHolder();
		msgContext.setResponseWritten(true);
		DownloadInMessage dim = null;
		InMessage inMessage = msgContext.getInMsg();
		// A message of another type makes the cast throw. That failure is reported with the
		// request's Referer header to help find the calling page.
		try {
			dim = (DownloadInMessage) inMessage;
		} catch (Exception e) {
			String refer = ((HttpServletRequest)msgContext.getAttribute("HTTP_REQUEST")).getHeader("Referer");
			throw new ConnectorException("getFile:refer--->" + refer, e);
		}
		String fileName = dim.getFileName();
		// The text after the last dot becomes the type used for the content type, so
		// "docs/2/report.pdf" gives "pdf". A name with no dot yields the whole name.
		String exportType = fileName.substring(fileName.lastIndexOf(".") + 1);
		String fName = null;
		String ctxPath = null;
		// The name is split at the last slash: "docs/2/report.pdf" gives ctxPath "docs/2" and
		// fName "report.pdf". With no slash, ctxPath is empty and the store looks in its root.
		int index = fileName.lastIndexOf("/");
		if(index != -1) {
			fName = fileName.substring(index + 1);
			ctxPath = fileName.substring(0, index);
		}
		else {
			fName = fileName;
			ctxPath = "";
		}
		// The full name is checked before the store is touched, so any ".." segment stops the
		// download with a ConnectorException.
		checkRelativePath(fileName);
		String downloadType = dim.getDownloadType();
		HttpServletResponse res = (HttpServletResponse)msgContext.getAttribute("HTTP_RESPONSE");
		// In attachment mode only Content-Disposition is set, and the browser saves the file. In
		// any other mode a content type is set from the extension, and the file is shown inline.
		if("attachment".equalsIgnoreCase(downloadType)) {
			// Names containing Chinese characters are re-encoded by StringUtils.gbkToIso8859
			// before going into the header. Other names are used as they are.
			if(StringUtils.hasChinese(fName)) {
				res.setHeader("Content-Disposition", "attachment; filename=" + StringUtils.gbkToIso8859(fName));
			}
			else {
				res.setHeader("Content-Disposition", "attachment; filename=" + fName);
			}
		}
		//image/jpeg
		else {
			res.setContentType(ContentTypeUtil.getContentType(exportType));
		}
		msgContext.removeAttribute("HTTP_RESPONSE");
		FileStore fstore = null;
		try {
			fstore = FileStoreFactory.createFileStore();
			OutputStream out = res.getOutputStream();
			fstore.retrieveFile(out, ctxPath, fName);
			out.flush();
			out.close();
		}
		catch (IOException e) {
			log.error(e);
		}
		finally {
			if(fstore != null) {
				fstore.destroy();
			}
		}
	}
	
	public void hasFile(MessageContext msgContext) throws ConnectorException {
		String fileName = (String)msgContext.getAttribute("fileName");
		String relaPath = (String)msgContext.getAttribute("relaPath");
		// Exactly one leading and one trailing slash are stripped, so "/a/b/" is matched as "a/b"
		// against the place column.
		if(relaPath != null) {
			if(relaPath.startsWith("/")) {
				relaPath = relaPath.substring(1);
			}
			if(relaPath.endsWith("/")) {
				relaPath = relaPath.substring(0, relaPath.length() - 1);
			}
		}
		String single = (String)msgContext.getAttribute("single");
		int returnV = 0;
		JdbcConnector connector = msgContext.getConnector();
		String connectorName = connector.getConnectorName();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			Connection conn = ConnectionHolder.getCurrentConnection(connectorName);
			// When single is "1", the file name is ignored and any row for the directory counts as
			// a hit. In every other case, place and filename must both match.
			if("1".equals(single)) {
				pstmt = conn.prepareStatement("select count(*) from sys_upload_file t where t.place = ?");
				pstmt.setString(1, relaPath);
				rs = pstmt.executeQuery();
				int count = 0;
				if(rs.next()) {
					count = rs.getInt(1);
				}
				rs.close();
				pstmt.close();
				if(count > 0) {
					returnV = 1;
				}
			}
			else {
				pstmt = conn.prepareStatement("select count(*) from sys_upload_file t where t.place = ? and t.filename = ?");
				pstmt.setString(1, relaPath);
				pstmt.setString(2, fileName);
				rs = pstmt.executeQuery();
				int count = 0;
				if(rs.next()) {
					count = rs.getInt(1);
				}
				rs.close();
				pstmt.close();
				if(count > 0) {
					returnV = 1;
				}
			}
			
		}
		catch (SQLException e) {
			throw new ConnectorException(e);
		}
		finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}
		
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		// The client receives the bare digit 1 when at least one row matched and 0 otherwise.
		xbw.getXmlBuffer().append(returnV);
	}
	
	public void deleteFile(MessageContext msgContext) throws ConnectorException {
		String fileName = (String)msgContext.getAttribute("fileName");
		String relaPath = (String)msgContext.getAttribute("relaPath");
		String moduleid = (String)msgContext.getAttribute("moduleid");
		String deleteData = (String)msgContext.getAttribute("deleteData");
		// Blank values become null after trimming, so below they count as absent, the same as a
		// missing attribute.
		if(moduleid != null) {
			moduleid = moduleid.trim();
			if(moduleid.length() == 0) {
				moduleid = null;
			}
		}
		String recordpkid = (String)msgContext.getAttribute("recordpkid");
		if(recordpkid != null) {
			recordpkid = recordpkid.trim();
			if(recordpkid.length() == 0) {
				recordpkid = null;
			}
		}
		String pkid = (String)msgContext.getAttribute("pkid");
		if(pkid != null) {
			pkid = pkid.trim();
			if(pkid.length() == 0) {
				pkid = null;
			}
		}
		int returnV = 0;
		FileStore fs = null;
		JdbcConnector connector = msgContext.getConnector();
		String connectorName = connector.getConnectorName();
		checkRelativePath(relaPath);
		checkRelativePath(fileName);
		PreparedStatement pstmt = null;
		try {
			fs = FileStoreFactory.createFileStore();
			// The stored file is removed first, whether or not deleteData asks for the row to go
			// too. If the row delete then fails, the file is already gone.
			fs.deleteFile(relaPath, fileName);
			// The row selectors are tried in a fixed order: pkid alone, then moduleid with
			// recordpkid and fileName, then relaPath with fileName. When none is present, the
			// method reports 1 without touching the table.
			if("1".equals(deleteData)) {
				if(pkid != null) {
					Connection conn = ConnectionHolder.getCurrentConnection(connectorName);
					try {
						pstmt = conn.prepareStatement("delete from sys_upload_file t where t.pkid = ?");
						// pkid must be a decimal number, because a non-numeric value throws
						// NumberFormatException out of this method.
						pstmt.setLong(1, Long.parseLong(pkid));
						pstmt.executeUpdate();
						pstmt.close();
						returnV = 1;
					}
					catch(SQLException e) {}
				}
				else if(moduleid != null && recordpkid != null) {
					Connection conn = ConnectionHolder.getCurrentConnection(connectorName);
					try {
						pstmt = conn.prepareStatement("delete from sys_upload_file t where t.moduleid = ? and t.record_pkid = ? and t.filename = ?");
						pstmt.setString(1, moduleid);
						pstmt.setString(2, recordpkid);
						pstmt.setString(3, fileName);
						pstmt.executeUpdate();
						pstmt.close();
						returnV = 1;
					}
					catch(SQLException e) {}
				}
				else if(fileName != null && relaPath != null) {
					// relaPath is normalised only here, after the store has already used the raw
					// value, so "/a/b/" deletes rows whose place is "a/b".
					if(relaPath.startsWith("/")) {
						relaPath = relaPath.substring(1);
					}
					if(relaPath.endsWith("/")) {
						relaPath = relaPath.substring(0, relaPath.length() - 1);
					}
					Connection conn = ConnectionHolder.getCurrentConnection(connectorName);
					try {
						pstmt = conn.prepareStatement("delete from sys_upload_file t where t.place = ? and t.filename = ?");
						pstmt.setString(1, relaPath);
						pstmt.setString(2, fileName);
						pstmt.executeUpdate();
						pstmt.close();
						returnV = 1;
					}
					catch(SQLException e) {}
				}
				else {
					returnV = 1;
				}
			}
		}
		catch (IOException e) {
			throw new ConnectorException(e);
		}
		finally {
			JdbcUtils.closeStatement(pstmt);
			if(fs != null) {
				fs.destroy();
			}
		}
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		xbw.getXmlBuffer().append(returnV);
	}
	
	public void deleteFiles(MessageContext msgContext) throws ConnectorException {
		String moduleid = (String)msgContext.getAttribute("moduleid");
		String recordpkid = (String)msgContext.getAttribute("recordpkid");
		int returnV = 0;
		FileStore fs = null;
		JdbcConnector connector = msgContext.getConnector();
		String connectorName = connector.getConnectorName();
		checkRelativePath(moduleid);
		checkRelativePath(recordpkid);
		PreparedStatement pstmt = null;
		try {
			fs = FileStoreFactory.createFileStore();
			// The directory is moduleid/recordpkid/, so moduleid "m1" and recordpkid "42" remove
			// "m1/42/" before the rows with that module and record are deleted.
			fs.deleteDirctory(moduleid + "/" + recordpkid + "/");
			Connection conn = ConnectionHolder.getCurrentConnection(connectorName);
			pstmt = conn.prepareStatement("delete from sys_upload_file t where t.moduleid = ? and t.record_pkid = ?");
			pstmt.setString(1, moduleid);
			pstmt.setString(2, recordpkid);
			pstmt.executeUpdate();
			pstmt.close();
			returnV = 1;
		}
		catch(SQLException e) {
			throw new ConnectorException(e);
		}
		catch (IOException e) {
			throw new ConnectorException(e);
		}
		finally {
			JdbcUtils.closeStatement(pstmt);
			if(fs != null) {
				fs.destroy();
			}
		}
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		xbw.getXmlBuffer().append(returnV);
	}
	
	public void deleteDir(MessageContext msgContext) throws ConnectorException {
		String relaPath = (String)msgContext.getAttribute("relaPath");
		int returnV = 0;
		FileStore fs = null;
		JdbcConnector connector = msgContext.getConnector();
		String connectorName = connector.getConnectorName();
		checkRelativePath(relaPath);
		PreparedStatement pstmt = null;
		try {
			fs = FileStoreFactory.createFileStore();
			// relaPath is given to the store unchanged and also used unchanged as the place value.
			// Unlike in hasFile and deleteFile, surrounding slashes are not stripped here.
			fs.deleteDirctory(relaPath);
			Connection conn = ConnectionHolder.getCurrentConnection(connectorName);
			pstmt = conn.prepareStatement("delete from sys_upload_file t where t.place = ?");
			pstmt.setString(1, relaPath);
			pstmt.executeUpdate();
			pstmt.close();
			returnV = 1;
		}
		catch(SQLException e) {
			throw new ConnectorException(e);
		}
		catch (IOException e) {
			throw new ConnectorException(e);
		}
		finally {
			JdbcUtils.closeStatement(pstmt);
			if(fs != null) {
				fs.destroy();
			}
		}
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		xbw.getXmlBuffer().append(returnV);
	}

}
