/*
 * Mutable bean with no validation, so every property may be null. toString prints all six
 * properties, nulls included, in a fixed order.
 */
package wsa.model;

/**
 * One exported column: the field name, its title and display style, an optional code set used
 * to decode values, and a value format.
 */
public class ExportMetaData {

	private String fieldName;

	private String title;

	private String style;

	private String code;

	private String format;

	private String idFieldName;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getIdFieldName() {
		return idFieldName;
	}

	public void setIdFieldName(String idFieldName) {
		this.idFieldName = idFieldName;
	}

	/**
	 * Example: fieldName NAME with only title Name set prints NAME[title=Name, style=null,
	 * code=null, format=null, id=null].
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(fieldName);
		sb.append("[title=").append(title);
		sb.append(", style=").append(style);
		sb.append(", code=").append(code);
		sb.append(", format=").append(format);
		sb.append(", id=").append(idFieldName);
		sb.append("]");

		return sb.toString();
	}
}
