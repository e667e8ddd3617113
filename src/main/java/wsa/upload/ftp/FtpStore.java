/*
 * Implements the upload file store over one FTP connection that the constructor opens and logs
 * into, and that destroy logs out and closes. Each operation first changes the shared working
 * directory to "/" plus defaultDir, then works relative to it, so no call relies on where an
 * earlier call left the connection. A 550 reply at that step makes most methods return false or
 * null. copyFile and getFile pass data through local temporary files. Directory walks change the
 * connection's working directory step by step and count or undo those steps.
 */
package wsa.upload.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;

import util.IOUtils;

import wsa.upload.AbstractFileStore;
import wsa.upload.VirtualFile;

public class FtpStore extends AbstractFileStore {

	/**
	 * The one client used by every method; its working directory and transfer type are shared
	 * state that each call changes.
	 */
	private FTPClient ftp = new FTPClient();

	/**
	 * Store root relative to the server root; for example contextDir "/uploads/" becomes
	 * "uploads", and methods cwd to "/uploads".
	 */
	private String defaultDir;

	@Override
	public boolean isFileProtocol() {
		return false;
	}

	/**
	 * 初始化ftpstore
	 * 
	 * @param prop
	 *            ftp配置参数
	 * @param contextDir
	 *            默认web目录
	 * @throws IOException
	 */
	public FtpStore(Map<String, String> prop, String contextDir)
			throws IOException {
		super(prop, contextDir);
		FTPClientConfig conf = new FTPClientConfig();
		ftp.setControlEncoding("UTF-8");
		String host = prop.get("ftp.host");
		// Integer.parseInt throws NumberFormatException when ftp.port is missing or not numeric,
		// before any connection is made.
		int port = Integer.parseInt(prop.get("ftp.port"));
		String user = prop.get("ftp.user");
		String pwd = prop.get("ftp.pwd");

		ftp.connect(host, port);

		boolean flag = ftp.login(user, pwd);
		// On a refused login the socket is closed before throwing, so a failed constructor leaves
		// no open connection.
		if (!flag) {
			ftp.disconnect();
			throw new IOException("Login failed.");
		}
		// Passive mode makes the client open each data connection to the server.
		ftp.enterLocalPassiveMode();
		// Methods that call setFileType with BINARY_FILE_TYPE switch the shared type before their
		// own transfers.
		ftp.setFileType(FTP.ASCII_FILE_TYPE);
		ftp.changeWorkingDirectory("/");
		// mapping dir: the store's folder under the FTP user's home is upload.repository
		defaultDir = contextDir;
		if (defaultDir != null) {
			// Only one leading and one trailing slash are stripped.
			if (defaultDir.startsWith("/")) {
				defaultDir = defaultDir.substring(1);
			}
			if (defaultDir.endsWith("/")) {
				defaultDir = defaultDir.substring(0, defaultDir.length() - 1);
			}
			defaultDir = defaultDir;
		}
	}

	@Override
	public boolean deleteDirctory(String path) throws IOException {
		boolean flag = false;
		int replaycode = ftp.cwd("/" + defaultDir);
		if (550 == replaycode) {
			return false;
		}
		replaycode = ftp.cwd(path);
		if (550 == replaycode) {
			return false;
		}
		deleteDirs();
		int len = path.lastIndexOf("/");
		if (len != -1) {
			path = path.substring(len + 1);
		}
		flag = ftp.removeDirectory(path);
		return flag;
	}

	/**
	 * Works on one level only: it deletes files and asks the server to remove each subdirectory by
	 * name, ignoring each result. It then moves up one level so the caller can remove this
	 * directory.
	 */
	private void deleteDirs() throws IOException {
		FTPFile[] vfs = ftp.listFiles();
		int len = vfs.length;
		for (int i = 0; i < len; i++) {
			FTPFile vf = vfs[i];
			String name = vf.getName();
			if (vf.isFile()) {
				ftp.deleteFile(name);
			} else if (vf.isDirectory()) {
				ftp.removeDirectory(name);
			}
		}
		ftp.cdup();
	}

	@Override
	public boolean deleteFile(String relaPath, String fileName)
			throws IOException {
		// Builds a path under the root; for example relaPath "/docs" and "a.txt" give
		// "docs/a.txt". A null relaPath uses fileName alone.
		boolean flag = false;
		int replaycode = ftp.cwd("/" + defaultDir);
		if (550 == replaycode) {
			return false;
		}
		StringBuilder buffer = new StringBuilder();
		if (relaPath != null) {
			if (relaPath.startsWith("/")) {
				relaPath = relaPath.substring(1);
			}
			if (!relaPath.endsWith("/")) {
				buffer.append(relaPath).append("/");
			} else {
				buffer.append(relaPath);
			}
		}
		buffer.append(fileName);
		flag = ftp.deleteFile(buffer.toString());
		return flag;
	}

