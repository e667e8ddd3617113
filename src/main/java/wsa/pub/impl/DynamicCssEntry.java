/*
 * Serves a CSS file from the web application with every ".." replaced by the context path. The
 * rewritten text is cached under the raw request parameter. A missing parameter gives 400. A name
 * that does not end in ".css", or contains "..", "web-inf" or "meta-inf" in any letter case, gives
 * 403. A file that cannot be resolved gives 404.
 */
package wsa.pub.impl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import util.IOUtils;

import wsa.annotation.PubEntry;
import wsa.pub.IPubEntry;

@PubEntry(name="css", chnName="Css动态装载")
public class DynamicCssEntry implements IPubEntry {
	private static final String CSS_KEY = "css";
	
	/**
	 * Entries are only ever added, so a CSS file changed on disk keeps being served from its first
	 * read.
	 */
	private static final Map<String, String> cssTexts = new ConcurrentHashMap<String, String>();
	@Override
	public void doEntry(ServletContext scx, HttpServletRequest req,
			HttpServletResponse res) throws IOException, ServletException {
			String css = req.getParameter(CSS_KEY);
			if(css==null) {
				res.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			String lowerCss = css.toLowerCase();
			if(!lowerCss.endsWith(".css") || lowerCss.contains("..")
					|| lowerCss.contains("web-inf") || lowerCss.contains("meta-inf")) {
				res.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			String cssText = cssTexts.get(css);
			if(cssText==null) {
				String cssPath = scx.getRealPath(css);
				if(cssPath==null) {
					// getResource needs a leading slash; "css/a.css" is looked up as "/css/a.css".
					if(!css.startsWith("/")) {
						css = "/" + css;
					}
					java.net.URL cssUrl = scx.getResource(css);
					cssPath = cssUrl==null ? null : cssUrl.getPath();
				}
				if(cssPath==null || !new java.io.File(cssPath).isFile()) {
					res.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				String ctxPath = scx.getContextPath();
				FileInputStream fis = new FileInputStream(cssPath);
				try {
					String cssStr = IOUtils.inputStream2String(fis, Charset.forName("UTF-8"));
					// With context path "/app", "url(../img/a.png)" becomes "url(/app/img/a.png)".
					cssText = cssStr.replace("..", ctxPath);
					// The key is the original parameter, not css, which may have gained a leading
					// slash; this keeps it equal to the lookup key used above.
					cssTexts.put(req.getParameter(CSS_KEY), cssText);
				} finally {
					fis.close();
				}
			}
			
			OutputStream out = res.getOutputStream();
			out.write(cssText.getBytes("UTF-8"));
			out.close();
	}

}
