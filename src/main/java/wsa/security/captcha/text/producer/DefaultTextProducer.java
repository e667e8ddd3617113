package wsa.security.captcha.text.producer;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Produces random text of a fixed length from letters and digits that are hard to confuse
 * (no 0/o, 1/l/i).
 */
public class DefaultTextProducer implements TextProducer {

	private static final char[] CHARS = "abcdefghjkmnpqrstuvwxyz23456789".toCharArray();

	private static final Random RAND = new SecureRandom();

	private final int length;

	public DefaultTextProducer(int length) {
		this.length = length;
	}

	@Override
	public String getText() {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(CHARS[RAND.nextInt(CHARS.length)]);
		}
		return sb.toString();
	}
}
