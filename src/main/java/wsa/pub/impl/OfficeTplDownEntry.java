/*
 * Streams template files named by the office_file_key values. Each value chooses a source by its
 * prefix: "file:" reads from the FileStore, "db:" reads a binary column of one table row, and
 * anything else is a path under the web application root outside WEB-INF and META-INF. With
 * zip_mine=1, every value is copied into a fresh temp directory, which is then zipped flat into
 * the response. Otherwise only the first value is streamed directly. The three static helpers
 * guard the db and path branches.
 */
package wsa.pub.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jdbc.ConnectionHolder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

import util.FileUtils;
import util.IOUtils;
import util.StringUtils;

import wsa.annotation.PubEntry;
import wsa.pub.IPubEntry;
import wsa.upload.FileStore;
import wsa.upload.FileStoreFactory;
import wsa.util.ContentTypeUtil;

@PubEntry(name = "getofficetemplatefile", chnName = "WORD模板下载")
public class OfficeTplDownEntry implements IPubEntry {
	public static final String OFFICE_TEMPLATE_FILE_KEY = "office_file_key";
	public static final String ZIP_MINE = "zip_mine";
	public static final String STORE_FILE_TYPE = "file:";
	public static final String STORE_DB_TYPE = "db:";
	private Log log = LogFactory.getLog(OfficeTplDownEntry.class);

	// 表名与列名来自请求并拼接进SQL，只接受普通标识符
	private static boolean isSqlIdentifier(String name) {
		// Starts with a letter or underscore, then letters, digits, underscores or dots:
		// "SCHEMA.T_TPL" passes, "T TPL" or "T;X" fails.
		return name != null && name.matches("[A-Za-z_][A-Za-z0-9_.]*");
	}

	// 只输出二进制列(模板文件)，口令等其它列不经此下载
	private static boolean isBinary(ResultSet rs) throws SQLException {
		// Only column 1 is checked, since the query selects a single column.
		int type = rs.getMetaData().getColumnType(1);
		return type == Types.BLOB || type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY;
	}

