package wsa.model;

/**
 * Input message whose operation body is kept as raw xml for the handler to parse.
 */
public class CustomInMessage extends InMessage {

	private String xml;

	public CustomInMessage(String namespace, String operation) {
		super(namespace, operation);
	}

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.namespace);
		sb.append(":");
		sb.append(this.operation);

		return sb.toString();
	}

	@Override
	public void clear() {
		super.clear();
		xml = null;
	}
}
