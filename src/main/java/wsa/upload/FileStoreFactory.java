/*
 * Builds the configured FileStore from the shared message properties. It picks an implementation
 * class, collects that protocol's settings, and calls the class's (Map, String) constructor by
 * reflection. Any failure while loading or constructing is logged, and null is returned instead of
 * an exception.
 */
package wsa.upload;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import message.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.ReflectionUtils;
import util.StringUtils;

import wsa.upload.dfs.MongoDbFileStore;
import wsa.upload.ftp.FtpStore;
import wsa.upload.lfs.FileSystemStore;

/**
 * 文件存储/检索器工厂
 * 
 *
 */
public final class FileStoreFactory 
{
	private static final Log log=LogFactory.getLog(FileStoreFactory.class);
	
	/**
	 * 创建文件存储检索器。<br/>
	 * 存储检索器类型/根目录/初始化配置等从配置文件中读取
	 * 
	 * @return  创建的文件存储检索器，或者null
	 * @throws IOException
	 */
	public static FileStore createFileStore() throws IOException
	{
		FileStore fs=null;
		
		Messages msgs=Messages.getInstance();
		Properties props=msgs.getProperties();
		String type=props.getProperty(FileStore.UPLOAD_PROTOCOLTYPE);
		String contextDir = props.getProperty(FileStore.UPLOAD_REPOSITORY);
		
		String providerClass=props.getProperty(FileStore.UPLOAD_PROVIDER);
		providerClass=StringUtils.trimToNull(providerClass);
		// An explicit upload.provider class wins. Otherwise the protocol type picks one of the
		// three built-in stores, compared case-insensitively, and an unknown type leaves
		// providerClass null.
		if(providerClass==null)
		{
			if (FileStore.UPLOAD_PROTOCOL_FILE.equalsIgnoreCase(type))
			{
				providerClass=FileSystemStore.class.getName();
			}
			else if (FileStore.UPLOAD_PROTOCOL_MONGO.equalsIgnoreCase(type))
			{
				providerClass=MongoDbFileStore.class.getName();
			}
			else if (FileStore.UPLOAD_PROTOCOL_FTP.equalsIgnoreCase(type))
			{
				providerClass=FtpStore.class.getName();
			}
				
		}
		
		HashMap <String, String> configs=null;
		Iterator<Object> it=props.keySet().iterator();
		// Only keys starting with the type plus a dot are passed on, under their full key: for
		// type "ftp", "ftp.host" is copied but "upload.repository" is not. configs stays null when
		// no key matches.
		String prefix=type+".";
		while(it.hasNext())
		{
			String key=(String)it.next();
			String value=props.getProperty(key);
			if (value!=null)
			{
				if (key.startsWith(prefix))
				{
					if (configs==null)
					{
						configs=new HashMap<String,String>();
					}
					
					configs.put(key, value);
				}
			}
		}
		
		try 
		{	
			Class clasz=ReflectionUtils.getClasz(providerClass);
			// Each provider needs a public constructor taking the config map and repository
			// directory, the same shape as AbstractFileStore's.
			Constructor constructor = clasz.getConstructor(new Class[] { Map.class, String.class });
			fs=(FileStore)constructor.newInstance(new Object[]{configs, contextDir});
		} 
		catch (Exception e)
		{
			Throwable throwable=null;
			// Unwraps errors thrown inside the constructor so the log shows the real cause.
			if (e instanceof InvocationTargetException)
			{
				InvocationTargetException ie=(InvocationTargetException)e;
				throwable=ie.getTargetException();
			}
			else
			{
				throwable=e;
			}
			
			log.error(throwable.getMessage(),throwable);
		}

		return fs;
	}
}
