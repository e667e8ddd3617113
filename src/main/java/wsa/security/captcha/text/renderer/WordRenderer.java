package wsa.security.captcha.text.renderer;

import java.awt.image.BufferedImage;

/**
 * This is the main interface for rendering captcha text onto an image.
 *
 */
public interface WordRenderer {
	/**
	 * Renders a word to an image
	 * @param word the word to be rendered
	 * @param image the image to render the word on
	 */
	public void render(String word, BufferedImage image);
}
