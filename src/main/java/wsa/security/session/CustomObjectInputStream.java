package wsa.security.session;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An ObjectInputStream that resolves classes with the given class loader first, then with the
 * default lookup.
 */
public class CustomObjectInputStream extends ObjectInputStream {

	private ClassLoader classLoader;

	public CustomObjectInputStream(InputStream in, ClassLoader classLoader) throws IOException {
		super(in);
		this.classLoader = classLoader;
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		if (classLoader != null) {
			try {
				return Class.forName(desc.getName(), false, classLoader);
			} catch (ClassNotFoundException e) {
				// fall back to the default lookup below
			}
		}
		return super.resolveClass(desc);
	}
}
