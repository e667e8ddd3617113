/*
 * A serializable pair of label and value strings, made empty and filled through setters or filled
 * at once by the two-argument constructor.
 */
package util;

import java.io.Serializable;

/**
 * 名称/值对
 */
public class LabelValue implements Serializable {
	private static final long serialVersionUID = 1L;

	private String label;
	private String value;

	public LabelValue() {
	}

	public LabelValue(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
