/*
 * Stores files in a MongoDB GridFS bucket named after the repository directory, addressing each
 * file by a path field plus its file name. Every path passes through formatPath so it ends with a
 * slash, which lets storing, lookups, deletes and listings compare the same form. Storing replaces
 * any file already at that path and name. Reads either stream the content to a caller or copy it
 * into a temporary file.
 */
package wsa.upload.dfs;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import wsa.mongo.MongoDBManager;
import wsa.upload.AbstractFileStore;
import wsa.upload.VirtualFile;

public class MongoDbFileStore extends AbstractFileStore
{
	private GridFS gridfs;
	private static final char SEPARATOR=SLASH.charAt(0);

	/**
	 * Extra metadata field written by storFile and matched by every query; FILENAME is the name
	 * field GridFS keeps itself.
	 */
	private static final String PATH="path";
	private static final String FILENAME="filename";
	
	@Override
	public boolean isFileProtocol()
	{
		return false;
	}
	
	public MongoDbFileStore(Map<String, String> prop, String contextDir)
	{
		super(prop, contextDir);
		
		MongoDBManager mongoDbMgr=MongoDBManager.getInstance();
		// The bucket name is the repository directory, so stores built with different directories
		// keep separate files.
		this.gridfs=new GridFS(mongoDbMgr.getDB(), contextDir);
	}

	@Override
	public boolean storFile(InputStream in, String path, String fileName) throws IOException
	{
		path = formatPath(path);
		
		// "Fund/1000007" becomes "Fund/1000007/" and splits into namespace "Fund" and recordid
		// "1000007". The path needs two segments and no leading slash. With one segment, strs[1]
		// throws before anything is deleted.
		String strs[]=path.split("[/]");
		String namespace=strs[0];
		String recordid=strs[1];
		
		// Deleting first leaves at most one stored file per path and name, so later lookups find
		// only the new content.
		this.deleteFile(path, fileName);
		
		GridFSInputFile gfsFile = this.gridfs.createFile(in, fileName);
		// Namespace and record id are saved next to the path, but the queries here match only on
		// path and filename.
		gfsFile.put(PATH, path);
		gfsFile.put("namespace", namespace);
		gfsFile.put("recordid", recordid);
		gfsFile.save();
		
		return true;
	}

	@Override
	public boolean hasFile(String path, String fileName) throws IOException
	{
		path = formatPath(path);
		
		DBObject query=new BasicDBObject(2);
		query.put(MongoDbFileStore.FILENAME, fileName);
		query.put(MongoDbFileStore.PATH, path);
		
		GridFSDBFile file = this.gridfs.findOne(query);
		return file!=null;
	}

	@Override
	public File getFile(String path, String fileName) throws IOException
	{
		path = formatPath(path);
		
		DBObject query=new BasicDBObject(2);
		query.put(MongoDbFileStore.FILENAME, fileName);
		query.put(MongoDbFileStore.PATH, path);
		
		GridFSDBFile gfsFile = this.gridfs.findOne(query);
		if (gfsFile==null)
		{
			return null;
		}
		
		String tmpPath=System.getProperty("java.io.tmpdir");
		String prefix=gfsFile.getId().toString();
		String suffix=null;
		// The suffix runs from the first dot, so "report.tar.gz" gives ".tar.gz" and a temp file
		// named by the GridFS id plus that suffix. A name without a dot gets ".gfs".
		int indx=fileName.indexOf("."); //可能目录名称也包含"."号
		if (indx!=-1)
		{
			suffix=fileName.substring(indx);
		}
		else
		{
			suffix=".gfs";
		}
		
		File file=new File(tmpPath,prefix+suffix);
		gfsFile.writeTo(file);

		return file;
	}
	
	@Override
	public File getFile(String fullName) throws IOException
	{
		// Splits at the last slash: "Fund/1000007/a.txt" gives path "Fund/1000007/" and name
		// "a.txt". A name with no slash returns null.
		int index=fullName.lastIndexOf(SEPARATOR);
		if (index>-1)
		{
			return getFile(fullName.substring(0,index+1),fullName.substring(index+1));
		}
		return null;
	}
	
