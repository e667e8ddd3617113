/*
 * Builds a list of class names from the classpath and reflects over each class to collect the wsa
 * annotations a caller asks for. findClassNames scans two roots, the location holding this class
 * (a jar or a classes directory) and the location holding wsa.properties, and turns each .class
 * path into a dotted class name. findAnnotations then loads every listed class with Class.forName,
 * keeps the class-level annotations that pass filterAnnotation and, when Operation is among the
 * filters, adds one entry per @Operation method. The find*Annotations helpers only choose the
 * filter set, and each call rescans the classpath because nothing is cached.
 */
package tools;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.StringUtils;

import wsa.annotation.Channel;
import wsa.annotation.Job;
import wsa.annotation.Operation;
import wsa.annotation.PubEntry;
import wsa.annotation.Service;
import wsa.annotation.WsFontend;

/**
 * 查找所有class上的指定annotation工具类
 *
 */
public class AnnotationFinder {
	
	/**
	 * Shared logger; every scan or class-load failure is logged and skipped rather than thrown to
	 * the caller.
	 */
	private static Log log = LogFactory.getLog(AnnotationFinder.class);
	
	private AnnotationFinder() {
	}
	
	/**
	 * 扫描classpath下所有class文件
	 * 
	 * @return 所有class文件完全包含包全名列表
	 */
	public static List<String> findClassNames() {
		
		// Accumulates names from both roots; recursiveDir skips names already present, while jar
		// entries and single-file hits are added as they are found.
		List<String> list = new ArrayList<String>();
		//扫描具有AnnotationFinder类定义的class文件
		URL url = ClasspathUrlScanner.findClassBase(AnnotationFinder.class);
		String urlString = url.toString();
				
		try {
			// A jar root is reported as jar:<url>!/, so dropping the four-character "jar:" prefix
			// and the trailing "!/" leaves the jar file's own URL, e.g. "jar:file:/lib/app.jar!/"
			// becomes "file:/lib/app.jar".
			if(urlString.endsWith("!/")) {
				urlString = urlString.substring(4);
				urlString = urlString.substring(0, urlString.length() - 2);
				url = new URL(urlString);
			}
			// A URL not ending in "/" is read as a jar, entry by entry; anything else is treated
			// as a classes directory.
			if(!urlString.endsWith("/")) { //jar			
				JarInputStream jar = new JarInputStream(url.openStream());
				ZipEntry entry = null;
				while((entry = jar.getNextJarEntry()) != null) {
					if(entry.isDirectory())
						continue;
					// Entry names use "/" and are relative to the jar root, so
					// "tools/AnnotationFinder.class" becomes "tools.AnnotationFinder" after
					// cutting at the first dot and swapping slashes for dots.
					String name = entry.getName();
					if(!name.endsWith(".class"))
						continue;
					//去扩展
					name = name.substring(0, name.indexOf("."));
					//替换所有/为.(包分隔符)
					name = name.replace("/", ".");
					list.add(name);
				}	
				jar.closeEntry();
				jar.close();
			} else { //classes
				urlString = url.toString();
				// The base URL's length is the prefix stripped from each file URL: with base
				// "file:/app/classes/", the file "file:/app/classes/tools/BeanInfo.class" leaves
				// "tools/BeanInfo.class", which then becomes "tools.BeanInfo".
				int len = urlString.length();
				File file = new File(URI.create(urlString));
				try {
					if(file.isDirectory()) {
						recursiveDir(file, list, len);
						
					} else {
						// When the base is a single file rather than a directory, only that file
						// is considered, and it is named by the same prefix-stripping rule.
						String name = file.getName();
						if(name.endsWith(".class")) {
							String urlstr = file.toURI().toURL().toString();
							urlstr = urlstr.substring(len);
							urlstr = urlstr.substring(0, urlstr.indexOf("."));
							urlstr = urlstr.replace("/", ".");
							list.add(urlstr);
						}
					}
				} catch(Exception e) {
					log.error(e);
				}
			}
		} catch(Exception e) {
			log.error(e);
		}
		//扫描具有wsa.properties定义的class文件
		url = ClasspathUrlScanner.findResourceBase("wsa.properties");
		// Second root: the location holding wsa.properties, so classes outside this class's own
		// jar or directory are listed too; if it is the same directory, the contains check in
		// recursiveDir keeps the names unique.
		urlString = url.toString();
		int len = urlString.length();
		File file = new File(URI.create(urlString));
		try {
			if(file.isDirectory()) {
				recursiveDir(file, list, len);
				
			} else {
				String name = file.getName();
				if(name.endsWith(".class")) {
					String urlstr = file.toURI().toURL().toString();
					urlstr = urlstr.substring(len);
					urlstr = urlstr.substring(0, urlstr.indexOf("."));
					urlstr = urlstr.replace("/", ".");
					list.add(urlstr);
				}
			}
		} catch(Exception e) {
			log.error(e);
		}
		
		return list;
	}
	
