/*
 * Carries a stored procedure call request, namely input parameters as triples and output
 * parameters as label-value pairs, named by namespace and operation as toString shows. clear drops
 * both lists after the inherited clear.
 */
package wsa.model;

import java.util.List;

import util.LabelValue;
import util.TripleValues;

/**
 * The class to contain the incoming request information for stored procedure calling operation.
 *
 */
public class SpInMessage extends InMessage {
	private List<TripleValues> ins;
	private List<LabelValue> outs;

	public SpInMessage(String namespace, String operation) {
		super(namespace, operation);
	}

	public List<TripleValues> getIns() {
		return ins;
	}

	public void setIns(List<TripleValues> ins) {
		this.ins = ins;
	}

	public List<LabelValue> getOuts() {
		return outs;
	}

	public void setOuts(List<LabelValue> outs) {
		this.outs = outs;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.namespace);
		sb.append(":");
		sb.append(this.operation);

		return sb.toString();
	}

	/**
	 * Empties each list before nulling it, so other holders of the same list also see it empty.
	 */
	@Override
	public void clear() {
		super.clear();
		if (ins != null) {
			ins.clear();
			ins = null;
		}

		if (outs != null) {
			outs.clear();
			outs = null;
		}

	}
}