	@Override
	public boolean storFile(InputStream in, String path, String fileName, boolean closeInput) throws IOException
	{
		boolean flag=storFile(in,path,fileName);
		if(closeInput) in.close();
		
		return flag;
	}
	
	@Override
	public boolean deleteFile(String path, String fileName) throws IOException
	{
		path = formatPath(path);
		
		DBObject query=new BasicDBObject(2);
		query.put(MongoDbFileStore.FILENAME, fileName);
		query.put(MongoDbFileStore.PATH, path);
	
		// Removes every match, and returns true even when nothing was stored.
		this.gridfs.remove(query);
		return true;
	}

	@Override
	public boolean retrieveFile(OutputStream out, String path, String fileName) throws IOException
	{
		path = formatPath(path);
		
		DBObject query=new BasicDBObject(2);
		query.put(MongoDbFileStore.FILENAME, fileName);
		query.put(MongoDbFileStore.PATH, path);
		
		GridFSDBFile gfsFile = this.gridfs.findOne(query);
		if (gfsFile!=null)
		{
			gfsFile.writeTo(out);
			return true;
		}
		return false;
	}

	@Override
	public void retrieveDirctory(String path, String localPath) throws IOException
	{
		// This is an exact match on the path normalized as storFile stores it.
		path = formatPath(path);
		DBObject query=new BasicDBObject(1);
		query.put(MongoDbFileStore.PATH, path);
		//查找所有的FILE记录：根据条件
		List<GridFSDBFile> files = this.gridfs.find(query);
		for(GridFSDBFile fs:files)
		{
			// Each file is written directly under localPath by its stored name, so that directory
			// must already exist.
			File file=new File(localPath, fs.getFilename());
			fs.writeTo(file);
		}
	}

	@Override
	public List<VirtualFile> listFiles(String path, FilenameFilter filter) throws IOException
	{
		DBObject query=new BasicDBObject(1);
		
		//确保以分隔符结尾
		path = formatPath(path);
		
		//路径前缀查询格式
		Pattern pattern = Pattern.compile("^"+Pattern.quote(path)+".*$", Pattern.CASE_INSENSITIVE);
		
		query.put(MongoDbFileStore.PATH, pattern);
		
		List<GridFSDBFile> files = this.gridfs.find(query);
		List<VirtualFile> list = new ArrayList<VirtualFile>();
		
		for(GridFSDBFile fs:files)
		{
			String cxtPath=(String)fs.get(MongoDbFileStore.PATH);
			VirtualFile vf=new VirtualFile();
			vf.setContextPath(cxtPath);
			vf.setName(fs.getFilename());
			vf.setSize(fs.getLength());
			vf.setType(0);
			vf.setTimestamp(fs.getUploadDate().getTime());
			list.add(vf);
		}
		return list;
	}

	@Override
	public boolean deleteDirctory(String path) throws IOException
	{
		DBObject query=new BasicDBObject(1);
		// Normalized as storFile stores it, so "a/b" and "a/b/" both match.
		query.put(MongoDbFileStore.PATH, formatPath(path));
	
		// Only the exact path matches, so files under deeper paths such as "a/b/c/" are kept.
		this.gridfs.remove(query);
		return true;
	}
	
	@Override
	public void destroy()
	{
	}

	@Override
	public boolean copyFile(String sourceRelaPath, String sourceFileName, String destRelaPath, String destFileName) throws IOException
	{
		// This store doesn't support copying, and every call throws.
		throw new RuntimeException("unsupported method.");
	}
	
	/**
	 * Appends a slash unless one is already last: "a/b" becomes "a/b/", while "a/b/" stays as it
	 * is. An empty path throws from charAt.
	 */
	private static String formatPath(String path)
	{
		//确保以分隔符结尾
		return path.charAt(path.length()-1)==SEPARATOR?path:path+SLASH;
	}
}
