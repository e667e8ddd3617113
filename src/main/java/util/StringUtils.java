package util;

import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import wsa.xml.XmlBufferWriter;

/**
 * 字符串工具类
 */
public final class StringUtils {
	private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final Charset GBK = Charset.forName("GBK");
	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };

	private StringUtils() {
	}

	/** null, "" or only whitespace. */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** The trimmed text, or null when that is empty. */
	public static String trimToNull(String str) {
		if (str == null)
			return null;
		String s = str.trim();
		return s.length() == 0 ? null : s;
	}

	/** Whether the text contains any whitespace character. */
	public static boolean hasWhitespace(String str) {
		if (str == null)
			return false;
		for (int i = 0; i < str.length(); i++) {
			if (Character.isWhitespace(str.charAt(i)))
				return true;
		}
		return false;
	}

	/** Whether the text contains a Chinese (CJK unified ideograph) character. */
	public static boolean hasChinese(String str) {
		if (str == null)
			return false;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c >= '\u4e00' && c <= '\u9fa5')
				return true;
		}
		return false;
	}

	/** Re-decodes text read as ISO-8859-1 as UTF-8. */
	public static String iso8859ToUtf8(String str) {
		if (str == null)
			return null;
		return new String(str.getBytes(ISO_8859_1), UTF_8);
	}

	/** GBK bytes of the text as an ISO-8859-1 string (e.g. for HTTP headers). */
	public static String gbkToIso8859(String str) {
		if (str == null)
			return null;
		return new String(str.getBytes(GBK), ISO_8859_1);
	}

	/** XML-escapes &amp; &lt; &gt; &quot; and &apos;; null gives "". */
	public static String normalXml(String str) {
		return XmlBufferWriter.escapeXml(str);
	}

	/** The trimmed text as an int, or the default when it is null or not a number. */
	public static int parseInt(String str, int defaultValue) {
		if (str == null)
			return defaultValue;
		try {
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** Joins the elements with the separator; a null element gives "", a null array null. */
	public static String join(Object[] array, String separator) {
		if (array == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0)
				sb.append(separator);
			if (array[i] != null)
				sb.append(array[i]);
		}
		return sb.toString();
	}

	/** The elements joined with ","; null gives "". */
	public static String arrayToString(Object[] array) {
		if (array == null)
			return "";
		return join(array, ",");
	}

	/** A byte count in readable form, e.g. 1536 gives "1.5 KB". */
	public static String formatBitSize(long size) {
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
			value = value / 1024;
			unit++;
		}
		return new DecimalFormat("0.##").format(value) + " " + SIZE_UNITS[unit];
	}

	/** The trimmed, non-empty elements as a list. */
	public static List<String> stringToList(String[] array) {
		List<String> list = new ArrayList<String>();
		if (array == null)
			return list;
		for (int i = 0; i < array.length; i++) {
			String s = trimToNull(array[i]);
			if (s != null)
				list.add(s);
		}
		return list;
	}

	/** The elements as a list, unchanged. */
	public static List<String> strToList(String[] array) {
		List<String> list = new ArrayList<String>();
		if (array == null)
			return list;
		for (int i = 0; i < array.length; i++)
			list.add(array[i]);
		return list;
	}
}
