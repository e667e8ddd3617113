package wsa.security.captcha.noise;

import java.awt.image.BufferedImage;

/**
 * Creates noise to be placed onto the captcha
 *
 */
public interface NoiseProducer {
	
	/**
	 * This method is responsible for modifying the captcha image. Generally by
	 * drawing something over the image
	 * @param image
	 */
	void makeNoise(BufferedImage image);
	
}
