/*
 * Checks that AnnotationFinder.findClassNames finds classes both in a classes folder and inside a
 * jar. scan builds a URLClassLoader with a null parent from three URLs: the finder's root, a conf
 * folder holding wsa.properties and one annotation class, and the commons-logging location. It
 * then calls findClassNames by reflection on the copy loaded there. The expected result is the
 * four finder classes from the root plus the annotation class from the conf folder, sorted.
 */
package tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.commons.logging.LogFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The class scan of AnnotationFinder.findClassNames: the classpath root of the finder itself (a
 * folder or a jar) and the folder holding wsa.properties, in a class loader of their own.
 */
public class AnnotationFinderTest {
	/**
	 * Compiled classes copied from target/classes into each root; the isolated loader loads them,
	 * and the scan must report them.
	 */
	private static final String[] FINDER = { "tools/AnnotationFinder", "tools/ClasspathUrlScanner", "tools/AnnotationInfo", "util/StringUtils" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static byte[] classFile(String name) throws Exception {
		return Files.readAllBytes(new File("target/classes/" + name + ".class").toPath());
	}

	@SuppressWarnings("unchecked")
	private List<String> scan(File finderRoot) throws Exception {
		File conf = tmp.newFolder("conf dir"); // a blank, to check the URL arithmetic on %20
		new File(conf, "wsa.properties").createNewFile();
		new File(conf, "wsa/annotation").mkdirs();
		Files.write(new File(conf, "wsa/annotation/Service.class").toPath(), classFile("wsa/annotation/Service"));
		URL logging = LogFactory.class.getProtectionDomain().getCodeSource().getLocation();
		// A null parent keeps the test class path out, so only these three URLs are searched.
		URLClassLoader cl = new URLClassLoader(new URL[] { finderRoot.toURI().toURL(), conf.toURI().toURL(), logging }, null);
		// Invoked reflectively because the tools.AnnotationFinder wanted is the copy in cl, not
		// the test's own class.
		List<String> names = new ArrayList<String>((List<String>) cl.loadClass("tools.AnnotationFinder").getMethod("findClassNames").invoke(null));
		cl.close();
		// Sorting removes any dependence on file system or jar entry order.
		Collections.sort(names);
		return names;
	}

	@Test
	public void scansAFolderAndAJar() throws Exception {
		List<String> expected = Arrays.asList("tools.AnnotationFinder", "tools.AnnotationInfo", "tools.ClasspathUrlScanner", "util.StringUtils",
				"wsa.annotation.Service");

		File dir = tmp.newFolder("classes dir");
		for (String name : FINDER) {
			File f = new File(dir, name + ".class");
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), classFile(name));
		}
		assertEquals(expected, scan(dir));

		// Emptying the temporary folder leaves only the jar as the finder root, and lets
		// newFolder("conf dir") succeed again, since it fails on an existing folder.
		tmp.delete();
		tmp.create();
		File jar = tmp.newFile("app.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		for (String name : FINDER) {
			out.putNextEntry(new ZipEntry(name + ".class"));
			out.write(classFile(name));
		}
		out.close();
		assertEquals(expected, scan(jar));
	}
}
