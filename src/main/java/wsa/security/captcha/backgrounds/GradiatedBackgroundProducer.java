package wsa.security.captcha.backgrounds;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * A background shading diagonally from one color to another.
 */
public class GradiatedBackgroundProducer implements BackgroundProducer {

	private final Color fromColor;

	private final Color toColor;

	public GradiatedBackgroundProducer(Color from, Color to) {
		this.fromColor = from;
		this.toColor = to;
	}

	@Override
	public BufferedImage getBackground(int width, int height) {
		BufferedImage bg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bg.createGraphics();
		try {
			g.setPaint(new GradientPaint(0, 0, fromColor, width, height, toColor));
			g.fillRect(0, 0, width, height);
		} finally {
			g.dispose();
		}
		return bg;
	}

	/**
	 * Returns a new image: the background with the given image drawn over it.
	 */
	@Override
	public BufferedImage addBackground(BufferedImage img) {
		BufferedImage bg = getBackground(img.getWidth(), img.getHeight());
		Graphics2D g = bg.createGraphics();
		try {
			g.drawImage(img, 0, 0, null);
		} finally {
			g.dispose();
		}
		return bg;
	}
}
