package stubs;

import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Stand-in for a mail server (SMTP, POP3 and IMAP): hands on to GreenMail, listening on
 * 127.0.0.1 at the ports the seed's mail accounts name (schema.sql, wml_sys_account and
 * wml_account): SMTP 3025, POP3 3110, IMAP 3143. No TLS. Its users (address, login, password) are
 * the seed's: the system sender wsa@localhost (wsa / wsa@123), and the mailboxes of the seed
 * users ADMIN admin@localhost (admin / admin1) and USER1 user1@localhost (user1 / user1). Mail to
 * any other address is kept in a mailbox created on delivery (login and password = the address).
 * The mail lives as long as the process.
 */
public final class MailStandIn {
	public static final int SMTP = 3025, POP3 = 3110, IMAP = 3143;
	private static GreenMail server;

	private MailStandIn() {
	}

	public static synchronized void start() {
		if (server != null)
			return;
		server = new GreenMail(new ServerSetup[] { new ServerSetup(SMTP, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(POP3, "127.0.0.1", ServerSetup.PROTOCOL_POP3),
				new ServerSetup(IMAP, "127.0.0.1", ServerSetup.PROTOCOL_IMAP) });
		server.start();
		server.setUser("wsa@localhost", "wsa", "wsa@123");
		server.setUser("admin@localhost", "admin", "admin1");
		server.setUser("user1@localhost", "user1", "user1");
	}

	/** Every mail received since the start (or the last {@link #clear()}), in arrival order. */
	public static MimeMessage[] received() {
		return server.getReceivedMessages();
	}

	/** The first mail received with this subject, waiting for it up to timeoutMs; null if none came. */
	public static MimeMessage find(String subject, long timeoutMs) throws Exception {
		for (long end = System.currentTimeMillis() + timeoutMs;; Thread.sleep(100)) {
			for (MimeMessage m : received())
				if (subject.equals(m.getSubject()))
					return m;
			if (System.currentTimeMillis() > end)
				return null;
		}
	}

	/** The text of a mail: its text parts, attachments included, one after the other. */
	public static String text(Part mail) throws Exception {
		Object c = mail.getContent();
		if (!(c instanceof MimeMultipart))
			return String.valueOf(c);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ((MimeMultipart) c).getCount(); i++)
			sb.append(text(((MimeMultipart) c).getBodyPart(i)));
		return sb.toString();
	}

	public static void clear() throws Exception {
		server.purgeEmailFromAllMailboxes();
	}

	public static synchronized void stop() {
		if (server == null)
			return;
		server.stop();
		server = null;
	}
}