	/**
	 * Walks dir depth-first and appends the dotted name of every .class file; substrlen is the
	 * length of the root URL, which must be a prefix of each file URL for the cut to yield a
	 * package-relative path. An exception from URL conversion propagates out of the whole walk, so
	 * the caller logs it and the rest of that root is not scanned.
	 */
	private static void recursiveDir(File dir, List<String> list, 
			int substrlen) throws Exception {
		
		File[] files = dir.listFiles();
		int len = files.length;
		for(int i = 0;i < len;i++) {
			File file = files[i];								
			if(file.isDirectory()) {
				recursiveDir(file, list, substrlen);
			} else {
				String name = file.getName();
				if(name.endsWith(".class")) {
					String urlstr = file.toURI().toURL().toString();
					urlstr = urlstr.substring(substrlen);
					urlstr = urlstr.substring(0, urlstr.indexOf("."));
					urlstr = urlstr.replace("/", ".");
					if(!list.contains(urlstr))
						list.add(urlstr);
				}
			}
		}		
	}
	
	/**
	 * 查找所有class上的{@link wsa.annotation.Channel}
	 * @return 所有class上的{@link wsa.annotation.Channel}信息
	 */
	public static List<AnnotationInfo> findChannelAnnotations() {
		return findAnnotations(new Class<?>[]{Channel.class});		
	}
	
	/**
	 * 查找所有class上的{@link wsa.annotation.Service}
	 * @return 所有class上的{@link wsa.annotation.Service}信息
	 */
	public static List<AnnotationInfo> findServiceAnnotations() {
		return findAnnotations(new Class<?>[]{Service.class});		
	}
	
	/**
	 * 查找所有class上的{@link wsa.annotation.Operation}
	 * @return 所有class上的{@link wsa.annotation.Operation}信息
	 */
	public static List<AnnotationInfo> findOperationAnnotations() {
		// Service is included alongside Operation so that a class's @Service is recorded and its
		// namespace can be passed to operations that leave their own empty.
		return findAnnotations(new Class<?>[]{Service.class, Operation.class});		
	}
	
	/**
	 * 查找所有class上的{@link wsa.annotation.PubEntry}
	 * @return 所有class上的{@link wsa.annotation.PubEntry}信息
	 */
	public static List<AnnotationInfo> findPubEntryAnnotations() {
		return findAnnotations(new Class<?>[]{PubEntry.class});		
	}
	
	/**
	 * 查找所有class上的{@link wsa.annotation.Job}
	 * @return 所有class上的{@link wsa.annotation.Job}信息
	 */
	public static List<AnnotationInfo> findJobAnnotations() {
		return findAnnotations(new Class<?>[]{Job.class});		
	}
	
	public static List<AnnotationInfo> findWsFontendAnnotations() {
		return findAnnotations(new Class<?>[]{WsFontend.class});		
	}
	
