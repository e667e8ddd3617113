package wsa.security.captcha.text.producer;

/**
 * This object is responsible for creating the text to be used on the captcha 
 */
public interface TextProducer {
	
	/**
	 * Gets a piece of text to be used by the captcha
	 * @return a piece of text
	 */
	String getText();
}
