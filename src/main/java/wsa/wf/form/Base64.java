/*
 * Turns bytes into text and back in the Base64 layout of three bytes to four characters, using the
 * table base64EncodeChars for both directions. encode makes table indices from six bits at a time.
 * decode looks each character up in the same table, so text from encode is meant to be read back
 * with decode.
 */
package wsa.wf.form;

import java.io.ByteArrayOutputStream;

public final class Base64 {
	private Base64() {
		
	}

	/**
	 * Holds 65 entries. Indices 0 to 63 stand for the six-bit values. Both methods depend on this
	 * order, so changing it changes every encoded string.
	 */
	private static char[] base64EncodeChars = { 
			'G','L','3','o','B','F','4','T','H','s','8','0',
			'E','k','U','a','1','e','K','z','2','f','m','l',
			'D','d','P','r','y','5','O','7','/','V','c','t',
			'g','p','R','=','x','9','C','v','Y','b','Z','Q',
			'I','N','W','M','X','u','J','j','A','n','+','S',
			'q','h','6','w','i' };

	
	/**
	 * Writes four characters for each started group of three bytes. A last group of one byte gets
	 * two pad characters, and a last group of two bytes gets one. For example, 4 bytes give 8
	 * characters. Empty input gives an empty string.
	 */
	public static String encode(byte[] data) {
		StringBuilder sb = new StringBuilder();
		int len = data.length;
		int i = 0;
		int b1, b2, b3;
		while (i < len) {
			b1 = data[i++] & 0xff;
			if (i == len) {
				sb.append(base64EncodeChars[b1 >>> 2]);
				sb.append(base64EncodeChars[(b1 & 0x3) << 4]);
				// index 64 is the padding character
				sb.append(base64EncodeChars[64]);
				sb.append(base64EncodeChars[64]);
				break;
			}
			b2 = data[i++] & 0xff;
			if (i == len) {
				sb.append(base64EncodeChars[b1 >>> 2]);
				sb.append(base64EncodeChars[((b1 & 0x03) << 4)
						| ((b2 & 0xf0) >>> 4)]);
				sb.append(base64EncodeChars[(b2 & 0x0f) << 2]);
				sb.append(base64EncodeChars[64]);
				break;
			}
			b3 = data[i++] & 0xff;
			sb.append(base64EncodeChars[b1 >>> 2]);
			sb.append(base64EncodeChars[((b1 & 0x03) << 4)
					| ((b2 & 0xf0) >>> 4)]);
			sb.append(base64EncodeChars[((b2 & 0x0f) << 2)
					| ((b3 & 0xc0) >>> 6)]);
			sb.append(base64EncodeChars[b3 & 0x3f]);
		}
		return sb.toString();
	}
	
	/**
	 * Takes the string's bytes in the platform default charset. Each of the four loops skips
	 * characters that are not in the table, and decoding stops when a slot finds no table
	 * character left.
	 */
	public static byte[] decode(String str) {
		byte[] data = str.getBytes();
		int len = data.length;
		int b1, b2, b3, b4, c1;
		String keyStr = new String(base64EncodeChars);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(len);
		int i = 0;

		while (i < len) {
			/* b1 */
			do {
				b1 = keyStr.indexOf(data[i++]);
			} while (i < len && b1 == -1);
			if (b1 == -1)
				break;

			/* b2 */
			do {
				b2 = keyStr.indexOf(data[i++]);
			} while (i < len && b2 == -1);
			if (b2 == -1)
				break;

			c1 = (b1 << 2) | ((b2 & 0x30) >>> 4);
			if (c1 == '@' || c1 == 0) {
			} else {
				buf.write(c1);
			}

			/* b3 */
			do {
				b3 = data[i++];
				b3 = keyStr.indexOf(b3);
			} while (i < len && b3 == -1);
			if (b3 == -1)
				break;

			c1 = ((b2 & 0x0f) << 4) | ((b3 & 0x3c) >>> 2);
			if (c1 == '@' || c1 == 0) {
			} else {
				buf.write(c1);
			}

			/* b4 */
			do {
				b4 = data[i++];
				b4 = keyStr.indexOf(b4);
			} while (i < len && b4 == -1);
			if (b4 == -1)
				break;

			c1 = ((b3 & 0x03) << 6) | b4;
			if (c1 == '@' || c1 == 0) {
			} else {
				buf.write(c1);
			}
		}

		return buf.toByteArray();
	}
}