	/**
	 * 查找所有class上的注解信息
	 * @return 所有class上的wsa.annotation.*信息
	 */
	public static List<AnnotationInfo> findAllAnnotations() {
		return findAnnotations(new Class<?>[]{Service.class, Operation.class,
				PubEntry.class, Job.class, Channel.class, WsFontend.class});
	}
	
	/**
	 * 查找class上的注解信息
	 * 
	 * @return class上的指定范围注解列表
	 */
	public static List<AnnotationInfo> findAnnotations(Class<?>[] filters) {
		List<String> classes = findClassNames();	
		// The classpath is rescanned on every call. hasOperation is true when some filter is
		// Operation itself or a supertype of it, such as Annotation.class, and only then are
		// methods inspected.
		boolean hasOperation = false;
		if(filters != null && filters.length > 0) {
			int len = filters.length;
			for(int i = 0;i < len;i++) {
				Class<?> filterClasz = filters[i];
				if(filterClasz.isAssignableFrom(Operation.class)) {
					hasOperation = true;
					break;
				}
			}
		}
		List<AnnotationInfo> annotations = new ArrayList<AnnotationInfo>();
		Iterator<String> it = classes.iterator();
		while(it.hasNext()) {
			String classname = it.next();
			
			Class<?> clasz = null;
			try {
				// Class.forName initializes each class and runs its static initializers; Throwable
				// is caught, so a class that fails to link or initialize is logged and skipped.
				clasz = Class.forName(classname);
			} catch(Throwable e) {
				log.error(e);
			}
			// Annotation types themselves are skipped, so their own meta-annotations are never
			// reported.
			if(clasz == null || Annotation.class.isAssignableFrom(clasz))
				continue;
						
			// getDeclaredAnnotations ignores inherited annotations, so a subclass of an annotated
			// class does not match; each matching annotation yields its own AnnotationInfo.
			Annotation[] anns = clasz.getDeclaredAnnotations();
			int len = anns.length;
			AnnotationInfo annotationInfo = null;
			for(int i = 0;i < len;i++) {				
				Annotation annotation = anns[i];
				if(filterAnnotation(annotation, filters)) {
					annotationInfo = new AnnotationInfo(clasz, annotation);
					annotations.add(annotationInfo);
				}
			}
			
			if(!hasOperation)
				continue;
				
			// getDeclaredMethods returns declared methods of any visibility but not inherited
			// ones; each method carrying @Operation yields one entry, whether or not the class
			// itself matched a filter.
			Method[] methods = clasz.getDeclaredMethods();
			len = methods.length;
			if(len == 0)
				continue;
			for(int i = 0;i < len;i++) {
				Method method = methods[i];
				Operation operation = method.getAnnotation(Operation.class);
				if(operation != null) {
					AnnotationInfo operationAnnotationInfo = 
						new AnnotationInfo(clasz, method, operation);
					// annotationInfo holds the last class-level annotation that matched the
					// filters, and it is used only when it is a Service. An operation with an empty
					// namespace takes the service's namespace.
					if(annotationInfo != null && annotationInfo.getAnnotation() instanceof Service) {
						Service service = (Service)annotationInfo.getAnnotation();
						String operationNs = operation.namespace(); 
						if(StringUtils.isEmpty(operationNs)) {
							String namespace = service.namespace();
							operationAnnotationInfo.setNamespace(namespace);
						}
					}
					annotations.add(operationAnnotationInfo);
				}
			}
		}
		
		classes.clear();
		return annotations;
	}
	
	/**
	 * Returns true when the annotation's type equals a filter or a filter is a supertype of it; an
	 * empty filter array matches nothing.
	 */
	private static boolean filterAnnotation(Annotation annotation, 
			Class<?>[] filters) {
		//过滤
		int len = filters.length;		
		for(int i = 0;i < len;i++) {
			Class<?> filter = filters[i];
			Class<? extends Annotation> ann = annotation.annotationType();
			if(filter.isAssignableFrom(ann))
				return true;				
		}
		return false;
	}
}