	// 文件必须位于应用根目录之内
	private static boolean isInside(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = f.getCanonicalPath();
		// The separator is appended so "/srv/app2" is not taken as inside "/srv/app"; the base
		// path itself counts as inside.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}

	@Override
	public void doEntry(ServletContext scx, HttpServletRequest req,
			HttpServletResponse res) throws IOException, ServletException {
			String[] templateFiles = req.getParameterValues(OFFICE_TEMPLATE_FILE_KEY);
			String zipMine = req.getParameter(ZIP_MINE);
			// Any zip_mine value other than "1" is treated as absent, which selects single-file
			// mode.
			if(zipMine!=null && !zipMine.equals("1")) {
				zipMine = null;
			}
			OutputStream out = res.getOutputStream();
			if(zipMine==null) {
				String templateFile = templateFiles[0];
				// The content type comes from the last extension of the whole value;
				// "db:/T/ID/C/42.doc" gives "doc".
				int idx = templateFile.lastIndexOf(".");
				if(idx!=-1) {
					res.setContentType(ContentTypeUtil.getContentType(templateFile.substring(idx+1)));
				}
				if (templateFile.startsWith(STORE_FILE_TYPE)) {
					templateFile = templateFile.substring(STORE_FILE_TYPE.length());
					if (StringUtils.hasChinese(templateFile))
						templateFile = StringUtils.iso8859ToUtf8(templateFile);
					FileStore fs = FileStoreFactory.createFileStore();
					// "tpl/2/a.doc" splits into directory "tpl/2" and file name "a.doc" for the
					// FileStore.
					int index = templateFile.lastIndexOf('/');
					if (fs.retrieveFile(out, templateFile.substring(0, index), templateFile.substring(index + 1))) {
						fs.destroy();
					} else {
						res.setStatus(HttpServletResponse.SC_NOT_FOUND);
						fs.destroy();
					}
				} else if(templateFile.startsWith(STORE_DB_TYPE)) {
					// 跳过前缀及其后的分隔符
					templateFile = templateFile.substring(4);
					if (StringUtils.hasChinese(templateFile))
						templateFile = StringUtils.iso8859ToUtf8(templateFile);
					String[] s = templateFile.split("[/]");
					String tableName = s[0];
					String pkidcolNane = s[1];
					String filedNane = s[2];
					String filename = s[3];
					
					s = filename.split("[.]");
					// The key is the file name up to its first dot: "42.doc" gives "42".
					String pkid = s[0];
					
					Connection conn = null;
					try {
						// Names that fail the identifier check give 404 without any query being
						// run.
						if (isSqlIdentifier(tableName) && isSqlIdentifier(pkidcolNane) && isSqlIdentifier(filedNane)) {
							conn = ConnectionHolder.getCurrentConnection();
							StringBuilder sb = new StringBuilder();
							sb.append("select ").append(filedNane).append(" from ");
							sb.append(tableName).append(" where ").append(pkidcolNane).append(" = ? ");
							PreparedStatement pstmt = conn.prepareStatement(sb.toString());
							try {
								pstmt.setString(1, pkid);
								ResultSet rs = pstmt.executeQuery();
								try {
									// A missing row, or a data column that is not binary, gives
									// 404.
									if(rs.next() && isBinary(rs)) {
										InputStream in = rs.getBinaryStream(1);
										try {
											IOUtils.copy(in, out);
										} finally {
											in.close();
										}
									} else {
										res.setStatus(HttpServletResponse.SC_NOT_FOUND);
									}
								} finally {
									rs.close();
								}
							} finally {
								pstmt.close();
							}
						} else {
							res.setStatus(HttpServletResponse.SC_NOT_FOUND);
						}
					} catch(Exception e) {
						// Any failure in this branch is logged and answered with status 500.
						log.error(e);
						res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					}
					
				} else {
					String rootPath = scx.getRealPath("/");
					String realPath = rootPath;
					if(templateFile.startsWith("/")) {
						realPath = realPath + templateFile;
					} else {
						realPath = realPath + "/" + templateFile;
					}
					File f = new File(realPath);
					// The path must exist and resolve canonically inside the root but not under
					// WEB-INF or META-INF; "tpl/../WEB-INF/x" resolves under WEB-INF and gives
					// 404.
					if(f.exists() && isInside(new File(rootPath), f)
							&& !isInside(new File(rootPath, "WEB-INF"), f) && !isInside(new File(rootPath, "META-INF"), f)) {
						FileInputStream fis = new FileInputStream(f);
						try {
							IOUtils.copy(fis, out);
						} finally {
							fis.close();
						}
					} else {
						res.setStatus(HttpServletResponse.SC_NOT_FOUND);
					}
				}
				out.flush();
				out.close();
			} else {
				
				// 分配一个临时目录下载文件
				String tmpdir = System.getProperty("java.io.tmpdir")+File.separator+System.nanoTime();
				File tdir = new File(tmpdir);
				if(!tdir.mkdirs()) throw new IOException("create dir failed.");
				res.setContentType(ContentTypeUtil.getContentType("zip"));
				FileStore fs = FileStoreFactory.createFileStore();
				String realPath = scx.getRealPath("/");
				// The trailing slash is stripped so the joins below put exactly one separator
				// between root and path.
				if(realPath.endsWith("/")) {
					realPath = realPath.substring(0, realPath.length()-1);
				}
				for(int i=0; i<templateFiles.length; i++) {
					String templateFile = templateFiles[i];
					if(templateFile.startsWith(STORE_FILE_TYPE)) {
						templateFile = templateFile.substring(STORE_FILE_TYPE.length());
						if (StringUtils.hasChinese(templateFile))
							templateFile = StringUtils.iso8859ToUtf8(templateFile);
						int index = templateFile.lastIndexOf('/');
						String fileName = templateFile.substring(index+1);
						// Files are stored in the temp directory by their final name, so two
						// values with the same name share one file and the later one replaces the
						// earlier.
						FileOutputStream fos = new FileOutputStream(tmpdir+File.separator+fileName);
						try {
							if (fs.retrieveFile(fos, templateFile.substring(0, index), fileName)) {
								fos.flush();
							}
						} finally {
							fos.close();
						}
					} else if(templateFile.startsWith(STORE_DB_TYPE)) {
						// 跳过前缀及其后的分隔符
						templateFile = templateFile.substring(4);
						if (StringUtils.hasChinese(templateFile))
							templateFile = StringUtils.iso8859ToUtf8(templateFile);
						String[] s = templateFile.split("[/]");
						String tableName = s[0];
						String pkidcolNane = s[1];
						String filedNane = s[2];
						String filename = s[3];
						
						s = filename.split("[.]");
						String pkid = s[0];
						
						Connection conn = null;
						// The output file is opened before the identifier and row checks, so a
						// rejected name or missing row still leaves an empty entry in the zip.
						FileOutputStream fos = new FileOutputStream(tmpdir+File.separator+filename);
						try {
							if (isSqlIdentifier(tableName) && isSqlIdentifier(pkidcolNane) && isSqlIdentifier(filedNane)) {
								conn = ConnectionHolder.getCurrentConnection();
								StringBuilder sb = new StringBuilder();
								sb.append("select ").append(filedNane).append(" from ");
								sb.append(tableName).append(" where ").append(pkidcolNane).append(" = ? ");
								PreparedStatement pstmt = conn.prepareStatement(sb.toString());
								try {
									pstmt.setString(1, pkid);
									ResultSet rs = pstmt.executeQuery();
									try {
										if(rs.next() && isBinary(rs)) {
											InputStream in = rs.getBinaryStream(1);
											try {
												IOUtils.copy(in, fos);
											} finally {
												in.close();
											}
										}
									} finally {
										rs.close();
									}
								} finally {
									pstmt.close();
								}
							}
							
							fos.flush();
						} catch(Exception e) {
							// A failure here is only logged, and the remaining files are still
							// zipped.
							log.error(e);
						} finally {
							fos.close();
						}
						
					}
					 else {
						int index = templateFile.lastIndexOf('/');
						String fileName = templateFile.substring(index+1);
						if(templateFile.startsWith("/")) {
							templateFile = realPath + templateFile;
						} else {
							templateFile = realPath + "/" + templateFile;
						}
						File f = new File(templateFile);
						// Paths that fail the root, WEB-INF or META-INF check are skipped without
						// any entry.
						if(f.exists() && isInside(new File(realPath), f)
								&& !isInside(new File(realPath, "WEB-INF"), f) && !isInside(new File(realPath, "META-INF"), f)) {
							FileInputStream fis = new FileInputStream(f);
							FileOutputStream fos = new FileOutputStream(tmpdir+File.separator+fileName);
							try {
								IOUtils.copy(fis, fos);
								fos.flush();
							} finally {
								fis.close();
								fos.close();
							}
						} 
					} 
				}
				fs.destroy();
				File[] dfs = tdir.listFiles();
				// Entries carry only the temp file names and UTF-8 names, so the archive has no
				// directories.
				ZipOutputStream zipOut = new ZipOutputStream(out);
				zipOut.setEncoding("UTF-8");
				ZipEntry ze = null;
				for(int i=0; i<dfs.length; i++) {
					File f = dfs[i];
					FileInputStream fis = new FileInputStream(f);
					ze = new ZipEntry(f.getName());
					ze.setSize(f.length());
					ze.setTime(f.lastModified());
					zipOut.putNextEntry(ze);
					IOUtils.copy(fis, zipOut);
					fis.close();
					zipOut.closeEntry();
				}
				zipOut.close();
				out.flush();
				out.close();
				System.gc();
				// The temp directory is deleted after the response stream is closed.
				FileUtils.deleteDir(tdir);
				
			}
	}

}
