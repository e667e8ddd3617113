package wsa.model;

import java.util.List;

import util.LabelValue;

/**
 * Input message of a "Sql" operation: the sql text comes from the request or the operation
 * definition, with optional custom parameters.
 */
public class CommandInMessage extends InMessage {

	private boolean export;

	private List<LabelValue> params;

	public CommandInMessage(String namespace, String operation) {
		super(namespace, operation);
	}

	public boolean isExport() {
		return export;
	}

	public void setExport(boolean export) {
		this.export = export;
	}

	public List<LabelValue> getParams() {
		return params;
	}

	public void setParams(List<LabelValue> params) {
		this.params = params;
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
		if (params != null) {
			params.clear();
			params = null;
		}
	}
}
