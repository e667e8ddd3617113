/*
 * Carries an update request: rows of column-to-value maps added one at a time, optional in and out
 * parameters, free-form attributes, and flags such as delNotByPk and retrieve, all read back
 * through getters. toString gives namespace:operation. clear empties and nulls every collection
 * after the inherited clear, so addRow must not be called after clear because rows is then null.
 */
package wsa.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class to contain the incoming request information for update operation.
 *
 */
public class UpdateInMessage extends InMessage {
	private String type;
	private boolean delNotByPk;
	private boolean retrieve;
	private String tbl;
	private String fkname;
	private Map<String, String> attributes;
	/**
	 * Starts as an empty list, so getRows returns a list, not null, until clear runs.
	 */
	private List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
	private Map<String, String> inParams;
	private List<String> outParams;

	public UpdateInMessage(String namespace, String operation) {
		super(namespace, operation);
	}

	public boolean isDelNotByPk() {
		return delNotByPk;
	}

	public void setDelNotByPk(boolean delNotByPk) {
		this.delNotByPk = delNotByPk;
	}

	public Map<String, String> getInParams() {
		return inParams;
	}

	public void setInParams(Map<String, String> inParams) {
		this.inParams = inParams;
	}

	public List<String> getOutParams() {
		return outParams;
	}

	public void setOutParams(List<String> outParams) {
		this.outParams = outParams;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isRetrieve() {
		return retrieve;
	}

	public void setRetrieve(boolean retrieve) {
		this.retrieve = retrieve;
	}

	public String getTbl() {
		return tbl;
	}

	public void setTbl(String tbl) {
		this.tbl = tbl;
	}

	public String getFkname() {
		return fkname;
	}

	public void setFkname(String fkname) {
		this.fkname = fkname;
	}

	public List<HashMap<String, String>> getRows() {
		return rows;
	}

	/**
	 * Stores the given map itself, so later changes to it show up in the rows.
	 */
	public void addRow(HashMap<String, String> map) {
		rows.add(map);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.namespace);
		sb.append(":");
		sb.append(this.operation);

		return sb.toString();
	}

	/**
	 * Returns null both when no attribute was added and when the key is absent.
	 */
	public String getAttribute(String key) {
		if (this.attributes == null)
			return null;

		return this.attributes.get(key);
	}

	/**
	 * The map is created on first use, and a repeated key replaces its earlier value.
	 */
	public void addAttribute(String key, String value) {
		if (this.attributes == null)
			this.attributes = new HashMap<String, String>();

		this.attributes.put(key, value);
	}

	@Override
	public void clear() {
		super.clear();
		if (rows != null) {
			rows.clear();
			rows = null;
		}
		if (inParams != null) {
			inParams.clear();
			inParams = null;
		}
		if (outParams != null) {
			outParams.clear();
			outParams = null;
		}
		if (this.attributes != null) {
			this.attributes.clear();
			this.attributes = null;
		}
	}
}
