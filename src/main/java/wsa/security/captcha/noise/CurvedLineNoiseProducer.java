/*
 * Draws noise onto a captcha image in place: a fixed number of black, antialiased cubic curves,
 * each running from the left edge to the right edge.
 */
package wsa.security.captcha.noise;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.CubicCurve2D;
import java.awt.image.BufferedImage;
import java.util.Random;

/**
 * Draws a few random curved lines across the image.
 */
public class CurvedLineNoiseProducer implements NoiseProducer {

	private static final Random RAND = new Random();

	private static final int LINES = 2;

	@Override
	public void makeNoise(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();

		Graphics2D g = image.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(Color.BLACK);
			g.setStroke(new BasicStroke(1.5f));
			for (int i = 0; i < LINES; i++) {
				// Control points sit at x = 0, width/3, 2*width/3 and width, each with a random y
				// in [0, height); e.g. a 148-wide image gives x of 0, about 49.3, about 98.7 and
				// 148.
				CubicCurve2D curve = new CubicCurve2D.Float(0, RAND.nextInt(height),
						width / 3f, RAND.nextInt(height), width * 2 / 3f, RAND.nextInt(height),
						width, RAND.nextInt(height));
				g.draw(curve);
			}
		} finally {
			g.dispose();
		}
	}
}
