package wsa.security.captcha;

import java.awt.image.BufferedImage;
import java.io.Serializable;

import wsa.security.captcha.backgrounds.BackgroundProducer;
import wsa.security.captcha.noise.CurvedLineNoiseProducer;
import wsa.security.captcha.noise.NoiseProducer;
import wsa.security.captcha.text.producer.DefaultTextProducer;
import wsa.security.captcha.text.producer.TextProducer;
import wsa.security.captcha.text.renderer.DefaultWordRenderer;
import wsa.security.captcha.text.renderer.WordRenderer;

/**
 * A captcha image and its answer, made with {@link Builder}. Only the answer is serialized; the
 * image is transient.
 */
public class Captcha implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String answer;

	private final transient BufferedImage image;

	private Captcha(Builder builder) {
		this.answer = builder.answer;
		this.image = builder.img;
	}

	public String getAnswer() {
		return answer;
	}

	public BufferedImage getImage() {
		return image;
	}

	/**
	 * Builds a captcha step by step on a transparent image of the given size, e.g.
	 * <code>new Captcha.Builder(148, 50).addText(4).addNoise().addBackground(bg).build()</code>.
	 */
	public static class Builder {

		private String answer = "";

		private BufferedImage img;

		public Builder(int width, int height) {
			img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		}

		/**
		 * Draws random text of the given length; it becomes the answer.
		 */
		public Builder addText(int length) {
			TextProducer producer = new DefaultTextProducer(length);
			WordRenderer renderer = new DefaultWordRenderer();
			String text = producer.getText();
			renderer.render(text, img);
			answer += text;
			return this;
		}

		/**
		 * Draws noise lines over the image.
		 */
		public Builder addNoise() {
			NoiseProducer noise = new CurvedLineNoiseProducer();
			noise.makeNoise(img);
			return this;
		}

		/**
		 * Puts the background behind what has been drawn so far.
		 */
		public Builder addBackground(BackgroundProducer producer) {
			img = producer.addBackground(img);
			return this;
		}

		public Captcha build() {
			return new Captcha(this);
		}
	}
}
