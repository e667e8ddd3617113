/*
 * Consumes MailInfo messages published on the mail channel and sends each one through MailManager.
 * Messages without recipient addresses are only logged, and send failures are logged rather than
 * rethrown.
 */
package wsa.mail;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wsa.msg.pubsub.AbstractMsgListener;
import wsa.msg.pubsub.PubSubException;

public class MailListener extends AbstractMsgListener {
	private static final Log log = LogFactory.getLog(MailListener.class);

	public MailListener(String channel, Serializable msg) {
		super(channel, msg);
	}

	@Override
	public void execute(Serializable msg) throws PubSubException {
		// The channel carries objects from MailManager.publishMail, so the payload is cast to
		// MailInfo without a check.
		MailInfo mailInfo = (MailInfo) msg;
		List<String> recipients = mailInfo.getRecipientTos();
		if (recipients == null || recipients.size() == 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("mailInfo->");
			sb.append(" subject:").append(mailInfo.getSubject());
			sb.append(",username:").append(mailInfo.getFromUserName());
			sb.append(".recipientTos is null.");
			log.info(sb.toString());
			return;
		}
		try {
			MailManager.getInstance().sendMail(mailInfo);
		} catch (Exception e) {
			log.error("send mail failed, subject:" + mailInfo.getSubject(), e);
		}
	}
}
