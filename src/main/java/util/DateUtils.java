package util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 */
public final class DateUtils {
	/** Pattern of dateToString(Date). */
	public static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private DateUtils() {
	}

	/**
	 * Parses "yyyy-MM-dd", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd HH:mm:ss", chosen by the number of
	 * colons. null gives null.
	 */
	public static Date convertStringToDate(String str) throws ParseException {
		if (str == null)
			return null;
		String s = str.trim();
		int colons = s.length() - s.replace(":", "").length();
		String pattern;
		if (colons == 0)
			pattern = "yyyy-MM-dd";
		else if (colons == 1)
			pattern = "yyyy-MM-dd HH:mm";
		else
			pattern = DATETIME_PATTERN;
		return stringToDate(pattern, s);
	}

	/** Parses the text with the SimpleDateFormat pattern. null gives null. */
	public static Date stringToDate(String pattern, String str) throws ParseException {
		if (str == null)
			return null;
		return new SimpleDateFormat(pattern).parse(str.trim());
	}

	/** Formats as "yyyy-MM-dd HH:mm:ss". null gives null. */
	public static String dateToString(Date date) {
		return dateToString(DATETIME_PATTERN, date);
	}

	/** Formats with the SimpleDateFormat pattern. null gives null. */
	public static String dateToString(String pattern, Date date) {
		if (date == null)
			return null;
		return new SimpleDateFormat(pattern).format(date);
	}
}
