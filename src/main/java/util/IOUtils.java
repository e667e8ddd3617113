package util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * 流工具类. No method closes the streams it is given, except close.
 */
public final class IOUtils {
	private static final int BUFFER_SIZE = 4096;

	private IOUtils() {
	}

	/** Closes quietly; null is ignored and an IOException is swallowed. */
	public static void close(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			// ignore
		}
	}

	/** Copies all bytes and returns their count. */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[BUFFER_SIZE];
		long count = 0;
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			count += n;
		}
		return count;
	}

	/** Reads the whole stream as text in the given charset. */
	public static String inputStream2String(InputStream in, Charset charset) throws IOException {
		Reader reader = new InputStreamReader(in, charset);
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[BUFFER_SIZE];
		int n;
		while ((n = reader.read(buf)) != -1)
			sb.append(buf, 0, n);
		return sb.toString();
	}

	/** Reads the whole stream into a byte array. */
	public static byte[] toByteArray(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}
}
