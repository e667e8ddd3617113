/*
 * Turns one multipart request into FileItem objects. commons-fileupload parses the parts with a
 * temp directory, each chosen file is copied into the repository under its client base name, and
 * the parser's temp data is then deleted. The ctxPath and storeFileName found in form fields, or
 * else in request parameters, are finally set on every item. The only instance state is the header
 * encoding.
 */
package wsa.upload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import message.Messages;
import wsa.util.Constants;

/**
 * 解析 multipart/form-data 上传请求（commons-fileupload）。
 * <p>
 * 上传的文件以客户端文件名写入上传仓库 &lt;file.dir&gt;/&lt;upload.repository&gt;（磁盘存储的根目录；
 * DirectoryHandler.uploadWordJar 从这里取文件），由调用者移走或删除；解析时的临时文件在
 * java.io.tmpdir/&lt;应用上下文名&gt;（应用关闭时由 StartupListener 清除）。
 * 文件在存储中的目录和文件名取自表单域或请求参数 upload_ctxpath、upload_storefilename。
 * <p>
 * 实例可被多个线程共用。
 */
public class Upload {
	private static final Log log = LogFactory.getLog(Upload.class);

	/** 上传后在文件存储中的目录 */
	public static final String CTX_PATH_PARAM = "upload_ctxpath";
	/** 上传后在文件存储中的文件名 */
	public static final String STORE_FILE_NAME_PARAM = "upload_storefilename";

	private String headerEncoding;

	public String getHeaderEncoding() {
		return headerEncoding;
	}

	/**
	 * 设置解析各部分头（文件名）及表单域值所用的字符集。
	 */
	public void setHeaderEncoding(String headerEncoding) {
		this.headerEncoding = headerEncoding;
	}

	/**
	 * 解析上传请求；未选择文件的文件域被忽略。
	 * 
	 * @param req 上传请求
	 * @return 表单域及文件，按请求中的顺序
	 * @throws IOException 请求不是 multipart 请求、读取请求或写文件失败时抛出
	 */
	public List<FileItem> parseRequest(HttpServletRequest req) throws IOException {
		File tmpDir = getTempDir(req);
		DiskFileItemFactory factory = new DiskFileItemFactory(DiskFileItemFactory.DEFAULT_SIZE_THRESHOLD, tmpDir);
		ServletFileUpload upload = new ServletFileUpload(factory);
		// An explicit headerEncoding wins over the request's encoding; when both are null the
		// library default applies and form values are read with getString() without a charset.
		String encoding = headerEncoding != null ? headerEncoding : req.getCharacterEncoding();
		if (encoding != null)
			upload.setHeaderEncoding(encoding);

		List<org.apache.commons.fileupload.FileItem> parts;
		try {
			parts = upload.parseRequest(req);
		} catch (FileUploadException e) {
			// Parse failures, including a request that is not multipart, surface as IOException
			// with the original message and cause.
			throw new IOException(e.getMessage(), e);
		}

		// Without file.dir the repository is tmpDir itself, so saved files sit beside the parser's
		// temp files.
		File repository = getRepository(tmpDir);
		List<FileItem> items = new ArrayList<FileItem>(parts.size());
		String ctxPath = null;
		String storeFileName = null;
		try {
			for (org.apache.commons.fileupload.FileItem part : parts) {
				FileItem item = new FileItem();
				item.setFieldName(part.getFieldName());
				if (part.isFormField()) {
					String value = encoding != null ? part.getString(encoding) : part.getString();
					item.setFormField(true);
					item.setValue(value);
					item.setSize(part.getSize());
					// The last form field with either name wins, since each match overwrites the
					// earlier value.
					if (CTX_PATH_PARAM.equals(part.getFieldName()))
						ctxPath = value;
					else if (STORE_FILE_NAME_PARAM.equals(part.getFieldName()))
						storeFileName = value;
				} else {
					String fileName = baseName(part.getName());
					// A part whose name is null, or empty after baseName (e.g. 'C:\dir\' gives
					// ''), adds no item.
					if (fileName == null || fileName.length() == 0)
						continue;
					File file = new File(repository, fileName);
					InputStream in = part.getInputStream();
					try {
						// REPLACE_EXISTING lets a later file with the same base name, from this
						// request or another, replace the earlier copy.
						Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					} finally {
						in.close();
					}
					item.setFormField(false);
					item.setFileName(fileName);
					item.setName(fileName);
					item.setPath(file.getAbsolutePath());
					item.setSize(file.length());
				}
				items.add(item);
			}
		} finally {
			// Runs even when a copy fails, removing the parser's temp data; copies already written
			// to the repository stay.
			for (org.apache.commons.fileupload.FileItem part : parts) {
				part.delete();
			}
		}

		// Request parameters are read only when no matching form field appeared.
		if (ctxPath == null)
			ctxPath = req.getParameter(CTX_PATH_PARAM);
		if (storeFileName == null)
			storeFileName = req.getParameter(STORE_FILE_NAME_PARAM);
		for (FileItem item : items) {
			item.setCtxPath(ctxPath);
			item.setStoreFileName(storeFileName);
		}
		if (log.isDebugEnabled())
			log.debug("Parsed " + items.size() + " upload items into " + repository);
		return items;
	}

	/**
	 * &lt;file.dir&gt;/&lt;upload.repository&gt; (created when missing); tmpDir when file.dir is not set.
	 */
	private static File getRepository(File tmpDir) throws IOException {
		Messages msgs = Messages.getInstance();
		String fileDir = msgs.getProperty(Constants.REPOSITORY_DIR);
		if (fileDir == null)
			return tmpDir;
		String ctx = msgs.getProperty(Constants.UPLOAD_REPOSITORY);
		File dir = ctx == null ? new File(fileDir) : new File(fileDir, ctx);
		// The second isDirectory check accepts a directory made by another thread or process after
		// the first check, when mkdirs then returns false.
		if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
			throw new IOException("Cannot create upload repository: " + dir);
		return dir;
	}

	/**
	 * java.io.tmpdir/&lt;上下文名&gt;，根上下文为 ROOT；与 StartupListener 关闭时清理的目录相同。
	 */
	private static File getTempDir(HttpServletRequest req) throws IOException {
		String ctx = req.getContextPath();
		// A blank context path maps to ROOT and a leading slash is dropped, so '/app' gives
		// java.io.tmpdir/app.
		if (ctx == null || ctx.trim().length() == 0)
			ctx = "ROOT";
		if (ctx.startsWith("/"))
			ctx = ctx.substring(1);
		File dir = new File(System.getProperty("java.io.tmpdir") + File.separator + ctx);
		if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
			throw new IOException("Cannot create upload directory: " + dir);
		return dir;
	}

	/**
	 * 去掉客户端文件名中的目录部分（部分浏览器会发送完整路径）。
	 */
	private static String baseName(String name) {
		if (name == null)
			return null;
		// Cuts after the last '/' or '\', so 'C:\docs\a.txt' gives 'a.txt'; a name with neither is
		// returned unchanged.
		int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return idx >= 0 ? name.substring(idx + 1) : name;
	}
}
