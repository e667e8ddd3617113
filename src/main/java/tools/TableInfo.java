package tools;

import java.util.List;

import wsa.meta.model.Column;

/**
 * A table and its columns, for the table constants template.
 */
public class TableInfo {

	private String tableName;

	private List<Column> columns;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public List<Column> getColumns() {
		return columns;
	}

	public void setColumns(List<Column> columns) {
		this.columns = columns;
	}

}
