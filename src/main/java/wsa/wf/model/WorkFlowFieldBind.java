/*
 * Serializable holder pairing a fieldName string with an int bindingVar; they default to null and
 * 0 until set.
 */
package wsa.wf.model;

import java.io.Serializable;

/**
 * 工作流字段绑定
 */
public class WorkFlowFieldBind implements Serializable {

	private String fieldName;
	
	private int bindingVar;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public int getBindingVar() {
		return bindingVar;
	}

	public void setBindingVar(int bindingVar) {
		this.bindingVar = bindingVar;
	}

}
