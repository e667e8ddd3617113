/*
 * String constants for mail setup: SSL socket factory class, receive protocol names, inbox folder
 * name.
 */
package wsa.mail;

public final class MailConstants {
	public static final String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
	public static final String POP3_PROVIDER = "POP3";
	public static final String IMAP_PROVIDER = "IMAP";	
	public static final String INBOX = "INBOX";
}
