package tools;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Finds the classpath root (directory or jar) a class or resource is loaded from.
 * A directory root is returned as File.toURI().toURL() gives it, e.g. "file:/app/classes/";
 * a jar root as "jar:file:/app/lib/x.jar!/".
 */
public class ClasspathUrlScanner {

	private ClasspathUrlScanner() {
	}

	/**
	 * The classpath root the class file of clasz was loaded from.
	 */
	public static URL findClassBase(Class<?> clasz) {
		String resource = clasz.getName().replace('.', '/') + ".class";
		return findBase(clasz.getResource("/" + resource), resource);
	}

	/**
	 * The classpath root holding resource, a path relative to the root such as "wsa.properties".
	 * Throws IllegalArgumentException when the resource is not on the classpath.
	 */
	public static URL findResourceBase(String resource) {
		return findBase(ClasspathUrlScanner.class.getResource("/" + resource), resource);
	}

	private static URL findBase(URL url, String resource) {
		if (url == null) {
			throw new IllegalArgumentException("Not found on the classpath: " + resource);
		}
		try {
			if ("file".equals(url.getProtocol())) {
				// Climb one directory per path segment of the resource, then rebuild the URL
				// the way File gives it, with the trailing "/".
				File file = new File(url.toURI());
				int depth = resource.split("/").length;
				for (int i = 0; i < depth; i++) {
					file = file.getParentFile();
				}
				return file.toURI().toURL();
			}
			String urlString = url.toString();
			if ("jar".equals(url.getProtocol())) {
				// "jar:file:/x.jar!/a/b/C.class" gives "jar:file:/x.jar!/".
				return new URL(urlString.substring(0, urlString.lastIndexOf("!/") + 2));
			}
			// Other protocols: cut the resource path off the end.
			return new URL(urlString.substring(0, urlString.length() - resource.length()));
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

}
