/*
 * Mutable serializable holder of form settings: an int formId and six strings, including a
 * pkColumnName like the one in WorkFlowDefination. The size fields are plain strings that nothing
 * here parses or checks. Fields left unset stay 0 or null.
 */
package wsa.wf.model;

import java.io.Serializable;

public class WorkFlowForm implements Serializable {

	/**
	 * Stays 0 until setFormId is called.
	 */
	private int formId;

	private String dataTblName;

	private String pkColumnName;

	private String formPage;

	private String formSize;

	private String batchPage;

	private String batchPageSize;

	public int getFormId() {
		return formId;
	}

	public void setFormId(int formId) {
		this.formId = formId;
	}

	public String getDataTblName() {
		return dataTblName;
	}

	public void setDataTblName(String dataTblName) {
		this.dataTblName = dataTblName;
	}

	public String getPkColumnName() {
		return pkColumnName;
	}

	public void setPkColumnName(String pkColumnName) {
		this.pkColumnName = pkColumnName;
	}

	public String getFormPage() {
		return formPage;
	}

	public void setFormPage(String formPage) {
		this.formPage = formPage;
	}

	public String getFormSize() {
		return formSize;
	}

	public void setFormSize(String formSize) {
		this.formSize = formSize;
	}

	public String getBatchPage() {
		return batchPage;
	}

	public void setBatchPage(String batchPage) {
		this.batchPage = batchPage;
	}

	public String getBatchPageSize() {
		return batchPageSize;
	}

	public void setBatchPageSize(String batchPageSize) {
		this.batchPageSize = batchPageSize;
	}


}
