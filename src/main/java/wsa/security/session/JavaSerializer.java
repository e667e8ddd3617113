/*
 * Turns a User into bytes through its own writeObjectData hook and back through readObjectData,
 * reading with a CustomObjectInputStream bound to the loader given to setClassLoader;
 * deserializeAccessedTime pulls out only the last-accessed time without filling a User.
 */
package wsa.security.session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import wsa.security.User;

/**
 * 对User对象进行序列化/反序列化
 */
public class JavaSerializer {

	private ClassLoader loader;

	public void setClassLoader(ClassLoader loader) {
		this.loader = loader;
	}

	public byte[] serializeFrom(User user) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(bos));
		user.writeObjectData(oos);
		// Closing flushes the BufferedOutputStream into bos; calling toByteArray before this could
		// return truncated bytes.
		oos.close();
		return bos.toByteArray();
	}

	/**
	 * Null data returns null and leaves user untouched; otherwise the passed-in user is filled in
	 * place and returned.
	 */
	public User deserializeInto(byte[] data, User user) throws IOException, ClassNotFoundException {
		if (data == null) {
			return null;
		}

		BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(data));
		ObjectInputStream ois = new CustomObjectInputStream(bis, loader);

		//读自定义字段
		user.readObjectData(ois);

		return user;
	}

	public long deserializeAccessedTime(byte[] data) throws IOException, ClassNotFoundException {
		if (data == null) {
			return 0;
		}

		BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(data));
		ObjectInputStream ois = new CustomObjectInputStream(bis, loader);

		// Expects a long, then an object, then a Long; a different layout throws
		// ClassCastException or an IOException. Null data gives 0.
		ois.readLong(); // creationTime
		ois.readObject(); // id
		long lastAccessedTime = (Long) ois.readObject(); //lastAccessedTime
		
		return lastAccessedTime;
	}
}
