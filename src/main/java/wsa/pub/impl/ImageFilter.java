/*
 * Draws a 148x50 PNG captcha with a configurable text length, noise and a plain white gradient
 * background. It stores the captcha so a later request can check the answer. When caching is
 * available, the whole captcha goes into a cache under the session id; otherwise only its answer
 * is kept as a session attribute. The text length and the storage choice are each read once and
 * kept in static fields shared by every instance.
 */
package wsa.pub.impl;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import message.Messages;

import util.IOUtils;
import util.StringUtils;

import wsa.annotation.PubEntry;
import wsa.cache.Cache;
import wsa.cache.CacheManager;
import wsa.pub.IPubEntry;
import wsa.security.captcha.Captcha;
import wsa.security.captcha.backgrounds.GradiatedBackgroundProducer;

@PubEntry(name = "validatecode",chnName = "验证码")
public class ImageFilter implements IPubEntry {
	private static int _width = 148;
	private static int _height = 50;
	private static final List<Color> COLORS = new ArrayList<Color>(2);
	private static final List<Font> FONTS = new ArrayList<Font>(3);
	private static Cache cache;
	private static volatile int cacheable = -1;
	private static int textLength = -1;
	static {
		COLORS.add(Color.BLACK);
		COLORS.add(Color.BLACK);

		FONTS.add(new Font("Geneva", Font.ITALIC, 48));
		FONTS.add(new Font("Courier", Font.BOLD, 48));
		FONTS.add(new Font("Arial", Font.BOLD, 48));
	}

	public ImageFilter() {
	}

	@Override
	public void doEntry(ServletContext scx, HttpServletRequest req,
			HttpServletResponse res) throws IOException, ServletException {
		// -1 means the setting is not read yet. A blank value or a negative number falls back to
		// 4, and " 6 " trims to 6. A value of 0 is kept as it is.
		if (textLength==-1) {
			Messages msgs = Messages.getInstance();
			String length = msgs.getProperty("securities.validatecode.length");
			length = StringUtils.trimToNull(length);
			if (StringUtils.isEmpty(length))
				textLength = 4;
			else
				textLength = Integer.parseInt(length);
			if (textLength < 0)
				textLength = 4;
		}
		Captcha captcha = new Captcha.Builder(_width, _height)
				.addText(textLength).addNoise()
				.addBackground(new GradiatedBackgroundProducer(Color.WHITE, Color.WHITE)).build();
			
		String sessionId = req.getSession().getId();
		// -1 means undecided, 1 means store in the cache, 0 means store in the session. The choice
		// is made on the first request only.
		if (cacheable==-1) {
			if (CacheManager.getInstance().isCachable()) {
				cache = CacheManager.getInstance().getCache("wsa.securities.random_validate_code");
				cacheable = 1;
			} else {
				cacheable = 0;
			}
		}
		if (cacheable==1) {
			if (sessionId != null) {
				cache.put(sessionId, captcha);
			} 
		} else {
			req.getSession().setAttribute("wsa.securities.random_validate_code", captcha.getAnswer());
		}
		// no-store makes each image load hit the server and replace the stored answer for this
		// session.
		res.setHeader("Cache-Control", "private,no-cache,no-store");
		res.setContentType("image/png");
		
		OutputStream out = res.getOutputStream();
		try{
			ImageIO.write(captcha.getImage(), "png", out);
		} catch(Exception e) {
			
		} finally {
			IOUtils.close(out);
		}
	}
}
