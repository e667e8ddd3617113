package wsa.codegen.freemarker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A detail table of a master/detail page: its title, table, the key columns linking it to the
 * master, and its fields by column name in the order added.
 */
public class DetailInfo {

	private boolean editable;

	private String title;

	private String tableName;

	private String refId;

	private String masterId;

	private Map<String, ColumnInfo> fields = new LinkedHashMap<String, ColumnInfo>();

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getRefId() {
		return refId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public String getMasterId() {
		return masterId;
	}

	public void setMasterId(String masterId) {
		this.masterId = masterId;
	}

	/**
	 * Adds a field; a repeated column name replaces the earlier one.
	 */
	public void addField(String columnName, ColumnInfo field) {
		fields.put(columnName, field);
	}

	public Map<String, ColumnInfo> getFields() {
		return fields;
	}

}
