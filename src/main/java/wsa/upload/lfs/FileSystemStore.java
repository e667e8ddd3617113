/*
 * Stores, reads, lists, copies and deletes files under one local root made of the file.dir
 * property followed by a context directory. Each public path method joins the root, a relative
 * path and a file name with "/" separators. It then passes the result through resolveInStore,
 * which rejects any path whose canonical form lies outside the root before the file is read,
 * written or deleted. Streams are copied in WRITE_BUFFER_SIZE chunks. When storing, closing the
 * input is optional, and output streams supplied by callers are left open. The root and context
 * directory are set in the constructor and never change afterwards.
 */
package wsa.upload.lfs;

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

import util.FileUtils;
import util.IOUtils;

import wsa.upload.AbstractFileStore;
import wsa.upload.VirtualFile;

/**
 * 文件系统文件存储
 */
public class FileSystemStore extends AbstractFileStore {
public static final String LOCAL_REAL_PATH = "file.dir";
	
	/**
	 * Absolute store root: the file.dir value without its trailing "/", followed by the normalised
	 * context directory.
	 */
	private String dir;
	
	/**
	 * Chunk size in bytes for the copy loops in retrieveFile and storFile; copyFile uses
	 * IOUtils.copy instead.
	 */
	private static final int WRITE_BUFFER_SIZE = 2048;
	
	/**
	 * Context directory, normalised to start with "/" and not end with "/".
	 */
	private String contextDir;
	
	@Override
	public boolean isFileProtocol() {
	    // Always true, since every operation here works on local disk through java.io.File.
	    return true ;
	}
	
	public FileSystemStore(Map<String,String> prop,String defaultDir){
		super(prop, defaultDir);
		
		// The map must hold file.dir, because its value is used with endsWith below.
		String realPath = prop.get(LOCAL_REAL_PATH);

		// Normalises defaultDir so it can be appended straight to the root, e.g. "upload/" becomes
		// "/upload"; only one trailing slash is stripped.
		if(!defaultDir.startsWith("/")){
			defaultDir = "/"+defaultDir;
		}
		if(defaultDir.endsWith("/")){
			defaultDir = defaultDir.substring(0, defaultDir.length() -1 );
		}
		this.contextDir = defaultDir;
		
		// Avoids a doubled separator: realPath "/data/" with context "/upload" gives dir
		// "/data/upload", and realPath "/data" gives the same.
		if(realPath.endsWith("/")){
			dir = realPath.substring(0,realPath.length() -1 ) + defaultDir;
		}else{
			dir = realPath + defaultDir;
		}
		
	}

