/*
 * An input message whose arguments arrive as a label-value list; it prints as namespace:operation
 * and empties the list on clear.
 */
package wsa.model;

import java.util.List;

import util.LabelValue;

/**
 * 方法的参数是通过参数列表（label-value）来进行传递的输入消息。
 */
public class ParamInMessage extends InMessage {

	private List<LabelValue> vls;

	public ParamInMessage(String namespace, String operation) {
		super(namespace, operation);
	}

	public List<LabelValue> getVls() {
		return vls;
	}

	public void setVls(List<LabelValue> vls) {
		this.vls = vls;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(namespace);
		sb.append(":");
		sb.append(operation);

		return sb.toString();
	}

	/**
	 * 销毁
	 */
	@Override
	public void clear() {
		super.clear();
		if (vls != null) {
			vls.clear();
			vls = null;
		}
	}
}
