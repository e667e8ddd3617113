/*
 * Renders a word into an existing image in place, one bold character at a time, each in a font
 * picked at random from a fixed list.
 */
package wsa.security.captcha.text.renderer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Random;

/**
 * Draws each character in black with a randomly chosen font, spread evenly across the image
 * width with a little vertical jitter.
 */
public class DefaultWordRenderer implements WordRenderer {

	private static final String[] FONT_NAMES = { "Arial", "Courier", "Serif" };

	private static final Random RAND = new Random();

	@Override
	public void render(String word, BufferedImage image) {
		if (word == null || word.length() == 0)
			return;

		int width = image.getWidth();
		int height = image.getHeight();
		int len = word.length();
		// Splitting the width into len + 1 steps and starting at step/2 centres the characters;
		// e.g. width 148, height 50 and 4 characters give step 29, fontSize min(35, 37) = 35, and
		// x = 14, 43, 72, 101.
		int step = width / (len + 1);
		int fontSize = Math.max(8, Math.min((int) (height * 0.7), (int) (step * 1.3)));

		Graphics2D g = image.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setColor(Color.BLACK);
			int x = step / 2;
			for (int i = 0; i < len; i++) {
				g.setFont(new Font(FONT_NAMES[RAND.nextInt(FONT_NAMES.length)], Font.BOLD, fontSize));
				int jitter = RAND.nextInt(Math.max(1, height / 8));
				// Puts the baseline near the vertical centre: with height 50 and fontSize 35, y =
				// 42 - 4 + jitter - 3, so 35 to 40 as jitter runs 0 to 5.
				int y = (height + fontSize) / 2 - fontSize / 8 + jitter - height / 16;
				g.drawString(String.valueOf(word.charAt(i)), x, y);
				x += step;
			}
		} finally {
			g.dispose();
		}
	}
}
