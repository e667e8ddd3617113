package wsa.security.captcha.backgrounds;

import java.awt.image.BufferedImage;

/**
 * A BackgroundProducer produces the background for the captcha
 */
public interface BackgroundProducer {
	
	/**
	 * Gets the image background
	 * @param width, the width of the image
	 * @param height, the height of the image
	 * @return a BufferedImage with background added to image
	 */
	BufferedImage getBackground(int width, int height);
	
	/**
	 * Adds a background to the image
	 * @param img, the image to add a background to
	 * @return the modified image
	 */
	public BufferedImage addBackground(BufferedImage img);
}
