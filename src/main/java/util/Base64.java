package util;

/**
 * Base64工具类
 */
public final class Base64 {

	private Base64() {
	}

	/** Decodes Base64 text; characters outside the alphabet, such as line breaks, are ignored. */
	public static byte[] decodeBase64(String str) {
		if (str == null)
			return null;
		return java.util.Base64.getMimeDecoder().decode(str);
	}
}
