package util;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求工具类
 */
public final class RequestUtil {

	private RequestUtil() {
	}

	/** The first address of X-Forwarded-For, else the request's remote address. */
	public static String getRemoteIpAddr(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (forwarded != null) {
			String ip = forwarded.split(",")[0].trim();
			if (ip.length() > 0)
				return ip;
		}
		return request.getRemoteAddr();
	}
}