	@Override
	public boolean deleteDirctory(String path) throws IOException {
		// A null path returns false instead of throwing.
		if(path == null){
			return false;
		}
		if(!path.startsWith("/")){
			path = "/"+path;
		}
		File f = resolveInStore(this.dir + path);
		// Missing paths and plain files both return false.
		if(!f.exists() || !f.isDirectory()){
			return false;
		}
		return deleteDir(f);
	}
	/**
	 * Compares canonical forms, so ".." segments and symbolic links are resolved before the check.
	 * The prefix ends with the separator, so a sibling such as /data/upload2 is not taken as
	 * inside /data/upload. The root itself is accepted. The File returned is the uncanonicalised
	 * one.
	 */
	private File resolveInStore(String path) throws IOException {
		File f = new File(path);
		String base = new File(dir).getCanonicalPath();
		String target = f.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("Path is outside of the file store: " + path);
		}
		return f;
	}
	private boolean deleteDir(File directory) throws IOException {
		if ( !directory.exists() ) {
			return false;
		}
		// Children are removed first because File.delete only removes an empty directory; any
		// subdirectory that forceDelete leaves makes this return false.
		cleanDirectory(directory);
		return directory.delete();
	}
	private void cleanDirectory(File directory) throws IOException {

		File[] files = directory.listFiles();

		// Keeps going after a failure so that every child is attempted; only the last IOException
		// is rethrown.
		IOException exception = null;
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			try {
				forceDelete(file);
			} catch (IOException ioe) {
				exception = ioe;
			}
		}

		if (null != exception) {
			throw exception;
		}
	}
	// 只删除文件, 子目录保持不动
	private void forceDelete(File file) throws IOException {
		// Directories are passed over without error.
		if (!file.isDirectory()) {
			if (!file.exists()) {
				throw new IOException("File does not exist: " + file);
			}
			if (!file.delete()) {
				String message = "Unable to delete file: " + file;
				throw new IOException(message);
			}
		}
	}
	
	@Override
	public boolean deleteFile(String relaPath,String fileName) throws IOException {
		// Builds root + "/" + relaPath + "/" + fileName without doubling slashes: relaPath "docs"
		// with "a.txt" gives root + "/docs/a.txt", and so does "/docs/".
		StringBuilder buffer = new StringBuilder(dir) ;
		if (!relaPath.startsWith("/")) {
			buffer.append("/");
		}
		buffer.append(relaPath);
		if (!relaPath.endsWith("/")) {
			buffer.append("/");
		}
		buffer.append(fileName);
		File f = resolveInStore(buffer.toString());
		// Returns false for missing files and for directories.
		if(!f.isFile()){
			return false;
		}else{
			return f.delete();
		}
	}

	@Override
	public boolean retrieveFile(OutputStream out,String relaPath,String fileName)
			throws IOException {
		StringBuilder buffer = new StringBuilder(dir) ;
		if (!relaPath.startsWith("/")) {
			buffer.append("/");
		}
		buffer.append(relaPath);
		if (!relaPath.endsWith("/")) {
			buffer.append("/");
		}
		buffer.append(fileName);
		File f = resolveInStore(buffer.toString());
		if(!f.isFile()){
			return false;
		}else{
			FileInputStream fis = new FileInputStream(f);
			try{				
				byte[] bytes = new byte[WRITE_BUFFER_SIZE];
				int s = 0;
				while ((s = fis.read(bytes)) != -1) {
					// out is not closed here; the caller owns it.
					out.write(bytes, 0, s);
				}
			}finally{
				if(fis != null){
					try{
						// A close failure is ignored because all the bytes have already been
						// written to out.
						fis.close();
					}catch(java.io.IOException e){
						
					}
				}
			}			
			return true;
		}
	}

	@Override
	public boolean storFile(InputStream in,String relaPath,String fileName) throws IOException {
	    return storFile(in, relaPath, fileName, true);
	}
	
	@Override
	public boolean storFile(InputStream in, String relaPath, String fileName,
               boolean closeInput) throws IOException {
	    StringBuilder buffer = new StringBuilder(dir) ;
        if (!relaPath.startsWith("/")) {
            buffer.append("/");
        }
        buffer.append(relaPath);
        // The directory is resolved and checked on its own before the name is appended, so mkdirs
        // below only ever runs on a path inside the root.
        File f = resolveInStore(buffer.toString());
        if (!relaPath.endsWith("/")) {
            buffer.append("/");
        }
        buffer.append(fileName);
        File target = resolveInStore(buffer.toString());
        // mkdirs also creates any missing parent directories.
        if(!f.isDirectory() && !f.mkdirs()){
            throw new IOException("create dir failed.");
        }  
        // Opening the stream truncates an existing file of the same name.
        FileOutputStream out  = new FileOutputStream(target);
        try{          
            byte[] bytes = new byte[WRITE_BUFFER_SIZE];
            int s = 0;
            while ((s = in.read(bytes)) != -1) {
                out.write(bytes, 0, s);
            }
            out.flush();
        }finally{   
            // The input is closed only when closeInput is true, while the output is closed every
            // time; close failures on either are ignored.
            if(closeInput){
                if(in != null){
                    try{
                        in.close();
                    }catch(java.io.IOException e){
                        
                    }
                }
            }         
            if(out != null){
                try{
                    out.close();
                }catch(java.io.IOException e){
                    
                }
            }
        }          
        // Returns true on every normal completion; failures come out as IOException.
        return true;
	}

	
	/**
	 * 获取上下文目录(以"/"开头, 不以"/"结尾).
	 */
	public String getContextPath() {
		return contextDir;
	} 
	
	/**
	 * Nothing to release: the fields are path strings, and each stream is opened and closed within
	 * one call.
	 */
	@Override
	public void destroy() {

	}

	@Override
	public void retrieveDirctory(String rpath, String lPath) throws IOException {
		// Joins root and rpath with File.separator rather than "/"; FileUtils.copyDir then copies
		// the resolved store directory to the local path lPath.
		FileUtils.copyDir(resolveInStore(this.dir + File.separator +rpath), new File(lPath));
	}

	@Override
	public boolean hasFile(String relaPath, String fileName) throws IOException {
		StringBuilder buffer = new StringBuilder(dir) ;
		// A null relaPath counts as empty, so "a.txt" resolves to root + "/a.txt".
		if(relaPath == null){
			relaPath = "";
		}
		if (!relaPath.startsWith("/")) {
			buffer.append("/");
		}
		buffer.append(relaPath);
		if (!relaPath.endsWith("/")) {
			buffer.append("/");
		}
		buffer.append(fileName);
		File f = resolveInStore(buffer.toString());
		// Also true when the name refers to a directory.
		if(f.exists()){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public List<VirtualFile> listFiles(String path, FilenameFilter filter) throws IOException{	
		if(path == null) {
			return null ;
		}
    	StringBuilder buffer = new StringBuilder(dir) ;
		if (!path.startsWith("/")) {
			buffer.append("/");
		}
		buffer.append(path);
		if (!path.endsWith("/")) {
			buffer.append("/");
		}
		File f = resolveInStore(buffer.toString());
		File[] fs = null ;
		if(filter == null){
			fs = f.listFiles();
		}else{
			fs = f.listFiles(filter);
		}
		// File.listFiles gives null when the path is not a directory or cannot be read, and that
		// null is returned as is.
		if(fs == null){
			return null ;
		}
		List<VirtualFile> list = new ArrayList<VirtualFile>(); 
		int length = fs.length ;
		for(int i = 0; i < length; i++){
			File file = fs[i] ;
			VirtualFile vf = new VirtualFile();
			// Records the path exactly as the caller passed it, not the normalised one.
			vf.setContextPath(path);
			vf.setName(file.getName());
			vf.setSize(file.length());
			// 1: 目录, 0: 文件
			if(file.isDirectory()){
				// Type 1 marks a directory and 0 a file, so callers can tell entries apart without
				// touching the disk again.
				vf.setType(1);
			}else{
				vf.setType(0);
			}
			vf.setTimestamp(file.lastModified());
			list.add(vf);
		}
		return list ;
	}

	@Override
    public boolean copyFile(String sourceRelaPath, String sourceFileName, String destRelaPath,
                            String destFileName) throws IOException {
        boolean success = false ;
        StringBuilder buffer = new StringBuilder(dir) ;
        if(sourceRelaPath == null) {
            sourceRelaPath = "" ;
        }
        if (!sourceRelaPath.startsWith("/")) {
            buffer.append("/");
        }
        buffer.append(sourceRelaPath);
        if (!sourceRelaPath.endsWith("/")) {
            buffer.append("/");
        }
        buffer.append(sourceFileName);
        File f = resolveInStore(buffer.toString());
        // A missing source returns false without creating or touching anything at the destination.
        if(f.exists()) {       
            
            // Reuses the buffer to build the destination, first the directory alone (checked by
            // resolveInStore) and then with the file name.
            buffer.setLength(0);
            buffer.append(dir);
            if(!destRelaPath.startsWith("/")) {
                buffer.append("/");
            }
            buffer.append(destRelaPath);
            File ff = resolveInStore(buffer.toString());
            
            if (!destRelaPath.endsWith("/")) {
               buffer.append("/");
            }
            buffer.append(destFileName);
            File target = resolveInStore(buffer.toString());
            if(!ff.isDirectory() && !ff.mkdirs()){
               throw new IOException("create dir failed.");
            }  
            // The nested try blocks close out before in. success is set only after both the copy
            // and the close of out have finished.
            FileInputStream in = new FileInputStream(f);
            try {
                FileOutputStream out  = new FileOutputStream(target);
                try {
                    IOUtils.copy(in, out);
                } finally {
                    out.close();
                }
                success = true ;
            } finally {
                in.close();
            }
        }
        return success ;
    }

	@Override
	public File getFile(String relaPath, String fileName) throws IOException {
		StringBuilder buffer = new StringBuilder(dir) ;
		if (!relaPath.startsWith("/")) {
			buffer.append("/");
		}
		buffer.append(relaPath);
		if (!relaPath.endsWith("/")) {
			buffer.append("/");
		}
		buffer.append(fileName);
		// Returns the resolved File without checking that it exists.
		File f = resolveInStore(buffer.toString());
		
		return f ;
	}

	@Override
	public File getFile(String relaPathName) throws IOException {
		StringBuilder buffer = new StringBuilder(dir) ;
		if (!relaPathName.startsWith("/")) {
			buffer.append("/");
		}
		buffer.append(relaPathName);
		// Unlike the two-argument form, no separator is added after the path, so relaPathName
		// names the target directly.
		File f = resolveInStore(buffer.toString());
		
		return f ;
	}
}
