package message;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 系统配置与消息资源. Holds wsa.properties from the classpath root, other properties files read
 * on demand, and the resource bundles.
 */
public final class Messages {
	private static final Log log = LogFactory.getLog(Messages.class);

	/** Main configuration file on the classpath root. */
	public static final String CONFIG_FILE = "wsa.properties";
	/** Base name of the UI message bundle. */
	public static final String MESSAGES_BUNDLE = "messages";

	private static final Messages instance = new Messages();

	/** wsa.properties; callers may add entries (e.g. the ws_sys_profile rows). */
	private final Properties properties;
	/** Other files read by getProperty(file, key). */
	private final Map<String, Properties> fileCache = new ConcurrentHashMap<String, Properties>();
	private String appName;

	private Messages() {
		properties = loadProperties(CONFIG_FILE);
	}

	public static Messages getInstance() {
		return instance;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	/** The live wsa.properties object. */
	public Properties getProperties() {
		return properties;
	}

	/** A value from wsa.properties, or null. */
	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	/** A value from the named classpath properties file, which is read once and kept. */
	public String getProperty(String file, String key) {
		Properties prop = fileCache.get(file);
		if (prop == null) {
			prop = loadProperties(file);
			fileCache.put(file, prop);
		}
		return prop.getProperty(key);
	}

	/** Forgets a file read by getProperty(file, key), so the next call reads it again. */
	public void removeProperties(String file) {
		fileCache.remove(file);
	}

	/**
	 * The properties of a class: the resource &lt;SimpleName&gt;.properties next to the class,
	 * read anew on each call; empty if there is none.
	 */
	public Properties getProperties(Class<?> clasz) {
		Properties prop = new Properties();
		String resource = clasz.getSimpleName() + ".properties";
		InputStream in = clasz.getResourceAsStream(resource);
		if (in == null) {
			log.warn("properties not found for " + clasz.getName() + ": " + resource);
			return prop;
		}
		load(prop, in, resource);
		return prop;
	}

	/** Reads a properties file from the classpath root; empty if it is missing or unreadable. */
	public static Properties loadProperties(String resource) {
		Properties prop = new Properties();
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null)
			cl = Messages.class.getClassLoader();
		InputStream in = cl.getResourceAsStream(resource);
		if (in == null) {
			log.warn("properties not found on the classpath: " + resource);
			return prop;
		}
		load(prop, in, resource);
		return prop;
	}

	private static void load(Properties prop, InputStream in, String resource) {
		try {
			prop.load(in);
		} catch (IOException e) {
			log.error("can't read " + resource, e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/** The UI message bundle ("messages") for the locale. */
	public static ResourceBundle getBundle(Locale locale) {
		return ResourceBundle.getBundle(MESSAGES_BUNDLE, locale);
	}

	/** The named bundle for the locale, or null if there is none. */
	public static ResourceBundle getBundle(String baseName, Locale locale) {
		try {
			return ResourceBundle.getBundle(baseName, locale);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	/** Drops the files read by getProperty(file, key). */
	public void destroy() {
		fileCache.clear();
	}
}
