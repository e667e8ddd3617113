package wsa.msg.pubsub;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Test listener, registered in ws_msg_sub by MsgSubscriberTest: keeps what it is handed. */
public class RecordingListener extends AbstractMsgListener {
	static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	private final String channel;

	public RecordingListener(String channel, Serializable msg) {
		super(channel, msg);
		this.channel = channel;
	}

	@Override
	public void execute(Serializable message) {
		received.add(channel + ":" + message);
	}
}