	@Override
	public boolean retrieveFile(OutputStream out, String relaPath,
			String fileName) throws IOException {
		// The path is built as in deleteFile. The file is written in binary into the caller's
		// stream, which this method leaves open.
		boolean flag = false;
		int replaycode = ftp.cwd("/" + defaultDir);
		if (550 == replaycode) {
			return false;
		}
		StringBuilder buffer = new StringBuilder();
		if (relaPath != null) {
			if (relaPath.startsWith("/")) {
				buffer.append(relaPath.substring(1));
			} else {
				buffer.append(relaPath);
			}
			if (!relaPath.endsWith("/")) {
				buffer.append("/");
			}
		}
		buffer.append(fileName);
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		flag = ftp.retrieveFile(buffer.toString(), out);
		return flag;
	}

	@Override
	public boolean storFile(InputStream in, String relaPath, String fileName)
			throws IOException {
		// index counts the directories entered so the loop after the upload climbs back exactly
		// that far. Empty segments from "//" or a leading "/" are skipped; for example "a//b"
		// splits to "a", "", "b", enters two directories and climbs two. Missing segments are
		// created.
		boolean flag = false;
		int index = 0;
		int replaycode = ftp.cwd("/" + defaultDir);
		if (550 == replaycode) {
			// The root is created by the relative name defaultDir and then entered by absolute
			// path.
			boolean isSucess = ftp.makeDirectory(defaultDir);
			if (!isSucess)
				return false;
			ftp.cwd("/" + defaultDir);
		}
		if (relaPath != null && relaPath.trim().length() > 0) {
			String[] dirs = relaPath.split("[/]");
			for (int i = 0; i < dirs.length; i++) {
				String dir = dirs[i];
				if (dir == null || dir.trim().length() == 0) {
					continue;
				}
				flag = ftp.changeWorkingDirectory(dir);
				if (!flag) {
					flag = ftp.makeDirectory(dir);
					if (!flag) {
						// A failed mkdir leaves the connection inside the partial path; the next
						// call's cwd to the root resets it.
						throw new IOException("create dir fail.");
					}
					ftp.changeWorkingDirectory(dir);
					index++;
				} else {
					index++;
				}
			}
		}

		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		// storeFile reads the stream to its end but does not close it.
		boolean stored = ftp.storeFile(fileName, in);

		for (int i = 0; i < index; i++) {
			ftp.changeToParentDirectory();
		}
		flag = stored;
		return flag;
	}
	@Override
	public boolean storFile(InputStream in, String relaPath, String fileName, boolean closeInput)
			throws IOException {
		boolean flag = false;
		int index = 0;
		int replaycode = ftp.cwd("/" + defaultDir);
		if (550 == replaycode) {
			boolean isSucess = ftp.makeDirectory(defaultDir);
			if (!isSucess)
				return false;
			ftp.cwd("/" + defaultDir);
		}
		if (relaPath != null && relaPath.trim().length() > 0) {
			String[] dirs = relaPath.split("[/]");
			for (int i = 0; i < dirs.length; i++) {
				String dir = dirs[i];
				if (dir == null || dir.trim().length() == 0) {
					continue;
				}
				flag = ftp.changeWorkingDirectory(dir);
				if (!flag) {
					flag = ftp.makeDirectory(dir);
					if (!flag) {
						throw new IOException("create dir fail.");
					}
					ftp.changeWorkingDirectory(dir);
					index++;
				} else {
					index++;
				}
			}
		}

		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		boolean stored = ftp.storeFile(fileName, in);
		if(closeInput){
			IOUtils.close(in);
		}
		for (int i = 0; i < index; i++) {
			ftp.changeToParentDirectory();
		}
		flag = stored;
		return flag;
	}

