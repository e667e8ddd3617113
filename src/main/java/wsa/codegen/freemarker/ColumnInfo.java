package wsa.codegen.freemarker;

/**
 * A column of the generated page: display settings from the request (name, comment, length,
 * align, seq) and metadata from v_ws_col_matainfo. Templates read these as bean properties.
 * Columns sort by seq, ascending.
 */
public class ColumnInfo implements Comparable<ColumnInfo> {

	private String columnName;

	private String comment;

	private int columnLen;

	/**
	 * CSS text-align style, or "" for the default alignment.
	 */
	private String columnAlign;

	private int seq;

	private boolean nullable;

	private int columnSize;

	private int decimalDigits;

	private String typeName;

	private int typeCode;

	private boolean primaryKey;

	private int pkPolicy;

	/**
	 * Code list the column refers to, taken from "Label(REFCODE)" in its comment; null if none.
	 */
	private String refCode;

	public int compareTo(ColumnInfo o) {
		return seq < o.seq ? -1 : (seq == o.seq ? 0 : 1);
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

	public int getColumnLen() {
		return columnLen;
	}

	public void setColumnLen(int columnLen) {
		this.columnLen = columnLen;
	}

	public String getColumnAlign() {
		return columnAlign;
	}

	public void setColumnAlign(String columnAlign) {
		this.columnAlign = columnAlign;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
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

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public int getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(int typeCode) {
		this.typeCode = typeCode;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	public int getPkPolicy() {
		return pkPolicy;
	}

	public void setPkPolicy(int pkPolicy) {
		this.pkPolicy = pkPolicy;
	}

	public String getRefCode() {
		return refCode;
	}

	public void setRefCode(String refCode) {
		this.refCode = refCode;
	}

}
