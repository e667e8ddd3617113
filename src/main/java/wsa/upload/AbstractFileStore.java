/*
 * Base for FileStore implementations that keeps the configuration map and repository directory
 * passed at construction.
 */
package wsa.upload;

import java.util.Map;

public abstract class AbstractFileStore implements FileStore
{
	private Map<String, String> prop;
	private String contextDir;
	
	public AbstractFileStore(Map<String, String> prop, String contextDir)
	{
		this.prop = prop;
		this.contextDir = contextDir;
	}
	
	public Map<String, String> getStoreConfig()
	{
		return prop;
	}
	
	public String getContextDir()
	{
		return contextDir;
	}
}