	@Override
	public void destroy() {
		try {
			ftp.logout();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				ftp.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void retrieveDirctory(String path, String localPath)
			throws IOException {
		boolean flag = false;
		int index = 0;
		int replaycode = ftp.cwd("/" + defaultDir);
		if (550 == replaycode) {
			return;
		}
		if (path != null && path.trim().length() > 0) {
			String[] dirs = path.split("[/]");
			for (int i = 0; i < dirs.length; i++) {
				String dir = dirs[i];
				if (dir == null || dir.trim().length() == 0) {
					continue;
				}
				flag = ftp.changeWorkingDirectory(dir);
				if (!flag) {
					throw new IOException("enter dir fail.");
				}
				index++;
			}
		}
		File lfile = new File(localPath);
		if (!lfile.exists()) {
			flag = lfile.mkdirs();
			if (!flag)
				throw new IOException("create dir fail.");
		}
		retrieveDirs(lfile);
	}

	/**
	 * Recursive: each non-file entry is entered, mirrored locally and then left via the parent, so
	 * the caller's loop keeps listing the same remote directory. Files use whatever transfer type
	 * is current.
	 */
	private void retrieveDirs(File localPath) throws IOException {
		FTPFile[] vfs = ftp.listFiles();
		int len = vfs.length;
		boolean flag = false;
		for (int i = 0; i < len; i++) {
			FTPFile vf = vfs[i];
			String name = vf.getName();
			if (vf.isFile()) {
				File f = resolveLocalFile(localPath, name);
				FileOutputStream fos = new FileOutputStream(f);
				try {
					ftp.retrieveFile(name, fos);
					fos.flush();
				} finally {
					fos.close();
				}
			} else {
				File newPath = resolveLocalFile(localPath, name);
				ftp.changeWorkingDirectory(name);
				if (!newPath.exists()) {
					flag = newPath.mkdirs();
					if (!flag) {
						throw new IOException("create dir fail.");
					}
				}
				retrieveDirs(newPath);
				ftp.changeToParentDirectory();
			}
		}
	}

	/**
	 * Rejects names that resolve outside base; for example "../x" under /tmp/out resolves to
	 * /tmp/x, which does not start with "/tmp/out/". The appended separator keeps "/tmp/outer"
	 * from passing as a child of "/tmp/out".
	 */
	private static File resolveLocalFile(File base, String name)
			throws IOException {
		File f = new File(base, name);
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!f.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("invalid file name: " + name);
		}
		return f;
	}

	@Override
	public boolean hasFile(String path, String fileName) throws IOException {
		boolean flag = false;
		int index = 0;
		int replaycode = ftp.cwd("/" + defaultDir);
		if (550 == replaycode) {
			return false;
		}
		if (path != null && path.trim().length() > 0) {
			String[] dirs = path.split("[/]");
			for (int i = 0; i < dirs.length; i++) {
				String dir = dirs[i];
				if (dir == null || dir.trim().length() == 0) {
					continue;
				}
				flag = ftp.changeWorkingDirectory(dir);
				if (!flag) {
					return false;
				}
				index++;
			}
		}
		FTPFile[] vfs = ftp.listFiles();
		int len = vfs.length;
		for (int i = 0; i < len; i++) {
			FTPFile vf = vfs[i];
			// Matches the whole name and ignores directories.
			if (!vf.isDirectory() && vf.getName().equals(fileName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<VirtualFile> listFiles(String path, FilenameFilter filter)
			throws IOException {
		int replaycode = ftp.cwd("/" + defaultDir);
		if (550 == replaycode) {
			return null;
		}
		FTPFile[] vfs = ftp.listFiles(path);
		List<VirtualFile> fs = new ArrayList<VirtualFile>();
		int len = vfs.length;
		for (int i = 0; i < len; i++) {
			FTPFile ffile = vfs[i];
			if (filter != null
					&& !filter.accept(path == null ? null : new File(path), ffile.getName())) {
				continue;
			}
			VirtualFile vf = new VirtualFile();
			// 1: directory, 0: file, 2: symbolic link, 3: unknown
			if (ffile.isDirectory()) {
				vf.setType(1);
			} else if (ffile.isFile()) {
				vf.setType(0);
			} else if (ffile.isSymbolicLink()) {
				vf.setType(2);
			} else if (ffile.isUnknown()) {
				vf.setType(3);
			}
			vf.setSize(ffile.getSize());
			vf.setTimestamp(ffile.getTimestamp().getTimeInMillis());
			vf.setName(ffile.getName());
			fs.add(vf);
		}
		return fs;
	}

	@Override
	public boolean copyFile(String sourceRelaPath, String sourceFileName,
			String destRelaPath, String destFileName) throws IOException {
		boolean success = false;
		String tmpfile = System.getProperty("java.io.tmpdir")
				+ File.separator + System.currentTimeMillis();
		File tmpf = new File(tmpfile);
		FileOutputStream fos = new FileOutputStream(tmpf);
		try {
			success = retrieveFile(fos, sourceRelaPath, sourceFileName);
		} finally {
			fos.close();
		}
		if (success) {
			FileInputStream fis = new FileInputStream(tmpf);
			try {
				success = storFile(fis, destRelaPath, destFileName);
			} catch (IOException e) {
				success = false;
				throw e;
			} finally {
				fis.close();
			}
		}
		tmpf.delete();
		return success;
	}

	@Override
	public File getFile(String relaPath, String fileName) throws IOException {

		int replaycode = ftp.cwd("/" + defaultDir);
		if (550 == replaycode) {
			return null;
		}
		StringBuilder buffer = new StringBuilder();
		if (relaPath != null) {
			if (relaPath.startsWith("/")) {
				buffer.append(relaPath.substring(1));
			} else {
				buffer.append(relaPath);
			}
			if (!relaPath.endsWith("/")) {
				buffer.append("/");
			}
		}
		buffer.append(fileName);
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		tmpDir = new File(tmpDir, UUID.randomUUID().toString());
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(tmpDir);
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			boolean retrieved = ftp.retrieveFile(buffer.toString(), fos);
			IOUtils.close(fos);
			if (!retrieved) {
				tmpDir.delete();
				return null;
			}
		} catch (IOException e) {
			IOUtils.close(fos);
			tmpDir.delete();
			throw e;
		}
		return tmpDir;
	}

	@Override
	public File getFile(String relaPathName) throws IOException {
		String relaPath = null;
		String fileName = null;
		int index = relaPathName.lastIndexOf("/");
		relaPath = relaPathName.substring(0, index + 1);
		fileName = relaPathName.substring(index + 1);
		return getFile(relaPath, fileName);
	}

}
