package support;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wsa.cache.CacheManager;
import wsa.security.captcha.Captcha;

/** Test helper: a client of the web app started by {@link WebApp} that keeps its session cookie. */
public class Browser {
	public static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";

	public String sessionId;
	/** Where requests go, e.g. a {@link WebAppProcess}'s url; null: the {@link WebApp} of this JVM. */
	public String base;

	public static class Response {
		public int status;
		public String location;
		public String contentType;
		public String disposition;
		public byte[] bytes;

		public String text() throws Exception {
			return new String(bytes, "UTF-8");
		}
	}

	public Response get(String path) throws Exception {
		return send("GET", path, null, null, null);
	}

	public Response form(String path, String... namesAndValues) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		return send("POST", path, "application/x-www-form-urlencoded", sb.toString(), null);
	}

	/** A web-service call as the pages send it: XML in and out. */
	public Response xml(String path, String body) throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("req-stream-type", "xml");
		headers.put("res-stream-type", "xml");
		return send("POST", path, "text/xml; charset=UTF-8", body, headers);
	}

	/** An XML request for operation op of namespace ns: the op element inside Envelope/Body. */
	public Response call(String ns, String op, String inner) throws Exception {
		return xml("/services/" + ns + "/" + op, "<Envelope xmlns=\"" + SOAP + "\"><Body>" + inner + "</Body></Envelope>");
	}

	/**
	 * A request whose req-stream-type and res-stream-type headers are both type ("json", or any
	 * other value for plain text); GET when body is null.
	 */
	public Response typed(String path, String type, String contentType, String body) throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("req-stream-type", type);
		headers.put("res-stream-type", type);
		return send(body == null ? "GET" : "POST", path, contentType, body, headers);
	}

	public Response send(String method, String path, String contentType, String body, Map<String, String> headers)
			throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base != null ? base + path : WebApp.url(path)).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		if (sessionId != null)
			c.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
		if (headers != null)
			for (Map.Entry<String, String> h : headers.entrySet())
				c.setRequestProperty(h.getKey(), h.getValue());
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		Response r = new Response();
		r.status = c.getResponseCode();
		r.location = c.getHeaderField("Location");
		r.contentType = c.getContentType();
		r.disposition = c.getHeaderField("Content-Disposition");
		List<String> cookies = c.getHeaderFields().get("Set-Cookie");
		for (String cookie : cookies == null ? new ArrayList<String>() : cookies)
			if (cookie.startsWith("JSESSIONID="))
				sessionId = cookie.replaceFirst("JSESSIONID=([^;]*).*", "$1");
		InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null) {
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;)
				buf.write(b, 0, n);
			in.close();
		}
		r.bytes = buf.toByteArray();
		return r;
	}

	/** The session id as the server names it (the cookie adds Jetty's ".node0" worker suffix). */
	public String serverSessionId() {
		return sessionId == null ? null : sessionId.replaceFirst("\\.node\\d+$", "");
	}

	/** The captcha answer the web app keeps for this browser's session. */
	public String captchaAnswer() throws Exception {
		get("/pub/validatecode");
		Captcha captcha = (Captcha) CacheManager.getInstance().getCache("wsa.securities.random_validate_code").get(serverSessionId());
		return captcha.getAnswer();
	}

	/** Logs in through the login form with the right captcha; returns the login response. */
	public Response login(String user, String password) throws Exception {
		String code = captchaAnswer();
		return form("/j_security_check", "j_username", user, "j_password", password, "j_validatecode", code);
	}

	/**
	 * A multipart/form-data POST as an upload form sends it: name, value pairs; a name
	 * "file:&lt;field&gt;" sends a file part whose value is "&lt;file name&gt;|&lt;content&gt;".
	 */
	public Response multipart(String path, String... namesAndValues) throws Exception {
		String boundary = "----wsa" + System.nanoTime();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			String name = namesAndValues[i], value = namesAndValues[i + 1];
			sb.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"");
			if (name.startsWith("file:")) {
				int bar = value.indexOf('|');
				sb.append(name.substring(5)).append("\"; filename=\"").append(value, 0, bar)
						.append("\"\r\nContent-Type: application/octet-stream\r\n\r\n").append(value.substring(bar + 1));
			} else
				sb.append(name).append("\"\r\n\r\n").append(value);
			sb.append("\r\n");
		}
		sb.append("--").append(boundary).append("--\r\n");
		return send("POST", path, "multipart/form-data; boundary=" + boundary, sb.toString(), null);
	}
}
