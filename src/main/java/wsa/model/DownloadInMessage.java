/*
 * Carries an export or download request: file name, download and export types, string attributes,
 * column metadata, code lists for decoding values, typed parameters and subreports. The attributes
 * map is created on the first addAttribute, so getAttribute returns null both for an absent key
 * and before any attribute exists. clear first lets the parent clear its own state, then empties
 * and drops each collection this message holds.
 */
package wsa.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.LabelValue;
import util.TripleValues;

/**
 * Input message of an "Exporter" operation (file download, export or report).
 */
public class DownloadInMessage extends InMessage {

	private String fileName;

	private String downloadType;

	private String exportType;

	private Map<String, String> attributes;

	private List<ExportMetaData> metadatas;

	/** code name -> list of (id, name) pairs used to decode values */
	private Map<String, List<LabelValue>> rows;

	/** (name, type, value) */
	private List<TripleValues> params;

	/** subreport name -> value */
	private Map<String, String> subreports;

	public DownloadInMessage(String namespace, String operation) {
		super(namespace, operation);
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDownloadType() {
		return downloadType;
	}

	public void setDownloadType(String downloadType) {
		this.downloadType = downloadType;
	}

	public String getExportType() {
		return exportType;
	}

	public void setExportType(String exportType) {
		this.exportType = exportType;
	}

	/**
	 * Without this guard, reading before any addAttribute would throw NullPointerException.
	 */
	public String getAttribute(String key) {
		if (this.attributes == null)
			return null;

		return this.attributes.get(key);
	}

	public void addAttribute(String key, String value) {
		// A message that never receives an attribute keeps no map.
		if (this.attributes == null)
			this.attributes = new HashMap<String, String>();

		// A repeated key replaces its earlier value; the HashMap keeps no order.
		this.attributes.put(key, value);
	}

	public List<ExportMetaData> getMetadatas() {
		return metadatas;
	}

	public void setMetadatas(List<ExportMetaData> metadatas) {
		this.metadatas = metadatas;
	}

	public Map<String, List<LabelValue>> getRows() {
		return rows;
	}

	public void setRows(Map<String, List<LabelValue>> rows) {
		this.rows = rows;
	}

	public List<TripleValues> getParams() {
		return params;
	}

	public void setParams(List<TripleValues> params) {
		this.params = params;
	}

	public Map<String, String> getSubreports() {
		return subreports;
	}

	public void setSubreports(Map<String, String> subreports) {
		this.subreports = subreports;
	}

	/**
	 * Same namespace:operation form as the other in-messages; the fields of this class are left
	 * out.
	 */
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
		// Each collection is emptied in place before its reference is dropped, so a list or map
		// passed to a setter is also empty for any other code still holding it.
		if (attributes != null) {
			attributes.clear();
			attributes = null;
		}
		if (metadatas != null) {
			metadatas.clear();
			metadatas = null;
		}
		if (rows != null) {
			rows.clear();
			rows = null;
		}
		if (params != null) {
			params.clear();
			params = null;
		}
		if (subreports != null) {
			subreports.clear();
			subreports = null;
		}
	}
}
