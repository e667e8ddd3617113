package support;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Test helper: changes keys of a classpath config file (e.g. cache.properties) for the web app
 * of this JVM. Call it before {@link WebApp#start()}: message.Messages.loadProperties reads
 * through the thread context class loader, which also becomes the parent of the web app's
 * loader, so the changed copy is what the app reads.
 */
public final class Config {
	private Config() {
	}

	public static void set(final String file, String... keysAndValues) throws Exception {
		ClassLoader parent = Thread.currentThread().getContextClassLoader();
		Properties p = new Properties();
		InputStream in = parent.getResourceAsStream(file);
		p.load(in);
		in.close();
		for (int i = 0; i < keysAndValues.length; i += 2)
			p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		File f = File.createTempFile("wsa-", "-" + file);
		f.deleteOnExit();
		OutputStream out = new FileOutputStream(f);
		p.store(out, null);
		out.close();
		final URL url = f.toURI().toURL();
		Thread.currentThread().setContextClassLoader(new ClassLoader(parent) {
			@Override
			public URL getResource(String name) {
				return file.equals(name) ? url : super.getResource(name);
			}
		});
	}
}
