/*
 * Wraps a batch of input messages together with a transaction attribute; the pack counts as
 * transactional once a non-blank attribute is set.
 */
package wsa.model;

import java.util.List;

/**
 * 包裹需要传递进的多个输入消息及其事务属性
 */
public class InMessagePack {

	private boolean isTransation; // 这个请求是否是个事务
	private String txAttribute;
	private List<InMessage> inmsgs;

	public List<InMessage> getInmsgs() {
		return inmsgs;
	}

	public void setInmsgs(List<InMessage> inmsgs) {
		this.inmsgs = inmsgs;
	}

	public boolean isTransation() {
		return isTransation;
	}

	public String getTxAttribute() {
		return txAttribute;
	}

	public void setTxAttribute(String txAttribute) {
		// Null or whitespace-only input is ignored, so the flag and attribute keep their earlier
		// values and the flag is never switched back off here.
		if (txAttribute != null && txAttribute.trim().length() > 0) {
			this.isTransation = true;
			this.txAttribute = txAttribute;
		}
	}

	/**
	 * 销毁
	 */
	public void clear() {
		if (inmsgs != null) {
			inmsgs.clear();
			inmsgs = null;
		}
	}
}
