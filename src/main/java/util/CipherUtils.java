package util;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加解密工具类.
 * <p>
 * encrypt/decrypt are a reversible pair (AES with the fixed key below, Base64 text), used for
 * the connector user and password in the config files and for mail account passwords. To make
 * an encrypted value for a config file run
 * <code>java -cp WEB-INF/classes util.CipherUtils &lt;plain text&gt;</code>.
 */
public final class CipherUtils {
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private static final byte[] KEY = "wsa.CipherUtils!".getBytes(UTF_8);
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private CipherUtils() {
	}

	/** Encrypts the text; the result is Base64. null gives null. */
	public static String encrypt(String plain) {
		if (plain == null)
			return null;
		byte[] data = doCipher(Cipher.ENCRYPT_MODE, plain.getBytes(UTF_8));
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** Decrypts a value made by encrypt. null gives null. */
	public static String decrypt(String cipherText) {
		if (cipherText == null)
			return null;
		byte[] data = java.util.Base64.getDecoder().decode(cipherText.trim());
		return new String(doCipher(Cipher.DECRYPT_MODE, data), UTF_8);
	}

	private static byte[] doCipher(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, new SecretKeySpec(KEY, "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("cipher failed: " + e.getMessage(), e);
		}
	}

	/** The MD5 digest of the UTF-8 bytes of the text. */
	public static byte[] encryptByMd5(String plain) {
		return digest("MD5", plain);
	}

	/** Upper-case hex of the bytes. */
	public static String toHexString(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			chars[i * 2] = HEX[(bytes[i] >>> 4) & 0x0f];
			chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
		}
		return new String(chars);
	}

	/** MD5 of the text as lower-case hex. */
	public static String md5(String plain) {
		return md5Hex(plain);
	}

	/** MD5 of the text as lower-case hex. */
	public static String md5Hex(String plain) {
		return toHexString(digest("MD5", plain)).toLowerCase();
	}

	/** SHA-1 of the text as lower-case hex. */
	public static String sha1Hex(String plain) {
		return toHexString(digest("SHA-1", plain)).toLowerCase();
	}

	private static byte[] digest(String algorithm, String plain) {
		try {
			return MessageDigest.getInstance(algorithm).digest(plain.getBytes(UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Prints the encrypted form of the first argument, for the config files. */
	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("usage: java util.CipherUtils <plain text>");
			return;
		}
		System.out.println(encrypt(args[0]));
	}
}
