package wsa.upload;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 抽象存储接口
 *
 */
public interface FileStore
{
	/**
	 * MongoDbFileStore appends this to paths that lack it and splits full names on it.
	 */
	public static String SLASH="/";
	
	/**
	 * FileStoreFactory reads this key to choose the built-in store. The value also serves as the
	 * prefix for store settings: with "ftp", every key starting with "ftp." is passed to the
	 * store.
	 */
	public static String UPLOAD_PROTOCOLTYPE="upload.protocolType";
	public static String UPLOAD_PROTOCOL_FILE="file";
	public static String UPLOAD_PROTOCOL_MONGO="mongo";
	public static String UPLOAD_PROTOCOL_FTP="ftp";

	/**
	 * The repository value becomes the store's contextDir. A non-blank provider names a class that
	 * is used instead of the one chosen by protocol type.
	 */
	public static String UPLOAD_REPOSITORY="upload.repository"; 
	public static String UPLOAD_PROVIDER="upload.provider"; 		
	
	/**
	 * 是否依赖文件系统
	 * @return	为true时返回值类型为File, 否则为InputStream
	 */
	public boolean isFileProtocol();
	
	/**
	 * 依据命名空间、记录ID定位文件
	 */
	public boolean storFile(InputStream in, String nameSpace, String docId)
		throws IOException;

	/**
	 * Arguments are name space, then doc id, as in storFile.
	 */
	public boolean hasFile(String nameSpace, String docId) throws IOException;
	
	/**
	 * 依据命名空间、记录ID定位文件，并返回文件
	 */
	public File getFile(String nameSpace, String docId) throws IOException;
	
	/**
	 * The Mongo store splits the name at its last slash into path and file name, and returns null
	 * when there is no slash.
	 */
	public File getFile(String fullName) throws IOException;
	
	/**
	 * 依据命名空间，记录Id存贮文件
	 * @param in 要存贮的内容
	 * @param closeInput 存贮后是否关闭输入流
	 */
	public boolean storFile(InputStream in, String nameSpace, String docId, boolean closeInput) throws IOException;
	
	/**
	 * 删除与命名空间、记录ID相关的文件
	 */
	public boolean deleteFile(String name, String path) throws IOException;
	
	/**
	 * 依据命名空间、记录ID定位文件
	 */
	public boolean retrieveFile(OutputStream out, String nameSpace, String docId) throws IOException;

	/**
	 * 下载整个目录至本地目录
	 * @param serviceKey	类似/Fund/1000007
	 * @param localDir		本地保存目录
	 * @throws IOException
	 */
	public void retrieveDirctory(String serviceKey, String localDir) throws IOException;

	public List<VirtualFile> listFiles(final String serviceKey, final FilenameFilter filter) throws IOException;

	/**
	 * 删除整个目录
	 * @param serviceKey	类似/Fund/1000007
	 * @return		true：成功，false：反之
	 * @throws IOException
	 */
	public boolean deleteDirctory(final String serviceKey) throws IOException;
	
	/**
	 * 释放资源
	 */
	public void destroy();
	
	/**
	 * 复制文件<br>
	 * 适用于使用命名空间、记录ID定位文件
	 * 
	 * @param srcNameSpace	已经存在的文件命名空间
	 * @param srcDocId		已经存在的文件记录ID
	 * @param destNameSpace	目标命名空间
	 * @param destDocId		目标记录ID
	 * @return true 成功; false 失败
	 * @throws IOException
	 */
	public boolean copyFile(String srcNameSpace, String srcDocId, String destNameSpace, String destDocId) throws IOException;
	
}
