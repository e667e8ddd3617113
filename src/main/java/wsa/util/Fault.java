/*
 * Plain mutable holder for an error's code, text and detail. The static names are the keys for
 * those three values, and the fields stay null until a constructor or setter fills them.
 */
package wsa.util;

/**
 * 错误信息结构
 */
public class Fault {
	/**
	 * 错误代码节点名称
	 */
	public static final String FAULT_CODE = "faultCode";
	
	/**
	 * 错误信息节点名称
	 */
	public static final String FAULT_TEXT = "faultText";
	
	/**
	 * 错误详细信息节点名称
	 */
	public static final String FAULT_DETAIL = "faultDetail";	
	
	private String faultCode;
	
	private String faultText;
	
	private String faultDetail;
	
	public Fault(){};
	
	/**
	 * Sets only the text, leaving faultCode and faultDetail null.
	 */
	public Fault(String faultText){
		this.faultText = faultText;
	};
	
	public Fault(String faultCode,String faultText,String faultDetail){
		this.faultCode = faultCode;
		this.faultText = faultText;
		this.faultDetail = faultDetail;
	};
	
	public String getFaultCode() {
		return faultCode;
	}
	public void setFaultCode(String faultCode) {
		this.faultCode = faultCode;
	}
	public String getFaultText() {
		return faultText;
	}
	public void setFaultText(String faultText) {
		this.faultText = faultText;
	}
	public String getFaultDetail() {
		return faultDetail;
	}
	public void setFaultDetail(String faultDetail) {
		this.faultDetail = faultDetail;
	}
}
