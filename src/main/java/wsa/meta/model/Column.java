/*
 * Mutable serializable bean for one column from the database dictionary: table, name, comment,
 * type code, size, decimal digits, nullability and default text. Identity rests on columnName
 * alone, so two columns with the same name in different tables are equal and collapse to one entry
 * in a HashSet. toString prints just the name.
 */
package wsa.meta.model;

import java.io.Serializable;

/**
 * A table column as read from the database dictionary. Two columns are equal when their column
 * names are equal.
 */
public class Column implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tableName;

	private String columnName;

	private String comment;

	/** a java.sql.Types code */
	private int typeCode;

	private int columnSize;

	private int decimalDigits;

	private boolean nullable;

	private String defaultValue;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public int getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(int typeCode) {
		this.typeCode = typeCode;
	}

	public int getColumnSize() {
		return columnSize;
	}

	public void setColumnSize(int columnSize) {
		this.columnSize = columnSize;
	}

	public int getDecimalDigits() {
		return decimalDigits;
	}

	public void setDecimalDigits(int decimalDigits) {
		this.decimalDigits = decimalDigits;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * True when the column has a non-blank default value.
	 */
	public boolean isDefaultValue() {
		// Example: a default of "  " counts as none, while "0" counts as a default.
		return defaultValue != null && defaultValue.trim().length() > 0;
	}

	@Override
	public int hashCode() {
		// Hashes only columnName so it agrees with equals; a null name hashes to 0.
		return columnName == null ? 0 : columnName.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Column))
			return false;
		Column other = (Column) obj;
		// Two columns with null names are equal.
		if (columnName == null)
			return other.columnName == null;
		return columnName.equals(other.columnName);
	}

	public String toString() {
		// Returns null when columnName is unset.
		return columnName;
	}
}
